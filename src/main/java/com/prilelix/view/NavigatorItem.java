/*
 * A focusable navigation entry that builds its own child views from XML attributes. It holds an
 * inner layout inset on every side, which contains either a centered image or a centered text
 * label, plus an optional icon to the left of that content. Checked and normal variants of the
 * background and image are pulled out of StateListDrawables by reflection during construction.
 * setCheck then swaps between those variants, the text colors and the icon's visibility. One click
 * handler installed on the superclass calls up to three stored listeners, and the default listener
 * marks the item checked.
 */
package com.prilelix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import b00li.util.Logger;
import b00li.util.ViewUtil;

import com.jalrovio.R;

import java.lang.reflect.Method;

import static android.support.constraint.ConstraintLayout.LayoutParams.PARENT_ID;

public class NavigatorItem extends ConstraintLayout {
    /**
     * The only direct child; it carries the checked or normal background and holds the image or
     * title and the icon.
     */
    private ConstraintLayout _rootView;

    private ImageView _navIcon;
    private ImageView _navImg;
    private TextView _navTitle;

    /**
     * Three listener slots that the click handler calls in the order item, user, default.
     */
    private View.OnClickListener _onItemClickListener;
    private View.OnClickListener _onUserClickLister;
    private View.OnClickListener _onClickListener;

    private Drawable _ItemCheckedBg;
    private Drawable _ItemNormalBg;
    private Drawable _iconRes;
    private Drawable _ImgRes;
    private Drawable _ImgResChecked;
    private Drawable _ImgResNormal;

    private int _tvCheckedColor, _tvColor, _tvSize;
    private String _tvText;
    private int _iconWidth, _iconHeight, _iconMarginRight;
    private int _imgWidth, _imgHeight;

    /**
     * Stays false when built without attributes, because the attribute default of true is only
     * read when attrs is present.
     */
    private boolean _isImage, _checked = false;

    public NavigatorItem(Context context) {
        super(context);
        _inLayout(context, null);
    }

