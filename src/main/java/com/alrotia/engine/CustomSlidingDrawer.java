/*
 * Subclasses SlidingDrawer with only the XML-inflation constructor, so it behaves exactly like
 * SlidingDrawer.
 */
package com.alrotia.engine;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SlidingDrawer;

public class CustomSlidingDrawer extends SlidingDrawer {

    public CustomSlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
