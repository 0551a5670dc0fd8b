/*
 * A GridView that renders items from an IDataList through an adapter built in setDataAndView, and
 * asks an IPageFlip for the next page when scrolling stops at the last item. The adapter inflates
 * the given layout for each new cell and lets IDataList.fillView fill new and recycled cells
 * alike. setDataAndViewPage adds the page callback. Every constructor registers the view as its
 * own scroll listener, so onScrollStateChanged drives paging while onScroll only logs.
 */
package b00li.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import b00li.util.Logger;

public class CustomGridView extends GridView implements AbsListView.OnScrollListener {
    private OnCustomGridViewAction _viewAction;
    protected IDataList _dataList;
    private int _viewResourceId = -1;
    private boolean _loop = false;
    protected IPageFlip _iPageFlip;
    /**
     * Position and screen Y of the last item at the previous page request, compared on each idle
     * stop.
     */
    private int _lastVisiblePosition = 0;
    private int _lastVisiblePositionY = 0;
    /**
     * Starts at 1, so the first request asks for page 2; nothing in this class resets it.
     */
    private int _pageNo = 1;
    private Handler _handler;

	public CustomGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Setting another scroll listener would replace this one and stop page requests.
		this.setOnScrollListener(this);
	}

	public CustomGridView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.setOnScrollListener(this);
	}

	public CustomGridView(Context context) {
		super(context);

		this.setOnScrollListener(this);
	}

	public interface OnCustomGridViewAction {
		public void onCustomListViewInputAction();
	}

	public void setActionListener(OnCustomGridViewAction listener) {
		_viewAction = listener;
	}

	public interface IDataList {
		public int getCount();

		public Object getItem(int index);

		public void fillView(View view, int index, Object data, boolean reUse);
	}

	public interface IPageFlip {
		public void onNextPage(int pageNo);
	}

	/**
	 * Needs setDataAndView to have installed its BaseAdapter first.
	 */
	public void notifyDataChanged() {
		((BaseAdapter) getAdapter()).notifyDataSetChanged();
	}

	public void setDataAndView(IDataList list, int layoutId) {
		_dataList = list;
		_viewResourceId = layoutId;
		setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				if (_dataList == null) {
					return 0;
				}
				return _dataList.getCount();
			}

			@Override
			public Object getItem(int index) {
				if (_dataList == null) {
					return null;
				}
				return _dataList.getItem(index);
			}

			@Override
			public long getItemId(int index) {
				return index;
			}

			@Override
			public View getView(int index, View view, ViewGroup parent) {
				// Without a layout id or data list, the recycled view, possibly null, is returned
				// unchanged.
				if (_viewResourceId == -1)
					return view;
				if (_dataList == null)
					return view;
				boolean reUsed = true;
				if (view == null) {
					LayoutInflater layoutInflater = LayoutInflater.from(getContext());
					view = layoutInflater.inflate(_viewResourceId, null);
					reUsed = false;
				}
				if (view != null) {
					// reUsed tells fillView whether the cell was recycled. The view is passed as a
					// ViewGroup, so the layout root must be one.
					_dataList.fillView((ViewGroup) view, index, _dataList.getItem(index), reUsed);
				}
				return view;
			}
		});
	}

	public void setDataAndViewPage(IDataList list, IPageFlip dataPage, int layoutId) {
		setDataAndView(list, layoutId);
		_iPageFlip = dataPage;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int state) {
		if (state == OnScrollListener.SCROLL_STATE_IDLE) {
			// Only a stop with the final item visible counts; its screen Y comes from the last
			// child on screen.
			if (view.getCount() > 0 && view.getLastVisiblePosition() == view.getCount() - 1) {
				View last_visible_view = view.getChildAt(view.getChildCount() - 1);
				int[] location = new int[2];
				last_visible_view.getLocationOnScreen(location);
				int nCurLastVisiblePositionY = location[1];

				// A new page is requested when both position and Y changed. For example, with 20
				// items the last index 19 at Y 900 differs from the stored 0 and 0, so both are
				// stored and page 2 is requested.
				if (view.getLastVisiblePosition() != _lastVisiblePosition && _lastVisiblePositionY != nCurLastVisiblePositionY) {

					_lastVisiblePosition = view.getLastVisiblePosition();
					_lastVisiblePositionY = nCurLastVisiblePositionY;

					_pageNo += 1;

					if (_iPageFlip != null) {
						_iPageFlip.onNextPage(_pageNo);
					}

				} else if (view.getLastVisiblePosition() == _lastVisiblePosition && _lastVisiblePositionY == nCurLastVisiblePositionY) {

					// Stopping again at the same item and Y also requests the next page, such as
					// page 3 after the example above. If only one of the two changed, nothing
					// happens.
					_pageNo += 1;

					if (_iPageFlip != null) {
						_iPageFlip.onNextPage(_pageNo);
					}

				}
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		Logger.log(Log.VERBOSE, "firstVisibleItem=" + firstVisibleItem + ",visibleItemCount=" + visibleItemCount + ",totalItemCount=" + totalItemCount + ",lastVisible=" + view.getLastVisiblePosition());
	}

	public void refresh() {
	}

	public void setLoop(boolean onOff) {
		_loop = onOff;
	}
}
