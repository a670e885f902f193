/*
 * Shows the app's preferences from the XML resource and keeps the voice-type list's summary in
 * step with its value, with the first letter capitalized. The Search key and the bottom-bar search
 * icon both open search. Home, Info and Favorite finish this screen when they open theirs; the
 * settings icon opens the other-apps URI and keeps this screen.
 */
package com.galdelin.apps.learn;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

public class PreferencesActivity extends PreferenceActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferences);
		addPreferencesFromResource(R.xml.preferences);
		// Must run after addPreferencesFromResource, since findPreference only finds entries
		// already loaded.
		setDefaultValue();
		
		menuBarBottom();
	}
	
	private void setDefaultValue() {
		// Null when the XML has no preference with this key, and then no summary or listener is
		// set.
		final ListPreference lp = (ListPreference) findPreference("typeOfVoicePref");
		if(lp!=null){
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			// Falls back to the voice_default string when nothing is stored yet.
			String typeOfVoice = sp.getString("typeOfVoicePref", this.getString(R.string.voice_default));
			// Upper-cases only the first character: "abc" becomes "Abc". The value must be
			// non-empty, as substring(0,1) needs at least one character.
			lp.setSummary(new StringBuilder(typeOfVoice.substring(0,1).toUpperCase()).append(typeOfVoice.substring(1)).toString());
			lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			    public boolean onPreferenceChange(Preference preference, Object newValue) {
			        // Uses newValue because the change is not yet stored while this runs, so
			        // reading the preference would give the old value.
			        lp.setSummary(new StringBuilder(newValue.toString().substring(0,1).toUpperCase()).append(newValue.toString().substring(1)).toString());
			        // Returning true accepts the change, so the new value is saved.
			        return true;
			    }
			});
		}
	}
	
	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Handles the hardware Search key by opening search; all other keys go to the default
		// handling.
		if(keyCode == KeyEvent.KEYCODE_SEARCH) return onSearchRequested(); 
		else return super.onKeyUp(keyCode, event);
    }
	
	private void menuBarBottom(){
		ImageView imageViewHome = (ImageView) findViewById(R.id.bHome);
		imageViewHome.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(v.getContext(), CategoryActivity.class));
				finish();
			}
		});
		
		ImageView imageViewInfo = (ImageView) findViewById(R.id.bInformation);
		imageViewInfo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(v.getContext(), MoreActivity.class));
				finish();
			}
		});
		
		ImageView imageViewSetting = (ImageView) findViewById(R.id.bSetting);
		imageViewSetting.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Despite the id, this icon opens the other-apps URI, not a settings screen.
				intent.setData(Uri.parse(getString(R.string.uri_app_ourapps)));
				startActivity(intent);
			}
		});
		
		ImageView imageViewFavorite = (ImageView) findViewById(R.id.bFavorite);
		imageViewFavorite.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(v.getContext(), ItemsFavoriteActivity.class));
				finish();
			}
		});
		
		ImageView imageViewSearch = (ImageView) findViewById(R.id.bSearch);
		imageViewSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onSearchRequested();
			}
		});
	}

}
