/*
 * Shows a three-page pager of saved items: favourite live channels, favourite recorded programs
 * and reserved programs. Each page is a GeneralListView whose rows are filled on demand from the
 * collected channel and program managers. The page index reported by the pager drives
 * _initTabView, which finds that page's list and buttons, sets up the list's data source once, and
 * binds click, long-click and button handlers. One shared _deleting flag switches rows into a
 * check-box mode. The first two pages record checked items by ID in _selectedChannels and
 * _selectedRecorded, while the reserved page reads check marks straight from the visible row
 * widgets.
 */
package com.prilelix.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import b00li.listener.IListener;
import b00li.tv.Channel;
import b00li.tv.CollectedChannelManager;
import b00li.tv.CollectedProgramManager;
import b00li.tv.FavoriteChannel;
import b00li.tv.FavoriteProgram;
import b00li.tv.LiveManager;
import b00li.tv.RecordedProgram;
import b00li.tv.ReservedProgram;
import b00li.util.Logger;
import b00li.widget.GeneralListView;

import com.prilelix.widget.FavoriteChannelItemWidget;
import com.prilelix.widget.RecordedVodItemWidget;
import com.jalrovio.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SimpleTimeZone;

/**
 * Relies on the BaseFragment fields _appCtx, _ctx and _activity; _appCtx must already be usable in
 * onCreate, which reads the time zone offset from it.
 */
public class CollectedRecordFragment extends BaseFragment {

    private GeneralListView glv_channels;
    private GeneralListView glv_videos;
    private GeneralListView glv_reserveds;
    private Button btn_reserved_cancel;
    private Button btn_reserved_empty;
    private Button btn_reserved_del;
    private FragmentViewPager _viewPager;
    private View _leftFocusView;
    /**
     * Page descriptors in page order: index 0 is channels, 1 is recorded programs and 2 is
     * reservations. These are the values _currentPage is compared against everywhere below.
     */
    private List<CustomPagerAdapter.AdapterItem> _tabs;
    private FragmentTabsLayout tbls_content;
    /**
     * Index of the page last reported by onPageScrolled. It stays -1 until the first callback, so
     * until then no tab handlers are bound and getCount calls never update the total label.
     */
    private int _currentPage = -1;
    /**
     * Single delete-mode flag shared by all three pages. Rows read it in fillView through
     * setDeleteState, and it is cleared on every run of _initTabView.
     */
    private boolean _deleting = false;
    private Button btn_favorite_del;
    private Button btn_favorite_empty;
    private Button btn_favorite_cancel;
    private Button btn_recored_del;
    private Button btn_recored_empty;
    private Button btn_recored_cancel;
    /**
     * IDs of checked favourite channels. Keeping IDs rather than positions means a selection still
     * names the same channel after the list changes size or order, and a repeated add of one ID
     * has no effect.
     */
    private Set<String> _selectedChannels = new HashSet<>();
    /**
     * IDs of checked recorded programs, kept the same way as _selectedChannels and used only by
     * page 1.
     */
    private Set<String> _selectedRecorded = new HashSet<>();
    private CollectedChannelManager _collectLiveManager;
    private CollectedProgramManager _collectVodManager;
    private LiveManager _liveManager;
    /**
     * Handle returned by the manager's add-listener call, or -1 while no listener is registered.
     * onDestroyView removes the listener and resets the handle, so a rebuilt view registers a
     * fresh one.
     */
    private int _collectLiveChangedHandler = -1;
    private int _collectVodChangedHandler = -1;
    /**
     * Shared by every reservation row; onCreate replaces its time zone with the app's configured
     * offset instead of the device default.
     */
    private SimpleDateFormat _sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private TextView tv_total;

    public CollectedRecordFragment() {

    }


    @Override
    public void onAttach() {
        Logger.log(Log.VERBOSE, "onAttach");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SimpleTimeZone takes its raw offset in milliseconds, so the offset is multiplied by
        // 1000; for example 3600 becomes 3,600,000 ms, one hour ahead of UTC. The empty string is
        // only the zone's ID.
        _sdf.setTimeZone(new SimpleTimeZone(_appCtx.getTimeZoneOffset() * 1000, ""));
        Logger.log(Log.VERBOSE, "onCreate");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        ConstraintLayout layout = (ConstraintLayout) inflater.inflate(
                R.layout.collected_record_fragment_layout, container, false);
        _initView(layout);
        Logger.log(Log.VERBOSE, "onCreateView");
        return layout;
    }

