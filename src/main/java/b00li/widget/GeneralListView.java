package b00li.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * RecyclerView with a single row layout, or row and title layouts, and D-pad focus routing. It
 * tracks a selected index (the focused row) and an activated index (the clicked or set row), and
 * swaps background and text colour on the activated row.
 */
public class GeneralListView extends RecyclerView {
    private Context _ctx;
    private LinearLayoutManager _layoutManager;

    private Handler _handler;

    protected IDataList _dataList;
    private RecyclerView.Adapter _adapter;
    private boolean _firstNotify = true;
    private boolean _firstCallBack = true;
    private boolean _firstNotifyAllItemFinish = true;
    /**
     * While true, setLastActivateIndex and setSelectFromTop return without effect.
     */
    private boolean _notifing = false;
    private int _itemLayoutId;
    /**
     * -1 means no selected row; _lastActivateIndex below uses -1 the same way.
     */
    private int _lastSelectIndex = -1;
    private int _lastActivateIndex = -1;
    private boolean _initialize = false;
    /**
     * Resource and colour values of 0 mean unset, and styling is skipped for them.
     */
    private int rs_item_normal_bg_drawable_res = 0;
    private int rs_item_activate_bg_drawable_res = 0;
    private int _itemHeight = 0;
    private int rs_item_normal_text_color = 0;
    private int rs_item_activate_text_color = 0;
    private boolean _isFocused = false;
    private int _columns = -1;
    private int _bottomOffset = 0;
    private boolean _leftToOutSide;
    private boolean _rightToOutSide;
    private View _backView;
    private RecyclerViewItemClickListener _recyclerViewItemClickListener;
    private RecyclerViewItemSelectedListener _recyclerViewItemSelectedListener;
    private RecyclerViewItemScrollListener _recyclerViewitemScrollListener;
    private RecyclerView.OnChildAttachStateChangeListener _onChildAttachStateChangeListener;
    private RecyclerViewItemLongClickListener _onRecyclerViewItemLongClickListener;
    private RecyclerViewNotifyDataSetChangedListener _onNotifyDataSetChangedFinishListener;
    private RecyclerViewNotifyDataSetChangedAllItemListener _onNotifyDataSetChangedAllItemFinishListener;
    private boolean _multipleItemType = false;
    private int _itemTitleLayoutId;
    private IMultipleItemType _iMultipleItemType;
    private Parcelable _recyclerViewState;

    public GeneralListView(Context context) {
        super(context);
        _ctx = context;
        _initLayout();
    }

