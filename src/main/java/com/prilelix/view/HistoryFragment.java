/*
 * Shows the viewing history as a list and lets the user play an entry or delete several of them.
 * The list adapter reads entries by index from the viewing-history manager, and getCount also
 * pushes the entry count into the total label. A long press turns on delete mode. In that mode,
 * taps and checkbox clicks add or remove entry ids in a shared selection set, and the buttons
 * clear the selection, delete it, or leave the mode. A history update listener is registered when
 * the view is built and removed in onDestroyView.
 */
package com.prilelix.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import b00li.listener.IListener;
import b00li.tv.Channel;
import b00li.tv.LiveManager;
import b00li.tv.RecordedProgram;
import b00li.tv.ViewingHistory;
import b00li.tv.ViewingHistoryManager;
import b00li.widget.GeneralListView;

import com.prilelix.widget.HistoryVodItemWidget;
import com.jalrovio.R;

import java.util.HashSet;
import java.util.Set;

public class HistoryFragment extends BaseFragment {
    private TextView tv_total;
    private Button btn_history_del;
    private Button btn_history_empty;
    private Button btn_history_cancel;
    private GeneralListView glv_history;

    /**
     * True while delete mode is on; fillView copies it into each item's delete state, and the
     * update listener skips refreshes while it is set.
     */
    private boolean _deleting = false;
    private ViewingHistoryManager _viewHistoryManager;
    /**
     * Id returned when the update listener is registered; -1 means no listener is registered,
     * which keeps a rebuilt view from adding a second one.
     */
    private int _viewHistoryChangedHandler = -1;
    /**
     * Selected entries are stored by history id, not by row index, so fillView restores each
     * checkbox from the id whichever row the entry is drawn in.
     */
    private Set<String> _selectedRecord = new HashSet<>();
    private LiveManager _liveManager;

    public HistoryFragment() {
    }

    @Override
    public void onAttach() {
        super.onAttach();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        ConstraintLayout view = (ConstraintLayout) inflater.inflate(R.layout.history_fragment_layout, container, false);
        _initView(view);
        return view;
    }

    /**
     * Binds the views, connects to the history and live managers, then sets up the list; the
     * managers must be set before _initGLVHistorys, whose callbacks and final setTotal read them.
     */
    private void _initView(ConstraintLayout view) {
        tv_total = view.findViewById(R.id.tv_total);
        btn_history_del = view.findViewById(R.id.btn_history_del);
        btn_history_empty = view.findViewById(R.id.btn_history_empty);
        btn_history_cancel = view.findViewById(R.id.btn_history_cancel);
        glv_history = view.findViewById(R.id.glv_history);

        _viewHistoryManager = _appCtx.viewingHistory();
        // The listener is removed and this id reset to -1 in onDestroyView, so each created view
        // holds exactly one registration.
        if (_viewHistoryChangedHandler == -1) {
            _viewHistoryChangedHandler = _viewHistoryManager.addViewingHistoryUpdateListener(new IListener() {
                @Override
                public void onListen() {
                    // In delete mode, history changes are not shown until a button ends the mode
                    // and calls notifyDataChange itself.
                    if (!_deleting) {
                        glv_history.notifyDataChange();
                    }
                }
            });
        }
        _liveManager = _appCtx.liveManager();
        _initGLVHistorys();
    }

    /**
     * tv_total is null until onCreateView has run, so an early call does nothing.
     */
    public void setTotal(int count) {
        if (tv_total != null) {
            tv_total.setText(String.valueOf(count));
        }
    }

