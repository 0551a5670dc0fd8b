/*
 * Navigation panel with a clock, four fixed items (favorite, history, settings, VIP) and a list of
 * channel categories from the live manager. The clock starts only after startUpdateTime supplies a
 * valid server time. From then on, each _updateTime call shows the time and queues the next call
 * on the handler. The fixed items and the category list share _lastActivate: each user click
 * unchecks the previous item and records the clicked one. Detaching the view stops the clock and
 * calls destory on the four fixed items.
 */
package com.prilelix.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Constraints;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import b00li.tv.ChannelCategory;
import b00li.tv.LiveManager;
import b00li.util.ResetableTime;
import b00li.util.ViewUtil;
import b00li.widget.GeneralListView;

import com.prilelix.MainUI;
import com.jalrovio.R;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.SimpleTimeZone;

public class NavigationBar extends ConstraintLayout {
	private TextView tv_time;
	private NavigatorItem ctly_favorite;
	private NavigatorItem ctly_his;
	private NavigatorItem ctly_settings;
	private NavigatorItem ctly_vips;
	private GeneralListView glv_navs;

	private LiveManager _liveManager;
	private MainUI _activity;
	private OnCategoryItemClickEvent _onCategoryItemClickEvent;
	private NavigatorItem _lastActivate;
	/**
	 * Server time source; null until startUpdateTime, and _updateTime does nothing while it is
	 * null.
	 */
	private ResetableTime _serverResetableTime;
	/**
	 * Calendar in the app's time-zone offset, built lazily on the first _updateTime and reused
	 * after that.
	 */
	private Calendar _tzCal;

	private static final int msgUpdateTime = 10001;
	private Handler _handler;

	/**
	 * Holds the bar through a WeakReference, so queued delayed messages do not keep a strong
	 * reference to the view; if the bar has been collected, the message is dropped.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<NavigationBar> _ctx;
		public MyHandler(NavigationBar ctx) {
			_ctx = new WeakReference<>(ctx);
		}
		@Override
		public void handleMessage(Message msg) {
			NavigationBar ctx = _ctx.get();
			if(ctx == null) {
				return;
			}
			switch (msg.what) {
				case NavigationBar.msgUpdateTime:
					ctx._updateTime();
					break;
			}
		}
	}

	/**
	 * Each constructor runs the same steps in the same order: _inLayout must add the inflated
	 * layout before _initView can find the child views by id.
	 */
	public NavigationBar(Context context) {
		super(context);
		_initHandler();
		_inLayout();
		_initView();
	}

