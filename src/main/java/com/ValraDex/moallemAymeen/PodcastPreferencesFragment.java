package com.ValraDex.moallemAymeen;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

/**
 * While resumed, keeps the summary of each list preference equal to its selected entry.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private ListPreference playModePreference;

	@Override
	public final void a ()
	{
		if (this.a == null)
		{
			throw new RuntimeException("This should be called after super.onCreate.");
		}
		PreferenceScreen screen = this.a.a(d_3, b());
		android.support.v7.preference.d manager = this.a;
		boolean changed;
		if (screen != manager.c)
		{
			if (manager.c != null)
			{
				manager.c.l();
			}
			manager.c = screen;
			changed = true;
		}
		else
		{
			changed = false;
		}

		if (changed && screen != null)
		{
			b = true;
			if (c && !e.hasMessages(1))
			{
				e.obtainMessage(1).sendToTarget();
			}
		}
		// Must succeed here because onResume dereferences it without a check. The screen therefore
		// needs a preference keyed "DEFAULT_PLAY_MODE".
		playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause ()
	{
		super.onPause();
		SharedPreferences sharedPreferences = android.support.v7.preference.d.a(getActivity());
		if (sharedPreferences != null)
		{
			// Paired with registration in onResume so changes are handled only while the screen is
			// in the foreground.
			sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume ()
	{
		super.onResume();
		String playModeString = playModePreference.f().toString();
		playModePreference.a(playModeString);
		SharedPreferences sharedPreferences = android.support.v7.preference.d.a(getActivity());
		if (sharedPreferences != null)
		{
			sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged (SharedPreferences sharedPreferences, String key)
	{
		Preference pref = a(key);
		// Changes to other preference types are ignored.
		if (pref instanceof ListPreference)
		{
			ListPreference listPreference = (ListPreference) pref;
			pref.a(listPreference.f());
		}
	}
}
