/*
 * Keeps the text on one line within the view's inner width by lowering the text size after each
 * layout. onLayout computes the width inside the compound padding, and resizeText starts at the
 * maximum size and steps down until the text fits. Registered listeners hear each real change in
 * both px and sp. setMaxTextSize changes the start size and asks for a new layout, which runs this
 * again.
 */
package com.garrilia.android.view;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** A TextView that shrinks its text to fit its width, never above the maximum text size. */
public class AutoResizeTextView extends TextView
{
    public interface OnTextResizeListener
    {
        /** Sizes in px, the unit sizes in sp */
        void onTextResize(AutoResizeTextView textView, float oldSize, float newSize, float oldSizeUnit, float newSizeUnit);
    }

    private final List<OnTextResizeListener> listeners = new ArrayList<>();
    /**
     * The size every fit starts from; by default the text size the view had when it was inflated.
     */
    private       float                      fMaxTextSizePx;

    public AutoResizeTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        fMaxTextSizePx = getTextSize();
    }

    public void addOnResizeListener(OnTextResizeListener listener)
    {
        listeners.add(listener);
    }

    public void setMaxTextSize(float fSizePx)
    {
        fMaxTextSizePx = fSizePx;
        // The new maximum takes effect only in the next onLayout.
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        // Uses the width between the compound paddings, so drawables and padding are not counted.
        resizeText(right - left - getCompoundPaddingLeft() - getCompoundPaddingRight());
    }

    /**
     * Steps down one px at a time from the maximum, for example 40, 39, 38, until the whole text
     * measures no wider than the width or the size reaches 1. The text is measured as a single
     * line, and a zero or negative width (before the first real layout) leaves the size alone.
     */
    private void resizeText(int iWidthPx)
    {
        if (iWidthPx <= 0) {
            return;
        }
        float     fOldSize = getTextSize();
        float     fNewSize = fMaxTextSizePx;
        TextPaint paint    = new TextPaint(getPaint());
        paint.setTextSize(fNewSize);
        while (fNewSize > 1 && paint.measureText(getText().toString()) > iWidthPx) {
            fNewSize--;
            paint.setTextSize(fNewSize);
        }
        // Stopping here when nothing changed matters: setTextSize asks for another layout, so
        // without this check each layout would trigger another and the listeners would be called
        // again with equal sizes.
        if (fNewSize == fOldSize) {
            return;
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, fNewSize);
        // Dividing px by scaledDensity gives sp: with a scaledDensity of 2, 30 px is 15 sp.
        float fScale = getResources().getDisplayMetrics().scaledDensity;
        for (OnTextResizeListener l : listeners) {
            l.onTextResize(this, fOldSize, fNewSize, fOldSize / fScale, fNewSize / fScale);
        }
    }
}
