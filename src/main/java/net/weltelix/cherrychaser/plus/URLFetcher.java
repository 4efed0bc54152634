/*
 * Android implementation of URLFetch that opens an address by sending a view intent through the
 * context passed in, so whichever app handles that address shows it.
 */
package net.weltelix.cherrychaser.plus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import net.weltelix.cherrychaser.URLFetch;

public class URLFetcher implements URLFetch {

    Context appContext;

    public URLFetcher(Context aAppContext){
		appContext = aAppContext;
    }
	
	@Override
	public void openURL(String url) {
		Uri myUri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, myUri);
	    appContext.startActivity(intent);

	}
}
