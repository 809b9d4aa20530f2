/*
 * Loads the preference screen from XML and keeps the summary of each list preference equal to its
 * chosen entry. It listens to the default shared preferences only between onResume and onPause,
 * and refreshes the play-mode summary on resume so that changes made while paused still show.
 */
package com.ValraDex.moallemAymeen;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private ListPreference playModePreference;

	@Override
	public void onCreatePreferences (android.os.Bundle savedInstanceState, String rootKey)
	{
		addPreferencesFromResource(R.xml.podcast_preferences);
		// The same key is read by PodcastPreferences.getDefaultPlayMode.
		playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause ()
	{
		super.onPause();
		SharedPreferences sharedPreferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sharedPreferences != null)
		{
			// Pairs with the registration in onResume, so no change events arrive while the
			// fragment is not in the foreground.
			sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume ()
	{
		super.onResume();
		// The summary is refreshed here because changes made while the listener was unregistered
		// fired no event.
		String playModeString = playModePreference.getEntry().toString();
		playModePreference.setSummary(playModeString);
		SharedPreferences sharedPreferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sharedPreferences != null)
		{
			sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged (SharedPreferences sharedPreferences, String key)
	{
		// Keys that are not on this screen give null, which fails the instanceof test and is
		// skipped.
		Preference pref = findPreference(key);
		if (pref instanceof ListPreference)
		{
			ListPreference listPreference = (ListPreference) pref;
			pref.setSummary(listPreference.getEntry());
		}
	}
}