    private void _initView(ConstraintLayout layout) {
        // Init viewpager
        _viewPager = (FragmentViewPager) layout.findViewById(R.id.collect_pager);
        // A limit of three keeps all three pages alive off screen, which _initTabView needs
        // because it finds each page's views through findViewById on the pager itself.
        _viewPager.setOffscreenPageLimit(3);
        tbls_content = (FragmentTabsLayout) layout.findViewById(R.id.tbls_content);
        tbls_content.setupWithViewPager(_viewPager, true);


        _tabs = new ArrayList<>();

        _collectLiveManager = _appCtx.collectedChannels();
        // The guard stops a second listener being added while a handle from an earlier
        // registration is still held.
        if (_collectLiveChangedHandler == -1) {
            _collectLiveChangedHandler = _collectLiveManager.addFavorChannelsUpdateListener(new IListener() {
                @Override
                public void onListen() {
                    // The refresh is skipped only while delete mode is active on the channel page
                    // itself. For example, with _deleting true and _currentPage 1, the channel
                    // list still refreshes.
                    if (glv_channels != null && (!_deleting || _currentPage != 0))
                        glv_channels.notifyDataChange();
                }
            });
        }

        _collectVodManager = _appCtx.collectedPrograms();
        if (_collectVodChangedHandler == -1) {
            _collectVodChangedHandler = _collectVodManager.addFavorProgramUpdateListener(new IListener() {
                @Override
                public void onListen() {
                    // Same rule for the recorded list: it is skipped only while deleting on page
                    // 1, so changes made from another page still redraw it.
                    if (glv_videos != null && (!_deleting || _currentPage != 1))
                        glv_videos.notifyDataChange();
                }
            });

        }
        _liveManager = _appCtx.liveManager();

        // Tabs are added in the order channels, recorded, reserved; the pager positions 0, 1 and 2
        // follow this order and every _currentPage check depends on it.
        String descrip = getResources().getString(R.string.fragment_favorite_tab_title_live_channel_text);
        CustomPagerAdapter.AdapterItem item = new CustomPagerAdapter.AdapterItem(descrip, R.layout.favorite_channel_section);
        _tabs.add(item);

        descrip = getResources().getString(R.string.fragment_favorite_tab_title_recorded_vod_text);
        item = new CustomPagerAdapter.AdapterItem(descrip, R.layout.favorite_recorded_section);
        _tabs.add(item);

        descrip = getResources().getString(R.string.fragment_favorite_tab_title_reserved_text);
        item = new CustomPagerAdapter.AdapterItem(descrip, R.layout.favorite_reserved_section);
        _tabs.add(item);

        _viewPager.setAdapter(new CustomPagerAdapter(_ctx, _tabs));

        tv_total = (TextView) layout.findViewById(R.id.tv_total);

        // Only onPageScrolled does real work here. The selected and state callbacks just log, so
        // page tracking rests entirely on scroll reports.
        _viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // onPageScrolled fires repeatedly during a swipe and when the pager first lays
                // out, so _initTabView runs many times. Each run drops delete mode and rebinds
                // handlers, while the isInitialize checks keep list setup to once per list.
                _currentPage = position;
                _initTabView();
                Logger.log(Log.VERBOSE, "onPageScrolled:" + position);
            }

