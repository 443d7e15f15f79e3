/*
 * Entry screen that prepares the app before the order screen opens. On creation it picks a locale
 * from the saved language or the device language. On each resume it checks internet access through
 * BaseActivity.isOnline. When online, it copies the bundled city database on first launch and asks
 * the application's database manager to check for updates. The manager reports back through the
 * DatabaseManagerInterface callbacks: onReady goes to QuickOrderActivity, chooseCity opens
 * PrefsActivity, and onError only closes the progress dialog. Without internet, an alert offers
 * only OK, which finishes this screen.
 */
package org.brirelia.taxikharkiv.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.brirelia.taxikharkiv.R;
import org.brirelia.taxikharkiv.TaxiApplication;
import org.brirelia.taxikharkiv.db.DatabaseManagerInterface;

public class SplashActivity extends Activity implements DatabaseManagerInterface{
	
	protected static final int DIALOG1_KEY=1;
	/**
	 * Named in the remote_<cityId>_<version>.db form, so the copied asset counts as city 1 at
	 * version 10, and only a higher remote version triggers a download.
	 */
	private static final String DEFAULT_DB_NAME = "remote_1_10.db";
	/**
	 * Set in onStop and cleared in onStart, so a network answer that arrives after the screen is
	 * hidden shows no dialog.
	 */
	boolean screenClose;
	/**
	 * The device language read in setLanguage, reused in onResume to decide whether preferences
	 * must be shown.
	 */
	String defLang;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		setLanguage();

	}
	
	@Override
	public void onStart() {
		super.onStart();
		screenClose = false;
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		screenClose = true;
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	private void showErrorMsg() {
        new AlertDialog.Builder(this).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.no_internet_title).setMessage(getString(R.string.no_internet_msg))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                       finish();
                    }
                }).show();
	}
	
    /**
     * A saved language wins; otherwise the device language is used if it is ru or uk, and en in
     * every other case. For example, a device set to de with nothing saved gets en.
     */
    private void setLanguage(){
	 	SharedPreferences settings = getSharedPreferences("TaxiPrefs", Context.MODE_PRIVATE);
	 	String lang = settings.getString("language", "null");
	 	defLang = Locale.getDefault().getLanguage();
	 	Locale myLocale = new Locale("en");
		if(!lang.equals("null")){
			myLocale = new Locale(lang);
	 	} else if(defLang.equals("ru")||defLang.equals("uk")){
	 		myLocale = new Locale(defLang);
	 	}
		android.content.res.Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        android.content.res.Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
		
    }

	@Override
	public void onReady() {
		  removeDialog(DIALOG1_KEY);
		  Intent intent = new Intent(this, QuickOrderActivity.class);
		  startActivity(intent);
		  finish();
	}
	
	@Override
	public void onError() {
		  // The splash stays up with no dialog, and nothing retries until the next resume.
		  removeDialog(DIALOG1_KEY);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog = null;
	    switch (id) {
	    case DIALOG1_KEY:
	        dialog = new Dialog(this, R.style.ProgressDialog);
            dialog.setContentView(R.layout.progressbar);
            dialog.setCancelable(true);
	        break;
	    }
	    return dialog;
	}

	@Override
	public void chooseCity() {
  		  // This screen is not finished, so returning from the preferences resumes it and runs the
  		  // online check again.
  		  removeDialog(DIALOG1_KEY);
		  Intent intent = new Intent(this, PrefsActivity.class);
		  startActivity(intent);
	}
	
	@Override
	protected void onResume() {
		  super.onResume();
		  // Runs on every resume, including the return from PrefsActivity.
		  BaseActivity.isOnline(this, new Handler() {
				public void handleMessage(Message msg) {
					if (!screenClose) {
						if (msg.what == 0) {
							showErrorMsg();
						} else {
							showDialog(DIALOG1_KEY);
							
							  SharedPreferences prefs = PreferenceManager
								        .getDefaultSharedPreferences(getBaseContext());	 
							  SharedPreferences mSettings;
							  mSettings = getSharedPreferences("TaxiPrefs", Context.MODE_PRIVATE);
						    // May be null before any city is chosen; it is passed to the manager
						    // as it is.
						    String cityName = prefs.getString("city", null);

		 					// "enter" is false only until the first pass below sets it, so
		 					// isFirstEnter is true on every later launch.
		 					boolean isFirstEnter = mSettings.getBoolean("enter", false);
		 					boolean needPrefs = false;
		 					
		 					// Preferences are requested only on the first launch, and only when
		 					// the device language has no matching translation.
		 					if (!isFirstEnter && (!defLang.equals("ru")&&!defLang.equals("uk")&&!defLang.equals("en"))){
		 						needPrefs = true;
		 					}
		 					
		 					if(!isFirstEnter){
		 							try {
										SharedPreferences.Editor editor = mSettings.edit();
										editor.putBoolean("enter", true);
										editor.commit();
										copyDataBase();
									} catch (IOException e) {
										e.printStackTrace();
									}
		 					}
				  		  	((TaxiApplication)getApplicationContext()).getDatabaseManager()
				  		  			.checkForUpdates(SplashActivity.this, cityName, needPrefs);
						}
					}

				}
			});
  }	
	
	
    /**
     * Creates the databases folder if needed and copies the asset there byte for byte in 1 KB
     * chunks; an existing file with the same name is overwritten.
     */
    private void copyDataBase() throws IOException{
    	InputStream myInput = getAssets().open(DEFAULT_DB_NAME);
    	String outFileName = getFilesDir().getAbsolutePath() + "/../databases/";
		File f = new File(outFileName);
		if(!f.exists()){
			f.mkdirs();
		}
		outFileName = outFileName + DEFAULT_DB_NAME;
    	OutputStream myOutput = new FileOutputStream(outFileName);
    	byte[] buffer = new byte[1024];
    	int length;
    	try {
    		while ((length = myInput.read(buffer))>0){
    			myOutput.write(buffer, 0, length);
    		}
    		myOutput.flush();
    	} finally {
    		myOutput.close();
    		myInput.close();
    	}
    }


	
}
