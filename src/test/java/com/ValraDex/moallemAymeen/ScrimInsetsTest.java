/*
 * Builds each of the three ScrimInsets layouts by reflection from one attribute set, and gives
 * each a blue child that counts the insets it receives. It then dispatches top 24 and bottom 48
 * insets, lays the layout out at 100 by 200, and draws it onto FillRecorder. The class name is
 * every assertion's message, so a failure names the layout.
 */
package com.ValraDex.moallemAymeen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The ScrimInsets layouts, each made from the attributes of the README's example: the
 * window's insets reach them through fitSystemWindows, they consume them, and they paint their
 * insetForeground over the inset bands, on top of their children.
 */
@RunWith(RobolectricTestRunner.class)
public class ScrimInsetsTest
{
	/** A canvas that records each rectangle filled on it, with its colour, in the order drawn. */
	private static class FillRecorder extends Canvas
	{
		final List<String> fills = new ArrayList<>();

		@Override
		public void drawRect(Rect rect, Paint paint)
		{
			// A zero-sized rectangle leaves no entry, whatever drew it, so the expected list holds
			// only fills that cover pixels.
			if (!rect.isEmpty())
			{
				// An entry reads like "ffff0000 [0,0][100,24]": the ARGB colour in hex, then left,
				// top, right and bottom.
				fills.add(Integer.toHexString(paint.getColor()) + " " + rect.toShortString());
			}
		}
	}

	@Test
	public void insetsAreConsumedAndScrimmedOverTheChildren() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		for (Class<? extends ViewGroup> cls : Arrays.asList(ScrimInsetsFrameLayout.class, ScrimInsetsLinearLayout.class, ScrimInsetsRelativeLayout.class))
		{
			AttributeSet attrs = Robolectric.buildAttributeSet()
					.addAttribute(android.R.attr.fitsSystemWindows, "true")
					.addAttribute(R.attr.insetForeground, "#ffff0000")
					.build();
			ViewGroup layout = cls.getConstructor(Context.class, AttributeSet.class).newInstance(context, attrs);
			View child = new View(context);
			child.setBackgroundColor(Color.BLUE);
			int[] childInsets = {0};
			child.setOnApplyWindowInsetsListener((view, insets) ->
			{
				childInsets[0]++;
				return insets;
			});
			layout.addView(child, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			WindowInsets left = layout.dispatchApplyWindowInsets(new WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 24, 0, 48)).build());
			assertEquals(cls.getSimpleName(), Insets.NONE, left.getSystemWindowInsets());
			// A count of 0 shows the consumed insets went no further than the layout.
			assertEquals(cls.getSimpleName(), 0, childInsets[0]);
			// A ViewGroup skips its own drawing by default, so the layout has to clear this flag
			// or no scrim is painted.
			assertFalse(cls.getSimpleName(), layout.willNotDraw());

			layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
			layout.layout(0, 0, 100, 200);
			FillRecorder canvas = new FillRecorder();
			layout.draw(canvas);
			// The child's ColorDrawable background fills everything first. The scrim then covers
			// the top band down to 24 and the bottom band from 200 - 48 = 152, drawn after the
			// child so it lies on top.
			assertEquals(cls.getSimpleName(), Arrays.asList("ff0000ff [0,0][100,200]", "ffff0000 [0,0][100,24]", "ffff0000 [0,152][100,200]"), canvas.fills);
		}
	}
}
