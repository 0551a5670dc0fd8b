/*
 * Adds no behaviour of its own and only forwards construction to UserLoginTabsLayout under another
 * name.
 */
package com.prilelix.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

public class FragmentTabsLayout extends UserLoginTabsLayout {
    public FragmentTabsLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }
}
