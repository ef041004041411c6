/*
 * Settings screen built from the preferences XML resource, shown fullscreen and with the locale
 * applied in both onCreate and onStart. From onResume to onPause it registers itself as a listener
 * on the screen's SharedPreferences, but its change handler is empty. The action-bar up button and
 * the back key both leave through finishSettingsActivity, which uses the same exit animation as
 * the rules screen.
 */
package com.syreno.guessmovie;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.WindowManager;

import com.syreno.guessmovie.utils.Utils;

@SuppressLint("NewApi")
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		StartGameActivity.setLocale(this);
		addPreferencesFromResource(R.xml.preferences);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// getActionBar is only reached when Utils.hasHoneycomb() returns true.
		if (Utils.hasHoneycomb())
			getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registration here and removal in onPause are paired, so the listener is active only
		// while the screen is in the foreground.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
	}

	@Override
	public void onStart() {
		super.onStart();
		StartGameActivity.setLocale(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// android.R.id.home is the up button enabled in onCreate.
			case android.R.id.home:
			// app icon in action bar clicked; go home
				finishSettingsActivity();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			finishSettingsActivity();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void finishSettingsActivity()
	{
		finish();
		overridePendingTransition(R.anim.zoom_enter, R.anim.to_bottom_out);
	}
}
