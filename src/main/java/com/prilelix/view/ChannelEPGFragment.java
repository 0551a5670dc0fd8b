/*
 * Shows a three-column TV guide: a channel list, the program list (EPG) of one channel, and that
 * channel's date list, with D-pad keys moving focus between the columns. Moving the selection in
 * the channel list posts a delayed FILL_GLV_EPG_LIST_DELAY message, and _handMessage then fills
 * the program and date lists; clicking or playing a channel makes it the "activated" (highlighted)
 * row and the playing channel. _channelSel is the channel that both the program and date adapters
 * read when they bind, and _channelInfo is the channel being played; the two can differ. Two
 * LiveManager listeners are added in onCreateView and removed in onDestroyView; after a data
 * reload they swap the cached Channel and RecordedProgram references for fresh ones and rebuild
 * the lists. Play requests that arrive while the fragment is not added are kept in the pending
 * fields and replayed in onActivityCreated.
 */
package com.prilelix.view;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import b00li.listener.IListener4;
import b00li.tv.Channel;
import b00li.tv.ChannelCategory;
import b00li.tv.CollectedChannelManager;
import b00li.tv.CollectedProgramManager;
import b00li.tv.EPGDate;
import b00li.tv.FavoriteChannel;
import b00li.tv.FavoriteProgram;
import b00li.tv.LiveManager;
import b00li.tv.RecordedProgram;
import b00li.util.Logger;
import b00li.util.ViewUtil;
import b00li.widget.CustomTextView;
import b00li.widget.GeneralListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.prilelix.SGSettings;
import com.jalrovio.R;

/**
 * _handler, _appCtx and _activity are not declared here, so they are inherited, and _handMessage
 * overrides a superclass hook that receives the messages sent to _handler.
 */
public class ChannelEPGFragment extends BaseFragment {
    /**
     * Message code for the delayed fill of the program and date lists. Every sender removes any
     * queued copy before sending a new one 250 ms later, so only the last channel selected within
     * that window gets filled.
     */
    private static final int FILL_GLV_EPG_LIST_DELAY = 1001;

    private GeneralListView glv_channels;
    private GeneralListView glv_epgs;
    private GeneralListView glv_dates;
    private ImageView iv_current_sign;

    /**
     * Each _setEPGDataSource and _setDateDataSource call overwrites this field, and every adapter
     * callback of the program and date lists reads it, so it must point to the channel the user
     * should see before those lists are notified.
     */
    private Channel _channelSel;//用于判断是否需要重新加载数据
    /**
     * Set by setPlayChannel and cleared by setPlayRecord; onActivityCreated uses it to choose the
     * channel to restore when live.
     */
    private Channel _restoreChannel;
    /**
     * Set by setPlayRecord and cleared by setPlayChannel; onActivityCreated uses it to restore a
     * recording when not live.
     */
    private RecordedProgram _restoreRecordedProgram;
    /**
     * Channel passed to onPlayChannel or onPlayRecorded while the fragment was not added;
     * onActivityCreated replays it through _onPlayChannelUI.
     */
    private Channel _pendingChannel;
    /**
     * Recording passed to onPlayRecorded while the fragment was not added; onActivityCreated
     * replays it and takes it before _pendingChannel.
     */
    private RecordedProgram _pendingRecordedProgram;
    private LiveManager _liveManager;
    private SGSettings _sgSettings;
    private String[] _weeks;
    private String[] _fullWeeks;
    private String[] _months;
    private String _dayUnit;
    private String _record;
    private String _live;
    /**
     * -1 means no listener is registered; the -1 checks in onCreateView stop a second registration
     * when the view is created again, and onDestroyView resets the ID to -1.
     */
    private int _onChannelsUpdatedListenerID = -1;
    private int _onEPGUpdatedListenerID = -1;
    /**
     * When it equals _channelSel, the program list highlights its activated row; for any other
     * channel no program row is highlighted.
     */
    private Channel _channelInfo;//channel info 与 EPG list 显示的Channel 可能不同
    /**
     * Stays true until the runnable posted by _firstLoading(Channel) runs. While it is true,
     * selecting a channel row does not schedule a list fill, and onActivityCreated skips its
     * restore step.
     */
    private boolean _firstLoading = true;
    /**
     * True for live play, false for a recording; it picks the restore source in onActivityCreated
     * and syncToCurrentPlay, and the positioning branch in _handMessage.
     */
    private boolean _living = true;
    /**
     * Detached copy of the recording played through onPlayRecorded, or of the activated program
     * saved in onDestroyView; its ID and indexes are used to restore and position the program
     * list.
     */
    private RecordedProgram _recordedProgram;
    private RecordedProgram _recordedSel;
    //当离开页面保存当前状态播放的信息
    private String _restoreChannelID;
    /**
     * Kept with _restoreChannelID and passed with it to findChannel or _restoreViewStatus; both
     * are set by onPlayChannel and onDestroyView.
     */
    private String _restoreChannelName;
    private CollectedChannelManager _collectLiveManager;
    private CollectedProgramManager _collectVodManager;
    /**
     * Set in onFirstFocus, cleared in onDetach, and returned by isCurrentFocused.
     */
    private boolean _isFocued = false;

    private OnChannelItemClickListener _onChannelItemClickListener;
    private OnEPGItemClickListener _onEPGItemClickListener;

    /**
     * Called when the user picks a channel row, and also when the user clicks the program that is
     * on air now in the program list.
     */
    public interface OnChannelItemClickListener {
        void onItemClick(Channel channel);
    }

    /**
     * Called only for a click on a program that is neither current nor future.
     */
    public interface OnEPGItemClickListener {
        void onItemClick(RecordedProgram program);
    }

    /**
     * Swaps each cached reference for the object LiveManager holds now, looked up by ID and name
     * (channels) or by time and name (the pending recording). A null cID syncs every reference;
     * otherwise only those of that channel ID. It returns true only when _channelSel is gone or
     * its index moved, e.g. it sat at 5 and is now at 7; the caller then scrolls and moves the
     * highlight.
     */
    private boolean _syncChannelVars(String cID) {
        boolean result = false;
        if (_channelSel != null && (_channelSel.getId().equals(cID) || cID == null)) {
            // Read before the lookup so the old index can be compared with the new one.
            int index = _channelSel.getIndex();
            _channelSel = _liveManager.findChannel(_channelSel.getId(), _channelSel.getName());
            if (_channelSel == null || _channelSel.getIndex() != index)
                result = true;
        }

        if (_channelInfo != null && (_channelInfo.getId().equals(cID) || cID == null))
            _channelInfo = _liveManager.findChannel(_channelInfo.getId(), _channelInfo.getName());

        if (_pendingChannel != null && (_pendingChannel.getId().equals(cID) || cID == null))
            _pendingChannel = _liveManager.findChannel(_pendingChannel.getId(), _pendingChannel.getName());

        // If the channel no longer exists, the pending recording is dropped; otherwise it is found
        // again by program time and name on the fresh channel.
        if (_pendingRecordedProgram != null && (_pendingRecordedProgram.getChannelId().equals(cID) || cID == null)) {
            Channel channel = _liveManager.getChannel(_pendingRecordedProgram.getChannelId());
            if (channel != null)
                _pendingRecordedProgram = channel.findProgram(_pendingRecordedProgram.getProgramTime(), _pendingRecordedProgram.getName());
            else
                _pendingRecordedProgram = null;
        }

        return result;
    }

