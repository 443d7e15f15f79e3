/*
 * Shows the preference screen from R.xml.prefs and adds a city list built at runtime from Cities,
 * so the choices follow whatever cities are loaded. The chosen value is saved under the "city" key
 * in the default preferences. BaseActivity.getPrefs compares that value with the applied city on
 * the next start. Analytics tracking starts and stops with the screen's visibility.
 */
package org.brirelia.taxikharkiv.activities;

import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

import com.google.analytics.tracking.android.EasyTracker;

import org.brirelia.taxikharkiv.R;
import org.brirelia.taxikharkiv.db.Cities;

@SuppressWarnings("deprecation")
public class PrefsActivity extends PreferenceActivity {
    public static final String DEF_CITY_NAME = "\ufffd\ufffd\ufffd\ufffd\ufffd";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs);
        // Assumes prefs.xml declares a category keyed "prefCat"; without it, the addPreference
        // call below fails.
        PreferenceCategory targetCategory = (PreferenceCategory)findPreference("prefCat");
    	
        ListPreference cityPref = new ListPreference(this);
        // A fixed fallback default, kept only when no city has id 1.
        String defCity=DEF_CITY_NAME;

        CharSequence[] entries= new CharSequence[Cities.getCitiesList().size()];
		CharSequence[] entryValues= new CharSequence[Cities.getCitiesList().size()];

        for(int i=0;i<Cities.getCitiesList().size();i++){
        	// The city with id 1 becomes the default selection.
        	if(Cities.getCitiesList().get(i).getCityId()==1){
        		defCity=Cities.getCitiesList().get(i).getCityName();
        	}
        	entryValues[i] = ""+Cities.getCitiesList().get(i).getCityId();
        	entries[i]=Cities.getCitiesList().get(i).getCityName();
        }
        
        cityPref.setEntries(entries);
        cityPref.setKey("city");
        cityPref.setTitle(getString(R.string.pref_item_city_title));
        // The entry values are the display names, so the stored "city" value is a name, which
        // matches the Cities.getCitiesByName lookup in BaseActivity.
        cityPref.setEntryValues(entries);
        cityPref.setDialogTitle(getString(R.string.pref_item_city_title));
        cityPref.setSummary(getString(R.string.pref_item_city_summary));
        cityPref.setDefaultValue(defCity);
        targetCategory.addPreference(cityPref);
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public void onBackPressed() {
    	  super.onBackPressed();
    }

	private void showErrorMsg() {
        new AlertDialog.Builder(this)   
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(getString(R.string.pref_item_city_summary))
                .setPositiveButton(R.string.ok, null).show();
	}
}
