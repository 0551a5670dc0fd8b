/*
 * A plain ViewPager that can be inflated from XML through the attribute constructor, adding no
 * behaviour of its own.
 */
package com.prilelix.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class FragmentViewPager extends ViewPager {
    public FragmentViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
