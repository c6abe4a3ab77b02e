/*
 * A FrameLayout that paints a scrim drawable over the system-window inset bands at its edges, on
 * top of its children. readAttributes takes the drawable from styled attributes and starts with
 * drawing switched off. fitSystemWindows then stores a copy of the insets, turns drawing on when a
 * drawable exists and schedules a redraw, and draw paints four bands. The drawable's callback
 * points at the view only while it is attached to a window.
 */
package net.mivorio.dev260045.app459998;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout
        extends FrameLayout {
    private Drawable scrimDrawable;
    private Rect tempRect = new Rect();
    private Rect insets;
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Index 0 of the styleable is the scrim drawable. The TypedArray must be recycled once it
        // has been read.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (typedArray == null)
            return;

        scrimDrawable = typedArray.getDrawable(0);
        typedArray.recycle();

        // While this flag is set, the framework skips this view's draw and only dispatches to its
        // children, so the scrim stays hidden until insets arrive.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Example: a 1080x1920 view with insets top 63, bottom 126 and sides 0 gets a top band
        // 0,0–1080,63 and a bottom band 0,1794–1080,1920, with zero-width side bands. The side
        // bands span only between the top and bottom insets, so corners are never painted twice.
        if (insets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // Offsetting by the scroll position keeps the bands on the visible edges when the
            // content is scrolled.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            tempRect.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            // Bottom
            tempRect.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            // Left
            tempRect.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            // Right
            tempRect.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(tempRect);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Keeps its own copy, so later changes to the Rect that was passed in don't move the
        // bands.
        this.insets = new Rect(insets);

        // Draw only when there is a scrim drawable
        setWillNotDraw(scrimDrawable == null);

        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        // The base implementation is never called, so the insets are not turned into padding, and
        // returning true marks them as consumed.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // With the callback set, invalidations from the drawable redraw this view; detaching
        // clears it again.
        if (scrimDrawable != null)
            scrimDrawable.setCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null)
            scrimDrawable.setCallback(null);
    }

    public void setOnInsetsCallback(OnInsetsCallback callback) {
        insetsCallback = callback;
    }

    public static interface OnInsetsCallback {

    }
}
