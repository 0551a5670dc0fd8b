/*
 * List cell for a favorite channel: a logo loaded through Universal Image Loader, a title, and a
 * checkbox that is shown only in delete mode. _inLayout inflates the item layout into this view
 * and caches its children, and the setters then write into those cached views, mostly skipping
 * quietly when a view or argument is null. The owner stores the row's index with setPosition and
 * reads the selection back through checked().
 */
package com.prilelix.widget;

import android.content.Context;
import android.os.Message;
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

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.jalrovio.R;

public class FavoriteChannelItemWidget extends CommonView {
    private ImageView iv_channel_logo;
    private TextView tv_title;
    private CheckBox cb_checked;
    private boolean _deleting = false;

    private int _position = 0;

    public FavoriteChannelItemWidget(Context context) {
        super(context);
    }

    public FavoriteChannelItemWidget(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public FavoriteChannelItemWidget(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
    }

    /**
     * Message handling is a no-op for this cell.
     */
    @Override
    protected void _handMessage(Message msg) {
    }

    @Override
    protected void _inLayout(Context context, AttributeSet attr) {
        // Inflated with no parent, then attached by addView below with full-size params pinned to
        // the parent's left and top edges.
        ConstraintLayout view = (ConstraintLayout) LayoutInflater.from(getContext()).inflate(R.layout.com_view_favorite_channel_item_widget, null, false);
        ConstraintLayout.LayoutParams lp = new Constraints.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        view.setLayoutParams(lp);
        this.addView(view);
        iv_channel_logo = (ImageView) view.findViewById(R.id.iv_channel_logo);
        tv_title = (TextView) view.findViewById(R.id.tv_title);
        cb_checked = (CheckBox) view.findViewById(R.id.cb_checked);
    }

    /**
     * Shows or hides the checkbox and records the mode; the checkbox's checked state is left as it
     * was.
     */
    public void setDeleteState(boolean state) {
        _setCheckboxVisible(state);
        _deleting = state;
    }

    public boolean isDeleting() {
        return _deleting;
    }

    public void setText(String text) {
        // A null title leaves the previous text in place.
        if (tv_title != null && text != null) {
            tv_title.setText(text);
        }
    }

    /**
     * cb_checked is used without a null check, so this needs _inLayout to have found the checkbox
     * first.
     */
    public void setCheckBoxClickHandler(final View.OnClickListener onClick) {
        cb_checked.setOnClickListener(onClick);
    }

    public boolean checkBoxHasOnClickHandlers() {
        return cb_checked.hasOnClickListeners();
    }

    public void setChannelLogo(String url) {
        if (iv_channel_logo != null && url != null) {
            // getDimension returns a float and the cast truncates it, so 7.5 becomes a radius of
            // 7.
            int cornerRadius = (int) getResources().getDimension(R.dimen.fragment_cem_channel_list_item_iv_round_ness);
            // Rounded corners plus memory and disk caching; the ImageSize below asks the loader to
            // decode near the item's width and height rather than at the image's full size.
            DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).displayer(new RoundedBitmapDisplayer(cornerRadius)).build();
            int width = getResources().getDimensionPixelSize(R.dimen.fragment_favorite_channel_item_width);
            int height = getResources().getDimensionPixelSize(R.dimen.fragment_favorite_channel_item_height);
            ImageSize imageSize = new ImageSize(width, height);
            ImageViewAware imageAware = new ImageViewAware(iv_channel_logo);
            ImageLoader.getInstance().displayImage(
                    url,
                    imageAware,
                    options,
                    imageSize,
                    null,
                    null
            );
        }
    }

    private void _setCheckboxVisible(boolean visible) {
        if (cb_checked != null) {
            if (visible) {
                cb_checked.setVisibility(VISIBLE);
            } else {
                // GONE rather than INVISIBLE, so the hidden checkbox gives up its space.
                cb_checked.setVisibility(GONE);
            }
        }
    }

    public void check(boolean isCheck) {
        if (cb_checked != null) {
            cb_checked.setChecked(isCheck);
        }
    }

    public boolean checked() {
        // With no checkbox the cell reports unchecked.
        if (cb_checked != null) {
            return cb_checked.isChecked();
        }
        return false;
    }

    public void setPosition(int position) {
        this._position = position;
    }

    public int getPosition() {
        return this._position;
    }
}