    public GeneralListView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        _ctx = context;
        _initLayout();
    }

    public GeneralListView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _ctx = context;
        _initLayout();

    }

    public void setOnItemClickListener(RecyclerViewItemClickListener listener) {
        this._recyclerViewItemClickListener = listener;
    }

    public void setOnItemSelectedListener(RecyclerViewItemSelectedListener listener) {
        this._recyclerViewItemSelectedListener = listener;
    }

    public void setOnItemScrollListener(RecyclerViewItemScrollListener listener) {
        // The scroll listener is attached only while none is held, so a second call replaces the
        // callback instead of adding another scroll listener.
        if (this._recyclerViewitemScrollListener == null) {
            this.addOnScrollListener(new CustomScrollListener());
        }
        this._recyclerViewitemScrollListener = listener;
    }

    public void setOnChildAttachStateChangeListener(RecyclerView.OnChildAttachStateChangeListener listener) {
        this._onChildAttachStateChangeListener = listener;
    }

    public void setOnItemLongClickListener(RecyclerViewItemLongClickListener listener) {
        this._onRecyclerViewItemLongClickListener = listener;
    }

    public void setOnNotifyDataSetChangedFinishListener(RecyclerViewNotifyDataSetChangedListener listener) {
        this._onNotifyDataSetChangedFinishListener = listener;
    }

    public void setOnNotifyDataSetChangedAllItemFinishListener(RecyclerViewNotifyDataSetChangedAllItemListener listener) {
        this._onNotifyDataSetChangedAllItemFinishListener = listener;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, @Nullable Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
    }


    /**
     * After the default handling, focus is moved back to the last selected row, or else the last
     * activated one.
     */
    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        boolean v = super.requestFocus(direction, previouslyFocusedRect);

        if (this._lastSelectIndex != -1) {
            this.setSelection(this._lastSelectIndex, true);
        } else if (this._lastActivateIndex != -1) {
            this.setSelection(this._lastActivateIndex, true);
        }

        return v;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is consumed for both down and up once a back view is set. Focus moves on the down
        // event only.
        if (this._backView != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                _backView.requestFocus();
            }

            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {

        super.onRestoreInstanceState(state);
    }

    public boolean isCurrentFocused() {
        return this._isFocused;
    }

    public void setBackView(View backView) {
        this._backView = backView;
    }

    public void setLeftToOutSide(boolean v) {
        this._leftToOutSide = v;
    }

    public void setRightToOutSide(boolean v) {
        this._rightToOutSide = v;
    }

    public boolean notifing() {
        return this._notifing;
    }

    public void setNotifing(boolean notifing) {
        this._notifing = notifing;
    }


    /**
     * A fixed size lets adapter changes skip relayout of the list itself. Twenty bound views are
     * kept off-screen for quick D-pad moves.
     */
    private void _initLayout() {
        this._handler = new InnerHandler(this);
        this.setHasFixedSize(true);

        this.setItemViewCacheSize(20);


    }


    private void _handMessage(Message msg) {
        switch (msg.what) {
            case 0:

                break;
        }
    }


    /**
     * A positive column count selects a grid, and orientation is then not used. Re-attaches
     * _adapter, which is null until setViewAndData has run.
     */
    public void setOrientation(int orientation, int columns, int bottomOffset) {
        this._columns = columns;
        this._bottomOffset = bottomOffset;

        if (this._columns > 0) {
            this._layoutManager = new CustomGridLayoutManager(this._ctx, this._columns);
            this.setLayoutManager(this._layoutManager);
        } else {
            this._layoutManager = new CustomeLinearLayoutManager(this.getContext(), orientation, false);
            this.setLayoutManager(this._layoutManager);
        }

        this.setAdapter(this._adapter);
    }

    /**
     * With useOldState, the layout manager state is saved before the notify and restored right
     * after, so the pending restore keeps the scroll position on the next layout. Without a layout
     * manager, useOldState skips the notify. The adapter must already exist.
     */
    public void notifyDataChange(boolean useOldState) {
        RecyclerView.Adapter adapter = this.getAdapter();

        // keep the scroll position across notifyDataSetChanged
        if (useOldState) {
            if (this._layoutManager != null) {
                // save recycler view state
                this._recyclerViewState = this._layoutManager.onSaveInstanceState();

                adapter.notifyDataSetChanged();

                this._layoutManager.onRestoreInstanceState(_recyclerViewState);
            }
        } else {
            adapter.notifyDataSetChanged();
        }


        // Re-arms both finish listeners so they fire again for the new data.
        this._firstNotifyAllItemFinish = true;
        this._firstNotify = true;
    }

    public void notifyDataChange() {
        this.notifyDataChange(false);
    }

    public void notifyItemChanged(int index) {
        RecyclerView.Adapter adapter = this.getAdapter();


        adapter.notifyItemChanged(index);
    }

    public boolean isInitialize() {
        return this._initialize;
    }

    /**
     * Works only once. Later calls are logged and ignored, and the first data list and layout stay
     * in use.
     */
    public void setViewAndData(int itemLayoutId, IDataList data) {
        if (this._adapter != null) {
            b00li.util.Logger.log(Log.ERROR, "recycler view only setViewAndData once!");
            return;
        }

        this._itemLayoutId = itemLayoutId;
        this._dataList = data;
        this._adapter = new RecyclerDataAdapter();
        // Stable ids must be set before setAdapter. Once the adapter has observers, RecyclerView
        // throws on this call.
        this._adapter.setHasStableIds(true);

        this.setAdapter(this._adapter);

        // The attach listener and bottom decoration are added only here.
        // setOnChildAttachStateChangeListener and setOrientation must therefore run before this
        // for them to take effect.
        if (this._onChildAttachStateChangeListener != null) {
            this.addOnChildAttachStateChangeListener(this._onChildAttachStateChangeListener);
        }

        if (this._bottomOffset > 0) {
            RecyclerView.ItemDecoration itemDecoration = new BottomOffsetDecoration(this._bottomOffset);
            this.addItemDecoration(itemDecoration);
        }

        this._initialize = true;
    }


    public void setViewAndData(int itemLayoutId, int itemTitleLayoutId, IDataList data, IMultipleItemType itemType) {
        this.setViewAndData(itemLayoutId, data);
        this._iMultipleItemType = itemType;
        this._multipleItemType = true;

        this._itemLayoutId = itemLayoutId;
        this._itemTitleLayoutId = itemTitleLayoutId;

    }


    /**
     * Holds the height of the first bound row that already had a height. A freshly inflated view
     * reports 0, so this can stay 0 until a recycled row is bound.
     */
    public int getItemViewHeight() {
        return this._itemHeight;
    }

    public void setItemNormalBackgroundRes(int res) {
        this.rs_item_normal_bg_drawable_res = res;
    }

    public void setItemActivateBackgroundRes(int res) {
        this.rs_item_activate_bg_drawable_res = res;
    }

    public View getItemView(int index) {

        View v = null;

        if (this._layoutManager != null) {
            v = this._layoutManager.findViewByPosition(index);
        }

        return v;
    }

    public void setItemNormalTextColor(int colorId) {
        // Resolves a colour resource. A resolved value of 0 is treated as no colour everywhere, so
        // fully transparent black cannot be used.
        this.rs_item_normal_text_color = getResources().getColor(colorId);
    }

    public void setItemActivateTextColor(int colorId) {
        this.rs_item_activate_text_color = getResources().getColor(colorId);
    }


    public boolean isVisible(int index) {
        if (!this._initialize) {
            return false;
        }


        // Visible positions come back as -1 when there is no layout manager, so -1 is excluded
        // explicitly.
        return (this.getFirstVisibleItem() <= index && index <= this.getLastVisibleItem()) && index != -1;
    }


    /**
     * Restyles only rows that are laid out; off-screen rows pick up their style in
     * onBindViewHolder. Negative indexes and calls made while _notifing is set are ignored.
     * toHandler defers the text colouring to the next handler turn, after a pending layout.
     */
    public void setLastActivateIndex(final int index, boolean toHandler) {
        if (index < 0) {
            return;
        }

        if (_notifing) {
            return;
        }


        if (this._lastActivateIndex != -1) {
            this._colourItemStyle(this._lastActivateIndex, false);

            if (this.rs_item_normal_text_color != 0) {
                this.colourItemTextByPostion(this._lastActivateIndex, false);
            }
        }

        this._lastActivateIndex = index;


        if (this.rs_item_activate_bg_drawable_res != 0) {
            this._colourItemStyle(index, true);
        }

        if (this.rs_item_activate_text_color != 0) {
            if (toHandler) {
                this._handler.post(new Runnable() {
                    @Override
                    public void run() {
                        colourItemTextByPostion(index, true);
                    }
                });
            } else {
                this.colourItemTextByPostion(index, true);
            }


        }
    }


    public void setSelectIndex(int index) {
        this._lastSelectIndex = index;
    }

    public void setActivateIndex(int index) {
        this._lastActivateIndex = index;
    }

    public int getLastActivateIndex() {
        return this._lastActivateIndex;
    }

    /**
     * scrollToPosition only requests a layout, so the view holder exists only after it. That is
     * why focus is requested from a posted runnable. The index is recorded even when toHandler is
     * false. A layout manager must already be set.
     */
    public void setSelection(final int position, boolean toHandler) {
        if (position == -1) {
            return;
        }

        this._layoutManager.scrollToPosition(position);

        if (toHandler) {
            this._handler.post(new Runnable() {
                @Override
                public void run() {
                    RecyclerView.ViewHolder holder = findViewHolderForLayoutPosition(position);

                    if (holder != null && holder.itemView != null) {
                        holder.itemView.requestFocus();
                    }
                }
            });
        }


        this._lastSelectIndex = position;
    }

    public int getLastSelectIndex() {
        return this._lastSelectIndex;
    }


    public int items() {
        return (this._adapter != null) ? this._adapter.getItemCount() : 0;
    }


    public int getFirstVisibleItem() {
        if (this._layoutManager == null) {
            return -1;
        }

        return this._layoutManager.findFirstVisibleItemPosition();
    }

    public int getLastVisibleItem() {
        if (this._layoutManager == null) {
            return -1;
        }

        return this._layoutManager.findLastVisibleItemPosition();
    }


    /**
     * top is the pixel offset from the list's start edge. Positions already visible are not
     * scrolled. Focus waits 100 ms so the scroll can be laid out first.
     */
    public void setSelectFromTop(final int position, int top, boolean toHandler) {
        if (this._notifing) {
            return;
        }

        if (position == -1) {
            return;
        }


        if (!this.isVisible(position)) {
            this._layoutManager.scrollToPositionWithOffset(position, top);
        }

        if (toHandler) {
            this._handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    RecyclerView.ViewHolder holder = findViewHolderForLayoutPosition(position);

                    if (holder != null && holder.itemView != null) {
                        holder.itemView.requestFocus();
                    }
                }
            }, 100);

        }


        this._lastSelectIndex = position;
    }


    /**
     * No visibility check is made; getItemView returns null for rows not laid out, and then false
     * is returned.
     */
    public boolean restoreActivateItemFocus() {
        if (this.getLastActivateIndex() != -1) {
            View v = this.getItemView(this.getLastActivateIndex());
            b00li.util.Logger.log(Log.VERBOSE, "restoreActivateItemFocus v:" + v);
            if (v != null) {
                v.requestFocus();
                return true;
            }
        }

        return false;
    }

    public boolean restoreSelectItemFocus() {

        // Only a row currently in the visible range can get focus back.
        if (this.getLastSelectIndex() != -1 && this.isVisible(this.getLastSelectIndex())) {
            View v = this.getItemView(this._lastSelectIndex);
            b00li.util.Logger.log(Log.VERBOSE, "restoreActivateItemFocus v:" + v);
            if (v != null) {
                v.requestFocus();
                return true;
            }
        }


        return false;
    }

    public void colourItemTextByPostion(int index, boolean activate) {
        if (index < 0) {
            return;
        }

        final ViewGroup v = (ViewGroup) this._layoutManager.findViewByPosition(index);

        if (v != null) {
            this._colourItemText(v, activate);
        }
    }


    /**
     * Recurses only into ConstraintLayout children. TextViews with a positive minimum width keep
     * their own colour.
     */
    private void _colourItemText(ViewGroup v, boolean activate) {
        if (v == null) {
            return;
        }

        int childCount = v.getChildCount();


        for (int i = 0; i < childCount; i++) {
            View _v = v.getChildAt(i);

            if (_v instanceof TextView) {
                TextView tv = ((TextView) _v);

                if (tv.getMinWidth() <= 0) {
                    if (activate) {
                        tv.setTextColor(this.rs_item_activate_text_color);
                    } else {
                        tv.setTextColor(this.rs_item_normal_text_color);
                    }
                }
            } else if (_v instanceof ConstraintLayout) {
                this._colourItemText((ViewGroup) _v, activate);
            }
        }
    }


    private void _colourItemStyle(int index, boolean activate) {
        final View v = this._layoutManager.findViewByPosition(index);

        if (v != null) {
            if (activate) {
                if (this.rs_item_activate_bg_drawable_res != 0) {
                    v.setBackgroundResource(this.rs_item_activate_bg_drawable_res);
                }
            } else {
                if (this.rs_item_normal_bg_drawable_res != 0) {
                    v.setBackgroundResource(this.rs_item_normal_bg_drawable_res);
                }
            }
        }
    }


    private void _colourItemStyle(View v, boolean activate) {

        if (v == null) {
            return;
        }

        if (activate) {
            if (this.rs_item_activate_bg_drawable_res != 0) {
                v.setBackgroundResource(this.rs_item_activate_bg_drawable_res);
            }

        } else {
            if (this.rs_item_normal_bg_drawable_res != 0) {
                v.setBackgroundResource(this.rs_item_normal_bg_drawable_res);
            }

        }
    }


    /**
     * Returns an ItemType ordinal: 0 for a normal row, 1 for a title.
     */
    public interface IMultipleItemType {
        public int getItemType(int position);
    }

    public enum ItemType {
        ITEM_TYPE_NORMAL,
        ITEM_TYPE_TITLE
    }


    public interface IDataList {
        int getCount();

        Object getItem(int position);

        /**
         * itemType is an ItemType ordinal.
         */
        void fillView(View convertView, int position, int itemType);
    }


    public interface RecyclerViewItemClickListener {
        boolean recyclerViewItemClicked(View v, int position);
    }

    public interface RecyclerViewItemLongClickListener {
        void recyclerviewItemLongClick(View v, int position);
    }


    public interface RecyclerViewItemSelectedListener {
        void recyclerViewItemSelected(View v, boolean selected, int position);
    }

    public interface RecyclerViewItemScrollListener {
        void recyclerviewItemScrolll(int firstVisible, int lastVisible);
    }

    public interface RecyclerViewNotifyDataSetChangedListener {
        void onNotifyDataFinish(boolean firstCallback);
    }

    public interface RecyclerViewNotifyDataSetChangedAllItemListener {
        void onNotifyDataAllItemFinish(boolean firstCallback, int position);
    }

    public class CustomGridLayoutManager extends GridLayoutManager {

        public CustomGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        public CustomGridLayoutManager(Context context, int spanCount) {
            super(context, spanCount);
        }


        /**
         * @param context       Current context, will be used to access resources.
         * @param spanCount     The number of columns or rows in the grid
         * @param orientation   Layout orientation. Should be {@link #HORIZONTAL} or {@link
         *                      #VERTICAL}.
         * @param reverseLayout When set to true, layouts from end to start.
         */
        public CustomGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
            super(context, spanCount, orientation, reverseLayout);
        }


        /**
         * Asks the parent for the next focusable view beyond the whole list. If there is none, or
         * the result is the list itself, the current item is returned so focus stays where it is.
         */
        private View outSideFocus(View currentFocused, int direction) {
            View v = GeneralListView.this.getParent().focusSearch(GeneralListView.this, direction);

            if (v != null && v != GeneralListView.this) {
                return v;
            }


            return currentFocused;
        }


        /**
         * Arrow keys are resolved by position arithmetic on the grid. Down adds the span count and
         * up subtracts it; right and left move by one. Any position outside 0..itemCount-1 leaves
         * the list through outSideFocus.
         */
        @Override
        public View onInterceptFocusSearch(View focused, int direction) {
            int itemCount = this.getItemCount();
            int focusedPosition = this.getPosition(focused);
            int firstItemPosition = this.findFirstCompletelyVisibleItemPosition();
            int lastItemPosition = this.findLastCompletelyVisibleItemPosition();

            int focusedType = ItemType.ITEM_TYPE_NORMAL.ordinal();


            if (direction == View.FOCUS_DOWN) {
                // With span 4 and 10 items, rows are 0-3, 4-7 and 8-9. Down from 5 gives 9. Down
                // from 6 gives 10, which is clamped to the last item 9. Down from 9 gives 13, and
                // 13 - 4 equals 9, so focus leaves the list.
                focusedPosition += this.getSpanCount();

                if (focusedPosition >= itemCount) {
                    if ((itemCount - 1) == focusedPosition - this.getSpanCount()) {
                        return outSideFocus(focused, direction);
                    } else {
                        focusedPosition = itemCount - 1;
                    }
                }

                // step over a title item
                View v = GeneralListView.this.getItemView(focusedPosition);
                // A title item is stepped over by one more position in the same direction, and
                // only one title is skipped. If the target view is not laid out, it is treated as
                // a normal item.
                focusedType = (v != null) ? this.getItemViewType(v) : ItemType.ITEM_TYPE_NORMAL.ordinal();
                focusedPosition = (focusedType == ItemType.ITEM_TYPE_TITLE.ordinal()) ? (focusedPosition + 1) : focusedPosition;

            } else if (direction == View.FOCUS_RIGHT) {
                focusedPosition++;

                // A result divisible by the span means the move wrapped from the last column into
                // the next row. With span 4, right from 3 gives 4, so focus leaves the list when
                // _rightToOutSide is set.
                if (focusedPosition >= itemCount || (GeneralListView.this._rightToOutSide && (focusedPosition % this.getSpanCount() == 0))) {
                    return outSideFocus(focused, direction);
                }


                // step over a title item
                View v = GeneralListView.this.getItemView(focusedPosition);
                focusedType = (v != null) ? this.getItemViewType(v) : ItemType.ITEM_TYPE_NORMAL.ordinal();
                focusedPosition = (focusedType == ItemType.ITEM_TYPE_TITLE.ordinal()) ? (focusedPosition + 1) : focusedPosition;

            } else if (direction == View.FOCUS_UP) {
                focusedPosition -= this.getSpanCount();

                if (focusedPosition < 0) {
                    return outSideFocus(focused, direction);
                }


                // step over a title item
                View v = GeneralListView.this.getItemView(focusedPosition);
                focusedType = (v != null) ? this.getItemViewType(v) : ItemType.ITEM_TYPE_NORMAL.ordinal();
                focusedPosition = (focusedType == ItemType.ITEM_TYPE_TITLE.ordinal()) ? (focusedPosition - 1) : focusedPosition;

            } else if (direction == View.FOCUS_LEFT) {
                focusedPosition--;

                // With span 4, left from 4 gives 3, and (3 + 1) % 4 is 0, so a move off the first
                // column leaves the list when _leftToOutSide is set.
                if (focusedPosition < 0 || (GeneralListView.this._leftToOutSide && ((focusedPosition + 1) % this.getSpanCount() == 0))) {
                    return outSideFocus(focused, direction);
                } else {
                    // step over a title item
                    View v = GeneralListView.this.getItemView(focusedPosition);
                    focusedType = (v != null) ? this.getItemViewType(v) : ItemType.ITEM_TYPE_NORMAL.ordinal();
                    focusedPosition = (focusedType == ItemType.ITEM_TYPE_TITLE.ordinal()) ? (focusedPosition - 1) : focusedPosition;
                }

            }


            if (focusedPosition < 0 || focusedPosition >= itemCount) {
                return outSideFocus(focused, direction);
            } else {
                // A target that is not completely visible is scrolled to first. Its view may still
                // be unbound in this pass, and then the default search decides.
                if (focusedPosition > lastItemPosition || focusedPosition < firstItemPosition) {
                    this.scrollToPosition(focusedPosition);
                }


                View v = GeneralListView.this.getItemView(focusedPosition);

                if (v != null) {
                    return v;
                } else {
                    return super.onInterceptFocusSearch(focused, direction);
                }

            }


        }
    }

    public class CustomeLinearLayoutManager extends LinearLayoutManager {

        public CustomeLinearLayoutManager(Context context) {
            this(context, VERTICAL, false);
        }

        public CustomeLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        public CustomeLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);

        }


        private View outSideFocus(View currentFocused, int direction) {
            View v = GeneralListView.this.getParent().focusSearch(GeneralListView.this, direction);

            if (v != null && v != GeneralListView.this) {
                return v;
            }

            return currentFocused;
        }


        @Override
        public View onInterceptFocusSearch(View focused, int direction) {
            int itemCount = this.getItemCount();

            int focusedPosition = this.getPosition(focused);
            int firstItemPosition = this.findFirstCompletelyVisibleItemPosition();
            int lastItemPosition = this.findLastCompletelyVisibleItemPosition();
            int focusedType = ItemType.ITEM_TYPE_NORMAL.ordinal();


            if (this.getOrientation() == VERTICAL) {

                if (direction == View.FOCUS_DOWN) {
                    focusedPosition++;


                    // step over a title item
                    View v = GeneralListView.this.getItemView(focusedPosition);
                    focusedType = (v != null) ? this.getItemViewType(v) : ItemType.ITEM_TYPE_NORMAL.ordinal();
                    // Here the title check runs before the range check, so a title as the last
                    // item also sends focus out of the list.
                    focusedPosition = (focusedType == ItemType.ITEM_TYPE_TITLE.ordinal()) ? (focusedPosition + 1) : focusedPosition;

                    if (focusedPosition >= itemCount) {
                        return outSideFocus(focused, direction);
                    }
                } else if (direction == View.FOCUS_RIGHT) {
                    return super.onInterceptFocusSearch(focused, direction);

                } else if (direction == View.FOCUS_UP) {
                    focusedPosition--;

                    // step over a title item
                    View v = GeneralListView.this.getItemView(focusedPosition);
                    focusedType = (v != null) ? this.getItemViewType(v) : ItemType.ITEM_TYPE_NORMAL.ordinal();
                    focusedPosition = (focusedType == ItemType.ITEM_TYPE_TITLE.ordinal()) ? (focusedPosition - 1) : focusedPosition;


                    if (focusedPosition < 0) {
                        return outSideFocus(focused, direction);
                    }
                } else if (direction == View.FOCUS_LEFT) {
                    return super.onInterceptFocusSearch(focused, direction);

                }
            } else {
                if (direction == View.FOCUS_UP) {
                    return super.onInterceptFocusSearch(focused, direction);

                } else if (direction == View.FOCUS_LEFT) {
                    focusedPosition--;

                    // step over a title item
                    View v = GeneralListView.this.getItemView(focusedPosition);
                    focusedType = (v != null) ? this.getItemViewType(v) : ItemType.ITEM_TYPE_NORMAL.ordinal();
                    focusedPosition = (focusedType == ItemType.ITEM_TYPE_TITLE.ordinal()) ? (focusedPosition - 1) : focusedPosition;


                    if (focusedPosition < 0) {
                        return outSideFocus(focused, direction);
                    }
                } else if (direction == View.FOCUS_DOWN) {
                    return super.onInterceptFocusSearch(focused, direction);

                } else if (direction == View.FOCUS_RIGHT) {
                    focusedPosition++;

                    // step over a title item
                    View v = GeneralListView.this.getItemView(focusedPosition);
                    focusedType = (v != null) ? this.getItemViewType(v) : ItemType.ITEM_TYPE_NORMAL.ordinal();
                    focusedPosition = (focusedType == ItemType.ITEM_TYPE_TITLE.ordinal()) ? (focusedPosition + 1) : focusedPosition;

                    if (focusedPosition >= itemCount) {
                        return outSideFocus(focused, direction);
                    }
                }
            }


            if (focusedPosition < 0 || focusedPosition >= itemCount) {
                // A null result from the parent lets RecyclerView fall back to its default focus
                // search.
                return GeneralListView.this.getParent().focusSearch(GeneralListView.this, direction);
            } else {
                if (focusedPosition > lastItemPosition || focusedPosition < firstItemPosition) {
                    this.scrollToPosition(focusedPosition);
                }

                View v = GeneralListView.this.getItemView(focusedPosition);

                if (v != null) {
                    return v;
                } else {
                    if (this.getOrientation() == VERTICAL) {
                        if (direction == View.FOCUS_DOWN || direction == View.FOCUS_UP) {
                            // In a vertical list, up or down to a row not yet laid out keeps focus
                            // on the current item. The scroll above brings the row in, and the
                            // next key press can reach it.
                            return focused;
                        }
                    }

                    return super.onInterceptFocusSearch(focused, direction);
                }

            }
        }


        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            super.onLayoutChildren(recycler, state);
        }


        /**
         * Fires the data-finish listener once per notifyDataChange, after the first layout that
         * has visible items. The call is posted so it runs after the layout pass. The grid manager
         * never calls this listener.
         */
        @Override
        public void onLayoutCompleted(RecyclerView.State state) {
            super.onLayoutCompleted(state);

            final int lastVisibleItemPosition = GeneralListView.this.getLastVisibleItem();

            if (GeneralListView.this._onNotifyDataSetChangedFinishListener != null && _firstNotify && (lastVisibleItemPosition != -1) && (GeneralListView.this.getFirstVisibleItem() != -1)) {
                GeneralListView.this._handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (GeneralListView.this._onNotifyDataSetChangedFinishListener != null) {
                            // _firstCallBack is true only for the first callback since the view
                            // was created. _firstNotify is cleared so later layouts stay silent
                            // until the next notifyDataChange.
                            _onNotifyDataSetChangedFinishListener.onNotifyDataFinish(_firstCallBack);
                            _firstNotify = false;
                            _firstCallBack = false;
                        }
                    }
                });

            }
        }

    }

    static class BottomOffsetDecoration extends RecyclerView.ItemDecoration {
        private int mBottomOffset;

        public BottomOffsetDecoration(int bottomOffset) {
            mBottomOffset = bottomOffset;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // The cast requires a LinearLayoutManager or a subclass; GridLayoutManager is one.
            LinearLayoutManager manager = (LinearLayoutManager) parent.getLayoutManager();
            int dataSize = state.getItemCount();
            int position = parent.getChildAdapterPosition(view);

            if (manager instanceof GridLayoutManager) {
                GridLayoutManager _mgr = (GridLayoutManager) manager;
                // end becomes the first position of the last row. With 10 items and span 4: 10 / 4
                // = 2, the remainder makes it 3, minus 1 gives 2, times 4 gives 8. Positions 8 and
                // 9 get the bottom offset.
                int end = dataSize / _mgr.getSpanCount();
                if (dataSize % _mgr.getSpanCount() != 0) {
                    end++;
                }

                end--;

                end = end * _mgr.getSpanCount();


                if (position >= end) {
                    outRect.set(0, 0, 0, mBottomOffset);
                } else {
                    outRect.set(0, 0, 0, 0);
                }
            } else {
                if (dataSize > 0 && position == (dataSize - 1)) {
                    outRect.set(0, 0, 0, mBottomOffset);
                } else {
                    outRect.set(0, 0, 0, 0);
                }
            }


        }
    }

    public class InnerHandler extends Handler {
        private WeakReference<GeneralListView> _view;

        /**
         * The weak reference lets posted work not keep the view alive. The handler uses the Looper
         * of the constructing thread, so posts run on the UI thread.
         */
        public InnerHandler(GeneralListView view) {
            this._view = new WeakReference<GeneralListView>(view);
        }


        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            this._view.get()._handMessage(msg);
        }
    }

    public class CustomScrollListener extends OnScrollListener {
        @Override
        public void onScrollStateChanged(RecyclerView _this, int newState) {
            switch (newState) {
                case RecyclerView.SCROLL_STATE_IDLE:
                    b00li.util.Logger.log(Log.VERBOSE, "The RecyclerView is not scrolling");
                    break;
                case RecyclerView.SCROLL_STATE_DRAGGING:
                    b00li.util.Logger.log(Log.VERBOSE, "Scrolling now");
                    if (GeneralListView.this._layoutManager == null) {
                        return;
                    }
                    // Reports only completely visible positions, and only when a drag starts;
                    // flings and programmatic scrolls never call the listener. Either value is -1
                    // when no row is fully visible.
                    int first = GeneralListView.this._layoutManager.findFirstCompletelyVisibleItemPosition();
                    int last = GeneralListView.this._layoutManager.findLastCompletelyVisibleItemPosition();

                    if (GeneralListView.this._recyclerViewitemScrollListener != null) {
                        GeneralListView.this._recyclerViewitemScrollListener.recyclerviewItemScrolll(first, last);
                    }

                    break;
                case RecyclerView.SCROLL_STATE_SETTLING:
                    b00li.util.Logger.log(Log.VERBOSE, "Scroll Settling");
                    break;
                default:

                    break;
            }

        }

        @Override
        public void onScrolled(RecyclerView _this, int dx, int dy) {
            if (dx > 0) {
                b00li.util.Logger.log(Log.VERBOSE, "Scrolled Right");
            } else if (dx < 0) {
                b00li.util.Logger.log(Log.VERBOSE, "Scrolled Left");
            } else {
                b00li.util.Logger.log(Log.VERBOSE, "No Horizontal Scrolled");
            }

            if (dy > 0) {
                b00li.util.Logger.log(Log.VERBOSE, "Scrolled Downwards");
            } else if (dy < 0) {
                b00li.util.Logger.log(Log.VERBOSE, "Scrolled Upwards");
            } else {
                b00li.util.Logger.log(Log.VERBOSE, "No Vertical Scrolled");
            }
        }
    }

    public class RecyclerDataAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = null;
            RecyclerView.ViewHolder holder = null;

            // Title layouts are used only after the multi-type setViewAndData has run.
            if (viewType == ItemType.ITEM_TYPE_TITLE.ordinal() && _multipleItemType) {
                v = LayoutInflater.from(parent.getContext())
                        .inflate(_itemTitleLayoutId, parent, false);
                holder = new TViewHolder(v);
            } else {
                v = LayoutInflater.from(parent.getContext())
                        .inflate(_itemLayoutId, parent, false);
                holder = new ViewHolder(v);
            }

            return holder;
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            if (holder instanceof ViewHolder) {
                // The activated row gets the activate background, or the normal one when no
                // activate resource is set. This resets recycled views.
                if (position == GeneralListView.this._lastActivateIndex) {

                    if (rs_item_activate_bg_drawable_res != 0) {
                        holder.itemView.setBackgroundResource(GeneralListView.this.rs_item_activate_bg_drawable_res);
                    } else {
                        if (rs_item_normal_bg_drawable_res != 0) {
                            holder.itemView.setBackgroundResource(GeneralListView.this.rs_item_normal_bg_drawable_res);
                        }
                    }
                } else {
                    if (rs_item_normal_bg_drawable_res != 0) {
                        holder.itemView.setBackgroundResource(GeneralListView.this.rs_item_normal_bg_drawable_res);
                    }
                }

                if (GeneralListView.this._itemHeight == 0) {
                    GeneralListView.this._itemHeight = holder.itemView.getHeight();
                }


                // The row view carries its position as its tag.
                holder.itemView.setTag(position);
                GeneralListView.this._dataList.fillView(holder.itemView, position, ItemType.ITEM_TYPE_NORMAL.ordinal());
            } else {
                GeneralListView.this._dataList.fillView(holder.itemView, position, ItemType.ITEM_TYPE_TITLE.ordinal());
            }


            // Posted so the listener runs after the bind pass. It fires whenever the last position
            // is bound, which can happen on a scroll to the end as well as after a notify. The
            // first flag is true only once per notifyDataChange.
            GeneralListView.this._handler.post(new Runnable() {
                @Override
                public void run() {
                    if (position == getItemCount() - 1 && _onNotifyDataSetChangedAllItemFinishListener != null) {
                        GeneralListView.this._onNotifyDataSetChangedAllItemFinishListener.onNotifyDataAllItemFinish(GeneralListView.this._firstNotifyAllItemFinish, position);
                        _firstNotifyAllItemFinish = false;
                    }
                }
            });

        }


        @Override
        public int getItemViewType(int position) {
            if (_multipleItemType && _iMultipleItemType != null) {
                return _iMultipleItemType.getItemType(position);
            } else {
                return super.getItemViewType(position);
            }
        }

        @Override
        public int getItemCount() {
            return GeneralListView.this._dataList.getCount();
        }


        /**
         * The id is the position, so ids follow indexes, not the items stored at them.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }


        public class TViewHolder extends RecyclerView.ViewHolder {
            public TViewHolder(View itemView) {
                super(itemView);
            }
        }


        public class ViewHolder extends RecyclerView.ViewHolder implements OnClickListener, OnFocusChangeListener, OnLongClickListener {
            public ViewHolder(View itemView) {
                super(itemView);

                itemView.setOnClickListener(this);
                itemView.setOnFocusChangeListener(this);
                itemView.setOnLongClickListener(this);
            }


            @Override
            public void onClick(View v) {

                // A click listener that returns false cancels activation. Without a listener,
                // every click activates the item.
                if ((GeneralListView.this._recyclerViewItemClickListener != null) && !GeneralListView.this._recyclerViewItemClickListener.recyclerViewItemClicked(v, this.getLayoutPosition())) {
                    return;
                }


                if (GeneralListView.this._lastActivateIndex != -1) {
                    if (GeneralListView.this.rs_item_activate_bg_drawable_res != 0) {
                        GeneralListView.this._colourItemStyle(GeneralListView.this._lastActivateIndex, false);
                    }

                    if (GeneralListView.this.rs_item_normal_text_color != 0) {
                        GeneralListView.this.colourItemTextByPostion(GeneralListView.this._lastActivateIndex, false);
                    }

                }
                GeneralListView.this._lastActivateIndex = this.getLayoutPosition();

                if (GeneralListView.this.rs_item_activate_bg_drawable_res != 0) {
                    GeneralListView.this._colourItemStyle(v, true);
                }

                if (GeneralListView.this.rs_item_activate_text_color != 0) {
                    // The cast requires each row's root view to be a ViewGroup.
                    GeneralListView.this._colourItemText((ViewGroup) v, true);
                }
            }

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // When focus moves between rows, the row losing focus reports first and the
                // gaining row second, so _isFocused ends true.
                if (hasFocus) {
                    int position = this.getLayoutPosition();

                    if (GeneralListView.this._recyclerViewItemSelectedListener != null) {
                        GeneralListView.this._recyclerViewItemSelectedListener.recyclerViewItemSelected(v, true, position);
                    }
                    GeneralListView.this._lastSelectIndex = position;
                    GeneralListView.this._isFocused = true;

                } else {
                    if (GeneralListView.this._recyclerViewItemSelectedListener != null) {
                        GeneralListView.this._recyclerViewItemSelectedListener.recyclerViewItemSelected(v, false, this.getLayoutPosition());
                    }
                    GeneralListView.this._isFocused = false;
                }
            }

            @Override
            public boolean onLongClick(View v) {
                if (GeneralListView.this._onRecyclerViewItemLongClickListener != null) {
                    int position = this.getLayoutPosition();
                    GeneralListView.this._onRecyclerViewItemLongClickListener.recyclerviewItemLongClick(v, position);
                }
                // Long clicks are always consumed, so no click follows them, even without a
                // listener.
                return true;
            }
        }

    }
}