    @Override
    public void onAttach() {
        super.onAttach();
        Logger.log(Log.VERBOSE, "ChannelEPGFragment onAttach excute");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The three lists are set up vertical here, but they get adapters later: the channel list
        // in _initView and the other two on the first call of their _setXDataSource method.
        View v = inflater.inflate(R.layout.main_ui_channel_epg_fragment_layout, container, false);
        glv_channels = (GeneralListView) v.findViewById(R.id.glv_channels);
        glv_channels.setOrientation(LinearLayoutManager.VERTICAL, -1, 0);
        glv_epgs = (GeneralListView) v.findViewById(R.id.glv_epgs);
        glv_epgs.setOrientation(LinearLayoutManager.VERTICAL, -1, 0);
        glv_dates = (GeneralListView) v.findViewById(R.id.glv_dates);
        glv_dates.setOrientation(LinearLayoutManager.VERTICAL, -1, 0);
        iv_current_sign = (ImageView) v.findViewById(R.id.iv_current_sign);
        // These localized strings are cached for the fillView callbacks and loaded again in
        // onLocalChange.
        _record = getResources().getString(R.string.fragment_channel_epg_list_epg_type_recorded_text);
        _live = getResources().getString(R.string.fragment_channel_epg_list_epg_type_living_text);
        _weeks = getResources().getStringArray(R.array.date_list_text_array);
        _fullWeeks = getResources().getStringArray(R.array.date_list_text_full_array);
        _months = getResources().getStringArray(R.array.epg_list_month_full_array);
        _dayUnit = getResources().getString(R.string.epg_list_item_title_day_unit_text);
        _liveManager = _appCtx.liveManager();
        _sgSettings = _appCtx.settings();
        _collectLiveManager = _appCtx.collectedChannels();
        _collectVodManager = _appCtx.collectedPrograms();

        // The listener ID persists across view recreations, so the -1 check prevents registering a
        // second listener; onDestroyView sets it back to -1.
        if (_onChannelsUpdatedListenerID == -1)
            _onChannelsUpdatedListenerID = _liveManager.addChannelsUpdatedListener(new IListener4<b00li.tv.Error, Boolean, Boolean, Boolean>() {
                @Override
                public void onListen(b00li.tv.Error error, Boolean loading, Boolean firstLoad, Boolean updated) {
                    // Loading passes and updates that changed nothing are ignored, so the lists
                    // are rebuilt once, after the final result.
                    if (loading || !updated) return;
                    Log.i("LiveManager", "channel update");
                    // Syncs every cached reference; result is true if the selected channel
                    // vanished or changed position.
                    boolean result = _syncChannelVars(null);
                    notifyChannelDataSourceChange(false);

                    // The selected channel is gone: the playing channel is cleared too and the
                    // last activated row loses its highlight, but only if that row is on screen.
                    if (_channelSel == null) {
                        _channelInfo = null;
                        if (glv_channels.isVisible(glv_channels.getLastActivateIndex()))
                            _colourItemTextColor(glv_channels.getItemView(glv_channels.getLastActivateIndex()), false);
                    } else {
                        Channel channel = _channelSel;
                        // Same position as before, so only the current-program caption of its row
                        // needs refreshing.
                        if (!result) {
                            RecordedProgram program = channel.currentProgram();
                            _updateChannelItemEPG(channel.getIndex(),
                                    program == null ? "" : program.getName());
                        } else {
                            // The channel moved: scroll it back into view about halfway down the
                            // list, keeping focus if the list had it.
                            if (!glv_channels.isVisible(channel.getIndex())) {
                                int center = glv_channels.getHeight() / 2;
                                glv_channels.setSelectFromTop(channel.getIndex(), center, glv_channels.isFocused());
                            }
                            // If the moved channel is also the playing one, the highlight moves
                            // from the old activated row to its new index.
                            if (_channelSel.equals(_channelInfo)) {
                                if (glv_channels.isVisible(glv_channels.getLastActivateIndex()))
                                    _colourItemTextColor(glv_channels.getItemView(glv_channels.getLastActivateIndex()), false);
                                _updateChannelInfoByPosition(channel.getIndex(), channel);
                            }
                        }
                        // Rebinds the program and date lists for the fresh channel while keeping
                        // the user's selected program.
                        _setEPGSourceAndKeepStatus(_channelSel);
                    }
                }
            });
        if (_onEPGUpdatedListenerID == -1)
            _onEPGUpdatedListenerID = _liveManager.addEPGUpdatedListener(new IListener4<b00li.tv.Error, Boolean, String, Boolean>() {
                @Override
                public void onListen(b00li.tv.Error error, Boolean loading, String channelID, Boolean changed) {
                    // Same filter as above, with "changed" playing the role of "updated".
                    if (loading || !changed) return;

                    // When nothing is selected yet, the channel at the list's last selected index
                    // is used, so the check below can still match the updated channel.
                    if (_channelSel == null) _channelSel = _liveManager.getChannel(glv_channels.getLastSelectIndex());
                    // Syncs only the references that belong to the channel whose EPG changed.
                    _syncChannelVars(channelID);
                    // EPG updates for channels that are not on display are ignored.
                    if (_channelSel != null && channelID.equals(_channelSel.getId())) {
                        Log.i("LiveManager", "epg update");
                        Channel channel = _liveManager.getChannel(channelID);
                        _setEPGSourceAndKeepStatus(channel);
                        glv_channels.notifyItemChanged(channel.getIndex());//更新item显示当前EPG
                    }
                }
            });
        Logger.log(Log.VERBOSE, "ChannelEPGFragment onCreateView excute");
        return v;
    }

    @Override
    public boolean isCurrentFocused() {
        return _isFocued;
    }

    /**
     * Left and right move focus one column at a time, and left from the channel list goes to the
     * activity's category navigation. A key that matches no case returns false so the caller can
     * handle it; right and left return whatever restoreSelectItemFocus reports.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (glv_channels.isCurrentFocused()) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                _activity.setNavCategoryFocus();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                return glv_epgs.restoreSelectItemFocus();
            }
        } else if (glv_epgs.isCurrentFocused()) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                return glv_dates.restoreSelectItemFocus();
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                return glv_channels.restoreSelectItemFocus();
            }
        } else if (glv_dates.isCurrentFocused()) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                return glv_epgs.restoreSelectItemFocus();
            }
        }

        return false;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler is set up here, before any code path can post or send to _handler.
        _initHandler();
        Logger.log(Log.VERBOSE, "ChannelEPGFragment onCreate excute this:" + this);
    }

    @Override
    public boolean onRestoreViewState(){
        // Before onCreateView the lists do not exist, so restoring focus reports false.
        if(glv_channels!=null)
            return glv_channels.restoreSelectItemFocus();
        else Logger.log(Log.VERBOSE, "ChannelEPGFragment onRestoreViewState excute this");
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public void setOnChannelItemClickListenr(OnChannelItemClickListener listener) {
        _onChannelItemClickListener = listener;
    }

    public void setOnEPGItemClickListener(OnEPGItemClickListener listener) {
        _onEPGItemClickListener = listener;
    }

    /**
     * Reloads the cached localized strings, then rebinds the date and program lists so their
     * fillView uses them. The channel list is not rebound; its text views are refreshed by
     * updateTextViewRecursion.
     */
    @Override
    public void onLocalChange() {
        super.onLocalChange();
        ViewUtil.updateTextViewRecursion(getView());
        _weeks = getResources().getStringArray(R.array.date_list_text_array);
        _fullWeeks = getResources().getStringArray(R.array.date_list_text_full_array);
        _months = getResources().getStringArray(R.array.epg_list_month_full_array);
        _dayUnit = getResources().getString(R.string.epg_list_item_title_day_unit_text);
        _record = getResources().getString(R.string.fragment_channel_epg_list_epg_type_recorded_text);
        _live = getResources().getString(R.string.fragment_channel_epg_list_epg_type_living_text);
        glv_dates.notifyDataChange();
        glv_epgs.notifyDataChange();
    }

    /**
     * Only the live/recorded flag changes; the restore targets stay as they were.
     */
    public void setPlayType(boolean showLive) {
        _living = showLive;
    }

    /**
     * Each play setter sets _living and clears the other restore target, so onActivityCreated sees
     * at most one of them.
     */
    public void setPlayChannel(Channel playChannel) {
        _living = true;
        this._restoreChannel = playChannel;
        this._restoreRecordedProgram = null;
    }

    public void setPlayRecord(RecordedProgram playRecord) {
        _living = false;
        this._restoreRecordedProgram = playRecord;
        this._restoreChannel = null;
    }