	public NavigationBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		_initHandler();
		_inLayout();
		_initView();
	}

	public NavigationBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		_initHandler();
		_inLayout();
		_initView();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Drops messages queued on the old handler before replacing it, so only one clock chain
		// runs after reattaching.
		_handler.removeMessages(msgUpdateTime);
		_initHandler();
		_updateTime();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		_destroy();
		// _destroy already removes messages from the handler; removing them again here keeps a
		// late tick from rescheduling the clock.
		if(_handler != null) {
			_handler.removeMessages(msgUpdateTime);
		}
	}

	@Override
	public void requestChildFocus(View child, View focused) {
		super.requestChildFocus(child, focused);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Ignores a null or invalid time. Otherwise it cancels any pending tick before starting a new
	 * chain, so repeated calls never run two clocks in parallel.
	 */
	public void startUpdateTime(ResetableTime serverTime) {
		if(serverTime == null || !serverTime.isValid()) {
			return;
		}
		_handler.removeMessages(msgUpdateTime);
		_serverResetableTime = serverTime;
		_updateTime();
	}

	public void setupActivity(MainUI activity) {
		this._activity = activity;
	}
	public boolean isNavigatorItemFocus() {
		return glv_navs != null && glv_navs.isCurrentFocused();
	}
	public void restoreActivateItemFocus() {
		if(glv_navs != null) glv_navs.restoreActivateItemFocus();
	}

	private void _initHandler() {
		_handler = new MyHandler(this);
	}

	/**
	 * The layout is inflated without a parent, then added with MATCH_PARENT size anchored to this
	 * view's left and top edges.
	 */
	private void _inLayout() {
		ConstraintLayout rootView = (ConstraintLayout) LayoutInflater.from(getContext()).inflate(R.layout.navigation_bar_layout, null, false);
		ConstraintLayout.LayoutParams params = new Constraints.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
		params.topToTop = LayoutParams.PARENT_ID;
		rootView.setLayoutParams(params);
		addView(rootView);
	}

	/**
	 * Both selection methods skip -1 and positions at or past the list's current child count; they
	 * differ only in the flag passed to setSelection.
	 */
	public void setCheckItem(int position) {
		if(position != -1 && position < glv_navs.getChildCount()) {
			glv_navs.setSelection(position, false);
		}
	}
	public void setSelectionItem(int position) {
		if(position != -1 && position < glv_navs.getChildCount()) {
			glv_navs.setSelection(position, true);
		}
	}

	/**
	 * Moves the single checked mark: it unchecks the previous item, checks the view at this
	 * position and stores the index in the list.
	 */
	public void checkNavItem(int position) {
		if(position < 0 || position >= glv_navs.getChildCount()) return;
		if(_lastActivate != null) {
			_lastActivate.setCheck(false);
		}
		NavigatorItem itemView = (NavigatorItem) glv_navs.getItemView(position);
		itemView.setCheck(true);
		_lastActivate = itemView;
		glv_navs.setLastActivateIndex(position, false);
	}

	public View getFavoriteItemView() {
		return ctly_favorite;
	}
	public View getHistoryItemView() {
		return ctly_his;
	}

	/**
	 * The caller's listener gets the click. The internal user-click listener moves the checked
	 * marker onto this item; the other three fixed items use the same pattern.
	 */
	public void setOnFavoriteItemClickListener(View.OnClickListener onClickListener) {
		if(ctly_favorite != null) {
			ctly_favorite.setOnClickListener(onClickListener);
			ctly_favorite.setOnUserClickLister(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if(_lastActivate != null) {
						_lastActivate.setCheck(false);
					}
					_lastActivate = (NavigatorItem) view;
				}
			});
		}
	}

	public void setOnHistoryItemClickListener(View.OnClickListener onClickListener) {
		if(ctly_his != null) {
			ctly_his.setOnClickListener(onClickListener);
			ctly_his.setOnUserClickLister(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if(_lastActivate != null) {
						_lastActivate.setCheck(false);
					}
					_lastActivate = (NavigatorItem) view;
				}
			});
		}
	}

	public void setOnSettingsItemClickListener(View.OnClickListener onClickListener) {
		if(ctly_settings != null) {
			ctly_settings.setOnClickListener(onClickListener);
			ctly_settings.setOnUserClickLister(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if(_lastActivate != null) {
						_lastActivate.setCheck(false);
					}
					_lastActivate = (NavigatorItem) view;
				}
			});
		}
	}

	public void setOnVIPItemClickListener(View.OnClickListener onClickListener) {
		if(ctly_vips != null) {
			ctly_vips.setOnClickListener(onClickListener);
			ctly_vips.setOnUserClickLister(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if(_lastActivate != null) {
						_lastActivate.setCheck(false);
					}
					_lastActivate = (NavigatorItem) view;
				}
			});
		}
	}

	public void setOnNavItemClickListener(OnCategoryItemClickEvent onCategoryItemClickEvent) {
		this._onCategoryItemClickEvent = onCategoryItemClickEvent;
	}

	public void setDataSource(LiveManager liveManager,  int checkedIndex, int selectionIndex) {
		if(glv_navs == null) return;
		this._liveManager = liveManager;
		// The first call configures the list. Its finish listener applies checkedIndex and
		// selectionIndex after each data load, using the values from that first call.
		if (!glv_navs.isInitialize()) {
			glv_navs.setOrientation(LinearLayoutManager.VERTICAL, -1, 0);
			glv_navs.setViewAndData(R.layout.navigator_recycler_view_item_layout,
					new GeneralListView.IDataList() {
						@Override
						public int getCount() {
							return _liveManager.getChannelCategoryCount();
						}

						@Override
						public Object getItem(int index) {
							return _liveManager.getChannelCategory(index);
						}

						// Stores the category as the row view's tag and shows its name as the item
						// title.
						@Override
						public void fillView(View view, int index, int type) {
							ViewGroup itemView = (ViewGroup) view;
							ChannelCategory category = _liveManager.getChannelCategory(index);
							itemView.setTag(category);
							NavigatorItem navigatorItem = (NavigatorItem) itemView;
							if (navigatorItem != null)
								navigatorItem.setTitle(category.getName());

						}
					});
			glv_navs.setOnNotifyDataSetChangedFinishListener(new GeneralListView.RecyclerViewNotifyDataSetChangedListener() {
				@Override
				public void onNotifyDataFinish(boolean isComplete) {
					if (checkedIndex != -1 && checkedIndex < glv_navs.getChildCount()) {
						glv_navs.setSelection(checkedIndex, false);
					}
					if (selectionIndex != -1 && selectionIndex < glv_navs.getChildCount()) {
						glv_navs.setSelection(selectionIndex, true);
					}
				}
			});

			// Unchecks the previous item and reports the category to the registered callback, if
			// any. The clicked view becomes _lastActivate even when no category exists at that
			// position.
			glv_navs.setOnItemClickListener(new GeneralListView.RecyclerViewItemClickListener() {
				@Override
				public boolean recyclerViewItemClicked(View v, int position) {
					ChannelCategory category = _liveManager.getChannelCategory(position);
					if (_lastActivate != null) {
						_lastActivate.setCheck(false);
					}
					if (category != null && _onCategoryItemClickEvent != null) {
						_onCategoryItemClickEvent.onClick(category);
					}
					_lastActivate = (NavigatorItem) v;
					return true;
				}
			});
		} else {
			// Later calls remove the finish listener, refresh the data, then apply the new indices
			// at once against the current child count.
			glv_navs.setOnNotifyDataSetChangedFinishListener(null);
			glv_navs.notifyDataChange(true);
			if (checkedIndex != -1 && checkedIndex < glv_navs.getChildCount()) {
				glv_navs.setSelection(checkedIndex, false);
			}
			if (selectionIndex != -1 && selectionIndex < glv_navs.getChildCount()) {
				glv_navs.setSelection(selectionIndex, true);
			}
		}
	}

	public interface OnCategoryItemClickEvent {
		void onClick(ChannelCategory category);
	}

	/**
	 * Shows the server time as hour-of-day and minute joined by a colon, then schedules the next
	 * tick.
	 */
	private void _updateTime() {
		if(_serverResetableTime == null) return;
		// The offset is multiplied by 1000 for SimpleTimeZone's millisecond offset, so an offset
		// of 3600 becomes 3,600,000 ms; it is read only when the calendar is first built.
		if(_tzCal == null)
			_tzCal = Calendar.getInstance(new SimpleTimeZone(_activity.getAppCtx().getTimeZoneOffset() * 1000, ""));

		_tzCal.setTimeInMillis(_serverResetableTime.getTime());
		String time = ViewUtil.toTextN(_tzCal.get(Calendar.HOUR_OF_DAY), 2) + ":";
		time += ViewUtil.toTextN(_tzCal.get(Calendar.MINUTE), 2);
		if(tv_time != null)
			tv_time.setText(time);
		// Each tick queues the next one 10,000 ms later, so the loop runs until removeMessages
		// cancels it.
		_handler.sendEmptyMessageDelayed(msgUpdateTime, 10 * 1000);
	}

	/**
	 * Views are found inside the layout that _inLayout added; an id missing from that layout
	 * leaves its field null.
	 */
	private void _initView() {
		tv_time = findViewById(R.id.tv_time);
		ctly_favorite = findViewById(R.id.ctly_favorite);
		ctly_his = findViewById(R.id.ctly_his);
		glv_navs = findViewById(R.id.glv_navs);
		ctly_settings = findViewById(R.id.ctly_settings);
		ctly_vips = findViewById(R.id.ctly_vips);
	}

	/**
	 * Runs on detach; stops the clock chain and calls destory on each of the four fixed navigator
	 * items.
	 */
	private void _destroy() {
		_handler.removeMessages(msgUpdateTime);
		ctly_favorite.destory();
		ctly_his.destory();
		ctly_settings.destory();
		ctly_vips.destory();
	}
}
