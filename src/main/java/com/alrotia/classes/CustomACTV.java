/*
 * Makes an AutoCompleteTextView offer suggestions even with no text typed: enoughToFilter returns
 * true, so the threshold never blocks filtering, and both focus callbacks rerun the adapter's
 * filter on the current text.
 */
package com.alrotia.classes;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/*
 * Filters on every text change and whenever it gets focus, whatever the threshold.
 */
public class CustomACTV extends AutoCompleteTextView {

    public CustomACTV(Context context) {
        super(context);
    }

    public CustomACTV(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean enoughToFilter() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // getAdapter is null until an adapter is set, and filtering is skipped then.
        if (focused && getAdapter() != null) performFiltering(getText(), 0);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Window focus coming back refilters only when this view itself still holds focus.
        if (hasWindowFocus && hasFocus() && getAdapter() != null) performFiltering(getText(), 0);
    }
}
