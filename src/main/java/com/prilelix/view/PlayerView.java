/*
 * Wraps the P2PSPlayer base into the app's playback screen for live channels (with time-shift),
 * recorded programs and downloaded videos, and acts as its own controller so the base player
 * reports position, status and visibility requests back here. Each play method stops current
 * playback through the license check, builds a JSON options string, hands URL and streamer to
 * addFile, resumes, then fills the header, EPG labels and logo and notifies that kind's listeners.
 * setup must run before any play call: it creates the UI holder, the time-zone calendar and the
 * app-context subscriptions that drive auto-start of the last live channel, child lock and
 * single-play checks. The shared _playingType and _lastPlay* fields decide which branch the
 * position, seek, history and end-of-play handlers take.
 */
package com.prilelix.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import b00li.analytics_adaptors.p2psplayer.GrabP2PSPlayerBridge;
import b00li.listener.IListener;
import b00li.listener.IListener1;
import b00li.listener.IListener4;
import b00li.listener.ListenerHelper1;
import b00li.tv.Channel;
import b00li.tv.CollectedProgramManager;
import b00li.tv.Download;
import b00li.tv.FavoriteProgram;
import b00li.tv.LiveManager;
import b00li.tv.ProductConfig;
import b00li.tv.RecordedProgram;
import b00li.tv.ReservedProgram;
import b00li.tv.TVUMLicense;
import b00li.tv.ViewingHistory;
import b00li.util.Logger;
import b00li.util.Timer;
import b00li.util.ViewUtil;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.prilelix.AppContext;
import com.prilelix.widget.AlertWidget;
import com.prilelix.widget.AskWidget;
import com.prilelix.widget.ChildLockWidget;
import com.jalrovio.R;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.SimpleTimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import zensaren.FileTimeInfo;

import welbetor.Interfaces;
import welbetor.P2PSPlayer;

public class PlayerView extends P2PSPlayer implements P2PSPlayer.IController {

  // Rating markers in program names that require the child lock
  static String[] restrictNames = new String[]{"R-15", "R-18", "PG-12", "R15", "R18", "PG12", "\uff32\uff0d\uff11\uff15",
      "\uff32\uff0d\uff11\uff18", "\uff30\uff27\uff0d\uff11\uff12", "\uff32\uff11\uff15", "\uff32\uff11\uff18",
      "\uff30\uff27\uff11\uff12"};

  /**
   * Values stored in _playingType; ptNone means nothing is loaded, and the progress slider, seek
   * and control bar all check it before acting.
   */
  public static final int ptNone = 0;
  public static final int ptLive = 1;
  public static final int ptRecorded = 2;
  public static final int ptDownloaded = 3;
  /**
   * Return codes of the play methods: playResultSame means the requested item was already playing
   * and nothing was restarted.
   */
  public static final int playResultFailed = -1;
  public static final int playResultOK = 1;
  public static final int playResultSame = 0;

  /**
   * Set by setup and nulled by release; most methods dereference it without a check, so they need
   * setup to have run first.
   */
  private AppContext _appCtx;
  /**
   * Registration ids returned by the app context; -1 means not registered, which lets setup skip
   * duplicate registration and release skip removal.
   */
  private int _channelListChangedId = -1;
  private int _curEPGChangedId = -1;
  private int _settingsChangeId = -1;
  private int _singlePlayHandlerId = -1;
  private int _licenseChangeHandlerId = -1;

  /**
   * Never set directly to ptNone except in _onClear; each play method assigns its own type only
   * after _checkLicense, because a non-noAction check calls clear, which resets this field.
   */
  private int _playingType;
  /**
   * Persisted to settings as play.liveid and play.livename, and used to find the channel again
   * after a restart or a channel-list reload.
   */
  private String _lastPlayLiveId = "";
  private String _lastPlayLiveName = "";
  private String _lastPlayRecordedChannelId = "";
  private String _lastPlayRecordedChannelName = "";
  private String _lastPlayRecordedId = "";
  private String _lastPlayRecordedName = "";
  /**
   * Start time of the recorded program; playByVid shows it as seconds since the epoch.
   */
  private long _lastPlayRecordedTime;
  private String _lastPlayDownloadVid;
  private String _lastPlayDownloadVsid;
  private String _lastPlayDownloadName;
  /**
   * Playback statistics for the current item; replaced by every play method and stopped and nulled
   * by clear and release, so every use checks for null.
   */
  private GrabP2PSPlayerBridge _playStat;
  private Runnable _loginRequired;
  private Runnable _makeSubscription;
  /**
   * Passed to startSinglePlay; true for the first check and again after a multi-play block, false
   * otherwise.
   */
  private boolean _singleForcePlay = true;
  /**
   * Set when another session blocked playback, so a license update does not auto-start the last
   * live channel until a later license check succeeds.
   */
  private boolean _multiPlayStop = false;
  private Handler _dispatcher = new Handler();
  /**
   * Becomes true once the channel list is known to be non-empty or a load finished without error;
   * it stops _playLastLive from being queued more than once by the first-load branch.
   */
  private boolean _channelListLoaded;
  private UI _ui;
  private Timer _timerDelayHide;
  /**
   * Whether end of a recorded program moves on to the next one; only playRecordedProgram sets it
   * true, and the collected, history and by-vid paths reset it to false after calling it.
   */
  private boolean _autoNext;

  /**
   * Oldest and latest timecodes of the live time-shift window, in milliseconds as used by
   * _updateProgress; both zero mean no window is known yet.
   */
  private double _minTC;
  private double _maxTC;
  /**
   * Calendar in the app's configured time zone, used to turn timecodes into HH:MM:SS labels.
   */
  private Calendar _tzCal;
  private ListenerHelper1<Channel> _playLiveListeners = new ListenerHelper1<>();
  private Handler _handler = new Handler();
  /**
   * Guards against showing the subscription question twice while one is already queued or open.
   */
  private boolean _askingMakeSubscription;
  /**
   * Computed once per item in _onPlayReady; key and fastStep seeking are refused while false.
   */
  private boolean _seekable;
  /**
   * Position last written to viewing history, used to throttle saves to one per 30 seconds of
   * movement.
   */
  private int _lastPlayHistoryPos;
  /**
   * True while a finger is down on the slider; position updates and hiding the bar wait while it
   * is set.
   */
  private boolean _touching;
  /**
   * True between a left/right key press and the delayed seek it schedules, so periodic position
   * updates do not overwrite the previewed slider position.
   */
  private boolean _preSeeking = false;
  private ListenerHelper1<RecordedProgram> _playRecordedProgramListeners = new ListenerHelper1<>();
  private ListenerHelper1<Download> _playDownloadedListeners = new ListenerHelper1<>();
  /**
   * Time of the last key that moved the slider; presses less than 200 ms after it do not move it
   * further.
   */
  private long _lastFFKeyTime = 0;
  /**
   * Holds delayed play and delayed seek tasks; clearing it cancels a pending delayed live load or
   * key seek.
   */
  private Handler _delayPlayHandler = new Handler();
  /**
   * True while the resume-position question is open, so _savePlayHistory does not record the
   * position it would replace.
   */
  private boolean _askingSeek = false;

  public PlayerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public PlayerView(Context context) {
    super(context);
    init();
  }

  private void init() {
    // Hides the control bar 5 seconds after it was last shown, unless hideControlBar finds a touch
    // or key seek still in progress.
    _timerDelayHide = new Timer() {
      @Override
      protected void onTimeout() {
        hideControlBar();
      }
    };
    _timerDelayHide.setInterval(5000);
    _timerDelayHide.setSingleShot(true);
    setFocusable(false);
    enableStatusText(false);
    setDisplayAspectRatio(-1.0);
  }

