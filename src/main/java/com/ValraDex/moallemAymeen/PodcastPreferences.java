/*
 * Shows the podcast settings screen by placing PodcastPreferencesFragment under a toolbar with an
 * up button that closes the activity. The static getDefaultPlayMode reads the play mode that the
 * fragment edits from the default shared preferences, and falls back to STREAM.
 */
package com.ValraDex.moallemAymeen;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity
{
	protected Toolbar toolbar;

	public static PlayMode getDefaultPlayMode (Context context)
	{
		PlayMode playMode = PlayMode.STREAM;
		SharedPreferences settings = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
		if (settings != null)
		{
			// The key must match the preference key used by the fragment; valueOf throws if the
			// stored text is not a PlayMode name.
			playMode = PlayMode.valueOf(settings.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
		}
		return playMode;
	}

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_preferences_layout);

		// replace puts a new fragment into the container on each create, including a re-create
		// after a configuration change.
		getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null)
			setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.show();
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
		}
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				// The up arrow finishes the activity; the item is still passed to super.
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStart ()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
        super.onStop();
        // ActivityHelper is told about the stop after the framework's own onStop has run.
        ActivityHelper.onActivityStopped(this);
    }
}
