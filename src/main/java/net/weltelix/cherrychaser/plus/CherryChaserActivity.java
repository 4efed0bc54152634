/*
 * Android entry point that hosts the game in a full-screen libGDX view and connects the options
 * menu and back key to the game's fields. When the local premium flag is unset, onCreate copies
 * credits, bank, settings and eight trophies from another package's preferences into this app's
 * own. It then builds the game with a URLFetcher, embeds its view, and marks the game premium. The
 * menu methods read and write the game's public fields directly, so they rely on onCreate having
 * created cherryGame.
 */
package net.weltelix.cherrychaser.plus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.badlogic.gdx.backends.android.AndroidApplication;

import net.weltelix.cherrychaser.CherryChaserHD;

@SuppressLint("NewApi")
public class CherryChaserActivity extends AndroidApplication {

	public static final String PREF_FILE_NAME = ".snake";
	CherryChaserHD cherryGame;
	URLFetcher fetchURL; 
		
	@Override
    public void onCreate(final Bundle savedInstanceState) {
       	super.onCreate(savedInstanceState);
    	// The copy is skipped once prem is true in this app's .cherry preferences.
    	SharedPreferences prefs = getSharedPreferences(".cherry", Context.MODE_PRIVATE);
    	boolean m_premium = prefs.getBoolean("prem", false);
    	if (!m_premium) {
	    	try{
	    		// Reads the other package's .cherry preferences through a package context. If that
	    		// package is missing, NameNotFoundException is caught and this app's preferences
	    		// stay unchanged.
	    		Context con = createPackageContext("net.weltelix.cherrychaser", Context.CONTEXT_IGNORE_SECURITY);
	    		SharedPreferences otherAppPrefs = con.getSharedPreferences(".cherry", Context.MODE_WORLD_READABLE);
	    		int m_credits = otherAppPrefs.getInt("cred", 0);
	    		int m_winbank = otherAppPrefs.getInt("bank", 0);
	    		boolean m_vibrate = otherAppPrefs.getBoolean("vibr", true);
	    		boolean m_sound = otherAppPrefs.getBoolean("soun", true);		
	    		int m_help = otherAppPrefs.getInt("help", 0);
	    		int m_currency = otherAppPrefs.getInt("curr", 0);
	        	boolean[] m_trophies = new boolean[8];
	        	int i;
	        	// The trophies are stored under keys achi0..achi7. Missing keys default to false,
	        	// just as credits and bank default to 0 and vibrate and sound default to true.
	        	for (i=0; i<8; i++) m_trophies[i] = otherAppPrefs.getBoolean("achi" + String.valueOf(i), false);		
	    		SharedPreferences.Editor editor = prefs.edit();
	    		editor.putInt("cred", m_credits);
	    		editor.putInt("bank", m_winbank);
	    		editor.putBoolean("vibr", m_vibrate);
	    		editor.putBoolean("soun", m_sound);	
	    		editor.putInt("help", m_help);
	    		editor.putInt("curr", m_currency);	
	    		for (i=0; i<8; i++) editor.putBoolean("achi" + String.valueOf(i), m_trophies[i]);
	    		// commit writes synchronously, so the copied values are stored before onCreate
	    		// goes on.
	    		editor.commit();
	    	}catch(PackageManager.NameNotFoundException e){
	    	}
    	}
    	
    	fetchURL = new URLFetcher(this);
    	cherryGame = new CherryChaserHD(fetchURL);
    	RelativeLayout layout = new RelativeLayout(this);

    	  // Sets the window to full screen and clears the flag that would force it out of full
    	  // screen.
    	  getWindow().setFlags(
    	   WindowManager.LayoutParams.FLAG_FULLSCREEN,
    	    WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	  
    	  getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

    	View gameView = initializeForView(cherryGame, false);

    	RelativeLayout.LayoutParams gameParams = new RelativeLayout.LayoutParams(
    	    RelativeLayout.LayoutParams.WRAP_CONTENT, // width
    	    RelativeLayout.LayoutParams.WRAP_CONTENT  // height
    	    );
    	// The game view keeps its wrap-content size and is pinned to the bottom of the layout.
    	gameParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

    	layout.addView(gameView, gameParams);

    	setContentView(layout);
    	// Premium is switched on after construction, whatever the prem preference held.
    	cherryGame.m_premium=true;

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu pMenu) {
		 MenuInflater inflater = getMenuInflater();
		 inflater.inflate(R.menu.menu, pMenu);
    	 return super.onCreateOptionsMenu(pMenu);	
    }
    
    @Override
	public boolean onPrepareOptionsMenu(final Menu pMenu) 
	{
    	// Titles follow the current toggle state each time the menu opens. The currency item
    	// matching m_currency 0, 1 or 2 is checked, and any other value checks none.
    	pMenu.findItem(R.id.MENU_VIBRATE).setTitle(cherryGame.m_vibrate ? "Turn off vibrate" : "Turn on vibrate");
    	pMenu.findItem(R.id.MENU_SOUND).setTitle(cherryGame.m_sound ? "Turn off sound" : "Turn on sound");
    	switch (cherryGame.m_currency) {
    	case 0: pMenu.findItem(R.id.CURR_DOLLAR).setChecked(true); break;
    	case 1: pMenu.findItem(R.id.CURR_EURO).setChecked(true); break;
    	case 2: pMenu.findItem(R.id.CURR_POUND).setChecked(true); break;
    	}
		return super.onPrepareOptionsMenu(pMenu);
	}
    
    @Override
	public boolean onMenuItemSelected(final int pFeatureId, final MenuItem pItem) {
		switch(pItem.getItemId()) {
			// The achievements, instructions and credits screens are exclusive flags, so each of
			// these choices sets one flag and clears the other two.
			case R.id.MENU_ACHIEVE:
				cherryGame.m_instruct=false;
				cherryGame.m_achieve=true;
				cherryGame.m_titles=false;
				return true;
			// Currency codes are 0 for dollar, 1 for euro and 2 for pound, matching
			// onPrepareOptionsMenu, and each change is followed by setLights.
			case R.id.CURR_DOLLAR:
				pItem.setChecked(true);
				cherryGame.m_currency = 0;
				cherryGame.setLights();
				return true;
			case R.id.CURR_EURO:
				pItem.setChecked(true);
				cherryGame.m_currency = 1;
				cherryGame.setLights();				
				return true;
			case R.id.CURR_POUND:
				pItem.setChecked(true);
				cherryGame.m_currency = 2;
				cherryGame.setLights();				
				return true;
			case R.id.MENU_VIBRATE:
				// The new title shows the next time onPrepareOptionsMenu runs.
				if (cherryGame.m_vibrate) cherryGame.m_vibrate=false; else cherryGame.m_vibrate=true;
				return true;
			case R.id.MENU_SOUND:
				if (cherryGame.m_sound) cherryGame.m_sound=false; else cherryGame.m_sound=true;
				return true;
			case R.id.MENU_INSTRUCT:
				cherryGame.m_instruct=true;
				cherryGame.m_achieve=false;
				cherryGame.m_titles=false;
				return true;
			case R.id.MENU_CREDITS:
				cherryGame.m_instruct=false;
				cherryGame.m_achieve=false;
				cherryGame.m_titles=true;
				return true;
			// Ids not handled here, such as MENU_CURRENCY, go to the superclass.
			default:
				return super.onMenuItemSelected(pFeatureId, pItem);
		}
	}
    
    @Override
     public void onBackPressed() {
        // Back asks for confirmation. The dialog cannot be cancelled, so only Yes finishes the
        // activity and No just closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure you want to exit?")
        .setCancelable(false)
        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
   		       public void onClick(DialogInterface dialog, int id) {
   		           finish();
   		       }
        })
        .setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
	 }
}
