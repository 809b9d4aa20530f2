/*
 * Finds the launcher activities by asking the package manager for MAIN/LAUNCHER intents in the
 * app's package, which reads the manifest Robolectric loaded. It then builds each one with an
 * intent naming it, waits for its episode list, and checks its title against a string named after
 * the class. What each screen lists is printed as the title followed by one indented line per row
 * with a view, not asserted.
 */
package com.ValraDex.moallemAymeen;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The app's start, as the README's start command runs it: each launcher screen of the manifest is
 * launched, its episode list awaited, and what it shows printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest
{
	@Test
	public void eachLauncherScreenShowsItsTitleAndEpisodes() throws Exception
	{
		AppRun run = new AppRun();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(run.app.getPackageName());
		List<ResolveInfo> launchers = run.app.getPackageManager().queryIntentActivities(main, 0);
		// Adding or removing a launcher activity in the manifest changes this count.
		assertEquals(3, launchers.size());
		for (ResolveInfo launcher : launchers)
		{
			Class<? extends Activity> screen = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
			AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(screen, new Intent(main).setClassName(run.app, launcher.activityInfo.name)).setup().get();
			assertTrue(screen.getSimpleName() + " lists no episodes", run.awaitRows(activity));
			CharSequence title = activity.getSupportActionBar().getTitle();
			// For Podcast28071 the resource is Podcast28071_activity_title; a missing one gives id
			// 0, and getString then throws.
			assertEquals(activity.getString(activity.getResources().getIdentifier(screen.getSimpleName() + "_activity_title", "string", activity.getPackageName())), title);
			System.out.println(title);
			RecyclerView list = AppRun.list(activity);
			// measure(0, 0) passes UNSPECIFIED specs; the 4000 pixel height then decides how many
			// rows get child views, and only those rows are printed.
			list.measure(0, 0);
			list.layout(0, 0, 1080, 4000);
			for (int i = 0; i < list.getChildCount(); i++)
			{
				System.out.println("  " + ((TextView) list.getChildAt(i).findViewById(R.id.episode_title)).getText()
						+ " | " + ((TextView) list.getChildAt(i).findViewById(R.id.episode_date)).getText());
			}
		}
	}
}
