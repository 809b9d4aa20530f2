/*
 * Linear layout that paints its inset drawable over the system-window strips on each side after
 * its children draw. The insets come from fitSystemWindows, which keeps a copy and turns drawing
 * on only if a drawable was set in XML. The drawable is bound to the view as its callback only
 * while the view is attached.
 */
package com.ValraDex.moallemAymeen;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout
{
    private InsetsCallback insetsCallback;

    private Drawable insetForeground;

    private Rect insets;

    /**
     * A single scratch rectangle is shared by all four strips, so no Rect is created while
     * drawing.
     */
    private Rect tempRect = new Rect();

    public ScrimInsetsLinearLayout (Context context, AttributeSet attrs)
    {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout (Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs, defStyle);
    }

    private void loadAttributes (Context context, AttributeSet attrs, int defStyle)
    {
        // Uses the ScrimInsetsFrameLayout styleable, so it shares that layout's attributes.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout,
                defStyle, 0);

        // If no styled attributes are returned, no drawable is set and the strips are never
        // painted.
        if (a == null)
        {
            return;
        }

        insetForeground = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();

        // draw stays off here; fitSystemWindows turns it on once insets exist and a drawable is
        // present.
        setWillNotDraw(true);
    }

    @Override
    public void draw (Canvas canvas)
    {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (insets != null && insetForeground != null)
        {
            int sc = canvas.save();
            // Shifting by the scroll position pins the strips to the visible area rather than the
            // scrolled content.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            tempRect.set(0, 0, width, insets.top);
            insetForeground.setBounds(tempRect);
            insetForeground.draw(canvas);

            // Bottom
            tempRect.set(0, height - insets.bottom, width, height);
            insetForeground.setBounds(tempRect);
            insetForeground.draw(canvas);

            // Left
            tempRect.set(0, insets.top, insets.left, height - insets.bottom);
            insetForeground.setBounds(tempRect);
            insetForeground.draw(canvas);

            // Right
            tempRect.set(width - insets.right, insets.top, width, height - insets.bottom);
            insetForeground.setBounds(tempRect);
            insetForeground.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows (Rect insets)
    {
        // A copy is kept since the Rect passed in may be reused by the caller.
        this.insets = new Rect(insets);
        setWillNotDraw(insetForeground == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        // True marks the insets as consumed, so children do not apply them again.
        return true;
    }

    @Override
    protected void onAttachedToWindow ()
    {
        super.onAttachedToWindow();
        if (insetForeground != null)
        {
            // Registered only while attached, so the drawable can request redraws of this view
            // without outliving it.
            insetForeground.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow ()
    {
        super.onDetachedFromWindow();
        if (insetForeground != null)
        {
            insetForeground.setCallback(null);
        }
    }

    public void setOnInsetsCallback (InsetsCallback onInsetsCallback)
    {
        this.insetsCallback = onInsetsCallback;
    }

    public static interface InsetsCallback
    {
    }
}
