package com.ValraDex.moallemAymeen;

/**
 * Styleable attribute arrays shared by the ScrimInsets layouts.
 */
final class StyleableAttrs
{
	/**
	 * Attributes of the ScrimInsets layouts; index 0 is insetForeground.
	 */
	static final class ScrimStyleable
	{
		static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
	}
}
