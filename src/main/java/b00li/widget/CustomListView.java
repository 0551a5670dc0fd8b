/*
 * Extends ListView for key and touch driven lists. It binds an IDataList and a row layout to an
 * adapter built on the fly, can wrap D-pad selection from one end to the other, and can hide
 * itself or its parent after a delay with no input. Every key, generic motion or touch event first
 * restarts the auto-hide timer through setAutoHide and then reports the input to the
 * OnCustomListViewAction listener. The hide timer, show, hide and isTargetShown all act on
 * getTargetView, so setHideParent changes what is hidden for all of them.
 */
package b00li.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class CustomListView extends ListView {
    /**
     * Callbacks for visibility and input. The hide callback gets auto true when the delayed timer
     * hid the target and false when hide() did. The shown callback fires only when show() makes a
     * hidden target visible. The input callback fires on each key, generic motion and touch event
     * before it is handled.
     */
    public interface OnCustomListViewAction {
        void onCustomListViewHideAction(boolean auto);
        void onCustomListViewShownAction();
        void onCustomListViewInputAction();
    }

    /**
     * Data source for the adapter that setDataAndView installs. fillView gets the row view, its
     * position and the item from getItem. Its createView flag is true only when the row was just
     * inflated rather than recycled, so one-time setup of a row can be done only then.
     */
    public interface IDataList {
        int getCount();

        Object getItem(int position);

        void fillView(View view, int position, Object data, boolean createView);
    }

    /**
     * -1 means no row layout is set, and the adapter's getView then hands back the recycled view
     * unchanged.
     */
    private int _viewResourceId = -1;
    protected IDataList _dataList;
    private boolean _loop = false;
    private boolean _hideParent = false;
    /**
     * Delay in milliseconds before the target view is hidden; 0 turns auto-hide off.
     */
    private int _autoHide = 0;

    /**
     * Created lazily by setAutoHide. It holds at most one pending hide task, because every
     * setAutoHide clears it before posting.
     */
    private Handler _handler;
    private OnCustomListViewAction _viewAction;
    /**
     * When true, a touch takes focus before the list handles it.
     */
    public boolean touchToFocus;

    public CustomListView(Context context) {
        super(context);
    }

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @SuppressLint("NewApi")
    public CustomListView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    public int getSelectedItemPosition() {
        // Reports -1 instead of a selection at or past the item count, e.g. a stale position 5
        // after the data shrank to 5 items.
        if (!(super.getSelectedItemPosition() != -1 && super.getSelectedItemPosition() >= getCount()))
            return super.getSelectedItemPosition();
        else return -1;
    }

    /**
     * If position is off screen, it is placed near mid-height, rounded down to a whole row: with
     * 40 px rows and a 300 px list, 150 becomes 120, and position 0 goes to the top. With
     * at_bottom it jumps there, otherwise it scrolls smoothly. If the position is already visible,
     * only at_bottom acts, reselecting it at its current row offset.
     */
    public void makePositionVisible(int position, boolean at_bottom) {
        View v = getChildAt(0);
        // Row height is taken from the first child, so rows are treated as equal in height; with
        // no children it is 0 and no rounding is done.
        int spacing = (v != null ? v.getHeight() : 0);

        int first_visible = getFirstVisiblePosition();
        int last_visible = getLastVisiblePosition();
        if (position < first_visible || position > last_visible) {
            int target_top = getHeight() / 2;
            if (spacing != 0) target_top = ((target_top) / spacing) * spacing;
            if (position == 0) {
                target_top = 0;
            }
            if (at_bottom) {
                setSelectionFromTop(position, target_top);
            } else {
                smoothScrollToPositionFromTop(position, target_top);
            }
        } else if (at_bottom) {
            int from_top = (position - first_visible) * spacing;

            // A row that would cross the bottom edge is moved up one row: with 40 px rows in a 300
            // px list, offset 280 would end at 320, so it becomes 240.
            if (from_top + spacing > getHeight()) {
                from_top = (position - 1 - first_visible) * spacing;
            }
            // Keeps the offset from going above the top, as when position equals first_visible and
            // the row is taller than the list.
            if (from_top < 0) from_top = 0;

            setSelectionFromTop(position, from_top);
        }
    }


    public void setActionListener(OnCustomListViewAction action) {
        _viewAction = action;
    }

    /**
     * Works only with a BaseAdapter, such as the one setDataAndView installs.
     */
    public void notifyDataChanged() {
        (((BaseAdapter) getAdapter())).notifyDataSetChanged();
    }

    /**
     * A null text removes the current empty view from the parent. Any other text makes a new
     * TextView, adds it to this list's parent and sets it as the empty view, which ListView shows
     * while the adapter is empty. Either way the parent must be a ViewGroup.
     */
    public void setEmptyViewText(String text) {
        if (text == null) {
            TextView tv = (TextView) getEmptyView();
            if (tv != null) {
                tv.setText("");
                tv.setVisibility(View.GONE);
                ((ViewGroup) this.getParent()).removeView(tv);
            }
        } else {
            TextView tv = new TextView(this.getContext());
            tv.setText(text);
            ((ViewGroup) this.getParent()).addView(tv);
            super.setEmptyView(tv);
        }
    }

    /**
     * If the resource is missing, the stack trace is printed and an empty string is used, so an
     * empty view is still added.
     */
    public void setEmptyViewText(int text_id) {
        String text = "";
        try {
            text = getResources().getString(text_id);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        setEmptyViewText(text);
    }

    /**
     * Installs a new adapter on each call. The adapter reads both fields at every call, so the
     * views it builds follow their current values.
     */
    public void setDataAndView(final IDataList dataList, final int view_resource_id) {
        _dataList = dataList;
        _viewResourceId = view_resource_id;

        this.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                if (_dataList == null) return 0;
                return _dataList.getCount();
            }

            @Override
            public Object getItem(int position) {
                if (_dataList == null) return null;
                return _dataList.getItem(position);
            }

            @Override
            public long getItemId(int position) {
                // Ids are positions, so they change when items move.
                return position;
            }

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                // With no layout or no data, the recycled view, which may be null, is passed back
                // unchanged.
                if (_viewResourceId == -1) return view;
                if (_dataList == null) return view;

                boolean newView = false;
                if (view == null) {
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    // Inflated with no parent, so the layout params of the row's root are not
                    // applied against this list.
                    view = inflater.inflate(_viewResourceId, null);
                    newView = true;
                }

                if (view != null) {
                    // The row's root must be a ViewGroup because of this cast.
                    _dataList.fillView((ViewGroup) view, position, _dataList.getItem(position), newView);
                }

                return view;
            }
        });
    }

    /**
     * For a visible position this returns the on-screen child. For any other position the adapter
     * builds a new, detached view, so changes made to it do not appear on screen.
     */
    public View getViewByPosition(int pos) {
        final int firstListItemPosition = this.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + this.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            return this.getAdapter().getView(pos, null, this);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return this.getChildAt(childIndex);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setSelectionFromTop(int position, int y) {
        super.setSelectionFromTop(position, y);
    }

    @Override
    public void setItemChecked(int position, boolean value) {
        super.setItemChecked(position, value);
    }

    public void setHideParent(boolean hideParent) {
        _hideParent = hideParent;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any key restarts the hide countdown with the current delay.
        this.setAutoHide(_autoHide);
        if (_viewAction != null) _viewAction.onCustomListViewInputAction();
        // Wrapping applies only with loop on and data set; otherwise ListView handles the key
        // alone.
        if (!_loop || _dataList == null) return super.onKeyDown(keyCode, event);

        if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            int pos = getSelectedItemPosition();
            // Jumps to the other end before ListView handles the key, e.g. with 10 items UP on 0
            // selects 9 and DOWN on 9 selects 0.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP && pos == 0) {
                setSelection(getCount() - 1);
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && pos == getCount() - 1) {
                setSelection(0);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        this.setAutoHide(_autoHide);
        if (_viewAction != null) _viewAction.onCustomListViewInputAction();
        return super.dispatchGenericMotionEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchToFocus) requestFocus();
        this.setAutoHide(_autoHide);
        if (_viewAction != null) _viewAction.onCustomListViewInputAction();
        return super.onTouchEvent(event);
    }

    public void setLoop(boolean loop) {
        _loop = loop;
    }

    public boolean getLoop() {
        return _loop;
    }

    /**
     * Cancels any pending hide. Then, if the delay is non-zero and the target is visible, it posts
     * one task that after auto_hide ms makes the target INVISIBLE and calls
     * onCustomListViewHideAction(true). Each input calls this again, so the full delay restarts.
     */
    public void setAutoHide(int auto_hide) {
        _autoHide = auto_hide;
        if (_handler != null) _handler.removeCallbacksAndMessages(null);
        if (auto_hide == 0) return;

        if (_handler == null) _handler = new Handler();
        // A hidden target gets no timer; show calls setAutoHide again once the target is visible.
        if (getTargetView().getVisibility() == View.VISIBLE) {
            _handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getTargetView().setVisibility(View.INVISIBLE);
                    if (_viewAction != null) _viewAction.onCustomListViewHideAction(true);
                }
            }, auto_hide);
        }
    }

    public void hide() {
        // Read before hiding, so the listener is told only when the target was visible.
        boolean shown = isTargetShown();
        getTargetView().setVisibility(INVISIBLE);
        // Clears the pending auto-hide so it cannot fire later.
        if (_handler != null) _handler.removeCallbacksAndMessages(null);
        if (shown && _viewAction != null) _viewAction.onCustomListViewHideAction(false);
    }

    public void show() {
        // An already visible target returns at once, with no callback and no timer restart.
        if (isTargetShown()) return;
        getTargetView().setVisibility(VISIBLE);
        if (_viewAction != null) _viewAction.onCustomListViewShownAction();
        setAutoHide(_autoHide);
    }

    public boolean isTargetShown() {
        return getTargetView().getVisibility() == VISIBLE;
    }

    public int getAutoHide() {
        return _autoHide;
    }

    public View getTargetView() {
        // With hideParent set, the parent must be a View.
        return _hideParent ? (View) getParent() : this;
    }
}
