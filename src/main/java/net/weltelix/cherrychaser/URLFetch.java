/*
 * Lets shared game code ask the platform to open a web address.
 */
package net.weltelix.cherrychaser;

public interface URLFetch {
	public void openURL(String url);
}
