package com.ValraDex.moallemAymeen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The ScrimInsets layouts (issue 8), each made from the attributes of the README's example: the
 * window's insets reach them through fitSystemWindows, they consume them, and they paint their
 * insetForeground over the inset bands, on top of their children.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsTest
{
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
			assertEquals(cls.getSimpleName(), 0, childInsets[0]);
			assertFalse(cls.getSimpleName(), layout.willNotDraw());

			layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
			layout.layout(0, 0, 100, 200);
			Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
			layout.draw(new Canvas(bitmap));
			int[] column = new int[200];
			bitmap.getPixels(column, 0, 1, 50, 0, 1, 200);
			for (int y = 0; y < 200; y++)
			{
				assertEquals(cls.getSimpleName() + " y=" + y, (y < 24 || y >= 152) ? Color.RED : Color.BLUE, column[y]);
			}
		}
	}
}
