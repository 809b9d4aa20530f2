/*
 * Stateless helpers: one resolves the toolbar colour from the current theme, the other reads the
 * app's label for share texts.
 */
package com.ValraDex.moallemAymeen;

import android.content.Context;
import android.util.TypedValue;

/**
 * Small helpers the screens share.
 */
public final class AppUtils
{
	private AppUtils ()
	{
	}

	/**
	 * The toolbar's colour: the theme's colorPrimary, or -1 when the theme sets none (-1 = unset).
	 */
	public static int getToolbarColor (Context context)
	{
		TypedValue value = new TypedValue();
		// With resolveRefs set to true, a reference to a colour resource is followed. The type
		// range check rejects a drawable or any other value that is not a colour.
		if (context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true)
				&& value.type >= TypedValue.TYPE_FIRST_COLOR_INT
				&& value.type <= TypedValue.TYPE_LAST_COLOR_INT)
		{
			return value.data;
		}
		return -1;
	}

	/**
	 * The app's display name, which share texts name when nothing plays. The colour is the
	 * screen's toolbar colour; a plain-text label has no use for it.
	 */
	public static String getShareLabel (Context context, int color)
	{
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
