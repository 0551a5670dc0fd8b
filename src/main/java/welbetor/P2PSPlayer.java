package welbetor;

import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import zensaren.FileTimeInfo;

import welbetor.aidl.OnBufferingUpdateListener;
import welbetor.aidl.OnVideoSizeChangedListener;

/**
 * Layout order matters: init adds the surface first, and clearScreen re-inserts it at index 0, so
 * the debug text, status text and later-added overlays stay drawn above the video.
 */
public class P2PSPlayer extends FrameLayout {

	/**
	 * Per-device playback settings, matched by setupPlayPolicy against the Hardware line of
	 * /proc/cpuinfo. vodUseTS or liveUseTS chooses a TS stream over m3u8, padding chooses the
	 * padded TS path, bufferEmptyToEnd lets checkEOF end on buffering after the provider stops,
	 * and traditionalMode makes beginPlay receive "tsserver".
	 */
	private static class AndroidBoxPolicy {
		public String name;
		public boolean vodUseTS;
		public boolean liveUseTS;
		public boolean padding;
		public boolean bufferEmptyToEnd;
		public boolean traditionalMode;

		public AndroidBoxPolicy(String name, boolean vodUseTS, boolean liveUseTS, boolean padding,
				boolean bufferEmptyToEnd, boolean traditionalMode) {
			this.name = name;
			this.vodUseTS = vodUseTS;
			this.liveUseTS = liveUseTS;
			this.padding = padding;
			this.bufferEmptyToEnd = bufferEmptyToEnd;
			this.traditionalMode = traditionalMode;
		}
	}

	/**
	 * Searched in order, and the first entry whose name is a prefix of the hardware string wins.
	 * setupPlayPolicy may replace index 1 on API 26 and above, and because the array is static,
	 * that change is seen by every player instance.
	 */
	private static AndroidBoxPolicy[] gAndroidBoxPolicy = { new AndroidBoxPolicy("godbox", true, false, true, false, false),
			new AndroidBoxPolicy("Amlogic", true, true, true, true, true),
			new AndroidBoxPolicy("bigfish", true, true, true, true, false),
			new AndroidBoxPolicy("sun8i", false, false, false, true, true), };

	/**
	 * Holds the arguments of one addFile call, without the insert position, so that
	 * afterDataPrividerCreated can re-add the whole list, in order, to a freshly bound service.
	 */
	class PlayItem {
		public String url;
		public int start;
		public int duration;
		public int type;
		public String streamer;
		public String opts;

		public PlayItem(String url, String streamer, String opts, int start, int duration, int type) {
			this.url = url;
			this.start = start;
			this.duration = duration;
			this.type = type;
			this.streamer = streamer;
			this.opts = opts;
		}
	}

	/**
	 * Only views that implement this can become the controller; the player casts _controllerView
	 * to it on every source change, status change and position update. updatePosition is called
	 * from the 100 ms timer while the player is ready and not pausing.
	 */
	public interface IController {
		void attachPlayer(P2PSPlayer player);

		void detachPlayer();

		void hideController();

		void playSourceChanged();

		void showController();

		void statusChanged();

		void updatePosition(int position, int duration);
	}

	/**
	 * Local mirror of the service's play list. It survives service rebinds and crashes and is
	 * re-sent after each bind.
	 */
	private List<PlayItem> _items;

	/**
	 * Policy flags, normally set by setupPlayPolicy. useTS and usePadding choose the URL path in
	 * createPlayer, bufferEmptyToEnd changes checkEOF, traditionalMode changes the beginPlay
	 * argument, and handleKey decides whether key events are acted on.
	 */
	public boolean useTS = false;
	public boolean usePadding = false;
	public boolean bufferEmptyToEnd = false;
	public boolean traditionalMode = false;
	public boolean handleKey = false;

	/**
	 * Both are detected once in init. A failed probe leaves false and an empty list, and in
	 * setupPlayPolicy the false value forces traditional mode.
	 */
	private boolean _hasHardAVC;
	private String _codecList;

	public P2PSPlayer(Context context) {
		super(context);
		init();
	}

	public P2PSPlayer(Context context, AttributeSet set) {
		super(context, set);
		init();
	}