    private void _initGLVHistorys() {
        glv_history.setOrientation(0, 4, 0);
        glv_history.setBackView(btn_history_del);
        glv_history.setLeftToOutSide(true);
        glv_history.setViewAndData(R.layout.history_vod_item_layout, new GeneralListView.IDataList() {

            @Override
            public int getCount() {
                // Without a manager the list is empty; otherwise each count query also refreshes
                // the total label as a side effect.
                if (_viewHistoryManager != null) {
                    int count = _viewHistoryManager.getViewingHistoryCount();
                    setTotal(count);
                    return count;
                }
                return 0;
            }

            @Override
            public Object getItem(int index) {
                return _viewHistoryManager.getViewingHistory(index);
            }

            // Views may be reused for other rows, so every field is set again on each call, and
            // the checkbox handler is attached only once per view.
            @Override
            public void fillView(View view, int index, int type) {
                HistoryVodItemWidget itemWidget = (HistoryVodItemWidget) view;
                ViewingHistory history = _viewHistoryManager.getViewingHistory(index);
                if (history == null) return;
                itemWidget.setVideoImageRes(R.drawable.recorded_icon_example);
                itemWidget.setText(history.getName());
                itemWidget.setDeleteState(_deleting);
                itemWidget.setTime(history.getDuration());
                // The channel is looked up by id and name; if found, its name is shown and its
                // recorded program supplies the image, otherwise the name stored in the history
                // entry is used.
                Channel channel = _liveManager.findChannel(history.getChannelId(), history
                        .getChannelName());
                RecordedProgram program = null;
                if (channel != null) {
                    program = channel.getProgram(history.getId());
                    itemWidget.setChannelName(channel.getName());
                } else {
                    itemWidget.setChannelName(history.getChannelName());
                }

                // Without a matching program, the thumbnail URL is built from the record play
                // host, "/query/", the entry id and a fixed query string.
                if (program != null) {
                    itemWidget.setVideoImage(program.getLogoUrl());
                } else {
                    itemWidget.setVideoImage(_appCtx.getProductConfig().getRecordPlayHost
                      (true) + "/query/" + history.getId() + ".jpg?type=vod&thumbnail=thumbnail_small.jpg");
                }
                // Percent of the entry already watched, with position and duration in the same
                // unit: position 30, duration 120 gives 30 / 120 * 100 = 25.
                itemWidget.setProgress((int) (history.getPosition() / ((double)history.getDuration()) * 100));
                itemWidget.check(_selectedRecord.contains(history.getId()));
                // The row index is stored on the widget because the checkbox handler is created
                // once per reused view and must read the current row, not the row it was first
                // built for.
                itemWidget.setPosition(index);
                if (!itemWidget.checkBoxHasOnClickHandlers()) {
                    itemWidget.setCheckBoxClickHandler(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!_deleting) return;
                            // The handler is only attached once, so it fetches the entry from the
                            // widget's stored position instead of the captured index.
                            ViewingHistory history = _viewHistoryManager.getViewingHistory(itemWidget.getPosition());
                            if (history != null) {
                                if (itemWidget.checked())
                                    _selectedRecord.add(history.getId());
                                else
                                    _selectedRecord.remove(history.getId());
                            }
                        }
                    });
                }
            }
        });

        // Leaves delete mode and drops the selection; the refresh then redraws every row unchecked
        // and out of delete state.
        btn_history_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _deleting = false;
                _selectedRecord.clear();
                glv_history.notifyDataChange();
            }
        });

        // Clears the selection but stays in delete mode; it does nothing outside delete mode.
        btn_history_empty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_deleting) {
                    _selectedRecord.clear();
                    glv_history.notifyDataChange();
                }
            }
        });

        btn_history_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_deleting) {
                    // Removals run between beginTransaction and commit. The update listener cannot
                    // refresh meanwhile because _deleting is still true; the refresh happens
                    // below, after delete mode ends.
                    if (_selectedRecord.size() != 0) {
                        // delete selected history entries
                        _viewHistoryManager.beginTransaction();
                        for (String historyId : _selectedRecord) {
                            _viewHistoryManager.removeViewingHistory(historyId);
                        }
                        _viewHistoryManager.commit();
                        _selectedRecord.clear();
                        _appCtx.toast(R.string.fragment_collect_item_delete_success, false);
                    }
                    // Delete mode ends even when nothing was selected, so a second press of this
                    // button works as a cancel.
                    _deleting = false;
                    glv_history.notifyDataChange();
                }
            }
        });
        glv_history.setOnItemLongClickListener(new GeneralListView.RecyclerViewItemLongClickListener() {
            @Override
            public void recyclerviewItemLongClick(View view, int position) {
                HistoryVodItemWidget itemWidget = (HistoryVodItemWidget) view;
                // Only the first long press enters delete mode and preselects the pressed entry;
                // long presses already in delete mode are ignored.
                if (!_deleting) {
                    _deleting = true;
                    ViewingHistory history = _viewHistoryManager.getViewingHistory(position);
                    if (history != null)
                        _selectedRecord.add(history.getId());
                    glv_history.notifyDataChange();
                }
            }
        });

        glv_history.setOnItemClickListener(new GeneralListView.RecyclerViewItemClickListener() {
            @Override
            public boolean recyclerViewItemClicked(View v, int position) {
                HistoryVodItemWidget itemWidget = ((HistoryVodItemWidget) v);
                ViewingHistory history = _viewHistoryManager.getViewingHistory(position);
                if (history == null) return true;
                // Uses the widget's own delete state, set in fillView, to decide whether a tap
                // toggles the selection or plays the entry.
                if (itemWidget.isDeleting()) {
                    if (_selectedRecord.contains(history.getId()))
                        _selectedRecord.remove(history.getId());
                    else
                        _selectedRecord.add(history.getId());
                    itemWidget.check(!itemWidget.checked());
                } else {
                    _activity.doPlay(history);
                }
                return true;
            }
        });
        // Shows the count right away, before the list first asks for getCount.
        setTotal(_viewHistoryManager.getViewingHistoryCount());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Unregisters the listener added in _initView and resets the id, so the next onCreateView
        // registers afresh.
        if (_viewHistoryChangedHandler != -1) {
            _viewHistoryManager.removeViewingHistoryUpdateListener(_viewHistoryChangedHandler);
            _viewHistoryChangedHandler = -1;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
