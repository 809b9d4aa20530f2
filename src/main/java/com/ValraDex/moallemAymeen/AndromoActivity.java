/*
 * Shared base for the app's screens. onCreate runs the subclass's setContentView hook, installs
 * the toolbar, decides whether the Up arrow shows and posts a call to onDelayedAdLoad for after
 * the first layout. Subclasses steer the base by overriding the boolean and array hooks.
 * isDetailActivity and isParentReachable decide the Up arrow, and getParentClassNamesArray
 * supplies the candidate parents that findParentClassName checks against the package manager.
 * onOptionsItemSelected reads the same hooks, so what the arrow does stays in step with whether it
 * is shown.
 */
package com.ValraDex.moallemAymeen;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen. onCreate lays out the screen through the setContentView() hook and puts
 * the layout's R.id.toolbar (if it has one) up as the action bar, so a subclass can find its
 * views right after super.onCreate. The Up button leads to the first parent class the screen
 * names that this app declares, or, on a detail screen, back to the screen below.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/**
	 * Tells whether a screen has a parent to go Up to: one of the class names from its
	 * getParentClassNamesArray() that is an activity of this app.
	 */
	public static class ParentChecker
	{
		public ParentChecker ()
		{
		}

		/**
		 * The theme is the name of the screen's design ("material"); the answer does not depend
		 * on it.
		 */
		public boolean isReachable (Activity activity, String theme)
		{
			// Uses the same lookup as onOptionsItemSelected, so an activity that is not an
			// AndromoActivity always gets false.
			return findParentClassName(activity) != null;
		}
	}

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		// super runs first: AppCompat must set up its delegate before a layout is set or a toolbar
		// is installed.
		super.onCreate(savedInstanceState);
		// The layout must be in place before findViewById below can find the toolbar.
		setContentView();

		if (isToolbarEnabled())
		{
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			// A layout without R.id.toolbar keeps whatever action bar the theme gives and gets no
			// swatch callback.
			if (toolbar != null)
			{
				setSupportActionBar(toolbar);
				// The colour is -1 when the theme's colorPrimary is missing or is not a colour
				// value; the index is always 0.
				onToolbarSwatchReady(AppUtils.getToolbarColor(this), 0);
			}
		}

		// Read after setSupportActionBar, so it is the toolbar when one was installed; null for a
		// theme with no action bar.
		ActionBar actionBar = getSupportActionBar();
		// The arrow shows in the two cases that onOptionsItemSelected handles for home: a detail
		// screen, or isParentReachable returning true.
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());

		// A banner may need the laid-out container, so the late ad chance comes after the first
		// layout pass.
		getWindow().getDecorView().post(new Runnable()
		{
			@Override
			public void run ()
			{
				// Runs on the main thread once the decor view is attached and laid out, after
				// onCreate has returned.
				onDelayedAdLoad();
			}
		});
	}

	/**
	 * Sets the screen's layout with setContentView(int); called from onCreate.
	 */
	protected abstract void setContentView ();

	/**
	 * Sets the title in the toolbar and as the activity's title.
	 */
	protected void setToolbarTitle (int resId)
	{
		setTitle(resId);
		ActionBar actionBar = getSupportActionBar();
		// Null when there is no action bar; then only the activity title changes.
		if (actionBar != null)
			actionBar.setTitle(resId);
	}

	/**
	 * Ends a screen's onCreateOptionsMenu once it has inflated its items with the inflater; the
	 * base has no items of its own to add. Returns showMenu: whether the menu is to be shown.
	 */
	public boolean onCreateOptionsMenu (MenuInflater inflater, Menu menu, boolean showMenu)
	{
		// Both must hold: the base menu result and the subclass's showMenu. The inflater is not
		// used here.
		return super.onCreateOptionsMenu(menu) && showMenu;
	}

	/**
	 * Home (the Up button): a detail screen finishes, back to the list below it; another screen
	 * goes to its parent when it has one (see ParentChecker).
	 */
	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		// android.R.id.home is the id the action bar gives the Up arrow.
		if (item.getItemId() == android.R.id.home)
		{
			if (isDetailActivity())
			{
				// finish, rather than a new intent, returns to the screen below as it was left.
				finish();
				return true;
			}

			// isParentReachable gates the lookup, so a screen that names parents but returns false
			// gets only the default handling.
			String parentClassName = isParentReachable() ? findParentClassName(this) : null;
			if (parentClassName != null)
			{
				Intent intent = new Intent();
				intent.setClassName(this, parentClassName);
				// CLEAR_TOP reuses a parent already in the task and closes the screens above it,
				// instead of stacking a second copy.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				// This screen is finished as well, which matters when the parent was not in the
				// task and CLEAR_TOP had nothing to clear.
				finish();
				return true;
			}
		}
		// Other items, and home when neither case applies, go to AppCompat's default handling.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Called once the screen has been laid out, when an ad that could not load in onCreate may
	 * load. Screens load their ads here and call super.
	 */
	public void onDelayedAdLoad ()
	{
	}

	/**
	 * Called once the toolbar is up, with its colour swatch: the RGB colour (-1 = none) and its
	 * index among the swatches (0: the theme's colorPrimary, the only one the base has).
	 */
	protected void onToolbarSwatchReady (int color, int index)
	{
	}

	/**
	 * Class names of the screens that Up may lead to, the first declared one winning. None by
	 * default.
	 */
	public String[] getParentClassNamesArray ()
	{
		// An empty array makes findParentClassName return null.
		return new String[0];
	}

	/**
	 * Whether Up leads somewhere from this screen; true shows the Up arrow.
	 */
	protected boolean isParentReachable ()
	{
		return false;
	}

	/**
	 * True for a screen that shows one item of the screen below it; its Up arrow goes back there.
	 */
	protected boolean isDetailActivity ()
	{
		return false;
	}

	/**
	 * Whether the layout's R.id.toolbar becomes the action bar.
	 */
	protected boolean isToolbarEnabled ()
	{
		return true;
	}

	/**
	 * True when the screen colours the window (status bar) itself; the base leaves the window's
	 * colours to the theme.
	 */
	protected boolean getHandleCustomWindowColor ()
	{
		return false;
	}

	/**
	 * The screen's title as analytics would report it. This app sends no analytics.
	 */
	protected String getActivityTitleForAnalytics ()
	{
		// String.valueOf turns a null title into the text "null".
		return String.valueOf(getTitle());
	}

	/**
	 * The screen's kind as analytics would report it. This app sends no analytics.
	 */
	protected String getActivityTypeForAnalytics ()
	{
		return "";
	}

	/**
	 * The first class name from the activity's getParentClassNamesArray() that is an activity of
	 * this app, or null.
	 */
	private static String findParentClassName (Activity activity)
	{
		// Only AndromoActivity screens can name parents; any other activity has none.
		if (activity instanceof AndromoActivity)
		{
			for (String className : ((AndromoActivity) activity).getParentClassNamesArray())
			{
				try
				{
					// getActivityInfo throws NameNotFoundException for a class that is not
					// declared as an activity in the manifest, and that is how a name is rejected.
					activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
					// The first declared name wins. For example, {"A", "B"} with only B declared
					// gives B.
					return className;
				}
				catch (PackageManager.NameNotFoundException e)
				{
					// Not declared in this app: try the next one.
				}
			}
		}
		return null;
	}
}