	/**
	 * Returns "" when no service is bound or the remote call throws; the timer shows this text in
	 * the debug overlay.
	 */
	public String getStatus() {
		try {
			if (_dataProvider != null)
				return _dataProvider.getStatus();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public boolean noSignal() {
		try {
			if (_dataProvider != null)
				return _dataProvider.noSignal();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * insertPos -1 appends; any other value must lie in 0..size inclusive. With 3 items, 0 to 3
	 * are accepted and 4 or -2 return false. The local list changes first, so if the remote call
	 * fails the item is still kept and will be sent on the next bind.
	 */
	public boolean addFile(String url, String streamer, String opts, int start, int duration, int insertPos, int type) {
		if (((insertPos != -1) && ((insertPos < 0) || (insertPos > _items.size()))))
			return false;
		PlayItem item = new PlayItem(url, streamer, opts, start, duration, type);
		if (insertPos == -1)
			_items.add(item);
		else
			_items.add(insertPos, item);
		if (_dataProvider != null) {
			try {
				_dataProvider.addFile(url, streamer, opts, start, duration, insertPos, type);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		if (_controllerView != null)
			((IController) _controllerView).playSourceChanged();
		return true;
	}

	public int fileCount() {
		return _items.size();
	}

	/**
	 * Empties both the local mirror and the bound service's list; the controller is told the
	 * source changed even when no service is bound.
	 */
	public void clear() {
		_items.clear();
		if (_dataProvider != null) {
			try {
				_dataProvider.clear();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		if (_controllerView != null)
			((IController) _controllerView).playSourceChanged();
	}

	/**
	 * Valid indexes are 0..size-1. The same index is removed remotely, which relies on the two
	 * lists having the same order.
	 */
	public boolean removeFile(int removePos) {
		if ((removePos < 0) || (removePos >= _items.size()))
			return false;
		_items.remove(removePos);
		if (_dataProvider != null) {
			try {
				_dataProvider.removeFile(removePos);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		if (_controllerView != null)
			((IController) _controllerView).playSourceChanged();
		return true;
	}

	/**
	 * The index is checked against the local list. The result is false when no service is bound or
	 * the remote call fails.
	 */
	public boolean fileReady(int filePos) {
		if ((filePos < 0) || (filePos >= _items.size()))
			return false;
		if (_dataProvider != null) {
			try {
				return _dataProvider.fileReady(filePos);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public boolean dataProviderCreated() {
		return (_dataProvider != null);
	}

	public IP2PSRemote getService() {
		return _dataProvider;
	}

	/**
	 * _currentPos is refreshed by the timer. _oldPos with _needSeekToOldPos is the position that
	 * createPlayer restores when a player is rebuilt. _lastCheckPos starts at -2, which means no
	 * position has been sampled yet, and _samePosCount counts timer ticks without movement after
	 * the provider stopped.
	 */
	private boolean _needSeekToOldPos = false;
	private int _currentPos = 0;
	private int _oldPos = 0;
	private int _lastCheckPos = -2;
	private int _samePosCount = 0;
	/**
	 * Intended play state: set by resume and seeks, cleared by pause, stop and end of stream. It
	 * does not by itself mean frames are moving.
	 */
	private boolean _playing = false;
	private boolean _lastLoading = false;
	private boolean _ended = false;
	private boolean _everReady = false;
	/**
	 * Taken from the service after beginPlay. When true no MediaPlayer is created and the service
	 * renders onto the surface handed to it.
	 */
	private boolean _usingRaw = false;
	private ServiceConnection _svcConn;
	private IP2PSRemote _dataProvider;
	private Interfaces.OnCompletionListener _onComplete;
	private Interfaces.OnPreparedListener _onPrepared;
	private Interfaces.OnSeekCompleteListener _onSeekComplete;
	private Interfaces.OnVideoSizeChangedListener _onVideoSizeChanged;
	private Interfaces.OnBufferingUpdateListener _onBufferingUpdate;
	private TextView _statusText;
	private Handler _handler;
	private SurfaceHolder _holder;

	/**
	 * Increased when a MediaPlayer is created and decreased whenever one is released; used only in
	 * log messages.
	 */
	private int _activePlayerCount = 0;

	private SurfaceView _sf;
	private MediaPlayer _player;

	private boolean _enableDebugMsg = false;
	private boolean _enableDebugKey = false;
	/**
	 * State of the volume-key sequence that toggles the debug overlay; msgInvalidateDebugKey
	 * clears it after 2 s without a volume key.
	 */
	private int _debugKeyCount = 0;
	private boolean _debugKeyStateDown = false;
	private TextView _debugText;
	private CharSequence _lastErrorMsg;

	private boolean _pausing = false;
	private boolean _seeking = false;
	private boolean _preparing = false;
	/**
	 * Set only by a raw-mode buffering report of 100 percent, and cleared by every accepted seek
	 * and every new bind. In raw mode ready() returns this flag.
	 */
	private boolean _rawBufferFinish = false;

	private boolean _showingStatus = false;
	private boolean _timeShift = false;

	private boolean _recoverFromCrash = false;

	private String _lastErrMsg = "";

	private SimpleDateFormat _sdf = new SimpleDateFormat("HH:mm:ss");

	/**
	 * True between surfaceCreated and surfaceDestroyed; createPlayer does nothing while it is
	 * false.
	 */
	private boolean _surfaceOK = false;

	protected View _pausingView;
	protected View _loadingView;
	protected View _controllerView;

	private GestureDetector _gesture;

	private Interfaces.OnErrorListener _onPlayError = null;

	/**
	 * One-shot guards. onPrepared fires once per stop cycle and onSeekComplete once per seek; the
	 * seek flag starts true so nothing fires before the first seek. _errorFired keeps checkError
	 * from reporting the same service error on every tick until the next bind resets it.
	 */
	private boolean _onPreparedCalled = false;
	private boolean _onSeekCompleteCalled = true;
	private boolean _errorFired;

	public void setOnPlayError(Interfaces.OnErrorListener onError) {
		_onPlayError = onError;
	}

	public void setOnPreparedListener(Interfaces.OnPreparedListener l) {
		_onPrepared = l;
	}

	public void setOnCompletionListener(Interfaces.OnCompletionListener l) {
		_onComplete = l;
	}

	public void setOnSeekCompleteListener(Interfaces.OnSeekCompleteListener l) {
		_onSeekComplete = l;
	}

	public void setOnVideoSizeChangedListener(Interfaces.OnVideoSizeChangedListener l) {
		_onVideoSizeChanged = l;
	}

	public void setOnBufferingUpdateListener(Interfaces.OnBufferingUpdateListener l) {
		_onBufferingUpdate = l;
	}

	/**
	 * False when unbound or when the remote call fails.
	 */
	public boolean isLive() {
		if (!dataProviderCreated())
			return false;
		try {
			return _dataProvider.isLive();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The service reports an int: 1 means currently in time shift. hasTimeShiftMode treats any
	 * non-zero value as available, so a value of 2 gives hasTimeShiftMode true but inTimeShiftMode
	 * false.
	 */
	public boolean inTimeShiftMode() {
		if (!dataProviderCreated())
			return false;
		try {
			return (_dataProvider.inTimeShiftMode() == 1);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean hasTimeShiftMode() {
		if (!dataProviderCreated())
			return false;
		try {
			return (_dataProvider.inTimeShiftMode() != 0);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The UI state and flags change first, whatever happens afterwards. In raw mode only the
	 * service is paused. While a MediaPlayer is still preparing nothing is paused here; onPrepared
	 * sees _pausing and calls pause again. A failure is kept in _lastErrMsg.
	 */
	public void pause() {

		_lastErrMsg = "";

		_playing = false;
		_pausing = true;
		showStatusText();
		if (_controllerView != null)
			((IController) _controllerView).statusChanged();
		if (_pausingView != null) {
			_pausingView.setVisibility(View.VISIBLE);
			_pausingView.requestLayout();
		}
		
		if (_usingRaw) {
			if (_dataProvider != null) {
				try {
					_dataProvider.pause();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			return;
		}

		if (_player == null)
			return;

		if (_preparing)
			return;

		try {
			_player.pause();
			try {
				_dataProvider.pause();
			} catch (RemoteException e) {
				e.printStackTrace();
				_lastErrMsg = e.getMessage();
			}
		} catch (IllegalStateException e) {
			_lastErrMsg = e.getMessage();
		}

	}

	/**
	 * Without a bound service this binds one and returns. Because _playing is now true,
	 * afterDataPrividerCreated later calls play and createPlayer. In MediaPlayer mode the player
	 * restarts only if the service reports ready; otherwise the call returns without starting.
	 */
	public void resume() {

		_lastErrMsg = "";

		_playing = true;
		_pausing = false;
		showStatusText();
		if (_controllerView != null)
			((IController) _controllerView).statusChanged();
		if (_pausingView != null)
			_pausingView.setVisibility(View.INVISIBLE);

		if (_dataProvider == null) {
			// 尝试重新创建
			recreateDataProvider();
			return;
		}

		if (_usingRaw) {
			if (_dataProvider != null) {
				try {
					_dataProvider.play();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			return;
		}

		if (_preparing)
			return;

		if (_player == null)
			return;

		try {
			if (!_dataProvider.ready())
				return;

			_player.start();
			_dataProvider.play();
		} catch (Exception e) {
			_lastErrMsg = e.getMessage();
			e.printStackTrace();
		}
	}

	/**
	 * In raw mode, ready requires the service to be ready and a 100 percent buffering report. In
	 * MediaPlayer mode, it requires a player that has finished preparing.
	 */
	public boolean ready() {
		if ((_player == null) && (!_usingRaw))
			return false;
		if (_dataProvider == null)
			return false;
		try {
			if (!_dataProvider.ready())
				return false;
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
		if (_usingRaw)
			return _rawBufferFinish;
		else
			return !_preparing;
	}

	/**
	 * All three seek entry points clear _pausing, so playback continues after the seek.
	 */
	public void seek(int ms) {
		_pausing = false;
		innerSeek(ms, 0, false, false, false);
	}

	public void seekToKeyFrame(int ms) {
		_pausing = false;
		innerSeek(ms, 0, false, true, false);
	}

	public void seekByTimeCode(double timeCode, boolean isEndTime, boolean seekToKeyFrame, boolean fromCapture) {
		_pausing = false;
		innerSeek(0, timeCode, isEndTime, seekToKeyFrame, fromCapture);
	}

	/**
	 * Returns null when unbound or when the remote call fails.
	 */
	public FileTimeInfo getFileTimeInfo(int index) {
		if (!dataProviderCreated())
			return null;
		try {
			return _dataProvider.getFileTimeInfo(index);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A non-zero timeCode chooses a time-code seek; otherwise ms is used, either exactly or to a
	 * key frame. _oldPos is set to ms, but _needSeekToOldPos is cleared so createPlayer does not
	 * seek a second time. If the service rejects the seek, the method returns with the MediaPlayer
	 * closed and _playing true, and the timer's createPlayer call reopens it later.
	 */
	private void innerSeek(int ms, double timeCode, boolean isEndTime, boolean seekToKeyFrame, boolean fromCapture) {
		Log.v("P2PSPlayer", "seek: " + ms);

		_lastErrMsg = "";

		if (!dataProviderCreated())
			return;

		// The current MediaPlayer is closed before the service repositions, so no player is left
		// reading the old stream during the seek.
		if (!_usingRaw)
			closePlayer();

		_ended = false;
		_playing = true;
		_pausing = false;
		_needSeekToOldPos = false;
		_oldPos = ms;
		_onSeekCompleteCalled = false;
		if (_controllerView != null)
			((IController) _controllerView).statusChanged();
		if (_pausingView != null)
			_pausingView.setVisibility(View.INVISIBLE);

		try {
			if (timeCode != 0) {
				if (!_dataProvider.seekByTimeCode(timeCode, isEndTime, seekToKeyFrame, fromCapture))
					return;
				_rawBufferFinish = false;
			} else {
				if (seekToKeyFrame) {
					if (!_dataProvider.seekToKeyFrame(ms))
						return;
				} else {
					if (!_dataProvider.seek(ms))
						return;
				}
				_rawBufferFinish = false;
			}
			if (!_usingRaw)
				_dataProvider.play();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		// 创建播放
		try {
			if (!_usingRaw) {
				// createPlayer returns early while _player is non-null, so closing first makes
				// sure a new MediaPlayer is built to read from the new position.
				closePlayer();
				createPlayer();
			}
			showStatusText();
		} catch (Exception e) {
			_lastErrMsg = e.getMessage();
			e.printStackTrace();
		}
	}

	/**
	 * Returns 0 when unbound or when the remote call fails.
	 */
	public int duration() {
		if (!dataProviderCreated())
			return 0;
		try {
			return _dataProvider.duration();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Converts the current playback time into a time code through the service. The time is the
	 * service's raw time in raw mode and the MediaPlayer position otherwise. 0 stands for unknown,
	 * and setTimeText then hides the clock line.
	 */
	public double getTimeCode() {
		if (!dataProviderCreated())
			return 0;

		if (_usingRaw) {
			try {
				int rawTime = _dataProvider.getRawTime();
				if (rawTime == -1)
					return 0;
				return _dataProvider.getOutSidePlayerTimeCode(rawTime);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return 0;
		}

		if (_player == null)
			return 0;

		if (_preparing)
			return 0;

		int pos;
		try {
			pos = _player.getCurrentPosition();
		} catch (Exception e) {
			return 0;
		}
		try {
			return _dataProvider.getOutSidePlayerTimeCode(pos);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Returns -1 for unknown. In raw mode, a raw time of -1 passes through as unknown and other
	 * negative values are clamped to 0. In MediaPlayer mode, a failed position read leaves pos at
	 * 0. Either position is mapped to stream time by the service.
	 */
	private int currentPositionInner() {
		if (!dataProviderCreated())
			return -1;

		if (_usingRaw) {
			try {
				int rawTime = _dataProvider.getRawTime();
				if (rawTime == -1)
					return -1;
				if (rawTime < 0)
					rawTime = 0;
				return _dataProvider.getOutSidePlayerStreamTime(rawTime);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return -1;
		}

		if (_player == null)
			return -1;

		if (_preparing)
			return -1;

		int pos = 0;
		try {
			try{
				pos = _player.getCurrentPosition();
			}catch(Throwable e){
			}
			if (pos < 0)
				pos = 0;
			return _dataProvider.getOutSidePlayerStreamTime(pos);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;

	}

	/**
	 * Maps the -1 "unknown" result to 0 for callers that need a plain position.
	 */
	public int currentPosition() {
		int ret = currentPositionInner();
		return (ret == -1) ? 0 : ret;
	}

	/**
	 * In raw mode this is true only while the service is not buffering. If that remote call fails,
	 * it falls back to _playing.
	 */
	public boolean playing() {
		if (_dataProvider == null)
			return false;

		if ((_player == null) && (!_usingRaw))
			return false;

		if (!_playing)
			return false;

		if (_usingRaw) {
			try {
				boolean buffering = _dataProvider.rawBufferring();
				return !buffering;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		return _playing;
	}

	public boolean pausing() {
		return _pausing;
	}

	public void enableStatusText(boolean enable) {
		if (enable)
			_statusText.setVisibility(VISIBLE);
		else
			_statusText.setVisibility(INVISIBLE);
		updateStatusText();
	}

	/**
	 * Turning the overlay on installs fresh layout params, which also drops any vertical offset
	 * left by dragging or by the volume keys.
	 */
	public void enableDebugText(boolean enable) {
		if (enable != _enableDebugMsg) {
			if (enable) {
				LayoutParams params = new LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);
				_debugText.setLayoutParams(params);
			}
		}
		_enableDebugMsg = enable;
		if (_enableDebugMsg)
			_debugText.setVisibility(View.VISIBLE);
		else
			_debugText.setVisibility(View.INVISIBLE);
	}

	public void enableDebugKey(boolean enable) {
		_enableDebugKey = enable;
	}

	/**
	 * closeService unbinds and drops the service. removeCallbacksAndMessages(null) stops the timer
	 * and any pending restart or status hide; the timer starts again only after the next bind.
	 */
	public void stop() {
		if (_player != null) {
			Log.v("P2PSPlayer", "Stop current player: " + _player.hashCode() + ", playercount=" + _activePlayerCount);
		} else {
			Log.v("P2PSPlayer", "Stop no player");
		}

		closeService();

		_playing = false;
		_preparing = false;
		_seeking = false;
		_pausing = false;
		_needSeekToOldPos = false;
		_currentPos = 0;
		_oldPos = 0;
		_videoWidth = 0;
		_videoHeight = 0;
		_everReady = false;
		_onPreparedCalled = false;
		_onSeekCompleteCalled = true;
		_lastLoading = false;
		_handler.removeCallbacksAndMessages(null);

		if (_controllerView != null)
			((IController) _controllerView).statusChanged();
		if (_pausingView != null)
			_pausingView.setVisibility(View.INVISIBLE);
		if (_loadingView != null)
			_loadingView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Detaching a SurfaceView destroys its surface, and re-adding it creates a new one. The
	 * surface callbacks therefore close the player and build a new one. Index 0 keeps the video
	 * behind the overlays.
	 */
	public void clearScreen() {
		LayoutParams params = (LayoutParams) _sf.getLayoutParams();
		removeView(_sf);
		addView(_sf, 0);
		_sf.setLayoutParams(params);

		_holder = _sf.getHolder();
	}

	/**
	 * Asks the service for the id of the item now playing, then builds its file info through
	 * P2PSMgr; null when unbound or on any failure.
	 */
	public P2PSMgr.P2PSFileInfo getCurrentFileInfo() {
		IP2PSRemote svc = _dataProvider;
		if (svc == null) {
			Log.e("P2PSService", "Service is not init");
			return null;
		}
		try {
			return P2PSMgr.getFileInfo(svc, svc.getCurrentPlayVsid());
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	public boolean ended() {
		return _ended;
	}

	public void release() {
		this.stop();
	}

	/**
	 * A width or height of 0 means WRAP_CONTENT, and the view is centred. Passing the current view
	 * does nothing, and null only removes the old view. Visibility is then set by updateStatusText
	 * from the loading state.
	 */
	public void setLoadingView(View v, int width, int height) {
		if (v == _loadingView)
			return;
		if (_loadingView != null)
			removeView(_loadingView);
		_loadingView = v;
		if (_loadingView == null)
			return;
		int finalWidth = (width == 0) ? FrameLayout.LayoutParams.WRAP_CONTENT : width;
		int finalHeight = (height == 0) ? FrameLayout.LayoutParams.WRAP_CONTENT : height;
		FrameLayout.LayoutParams params;
		params = new FrameLayout.LayoutParams(finalWidth, finalHeight);
		params.gravity = Gravity.CENTER;
		addView(v);
		v.setLayoutParams(params);
		v.requestLayout();
	}

	/**
	 * Same layout rules as the loading view. Visibility starts from the current pause state,
	 * because pause and resume only toggle it on later changes.
	 */
	public void setPausingView(View v, int width, int height) {
		if (v == _pausingView)
			return;
		if (_pausingView != null)
			removeView(_pausingView);
		_pausingView = v;
		if (_pausingView == null)
			return;
		int finalWidth = (width == 0) ? FrameLayout.LayoutParams.WRAP_CONTENT : width;
		int finalHeight = (height == 0) ? FrameLayout.LayoutParams.WRAP_CONTENT : height;
		FrameLayout.LayoutParams params;
		params = new FrameLayout.LayoutParams(finalWidth, finalHeight);
		params.gravity = Gravity.CENTER;
		addView(v);
		v.setLayoutParams(params);
		v.requestLayout();
		if (_pausing)
			_pausingView.setVisibility(View.VISIBLE);
		else
			_pausingView.setVisibility(View.INVISIBLE);
	}

	/**
	 * The old controller is detached and removed before the type check, so passing a view that
	 * does not implement IController leaves no controller. margin becomes the bottom or top
	 * margin, depending on isBottom.
	 */
	public void setControllerView(View v, int width, int height, int margin, boolean isBottom) {
		if (v == _controllerView)
			return;

		if (_controllerView != null) {
			((IController) _controllerView).detachPlayer();
			removeView(_controllerView);
			_controllerView = null;
		}

		if (!(v instanceof IController))
			return;

		_controllerView = v;

		int finalWidth = (width == 0) ? FrameLayout.LayoutParams.WRAP_CONTENT : width;
		int finalHeight = (height == 0) ? FrameLayout.LayoutParams.WRAP_CONTENT : height;
		FrameLayout.LayoutParams params;
		params = new FrameLayout.LayoutParams(finalWidth, finalHeight);
		if (isBottom) {
			params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
			params.bottomMargin = margin;
		} else {
			params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
			params.topMargin = margin;
		}
		addView(v);
		v.setLayoutParams(params);
		v.setVisibility(View.VISIBLE);
		v.requestLayout();
		((IController) v).attachPlayer(this);
	}

	/**
	 * Attaches a controller that is already placed in a layout elsewhere, without adding it as a
	 * child. Unlike the other overload, a view that does not implement IController is rejected
	 * before the current controller is touched.
	 */
	public void setControllerView(View v) {
		if (v == _controllerView)
			return;
		if (!(v instanceof IController))
			return;

		if (_controllerView != null) {
			((IController) _controllerView).detachPlayer();
			_controllerView = null;
		}

		_controllerView = v;
		((IController) v).attachPlayer(this);

	}

	public void showController(boolean show) {
		if (_controllerView == null)
			return;
		if (show)
			((IController) _controllerView).showController();
		else
			((IController) _controllerView).hideController();
	}

	/**
	 * 获取当前使用的SurfaceView对象
	 * 
	 * @return
	 */
	public SurfaceView getSurfaceView() {
		return _sf;
	}

	/**
	 * Display aspect ratio: below 0 uses the video's own ratio, 0 fills the view, and above 0 is
	 * used as given.
	 */
	private double _aspectRatio;

	/**
	 * 设置显示宽高比; 小于0时, 如果视频尺寸已知, 则按原始比例显示; 等于0时铺满显示. 默认为0
	 * 
	 * @param aspectRatio
	 */
	public void setDisplayAspectRatio(double aspectRatio) {
		if (_aspectRatio != aspectRatio) {
			_aspectRatio = aspectRatio;
			_updateAspect(-1, -1);
		}
	}

	public double getDisplayAspectRatio() {
		return _aspectRatio;
	}

	private int _videoWidth;
	private int _videoHeight;

	public int getVideoWidth() {
		return _videoWidth;
	}

	public int getVideoHeight() {
		return _videoHeight;
	}

	/**
	 * 
	 * @param P2PSPlayerWidth
	 *            传-1以获取最新的尺寸
	 * @param P2PSPlayerHeight
	 *            传-1以获取最新的尺寸
	 */
	private void _updateAspect(int P2PSPlayerWidth, int P2PSPlayerHeight) {
		// The surface is letterboxed inside this view. For a 1920x1080 view with aspect 4/3, 1920
		// > 1080*1.333 = 1440, so the surface is 1440x1080 with left and right margins of 240 and
		// a top margin of 0. A zero view size, or an unknown video size with a negative ratio,
		// falls back to filling the view.
		if (_sf == null)
			return;

		if (P2PSPlayerWidth == -1) {
			P2PSPlayerWidth = this.getWidth();
			P2PSPlayerHeight = this.getHeight();
		}

		double aspect;
		aspect = _aspectRatio;
		if ((P2PSPlayerWidth == 0) || (P2PSPlayerHeight == 0))
			aspect = 0;
		if (aspect < 0) {
			if ((_videoWidth != 0) && (_videoHeight != 0))
				aspect = (double) _videoWidth / _videoHeight;
			else
				aspect = 0;
		}
		if (aspect == 0) {
			LayoutParams pm = new LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.FILL_PARENT);
			_sf.setLayoutParams(pm);
			return;
		}
		int finalW;
		int finalH;
		if (P2PSPlayerWidth > (P2PSPlayerHeight * aspect)) {
			finalW = (int) (P2PSPlayerHeight * aspect);
			finalH = P2PSPlayerHeight;
		} else {
			finalW = P2PSPlayerWidth;
			finalH = (int) (P2PSPlayerWidth / aspect);
		}
		LayoutParams pm = new LayoutParams(finalW, finalH);
		int mTop = (P2PSPlayerHeight - finalH) / 2;
		if (mTop < 0)
			mTop = 0;
		int mLeft = (P2PSPlayerWidth - finalW) / 2;
		if (mLeft < 0)
			mLeft = 0;
		pm.setMargins(mLeft, mTop, mLeft, mTop);
		_sf.setLayoutParams(pm);
	}

	/**
	 * Uses the new size directly, so the layout fits the dimensions being applied in this call.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		_updateAspect(w, h);

		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Builds the child views, the surface callbacks and the timer handler, and only starts the
	 * service. Binding waits for the first resume(), which calls recreateDataProvider.
	 */
	private void init() {
		try {
			_hasHardAVC = P2PSMediaPlayer.hasHardwareCodecForType("video/avc");
		} catch (Throwable e) {
			_hasHardAVC = false;
		}

		try {
			_codecList = P2PSMediaPlayer.getSupportedVideoCodecList(true);
		} catch (Throwable e) {
			_codecList = "";
		}

		_items = new ArrayList<P2PSPlayer.PlayItem>();

		// Measures from the layout spec alone, never from the video, so the size chosen by
		// _updateAspect is what the surface gets.
		SurfaceView sf = new SurfaceView(getContext()) {
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
			}
		};

		LayoutParams params = new LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT);

		this.addView(sf);
		sf.setLayoutParams(params);

		_debugText = new TextView(getContext());
		_debugText.setVisibility(View.INVISIBLE);
		this.addView(_debugText);
		params = new LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		_debugText.setLayoutParams(params);
		_debugText.setTextColor(0xff00ff00);
		_debugText.setGravity(Gravity.LEFT);
		_debugText.setTextSize(20);

		// Dragging the visible debug overlay moves it by the scroll distance. The touch listener
		// returns false, so touches are not consumed.
		_gesture = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (_debugText.getVisibility() == View.VISIBLE) {
					LayoutParams params = (LayoutParams) _debugText.getLayoutParams();
					params.topMargin += distanceY;
					_debugText.setLayoutParams(params);
				}
				return true;
			}
		});

		_debugText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				if (_gesture != null)
					_gesture.onTouchEvent(ev);
				return false;
			}

		});

		_statusText = new TextView(getContext());
		// Reuses the full-width, wrap-content params object built for the debug text.
		_statusText.setLayoutParams(params);
		_statusText.setGravity(Gravity.LEFT);
		_statusText.setTextColor(0xff00ff00);
		_statusText.setTextSize(32);
		_statusText.setFocusable(false);

		this.addView(_statusText);

		_sf = sf;
		_sf.setFocusable(false);
		_holder = sf.getHolder();

		// 监听surface变化
		_holder.addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				_surfaceOK = false;
				if (pausing() && !_needSeekToOldPos) {
					_needSeekToOldPos = true;
					_oldPos = _currentPos;
				}
				closePlayer();
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				_surfaceOK = true;
				createPlayer();
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}
		});
		// Push-buffer type is required on early Android versions for MediaPlayer video output;
		// later versions set it automatically.
		_holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		_player = null;

		// msgTimer reschedules itself every 100 ms, and removeMessages before every send keeps a
		// single timer chain alive. msgRestart closes the player, resumes (which rebuilds it) and
		// restarts the timer.
		_handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case msgRestart:
					closePlayer();
					resume();

					_handler.removeMessages(msgTimer);
					_handler.sendEmptyMessageDelayed(msgTimer, 100);
					break;
				case msgHideStatus:
					_showingStatus = false;
					updateStatusText();
					break;
				case msgTimer:
					onTimer();
					_handler.removeMessages(msgTimer);
					_handler.sendEmptyMessageDelayed(msgTimer, 100);
					break;
				case msgInvalidateDebugKey:
					_debugKeyCount = 0;
					_debugKeyStateDown = false;
					break;
				}
			}

		};

		// Starting the service, not only binding it, keeps it alive across unbind and rebind.
		try {
			Intent sCurrent = new Intent(getContext(), P2PSService.class);
			getContext().startService(sCurrent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static final int msgRestart = 1000;
	static final int msgHideStatus = 1001;
	static final int msgTimer = 1002;
	static final int msgInvalidateDebugKey = 1003;

	/**
	 * One tick: refresh the debug text, then, if ready, update the position, record where a
	 * rebuilt player should resume, and fire any pending prepared or seek-complete events. After
	 * that it retries player creation, checks for the end of stream and for errors, and refreshes
	 * the status.
	 */
	private void onTimer() {
		if (_enableDebugMsg) {
			String debugText = "" + _lastErrorMsg + "\n";
			if (_usingRaw) {
				debugText += "RawBufferLength: ";
				if (_dataProvider != null) {
					try {
						debugText += _dataProvider.getRawBufferLength() / 1000;
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				} else {
					debugText += "0";
				}
				debugText += "\n";
			}
			debugText += getStatus();

			_debugText.setText(debugText);
		}
		if (ready()) {
			int tm = currentPositionInner();
			if (tm != -1)
				_currentPos = tm;
			if ((_controllerView != null) && (!_pausing)) {
				((IController) _controllerView).updatePosition(_currentPos, duration());
			}

			// Live streams outside time shift are never repositioned. Otherwise every tick saves
			// the current position, so any later rebuild, such as after an error or completion,
			// resumes there.
			if (_dataProvider != null) {
				try {
					if (_dataProvider.isLive() && _dataProvider.inTimeShiftMode() != 1)
						_needSeekToOldPos = false;
					else {
						_needSeekToOldPos = true;
						_oldPos = _currentPos;
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			// In raw mode there is no MediaPlayer onPrepared callback, so the first ready tick is
			// where onPrepared fires. In MediaPlayer mode it fires here only if that callback has
			// not already done so.
			if (!_onPreparedCalled) {
				_onPreparedCalled = true;
				if (_controllerView != null)
					((IController) _controllerView).statusChanged();

				if (_onPrepared != null) {
					_onPrepared.onPrepared();
				}
			}

			if (!_onSeekCompleteCalled) {
				_onSeekCompleteCalled = true;
				if (_controllerView != null)
					((IController) _controllerView).statusChanged();

				if (_onSeekComplete != null) {
					_onSeekComplete.onSeekComplete();
				}
			}

		}
		// Retried on every tick. createPlayer does nothing while a player exists or is preparing,
		// while not playing, or while the service is not ready.
		if (!_usingRaw)
			createPlayer();
		try {
			this.checkEOF();
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.checkError();
		updateStatusText();
	}

	/**
	 * On a reported service error the service is closed first, then the error listener receives a
	 * bare exception and a null message. The latch stays set until a later bind clears it.
	 */
	private void checkError() {
		if ((_dataProvider != null) && (!_errorFired)) {
			try {
				if (_dataProvider.error()) {
					_errorFired = true;

					closeService();
					callError(new Exception(), null);
					if (_controllerView != null)
						((IController) _controllerView).statusChanged();
				}

			} catch (RemoteException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Raw mode trusts the service's end flag. In MediaPlayer mode, once the service has stopped,
	 * the player's position is sampled each tick; the player ends after more than 30 ticks without
	 * movement. Example: the position stays at 5000 ms. The first tick records 5000 with count 0,
	 * and after 31 further ticks (about 3.1 s) the count reaches 31 and playback ends. Any
	 * movement resets the count.
	 */
	private void checkEOF() {
		if (_dataProvider == null)
			return;
		if (!_playing)
			return;
		if (_pausing)
			return;
		if (_preparing)
			return;
		if (_usingRaw) {
			try {
				if (_dataProvider.isEof()) {
					_playing = false;
					_ended = true;
					if (_onComplete != null)
						_onComplete.onCompletion();
					if (_controllerView != null)
						((IController) _controllerView).statusChanged();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return;
		}
		try {
			if (_dataProvider.stopped()) {
				Log.v("P2PSPlayer", "data provider stop");
				if (_player.getCurrentPosition() == _lastCheckPos) {
					_samePosCount++;
					Log.v("P2PSPlayer", "data provider was stopped, same pos check: " + _samePosCount);
					if (_samePosCount > 30) {
						_playing = false;
						_ended = true;
						try {
							_player.stop();
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (_onComplete != null)
							_onComplete.onCompletion();
						if (_controllerView != null)
							((IController) _controllerView).statusChanged();
					}
				} else {
					_lastCheckPos = _player.getCurrentPosition();
					_samePosCount = 0;

					// With bufferEmptyToEnd, a stopped service that is still buffering ends
					// playback at once, without waiting for the position to stall.
					if (bufferEmptyToEnd && _dataProvider.bufferring()) {
						_playing = false;
						_ended = true;
						try {
							_player.stop();
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (_onComplete != null)
							_onComplete.onCompletion();
						if (_controllerView != null)
							((IController) _controllerView).statusChanged();
					}

					Log.v("P2PSPlayer", "data provider was stopped, pos: " + _lastCheckPos);
				}
			} else {
				// While the service is still delivering data, the stall detector is reset to its
				// "no sample" state.
				_lastCheckPos = -2;
				_samePosCount = 0;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs once per successful bind. It restarts the timer, registers callbacks, starts the play
	 * session, reads the mode, replays the local list and then starts output. Remote callbacks
	 * arrive on binder threads, so they post to _handler so that view state is only touched on the
	 * handler's thread.
	 */
	private void afterDataPrividerCreated() {
		_handler.removeMessages(msgTimer);
		_handler.sendEmptyMessage(msgTimer);
		// Defaults are reset before the service is asked; if usingRaw() fails, MediaPlayer mode is
		// kept.
		_usingRaw = false;
		_rawBufferFinish = false;
		try {
			_dataProvider.setOnVideoSizeChangedListener(new OnVideoSizeChangedListener.Stub() {

				@Override
				public void onVideoSizeChanged(final int width, final int height) throws RemoteException {
					_handler.post(new Runnable() {
						@Override
						public void run() {
							_videoWidth = width;
							_videoHeight = height;

							_updateAspect(-1, -1);
							if (_onVideoSizeChanged != null)
								_onVideoSizeChanged.onVideoSizeChanged(width, height);
						}
					});
				}
			});
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		try {
			if (traditionalMode)
				_dataProvider.beginPlay("tsserver");
			else
				_dataProvider.beginPlay(null);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		try {
			_usingRaw = _dataProvider.usingRaw();
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		if (_usingRaw) {
			try {
				_dataProvider.setOnBufferingUpdateListener(new OnBufferingUpdateListener.Stub() {

					@Override
					public void onBufferingUpdate(final int percent) throws RemoteException {
						_handler.post(new Runnable() {
							@Override
							public void run() {
								if (percent == 100)
									_rawBufferFinish = true;
								if (_onBufferingUpdate != null)
									_onBufferingUpdate.onBufferingUpdate(percent);
							}
						});
					}
				});
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		// Each item is appended with position -1, so the service ends up with the same order as
		// the local list.
		for (int i = 0; i < _items.size(); i++) {
			PlayItem item = _items.get(i);
			try {
				_dataProvider.addFile(item.url, item.streamer, item.opts, item.start, item.duration, -1, item.type);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		// In raw mode the surface is handed over, and any saved position sought, before play is
		// called. In MediaPlayer mode play comes first and createPlayer follows.
		if (_usingRaw) {
			_errorFired = false;
			createPlayer();
		}
		
		if (_playing) {
			try {
				_dataProvider.play();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		if (!_usingRaw) {
			_errorFired = false;
			createPlayer();
		}
	}

	private void callError(Exception e, String msg) {
		if (_onPlayError != null) {
			_onPlayError.onError(e, msg);
		}
	}

	/**
	 * Closes the player, detaches the callbacks, ends the play session, and clears the fields
	 * before unbinding. An explicit unbind does not call onServiceDisconnected, so it does not
	 * trigger the reconnect in recreateDataProvider.
	 */
	private void closeService() {
		closePlayer();

		if (_dataProvider != null) {
			try {
				_dataProvider.setOnVideoSizeChangedListener(null);
			} catch (RemoteException e1) {
				e1.printStackTrace();
			}
			try {
				_dataProvider.setOnBufferingUpdateListener(null);
			} catch (RemoteException e1) {
				e1.printStackTrace();
			}
		}

		if (_dataProvider != null) {
			try {
				_dataProvider.endPlay();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		ServiceConnection conn = _svcConn;
		_svcConn = null;
		_dataProvider = null;

		if (conn != null) {
			try {
				getContext().unbindService(conn);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Always tears down the current binding first. onServiceConnected finishes setup through
	 * afterDataPrividerCreated. A disconnect, which means the service died, saves the position,
	 * marks crash recovery and binds again. The result is true even when bindService itself
	 * returns false; false comes only from an exception.
	 */
	private boolean recreateDataProvider() {
		closeService();

		Intent sCurrent = new Intent(getContext(), P2PSService.class);
		getContext().startService(sCurrent);

		_svcConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				_dataProvider = IP2PSRemote.Stub.asInterface(service);
				afterDataPrividerCreated();
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				_oldPos = _currentPos;
				_recoverFromCrash = true;
				closeService();
				recreateDataProvider();
			}
		};

		try {
			Intent intent = new Intent(getContext(), P2PSService.class);
			if (!getContext().bindService(intent, _svcConn, Context.BIND_AUTO_CREATE)) {
				Log.e("P2PSService", "Bind to play failed");
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * A player that is still preparing is not released here. _player is cleared anyway, so its
	 * later onPrepared or onError sees a stale instance and releases it, and that path decreases
	 * the counter. stop() is called only on a player that has been prepared at least once.
	 */
	private void closePlayer() {
		if (_usingRaw) {
			if (dataProviderCreated()) {
				try {
					_dataProvider.setSurface(null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

		if (_player != null) {
			if (!_preparing) {
				if (_everReady) {
					try {
						_player.stop();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				try {
					_player.reset();
					_player.setSurface(null);
				} catch (Throwable e) {
					e.printStackTrace();
				}
				try {
					_player.release();
				} catch (Exception e) {
					e.printStackTrace();
				}

				_activePlayerCount--;
			}
		}

		_ended = false;
		_player = null;
		_preparing = false;
		_lastLoading = false;
		if (_controllerView != null)
			((IController) _controllerView).statusChanged();
		setKeepScreenOn(false);
	}

	/**
	 * Needs a live surface and a bound service. In raw mode it only hands the surface to the
	 * service. In MediaPlayer mode it builds a new MediaPlayer on the local HTTP stream once
	 * playing is wanted and the service reports ready.
	 */
	private void createPlayer() {
		if (!_surfaceOK)
			return;

		if (!dataProviderCreated())
			return;

		if (_usingRaw) {
			// After a crash the surface is rebuilt before it is handed out: removing and re-adding
			// the view fires surfaceDestroyed and then surfaceCreated. The second createPlayer
			// call finds the flag cleared and attaches the new surface.
			if (_recoverFromCrash) {
				_surfaceOK = false;
				_recoverFromCrash = false;

				LayoutParams params = (LayoutParams) _sf.getLayoutParams();
				removeView(_sf);
				addView(_sf, 0);
				_sf.setLayoutParams(params);

				_holder = _sf.getHolder();
				return;
			}

			try {
				Surface surf = _sf.getHolder().getSurface();
				if (!surf.isValid())
					Log.v("P2PSService", "Surface for player is not valid");
				_dataProvider.setSurface(surf);
				setKeepScreenOn(true);
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			try {
				// The saved position is applied once and then cleared; live services are never
				// sought, but the flag is still cleared.
				if (_needSeekToOldPos) {
					if (!_dataProvider.isLive()) {
						Log.v("P2PSPlayer", "Seek to old pos: " + _oldPos);
						_dataProvider.seek(_oldPos);
					}
					_needSeekToOldPos = false;
				} else {
					Log.v("P2PSPlayer", "No need to seek to old pos: " + _oldPos);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			return;
		}

		if (_player != null)
			return;

		showStatusText();

		if (!_playing)
			return;

		if (_preparing)
			return;

		boolean ready;
		try {
			ready = _dataProvider.ready();
		} catch (RemoteException e) {
			e.printStackTrace();
			return;
		}
		if (!ready)
			return;

		try {
			if (_needSeekToOldPos) {
				if (!_dataProvider.isLive()) {
					Log.v("P2PSPlayer", "Seek to old pos: " + _oldPos);
					_dataProvider.seek(_oldPos);
				}
				_needSeekToOldPos = false;
			} else {
				Log.v("P2PSPlayer", "No need to seek to old pos: " + _oldPos);
			}
		} catch (RemoteException e1) {
			e1.printStackTrace();
			return;
		}

		// Set before prepareAsync and cleared by onPrepared, onError or a setup failure. While it
		// is true, closePlayer leaves the instance alone and pause and resume do nothing.
		_preparing = true;

		_activePlayerCount++;
		_player = new MediaPlayer();
		_player.setLooping(false);
		_player.setAudioStreamType(AudioManager.STREAM_MUSIC);

		_player.setDisplay(_holder);

		Log.v("P2PSPlayer", "create player: " + _player.hashCode() + ", playercount=" + _activePlayerCount);

		_player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// A callback from a player that closePlayer has already dropped, or one arriving
				// after the service went away, only stops and releases that instance.
				if ((mp != _player) || (_player == null) || (_dataProvider == null)) {
					Log.v("P2PSPlayer", "onPrepared close old player: " + mp.hashCode());

					try {
						mp.stop();
					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						mp.release();
					} catch (Exception e) {
						e.printStackTrace();
					}

					_activePlayerCount--;

					return;
				}

				Log.v("P2PSPlayer", "onPrepared start current player: " + mp.hashCode());
				_player.start();

				_preparing = false;
				_seeking = false;
				_everReady = true;

				if (!_onPreparedCalled) {
					_onPreparedCalled = true;
					if (_onPrepared != null) {
						_onPrepared.onPrepared();
					}
				}

				// A pause requested while preparing is applied now that the player has started.
				if (_pausing)
					pause();

				if (_dataProvider != null) {
					try {
						_timeShift = (_dataProvider.inTimeShiftMode() == 1);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				} else {
					_timeShift = false;
				}

				updateStatusText();
				if (_controllerView != null)
					((IController) _controllerView).statusChanged();
			}
		});

		// A stale player is only released. For the current player, the resume position is chosen
		// as in the timer, the player is closed, and the timer is replaced by msgRestart. That
		// message rebuilds the player through resume and then restarts the timer.
		_player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				if ((mp != _player)) {
					Log.v("P2PSPlayer", "onError release old player: " + mp.hashCode() + ", playercount="
							+ _activePlayerCount);
					try {
						mp.release();
					} catch (Exception e) {
						e.printStackTrace();
					}
					_activePlayerCount--;
					return false;
				}

				if (_dataProvider != null) {
					try {
						if (_dataProvider.isLive() && _dataProvider.inTimeShiftMode() != 1) {
							_needSeekToOldPos = false;
						} else {
							_needSeekToOldPos = true;
							_oldPos = _currentPos;
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}

				_preparing = false;
				_everReady = false;
				Log.v("P2PSPlayer", "onError " + what + "," + extra + " close current player: " + _player.hashCode()
						+ ", playercount=" + _activePlayerCount);
				closePlayer();
				_handler.removeMessages(msgTimer);
				_handler.sendEmptyMessage(msgRestart);
				return false;
			}
		});

		// If the service has stopped, completion ends quietly and checkEOF handles the end.
		// Otherwise a restart is scheduled; for non-live or time-shift streams it seeks back to
		// _oldPos as last saved by the timer.
		_player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (mp != _player) {
					mp.release();
					return;
				}

				_preparing = false;
				closePlayer();

				if (_dataProvider != null) {
					try {
						if (_dataProvider.stopped())
							return;
					} catch (RemoteException e) {
						e.printStackTrace();
					}

					try {
						if (!_dataProvider.isLive() || _dataProvider.inTimeShiftMode() == 1)
							_needSeekToOldPos = true;
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				_handler.removeMessages(msgTimer);
				_handler.removeMessages(msgRestart);
				_handler.sendEmptyMessage(msgRestart);

			}
		});

		_player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
			@Override
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
				_videoWidth = width;
				_videoHeight = height;

				_updateAspect(-1, -1);
				if (_onVideoSizeChanged != null)
					_onVideoSizeChanged.onVideoSizeChanged(width, height);
			}
		});

		_player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				if (_onBufferingUpdate != null)
					_onBufferingUpdate.onBufferingUpdate(percent);
			}
		});

		// hack
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			_sf.requestLayout();

		// The URL path comes from the policy flags: useTS with usePadding gives /livep.ts, useTS
		// alone gives /live.ts, and otherwise /live.m3u8. Any failure here clears _preparing
		// before closePlayer, so the new player is released instead of being left to a callback.
		try {
			String addr = "http://127.0.0.1:" + Integer.toString(_dataProvider.port());
			String url;
			if (useTS) {
				if (usePadding)
					url = addr + "/livep.ts";
				else
					url = addr + "/live.ts";
			} else {
				url = addr + "/live.m3u8";
			}

			_dataProvider.play();
			Log.v("P2PSPlayer", "Using url: " + url);

			_player.setDataSource(url);
			_player.prepareAsync();
		} catch (Exception e) {
			_preparing = false;
			closePlayer();
			e.printStackTrace();
			return;
		}

		setKeepScreenOn(true);
	}

	/**
	 * Left-pads with zeros but never truncates: (7, 2) gives "07" and (123, 2) gives "123".
	 */
	private static String ToTextN(int n, int length) {
		String ss = Integer.toString(n);
		while (ss.length() < length)
			ss = "0" + ss;
		return ss;
	}

	/**
	 * Example: 3725000 ms gives 3725 s, so hh 1, mm 62 % 60 = 2 and ss 5, which prints "01:02:05".
	 * Hours do not wrap at 24.
	 */
	private static String ToHHMMSS(int ms) {

		int sec = ms / 1000;
		int hh = sec / 3600;
		int mm = (sec / 60) % 60;
		int ss = sec % 60;

		return ToTextN(hh, 2) + ":" + ToTextN(mm, 2) + ":" + ToTextN(ss, 2);
	}

	/**
	 * Shows the status for 3 s; each call restarts the countdown.
	 */
	private void showStatusText() {
		_showingStatus = true;
		updateStatusText();
		_handler.removeMessages(msgHideStatus);
		_handler.sendEmptyMessageDelayed(msgHideStatus, 3000);
	}

	/**
	 * In MediaPlayer mode, buffering means seeking, or wanting to play while neither playing,
	 * paused nor ended. In raw mode the service's buffering flag replaces this whenever it can be
	 * read.
	 */
	public boolean isBufferring() {
		boolean buff = _seeking || !(playing() || pausing() || ended() || !_playing);
		if (_usingRaw) {
			if (_dataProvider != null) {
				try {
					buff = _dataProvider.rawBufferring();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		return buff;
	}

	/**
	 * Chooses a status label and a loading state; in raw mode the service's buffering flag
	 * overrides the loading state. The controller is notified only when the loading state changes.
	 * The text is shown only inside the 3 s window opened by showStatusText.
	 */
	private void updateStatusText() {
		String status = "";
		
		Boolean isLoading = true;
		if (_seeking)
			status = "定位";
		else if (playing()) {
			isLoading = false;
			if (isLive()) {
				if (_timeShift)
					status = "回看";
				else
					status = "直播";
			} else if (_ended) {
				status = "结束";
			} else
				status = "点播";
		} else if (_pausing) {
			status = "暂停";
			isLoading = false;
		} else if (_ended) {
			status = "结束";
			isLoading = false;
		} else if (_playing) {
			status = "加载";
		} else {
			isLoading = false;
		}

		if (_usingRaw) {
			if (_dataProvider != null) {
				try {
					isLoading = _dataProvider.rawBufferring();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

		if (_lastLoading != isLoading) {
			_lastLoading = isLoading;
			if (_controllerView != null)
				((IController) _controllerView).statusChanged();
		}

		if (_loadingView != null)
			if (isLoading)
				_loadingView.setVisibility(View.VISIBLE);
			else
				_loadingView.setVisibility(View.INVISIBLE);

		if (!_showingStatus) {
			_statusText.setText("");
			return;
		}

		setTimeText(status);
	}

	/**
	 * Non-live streams get a position/duration line. A non-zero time code is read as epoch
	 * milliseconds and printed as a clock time in the default time zone.
	 */
	private void setTimeText(String status) {
		String text = status + "    \n";

		if (!isLive()) {
			int pos = dataProviderCreated() ? currentPosition() : 0;
			text += ToHHMMSS(pos) + " / " + ToHHMMSS(duration());
			text += "    \n";
		}

		double timeCode = getTimeCode();
		if (timeCode != 0) {
			Date currentTime = new Date();
			currentTime.setTime((long) timeCode);
			text += "时间: ";
			text += _sdf.format(currentTime);
			text += "    \n";
		}

		_statusText.setText(text);
	}

	/**
	 * Volume keys alternating up, down, up and so on count one each: up gives 1, down 2, and the
	 * sixth up press gives 11, which is above 10 and toggles the debug overlay. Two ups in a row,
	 * a down not preceded by an up, or 2 s without a volume key reset the count. Each press also
	 * moves a visible overlay by 50 px.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (_enableDebugKey) {
			if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP) || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
				if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
					if (_enableDebugMsg) {
						LayoutParams params = (LayoutParams) _debugText.getLayoutParams();
						params.topMargin -= 50;
						_debugText.setLayoutParams(params);
					}
					if (_debugKeyStateDown) {
						_debugKeyCount = 0;
						_debugKeyStateDown = false;
					} else {
						_debugKeyStateDown = true;
						_debugKeyCount++;
					}
				} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
					if (_enableDebugMsg) {
						LayoutParams params = (LayoutParams) _debugText.getLayoutParams();
						params.topMargin += 50;
						_debugText.setLayoutParams(params);
					}
					if (_debugKeyStateDown) {
						_debugKeyCount++;
						_debugKeyStateDown = false;
					} else {
						_debugKeyStateDown = false;
						_debugKeyCount = 0;
					}
				}
				if (_debugKeyCount > 10) {
					_debugKeyStateDown = false;
					_debugKeyCount = 0;
					this.enableDebugText(!_enableDebugMsg);
				}
				_handler.removeMessages(msgInvalidateDebugKey);
				_handler.sendEmptyMessageDelayed(msgInvalidateDebugKey, 2000);
			}
		}

		// With handleKey off, the base class still sees the key, but false is returned so the
		// event stays available to other handlers.
		if (!handleKey) {
			super.onKeyDown(keyCode, event);
			return false;
		}

		// Centre or Enter toggles pause, and pausing also shows the controller; the key is still
		// forwarded to the controller afterwards.
		if ((event.getAction() == KeyEvent.ACTION_DOWN)
				&& ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER))) {
			if (!pausing()) {
				pause();
				this.showController(true);
			} else
				resume();
		}
		if (_controllerView != null)
			return _controllerView.onKeyDown(keyCode, event);
		else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (!handleKey) {
			super.onKeyUp(keyCode, event);
			return false;
		}

		if (_controllerView != null)
			return _controllerView.onKeyUp(keyCode, event);
		else
			return super.onKeyUp(keyCode, event);
	}

	/**
	 * Starts from defaults, forces traditional mode when there is no hardware AVC decoder, then
	 * applies the first matching policy entry. A table entry can turn traditional mode on but
	 * never off. useTypeInfo selects the live TS flag rather than the on-demand one.
	 */
	public void setupPlayPolicy(boolean useTypeInfo) {
		useTS = false;
		usePadding = true;
		bufferEmptyToEnd = false;
		traditionalMode = false;
		try {
			if (!_hasHardAVC) {
				traditionalMode = true;
			}
		} catch (Throwable e) {
			traditionalMode = true;
		}

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			gAndroidBoxPolicy[1] = new AndroidBoxPolicy("Amlogic", false, false, false, true, true);
		}

		String box = getBoxType();
		for (int i = 0; i < gAndroidBoxPolicy.length; i++) {
			if (box.startsWith(gAndroidBoxPolicy[i].name)) {
				usePadding = gAndroidBoxPolicy[i].padding;
				bufferEmptyToEnd = gAndroidBoxPolicy[i].bufferEmptyToEnd;
				if (gAndroidBoxPolicy[i].traditionalMode)
					traditionalMode = true;

				if (useTypeInfo) {
					useTS = gAndroidBoxPolicy[i].liveUseTS;
				} else {
					useTS = gAndroidBoxPolicy[i].vodUseTS;
				}
				break;
			}
		}
	}

	/**
	 * Returns the text between "Hardware\t: " and the end of that line in /proc/cpuinfo, or ""
	 * when either marker is missing. Only the first 64 KB are read.
	 */
	public static String getBoxType() {
		String cpuinfo = readFileAsString("/proc/cpuinfo");
		String keyword = "Hardware\t: ";
		int pos = cpuinfo.indexOf(keyword);
		if (pos == -1)
			return "";
		int nextrowpos = cpuinfo.indexOf("\n", pos);
		if (nextrowpos == -1)
			return "";
		return (String) cpuinfo.subSequence(pos + keyword.length(), nextrowpos);
	}

	/**
	 * True in television UI mode, or, failing that, when an eth0 network interface exists.
	 */
	public static boolean isTVBox(Context context) {
		boolean ret = false;
		try {
			UiModeManager manager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
			if (manager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
				ret = true;
		} catch (Throwable e) {
			e.printStackTrace();
		}

		if (!ret) {
			try {
				return new File("/sys/class/net/eth0").exists();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return ret;
	}

	/**
	 * No active network or a lookup failure counts as not expensive; any active network other than
	 * Ethernet or Wi-Fi, such as mobile data, counts as expensive.
	 */
	public boolean isExpensiveNetwork() {
		ConnectivityManager manager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		int type = -1;
		try {
			NetworkInfo info = manager.getActiveNetworkInfo();
			if (info == null) {
				return false;
			}
			type = info.getType();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		if ((type == ConnectivityManager.TYPE_ETHERNET) || (type == ConnectivityManager.TYPE_WIFI))
			return false;
		return true;
	}

	/**
	 * Reads once into a 64 KB buffer and decodes it as UTF-8, so a longer file, or a read that
	 * returns fewer bytes, is cut off. An IOException yields "".
	 */
	private static String readFileAsString(String filePath) {
		String fileContent = "";
		File f = new File(filePath);
		FileInputStream is = null;
		try {
			is = new FileInputStream(f);

			byte[] buff = new byte[64 * 1024];
			int bytes = is.read(buff);
			if (bytes > 0)
				fileContent = new String(buff, 0, bytes, "UTF-8");
		} catch (IOException e) {
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return fileContent;
	}

	/**
	 * Detected once in init; "" if detection failed.
	 */
	public String getSupportedVideoCodecList() {
		return _codecList;
	}

}
