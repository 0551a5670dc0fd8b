package com.prilelix.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.jalrovio.R;

public class FragmentTabsLayout extends TabLayout {
    public FragmentTabsLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        _initLayout(context, attrs);
    }

    private void _initLayout(Context context, AttributeSet attrs) {
        setTabGravity(GRAVITY_CENTER);
        setTabMode(MODE_FIXED);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        for (int i = 0; i < getTabCount(); i++) {
            if (i == 0) {
                LinearLayout tabStrip = (LinearLayout) getChildAt(0);
                LinearLayout tabView = (LinearLayout) tabStrip.getChildAt(0);
                tabView.setBackgroundResource(R.drawable.tab_left_background_selector);
            } else if (i == 1) {
                LinearLayout tabStrip = (LinearLayout) getChildAt(0);
                LinearLayout tabView = (LinearLayout) tabStrip.getChildAt(1);
                tabView.setBackgroundResource(R.drawable.tab_right_background_selector);
            }
        }
    }
}