    /**
     * The focus request is posted rather than run at once, so it happens on a later handler turn.
     * _firstLoading is cleared inside that runnable even if no row view is found; a null channel
     * leaves the flag true.
     */
    private void _firstLoading(Channel channel) {
        if (channel != null) {//只有在返回的channel 还存在的情况下才会进入,否则保存的位置不能显示
            final Channel info = channel;
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    View view = glv_channels.getItemView(info.getIndex());
                    if (view != null) {
                        view.requestFocus();
                    }
                    _firstLoading = false;
                }
            });
        }
    }


    /**
     * With curProgram, the program and its date are activated. With newProgram, the program list
     * is rebound without positioning and newProgram's date is activated. If both are given, the
     * second pair of calls decides the final state.
     */
    public void _setChannelEPGDate(Channel channel, RecordedProgram curProgram, RecordedProgram newProgram) {
        if (curProgram != null) {
            _setEPGDataSource(channel, curProgram.getIndex(), -1, false, false);
            _setDateDataSource(channel, curProgram.getDateIndex(), -1, false);
        }
        if (newProgram != null) {
            _setEPGDataSource(channel, -1, -1, false, false);
            _setDateDataSource(channel, newProgram.getDateIndex(), -1, false);
        }
    }

    //返回true表示变化isChannelsChanged
    public boolean syncToCurrentPlay() {
        // Returns false while the view does not exist, when the fragment is not on an activity, or
        // when no channel can be found. Live play uses the saved _restoreChannelID; recorded play
        // uses _channelInfo. For example, last selected row 3 and channel index 8 gives true, and
        // row 8 is selected.
        if (glv_channels == null) return false;

        if (isAdded() && isOnActivity()) {
            Channel channel;
            boolean result = false;
            if (_living) {
                if (_restoreChannelID == null || _restoreChannelID.isEmpty()) return false;
                channel = _liveManager.getChannel(_restoreChannelID);
                //保存的栏目可能找不到
                if (channel == null) return false;
                result = glv_channels.getLastSelectIndex() != channel.getIndex();
                glv_channels.setSelection(channel.getIndex(), true);
            } else {
                if (_channelInfo == null) return false;
                channel = _liveManager.getChannel(_channelInfo.getId());
                if (channel == null) return false;
                result = glv_channels.getLastSelectIndex() != channel.getIndex();
                glv_channels.setSelection(channel.getIndex(), true);
            }
            // Removing first keeps a single pending fill, so this call replaces any fill scheduled
            // by the channel list's selection listener.
            _handler.removeMessages(FILL_GLV_EPG_LIST_DELAY);
            Message message = new Message();
            message.what = FILL_GLV_EPG_LIST_DELAY;
            message.obj = channel;
            _handler.sendMessageDelayed(message, 250);
            return result;
        } else return false;
    }

    /**
     * The ID and name are saved for restoring after the view is recreated. If the fragment is not
     * added, the UI work is left to onActivityCreated through _pendingChannel.
     */
    public void onPlayChannel(Channel channel) {
        if (glv_channels == null && channel == null) return;
        _living = true;
        _restoreChannelID = channel.getId();
        _restoreChannelName = channel.getName();
        _channelInfo = channel;

        if (isAdded())
            _onPlayChannelUI(channel);
        else _pendingChannel = channel;
    }

    /**
     * A detached copy of the recording is kept for restoring and for the check in _handMessage.
     * When the recording's channel object is not the playing one, the channel is found again and
     * all lists reload; otherwise only the program list moves its activation.
     */
    public void onPlayRecorded(RecordedProgram program) {
        if (glv_epgs == null && program == null) return;
        _living = false;

        Channel channel = program.getChannel();
        _recordedProgram = new RecordedProgram(program).disAssociate();
        // This is a reference comparison, not equals, so a fresh object for the same channel also
        // takes the reload path.
        if (channel != _channelInfo) {
            channel = _liveManager.findChannel(channel.getId(), channel.getName());//更新channel
            if (isAdded())
                _reloadChannelInfoAndEPGData(channel, program);
            else {
                _pendingChannel = channel;
                _pendingRecordedProgram = program;
            }
        } else {
            if (isAdded())
                _reloadChannelInfoAndEPGData(null, program);
            else {
                // A null pending channel makes onActivityCreated pass null, which takes the
                // program-only branch of _reloadChannelInfoAndEPGData.
                _pendingChannel = null;
                _pendingRecordedProgram = program;
            }
        }
    }

    //只负责UI切换和显示
    private void _onPlayChannelUI(final Channel channel) {

        // All UI work runs in a posted runnable, while _pendingChannel is cleared at once at the
        // end of this method, before the runnable runs.
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (!glv_channels.isVisible(channel.getIndex())) {
                    glv_channels.setSelection(channel.getIndex(), glv_channels.isFocused());
                }

                // If this channel is already the activated row, nothing is rebuilt, and only the
                // first-load focus step below can still run.
                if (glv_channels.getLastActivateIndex() != channel.getIndex()) {
                    if (glv_channels.getLastActivateIndex() != -1)
                        _colourItemTextColor(glv_channels.getItemView(glv_channels.getLastActivateIndex()), false);

                    // Asks LiveManager to load the EPG when the channel reports it needs one; the
                    // EPG listener rebuilds the lists when that data arrives.
                    if (channel.requireUpdateEPG())
                        _liveManager.loadChannelEPG(channel.getIndex());

                    RecordedProgram curProgram = channel.currentProgram();
                    boolean dateFocused = false;
                    boolean epgFocused = false;
                    // When the EPG panel is open, the column that had focus gets it back after the
                    // rebuild; if the date list had it, the program list is told not to take
                    // focus.
                    if (_activity.isChannelEPGShown()) {
                        epgFocused = glv_epgs.isCurrentFocused();
                        dateFocused = glv_dates.isCurrentFocused();
                        if (dateFocused) epgFocused = false;
                    } else {
                        if (!glv_channels.isVisible(channel.getIndex()))
                            glv_channels.setSelection(channel.getIndex(), false);//没有展开EPG时,Channel list 都无法获得焦点,需要设置focus
                        _activity.setCurrentFocusView(glv_channels.getItemView(channel.getIndex()));
                    }

                    // The current program (or -1 when there is none) becomes both the selected and
                    // the activated row of the program list, and its date the activated date.
                    _setEPGDataSource(channel, curProgram == null ? -1 : curProgram.getIndex(), -1, epgFocused, false);
                    _setDateDataSource(channel, curProgram == null ? -1 : curProgram.getDateIndex(), -1, dateFocused);

                    _colourItemTextColor(glv_channels.getItemView(channel.getIndex()), true);
                    // Sets the activated index without moving focus, so fillView and later
                    // unhighlighting treat this row as the playing channel.
                    glv_channels.setLastActivateIndex(channel.getIndex(), false);
                    _activity.selectionNavCategory(channel);
                }

                if (_firstLoading)
                    _firstLoading(channel);
            }
        });
        _pendingChannel = null;
    }


    /**
     * Puts the category's first channel at the top of the channel list without focusing it;
     * nothing happens until the list has its adapter.
     */
    public void selectCatetgory(ChannelCategory category) {
        if (category != null && glv_channels != null && glv_channels.isInitialize())
            glv_channels.setSelectFromTop(category.getChannelStartIndex(), 0, false);
    }

    public void notifyChannelDataSourceChange(boolean isHasFocus) {
        glv_channels.notifyDataChange(isHasFocus);
    }

    /**
     * Rebuilds the program and date lists after a data update while keeping what the user had
     * selected. The selected program row's tag, a detached copy, is looked up in the new channel
     * by ID, or by time and name when the ID is null or empty; without a visible selected row the
     * current program is used. Which list gets the selection and the focus depends on the column
     * that has focus.
     */
    public void _setEPGSourceAndKeepStatus(final Channel channel) {
        RecordedProgram restoreEPG = null;
        if (glv_epgs.isVisible(glv_epgs.getLastSelectIndex())) {
            View itemView = glv_epgs.getItemView(glv_epgs.getLastSelectIndex());
            if (itemView != null) {
                restoreEPG = (RecordedProgram) itemView.getTag();
            }
        }

        RecordedProgram curEPG = null;
        if (restoreEPG != null) {
            if (restoreEPG.getId() != null && !"".equals(restoreEPG.getId()))
                curEPG = channel.getProgram(restoreEPG.getId());
            else
                curEPG = channel.findProgram(restoreEPG.getProgramTime(), restoreEPG.getName());
        } else curEPG = channel.currentProgram();

        int cPIndex = -1, cDIndex = -1;
        if (curEPG != null) {
            cPIndex = curEPG.getIndex();
            cDIndex = curEPG.getDateIndex();
        }
        // Program list focused: its selection returns to the same program with focus, and the date
        // list marks and selects that program's date.
        if (glv_epgs.isCurrentFocused()) {
            _setEPGDataSource(channel, -1, cPIndex, true, false);
            _setDateDataSource(channel, cDIndex, cDIndex, false);
        } else {
            // Date list focused: the date selection stays at its current index and keeps focus.
            // setNotifing(true) stays set until the program list's selection listener clears it.
            if (glv_dates.isCurrentFocused()) {
                glv_dates.setNotifing(true);
                int sCPIndex = glv_dates.getLastSelectIndex();
                _setEPGDataSource(channel, -1, cPIndex, false, false);
                _setDateDataSource(channel, -1, sCPIndex, true);
            } else {
                _setEPGDataSource(channel, -1, cPIndex, false, false);
                _setDateDataSource(channel, cDIndex, cDIndex, false);
            }
        }

        // Only the playing channel has an activated program. If the old activated program was
        // current, the same program is found in the fresh data; otherwise the activation moves to
        // the channel's current program. With nothing found it falls back to the current program
        // again.
        if (channel.equals(_channelInfo)) {
            RecordedProgram lastEPG = _channelInfo.getProgram(glv_epgs.getLastActivateIndex());
            if (lastEPG != null) {
                if (lastEPG.current()) {
                    if (lastEPG != null && !"".equals(lastEPG.getId()))
                        lastEPG = channel.getProgram(lastEPG.getId());
                    else
                        lastEPG = channel.findProgram(lastEPG.getProgramTime(), lastEPG.getName());
                } else {
                    lastEPG = channel.currentProgram();
                }
            }
            if (lastEPG == null) lastEPG = channel.currentProgram();
            if (lastEPG != null) glv_epgs.setLastActivateIndex(lastEPG.getIndex(), false);
            if (lastEPG != null) glv_dates.setLastActivateIndex(lastEPG.getDateIndex(), false);
        }
    }


    /**
     * cIndex is a program index that is selected and activated, sIndex is one that is only
     * selected, and -1 skips either. Both positions are placed halfway down the list. The first
     * call installs the adapter and all listeners; later calls just notify, because the adapter
     * reads _channelSel at bind time. findWithScroll delays positioning until the list reports
     * that the notify has finished.
     */
    public void _setEPGDataSource(final Channel channel, final int cIndex, final int sIndex, final boolean focus, boolean findWithScroll) {
        // Must be assigned before notifyDataChange, because getCount, getItem and fillView all
        // read _channelSel.
        _channelSel = channel;

        glv_epgs.setItemNormalTextColor(R.color.fragment_cem_epg_list_item_record_tv_text_color);
        glv_epgs.setItemActivateTextColor(R.color.fragment_cem_epg_list_item_activate_tv_text_color);

        // Only the first call reaches here; on it positioning can only happen once the initial
        // data set has been bound, so it is done in the finish listener.
        if (!glv_epgs.isInitialize()) {

            glv_epgs.setOnNotifyDataSetChangedFinishListener(new GeneralListView.RecyclerViewNotifyDataSetChangedListener() {

                @Override
                public void onNotifyDataFinish(boolean isChildListHasFocus) {
                    // Indexes past the item count are skipped, so a stale index from older data
                    // does nothing instead of positioning out of range.
                    if (cIndex != -1 && cIndex < glv_epgs.items()) {
                        glv_epgs.setSelectFromTop(cIndex, glv_epgs.getHeight() / 2, focus);
                        glv_epgs.setLastActivateIndex(cIndex, focus);
                    }
                    if (sIndex != -1 && sIndex < glv_epgs.items()) {
                        glv_epgs.setSelectFromTop(sIndex, glv_epgs.getHeight() / 2, focus);
                    }

                }
            });

            // Two row layouts: a normal program row, and a title row used for entries whose
            // seperator() is true (date headers, as fillView shows).
            glv_epgs.setViewAndData(R.layout.epg_list_item_layout, R.layout.epg_title_item_layout, new GeneralListView.IDataList() {
                @Override
                public int getCount() {
                    return _channelSel.getProgramCount();
                }

                @Override
                public Object getItem(int position) {
                    return _channelSel.getProgram(position);
                }

                @Override
                public void fillView(View item, int position, int itemType) {
                    ViewGroup vItem = (ViewGroup) item;
                    RecordedProgram program = _channelSel.getProgram(position);
                    // A position with no program leaves the recycled row as it was, with no tag
                    // set.
                    if (program == null) return;

                    if (itemType == GeneralListView.ItemType.ITEM_TYPE_NORMAL.ordinal()) {
                        ImageView iv_living = (ImageView) vItem.findViewById(R.id.iv_living);
                        iv_living.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        TextView tv_time = (TextView) vItem.findViewById(R.id.tv_time);
                        TextView tv_title = (TextView) vItem.findViewById(R.id.tv_title);
                        TextView tv_type = (TextView) vItem.findViewById(R.id.tv_type);
                        ImageView iv_collect = (ImageView) vItem.findViewById(R.id.iv_collect);
                        ImageView iv_schedule = (ImageView) vItem.findViewById(R.id.iv_schedule);

                        // The time text is built by getProgramTimeStr from the program's hour and
                        // minute, joined by a colon.
                        if (tv_time != null)
                            tv_time.setText(getProgramTimeStr(program));

                        if (tv_title != null)
                            tv_title.setText(program.getName());

                        if (tv_type != null) {
                            // A current program gets the live label, starts the row's frame
                            // animation and uses the living-title max width; a recorded one gets
                            // the record label and the normal width; any other shows neither label
                            // nor animation.
                            if (program.current()) {
                                tv_type.setVisibility(View.VISIBLE);
                                tv_type.setText(_live);


                                iv_living.setVisibility(View.VISIBLE);
                                AnimationDrawable frameAnimation = (AnimationDrawable) iv_living.getDrawable();
                                if (frameAnimation != null)
                                    frameAnimation.start();
                                tv_title.setMaxWidth((int) getResources().getDimension(R.dimen.fragment_cem_epg_list_item_living_title_max_width));
                            } else if (program.recorded()) {
                                tv_type.setVisibility(View.VISIBLE);
                                tv_type.setText(_record);
                                iv_living.setVisibility(View.GONE);
                                tv_title.setMaxWidth((int) getResources().getDimension(R.dimen.fragment_cem_epg_list_item_title_normal_max_width));
                            } else {
                                tv_type.setVisibility(View.GONE);
                                iv_living.setVisibility(View.GONE);
                                tv_title.setMaxWidth((int) getResources().getDimension(R.dimen.fragment_cem_epg_list_item_title_normal_max_width));
                            }
                        }

                        //设置epg列表item文本颜色
                        if (position == glv_epgs.getLastActivateIndex() && _channelInfo.equals(_channelSel))
                            _colourEPGItemTextColor(item, true);
                        else _colourEPGItemTextColor(item, false);

                        // INVISIBLE rather than GONE keeps the icon's space, so rows with and
                        // without a favorite or reservation line up.
                        if (_collectVodManager.getFavorProgram(program.getId()) != null)
                            iv_collect.setVisibility(View.VISIBLE);
                        else iv_collect.setVisibility(View.INVISIBLE);
                        if (_collectVodManager.findReservedProgram(program.getChannelId(), program.getChannelName(), program.getName(), program.getProgramTime()) != null)
                            iv_schedule.setVisibility(View.VISIBLE);
                        else iv_schedule.setVisibility(View.INVISIBLE);

                    } else {
                        // Title rows show the full weekday, the full month name and the day number
                        // with the unit; getDayInWeek and getMonth are used directly as indexes
                        // into the cached arrays.
                        TextView tv_date = (TextView) vItem.findViewById(R.id.tv_date);
                        EPGDate epgDate = program.getChannel().getEPGDate(program.getDateIndex());
                        tv_date.setText(_fullWeeks[epgDate.getDayInWeek()] + ", " + _months[epgDate.getMonth()] + " " + epgDate.getDate() + _dayUnit);
                    }
                    // The detached copy in the tag is how the click handler and
                    // _setEPGSourceAndKeepStatus find out which program a recycled row shows.
                    item.setTag(new RecordedProgram(program).disAssociate());
                }

                private String getProgramTimeStr(RecordedProgram program) {
                    return ViewUtil.toTextN(program.getHour(), 2) + ":" + ViewUtil.toTextN(program.getMin(), 2);
                }
            }, new GeneralListView.IMultipleItemType() {
                @Override
                public int getItemType(int position) {
                    // The same seperator() flag decides the row type, so title rows get the title
                    // layout.
                    return _channelSel.getProgram(position).seperator() ?
                            GeneralListView.ItemType.ITEM_TYPE_TITLE.ordinal() :
                            GeneralListView.ItemType.ITEM_TYPE_NORMAL.ordinal();
                }
            });

            // The row's tag is found again in the current _channelSel by time and name. Current
            // program: the channel callback plays the live channel. Future program: a toast, and
            // false is returned. Otherwise the EPG callback plays the recording. If nothing is
            // found the click is consumed with no action.
            glv_epgs.setOnItemClickListener(new GeneralListView.RecyclerViewItemClickListener() {
                @Override
                public boolean recyclerViewItemClicked(View item, int position) {
                    if (item == null) return false;

                    RecordedProgram programRef = (RecordedProgram) item.getTag();
                    final RecordedProgram program = _channelSel.findProgram(programRef.getProgramTime(), programRef.getName());
                    if (program == null) return true;
                    if (program.current()) {
                        if (_onChannelItemClickListener != null)
                            _onChannelItemClickListener.onItemClick(_channelSel);
                    } else if (program.future()) {
                        _appCtx.toast(R.string.fragment_channel_epg_list_vod_not_create, false);
                        return false;
                    } else {
                        if (_onEPGItemClickListener != null)
                            _onEPGItemClickListener.onItemClick(program);
                    }
                    return true;
                }
            });

            // Selected titles get setSelected(true), and the date list follows the selected
            // program by selecting and activating its date without focus. This is also the place
            // that ends the setNotifing(true) state set in _setEPGSourceAndKeepStatus.
            glv_epgs.setOnItemSelectedListener(new GeneralListView.RecyclerViewItemSelectedListener() {
                @Override
                public void recyclerViewItemSelected(View item, boolean isSelected, int position) {
                    TextView tv_title = (TextView) item.findViewById(R.id.tv_title);
                    if (isSelected)
                        tv_title.setSelected(true);
                    else tv_title.setSelected(false);

                    if (isSelected) {
                        RecordedProgram program = _channelSel.getProgram(position);
                        if (program != null) {
                            _recordedSel = program;
                            glv_dates.setSelectFromTop(program.getDateIndex(), glv_dates.getHeight() / 2, false);
                            glv_dates.setLastActivateIndex(program.getDateIndex(), false);
                        }
                        if (glv_dates != null) glv_dates.setNotifing(false);
                    }
                }
            });

            // Long press on a recorded program toggles its favorite entry, and on a future program
            // toggles its reservation, updating the row icon at once; any other program is
            // ignored.
            glv_epgs.setOnItemLongClickListener(new GeneralListView.RecyclerViewItemLongClickListener() {
                @Override
                public void recyclerviewItemLongClick(View item, int position) {
                    ImageView iv_collect = (ImageView) item.findViewById(R.id.iv_collect);
                    ImageView iv_schedule = (ImageView) item.findViewById(R.id.iv_schedule);
                    RecordedProgram program = _channelSel.getProgram(position);
                    if (program == null) return;
                    if (program.recorded()) {
                        FavoriteProgram program1 = _collectVodManager.getFavorProgram(program.getId());
                        if (program1 != null) {
                            iv_collect.setVisibility(View.GONE);
                            _collectVodManager.removeFavorProgram(program1.getIndex());
                            _appCtx.toast(R.string.fragment_channel_item_collect_cancel, false);
                        } else {
                            iv_collect.setVisibility(View.VISIBLE);
                            _collectVodManager.addFavorProgram(program.getId(), program.getName(), program.getChannelId(), program.getChannelName(), program.getProgramTime());
                            _appCtx.toast(R.string.fragment_channel_item_collect_success, false);
                        }
                    } else if (program.future()) {
                        FavoriteProgram reserved = _collectVodManager.findReservedProgram(program.getChannelId(), program.getChannelName(), program.getName(), program.getProgramTime());
                        if (reserved != null) {
                            iv_schedule.setVisibility(View.INVISIBLE);
                            _collectVodManager.removeReservedProgram(reserved.getIndex());
                        } else {
                            iv_schedule.setVisibility(View.VISIBLE);
                            _collectVodManager.addReservedProgram(program.getName(), program.getChannelId(), program.getChannelName(), program.getProgramTime());
                        }
                    }
                }
            });
        } else {
            // The list already has an adapter, so only a rebind is needed; _channelSel was
            // switched above.
            glv_epgs.notifyDataChange();

            // Positioning is delayed until the rebind ends, and the new listener replaces the
            // earlier one.
            if (findWithScroll)
                glv_epgs.setOnNotifyDataSetChangedFinishListener(new GeneralListView.RecyclerViewNotifyDataSetChangedListener() {
                    @Override
                    public void onNotifyDataFinish(boolean isChildListHasFocus) {
                        if (cIndex != -1 && cIndex < glv_epgs.items()) {
                            glv_epgs.setSelectFromTop(cIndex, glv_epgs.getHeight() / 2, focus);
                            glv_epgs.setLastActivateIndex(cIndex, focus);
                        }
                        if (sIndex != -1 && sIndex < glv_epgs.items()) {
                            glv_epgs.setSelectFromTop(sIndex, glv_epgs.getHeight() / 2, focus);
                        }
                    }
                });
            else {
                // Positions are applied right away, and the finish listener is then cleared so one
                // installed by an earlier call cannot apply its captured indexes on a later
                // notify.
                if (cIndex != -1 && cIndex < channel.getProgramCount()) {
                    glv_epgs.setSelectFromTop(cIndex, glv_epgs.getHeight() / 2, focus);
                    glv_epgs.setLastActivateIndex(cIndex, focus);
                }
                if (sIndex != -1 && sIndex < glv_epgs.items()) {
                    glv_epgs.setSelectFromTop(sIndex, glv_epgs.getHeight() / 2, focus);
                }
                glv_epgs.setOnNotifyDataSetChangedFinishListener(null);
            }


        }

    }

    /**
     * Same pattern as _setEPGDataSource for the date list: the first call installs the adapter and
     * listeners, later calls notify and position at once. Items are the EPG dates of _channelSel;
     * cIndex is selected and activated, sIndex only selected, fFcoused gives focus.
     */
    public void _setDateDataSource(final Channel channel, final int cIndex, final int sIndex, final boolean fFcoused) {
        // Set before notifying, because every date adapter callback reads _channelSel.
        _channelSel = channel;

        if (!glv_dates.isInitialize()) {
            glv_dates.setOnNotifyDataSetChangedFinishListener(new GeneralListView.RecyclerViewNotifyDataSetChangedListener() {

                @Override
                public void onNotifyDataFinish(boolean isChildListHasFocus) {
                    // The first data load positions here, once the list has finished binding.
                    if (cIndex != -1 && cIndex < glv_dates.items()) {
                        glv_dates.setSelectFromTop(cIndex, glv_dates.getHeight() / 2, fFcoused);
                        glv_dates.setLastActivateIndex(cIndex, fFcoused);
                    }
                    if (sIndex != -1 && sIndex < glv_dates.items()) {
                        glv_dates.setSelectFromTop(sIndex, glv_dates.getHeight() / 2, fFcoused);
                    }
                }
            });
            glv_dates.setItemNormalTextColor(R.color.fragment_cem_date_list_item_tv_text_color);
            glv_dates.setItemActivateTextColor(R.color.fragment_cem_epg_list_item_activate_tv_text_color);
            glv_dates.setViewAndData(R.layout.date_list_item_layout, new GeneralListView.IDataList() {
                @Override
                public int getCount() {
                    return _channelSel.getEPGDateCount();
                }

                @Override
                public Object getItem(int position) {
                    return _channelSel.getEPGDate(position);
                }

                @Override
                public void fillView(View item, int index, int itemType) {
                    ViewGroup vItem = (ViewGroup) item;
                    EPGDate epgDate = _channelSel.getEPGDate(index);
                    if (epgDate == null) return;
                    TextView tv_week = (TextView) vItem.findViewById(R.id.tv_week);
                    TextView tv_date = (TextView) vItem.findViewById(R.id.tv_date);

                    // Short weekday from _weeks. getMonth serves as a zero-based index into
                    // _months, so getDateStr adds one for the numeric month-day text.
                    if (tv_week != null)
                        tv_week.setText(_weeks[epgDate.getDayInWeek()]);
                    if (tv_date != null)
                        tv_date.setText(getDateStr(epgDate));

                    // Only the activated date gets the highlight colour; every other row is reset,
                    // because rows are recycled.
                    if (index == glv_dates.getLastActivateIndex())
                        _colourDateItemTextColor(item, true);
                    else _colourDateItemTextColor(item, false);

                    // A detached copy of the date is stored on the row.
                    item.setTag(new EPGDate(epgDate).disAssociate());
                }


                private String getDateStr(EPGDate date) {
                    return ViewUtil.toTextN(date.getMonth() + 1, 2) + "-" + ViewUtil.toTextN(date.getDate(), 2);
                }
            });

            // Jumps the program list to the first program of the clicked date without moving
            // focus. The entry at getStartProgramIdx is a title row when seperator() is true, so
            // the next program is taken; if there is none the click returns false.
            glv_dates.setOnItemClickListener(new GeneralListView.RecyclerViewItemClickListener() {
                @Override
                public boolean recyclerViewItemClicked(View item, int position) {
                    if (item == null) return false;
                    EPGDate epgDate = _channelSel.getEPGDate(position);
                    if (epgDate != null) {
                        RecordedProgram program = _channelSel.getProgram(epgDate.getStartProgramIdx());
                        if (program.seperator())
                            program = program.getNext();
                        if (program == null) return false;
                        glv_epgs.setSelectFromTop(program.getIndex(), item.getHeight(), false);
                    }
                    return true;
                }
            });

            // Selection changes recolour the row, so the activated date stays highlighted while
            // focus moves over other rows.
            glv_dates.setOnItemSelectedListener(new GeneralListView.RecyclerViewItemSelectedListener() {
                @Override
                public void recyclerViewItemSelected(View item, boolean selected, int position) {
                    if (position == glv_dates.getLastActivateIndex())
                        _colourDateItemTextColor(item, true);
                    else _colourDateItemTextColor(item, false);
                }
            });

        } else {
            // Rebinds, then positions at once; the first-call listener is cleared below so it
            // cannot apply its old indexes on later notifies.
            glv_dates.notifyDataChange();
            if (cIndex != -1 && cIndex < channel.getProgramCount()) {
                glv_dates.setSelectFromTop(cIndex, glv_dates.getHeight() / 2, fFcoused);
                glv_dates.setLastActivateIndex(cIndex, fFcoused);
            }
            if (sIndex != -1 && sIndex < glv_dates.items()) {
                glv_dates.setSelectFromTop(sIndex, glv_dates.getHeight() / 2, fFcoused);
            }
            glv_dates.setOnNotifyDataSetChangedFinishListener(null);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // The channel list's adapter and listeners are installed first; the restore and pending
        // steps below need them.
        super.onActivityCreated(savedInstanceState);
        _initView();

        // On the first load nothing is restored, and focus comes from the first-load step in
        // _onPlayChannelUI. Later loads restore from the explicit restore target that matches
        // _living when one is set, and otherwise from the ID, name and program saved in
        // onDestroyView.
        if (!_firstLoading) {
            if ((_restoreChannel == null && _restoreRecordedProgram == null)) {
                if (_restoreChannelID != null)
                    _restoreViewStatus(_restoreChannelID, _restoreChannelName, _recordedProgram == null ? null : _recordedProgram.getId());
            } else {
                if (_living) {
                    if (_restoreChannel != null)
                        _restoreViewStatus(_restoreChannel.getId(), _restoreChannel.getName(), null);
                    else
                        _restoreViewStatus(_restoreChannelID, _restoreChannelName, _recordedProgram == null ? null : _recordedProgram.getId());
                } else if (_restoreRecordedProgram != null) {
                    _restoreViewStatus(_restoreRecordedProgram.getChannelId(), _restoreRecordedProgram.getChannelName(), _restoreRecordedProgram.getId());
                } else
                    _restoreViewStatus(_restoreChannelID, _restoreChannelName, _recordedProgram == null ? null : _recordedProgram.getId());
            }
        }


        // A pending recording outranks a pending channel. The recording path clears only
        // _pendingRecordedProgram; the channel path is cleared inside _onPlayChannelUI.
        if (_pendingRecordedProgram != null) {
            _reloadChannelInfoAndEPGData(_pendingChannel, _pendingRecordedProgram);
            _pendingRecordedProgram = null;
        } else if (_pendingChannel != null)
            _onPlayChannelUI(_pendingChannel);

        Logger.log(Log.VERBOSE, "ChannelEPGFragment onActivityCreated excute");
    }

    @Override
    public void onDestroyView() {
        // Removing the listeners stops LiveManager callbacks from reaching views that are
        // destroyed; setting the IDs to -1 lets the next onCreateView register them again.
        super.onDestroyView();
        if (_liveManager != null && _onChannelsUpdatedListenerID != -1) {
            _liveManager.removeChannelsUpdatedListener(_onChannelsUpdatedListenerID);
            _onChannelsUpdatedListenerID = -1;
        }

        if (_liveManager != null && _onEPGUpdatedListenerID != -1) {
            _liveManager.removeEPGUpdateListener(_onEPGUpdatedListenerID);
            _onEPGUpdatedListenerID = -1;
        }

        // The activated channel and its activated program are saved for onActivityCreated to
        // restore; the program is stored as a detached copy.
        Channel channel = _liveManager.getChannel(glv_channels.getLastActivateIndex());
        if (channel != null) {
            _restoreChannelID = channel.getId();
            _restoreChannelName = channel.getName();
            _recordedProgram = channel.getProgram(glv_epgs.getLastActivateIndex());
            if (_recordedProgram != null) {
                _recordedProgram = new RecordedProgram(_recordedProgram);
                _recordedProgram = _recordedProgram.disAssociate();
            }
        }
        Logger.log(Log.VERBOSE, "ChannelEPGFragment onDestroyView excute");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.log(Log.VERBOSE, "ChannelEPGFragment onDetach excute");
        // Reset here so isCurrentFocused reports false after the fragment is detached.
        _isFocued = false;
    }


    @Override
    public boolean onFirstFocus() {
        // Focus prefers the activated channel row, then the selected one, and uses a row only if
        // it is on screen; otherwise the superclass decides.
        View activateItem = null;
        if (glv_channels.getLastActivateIndex() != -1 && glv_channels.isVisible(glv_channels.getLastActivateIndex()))
            activateItem = glv_channels.getItemView(glv_channels.getLastActivateIndex());
        if (activateItem == null && glv_channels.getLastSelectIndex() != -1 && glv_channels.isVisible(glv_channels.getLastSelectIndex()))
            activateItem = glv_channels.getItemView(glv_channels.getLastSelectIndex());

        _isFocued = true;

        if (activateItem != null)
            return activateItem.requestFocus();

        return super.onFirstFocus();
    }

    /**
     * Runs the delayed fill scheduled by channel selection or syncToCurrentPlay. dateFocused is
     * false in this method, so no list takes focus. Live play on the playing channel activates its
     * current program; live play on another channel only selects it. Recorded play activates the
     * recording when it belongs to this channel, and otherwise only selects the current program.
     */
    @Override
    protected void _handMessage(Message msg) {
        switch (msg.what) {
            case FILL_GLV_EPG_LIST_DELAY:

                Channel channel = (Channel) msg.obj;
                if (channel == null) return;

                // Starts an EPG load when needed; the EPG listener redraws once the data arrives,
                // and this fill shows what exists now.
                if (channel.requireUpdateEPG())
                    _liveManager.loadChannelEPG(channel.getIndex());
                boolean dateFocused = false;
                if (_living) {
                    RecordedProgram curProgram = channel.currentProgram();
                    int pIndex = -1, dIndex = -1;
                    if (curProgram != null) {
                        pIndex = curProgram.getIndex();
                        dIndex = curProgram.getDateIndex();
                    }
                    if (channel.equals(_channelInfo)) {
                        _setEPGDataSource(channel, pIndex, -1, dateFocused, false);
                        _setDateDataSource(channel, dIndex, -1, dateFocused);
                    } else {
                        _setEPGDataSource(channel, -1, pIndex, dateFocused, false);
                        _setDateDataSource(channel, -1, dIndex, dateFocused);
                    }
                } else if (_recordedProgram != null && _recordedProgram.getChannelId().equals(channel.getId())) {
                    _setEPGDataSource(channel, _recordedProgram.getIndex(), -1, dateFocused, false);
                    _setDateDataSource(channel, _recordedProgram.getDateIndex(), -1, dateFocused);
                } else {
                    RecordedProgram curProgram = channel.currentProgram();
                    int pIndex = -1, dIndex = -1;
                    if (curProgram != null) {
                        pIndex = curProgram.getIndex();
                        dIndex = curProgram.getDateIndex();
                    }
                    _setEPGDataSource(channel, -1, pIndex, dateFocused, false);
                    _setDateDataSource(channel, -1, dIndex, dateFocused);
                }
                break;
        }
    }


    /**
     * When a channel is given and differs from the activated row (which must be set), the playing
     * channel switches and all three lists are rebuilt. Otherwise only the program list scrolls to
     * and activates program, so program must be non-null on that path. Example: activated row 2
     * and a recording on channel 6 take the first path; a null channel, or activated row -1, takes
     * the second.
     */
    private void _reloadChannelInfoAndEPGData(Channel channel, RecordedProgram program) {
        if (channel != null && glv_channels != null && glv_channels.getLastActivateIndex() != -1 && glv_channels.getLastActivateIndex() != channel.getIndex()) {
            _colourItemTextColor(glv_channels.getItemView(glv_channels.getLastActivateIndex()), false);

            if (channel.requireUpdateEPG())
                _liveManager.loadChannelEPG(channel.getIndex());
            _channelInfo = channel;

            // Without a program the current one is used; it is both selected and activated, and
            // the program list positions only after its rebind finishes, because findWithScroll is
            // true.
            if (program == null) program = channel.currentProgram();
            int cDIndex = -1, cPIndex = -1;
            if (program != null) {
                cPIndex = program.getIndex();
                cDIndex = program.getDateIndex();
            }

            int sCPIndex = -1, sCDIndex = -1;
            if (program != null) {
                sCPIndex = program.getIndex();
                sCDIndex = program.getDateIndex();
            }

            _setEPGDataSource(channel, cPIndex, sCPIndex, false, true);
            _setDateDataSource(channel, cDIndex, sCDIndex, false);
            // Scrolling first lets getItemView find the row so it can be highlighted.
            if (!glv_channels.isVisible(channel.getIndex()))
                glv_channels.scrollToPosition(channel.getIndex());
            _colourItemTextColor(glv_channels.getItemView(channel.getIndex()), true);
            _activity.selectionNavCategory(channel);
            // Both the selected and the activated index move to this row, so channel-list focus
            // and highlight agree.
            glv_channels.setSelectIndex(channel.getIndex());
            glv_channels.setLastActivateIndex(channel.getIndex(), false);
        } else if (glv_epgs.getLastActivateIndex() != program.getIndex()) {
            glv_epgs.scrollToPosition(program.getIndex());
            glv_epgs.setLastActivateIndex(program.getIndex(), false);
        }
    }

    //在点击位置更新,否则调用notifydatachange方法也会进入
    private void _updateChannelInfoByPosition(int position, Channel channel) {
        // Sets the playing channel and highlights its row, activating it with focus, unlike the
        // other activation calls here.
        if (glv_channels == null) return;
        _channelInfo = channel;
        _colourItemTextColor(glv_channels.getItemView(position), true);
        glv_channels.setLastActivateIndex(position, true);
    }

    /**
     * Scrolling first gives getItemView a chance to return the row; if it still has no view, the
     * caption is left alone.
     */
    private void _updateChannelItemEPG(int position, String epg) {
        if (!glv_channels.isVisible(position))
            glv_channels.scrollToPosition(position);

        View item = glv_channels.getItemView(position);
        if (item == null) return;


        CustomTextView tv_current_epg = (CustomTextView) item.findViewById(R.id.tv_current_epg);
        if (epg != null)
            tv_current_epg.setText(epg);
        else
            tv_current_epg.setText("");
    }

    /**
     * The channel is found by ID and name; if it is gone, nothing is restored. The saved program
     * is used when its ID is still found, otherwise the current program; neither list takes focus.
     */
    private void _restoreViewStatus(String channelId, String channelName, String programID) {
        Channel channel = _liveManager.findChannel(channelId, channelName);
        if (channel == null) return;

        glv_channels.setLastActivateIndex(channel.getIndex(), false);
        RecordedProgram curProgram = channel.currentProgram();

        int cEPGDayIndex = -1, cProgramIndex = -1;

        RecordedProgram clickProgram = null;
        if (programID != null && (clickProgram = channel.getProgram(programID)) != null) {
            cProgramIndex = clickProgram.getIndex();
            cEPGDayIndex = clickProgram.getDateIndex();
        }

        if (cProgramIndex == -1 && curProgram != null) {
            cProgramIndex = curProgram.getIndex();
            cEPGDayIndex = curProgram.getDateIndex();
        }
        _setEPGDataSource(channel, cProgramIndex, -1, false, false);
        _setDateDataSource(channel, cEPGDayIndex, -1, false);
    }


    private void _initView() {
        if (glv_channels != null) {
            // An empty finish listener replaces any earlier one on the channel list.
            glv_channels.setOnNotifyDataSetChangedFinishListener(new GeneralListView.RecyclerViewNotifyDataSetChangedListener() {
                @Override
                public void onNotifyDataFinish(boolean isChildListHasFocus) {
                }
            });

            int width = getResources().getDimensionPixelSize(R.dimen.fragment_cem_channel_list_item_thumb_width);
            int height = getResources().getDimensionPixelSize(R.dimen.fragment_cem_channel_list_item_thumb_height);
            // Logos are loaded at the size of the channel row's thumbnail dimensions.
            final ImageSize logoSize = new ImageSize(width, height);
            glv_channels.setViewAndData(R.layout.channel_list_item_layout, new GeneralListView.IDataList() {
                @Override
                public int getCount() {
                    return _liveManager.getChannelCount();
                }

                @Override
                public Object getItem(int position) {
                    return _liveManager.getChannel(position);
                }

                @Override
                public void fillView(final View item, final int index, int itemType) {
                    ViewGroup vItem = (ViewGroup) item;
                    final Channel channel = _liveManager.getChannel(index);
                    if (channel == null) return;
                    TextView tv_no = (TextView) vItem.findViewById(R.id.tv_no);
                    ImageView iv_free = (ImageView) vItem.findViewById(R.id.iv_free);
                    ImageView iv_channel_logo = (ImageView) vItem.findViewById(R.id.iv_channel_logo);
                    TextView tv_title = (TextView) vItem.findViewById(R.id.tv_title);
                    ImageView iv_collect = (ImageView) vItem.findViewById(R.id.iv_collect);
                    CustomTextView tv_current_epg = (CustomTextView) vItem.findViewById(R.id.tv_current_epg);

                    // The number shown is the one-based list position.
                    tv_no.setText(ViewUtil.toTextN(index + 1, 2));

                    Channel.ChannelInfo curItemInfo = null;//需要解析该item的Channel curChannel比较才能判断
                    if (item.getTag() instanceof Channel.ChannelInfo)
                        curItemInfo = (Channel.ChannelInfo) item.getTag();
                    final Channel.ChannelInfo itemInfo = channel.getChannelInfo();
                    item.setTag(itemInfo);

                    // The recycled row's old tag is compared with this channel; a logo load is
                    // started only when the row had no channel tag or showed a different channel
                    // (neither ID nor name matches), so rebinding the same channel does not load
                    // again.
                    if (!(curItemInfo != null && (curItemInfo.getId().equals(channel.getId()) || curItemInfo.getName().equals(channel.getName())))) {
                        ImageLoader.getInstance().displayImage("", iv_channel_logo);
                        ImageLoader.getInstance().loadImage(channel.getLogoUrl(), logoSize, new ImageLoadingListener() {

                            @Override
                            public void onLoadingStarted(String imageUri, View view) {

                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                // The load finishes later: a fragment no longer on its activity is
                                // ignored, and the row's tag is checked again because it may have
                                // been rebound to another channel meanwhile.
                                if (!isOnActivity()) return;
                                Channel.ChannelInfo lInfo = (Channel.ChannelInfo) item.getTag();
                                if (lInfo != null && (lInfo.getId().equals(channel.getId()) || lInfo.getName().equals(channel.getName()))) {
                                    ImageView iv_channel_logo = (ImageView) item.findViewById(R.id.iv_channel_logo);//需要重新查找该控件
                                    iv_channel_logo.setImageBitmap(loadedImage);
                                }
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {

                            }
                        });
                    }

                    tv_title.setText(channel.getName());
                    RecordedProgram currentProgram = channel.currentProgram();
                    if (currentProgram != null)
                        tv_current_epg.setText(currentProgram.getName());
                    else
                        tv_current_epg.setText("");

                    // The free icon is set invisible for every row.
                    iv_free.setVisibility(View.INVISIBLE);
                    if (_collectLiveManager.findFavorChannel(channel.getId(), channel.getName()) != null)
                        iv_collect.setVisibility(View.VISIBLE);
                    else iv_collect.setVisibility(View.GONE);

                    // Only the activated channel row gets the highlight colour; rows are recycled,
                    // so the rest are reset.
                    if (index == glv_channels.getLastActivateIndex())
                        _colourItemTextColor(item, true);
                    else _colourItemTextColor(item, false);
                }
            });
            glv_channels.setOnItemSelectedListener(new GeneralListView.RecyclerViewItemSelectedListener() {
                @Override
                public void recyclerViewItemSelected(View item, boolean isSelected, int position) {
                    CustomTextView tv_current_epg = (CustomTextView) item.findViewById(R.id.tv_current_epg);
                    TextView tv_title = (TextView) item.findViewById(R.id.tv_title);
                    Channel channel = _liveManager.getChannel(position);

                    if (isSelected) {
                        tv_current_epg.setSelected(true);
                        tv_title.setSelected(true);
                        // On a real selection change after the first load, the lists are filled
                        // 250 ms later, and each new selection cancels the previous pending fill.
                        if (!_firstLoading && position != glv_channels.getLastSelectIndex()) {
                            _handler.removeMessages(FILL_GLV_EPG_LIST_DELAY);
                            Message message = new Message();
                            message.what = FILL_GLV_EPG_LIST_DELAY;
                            message.obj = channel;
                            _handler.sendMessageDelayed(message, 250);
                        }

                    } else {
                        tv_current_epg.setSelected(false);
                        tv_title.setSelected(false);
                    }

                    // Recolouring on every selection change keeps the activated row highlighted
                    // while focus moves.
                    if (position == glv_channels.getLastActivateIndex()) {
                        _colourItemTextColor(item, true);
                    } else _colourItemTextColor(item, false);


                }
            });


            glv_channels.setOnItemClickListener(new GeneralListView.RecyclerViewItemClickListener() {
                @Override
                public boolean recyclerViewItemClicked(View item, int position) {
                    // Unhighlights the previous activated row, tells the callback to play the
                    // channel, starts an EPG load if needed, makes the channel the playing one and
                    // rebuilds both lists on its current program.
                    if (item == null) return false;
                    Logger.log(Log.VERBOSE, "click item position:" + position + ",lastActivateIndex:" + glv_channels.getLastActivateIndex());

                    if (glv_channels.getLastActivateIndex() != -1) {
                        View item1 = glv_channels.getItemView(glv_channels.getLastActivateIndex());
                        if (item1 != null)
                            _colourItemTextColor(item1, false);
                    }

                    final Channel channel = _liveManager.getChannel(position);
                    if (_onChannelItemClickListener != null)
                        _onChannelItemClickListener.onItemClick(channel);

                    if (channel.requireUpdateEPG())
                        _liveManager.loadChannelEPG(channel.getIndex());

                    RecordedProgram program = channel.currentProgram();
                    _channelInfo = channel;
                    _setEPGDataSource(channel, program == null ? -1 : program.getIndex(), -1, false, false);
                    _setDateDataSource(channel, program == null ? -1 : program.getDateIndex(), -1, false);

                    _colourItemTextColor(item, true);
                    _activity.selectionNavCategory(channel);
                    return true;
                }
            });

            // Long press toggles the channel's favorite entry; an entry is found by ID and name,
            // and removed by the favorite's own ID.
            glv_channels.setOnItemLongClickListener(new GeneralListView.RecyclerViewItemLongClickListener() {
                @Override
                public void recyclerviewItemLongClick(View item, int position) {
                    ImageView iv_collect = (ImageView) item.findViewById(R.id.iv_collect);
                    Channel channel = _liveManager.getChannel(position);
                    if (channel == null) return;
                    FavoriteChannel favoriteChannel = _collectLiveManager.findFavorChannel(channel.getId(), channel.getName());
                    if (favoriteChannel != null) {
                        _collectLiveManager.removeFavorChannel(favoriteChannel.getId());
                        iv_collect.setVisibility(View.GONE);
                        _appCtx.toast(R.string.fragment_channel_item_collect_cancel, false);
                    } else {
                        _collectLiveManager.addFavorChannel(channel.getId(), channel.getName());
                        iv_collect.setVisibility(View.VISIBLE);
                        _appCtx.toast(R.string.fragment_channel_item_collect_success, false);
                    }
                }
            });

        }
    }

    /**
     * The activated colour or the normal one for a program row. The null and isAdded checks come
     * first because the row may not be bound and getResources needs an attached fragment.
     */
    private void _colourEPGItemTextColor(View item, boolean isColor) {
        if (item == null) return;
        if (!isAdded()) return;

        TextView tv_time = (TextView) item.findViewById(R.id.tv_time);
        TextView tv_title = (TextView) item.findViewById(R.id.tv_title);
        if (isColor) {
            if (tv_time != null)
                tv_time.setTextColor(getResources().getColor(R.color.main_channel_list_item_activate_color));
            if (tv_title != null)
                tv_title.setTextColor(getResources().getColor(R.color.main_channel_list_item_activate_color));
        } else {
            if (tv_time != null)
                tv_time.setTextColor(getResources().getColor(R.color.fragment_cem_epg_list_item_record_tv_text_color));
            if (tv_title != null)
                tv_title.setTextColor(getResources().getColor(R.color.fragment_cem_epg_list_item_record_tv_text_color));
        }
    }

    /**
     * Same pattern for date rows, using the date list's normal colour.
     */
    private void _colourDateItemTextColor(View item, boolean isColor) {
        if (item == null) return;
        if (!isAdded()) return;
        TextView tv_week = (TextView) item.findViewById(R.id.tv_week);
        TextView tv_date = (TextView) item.findViewById(R.id.tv_date);
        if (isColor) {
            if (tv_week != null)
                tv_week.setTextColor(getResources().getColor(R.color.main_channel_list_item_activate_color));
            if (tv_date != null)
                tv_date.setTextColor(getResources().getColor(R.color.main_channel_list_item_activate_color));
        } else {
            if (tv_week != null)
                tv_week.setTextColor(getResources().getColor(R.color.fragment_cem_date_list_item_tv_text_color));
            if (tv_date != null)
                tv_date.setTextColor(getResources().getColor(R.color.fragment_cem_date_list_item_tv_text_color));
        }
    }

    /**
     * Same pattern for channel rows, with separate normal colours for number, title and
     * current-program caption.
     */
    private void _colourItemTextColor(View item, boolean isColor) {
        if (item == null) return;
        if (!isAdded()) return;

        TextView tv_no = (TextView) item.findViewById(R.id.tv_no);
        TextView tv_title = (TextView) item.findViewById(R.id.tv_title);
        TextView tv_current_epg = (CustomTextView) item.findViewById(R.id.tv_current_epg);
        if (isColor) {
            if (tv_no != null)
                tv_no.setTextColor(getResources().getColor(R.color.main_channel_list_item_activate_color));
            if (tv_title != null)
                tv_title.setTextColor(getResources().getColor(R.color.main_channel_list_item_activate_color));
            if (tv_title != null)
                tv_current_epg.setTextColor(getResources().getColor(R.color.main_channel_list_item_activate_color));
        } else {
            if (tv_no != null)
                tv_no.setTextColor(getResources().getColor(R.color.main_channel_list_item_tv_no_text_color));
            if (tv_title != null)
                tv_title.setTextColor(getResources().getColor(R.color.navigator_widget_view_tv_time_text_color));
            if (tv_title != null)
                tv_current_epg.setTextColor(getResources().getColor(R.color.main_channel_list_item_tv_current_epg_text_color));
        }
    }

}
