/*
 * Builds one navigation item from an inflated layout holding an icon and a title, and swaps the
 * icon between a normal and an activated image. _inLayout inflates the layout and finds the two
 * child views, and the setters then push resource ids or text to those views. The normal and
 * activated icon ids are kept in fields so activateItem can switch between them at any later time.
 */
package com.prilelix.widget;

import android.content.Context;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Constraints;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import b00li.widget.CommonView;

import com.jalrovio.R;

public class SettingNavItemWidget extends CommonView {
    private int iv_nav_icon_res;
    private int iv_nav_activated_icon_res;
    private ImageView iv_nav_icon;
    private TextView tv_nav_title;
    public SettingNavItemWidget(Context context) {
        super(context);
    }

    public SettingNavItemWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingNavItemWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    
    @Override
    protected void _handMessage(Message msg) {
    }

    @Override
    protected void _inLayout(Context context, AttributeSet attrs) {
    	// Inflated without a root, so the layout's own root params are dropped and replaced by the
    	// params built below.
    	ConstraintLayout v = (ConstraintLayout)LayoutInflater.from(getContext()).inflate(R.layout.com_view_setting_nav_item_widget, null, false);
        // Fills this view and pins the inflated content to the parent's left and top edges.
        ConstraintLayout.LayoutParams lp = new Constraints.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        v.setLayoutParams(lp);
        this.addView(v);
        
        // Looked up only after addView, since findViewById on this view searches its attached
        // children.
        iv_nav_icon = (ImageView)findViewById(R.id.iv_nav_icon);
        tv_nav_title = (TextView)findViewById(R.id.tv_nav_title);
    }

    public void setNavIconRes(int res) {
        // Stored even when the image view is absent, so activateItem(false) can restore it later.
        iv_nav_icon_res = res;
        if (null != iv_nav_icon) {
            iv_nav_icon.setImageResource(iv_nav_icon_res);
            iv_nav_icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }

    public void setNavActivatedIconRes(int res) {
        // Only stored: the image appears on the next activateItem(true).
        iv_nav_activated_icon_res = res;
    }

    /**
     * Uses the stored activated id when true and the normal id when false. An id never set stays
     * at the field default 0.
     */
    public void activateItem(boolean active) {
        if (active) {
            iv_nav_icon.setImageResource(iv_nav_activated_icon_res);
        } else {
            iv_nav_icon.setImageResource(iv_nav_icon_res);
        }
    }

    public void setTitleRes(int res) {
        // Ignored silently if the title view was not found in the layout.
        if (null != tv_nav_title) {
            tv_nav_title.setText(res);
        }
    }

    public void setTitleText(String title) {
        if (null != tv_nav_title) {
            tv_nav_title.setText(title);
        }
    }
}
