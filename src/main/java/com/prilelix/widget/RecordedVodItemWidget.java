/*
 * List cell for a recorded programme: thumbnail, optional play icon, title, channel name, time
 * text and a checkbox shown in delete mode, laid out like the history cell but without a progress
 * bar. _inLayout inflates the layout into this view and caches each child, and the setters write
 * into those children, mostly returning quietly when a view or argument is missing. The owner
 * keeps the row index with setPosition and reads selection back through checked() and
 * isDeleting().
 */
package com.prilelix.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Constraints;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import b00li.widget.CommonView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.jalrovio.R;

public class RecordedVodItemWidget extends CommonView {
    private ConstraintLayout ctly_iv_box;
    private ImageView iv_recorded_logo;
    private ImageView iv_play_icon;
    private TextView tv_title;
    private CheckBox cb_checked;
    private TextView tv_channel;
    private TextView tv_time;
    private boolean _deleting = false;

    private int _position = 0;

    public RecordedVodItemWidget(Context context) {
        super(context);
    }

    public RecordedVodItemWidget(Context context, @Nullable AttributeSet attrs) {
        super (context, attrs);
    }

    public RecordedVodItemWidget(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super (context, attrs, defStyleAttr);
    }

    @Override
    protected void _inLayout(Context context, AttributeSet attr) {
        // Inflated without a parent, then attached by addView with full-size params pinned to the
        // parent's left and top.
        ConstraintLayout view = (ConstraintLayout) LayoutInflater.from(getContext()).inflate(R.layout.com_view_recorded_vod_item_widget, null, false);
        ConstraintLayout.LayoutParams lp = new Constraints.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        view.setLayoutParams(lp);
        this.addView(view);
        ctly_iv_box = (ConstraintLayout) view.findViewById(R.id.ctly_iv_box);
        iv_recorded_logo = (ImageView) view.findViewById(R.id.iv_recorded_logo);
        iv_play_icon = (ImageView) view.findViewById(R.id.iv_play_icon);
        tv_title = (TextView) view.findViewById(R.id.tv_title);
        cb_checked = (CheckBox) view.findViewById(R.id.cb_checked);
        tv_channel = (TextView) view.findViewById(R.id.tv_channel);
        tv_time = (TextView) view.findViewById(R.id.tv_time);
    }

    public void setVideoImageRes(int resid) {
        // Resource ids of zero or less are ignored, so the current image stays.
        if (iv_recorded_logo != null && resid > 0) {
            iv_recorded_logo.setImageResource(resid);
        }
    }

    public void setVideoImage(String url) {
        if (iv_recorded_logo != null && url != null) {
            int width = getResources().getDimensionPixelSize(R.dimen.fragment_recorded_channel_item_image_width);
            int height = getResources().getDimensionPixelSize(R.dimen.fragment_recorded_channel_item_image_height);

            ImageSize imageSize = new ImageSize(width, height);

            ImageViewAware imageAware = new ImageViewAware(iv_recorded_logo);
            // With null options the loader's defaults apply; the ImageSize only limits the decode
            // to the item image width and height.
            ImageLoader.getInstance().displayImage(
                    url,
                    imageAware,
                    null,
                    imageSize,
                    null,
                    null
            );
        }
    }
    public void setText(String text) {
        if (tv_title != null && text != null) {
            tv_title.setText(text);
        }
    }

    public void setChannelName(String name) {
        // A null name is passed through, unlike setText, which keeps the old title.
        if (tv_channel != null) {
            tv_channel.setText(name);

        }
    }

    public void check(boolean isCheck) {
        if (cb_checked != null) {
            cb_checked.setChecked(isCheck);
        }
    }

    public boolean isDeleting() {
        return _deleting;
    }

    public void setCheckBoxClickHandler(final View.OnClickListener onClick) {
        // cb_checked is used without a null check, so this needs _inLayout to have bound the
        // checkbox.
        cb_checked.setOnClickListener(onClick);
    }

    public boolean checkBoxHasOnClickHandlers() {
        return cb_checked.hasOnClickListeners();
    }

    public void setPosition(int position) {
        this._position = position;
    }

    public int getPosition() {
        return this._position;
    }

    public boolean checked() {
        // With no checkbox the cell reports unchecked.
        if (cb_checked != null) {
            return cb_checked.isChecked();
        }
        return false;
    }

    public void setTimeText(String time){
        if (tv_time != null) {
            // Setting the time text also makes tv_time visible; nothing in this class hides it
            // again.
            tv_time.setText(time);
            tv_time.setVisibility(VISIBLE);
        }
    }

    public void showPlayIcon(boolean show) {
        if (iv_play_icon == null) {
            return;
        }
        if (show) {
            iv_play_icon.setVisibility(VISIBLE);
        } else {
            // GONE removes the icon's space from the layout rather than leaving a blank area.
            iv_play_icon.setVisibility(GONE);
        }
    }

    public void setDeleteState(boolean state) {
        // The checkbox is shown or hidden along with the flag, but its checked state is kept, so a
        // caller clearing selection must call check(false) itself.
        _setCheckboxVisible(state);
        _deleting = state;
    }

    private void _setCheckboxVisible(boolean visible) {
        if (cb_checked != null) {
            if (visible) {
                cb_checked.setVisibility(VISIBLE);
            } else {
                cb_checked.setVisibility(GONE);
            }
        }
    }
}