  /**
   * Wires the view to the app context; must run before any play call, since _ui and _tzCal are
   * created here. The optional runnables are run when a login or a subscription is needed.
   */
  public void setup(AppContext appCtx, Runnable onLoginRequired, Runnable onMakeSubscription) {
    setFocusable(false);
    // The resource gives the offset in seconds; SimpleTimeZone wants milliseconds, so 32400
    // becomes 32400000.
    int tzSec = getResources().getInteger(R.integer.app_timezone_offset);
    _tzCal = Calendar.getInstance(new SimpleTimeZone(tzSec * 1000, ""));
    _ui = new UI(this);
    _appCtx = appCtx;
    _loginRequired = onLoginRequired;
    _makeSubscription = onMakeSubscription;
    _dispatcher = new Handler();
    _lastPlayLiveId = _appCtx.settings().getString("play.liveid");
    _lastPlayLiveName = _appCtx.settings().getString("play.livename");

    // If channels are already loaded, the last live channel is posted rather than started
    // directly, so the rest of setup finishes first.
    _channelListLoaded = _appCtx.liveManager().getChannelCount() != 0;
    if (_channelListLoaded) {
      _dispatcher.post(new Runnable() {
        @Override
        public void run() {
          _playLastLive();
        }
      });
    }

    if (_channelListChangedId == -1) {
      // Reacts only to finished, error-free channel-list updates: the first one starts the last
      // live channel after 500 ms, and later changed lists check whether the playing channel still
      // exists.
      _channelListChangedId = _appCtx.liveManager().addChannelsUpdatedListener(new IListener4<b00li.tv.Error, Boolean, Boolean, Boolean>() {
        @Override
        public void onListen(b00li.tv.Error err, Boolean updating, Boolean firstLoad, Boolean changed) {
          if (!updating && err.ok()) {
            if (!_channelListLoaded) {
              _channelListLoaded = true;
              _dispatcher.postDelayed(new Runnable() {
                @Override
                public void run() {
                  _playLastLive();
                }
              }, 500);
            } else if (changed) {
              _checkCurrentLiveExists();
            }
          }
        }
      });
    }

    if (_curEPGChangedId == -1) {
      // Refreshes the EPG labels only when the changed channel is the live channel now playing.
      _curEPGChangedId = _appCtx.liveManager().addEPGCurrentProgramChangedListener(new IListener1<String>() {
        @Override
        public void onListen(String channelId) {
          if (_playingType != ptLive || !_lastPlayLiveId.equals(channelId)) {
            return;
          }
          Channel channel = _appCtx.liveManager().getChannel(channelId);
          _updateCurrentProgram(channel, null);
        }
      });
    }

    if (_settingsChangeId == -1) {
      // Switching hardware decoding takes effect by stopping and resuming the current item; a
      // paused item is left alone until next played.
      _settingsChangeId = _appCtx.settings().addUpdateListener(new IListener1<String>() {
        @Override
        public void onListen(String key) {
          if (key.equals("play.hardware")) {
            traditionalMode = _appCtx.settings().getBoolean("play.hardware");
            if (playing()) {
              stop();
              resume();
            }
          }
        }
      });
    }

    if (_licenseChangeHandlerId == -1) {
      // Uses the noAction form so playback is not cleared just to evaluate the license; an allowed
      // license with nothing playing starts the last live channel, and a refused one clears
      // playback.
      _licenseChangeHandlerId = _appCtx.license().addLicenseUpdateListener(new IListener() {
        @Override
        public void onListen() {
          boolean noAction = true;
          boolean allow = _checkLicense(null, null, noAction);
          if (allow && _playingType == ptNone && !_multiPlayStop) {
            _playLastLive();
          } else if (!allow) {
            clear();
          }
        }
      });
    }

    setupPlayPolicy(true);
    traditionalMode = _appCtx.settings().getBoolean("play.hardware");

    // Once the base player is prepared, seekability, resume position, duration and slider range
    // are set up and the bar is shown.
    setOnPreparedListener(new Interfaces.OnPreparedListener() {
      @Override
      public void onPrepared() {
        _onPlayReady();
        showControllBar();
      }
    });
    setOnPlayError(new Interfaces.OnErrorListener() {
      @Override
      public void onError(Exception e, String jsonStr) {
        if (_playStat != null) {
          _playStat.loadFailed("EXCEPTION", e != null ? e.getMessage() : jsonStr);
        }
        _handleLoadError();
      }
    });
    setOnCompletionListener(new Interfaces.OnCompletionListener() {
      @Override
      public void onCompletion() {
        _handlePlayEof();
      }
    });
    // After a live seek the type label switches between time-shift and live, depending on whether
    // the base player reports time-shift mode.
    setOnSeekCompleteListener(new Interfaces.OnSeekCompleteListener() {
      @Override
      public void onSeekComplete() {
        if (_playStat != null) {
          _playStat.seekComplete();
        }
        if (_playingType == ptLive) {
          if (inTimeShiftMode()) {
            _ui.labelType.setText(R.string.play_type_timeshift);
          } else {
            _ui.labelType.setText(R.string.play_type_live);
          }
        }
      }
    });
    setOnBufferingUpdateListener(new Interfaces.OnBufferingUpdateListener() {
      @Override
      public void onBufferingUpdate(int percent) {
        if (_playStat != null) {
          _playStat.bufferring(percent);
        }
      }
    });

    // A blocked single-play report means another session took over; playback is stopped and the
    // user is warned.
    _singlePlayHandlerId = _appCtx.license().addSinglePlayListener(new IListener1<Boolean>() {
      @Override
      public void onListen(Boolean blocked) {
        if (blocked) {
          _handleMultiPlay();
        }
      }
    });
    // Registers this view as its own controller, so the base player calls showController,
    // hideController, statusChanged and updatePosition here.
    setControllerView(this);
    // The thumb and the bar both route touches to _handleSliderTouch; the flag tells it which one
    // was touched, since they commit the seek on different actions.
    _ui.sliderThumb.setOnTouchListener(new OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        _handleSliderTouch(event, true);
        return true;
      }
    });
    _ui.sliderProgress.setOnTouchListener(new OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        _handleSliderTouch(event, false);
        return true;
      }
    });
    // The big button toggles between pause and resume; its checked state is kept in sync by
    // statusChanged.
    _ui.btnBigPlay.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (playing()) {
          pause();
        } else {
          resume();
        }
      }
    });
  }

  /**
   * Moves the slider by 15 seconds and seeks at once. Example: progress 50000 with max 60000
   * stepping forward gives 65000, clamped to 60000; stepping back from 10000 gives -5000, clamped
   * to 0.
   */
  public void fastStep(boolean forward) {
    if (_playingType == ptNone) {
      _ui.sliderProgress.setProgress(0);
      return;
    }
    // A zero maximum means the duration or time-shift window is not yet known, so there is nothing
    // to step within.
    if (_ui.sliderProgress.getMax() == 0) {
      return;
    }
    if (!_seekable) {
      return;
    }
    int progress = _ui.sliderProgress.getProgress();
    if (forward) {
      progress += 15 * 1000;
      if (progress > _ui.sliderProgress.getMax()) {
        progress = _ui.sliderProgress.getMax();
      }
    } else {
      progress -= 15 * 1000;
      if (progress < 0) {
        progress = 0;
      }
    }
    _updateProgress(progress);
    showController();
    _applySeek();
  }

  @Override
  public void showController() {
    showControllBar();
  }

  @Override
  public void hideController() {
    hideControlBar();
  }

  @Override
  public void statusChanged() {
    // The big button shows a checked state while paused.
    _ui.btnBigPlay.setChecked(pausing());
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    return _handleFF(keyCode, event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    return _handleFF(keyCode, event);
  }

  @Override
  public void pause() {
    super.pause();
    if (_playStat != null) {
      _playStat.pause();
    }
  }

  @Override
  public void resume() {
    // A finished recorded or downloaded item restarts from the start on resume; live playback
    // never seeks here.
    if (_playingType != ptLive && _playingType != ptNone && ended()) {
      seek(0);
    }
    super.resume();
    if (_playStat != null) {
      _playStat.resume();
    }
  }

  /**
   * Left and right keys preview a 15-second step on the slider without seeking; releasing the key
   * schedules one seek 400 ms later, and any new press cancels that, so a run of presses ends in a
   * single seek to the final position.
   */
  private boolean _handleFF(int keyCode, KeyEvent event) {
    long now = System.currentTimeMillis();
    if (event.getAction() == KeyEvent.ACTION_DOWN) {
      if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
        showController();
        if (!_seekable) {
          return false;
        }
        _delayPlayHandler.removeCallbacksAndMessages(null);
        long span = now - _lastFFKeyTime;
        // Presses within 200 ms of the last step, such as auto-repeat, are consumed but do not
        // move the slider further.
        if (span > 200) {
          _lastFFKeyTime = now;
          int pos = _ui.sliderProgress.getProgress() - 15 * 1000;
          if (pos < 0) {
            pos = 0;
          }
          _updateProgress(pos);
          _preSeeking = true;
        }
        return true;
      }
      if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
        showController();
        if (!_seekable) {
          return false;
        }
        _delayPlayHandler.removeCallbacksAndMessages(null);
        long span = now - _lastFFKeyTime;
        if (span > 200) {
          _lastFFKeyTime = now;
          int pos = _ui.sliderProgress.getProgress() + 15 * 1000;
          _updateProgress(pos > _ui.sliderProgress.getMax() ? _ui.sliderProgress.getMax() : pos);
        }
        _preSeeking = true;
        return true;
      }
      if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
        pause();
        showController();
      } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
        resume();
        showController();
      }
    } else if (event.getAction() == KeyEvent.ACTION_UP) {
      // Key up commits only if a key press set _preSeeking; unseekable presses returned false on
      // key down without setting it.
      if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
        showController();
        if (_preSeeking) {
          _delayPlayHandler.removeCallbacksAndMessages(null);
          _delayPlayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
              _preSeeking = false;
              _applySeek();
            }
          }, 400);
        }
        return true;
      }
      return false;
    }
    return false;
  }

  /**
   * Live seeks go by timecode, the window start plus the slider offset; example: _minTC 1000000
   * with progress 60000 seeks to timecode 1060000. Other types seek to the slider position in
   * milliseconds.
   */
  private void _applySeek() {
    if (!ready()) {
      return;
    }
    if (_playingType == ptLive) {
      double t = _minTC + _ui.sliderProgress.getProgress();
      if (_playStat != null) {
        _playStat.seek(_ui.sliderProgress.getProgress(), (long)t);
      }
      seekByTimeCode(t, false, false, true);
    } else {
      Log.v("PlayerView", "apply seek: " + _ui.sliderProgress.getProgress());
      if (_playStat != null) {
        _playStat.seek(_ui.sliderProgress.getProgress(), 0);
      }
      seek(_ui.sliderProgress.getProgress());
    }
  }

  @Override
  public void updatePosition(int position, int duration) {
    switch (_playingType) {
      case ptNone:
        break;
      case ptLive:
        double tc = getTimeCode();
        FileTimeInfo fileTimeInfo = getFileTimeInfo(0);
        // The window is taken only when both the timecode and the file info are valid; example:
        // oldest 1000000, latest 1600000, current 1450000 give a slider range of 600000 and a
        // position of 450000.
        if (fileTimeInfo != null && tc > 0) {
          double mintc = fileTimeInfo.oldestTimeCode;
          double maxtc = fileTimeInfo.latestTimeCode;
          double span = maxtc - mintc;
          int dur = (int)span;
          int pos = (int)(tc - mintc);
          if (dur > 0 && pos >= 0) {
            _minTC = mintc;
            _maxTC = maxtc;
            // The slider is enabled and resized only when time-shift is available, so plain live
            // streams keep a disabled slider.
            if (hasTimeShiftMode()) {
              _enableSlider(true);
              _ui.sliderProgress.setMax(dur);
            }
            // While the user drags or previews a key seek, the slider is not moved back to the
            // playing position.
            if (!_touching && !_preSeeking) {
              _updateProgress(pos);
            }
          }
        }
        break;
      case ptRecorded:
      case ptDownloaded:
        if (!_touching && !_preSeeking) {
          _updateProgress(position);
        }
        // Saving is throttled inside _savePlayHistory, so calling it on every update writes at
        // most once per 30 seconds of position change.
        _savePlayHistory(false);
        break;
    }
  }

  /**
   * Maps a touch's screen x onto the slider range. Example: bar width 400 px, touch 100 px from
   * its left, max 60000 gives 15000. A tap on the bar seeks on touch down; a drag of the thumb
   * seeks on release.
   */
  private void _handleSliderTouch(MotionEvent event, boolean forThumb) {
    // _touching is updated before the early return so it never stays true after a release, even
    // when seeking is not possible.
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      _touching = true;
    } else if (event.getAction() == MotionEvent.ACTION_UP ||
        event.getAction() == MotionEvent.ACTION_CANCEL) {
      _touching = false;
    }
    // No seeking when idle, on live without a time-shift window, or before the base player is
    // ready.
    if (_playingType == ptNone || (_playingType == ptLive && (!hasTimeShiftMode() || (_maxTC == 0))) || !ready()) {
      return;
    }
    int[] pos = new int[2];
    _ui.sliderProgress.getLocationInWindow(pos);
    int left = pos[0];
    int width = _ui.sliderProgress.getWidth();
    int touchX = (int)event.getRawX();
    touchX -= left;
    // Touches past either end of the bar clamp to its start or end.
    if (touchX < 0) {
      touchX = 0;
    } else if (touchX > width) {
      touchX = width;
    }
    // The long cast keeps touchX times the maximum from overflowing int for long durations.
    long x = (long)touchX * _ui.sliderProgress.getMax() / width;
    _updateProgress((int)x);
    if ((event.getAction() == MotionEvent.ACTION_DOWN && !forThumb) ||
        (event.getAction() == MotionEvent.ACTION_UP && forThumb)) {
      _applySeek();
    }
  }

  private void _enableSlider(boolean enabled) {
    _ui.sliderProgress.setEnabled(enabled);
    if (enabled) {
      _ui.sliderThumb.setVisibility(View.VISIBLE);
    } else {
      _ui.sliderThumb.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Sets the slider, the current-time label and the thumb position together. Recorded and
   * downloaded show minutes and seconds; example: 125000 ms gives 02:05. Live shows the clock time
   * of the window start plus the offset.
   */
  private void _updateProgress(int p) {
    if (_playingType == ptNone) {
      _ui.sliderProgress.setProgress(0);
      return;
    }
    // Returns before the maximum is known, which also avoids dividing by zero when placing the
    // thumb.
    if (_ui.sliderProgress.getMax() == 0) {
      return;
    }
    int sec = p / 1000;
    if (_playingType == ptLive) {
      if (_minTC != 0) {
        long tc = (long)(_minTC + p);
        _tzCal.setTimeInMillis(tc);

        String str = ViewUtil.toTextN(_tzCal.get(Calendar.HOUR_OF_DAY), 2) + ":";
        str += ViewUtil.toTextN(_tzCal.get(Calendar.MINUTE), 2);
        str += ":";
        str += ViewUtil.toTextN(_tzCal.get(Calendar.SECOND), 2);
        _ui.labelCurrentTime.setText(str);
      } else {
        _ui.labelCurrentTime.setText("N/A");
      }
    } else {
      _ui.labelCurrentTime.setText(ViewUtil.toTextN(sec / 60, 2) + ":" + ViewUtil.toTextN(sec % 60, 2));
    }

    _ui.sliderProgress.setProgress(p);

    ConstraintLayout.LayoutParams barLayout = (ConstraintLayout.LayoutParams)_ui.sliderProgress.getLayoutParams();
    ConstraintLayout.LayoutParams thumbLayout = (ConstraintLayout.LayoutParams)_ui.sliderThumb.getLayoutParams();
    // The thumb moves over the bar width minus its own width so it stays inside the bar. Example:
    // bar 500 px, thumb 20 px, progress 30000 of 60000 gives a 240 px offset.
    int width = _ui.sliderProgress.getWidth() - _ui.sliderThumb.getWidth();
    int x = (int)((long)p * width / _ui.sliderProgress.getMax());
    if (x > width) {
      x = width;
    }
    thumbLayout.leftMargin =  barLayout.leftMargin + x;
    _ui.sliderThumb.setLayoutParams(thumbLayout);
  }

  /**
   * While the slider is touched or a key seek is pending, hiding is postponed by restarting the
   * 5-second timer.
   */
  public void hideControlBar() {
    if (_touching || _preSeeking) {
      _timerDelayHide.restart();
      return;
    }
    Log.v(getClass().getSimpleName(), "hideControlBar");
    _timerDelayHide.stop();
    _ui.btnBigPlay.setVisibility(View.INVISIBLE);
    _ui.controlFrame.setVisibility(View.INVISIBLE);
    _ui.topFrame.setVisibility(View.INVISIBLE);
  }

  /**
   * Shows the bar and restarts the 5-second hide timer; does nothing when idle. The big play
   * button is hidden for live playback that is not in time-shift, where pausing is not offered.
   */
  public void showControllBar() {
    _timerDelayHide.stop();
    if (_playingType == ptNone) {
      return;
    }

    Log.v(getClass().getSimpleName(), "showControllBar");
    _timerDelayHide.start();
    if (_playingType == ptLive && !inTimeShiftMode()) {
      _ui.btnBigPlay.setVisibility(View.INVISIBLE);
    } else {
      _ui.btnBigPlay.setVisibility(View.VISIBLE);
    }
    _ui.controlFrame.setVisibility(View.VISIBLE);
    _ui.topFrame.setVisibility(View.VISIBLE);
  }

  public int getPlayingType() {
    return _playingType;
  }

  public int addPlayLiveListener(IListener1<Channel> proc) {
    return _playLiveListeners.addHandler(proc);
  }

  public boolean removePlayLiveListener(int id) {
    return _playLiveListeners.removeHandler(id);
  }

  public int addPlayRecordedProgramListener(IListener1<RecordedProgram> proc) {
    return _playRecordedProgramListeners.addHandler(proc);
  }

  public boolean removePlayRecordedProgramListener(int id) {
    return _playRecordedProgramListeners.removeHandler(id);
  }

  public int addPlayDownloadedListener(IListener1<Download> proc) {
    return _playDownloadedListeners.addHandler(proc);
  }

  public boolean removePlayDownloadedListener(int id) {
    return _playDownloadedListeners.removeHandler(id);
  }

  @Override
  public void onDetachedFromWindow() {
    // Releasing here unregisters every app-context listener, so a detached view no longer reacts
    // to channel, license or settings changes.
    release();
    super.onDetachedFromWindow();
  }

  @Override
  public void release() {
    if (_playStat != null) {
      _playStat.stop();
      _playStat = null;
    }
    super.release();
    _dispatcher.removeCallbacksAndMessages(null);
    _delayPlayHandler.removeCallbacksAndMessages(null);
    _playDownloadedListeners.removeHandler(-1);
    _playLiveListeners.removeHandler(-1);
    _playRecordedProgramListeners.removeHandler(-1);
    if (_appCtx == null) {
      return;
    }
    LiveManager mgr = _appCtx.liveManager();
    if (_channelListChangedId != -1) {
      mgr.removeChannelsUpdatedListener(_channelListChangedId);
      _channelListChangedId = -1;
    }
    if (_curEPGChangedId != -1) {
      mgr.removeEPGCurrentProgramChangedListener(_curEPGChangedId);
      _curEPGChangedId = -1;
    }
    if (_settingsChangeId != -1) {
      _appCtx.settings().removeUpdateListener(_settingsChangeId);
      _settingsChangeId = -1;
    }
    if (_singlePlayHandlerId != -1) {
      _appCtx.license().removeSinglePlayListener(_singlePlayHandlerId);
      _singlePlayHandlerId = -1;
    }
    if (_licenseChangeHandlerId != -1) {
      _appCtx.license().removeLicenseUpdateListener(_licenseChangeHandlerId);
      _licenseChangeHandlerId = -1;
    }
    _appCtx = null;
  }

  @Override
  public void clear() {
    if (_playStat != null) {
      _playStat.stop();
      _playStat = null;
    }
    super.clear();
    stop();
    _onClear();
  }

  public int playLive(Channel channel) {
    return playLive(channel, false);
  }

  /**
   * Starts a live channel. Returns playResultSame without restarting if it is already playing, and
   * playResultFailed if the license check refuses; otherwise state and labels are updated at once,
   * and the stream is loaded now or 500 ms later when delayLoad is true.
   */
  public int playLive(Channel channel, boolean delayLoad) {
    // This check comes before _checkLicense because that call clears current playback.
    if (_playingType == ptLive && _lastPlayLiveId.equals(channel.getId())) {
      return playResultSame;
    }
    if (!_checkLicense(channel)) {
      return playResultFailed;
    }
    if (_appCtx.isExpensiveNetwork()) {
      _appCtx.toast(R.string.play_using_mobile_traffics, true);
    }
    ProductConfig productConfig = _appCtx.getProductConfig();
    final JSONObject opt = new JSONObject();
    if (!productConfig.getReferer().isEmpty()) {
      try {
        opt.put("referer", productConfig.getReferer());
      } catch (JSONException e) {
      }
    }
    String url = channel.getPlayUrl();
    final String streamer = channel.getStreamer();
    TVUMLicense.AccountInfo curAccount = _appCtx.license().getCurrentAccountInfo();
    // Adds the account's access token to the stream URL as a URL-encoded query parameter when one
    // is present; the URL must already carry a query string, since this appends with an ampersand.
    if (curAccount != null && !curAccount.isEmpty() && curAccount.cid_access_token != null
        && !curAccount.cid_access_token.isEmpty()) {
      url = url + "&__cross_domain_user=" + URLEncoder.encode(curAccount.cid_access_token);
    }
    _playingType = ptLive;
    final String targetUrl = url;
    _lastPlayLiveId = channel.getId();
    _lastPlayLiveName = channel.getName();

    try {
      opt.put("buffer_length", 1000 * 30);
      opt.put("video_codecs", getSupportedVideoCodecList());
    } catch (JSONException e) {}

    // The logged url leaves out the account token
    Logger.log(Log.VERBOSE, "url:" + channel.getPlayUrl() + ",streamer:" + streamer + ",opt:" + opt.toString());

    // The load is wrapped so it can be posted with a delay; a later play or clear removes it from
    // _delayPlayHandler before it runs.
    Runnable add = new Runnable() {
      @Override
      public void run() {
        ImageLoader.getInstance().loadImage(channel.getLogoUrl(), new ImageLoadingListener() {
          @Override
          public void onLoadingStarted(String s, View view) {
          }

          @Override
          public void onLoadingFailed(String s, View view, FailReason failReason) {

          }

          @Override
          public void onLoadingComplete(String s, View view, Bitmap bitmap) {
            // The logo is applied only if this channel is still the one playing, so a slow image
            // load does not overwrite a newer item's logo.
            if (_lastPlayLiveId.equals(channel.getId()) && _playingType == ptLive) {
              _setLogoImage(bitmap);
            }
          }

          @Override
          public void onLoadingCancelled(String s, View view) {

          }
        });

        _playStat = new GrabP2PSPlayerBridge(targetUrl, channel.getName(), PlayerView.this);
        addFile(targetUrl, streamer, opt.toString(), 0, -1, -1, 0);
        resume();
      }
    };
    if (delayLoad) {
      _delayPlayHandler.postDelayed(add, 500);
    } else {
      add.run();
    }
    _ui.labelNo.setText(ViewUtil.toTextN(channel.getIndex() + 1, 2));
    _ui.labelName.setText(channel.getName());
    _updateCurrentProgram(channel, null);
    _ui.labelType.setText(R.string.play_type_live);
    _ui.labelDuration.setText(R.string.play_type_live);
    _ui.labelCurrentTime.setText("--:--:--");
    _ui.btnBigPlay.setVisibility(View.INVISIBLE);
    _ui.lbLogo.setImageResource(R.drawable.channel_icon_example);
    // The channel is persisted so _playLastLive can resume it on the next start.
    _appCtx.settings().putString("play.liveid", channel.getId());
    _appCtx.settings().putString("play.livename", channel.getName());

    showControllBar();
    _playLiveListeners.call(channel);

    return playResultOK;
  }

  private void _setLogoImage(Bitmap bitmap) {
    _ui.lbLogo.setImageBitmap(bitmap);
  }

  /**
   * Plays a recorded program of a known channel. Fails when the program has no URL or its channel
   * is not in the channel list; the same program already playing returns playResultSame.
   */
  public int playRecordedProgram(RecordedProgram prog) {
    final String playUrl = prog.getPlayUrl();
    if (playUrl.isEmpty()) {
      return playResultFailed;
    }
    String channelId = prog.getChannelId();
    Channel channel = _appCtx.liveManager().getChannel(channelId);
    if (channel == null) {
      return playResultFailed;
    }

    if (_playingType == ptRecorded && _lastPlayRecordedId.equals(prog.getId())) {
      return playResultSame;
    }

    // The program name is passed so the rating markers in restrictNames can trigger the child
    // lock.
    if (!_checkLicense(channel, prog.getName(), false)) {
      return playResultFailed;
    }

    ProductConfig productConfig = _appCtx.getProductConfig();
    final JSONObject opt = new JSONObject();
    if (!productConfig.getReferer().isEmpty()) {
      try {
        opt.put("referer", productConfig.getReferer());
      } catch (JSONException e) {
      }
    }
    final String streamer = prog.getStreamer();
    String url = playUrl;
    TVUMLicense.AccountInfo curAccount = _appCtx.license().getCurrentAccountInfo();
    if (curAccount != null && !curAccount.isEmpty() && curAccount.cid_access_token != null
        && !curAccount.cid_access_token.isEmpty()) {
      url = url + "&__cross_domain_user=" + URLEncoder.encode(curAccount.cid_access_token);
    }

    _playingType = ptRecorded;
    try {
      // Program and channel details go into the extra field as a nested JSON string.
      JSONObject extra = new JSONObject();
      extra.put("playPath", prog.getPlayPath());
      extra.put("chanelId", channel.getId());
      extra.put("channelName", channel.getName());
      extra.put("vid", prog.getId());
      opt.put("extra", extra.toString());
      opt.put("buffer_length", 1000 * 30);
      opt.put("video_codecs", getSupportedVideoCodecList());
    } catch (JSONException e) {

    }
    _playStat = new GrabP2PSPlayerBridge(url, prog.getName(), this);
    addFile(url, streamer, opt.toString(), 0, -1, -1, 0);
    resume();

    _updateCurrentProgram(channel, prog);

    _ui.labelNo.setText(ViewUtil.toTextN(channel.getIndex() + 1, 2));
    _ui.labelName.setText(channel.getName());
    _ui.labelType.setText(R.string.play_type_recorded);
    _ui.labelDuration.setText("--:--");
    _ui.labelCurrentTime.setText("00:00");

    _lastPlayRecordedChannelId = channel.getId();
    _lastPlayRecordedChannelName = channel.getName();
    _lastPlayRecordedId = prog.getId();
    _lastPlayRecordedName = prog.getName();
    _lastPlayRecordedTime = prog.getProgramTime();

    // Captured id lets the logo callback tell whether this program is still the one playing.
    final String programId = _lastPlayRecordedId;

    _ui.lbLogo.setImageResource(R.drawable.channel_icon_example);
    ImageLoader.getInstance().loadImage(prog.getLogoUrl(), new ImageLoadingListener() {
      @Override
      public void onLoadingStarted(String s, View view) {

      }

      @Override
      public void onLoadingFailed(String s, View view, FailReason failReason) {

      }

      @Override
      public void onLoadingComplete(String s, View view, Bitmap bitmap) {
        if (_lastPlayRecordedId.equals(programId) && _playingType == ptRecorded) {
          _setLogoImage(bitmap);
        }
      }

      @Override
      public void onLoadingCancelled(String s, View view) {}
    });

    showControllBar();
    // Only this entry point enables auto-advance to the next recorded program at end of play.
    _autoNext = true;
    _playRecordedProgramListeners.call(prog);
    return playResultOK;
  }

  /**
   * Plays a downloaded video through the record play host. The VSID comparison runs only when a
   * download is already playing, so its field has been set by then.
   */
  public int playDownloaded(Download dl) {
    if (_playingType == ptDownloaded && _lastPlayDownloadVsid.equals(dl.getVSID())) {
      return playResultSame;
    }
    if (!_checkLicense(null, dl.getName(), false)) {
      return playResultFailed;
    }
    ProductConfig productConfig = _appCtx.getProductConfig();
    final JSONObject opt = new JSONObject();
    if (!productConfig.getReferer().isEmpty()) {
      try {
        opt.put("referer", productConfig.getReferer());
      } catch (JSONException e) {
      }
    }
    String url_base = productConfig.getRecordPlayHost(true);
    String streamer = productConfig.getRecordPlayHost(false);
    // The URL is the record host, the download's play path and a .json?type=vod suffix.
    String url = url_base + dl.getPlayPath() + ".json?type=vod";
    TVUMLicense.AccountInfo curAccount = _appCtx.license().getCurrentAccountInfo();
    if (curAccount != null && !curAccount.isEmpty() && curAccount.cid_access_token != null
        && !curAccount.cid_access_token.isEmpty()) {
      url = url + "&__cross_domain_user=" + URLEncoder.encode(curAccount.cid_access_token);
    }
    _playingType = ptDownloaded;
    try {
      JSONObject extra = new JSONObject();
      extra.put("playPath", dl.getPlayPath());
      extra.put("vid", dl.getVideoId());
      opt.put("extra", extra.toString());
      opt.put("vsid", dl.getVSID());
      // Download-specific options: the VSID and a play_cache flag are added besides the common
      // referer, buffer length and codec list.
      opt.put("play_cache", "1");
      opt.put("buffer_length", 1000 * 30);
      opt.put("video_codecs", getSupportedVideoCodecList());
    } catch (JSONException e) {

    }
    _playStat = new GrabP2PSPlayerBridge(url, dl.getName(),  this);
    addFile(url, streamer, opt.toString(), 0, -1, -1, 0);
    resume();
    // Downloads have no channel, so the EPG labels are blanked first and the current-program label
    // is then set to the download's name.
    _updateCurrentProgram(null, null);

    _ui.labelNo.setText("");
    _ui.labelName.setText("");
    _ui.labelEPGCurrent.setText(dl.getName());
    _ui.labelCurrentTime.setText("");

    _ui.labelType.setText(R.string.play_type_downloaded);
    _ui.labelDuration.setText("--:--");
    _ui.labelCurrentTime.setText("00:00");

    _lastPlayDownloadVid = dl.getVideoId();
    _lastPlayDownloadVsid = dl.getVSID();
    _lastPlayDownloadName = dl.getName();

    final String downloadVid = _lastPlayDownloadVid;

    _ui.lbLogo.setImageResource(R.drawable.channel_icon_example);
    ImageLoader.getInstance().loadImage(dl.getThumbnailUrl(), new ImageLoadingListener() {
      @Override
      public void onLoadingStarted(String s, View view) {

      }

      @Override
      public void onLoadingFailed(String s, View view, FailReason failReason) {

      }

      @Override
      public void onLoadingComplete(String s, View view, Bitmap bitmap) {
        if (_lastPlayDownloadVid.equals(downloadVid) && _playingType == ptDownloaded) {
          _setLogoImage(bitmap);
        }
      }

      @Override
      public void onLoadingCancelled(String s, View view) {}
    });

    showControllBar();
    _playDownloadedListeners.call(dl);
    return playResultOK;
  }

  /**
   * Tries in order: the channel's program with the same id, a recorded program at the same time
   * with the same name, live play for a reserved program, and finally the duplicate vid through
   * playByVid. Auto-advance is turned off after a recorded play.
   */
  public int playCollected(FavoriteProgram prog) {
    Log.v(getClass().getSimpleName(), "playCollected: " + prog);
    Channel channel = _appCtx.liveManager().findChannel(prog.getChannelId(), prog.getChannelName());
    if (channel != null) {
      RecordedProgram rp = channel.getProgram(prog.getId());
      if (rp != null) {
        int ret = playRecordedProgram(rp);
        _autoNext = false;
        return ret;
      }
      rp = channel.findProgram(prog.getProgramTime(), prog.getName());
      if (rp != null && rp.recorded()) {
        int ret = playRecordedProgram(rp);
        _autoNext = false;
        return ret;
      }
      if (prog instanceof ReservedProgram) {
        return playLive(channel);
      }
    }
    // Reached also when the channel was not found, in which case playByVid receives a null channel
    // and blanks the channel labels.
    String dupId = prog.getDupVid();
    if (!(dupId == null || dupId.isEmpty())) {
      return playByVid(dupId, prog.getName(), prog.getProgramTime(), channel);
    }
    _showError(R.string.failed_to_play_collected);
    return playResultFailed;
  }

  /**
   * Plays a program known only by its vid, using the record host's query path. Channel may be
   * null; the last-played recorded fields are set so the EPG time label, history and duplicate
   * checks use this vid.
   */
  public int playByVid(String vid, String name, long programTime, Channel channel) {

    String playPath = "/query/" + vid;

    String url_base = _appCtx.liveManager().getProductConfig().getRecordPlayHost(true);
    String url = url_base + playPath + ".json?type=vod";
    if (url.isEmpty()) {
      return playResultFailed;
    }

    if (_playingType == ptRecorded && _lastPlayRecordedId.equals(vid)) {
      return playResultSame;
    }

    if (!_checkLicense(channel, name, false)) {
      return playResultFailed;
    }

    ProductConfig productConfig = _appCtx.getProductConfig();
    final JSONObject opt = new JSONObject();
    if (!productConfig.getReferer().isEmpty()) {
      try {
        opt.put("referer", productConfig.getReferer());
      } catch (JSONException e) {
      }
    }
    String streamer = productConfig.getRecordPlayHost(false);
    TVUMLicense.AccountInfo curAccount = _appCtx.license().getCurrentAccountInfo();
    if (curAccount != null && !curAccount.isEmpty() && curAccount.cid_access_token != null
        && !curAccount.cid_access_token.isEmpty()) {
      url = url + "&__cross_domain_user=" + URLEncoder.encode(curAccount.cid_access_token);
    }

    _playingType = ptRecorded;

    String chId = "";
    String chName = "";
    if (channel != null) {
      chId = channel.getId();
      chName = channel.getName();
    }

    try {
      JSONObject extra = new JSONObject();
      extra.put("playPath", playPath);
      extra.put("chanelId", chId);
      extra.put("channelName", chName);
      extra.put("vid", vid);
      opt.put("extra", extra.toString());
      opt.put("buffer_length", 1000 * 30);
      opt.put("video_codecs", getSupportedVideoCodecList());
    } catch (JSONException e) {

    }
    _playStat = new GrabP2PSPlayerBridge(url, name, this);
    addFile(url, streamer, opt.toString(), 0, -1, -1, 0);
    resume();

    _updateCurrentProgram(channel, null);

    if (channel != null) {
      _ui.labelNo.setText(ViewUtil.toTextN(channel.getIndex() + 1, 2));
      _ui.labelName.setText(chName);
    } else {
      _ui.labelNo.setText("");
      _ui.labelName.setText("");
    }
    _ui.labelType.setText(R.string.play_type_recorded);
    _ui.labelDuration.setText("--:--");
    _ui.labelCurrentTime.setText("00:00");
    _ui.labelEPGCurrent.setText(name);
    // programTime is multiplied by 1000 before setTimeInMillis, so it is taken as seconds; only
    // hours and minutes are shown.
    _tzCal.setTimeInMillis(programTime * 1000);
    String t = ViewUtil.toTextN(_tzCal.get(Calendar.HOUR_OF_DAY), 2) + ":";
    t += ViewUtil.toTextN(_tzCal.get(Calendar.MINUTE), 2);
    _ui.labelEPGCurrentTime.setText(t);
    _ui.labelEPGNext.setText("");
    _ui.labelEPGPre.setText("");
    _ui.labelEPGPreTime.setText("");
    _ui.labelEPGNextTime.setText("");

    _lastPlayRecordedChannelId = chId;
    _lastPlayRecordedChannelName = chName;
    _lastPlayRecordedId = vid;
    _lastPlayRecordedName = name;
    _lastPlayRecordedTime = programTime;

    final String recordedId = _lastPlayRecordedId;

    _ui.lbLogo.setImageResource(R.drawable.channel_icon_example);
    // The thumbnail comes from the same query path with a .jpg suffix.
    String thumbnail = productConfig.getRecordPlayHost(true) + playPath + ".jpg?type=vod&thumbnail=thumbnail_small.jpg";
    ImageLoader.getInstance().loadImage(thumbnail, new ImageLoadingListener() {
      @Override
      public void onLoadingStarted(String s, View view) {

      }

      @Override
      public void onLoadingFailed(String s, View view, FailReason failReason) {

      }

      @Override
      public void onLoadingComplete(String s, View view, Bitmap bitmap) {
        if (_lastPlayRecordedId.equals(recordedId) && _playingType == ptRecorded) {
          _setLogoImage(bitmap);
        }
      }

      @Override
      public void onLoadingCancelled(String s, View view) {}
    });
    showControllBar();
    _autoNext = false;
    return playResultOK;
  }

  /**
   * Checks the license first, then plays the matching recorded program of the history's channel if
   * it exists; otherwise falls back to a collected program with the same id, then one whose
   * duplicate vid equals the history id.
   */
  public int playViewingHistory(ViewingHistory history) {
    Channel channel;
    // History entries from downloads are saved with an empty channel id, so no channel lookup is
    // tried for them.
    if (!history.getChannelId().isEmpty()) {
      channel = _appCtx.liveManager().findChannel(history.getChannelId(), history.getChannelName());
    } else {
      channel = null;
    }
    if (!_checkLicense(channel, history.getName(), false)) {
      return playResultFailed;
    }
    if (channel != null) {
      RecordedProgram rp = channel.getProgram(history.getId());
      if (rp != null) {
        int ret = playRecordedProgram(rp);
        _autoNext = false;
        return ret;
      }
    }
    CollectedProgramManager mgr = _appCtx.collectedPrograms();
    FavoriteProgram collected = mgr.getFavorProgram(history.getId());
    if (collected != null) {
      return playCollected(collected);
    }

    int c = mgr.getFavorProgramCount();
    for (int i = 0; i < c; i++) {
      FavoriteProgram prog = mgr.getFavorProgram(i);
      if (history.getId().equals(prog.getDupVid())) {
        return playCollected(prog);
      }
    }
    _showError(R.string.failed_to_play_history);
    return playResultFailed;
  }

  /**
   * Seekable means something is loaded, the base player is ready, and live has time-shift
   * available.
   */
  private boolean _isSeekable() {
    if (_playingType == ptNone) {
      return false;
    }
    if (!ready()) {
      return false;
    }
    if (_playingType == ptLive && !hasTimeShiftMode()) {
      return false;
    }
    return true;
  }

  /**
   * Runs once the base player is prepared. For recorded and downloaded items it offers to resume
   * from history, saves history, then sets the duration label and slider range; live needs nothing
   * here because updatePosition sets its window.
   */
  private void _onPlayReady() {
    _ui.btnBigPlay.setChecked(false);
    _seekable = _isSeekable();
    if (_playStat != null) {
      _playStat.loadOK();
    }
    switch (_playingType) {
      case ptNone:
        break;
      case ptLive:
        break;
      case ptRecorded:
      case ptDownloaded:
        int dur = duration();
        ViewingHistory history;
        if (_playingType == ptRecorded) {
          history = _appCtx.viewingHistory().getViewingHistory(_lastPlayRecordedId);
        } else {
          history = _appCtx.viewingHistory().getViewingHistory(_lastPlayDownloadVid);
        }
        boolean act = false;
        // Offers resume only for unfinished history past 10 seconds; the question counts down from
        // 10 and defaults to not resuming.
        if (history != null && !history.getEnded() && history.getPosition() > 10 * 1000) {
          // The flag is set around the question so that position updates arriving meanwhile do not
          // save the start position over the stored one.
          _askingSeek = true;
          act = _ask(R.string.play_last_position_title, R.string.play_last_position, 10, false);
          _askingSeek = false;
        }
        if (act) {
          int pos = history.getPosition();
          if (_playStat != null) {
            _playStat.seek(pos, 0);
          }
          // Downloaded items seek to a key frame, recorded items to the exact position.
          if (_playingType == ptDownloaded) {
            seekToKeyFrame(pos);
          } else {
            seek(pos);
          }
        }
        _savePlayHistory(true);
        // Duration is in milliseconds; example: 3725000 gives 3725 s, shown as 62:05.
        int sec = dur / 1000;
        _ui.labelDuration.setText(ViewUtil.toTextN(sec / 60, 2) + ":" + ViewUtil.toTextN(sec % 60, 2));
        _enableSlider(true);
        _ui.sliderProgress.setMax(dur);
        _updateProgress(0);
        break;
    }
  }

  /**
   * Writes the current position to viewing history unless it moved less than 30 seconds since the
   * last save; force skips that limit. Nothing is saved while the resume question is open or while
   * the duration is zero.
   */
  private void _savePlayHistory(boolean force) {
    if (_askingSeek) {
      return;
    }
    int pos = currentPosition();
    if (Math.abs(pos - _lastPlayHistoryPos) < 30 * 1000 && !force) {
      return;
    }
    _lastPlayHistoryPos = pos;
    int dur = duration();
    if (dur == 0L) {
      return;
    }

    // Live playback is never saved; downloads are saved with empty channel id and name.
    if (_playingType == ptRecorded) {
      _appCtx.viewingHistory().addViewingHistory(_lastPlayRecordedId, _lastPlayRecordedName,
          _lastPlayRecordedChannelId, _lastPlayRecordedChannelName, pos, dur, ended(), -1);
    } else if (_playingType == ptDownloaded) {
      _appCtx.viewingHistory().addViewingHistory(_lastPlayDownloadVid, _lastPlayDownloadName,
          "", "", pos, dur, ended(), -1);
    }
  }

  private void _handleLoadError() {
    _showError(R.string.failed_to_load_video);
    clear();
  }

  /**
   * Shows a countdown question and returns whether OK was chosen. The result is read from the
   * array after showModal returns; the array lets the click handlers set it from inner classes.
   */
  public boolean _ask(int titleId, int contentId, int countDownSec, final boolean defaultOK) {
    final boolean[] result = {false};
    final AskWidget askWidget = new AskWidget(getContext(), countDownSec, defaultOK);
    askWidget.setTitle(titleId);
    askWidget.setContent(contentId);
    askWidget.setOKHandler(new OnClickListener() {
      @Override
      public void onClick(View v) {
        result[0] = true;
        askWidget.dismiss();
      }
    });
    askWidget.setCancelHandler(new OnClickListener() {
      @Override
      public void onClick(View v) {
        result[0] = false;
        askWidget.dismiss();
      }
    });
    askWidget.showModal();
    return result[0];
  }

  /**
   * At end of play, history is saved as ended. When auto-advance is on for a recorded program, the
   * next recorded program of the same channel is played; reaching a current or future program, the
   * end of the list, or a missing program falls back to live on that channel.
   */
  private void _handlePlayEof() {
    if (_playStat != null) {
      _playStat.playEnd();
    }
    _savePlayHistory(true);
    _ui.btnBigPlay.setChecked(true);
    if (!_autoNext || _playingType != ptRecorded) {
      return;
    }
    Channel channel = _appCtx.liveManager().findChannel(_lastPlayRecordedChannelId, _lastPlayRecordedChannelName);
    if (channel == null) {
      return;
    }
    RecordedProgram last = channel.getProgram(_lastPlayRecordedId);
    if (last == null) {
      playLive(channel);
      return;
    }
    RecordedProgram prog = last;
    while (true) {
      prog = prog.getNext();
      if (prog == null) {
        break;
      }
      if (prog.recorded()) {
        playRecordedProgram(prog);
        return;
      }
      if (prog.current() || prog.future()) {
        playLive(channel);
        return;
      }
    }
    playLive(channel);
  }

  /**
   * Substring match against restrictNames; a null name is treated as unrestricted.
   */
  private boolean maybeRestric(String name) {
    if (name == null) {
      return false;
    }
    for (int i = 0; i < restrictNames.length; i++) {
      if (name.contains(restrictNames[i])) {
        return true;
      }
    }
    return false;
  }

  private boolean _checkLicense(Channel channel) {
    return _checkLicense(channel, null, false);
  }

  /**
   * Decides whether playback may start and performs the side effects. Without noAction it first
   * cancels delayed loads and clears playback, so every play method stops the current item here.
   * Missing customer info or an unconfirmed trial asks for login; an expired or disabled product
   * queues a subscription question; a restricted channel or program name shows the child lock when
   * required. On success, single play is started.
   */
  private boolean _checkLicense(Channel channel, String progName, boolean noAction) {
    if (!noAction) {
      _delayPlayHandler.removeCallbacksAndMessages(null);
      clear();
    }
    boolean granted = true;
    TVUMLicense.AccountInfo accountInfo = _appCtx.license().getCurrentAccountInfo();
    if (accountInfo == null || !accountInfo.hasCustomerInfo()) {
      if (_loginRequired != null) {
        _loginRequired.run();
      }
      return false;
    } else {
      TVUMLicense.ProductInfo productInfo = accountInfo.getCurrentProduct();
      if (productInfo == null) {
        granted = false;
      } else {
        if (productInfo.leftTime <= 0 || !productInfo.enabled) {
          granted = false;
        }

      }
      // An unconfirmed trial account is sent to login even when the product is otherwise granted.
      if (productInfo != null && productInfo.trial && !accountInfo.confirmed) {
        if (_loginRequired != null) {
          _loginRequired.run();
        }
        return false;
      }
      if (!granted) {
        if (_askingMakeSubscription) {
          return false;
        }
        // The subscription question is posted rather than shown here, so this method returns false
        // immediately; the flag is set inside the posted task and blocks a second question until
        // it closes.
        _handler.post(new Runnable() {
          @Override
          public void run() {
            _askingMakeSubscription = true;
            boolean needSub = _ask(R.string.play_need_subscription_title, R.string.play_need_subscription, 10, true);
            if (needSub && _makeSubscription != null) {
              _makeSubscription.run();
            }
            _askingMakeSubscription = false;
          }
        });
        return false;
      }
      // noAction callers only want the subscription result, so child lock and single-play
      // registration are skipped.
      if (noAction) {
        return granted;
      }
      // For live without a program name, the channel's current program name is checked for rating
      // markers.
      if (progName == null && channel != null) {
        RecordedProgram program = channel.currentProgram();
        if (program != null) {
          progName = program.getName();
        }
      }
      if ((channel != null && channel.isRestrict()) || maybeRestric(progName)) {
        if (_appCtx.getChildLock().requireChildLock()) {
          new ChildLockWidget(getContext(), _appCtx).show();
          return false;
        }
      }
      _multiPlayStop = false;
      // The first check after setup or a multi-play block passes true, later ones false.
      _appCtx.license().startSinglePlay(_singleForcePlay);
      _singleForcePlay = false;
      return granted;
    }
  }

  /**
   * Stops playback and warns with both a toast and an alert. The next license check forces single
   * play, and license updates stop restarting live until then.
   */
  private void _handleMultiPlay() {
    clear();
    _showError(R.string.multiple_play_session);
    AlertWidget alertWidget = new AlertWidget(getContext(),  R.string.warning, R.string.multiple_play_session);
    alertWidget.show();
    _singleForcePlay = true;
    _multiPlayStop = true;
  }

  private void _showError(int msgId) {
    _appCtx.toast(msgId, true);
  }

  /**
   * Resets playing state to ptNone and clears seek, touch and time-shift state; _updateProgress
   * then zeroes the slider because the type is already ptNone.
   */
  private void _onClear() {
    hideControlBar();
    _ui.btnBigPlay.setVisibility(View.INVISIBLE);
    _ui.btnBigPlay.setChecked(false);
    _playingType = ptNone;
    _preSeeking = false;
    _touching = false;
    _seekable = false;
    _updateProgress(0);
    _enableSlider(false);
    _minTC = 0;
    _maxTC = 0;
    _appCtx.license().stopSinglePlay();
    _lastPlayHistoryPos = 0;
    _delayPlayHandler.removeCallbacksAndMessages(null);
  }

  /**
   * Used for automatic starts: does nothing if something is playing or the network is marked
   * expensive. Picks the saved channel, else the first free channel, else the first channel.
   */
  private void _playLastLive() {
    if (_playingType != ptNone) {
      return;
    }
    if (_appCtx.isExpensiveNetwork()) {
      return;
    }
    LiveManager mgr = _appCtx.liveManager();
    Channel channel = null;
    if (!_lastPlayLiveName.isEmpty() || !_lastPlayLiveId.isEmpty()) {
      channel = mgr.findChannel(_lastPlayLiveId, _lastPlayLiveName);
    }
    if (channel == null) {
      int c = mgr.getChannelCount();
      for (int i = 0; i < c; i++) {
        Channel ch = mgr.getChannel(i);
        if (ch.isFree()) {
          channel = ch;
          break;
        }
      }
    }
    if (channel == null && mgr.getChannelCount() != 0) {
      channel = mgr.getChannel(0);
    }
    if (channel != null) {
      playLive(channel);
    }
  }

  /**
   * After a channel-list change, playback of a channel that is no longer listed is stopped and a
   * replacement is chosen by _playLastLive.
   */
  private void _checkCurrentLiveExists() {
    if (_playingType != ptLive) {
      return;
    }
    LiveManager mgr = _appCtx.liveManager();
    if (mgr.findChannel(_lastPlayLiveId, _lastPlayLiveName) == null) {
      clear();
      _playLastLive();
    }
  }

  private String formatProgramTime(RecordedProgram prog) {
    String str = ViewUtil.toTextN(prog.getHour(), 2) + ":";
    str += ViewUtil.toTextN(prog.getMin(), 2);
    return str;
  }

  /**
   * Fills the previous, current and next EPG rows around the given program, or the channel's
   * current program when none is given; without both a channel and a program all six labels are
   * blanked.
   */
  private void _updateCurrentProgram(Channel channel, RecordedProgram program) {
    if (program == null && channel != null) {
      program = channel.currentProgram();
    }
    if (program == null || channel == null) {
      _ui.labelEPGCurrent.setText("");
      _ui.labelEPGCurrentTime.setText("");
      _ui.labelEPGPre.setText("");
      _ui.labelEPGPreTime.setText("");
      _ui.labelEPGNext.setText("");
      _ui.labelEPGNextTime.setText("");
      return;
    }

    _ui.labelEPGCurrentTime.setText(formatProgramTime(program));
    _ui.labelEPGCurrent.setText(program.getName());
    RecordedProgram prog = program.getPre();
    if (prog != null) {
      _ui.labelEPGPreTime.setText(formatProgramTime(prog));
      _ui.labelEPGPre.setText(prog.getName());
    } else {
      _ui.labelEPGPreTime.setText("");
      _ui.labelEPGPre.setText("");
    }

    prog = program.getNext();
    if (prog != null) {
      _ui.labelEPGNextTime.setText(formatProgramTime(prog));
      _ui.labelEPGNext.setText(prog.getName());
    } else {
      _ui.labelEPGNextTime.setText("");
      _ui.labelEPGNext.setText("");
    }
  }

  /**
   * Moves to the adjacent channel by index, wrapping at both ends. Example: with 10 channels,
   * going back from index 0 gives 9 and going forward from 9 gives 0. Works only while live is
   * playing.
   */
  public boolean playNextChannel(boolean forward) {
    if (_playingType != ptLive) {
      return false;
    }
    if (_lastPlayLiveId == null || _lastPlayLiveId.isEmpty()) {
      return false;
    }
    Channel channel = _appCtx.liveManager().getChannel(_lastPlayLiveId);
    if (channel == null) {
      return false;
    }
    int cur = channel.getIndex();
    int total = _appCtx.liveManager().getChannelCount();
    if (forward) {
      cur++;
    } else {
      cur--;
    }
    if (cur < 0) {
      cur = total - 1;
    } else if (cur >= total) {
      cur = 0;
    }
    channel = _appCtx.liveManager().getChannel(cur);
    if (channel == null) {
      return false;
    }
    playLive(channel, false);
    return true;
  }

  @Override
  public void attachPlayer(P2PSPlayer player) {}

  @Override
  public void detachPlayer() {}

  @Override
  public void playSourceChanged() {}

  /**
   * Holds the view's child widgets, looked up once in setup. labelCurrentTime and labelDuration
   * are the start and end time labels of the footer.
   */
  static class UI {
    TextView labelNo;
    TextView labelName;
    View topFrame;
    View controlFrame;
    TextView labelType;
    TextView labelDuration;
    TextView labelCurrentTime;
    ImageView lbLogo;
    TextView labelEPGPreTime;
    TextView labelEPGPre;
    TextView labelEPGCurrentTime;
    TextView labelEPGCurrent;
    TextView labelEPGNextTime;
    TextView labelEPGNext;
    ProgressBar sliderProgress;
    View sliderThumb;
    CheckBox btnBigPlay;

    UI(View view) {
      labelNo = (TextView)view.findViewById(R.id.tv_no);
      labelName = (TextView)view.findViewById(R.id.tv_name);
      topFrame = view.findViewById(R.id.ctly_header);
      controlFrame = view.findViewById(R.id.ctly_footer);
      labelType = (TextView)view.findViewById(R.id.tv_type);
      labelDuration = (TextView)view.findViewById(R.id.tv_endTime);
      labelCurrentTime = (TextView)view.findViewById(R.id.tv_startTime);
      lbLogo = (ImageView) view.findViewById(R.id.iv_channel_logo);
      labelEPGPreTime = (TextView)view.findViewById(R.id.tv_time);
      labelEPGPre = (TextView)view.findViewById(R.id.epg1);
      labelEPGCurrentTime = (TextView)view.findViewById(R.id.tv_time2);
      labelEPGCurrent = (TextView)view.findViewById(R.id.epg2);
      labelEPGNextTime = (TextView)view.findViewById(R.id.tv_time3);
      labelEPGNext = (TextView)view.findViewById(R.id.epg3);
      sliderProgress = (ProgressBar) view.findViewById(R.id.pb_progress);
      sliderThumb = view.findViewById(R.id.tv_thumb);
      btnBigPlay = (CheckBox)view.findViewById(R.id.big_play);
    }
  }
}
