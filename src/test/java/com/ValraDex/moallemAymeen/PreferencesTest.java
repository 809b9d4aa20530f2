/*
 * Drives the preferences screen as a user would: Podcast28071's toolbar item starts it, the
 * recorded intent is built into a live PodcastPreferences, and the DEFAULT_PLAY_MODE list is
 * worked through its fragment and dialog fragment. The choice is checked three ways: as the stored
 * string, as the list summary, and as the PlayMode read back through the other activity.
 */
package com.ValraDex.moallemAymeen;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The preferences screen, opened from a podcast screen's options menu: its title, the
 * default play mode list with its entry as summary, choosing an entry in the list's dialog, and
 * Home.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest
{
	@Test
	public void optionsMenuOpensPreferencesThatStoreTheDefaultPlayMode() throws Exception
	{
		AppRun run = new AppRun();
		Podcast28071 screen = Robolectric.buildActivity(Podcast28071.class).setup().get();
		Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
		assertTrue(toolbar.getMenu().performIdentifierAction(R.id.preferences, 0));
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(PodcastPreferences.class.getName(), started.getComponent().getClassName());

		// Robolectric only records startActivity, so the recorded intent is built into a running
		// activity here.
		PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class, started).setup().get();
		assertEquals(preferences.getString(R.string.options_menu_preferences), preferences.getSupportActionBar().getTitle());
		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) preferences.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
		ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
		assertEquals("Stream", playMode.getSummary());

		// Clear the choice, so that choosing the only entry is a change.
		playMode.setValue(null);
		run.pump();
		assertNull(playMode.getSummary());

		playMode.performClick();
		run.pump();
		// The support preference library adds a preference's dialog under this fixed tag, which
		// keeps the v14 name; a different tag finds nothing and the next line throws.
		DialogFragment dialogFragment = (DialogFragment) fragment.getFragmentManager().findFragmentByTag("android.support.v14.preference.PreferenceFragment.DIALOG");
		ListView list = ((AlertDialog) dialogFragment.getDialog()).getListView();
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		run.pump();
		// What is stored is the entry value STREAM, while the summary shows the label Stream.
		assertEquals("STREAM", PreferenceManager.getDefaultSharedPreferences(preferences).getString("DEFAULT_PLAY_MODE", null));
		assertEquals("Stream", playMode.getSummary());
		// Read with the podcast screen as context, so the choice must land in the app-wide default
		// preferences and not in ones private to the preferences activity.
		assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(screen));

		shadowOf(preferences).clickMenuItem(android.R.id.home);
		assertTrue(preferences.isFinishing());
	}
}
