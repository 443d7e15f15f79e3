/*
 * Shared base for the app's screens: it supplies the options menu, the progress dialog, network
 * checks and phone-number validation, and on every start it reconciles saved preferences with what
 * is applied. getPrefs compares the language and city chosen in the default preferences with the
 * copies in the private "TaxiPrefs" store. A language change reapplies the locale and restarts the
 * screen. A city change may first download that city's database through DownloadDbTask and then
 * restarts at QuickOrderActivity. Local city databases sit next to the files folder as
 * "remote_<cityId>_<version>.db", and the version in that name decides whether a download is
 * needed.
 */
package org.brirelia.taxikharkiv.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.brirelia.taxikharkiv.GCMUtils;
import org.brirelia.taxikharkiv.R;
import org.brirelia.taxikharkiv.db.Cities;

public class BaseActivity extends FragmentActivity {
    public static final int DIALOG1_KEY=1;
    private static final String FB_LINK = "https://social.example/taxi-group";
    /**
     * Matches an optional +38, then 0 and nine digits, so a 10-character number passes, as does
     * the same number with the 3-character prefix; isValid applies it to the whole input.
     */
    public static final String PHONE_PATTERN = "^((\\+38)?0(\\d{9}))$";
    /**
     * isOnline fetches this address, and any HTTP response from it counts as being online.
     */
    public static String INTERNET_CHECK_URL = "http://google.com";

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.general, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menu_fb:
			onMenuFb();
			break;
		case R.id.menu_about:
			onMenuAbout();
			break;
		case R.id.menu_settings:
			onMenuSettings();
			break;
		// Any item other than the three above closes the screen, not only an exit item.
		default:
			onMenuExit();
			break;
		}
		return true;
	}
	
	protected void onMenuFb() {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(FB_LINK));
		startActivity(browserIntent);
	}


	
	protected void onMenuAbout() {
		// The installed version name is appended to the title in brackets.
		String title = getResources().getString(R.string.menu_about)+"  (v. "+GCMUtils.getAppVersionName(this)+")";
	    new AlertDialog.Builder(this).setTitle(title).setMessage(R.string.about_msg)
	            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    dialog.cancel();
	                }
	            }).show();
	}
	
	protected void onMenuSettings() {
        Intent intent = new Intent(this, PrefsActivity.class);
		startActivity(intent);
	}
	
	protected void onMenuExit() {
		finish();
	}


	
	  @Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}
	  
	  @Override
      protected void onStart() {
          super.onStart();
          // This runs on every start, so returning from PrefsActivity applies a newly chosen
          // language or city.
          getPrefs();
	  }
	  
	  public String getDefCityName() {
		  // Falls back to a fixed name when Cities has no default city.
		  return Cities.getDefaultCity() == null?"\ufffd\ufffd\ufffd\ufffd\ufffd":Cities.getDefaultCity().getCityName();
	  }

	
	  /**
	   * The default preferences hold what the user chose, and "TaxiPrefs" holds what was last
	   * applied; a difference between the two is what triggers work here.
	   */
	  public void getPrefs() {
		    String lang;
		    String cityName_old;
		    SharedPreferences prefs = PreferenceManager
		        .getDefaultSharedPreferences(getBaseContext());	 
		    String cityName = prefs.getString("city", getDefCityName());
		 
		    SharedPreferences mSettings = getSharedPreferences("TaxiPrefs", Context.MODE_PRIVATE);

		    cityName_old = mSettings.getString("city", getDefCityName());
		    
		    // The language preference stores a display string, which is mapped below to a locale
		    // code: the Russian entry to "ru", the Ukrainian entry to "uk", anything else to "en".
		    // An unset value stays the text "null".
		    String defLang = prefs.getString(getResources().getString(R.string.pref_item_language_key), "null");
		    lang = mSettings.getString("language", "null");
		    String myLang = "null";
		    if(!defLang.equals("null")){
		    	if(defLang.equals(getResources().getString(R.string.pref_item_language_ru))){
		    		myLang = "ru";
		    	} else if(defLang.equals(getResources().getString(R.string.pref_item_language_ua))){
		    		myLang = "uk";
		    	} else {
		    		myLang = "en";
		    	}
		    }
		    // A language change wins over a city change in the same pass, and the city is handled
		    // on a later getPrefs, such as the restarted screen's onStart, once the languages
		    // agree. With nothing chosen, both sides are "null" and nothing happens.
		    if (!lang.equals(myLang)){
		    	setLanguage(myLang);  	
		    }	else if(cityName!=null && !cityName.equals(cityName_old)){
		    	SharedPreferences.Editor editor = mSettings.edit();
		    	editor.putString("city", cityName);
		    	// The new city is recorded as applied before the database check, so later starts
		    	// skip this branch even while the download is still running.
		    	editor.commit();
		    	Cities curCity = Cities.getCitiesByName(cityName);
		    	int currentDbVersion = getCurrentDbVersionIfExist(curCity.getCityId());
		    	
		    	int remoteDbVersion = curCity.getCityDb_version();
		    	// For example, a local remote_2_3.db against a remote version of 5 gives 3 < 5 and
		    	// starts a download; an equal or higher local version only restarts.
		    	if(currentDbVersion<remoteDbVersion){
		    		// The arguments are passed as strings in the order doInBackground reads them:
		    		// URL, city id, version.
		    		new DownloadDbTask().execute(curCity.getCityUrl(), ""+curCity.getCityId(),""+curCity.getCityDb_version());		    		
		    	} else {
		    		restartActivity();
		    	}
		    
		    }
		  }
	  
	  
	/**
	 * Parses the version from the first file in the databases folder whose name starts with
	 * "remote_<cityId>_" and ends with ".db", so neither another city's database nor a journal
	 * is read. For example, "remote_1_10.db" gives 10. Returns 0 when no name matches, so any
	 * positive remote version triggers a download.
	 */
	private int getCurrentDbVersionIfExist(int cityId){
		int result = 0;
		// The databases folder is reached as a sibling of the app's files folder, the same path
		// that deleteOldDb, DownloadDbTask and SplashActivity use.
		String dbPath = getFilesDir().getAbsolutePath() + "/../databases/";
		File dir = new File(dbPath);

		File[] fileNames = dir.listFiles();

		for (int i = 0; i < fileNames.length; i++) {
			if (fileNames[i].getName().startsWith("remote"+"_"+cityId+"_") && fileNames[i].getName().endsWith(".db")){
				String db_name = fileNames[i].getName().replace(".db", "");
				// With ".db" stripped, the text after the last underscore is parsed as the
				// version; a non-numeric tail throws NumberFormatException.
				result = Integer.parseInt((db_name.substring(db_name.lastIndexOf("_")+1, db_name.length())));
				return result;
			}
		}
		return result;
		
	}

    /**
     * Stores the code, applies it to the resources' configuration, then relaunches the current
     * screen's own class with CLEAR_TOP so the screen is shown again with the new locale.
     */
    private void setLanguage(String lang){
	 	SharedPreferences settings = getSharedPreferences("TaxiPrefs", Context.MODE_PRIVATE);
	 	Locale myLocale = new Locale(lang); 
	 	SharedPreferences.Editor editor = settings.edit();
		editor.putString("language", lang);
		editor.commit();
		android.content.res.Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        android.content.res.Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
		Intent intent = new Intent(BaseActivity.this, this.getClass()); 
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
		startActivity(intent);
    	
    }
    
    /**
     * Only reports whether the active network is connected and available; unlike isOnline, it
     * sends no request.
     */
    public static boolean checkInternetConnection(Context context) {
        boolean connected=false;
        ConnectivityManager ConMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (ConMgr != null) {
        	NetworkInfo netInfo;
        	netInfo = ConMgr.getActiveNetworkInfo();
        	if (netInfo != null 
        			&& netInfo.isConnected()
        			&& ConMgr.getActiveNetworkInfo() != null
					&& ConMgr.getActiveNetworkInfo().isAvailable()
					&& ConMgr.getActiveNetworkInfo().isConnected()) {
        		connected=true;                   
        	}
        }          
        return connected;
    }
    
	/**
	 * Runs on a new thread and answers through the handler. The message is 1 when the GET to
	 * INTERNET_CHECK_URL returns any response, whatever its status, and 0 when the request throws
	 * or no connected network is active. The handler runs on the thread it was created on, so a
	 * Handler built on the main thread can touch the UI.
	 */
	public static void isOnline(final Context mContext, final Handler internetCheckHandler) {
	    new Thread(new Runnable() {
	        public void run() {
	            ConnectivityManager ConMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	            if (ConMgr != null) {
	            	NetworkInfo netInfo;
	            	netInfo = ConMgr.getActiveNetworkInfo();
	            	if (netInfo != null 
	            			&& netInfo.isConnected()
							&& ConMgr.getActiveNetworkInfo() != null
							&& ConMgr.getActiveNetworkInfo().isAvailable()
							&& ConMgr.getActiveNetworkInfo().isConnected()) {
	            		
	                    HttpGet getReq = new HttpGet(INTERNET_CHECK_URL);
	                    DefaultHttpClient httpClient = new DefaultHttpClient();
	                    HttpResponse response=null;
	                    try {
	                        response = httpClient.execute(getReq);
	                    }
	                    catch (Exception ex) {
	                    	// After an exception, response stays null, so only the 0 is sent.
	                    	internetCheckHandler.sendEmptyMessage(0);
	                    }
	                    if (response != null) {
	                    	internetCheckHandler.sendEmptyMessage(1);
	                    }
            	   } else {
        				internetCheckHandler.sendEmptyMessage(0);
            	   }
	            }
	       }
	    }).start();
	}
	
	/**
	 * Only DIALOG1_KEY yields a dialog, a cancelable spinner layout; DownloadDbTask shows and
	 * removes it by that id.
	 */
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
	
	/**
	 * Deletes every file whose name starts with "remote_<cityId>_", whatever its version.
	 */
	public void deleteOldDb(String cityId){
		String dbPath = getFilesDir().getAbsolutePath() + "/../databases/";
		File dir = new File(dbPath);

		File[] fileNames = dir.listFiles();

		for (int i = 0; i < fileNames.length; i++) {
			// The trailing underscore keeps city 1 from matching the files of city 10.
			if (fileNames[i].getName().startsWith("remote"+"_"+cityId+"_")){
				fileNames[i].delete();
			}
		}

	}
	
	/**
	 * Always opens QuickOrderActivity, whichever screen calls it, and clears the screens above it
	 * if it is already in the stack.
	 */
	public void restartActivity(){
		Intent intent = new Intent(this, QuickOrderActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);		
	}

	/**
	 * Downloads one city database off the main thread and shows the progress dialog meanwhile; the
	 * result says whether the file was written completely.
	 */
	class DownloadDbTask extends AsyncTask<String, Void, Boolean> {
	    
	    protected void onPreExecute(){
	    	showDialog(DIALOG1_KEY);
	    }

	    protected Boolean doInBackground(String... sUrl) {
	        try {
	                URL url = new URL(sUrl[0]);
	                String cityId = sUrl[1];
	                String cityDbVersion = sUrl[2];
	                
	                // The old file is removed before connecting, and a part-written one is removed
	                // too, so after a failed download no file remains for this city.
	                deleteOldDb(cityId);
	                
	                URLConnection connection = url.openConnection();
	                connection.connect();
	                // The file name encodes the city id and version in the form
	                // getCurrentDbVersionIfExist parses; for example, city 2 at version 5 gives
	                // remote_2_5.db.
	                String destPath = getFilesDir().getAbsolutePath() + "/../databases/"+"remote"+"_"+cityId+"_"+cityDbVersion+".db";
	                InputStream input = new BufferedInputStream(url.openStream()); 
	                OutputStream output = new FileOutputStream(destPath);

	                byte[] data = new byte[1024];
	                int count;
	                try {
	                    while ((count = input.read(data)) != -1){
	                            output.write(data, 0, count);
	                    }
	                    output.flush();
	                } catch (IOException e) {
	                    // The partial file is deleted and the exception is rethrown, so the outer
	                    // catch returns false.
	                    new File(destPath).delete();
	                    throw e;
	                } finally {
	                    output.close();
	                    input.close();
	                }
	        } catch (MalformedURLException e) {
	                e.printStackTrace();
	                return false;
	        } catch (IOException e){
	                e.printStackTrace();
	                return false;
	        }
	        return true;
	    }

		@Override
		protected void onPostExecute(Boolean isDownloaded) {
  		  removeDialog(DIALOG1_KEY);
  		  // On failure only the dialog goes away, and the current screen stays as it is.
  		  if (isDownloaded){
  			  restartActivity();
  		  }
		}
	}

	/**
	 * Returns true only when the whole input matches; a bad pattern or null input lands in the
	 * catch and gives false.
	 */
	public static boolean isValid(CharSequence input, String patternStr){
		boolean isValid = false;
		try {
	        Pattern pattern = Pattern.compile(patternStr);
	        Matcher matcher = pattern.matcher(input);
	        if (matcher.matches()) {
	        	isValid = true;
	        }
		} catch (Exception e) {

		}
		return isValid;
	}

}
