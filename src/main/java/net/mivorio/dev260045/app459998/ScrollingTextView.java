/*
 * A TextView that always reports itself focused and ignores focus loss, so focus-gated TextView
 * behaviour such as marquee scrolling keeps running.
 */
package net.mivorio.dev260045.app459998;

public class ScrollingTextView extends android.widget.TextView {
    public ScrollingTextView(final android.content.Context context) {
        super(context);
    }

    public ScrollingTextView(final android.content.Context context, final android.util.AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(final android.content.Context context, final android.util.AttributeSet attrs, final int defaultStyle) {
        super(context, attrs, defaultStyle);
    }

    /**
     * Returning true here makes TextView treat the view as focused even when another view holds
     * focus.
     */
    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, android.graphics.Rect previouslyFocusedRect) {
        // Only gains of focus reach the base class, so losing view or window focus never stops
        // focus-dependent behaviour.
        if (focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        if (focused)
            super.onWindowFocusChanged(focused);
    }
}
