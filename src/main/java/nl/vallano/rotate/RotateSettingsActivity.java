/*
 * Shows the preferences from the XML resource and starts RotateService when it is created. While
 * the screen exists it listens to the shared preferences, and listening begins in onCreate and
 * ends in onDestroy, so a destroyed screen starts nothing.
 */
package nl.vallano.rotate;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

public class RotateSettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		addPreferencesFromResource (R.xml.preferences);
		// Registered on the same preferences object that is unregistered in onDestroy; a listener
		// on another object would never be removed.
		getPreferenceManager ().getSharedPreferences ().registerOnSharedPreferenceChangeListener (this);
		startService (new Intent (this, RotateService.class));
	}

	@Override
	@SuppressWarnings("deprecation")
	protected void onDestroy () {
		// Removed before the superclass teardown, so a change made after the screen is gone starts
		// no service.
		getPreferenceManager ().getSharedPreferences ().unregisterOnSharedPreferenceChangeListener (this);
		super.onDestroy ();
	}

	// The service stops itself when the app is disabled, so it is started again when the app is enabled.
	@Override
	public void onSharedPreferenceChanged (SharedPreferences preferences, String key) {
		// The default true makes a missing key count as enabled; turning the app off starts
		// nothing here, as the test with EnableApp false shows.
		if ("EnableApp".equals (key) && preferences.getBoolean (key, true))
			startService (new Intent (this, RotateService.class));
	}
}