    public NavigatorItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        _inLayout(context, attrs);
    }

    public NavigatorItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        _inLayout(context, attrs);
    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {
        // _inLayout fills _onClickListener during construction, so a caller's first listener lands
        // in _onItemClickListener. Later calls go to _onUserClickLister, each replacing the one
        // before; for example, a third call overwrites the second.
        if (_onClickListener == null) {
            _onClickListener = l;
        } else if (_onItemClickListener == null) {
            _onItemClickListener = l;
        } else {
            _onUserClickLister = l;
        }
    }

    public void setOnUserClickLister(View.OnClickListener listener) {
        // Fills the item slot first if it is empty, otherwise replaces the user slot.
        if (_onItemClickListener == null) {
            _onItemClickListener = listener;
        } else {
            _onUserClickLister = listener;
        }
    }

    /**
     * A variant is null when the attribute was not a StateListDrawable, which clears the
     * background. The image is only swapped when the matching variant exists. The icon is shown
     * only while checked.
     */
    public void setCheck(boolean isCheck) {
        if (isCheck) {
            _rootView.setBackground(_ItemCheckedBg);
            if (_navIcon != null) {
                _navIcon.setVisibility(View.VISIBLE);
            }
            if (_navImg != null && _ImgResChecked != null) {
                _navImg.setImageDrawable(_ImgResChecked);
            }
            if (_navTitle != null) {
                _navTitle.setTextColor(_tvCheckedColor);
            }
        } else {
            _rootView.setBackground(_ItemNormalBg);
            if (_navIcon != null) {
                _navIcon.setVisibility(View.INVISIBLE);
            }
            if (_navImg != null && _ImgResNormal != null) {
                _navImg.setImageDrawable(_ImgResNormal);
            }
            if (_navTitle != null) {
                _navTitle.setTextColor(_tvColor);
            }
        }
        _checked = isCheck;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    public Drawable getStateDrawable(StateListDrawable slDrawable, int state) {
        Drawable drawable = null;
        try {
            // Looks up hidden StateListDrawable methods by reflection; `new
            // int[]{state}.getClass()` supplies the int[] parameter type. Any failure, such as a
            // missing method, is printed and null is returned.
            Method getIndexMethod = StateListDrawable.class.getMethod("getStateDrawableIndex", new int[]{state}.getClass());
            int index = (Integer) getIndexMethod.invoke(slDrawable, new int[]{state});
            Method getStateDrawableMethod = StateListDrawable.class.getMethod("getStateDrawable", int.class);
            drawable = (Drawable) getStateDrawableMethod.invoke(slDrawable, index);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return drawable;
    }

    public void setTitle(String title) {
        // Ignored for image items, or when no title view exists; _tvText is only updated when the
        // text can be shown.
        if (!_isImage) {
            if (_navTitle != null) {
                _tvText = title;
                _navTitle.setText(_tvText);
            }
        }
    }

    private void _inLayout(Context context, AttributeSet attrs) {
        this.setFocusable(true);
        this._rootView = new ConstraintLayout(context);
        ConstraintLayout.LayoutParams ly = new ConstraintLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // One dimension resource serves as the inset on all four sides of the inner layout.
        int margin = (int) getResources().getDimension(R.dimen.fragment_tab_item_layout_underline_height);
        ly.leftMargin = margin;
        ly.topMargin = margin;
        ly.bottomMargin = margin;
        ly.rightMargin = margin;

        this._rootView.setLayoutParams(ly);
        this._rootView.setFocusable(false);
        this.setFocusable(true);
        this.setClickable(true);

        // The default listener checks this item. It runs last, after the item and user listeners.
        this._onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCheck(true);
            }
        };

        this.addView(this._rootView);
        // Calling super bypasses the overridden setter, so this fan-out handler becomes the real
        // View listener while callers only fill the slots.
        super.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_onItemClickListener != null) {
                    _onItemClickListener.onClick(v);
                }
                if (_onUserClickLister != null) {
                    _onUserClickLister.onClick(v);
                }
                if (_onClickListener != null) {
                    _onClickListener.onClick(v);
                }
                Logger.log(Log.VERBOSE, "navigator item click fire  _onUserClickLister:" + _onUserClickLister);
            }
        });

        // Without attributes only the empty inner layout exists: no image, title or icon, and no
        // backgrounds.
        if (attrs != null) {
            TypedArray arr = getContext().obtainStyledAttributes(attrs, R.styleable.NavigatorItem);
            try {
                Drawable drawable = arr.getDrawable(R.styleable.NavigatorItem_navItemBackground);
                // A plain drawable background is ignored, so both variants stay null.
                if (drawable != null && drawable instanceof StateListDrawable) {
                    StateListDrawable slDrawable = (StateListDrawable) drawable;
                    _ItemCheckedBg = getStateDrawable(slDrawable, android.R.attr.state_checked);
                    _ItemNormalBg = getStateDrawable(slDrawable, android.R.attr.state_empty);
                }

                this._isImage = arr.getBoolean(R.styleable.NavigatorItem_navIsImage, true);
                if (!this._isImage) {
                    //------获取文本设置---------------------
                    this._tvSize = arr.getDimensionPixelSize(R.styleable.NavigatorItem_navTextSize, 10);
                    // The default 0x0 gives a fully transparent text color when the attribute is
                    // missing.
                    this._tvColor = arr.getColor(R.styleable.NavigatorItem_navTextColor, 0x0);
                    this._tvCheckedColor = arr.getColor(R.styleable.NavigatorItem_navTextCheckedColor, 0x0);
                    // May be null when the attribute is absent; the null is checked before setText
                    // below.
                    this._tvText = arr.getString(R.styleable.NavigatorItem_navTextValue);
                } else {
                    this._ImgRes = arr.getDrawable(R.styleable.NavigatorItem_navImgSrc);
                    // A non-state image is shown as is and never swapped by setCheck.
                    if (_ImgRes instanceof StateListDrawable) {
                        StateListDrawable slDrawable = (StateListDrawable) _ImgRes;
                        _ImgResChecked = getStateDrawable(slDrawable, android.R.attr.state_checked);
                        _ImgResNormal = getStateDrawable(slDrawable, android.R.attr.state_empty);
                    }
                    // A default of 0 means match-constraint in ConstraintLayout, so a missing size
                    // makes the image span the parent between its constraints.
                    this._imgWidth = arr.getDimensionPixelSize(R.styleable.NavigatorItem_navImgWidth, 0);
                    this._imgHeight = arr.getDimensionPixelSize(R.styleable.NavigatorItem_navImgHeight, 0);
                }

                if (this._isImage) {
                    this._navImg = new ImageView(context);
                    LayoutParams tv_layout = new ConstraintLayout.LayoutParams(_imgWidth, _imgHeight);
                    // Constraining all four edges to the parent centers the view both ways.
                    tv_layout.leftToLeft = PARENT_ID;
                    tv_layout.rightToRight = PARENT_ID;
                    tv_layout.topToTop = PARENT_ID;
                    tv_layout.bottomToBottom = PARENT_ID;

                    this._navImg.setLayoutParams(tv_layout);
                    this._navImg.setImageDrawable(_ImgRes);
                    this._navImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // An id is needed so the icon can be constrained against this view.
                    this._navImg.setId(ViewUtil.generateViewId());
                    this._rootView.addView(this._navImg);
                } else {
                    this._navTitle = new TextView(context);
                    LayoutParams tv_layout = new ConstraintLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    tv_layout.leftToLeft = PARENT_ID;
                    tv_layout.rightToRight = PARENT_ID;
                    tv_layout.topToTop = PARENT_ID;
                    tv_layout.bottomToBottom = PARENT_ID;

                    this._navTitle.setLayoutParams(tv_layout);
                    this._navTitle.setId(ViewUtil.generateViewId());
                    // getDimensionPixelSize already returned pixels, so the PX unit avoids scaling
                    // them a second time; the fallback is 10 px.
                    this._navTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, _tvSize);
                    this._navTitle.setTextColor(_tvColor);
                    this._navTitle.setClickable(false);
                    if (_tvText != null) {
                        this._navTitle.setText(_tvText);
                    }
                    this._rootView.addView(this._navTitle);
                }

                //------获取图标设置---------------------
                this._iconRes = arr.getDrawable(R.styleable.NavigatorItem_navIconSrc);
                // The icon is created only when navIconSrc is set.
                if (_iconRes != null) {
                    this._iconWidth = arr.getDimensionPixelSize(R.styleable.NavigatorItem_navIconWidth, 0);
                    this._iconHeight = arr.getDimensionPixelSize(R.styleable.NavigatorItem_navIconHeight, 0);
                    // The resource value only acts as the fallback for the navIconMarginRight
                    // attribute read next.
                    this._iconMarginRight = (int) getResources().getDimension(R.dimen.navigator_widget_item_checked_icon_margin_right);
                    this._iconMarginRight = arr.getDimensionPixelSize(R.styleable.NavigatorItem_navIconMarginRight, _iconMarginRight);

                    this._navIcon = new ImageView(context);
                    LayoutParams ly2 = new ConstraintLayout.LayoutParams(_iconWidth, _iconHeight);
                    if (this._isImage) {
                        // The icon's right edge sits left of the content, separated by
                        // _iconMarginRight, and is centered vertically.
                        ly2.rightToLeft = this._navImg.getId();
                    } else {
                        ly2.rightToLeft = this._navTitle.getId();
                    }
                    ly2.bottomToBottom = PARENT_ID;
                    ly2.topToTop = PARENT_ID;
                    ly2.rightMargin = this._iconMarginRight;
                    this._navIcon.setLayoutParams(ly2);
                    this._navIcon.setImageDrawable(_iconRes);
                    this._rootView.addView(this._navIcon);
                    // INVISIBLE keeps the icon's space, so the content does not shift when
                    // setCheck shows it.
                    this._navIcon.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                // An exception stops the setup at that point and leaves a partly built item;
                // finally still recycles the TypedArray.
                e.printStackTrace();
            } finally {
                if (arr != null) {
                    arr.recycle();
                }
            }
        }
    }

    public void destory() {
        // Clears every slot, including the default that checks the item. After this a click only
        // writes the log line.
        _onClickListener = null;
        _onItemClickListener = null;
        _onUserClickLister = null;
    }
}