            @Override
            public void onPageSelected(int position) {

                Logger.log(Log.VERBOSE, "onPageSelected:" + position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

                Logger.log(Log.VERBOSE, "onPageScrollStateChanged:" + state);
            }
        });
    }

    /**
     * Shows the item count of the current page. A negative count is shown as 0, so -3 prints "0",
     * and calls made before tv_total is found are ignored.
     */
    public void setTotalCount(int count) {
        if (count < 0) {
            count = 0;
        }
        if (tv_total != null) {
            tv_total.setText(String.valueOf(count));
        }
    }

    /**
     * Looks up the current page's views on every call, because pages are built by the adapter
     * rather than by the fragment's own layout. Leaving delete mode first means that moving
     * between pages always discards the selection and check-box mode.
     */
    private void _initTabView() {
        _leaveDeleteMode();
        if (_currentPage == 0) {
            glv_channels = (GeneralListView) _viewPager.findViewById(R.id.glv_channels);
            btn_favorite_del = (Button) _viewPager.findViewById(R.id.btn_favorite_del);
            btn_favorite_empty = (Button) _viewPager.findViewById(R.id.btn_favorite_empty);
            btn_favorite_cancel = (Button) _viewPager.findViewById(R.id.btn_favorite_cancel);
            // setViewAndData runs only for a list that is not yet set up; the click and button
            // handlers below are set again on every call.
            if (!glv_channels.isInitialize())
                _initGLVChannels();

            glv_channels.setOnItemLongClickListener(new GeneralListView.RecyclerViewItemLongClickListener() {
                @Override
                public void recyclerviewItemLongClick(View v, int index) {
                    // A long press only enters delete mode and pre-checks the pressed channel. A
                    // long press while already deleting does nothing, not even a refresh.
                    if (!_deleting) {
                        _deleting = true;
                        FavoriteChannel item = _collectLiveManager.getFavorChannel(index);
                        if (item != null) {
                            _selectedChannels.add(item.getId());
                        }
                        // The refresh makes fillView redraw every row with the delete state on and
                        // with check marks taken from _selectedChannels.
                        glv_channels.notifyDataChange();
                    }
                }
            });
            glv_channels.setOnItemClickListener(new GeneralListView.RecyclerViewItemClickListener() {
                @Override
                public boolean recyclerViewItemClicked(View recyclerViewItem, int index) {
                    // The channel is looked up by index at click time; a null result ends the
                    // click with no action but still reports it as handled.
                    FavoriteChannel favoriteChannel = _collectLiveManager.getFavorChannel(index);
                    if (favoriteChannel == null) return true;
                    FavoriteChannelItemWidget widget = (FavoriteChannelItemWidget) recyclerViewItem;
                    // In delete mode a click toggles the channel's ID in _selectedChannels and
                    // flips the row's check mark to match. Outside it, the channel is played by ID
                    // and name.
                    if (widget.isDeleting()) {
                        if (_selectedChannels.contains(favoriteChannel.getId())) {
                            _selectedChannels.remove(favoriteChannel.getId());
                        } else {
                            _selectedChannels.add(favoriteChannel.getId());
                        }
                        widget.check(!widget.checked());
                    } else {
                        _activity.doPlay(favoriteChannel.getId(), favoriteChannel.getName());
                    }

                    return true;
                }
            });
            // Cancel drops delete mode and both ID sets, then refreshes so the rows lose their
            // check boxes.
            btn_favorite_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    _leaveDeleteMode();
                    glv_channels.notifyDataChange();
                }
            });
            btn_favorite_empty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the selection without leaving delete mode. The refresh unchecks every
                    // row, because fillView sets each check mark from the set.
                    _selectedChannels.clear();
                    glv_channels.notifyDataChange();
                }
            });
            btn_favorite_del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (_deleting) {
                        if (_selectedChannels.size() != 0) {
                            // Removals are grouped between beginTransaction and commit. The
                            // success toast shows only when at least one channel was selected;
                            // with an empty set the button just leaves delete mode.
                            _collectLiveManager.beginTransaction();
                            for (String cid : _selectedChannels) {
                                _collectLiveManager.removeFavorChannel(cid);
                            }
                            _collectLiveManager.commit();
                            _appCtx.toast(R.string.fragment_collect_item_delete_success, false);
                        }
                        _leaveDeleteMode();
                        glv_channels.notifyDataChange();
                    }
                }
            });
            // Sets the total at once on entering the page; afterwards getCount keeps it current.
            setTotalCount(_collectLiveManager.getFavorChannelsCount());
        } else if (_currentPage == 1) {
            glv_videos = (GeneralListView) _viewPager.findViewById(R.id.glv_videos);
            btn_recored_del = (Button) _viewPager.findViewById(R.id.btn_recored_del);
            btn_recored_empty = (Button) _viewPager.findViewById(R.id.btn_recored_empty);
            btn_recored_cancel = (Button) _viewPager.findViewById(R.id.btn_recored_cancel);
            // Same one-time setup guard as the channel list, using the recorded-program data
            // source.
            if (!glv_videos.isInitialize())
                _initGLVVideos();

            btn_recored_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _leaveDeleteMode();
                    glv_videos.notifyDataChange();
                }
            });
            btn_recored_empty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Like the channel page, this empties the ID set but stays in delete mode, and
                    // the refresh unchecks every row.
                    _selectedRecorded.clear();
                    glv_videos.notifyDataChange();
                }
            });
            btn_recored_del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (_deleting) {
                        if (_selectedRecorded.size() != 0) {
                            // Removals use the manager's program transaction pair, and the toast
                            // shows only if something was selected.
                            _collectVodManager.beginProgramsTransaction();
                            for (String cid : _selectedRecorded) {
                                _collectVodManager.removeFavorProgram(cid);
                            }
                            _collectVodManager.commitProgramsTransaction();
                            _appCtx.toast(R.string.fragment_collect_item_delete_success, false);
                        }
                        _leaveDeleteMode();
                        glv_videos.notifyDataChange();
                    }
                }
            });
            glv_videos.setOnItemLongClickListener(new GeneralListView.RecyclerViewItemLongClickListener() {
                @Override
                public void recyclerviewItemLongClick(View v, int index) {
                    // A long press enters delete mode and pre-checks the pressed program. The
                    // refresh below sits outside the check, so a long press while already deleting
                    // still redraws the list.
                    if (!_deleting) {
                        _deleting = true;
                        FavoriteProgram item = _collectVodManager.getFavorProgram(index);
                        if (item != null) {
                            _selectedRecorded.add(item.getId());
                        }
                    }
                    glv_videos.notifyDataChange();
                }
            });
            glv_videos.setOnItemClickListener(new GeneralListView.RecyclerViewItemClickListener() {
                @Override
                public boolean recyclerViewItemClicked(View recyclerViewItem, int index) {
                    RecordedVodItemWidget widget = (RecordedVodItemWidget) recyclerViewItem;
                    FavoriteProgram favoriteVod = _collectVodManager.getFavorProgram(index);
                    if (favoriteVod == null) {
                        return true;
                    }
                    // In delete mode a click toggles the program's ID in _selectedRecorded and
                    // flips the check mark; otherwise the favourite program itself is played.
                    if (widget.isDeleting()) {
                        if (_selectedRecorded.contains(favoriteVod.getId())) {
                            _selectedRecorded.remove(favoriteVod.getId());
                        } else {
                            _selectedRecorded.add(favoriteVod.getId());
                        }
                        widget.check(!widget.checked());
                    } else {
                        _activity.doPlay(favoriteVod);
                    }
                    return true;
                }
            });
            // Initial total for the recorded page.
            setTotalCount(_collectVodManager.getFavorProgramCount());
        } else if (_currentPage == 2) {
            glv_reserveds = (GeneralListView) _viewPager.findViewById(R.id.glv_reserveds);
            btn_reserved_del = (Button) _viewPager.findViewById(R.id.btn_reserved_del);
            btn_reserved_empty = (Button) _viewPager.findViewById(R.id.btn_reserved_empty);
            btn_reserved_cancel = (Button) _viewPager.findViewById(R.id.btn_reserved_cancel);
            if (!glv_reserveds.isInitialize())
                _initGLVReserveds();

            // Cancel on the reserved page clears delete mode; the refresh then lets fillView clear
            // the widget check marks, since this page keeps no ID set.
            btn_reserved_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    _leaveDeleteMode();
                    glv_reserveds.notifyDataChange();
                }
            });
            btn_reserved_empty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (_deleting) {
                        // Uncheck only the currently visible items
                        int index = glv_reserveds.getFirstVisibleItem();
                        int lastItem = glv_reserveds.getLastVisibleItem();
                        // Each visible row is cast to RecordedVodItemWidget and unchecked
                        // directly, because this page stores its selection only in the widgets.
                        for (int i = index; i <= lastItem; i++) {
                            RecordedVodItemWidget widget = (RecordedVodItemWidget) glv_reserveds.getItemView(i);
                            widget.check(false);
                        }
                    }
                }
            });
            btn_reserved_del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (_deleting) {
                        int index = glv_reserveds.getFirstVisibleItem();

                        int lastItem = glv_reserveds.getLastVisibleItem();
                        boolean hasDel = false;
                        // Rows are walked from the last visible position down to the first, so
                        // removing a reservation does not move the positions of rows that are
                        // still to be checked.
                        for (int i = lastItem; i >= index; i--) {
                            RecordedVodItemWidget widget = (RecordedVodItemWidget) glv_reserveds.getItemView(i);
                            // Position i is used for both the row widget and its reservation, so a
                            // row's check mark decides whether the reservation at that position is
                            // removed; rows outside the visible range are not considered.
                            FavoriteProgram item = _collectVodManager.getReservedProgram(i);
                            if (widget.checked()) {
                                _collectVodManager.removeReservedProgram(item.getIndex());
                                hasDel = true;
                            }
                        }
                        // The toast shows only when at least one checked row was found; delete
                        // mode ends in either case.
                        if (hasDel) {
                            _appCtx.toast(R.string.fragment_collect_item_delete_success, false);
                        }
                        _leaveDeleteMode();
                        glv_reserveds.notifyDataChange();
                    }
                }
            });
            glv_reserveds.setOnItemLongClickListener(new GeneralListView.RecyclerViewItemLongClickListener() {
                @Override
                public void recyclerviewItemLongClick(View v, int index) {
                    RecordedVodItemWidget widget = (RecordedVodItemWidget) v;
                    // Unlike the other pages, a long press toggles delete mode, so a second long
                    // press leaves it. The pressed row is then marked checked directly, after the
                    // refresh is requested.
                    _deleting = !_deleting;
                    glv_reserveds.notifyDataChange();
                    if (widget != null) {
                        widget.check(true);
                    }
                }
            });
            glv_reserveds.setOnItemClickListener(new GeneralListView.RecyclerViewItemClickListener() {
                @Override
                public boolean recyclerViewItemClicked(View recyclerViewItem, int index) {
                    RecordedVodItemWidget widget = (RecordedVodItemWidget) recyclerViewItem;
                    // Outside delete mode the tag set in fillView decides the action: a
                    // RecordedProgram tag means a playable recording was found and is played, and
                    // any other tag shows the not-created toast.
                    if (widget.isDeleting()) {
                        widget.check(!widget.checked());
                    } else {
                        Object remarkObject = widget.getTag();
                        if (remarkObject instanceof RecordedProgram) {
                            RecordedProgram item = (RecordedProgram) remarkObject;
                            _activity.doPlay(item);
                        } else {
                            _appCtx.toast(R.string.fragment_channel_epg_list_vod_not_create, false);
                        }
                    }
                    return true;
                }
            });

            // Initial total for the reserved page, counted from the manager's reservations.
            setTotalCount(_collectVodManager.getReservedProgramCount());
        }
    }

    /**
     * Clears the flag and both ID sets but refreshes no list, so callers call notifyDataChange
     * themselves. Reserved-page check marks live in the widgets and are cleared only when fillView
     * later runs with _deleting false.
     */
    private void _leaveDeleteMode() {
        _deleting = false;
        _selectedChannels.clear();
        _selectedRecorded.clear();
    }


    private void _initGLVReserveds() {
        glv_reserveds.setOrientation(0, 4, 0);
        glv_reserveds.setViewAndData(R.layout.recorded_channel_item_layout, new GeneralListView.IDataList() {
            @Override
            public int getCount() {
                // getCount doubles as the hook that keeps the total label current whenever the
                // list asks for its size, but only while this page is the current one.
                if (_currentPage == 2) {
                    setTotalCount(_collectVodManager.getReservedProgramCount());
                }
                return _collectVodManager.getReservedProgramCount();
            }

            @Override
            public Object getItem(int i) {
                return _collectVodManager.getReservedProgram(i);
            }

            @Override
            public void fillView(View itemView, int i, int itemType) {
                ViewGroup layout = (ViewGroup) itemView;
                ReservedProgram item = _collectVodManager.getReservedProgram(i);
                if (item == null) return;
                RecordedVodItemWidget widget = (RecordedVodItemWidget) layout;

                String channelId = item.getChannelId();
                String channelName = item.getChannelName();
                // A reservation is matched to a live channel by ID and name, then to a program by
                // start time and name. If either lookup finds nothing, or the program's play path
                // is empty, the row is shown with the placeholder image and no play icon.
                Channel channel = _liveManager.findChannel(channelId, channelName);
                RecordedProgram rProg = null;
                if (channel != null) {
                    rProg = channel.findProgram(item.getProgramTime(), item.getName());
                }
                if (rProg == null || "".equals(rProg.getPlayPath())) {
                    widget.setVideoImageRes(R.drawable.reserved_icon_example);
                    widget.showPlayIcon(false);
                    // The tag holds the reservation here and the matched RecordedProgram in the
                    // other branch; the item click handler relies on this choice.
                    itemView.setTag(item);
                } else { // 节目存在
                    String url = rProg.getLogoUrl();
                    widget.setVideoImage(url);
                    widget.showPlayIcon(true);
                    itemView.setTag(rProg);
                }
                widget.setText(item.getName());
                widget.setTimeText(getProgramTimeStr(item));
                widget.setDeleteState(_deleting);
                // a widget keeps its check mark only while deleting and for the reservation it was checked on
                widget.check(_deleting && widget.checked() && widget.getPosition() == i);
                // The new position is stored only after the check mark is computed, because that
                // comparison needs the position the widget showed before.
                widget.setPosition(i);
                widget.setChannelName(item.getChannelName());
            }
        });
    }

    private String getProgramTimeStr(ReservedProgram reservedProgram) {
        // Program time is in seconds. The L suffix keeps the product in long arithmetic; for
        // example 3600 becomes 3,600,000 ms before being formatted in the zone set in onCreate.
        long epochMilSenconds = reservedProgram.getProgramTime() * 1000L;
        return _sdf.format(new Date(epochMilSenconds));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void setLeftFocusView(View leftFocusView) {
        // A null argument is ignored, so any earlier view stays in place.
        if (leftFocusView != null) {
            _leftFocusView = leftFocusView;
        }
    }

    private void _initGLVVideos() {
        glv_videos.setOrientation(0, 4, 0);
        glv_videos.setBackView(btn_recored_del);
        glv_videos.setLeftToOutSide(true);
        glv_videos.setViewAndData(R.layout.recorded_channel_item_layout, new GeneralListView.IDataList() {
            @Override
            public int getCount() {
                int ret;
                // Reading the count also updates the total label, but only while the recorded page
                // is current.
                ret = _collectVodManager.getFavorProgramCount();
                if (_currentPage == 1) {
                    setTotalCount(ret);
                }
                return ret;
            }

            @Override
            public Object getItem(int i) {
                return _collectVodManager.getFavorProgram(i);
            }

            @Override
            public void fillView(View itemView, int i, int itemType) {
                ViewGroup layout = (ViewGroup) itemView;
                FavoriteProgram item = _collectVodManager.getFavorProgram(i);
                if (item == null) return;
                final RecordedVodItemWidget widget = (RecordedVodItemWidget) layout;
                widget.setText(item.getName());
                widget.setDeleteState(_deleting);
                widget.setChannelName(item.getChannelName());

                // The thumbnail ID prefers getDupVid and falls back to getId when that is null or
                // empty. The image path is the record play host, then "/query/", the ID and
                // ".jpg", plus a fixed query string for the small thumbnail.
                String videoId = item.getDupVid();
                if (videoId == null || videoId.length() == 0) {
                    videoId = item.getId();
                }
                String url = _appCtx.getProductConfig().getRecordPlayHost(true)
                        + "/query/" + videoId + ".jpg?type=vod&thumbnail=thumbnail_small.jpg";
                widget.setVideoImage(url);
                // Check marks come from the ID set, so a recycled widget shows the right state for
                // whatever program it now holds.
                widget.check(_selectedRecorded.contains(item.getId()));

                widget.setPosition(i);
                // Row widgets are reused for other positions, so the handler is attached only once
                // per widget. It reads widget.getPosition() at click time instead of capturing i,
                // and makes the ID set follow the widget's current check state.
                if (!widget.checkBoxHasOnClickHandlers()) {
                    widget.setCheckBoxClickHandler(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!_deleting)
                                return;
                            FavoriteProgram item = _collectVodManager.getFavorProgram(widget.getPosition());
                            if (item != null) {
                                if (widget.checked())
                                    _selectedRecorded.add(item.getId());
                                else
                                    _selectedRecorded.remove(item.getId());
                            }
                        }
                    });
                }
            }
        });
    }

    private void _initGLVChannels() {
        glv_channels.setBackView(btn_favorite_del);
        glv_channels.setLeftToOutSide(true);
        glv_channels.setOrientation(0, 4, 0);
        glv_channels.setViewAndData(R.layout.favorite_channel_item_layout, new GeneralListView.IDataList() {
            @Override
            public int getCount() {

                // Returns 0 while no channel manager is set; when it is set, the count also
                // refreshes the total label on page 0.
                if (_collectLiveManager != null) {
                    int ret = _collectLiveManager.getFavorChannelsCount();
                    if (_currentPage == 0) {
                        setTotalCount(ret);
                    }
                    return ret;
                }
                return 0;
            }

            @Override
            public Object getItem(int i) {
                return _collectLiveManager.getFavorChannel(i);
            }

            @Override
            public void fillView(View convertView, int i, int itemType) {
                ViewGroup layout = (ViewGroup) convertView;
                final FavoriteChannel item = _collectLiveManager.getFavorChannel(i);
                if (item == null) return;
                final FavoriteChannelItemWidget widget = (FavoriteChannelItemWidget) layout;


                widget.setText(item.getName());
                widget.setDeleteState(_deleting);

                // The logo is set only when the live channel list still holds a channel with this
                // ID.
                Channel channel = _liveManager.getChannel(item.getId());
                if (channel != null) {
                    widget.setChannelLogo(channel.getLogoUrl());
                }
                // As on the recorded page, the check mark is restored from the ID set on every
                // bind.
                widget.check(_selectedChannels.contains(item.getId()));
                widget.setPosition(i);
                // Attached once per reused widget; the click looks the channel up by the widget's
                // stored position and ignores clicks outside delete mode.
                if (!widget.checkBoxHasOnClickHandlers()) {
                    widget.setCheckBoxClickHandler(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!_deleting)
                                return;
                            FavoriteChannel item = _collectLiveManager.getFavorChannel(widget.getPosition());
                            if (item == null) return;
                            if (widget.checked())
                                _selectedChannels.add(item.getId());
                            else
                                _selectedChannels.remove(item.getId());
                        }
                    });
                }
            }
        });
    }

    private void setFavoriteChannelDataSource() {
        if (glv_channels != null) {
            glv_channels.notifyDataChange();
        }
    }

    @Override
    public boolean onFirstFocus() {
        return super.onFirstFocus();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Logger.log(Log.VERBOSE, "onActivityCreated");
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.log(Log.VERBOSE, "onStart");
    }

    @Override
    public void onResume() {
        super.onResume();

        Logger.log(Log.VERBOSE, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();

        Logger.log(Log.VERBOSE, "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();

        Logger.log(Log.VERBOSE, "onStop");
    }

    @Override
    public void onDestroyView() {
        // Both listeners are removed before the base class tears the view down, and their handles
        // are reset to -1 so the guards in _initView register them again if the view is rebuilt.
        if (_collectVodChangedHandler != -1) {
            _collectVodManager.removeFavorProgramUpdateListener(_collectVodChangedHandler);
            _collectVodChangedHandler = -1;
        }

        if (_collectLiveChangedHandler != -1) {
            _collectLiveManager.removeFavorCahnnelsUpdateListener(_collectLiveChangedHandler);
            _collectLiveChangedHandler = -1;
        }
        super.onDestroyView();

        Logger.log(Log.VERBOSE, "onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log(Log.VERBOSE, "onDestroy");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.log(Log.VERBOSE, "onDetach");
    }


}
