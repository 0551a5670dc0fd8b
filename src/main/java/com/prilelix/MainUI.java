/*
 * Main screen of a TV playback app. It shows a PlayerView under a left menu panel (_ctlyLeft),
 * which holds a NavigationBar and a container that switches between five fragments, plus a splash
 * view until the app's job progress reaches 100. Keys pass through dispatchKeyEvent: digits build
 * a channel number, Menu toggles the panel, and D-pad and media keys drive the player while the
 * panel is hidden; anything left over goes to onKeyDown and then to the current fragment. Touch
 * gestures on the player change brightness or volume, step playback, or toggle the menu. Listeners
 * added to the app context are tracked by integer ids, with -1 meaning none, and are removed in
 * onDestroy. The view that should get focus when the menu reopens is kept as the tag of _ctlyLeft.
 */
package com.prilelix;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import b00li.analytics.Grab;
import b00li.listener.IListener;
import b00li.listener.IListener1;
import b00li.listener.IListener4;
import b00li.tv.Channel;
import b00li.tv.ChannelCategory;
import b00li.tv.FavoriteProgram;
import b00li.tv.LiveManager;
import b00li.tv.RecordedProgram;
import b00li.tv.ReservedProgram;
import b00li.tv.TVUMLicense;
import b00li.tv.ViewingHistory;
import b00li.update.Update;
import b00li.util.Logger;
import b00li.util.ResetableTime;

import com.prilelix.view.BaseFragment;
import com.prilelix.view.ChannelEPGFragment;
import com.prilelix.view.CollectedRecordFragment;
import com.prilelix.view.HistoryFragment;
import com.prilelix.view.NavigationBar;
import com.prilelix.view.PlayerView;
import com.prilelix.view.PurchaseFragment;
import com.prilelix.view.RegisterLoginDialog;
import com.prilelix.view.ReservedPromptView;
import com.prilelix.view.SettingsFragment;
import com.prilelix.widget.AlertWidget;
import com.prilelix.widget.SplashView;
import com.jalrovio.R;

import java.lang.ref.WeakReference;

public class MainUI extends Activity {
    static final String TAG = "MainUI";
    private MainHandler _handler;
    private AppContext _appCtx;
    /**
     * Id returned by addProgressListener, or -1 when no listener is registered. The callback
     * resets it to -1 once progress hits 100, so the splash teardown and player setup run only
     * once.
     */
    private int _progressListenerId = -1;
    private int _reservedListenerId = -1;
    /**
     * Id of the channels-updated listener, or -1. The guard in onCreate and the reset in onDestroy
     * keep at most one listener registered per activity instance.
     */
    private int _channelsUpdatedListenerHanler = -1;
    /**
     * Message code that _handlerMessage answers by hiding the menu.
     */
    private static final int MENU_HIDE_DELAY = 10001;
    private int _autoHiddenMenuTime = 8000;
    private SplashView _splashView;
    private int _licenseChangeId = -1;
    private RegisterLoginDialog _loginDialog;
    /**
     * Pixel width read in _setupPlayer. It sizes the left and right touch strips used for
     * brightness, volume and the menu toggle, and it stays 0 until the player is set up.
     */
    private int _menuWidth;
    /**
     * Public message code; _handlerMessage answers it by scheduling the delayed focus log.
     */
    public static final int msgGetFocusView = 10000;
    private ConstraintLayout _ctlyLeft;
    private PlayerView _player;
    /**
     * Digits typed so far for direct channel entry. It is replaced by a new builder after each
     * lookup, and it never holds more than three digits because the third digit triggers the
     * lookup at once.
     */
    private StringBuilder _digitalKeys = new StringBuilder();
    private final int msgDigitalKeys = 1234;
    private final int msgHideDigitalKeys = 1235;
    private TextView _digitalTextView;
    /**
     * Time of the last Back press that showed the quit toast, or 0 if there was none. A second
     * press within 2000 ms of it finishes the activity.
     */
    private long _backStartAt;
    private ConstraintLayout _ctlyContainer;
    private NavigationBar _navigationBar;
    private FragmentManager _fragmentManager;
    private ChannelEPGFragment _channelEPGFragment;
    private CollectedRecordFragment _favoriteFragment;
    private HistoryFragment _historyFragment;
    private PurchaseFragment _purchaseFragment;
    private SettingsFragment _settingsFragment;
    /**
     * Fragment last passed to switchFragment. Every check against it compares identity with one of
     * the five fragment fields.
     */
    private BaseFragment _currentFragment;
    private FragmentTransaction _fragmentTransaction;
    private ReservedPromptView rpv_view;//预约频道提示
    /**
     * Holds the activity through a WeakReference so that the handler does not keep it strongly
     * reachable, and forwards every message to _handlerMessage.
     */
    public class MainHandler extends Handler {
        private final WeakReference<MainUI> _ctx;
        public MainHandler(MainUI ctx) {
            _ctx = new WeakReference<MainUI>(ctx);
        }
        @Override
        public void handleMessage(Message msg) {
            final MainUI ctx = _ctx.get();
            ctx._handlerMessage(msg);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The application context is taken before super.onCreate and before any view work; every
        // later step in this method and in the listeners reads _appCtx.
        _appCtx = ((PrileLixApplication) getApplication()).initApp(this);
        super.onCreate(savedInstanceState);
        Grab.getInstance().beginAppSession();
        // The layout must be set before the findViewById calls below, which otherwise return null.
        setContentView(R.layout.activity_sugoi_tv);
        _ctlyLeft = (ConstraintLayout) findViewById(R.id.ctly_left);
        _ctlyContainer =(ConstraintLayout) findViewById(R.id.ctly_container);
        _fragmentManager = getFragmentManager();
        _navigationBar = (NavigationBar) findViewById(R.id.nvb_nav);
        _navigationBar.setupActivity(this);
        _splashView = (SplashView) findViewById(R.id.sv_first);
        // The splash view gets the same job-progress object that the listener below watches for
        // 100.
        _splashView.setJobProgess(_appCtx.jobProgress());

        rpv_view= (ReservedPromptView) findViewById(R.id.rpv_view);
        _digitalTextView = (TextView) findViewById(R.id.digital_keys);
        // The handler has to exist before _initViewEvent, because that method calls switchFragment
        // on the channel EPG fragment, which posts to _handler.
        _handler = new MainHandler(this);
        _initViewEvent();
        // The navigator is rebuilt only when a load has finished and reports that something
        // changed. Loads still in progress or unchanged results are ignored.
        if (_channelsUpdatedListenerHanler == -1) {
            _channelsUpdatedListenerHanler = _appCtx.liveManager().addChannelsUpdatedListener(
                    new IListener4<b00li.tv.Error, Boolean, Boolean, Boolean>() {
                @Override
                public void onListen(b00li.tv.Error err, Boolean loading, Boolean firstLoad, Boolean updated) {
                    if (!loading && updated) {
                        _initNavigatorCategory(_appCtx.liveManager());
                    }
                }
            });
        }
        // Fills the navigator right away with whatever channel data is already present, without
        // waiting for an update.
        _initNavigatorCategory(_appCtx.liveManager());
        _player = (PlayerView)findViewById(R.id.player);
        // If the background job is not done yet, player setup and login setup wait for progress to
        // reach 100. That callback also removes the splash view and clears the window background.
        // If the job is already done, this branch sets up the player and starts the navigation bar
        // clock at once.
        if (_appCtx.jobProgress().getProgress() != 100) {
            _progressListenerId = _appCtx.jobProgress().addProgressListener(new IListener4<Integer, Integer, String, b00li.tv.Error>() {
                @Override
                public void onListen(Integer id, Integer progress, String msg, b00li.tv.Error err) {
                    // Checking the id as well as the progress stops a second report of 100 from
                    // repeating the teardown once the listener has been removed.
                    if (progress == 100 && _progressListenerId != -1) {
                        _appCtx.jobProgress().removeProgressListener(_progressListenerId);
                        _progressListenerId = -1;
                        if (_splashView != null){
                            ((ViewGroup)_splashView.getParent()).removeView(_splashView);
                            _splashView = null;
                            getWindow().setBackgroundDrawable(null);
                        }
                        _setupPlayer();
                        _setupLogin();
                    }
                }
            });
        } else {
            _setupPlayer();
            _navigationBar.startUpdateTime(_appCtx.license().getServerTime());
        }
        // If there is no account or it lacks customer info, a login dialog is shown modally after
        // 100 ms. The account is checked again after showModal, and the activity finishes if
        // customer info is still missing.
        TVUMLicense.AccountInfo acc = _appCtx.license().getCurrentAccountInfo();
        if (acc == null || !acc.hasCustomerInfo()) {
            _handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MainUI.this.showRegisterLogin();
                    _loginDialog.showModal();
                    TVUMLicense.AccountInfo acc = _appCtx.license().getCurrentAccountInfo();
                    if (acc == null || !acc.hasCustomerInfo()) {
                        MainUI.this.finish();
                    }
                }
            }, 100);
        }
        // The app context is started only after the listeners above are registered, so early
        // updates reach them.
        _appCtx.start();
        _getFocusView();
        _initVolume();
        Logger.log(Log.VERBOSE, "MainUi onCreate excute this:" + this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.log(Log.VERBOSE, "MainUi onStart excute this:" + this);
        if (_reservedListenerId == -1) {
            _reservedListenerId = _appCtx.collectedPrograms().addReservedProgramNotifyListener(
                    new IListener1<ReservedProgram>() {
                        @Override
                        public void onListen(ReservedProgram program) {
                            if(rpv_view==null){
                                return;
                            }
                            // Both callbacks return focus to the view remembered on _ctlyLeft when
                            // the menu is visible. onPlay also looks up the channel by id and name
                            // and plays it live.
                            rpv_view.setEventHandle(new ReservedPromptView.EventCallBack() {
                                @Override
                                public void onCancel() {
                                    if (_menuShowing()) {
                                        View view = (View)_ctlyLeft.getTag();
                                        if (view != null) {
                                            view.requestFocus();
                                        }
                                    }
                                }

                                @Override
                                public void onPlay(ReservedProgram program) {
                                    if (_menuShowing()) {
                                        View view = (View)_ctlyLeft.getTag();
                                        if (view != null) {
                                            view.requestFocus();
                                        }
                                    }
                                    Channel channel = _appCtx.liveManager().findChannel(program.getChannelId(), program.getChannelName());
                                    _player.playLive(channel);
                                }
                            });
                            rpv_view.setReservedProgram(program, _appCtx.liveManager().getTZOffset());

                            // The focused view is remembered unless it is one of the prompt's own
                            // buttons, so that dismissing the prompt can send focus back to where
                            // it was.
                            View currentFocusView = getCurrentFocus();
                            if (currentFocusView != null && currentFocusView.getId() != R.id.btn_prompt_watch && currentFocusView.getId() != R.id.btn_prompt_cancel) {
                                Logger.log(Log.VERBOSE, "onStart setTag view width:" + currentFocusView.getWidth() + ",height:" + currentFocusView.getHeight()
                                        + ",marginLeft:" + currentFocusView.getLeft() + ",viewId=0x" + Integer.toHexString(currentFocusView.getId()));
                                _ctlyLeft.setTag(currentFocusView);
                            }
                            // The program is marked as notified before the prompt appears.
                            program.setNotified();
                            rpv_view.showPrompt();
                        }
                    }
            );
        }
    }

    /**
     * Set on the first call so that _setupPlayer runs once, even though both the progress callback
     * and the else branch in onCreate can reach it.
     */
    private boolean _playerHasSetup;
    /**
     * Height of the bottom strip of the player. Taps whose raw Y falls inside it only show the
     * controller, as processToggleMenu shows.
     */
    private int _playerBottomHeight;
    private void _setupPlayer() {
        if (_playerHasSetup) {
            return;
        }
        _playerHasSetup = true;

        _playerBottomHeight = getResources().getDimensionPixelOffset(R.dimen.player_header_ctly_height);
        _menuWidth = getResources().getDimensionPixelOffset(R.dimen.fragment_purchase_container_width);
        // The two listeners keep the EPG fragment in step with what the player starts, whether a
        // live channel or a recorded program.
        _player.addPlayLiveListener(new IListener1<Channel>() {
            @Override
            public void onListen(Channel channel) {
                if (_channelEPGFragment != null) {
                    _channelEPGFragment.onPlayChannel(channel);
                }
            }
        });
        _player.addPlayRecordedProgramListener(new IListener1<RecordedProgram>() {
            @Override
            public void onListen(RecordedProgram program) {
                if (_channelEPGFragment != null) {
                    _channelEPGFragment.onPlayRecorded(program);
                }
            }
        });
        // The first runnable opens the register/login dialog and the second switches the container
        // to the purchase fragment.
        _player.setup(_appCtx, new Runnable() {
            @Override
            public void run() {
                MainUI.this.showRegisterLogin();
            }
        }, new Runnable() {
            @Override
            public void run() {
                _showSubscription();
            }
        });
        // Returning true consumes every touch on the player, so each gesture is handled only by
        // processTouchEvent.
        _player.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent e) {
                processTouchEvent(e);
                return true;
            }
        });
    }

    private void _setupLogin() {
        // A listener id other than -1 means the license listener is already registered, so nothing
        // is done.
        if (_licenseChangeId != -1) {
            return;
        }
        _licenseChangeId = _appCtx.license().addLicenseUpdateListener(new IListener() {
            @Override
            public void onListen() {
                TVUMLicense.AccountInfo acc = _appCtx.license().getCurrentAccountInfo();
                // Login is offered when the account is missing or empty. The navigation clock
                // restarts only when the server time is present and valid.
                if (acc == null || acc.isEmpty()) {
                    MainUI.this.showRegisterLogin();
                }
                ResetableTime st = _appCtx.license().getServerTime();
                if (st != null && st.isValid() && _navigationBar != null) {
                   _navigationBar.startUpdateTime(_appCtx.license().getServerTime());
                }
            }
        });
        // The clock is started once here with the current server time as well, not only on later
        // license changes.
        _navigationBar.startUpdateTime(_appCtx.license().getServerTime());

    }

    public boolean loginDialogShown() {
        // Returns false while the activity has no window.
        if (this.getWindow() == null) {
            return false;
        }
        return (_loginDialog != null && _loginDialog.isShowing());
    }
    /**
     * A new dialog is built on each call unless one is already showing, so this method never
     * stacks two dialogs.
     */
    public void showRegisterLogin() {
        if (this.getWindow() == null) {
            return;
        }
        if (loginDialogShown()) {
            return;
        }
        _loginDialog = new RegisterLoginDialog(this, _appCtx);
        _loginDialog.show();
    }

    /**
     * True only when the menu panel is visible and the channel EPG fragment is the current one.
     */
    public boolean isChannelEPGShown () {
        return _menuShowing() && _currentFragment == _channelEPGFragment;
    }

    /**
     * Only swaps the container to the purchase fragment; it does not change whether the menu is
     * visible.
     */
    public void _showSubscription() {
        switchFragment(_purchaseFragment);
    }

    //响应语言变化
    public void onLanguageChange(){
        // On API 17 and later, each fragment that is currently added refreshes its text in place.
        // Fragments not added are skipped.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1){
           if(_channelEPGFragment!=null&&_channelEPGFragment.isAdded()) _channelEPGFragment.onLocalChange();
           if(_favoriteFragment!=null&&_favoriteFragment.isAdded()) _favoriteFragment.onLocalChange();
           if(_historyFragment!=null&&_historyFragment.isAdded()) _historyFragment.onLocalChange();
           if(_purchaseFragment!=null&&_purchaseFragment.isAdded()) _purchaseFragment.onLocalChange();
           if(_settingsFragment!=null&&_settingsFragment.isAdded()) _settingsFragment.onLocalChange();
        }else{
            recreate();//重新启动Activity
        }
    }

    /**
     * The view becomes the remembered focus target that _showMenu restores. It gets focus right
     * away only when the menu is visible.
     */
    public void setCurrentFocusView(View view) {
        if (view == null) {
            return;
        }
        _ctlyLeft.setTag(view);
        if (_menuShowing()) {
            view.requestFocus();
        }
    }

    /**
     * INVISIBLE counts as hidden. The method returns false before onCreate has found the panel.
     */
    private boolean _menuShowing() {
        if (_ctlyLeft == null) {
            return false;
        }
        return (_ctlyLeft.getVisibility() == View.VISIBLE);
    }

    public void switchMenu() {
        if (_menuShowing()) {
            _showMenu(false);
        } else {
            _showMenu(true);
        }
    }
    /**
     * Opening acts only when the panel is not already visible. Closing records focus, resumes a
     * paused player, and then always hides the panel and shows the controller, even when the panel
     * was already hidden.
     */
    private void _showMenu(boolean show) {
        if (_ctlyLeft == null) {
            return;
        }
        if (show) {
            if(_ctlyLeft.getVisibility() != View.VISIBLE){
                _ctlyLeft.setVisibility(View.VISIBLE);
                Log.v(TAG, "show menu");
                // The focus target is the remembered tag, falling back to the navigation bar when
                // nothing was remembered.
                View view = (View)_ctlyLeft.getTag();
                if (view == null) {
                    view = _navigationBar;
                }
                // With the EPG fragment current, focus is left to syncToCurrentPlay. Otherwise the
                // focus request is posted to run on a later turn of the message loop, after the
                // visibility change, and falls back to the navigation bar if the request fails.
                if (_channelEPGFragment == _currentFragment) {
                    _channelEPGFragment.syncToCurrentPlay();
                } else {
                    final View targetView = view;
                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!targetView.requestFocus()) {
                                _navigationBar.requestFocus();
                            }
                        }
                    });
                }
            }
        } else {
            if(_ctlyLeft.getVisibility()==View.VISIBLE){
                Log.v(TAG, "hide menu");
                View view = getCurrentFocus();
                // The prompt's buttons are not remembered as the focus target, matching the rule
                // in the reserved-program listener.
                if (view != null && view.getId() != R.id.btn_prompt_watch && view.getId() != R.id.btn_prompt_cancel) {
                    Logger.log(Log.VERBOSE, "setTag view width:" + view.getWidth() + ",height:" + view.getHeight()
                            + ",marginLeft:" + view.getLeft() + ",viewId=0x" + Integer.toHexString(view.getId()));
                    _ctlyLeft.setTag(view);
                }
                if (_player.pausing()) {
                    _player.resume();
                }
            }
            // Runs on every close call, so each call shows the player controller.
            _ctlyLeft.setVisibility(View.INVISIBLE);
            _player.showController();
        }
    }

    /**
     * The menu closes only when playLive returns playResultSame; any other result leaves the menu
     * as it is.
     */
    public void doPlay(Channel channel) {
        if (_player == null) {
            return;
        }
        if (_player.playLive(channel) == PlayerView.playResultSame) {
            _showMenu(false);
        }
    }
    /**
     * Resolves the channel by id and name. A null result is ignored, so nothing plays.
     */
    public void doPlay(String channelId, String channelName) {
        if (_player == null) {
            return;
        }
        if (_appCtx == null) {
            return;
        }
        Channel channel = _appCtx.liveManager().findChannel(channelId, channelName);
        if (channel != null) {
            doPlay(channel);
        }
    }

    /**
     * Same pattern as the live case: the menu closes only when the player returns playResultSame.
     */
    public void doPlay(RecordedProgram recdProgram) {
        if (_player == null) {
            return;
        }
        if (_player.playRecordedProgram(recdProgram) == PlayerView.playResultSame) {
            _showMenu(false);
        }
    }
    public void doPlay(FavoriteProgram favoProgram) {
        if (_player == null) {
            return;
        }
        if (_player.playCollected(favoProgram) == PlayerView.playResultSame) {
            _showMenu(false);
        }
    }
    public void doPlay(ViewingHistory vh) {
        if (_player == null) {
            return;
        }
        if (_player.playViewingHistory(vh) == PlayerView.playResultSame) {
            _showMenu(false);
        }
    }

    public AppContext getAppContext() {
        return _appCtx;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled in this order: a visible reserved prompt is hidden first, then an open
        // menu is handled, and otherwise a double press quits. For example, a first press at 10000
        // ms stores that time and shows a toast. A second press at 11500 ms (diff 1500) finishes
        // the activity, while one at 12500 ms (diff 2500) restarts the window and shows the toast
        // again.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(rpv_view.isShown()){
                rpv_view.setVisibility(View.GONE);
                return true;
            }
            if(_menuShowing()){
                if (_currentFragment == _channelEPGFragment) {
                    // In the EPG fragment, syncToCurrentPlay may consume Back. Only when it
                    // returns false does the menu close.
                    if (_channelEPGFragment.syncToCurrentPlay()) {
                        return true;
                    }
                }
                _showMenu(false);
                return true;
            }else{
                if(System.currentTimeMillis()-_backStartAt<2000&&_backStartAt!=0){
                    finish();
                }else{
                    _backStartAt=System.currentTimeMillis();
                    _appCtx.toast(R.string.twice_back_quit,false);
                }
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && _currentFragment != null && !_currentFragment.isCurrentFocused()){
            return _currentFragment.onFirstFocus();
        }
        // While the menu is visible, Right on a navigator item restores the fragment's saved view
        // state. Every other key goes to the current fragment.
        if (_menuShowing()) {
            if (_navigationBar.isNavigatorItemFocus() && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                return _currentFragment.onRestoreViewState();
            }
            return _currentFragment.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Each digit is appended and displayed. The third digit triggers the lookup at once. Otherwise
     * a 1000 ms timer is restarted and any pending hide is cancelled, so the text stays on screen.
     * For example, pressing 1 and 2 plays channel 12 a second later, while pressing 1, 2 and 3
     * plays channel 123 immediately.
     */
    private void _handleDigitalKey(int digitalKey) {
        // Adding '0' turns the value 0–9 into the code point of that digit character.
        _digitalKeys.appendCodePoint(digitalKey+'0');
        _digitalTextView.setVisibility(View.VISIBLE);
        _digitalTextView.setText(_digitalKeys.toString());
        if (_digitalKeys.length() >= 3) {
            _handleMsgDigitalKeys();
        } else {
            _handler.removeMessages(msgDigitalKeys);
            _handler.removeMessages(msgHideDigitalKeys);
            _handler.sendEmptyMessageDelayed(msgDigitalKeys, 1000);
        }
    }
    /**
     * Cancels both timers and parses the digits as a 1-based channel number. For example, "005"
     * gives index 4, and "0" gives -1, which the range check ignores. Parsing cannot fail because
     * the builder holds at most three digit characters. An empty buffer returns without scheduling
     * the hide.
     */
    private void _handleMsgDigitalKeys() {
        _handler.removeMessages(msgDigitalKeys);
        _handler.removeMessages(msgHideDigitalKeys);
        String numKey = _digitalKeys.toString();
        if (numKey.isEmpty()) {
            return;
        }
        int chCount = _appCtx.liveManager().getChannelCount();
        int index = Integer.parseInt(numKey)-1;
        if (index >= 0 && index < chCount) {
            _player.playLive(_appCtx.liveManager().getChannel(index));
        }
        // A new builder makes the next digit start a fresh number, while the shown text stays
        // until the 3000 ms hide message.
        _digitalKeys = new StringBuilder();
        _handler.sendEmptyMessageDelayed(msgHideDigitalKeys, 3000);
    }

    private void _handleHideDigitalKeys() {
        _digitalTextView.setVisibility(View.INVISIBLE);
    }

     @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
         // Digit DOWN events are consumed for channel entry unless the login dialog is showing or
         // an EditText has focus. In those cases, and for digit UP events, the key falls through
         // to normal dispatch.
         if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) { //数字
             if (event.getAction() == KeyEvent.ACTION_DOWN
                     && !loginDialogShown()
                     && !(getCurrentFocus() instanceof EditText)) {
                 _handleDigitalKey(keyCode - KeyEvent.KEYCODE_0);
                 return true;
             }
        }else if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                 || keyCode == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_DOWN) {
             // Center or Enter commits pending digits at once instead of waiting for the 1000 ms
             // timer.
             if (_digitalKeys != null && _digitalKeys.length() != 0) {
                 _handleMsgDigitalKeys();
                 return true;
             }
         }
        // Menu toggles the panel on DOWN through a posted runnable. Both DOWN and UP are consumed,
        // so no view sees the Menu key.
        if (keyCode != KeyEvent.KEYCODE_ENTER && keyCode == KeyEvent.KEYCODE_MENU) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        switchMenu();
                    }
                });
            }
            return true;
        }
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_DPAD_DOWN:
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_DPAD_RIGHT:
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_ENTER:
        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
        case KeyEvent.KEYCODE_MEDIA_PAUSE:
        case KeyEvent.KEYCODE_MEDIA_PLAY:
            // With the menu and login dialog hidden, these keys go to the player and are consumed.
            // Center or Enter opens the menu, and Up and Down switch channels (Down passes true).
            // The menu opens when playNextChannel returns false.
            if (!this._menuShowing() && !loginDialogShown()) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    _player.onKeyDown(keyCode, event);
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                            || keyCode == KeyEvent.KEYCODE_ENTER) {
                        showMenuAndPause();
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP
                            || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        boolean playNext = keyCode == KeyEvent.KEYCODE_DPAD_DOWN;
                        if (!_player.playNextChannel(playNext)) {
                            _showMenu(true);
                        }
                    }
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    _player.onKeyUp(keyCode, event);
                }
                return true;
            } else {
                break;
            }
        default:
            break;
        }
        return super.dispatchKeyEvent(event);
    }
    /**
     * Playback keeps running when nothing is playing or when live play is not in time-shift mode.
     * In every other case the player pauses and shows its controller before the menu opens.
     */
    private void showMenuAndPause() {
        int playingType = _player.getPlayingType();
        boolean keepPlaying = false;
        if (playingType == PlayerView.ptNone ||
                (playingType == PlayerView.ptLive && !_player.inTimeShiftMode())) {
            keepPlaying = true;
        }
        if (!keepPlaying) {
            _player.pause();
            _player.showController();
        }
        _showMenu(true);
    }

    /**
     * Replaces the container content even if the target is already shown, so callers check
     * _currentFragment first. For the EPG fragment, a sync to the current play is posted to
     * _handler. A null fragment manager only logs an error and leaves _currentFragment unchanged.
     */
    public void switchFragment(BaseFragment targetFragment) {
        if (_fragmentManager != null) {
            _fragmentTransaction = _fragmentManager.beginTransaction();
            _fragmentTransaction.replace(R.id.ctly_container,targetFragment);
            _fragmentTransaction.commit();
            // _currentFragment is updated as soon as commit is called; it does not wait for the
            // transaction to run.
            _currentFragment=targetFragment;
            //刷新
            if(_currentFragment==_channelEPGFragment){
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        _channelEPGFragment.syncToCurrentPlay();
                    }
                });
            }
        } else {
            Logger.log(Log.ERROR, "Activity must initialize FragmentTransaction");
        }
    }

    public AppContext getAppCtx() {
        return _appCtx;
    }
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Touches that no view consumed end up here and show the player controller.
        if (_player == null) {
            return super.onTouchEvent(e);
        }
        _player.showController();
        return super.onTouchEvent(e);
    }

    /**
     * Gesture state for processTouchEvent: the anchor point, the classified action (0 none, 1
     * vertical, 3 horizontal) and whether a down event was seen.
     */
    private int _lastPlayerDownX;
    private int _lastPlayerDownY;
    private int _lastPlayerAction;
    private boolean _lastPlayerDown;
    /**
     * The first move more than 50 px from the anchor on either axis classifies the gesture by
     * dy/dx. A ratio above 2 is vertical, below 0.5 is horizontal, and anything in between stays
     * 0. The anchor then moves to that point and later moves are measured from it. For example, dx
     * 20 and dy 60 give r = 3, so the gesture is vertical; dx 60 and dy 40 give r ≈ 0.67, which
     * stays unclassified.
     */
    private void processTouchEvent(MotionEvent event) {
        if (_player == null) {
            return;
        }
        int x = (int)event.getX();
        int y = (int)event.getY();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            _lastPlayerDownX = x;
            _lastPlayerDownY = y;
            _lastPlayerDown = true;
            _lastPlayerAction = 0; //0:nop; 1: vertical 3: horizontal
            return;
        }

        if (_lastPlayerDown && event.getAction() == MotionEvent.ACTION_MOVE && _lastPlayerAction == 0) {
            int offsetX = Math.abs(x - _lastPlayerDownX);
            int offsetY = Math.abs(y - _lastPlayerDownY);
            if (offsetX > 50 || offsetY > 50) {
                // A zero offset is raised to 1 to avoid dividing by zero. For example, dx 0 and dy
                // 60 give r = 60, so the gesture is vertical.
                if (offsetX == 0) {
                    offsetX = 1;
                }
                if (offsetY == 0) {
                    offsetY = 1;
                }
                float r = (float)offsetY / offsetX;
                if (r > 2) {
                    _lastPlayerAction = 1;
                } else if (r < 0.5) {
                    _lastPlayerAction = 3;
                }

                _lastPlayerDownX = x;
                _lastPlayerDownY = y;
            }
        }

        // A vertical drag in the left strip of width _menuWidth changes brightness, and one in the
        // right strip changes volume; the middle does nothing. The delta is the previous Y minus
        // the current Y, so dragging up is positive. The anchor Y is updated on each move so the
        // deltas add up step by step.
        if (event.getAction() == MotionEvent.ACTION_MOVE && _lastPlayerAction == 1) {
            if (_lastPlayerDownX < _menuWidth) {
                _updateLuminance(_lastPlayerDownY - y);
                _lastPlayerDownY = y;
            } else if (_lastPlayerDownX > getResources().getDisplayMetrics().widthPixels - _menuWidth) {
                _updateVolume(_lastPlayerDownY - y);
                _lastPlayerDownY = y;
            }
        }

        // Lifting the finger after an unclassified gesture counts as a tap and goes to
        // processToggleMenu. A horizontal gesture steps playback, forward if the finger ended
        // right of the anchor, except while the menu is visible. A vertical gesture does nothing
        // on lift.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (_lastPlayerAction == 0) {
                processToggleMenu(event);
            } else if (_lastPlayerAction == 3) {
                if (_menuShowing()) {
                    return;
                }
                _player.fastStep(x - _lastPlayerDownX > 0);
            }
        }
    }

    private View _luminanceInfo;
    private ProgressBar _luminanceBar;
    private TextView _luminanceText;
    private View _volumeInfo;
    private View _volumeMuteInfo;
    private ProgressBar _volumeBar;
    private TextView _volumeText;
    private View _volumeImage;
    private AlphaAnimation _hideAnimation;
    /**
     * Last volume fraction from 0 to 1 set by a gesture, or -1 to read the system stream volume
     * instead.
     */
    private float _currentVolume = -1;
    /**
     * Looks up both overlays and hides them. It then builds one shared 1000 ms fade from opaque to
     * transparent, whose end hides both overlays.
     */
    private void _initVolume() {
        _luminanceInfo = findViewById(R.id.luminanceInfo);
        _luminanceBar = (ProgressBar)_luminanceInfo.findViewById(R.id.luminance_progress);
        _luminanceInfo.setVisibility(View.INVISIBLE);
        _luminanceText = (TextView) _luminanceInfo.findViewById(R.id.luminance_progress_text);

        _volumeInfo =  findViewById(R.id.volumeInfo);
        _volumeInfo.setVisibility(View.INVISIBLE);
        _volumeText = (TextView) _volumeInfo.findViewById(R.id.volume_progress_text);
        _volumeImage = _volumeInfo.findViewById(R.id.volume_image);
        _volumeMuteInfo = _volumeInfo.findViewById(R.id.volumeMuteInfo);
        _volumeMuteInfo.setVisibility(View.INVISIBLE);
        _volumeBar = (ProgressBar)_volumeInfo.findViewById(R.id.volume_progress);
        _hideAnimation = new AlphaAnimation(1.0f, 0.0f);
        _hideAnimation.setDuration(1000);
        _hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                _hideAllInfo(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }
    /**
     * Detaches the fade from both overlays and hides them. The animation-end callback passes true,
     * which also cancels the shared fade. Updates pass false before starting a new fade.
     */
    private void _hideAllInfo(boolean setVisible) {
        _luminanceInfo.setAnimation(null);
        _volumeInfo.setAnimation(null);

        if (setVisible) {
            _hideAnimation.cancel();
        }

        _luminanceInfo.setVisibility(View.INVISIBLE);
        _volumeInfo.setVisibility(View.INVISIBLE);
    }
    /**
     * Works in fractions of the music stream's maximum, moving by the drag's pixels over the bar
     * height. For example, with a max of 15, a current fraction of 0.4, a 300 px bar and delta 30,
     * the fraction becomes 0.5, the stream volume is set to 7 (7.5 truncated) and the bar shows 7.
     */
    private void _updateVolume(int delta) {
        final AudioManager audioManager =  (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float mPlayerVolume = _currentVolume;
        // The system volume is re-read when there is no cached fraction or the delta is zero, so
        // changes made elsewhere are picked up.
        if (mPlayerVolume < 0 || delta == 0) {
            final int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            mPlayerVolume = (float)volume / maxVolume;
        }
        mPlayerVolume += (float)delta / _volumeBar.getHeight();
        // Fractions below 0.01 snap to 0, which shows the mute icon instead of the volume image.
        if (mPlayerVolume < 0.01f) {
            mPlayerVolume = 0;
        } else if (mPlayerVolume > 1) {
            mPlayerVolume = 1;
        }
        int newVolume = (int)(maxVolume*mPlayerVolume);
        // A SecurityException is printed and ignored, but the cached fraction and the overlay are
        // still updated.
        try {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }
        _hideAllInfo(false);

        _currentVolume = mPlayerVolume;
        // The bar always uses a fixed 0–15 scale, whatever the stream's maximum is.
        _volumeBar.setProgress((int) (15 * mPlayerVolume));
        _volumeText.setText(_volumeBar.getProgress() + "");
        if (mPlayerVolume == 0) {
            _volumeMuteInfo.setVisibility(View.VISIBLE);
            _volumeImage.setVisibility(View.INVISIBLE);
        } else {
            _volumeImage.setVisibility(View.VISIBLE);
            _volumeMuteInfo.setVisibility(View.INVISIBLE);
        }
        _volumeInfo.startAnimation(_hideAnimation);
    }

    /**
     * Sets a per-window brightness override. When the window has no override (a value of 0 or
     * less), the system setting from 0–255 is scaled to 0–1, or 0 is used if the setting is
     * missing. For example, 128 gives 0.502; with delta 60 on a 300 px bar it becomes 0.702, and
     * the bar shows 10.
     */
    private void _updateLuminance(int delta) {
        final WindowManager.LayoutParams lp = getWindow().getAttributes();
        float mPlayerLuminance = (float)delta / _luminanceBar.getHeight();
        float currentValue = lp.screenBrightness;
        if (currentValue <= 0) {
            int result = 0;
            try {
                result = android.provider.Settings.System.getInt(
                        getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS);
            } catch (Settings.SettingNotFoundException e) {

            }
            currentValue = result/255F;
        }
        currentValue += mPlayerLuminance;
        // The floor of 0.01 keeps the override positive, so later calls build on it instead of
        // re-reading the system setting.
        if (currentValue < 0.01f) {
            currentValue = 0.01f;
        } else if (currentValue > 1.0f) {
            currentValue = 1;
        }
        lp.screenBrightness = currentValue;
        _luminanceBar.setProgress((int) (15 * lp.screenBrightness));
        _hideAllInfo(false);

        _luminanceText.setText(_luminanceBar.getProgress() + "");
        _luminanceInfo.setVisibility(View.VISIBLE);

        // The changed attributes take effect only once they are written back to the window.
        getWindow().setAttributes(lp);
        _luminanceInfo.startAnimation(_hideAnimation);
    }

    /**
     * Compares raw tap coordinates with the player size. Above the bottom strip, a tap in the
     * right strip of half the menu width closes an open menu. With the menu closed, a tap in
     * either half-width strip opens it. Every other tap shows the controller. For example, with a
     * player width of 1920 and _menuWidth 600, the strips are x < 300 and x > 1620.
     */
    private void processToggleMenu(MotionEvent event) {
        boolean defaultHandle = false;
        boolean menuShown = this._menuShowing();
        if (event.getRawY() < _player.getHeight() - _playerBottomHeight) {
            if (menuShown) {
                if (event.getRawX() > _player.getWidth() - _menuWidth/2) {
                    this._showMenu(false);
                } else {
                    defaultHandle = true;
                }
            } else {
                if (event.getRawX() < _menuWidth/2 || event.getRawX() > _player.getWidth() - _menuWidth/2) {
                    this._showMenu(true);
                } else {
                    defaultHandle = true;
                }
            }
        } else {
            defaultHandle = true;
        }

        if (defaultHandle) {
            _player.showController();
        }
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        return super.dispatchTouchEvent(e);
    }
    /**
     * Runs on the main thread for every message sent to _handler.
     */
    private void _handlerMessage(android.os.Message msg) {
        switch (msg.what)
        {
        case msgDigitalKeys:
            _handleMsgDigitalKeys();
            break;
        case msgHideDigitalKeys:
            _handleHideDigitalKeys();
            break;
        case msgGetFocusView:
            _getFocusView();
            break;
        case MENU_HIDE_DELAY:
            _showMenu(false);
            break;
        default:
            break;
        }
    }

    /**
     * Creates the five fragments fresh on each onCreate, wires the item clicks to the player and
     * the navigation bar, and shows the channel EPG first.
     */
    private void _initViewEvent() {
        _channelEPGFragment=new ChannelEPGFragment();
        _favoriteFragment=new CollectedRecordFragment();
        _historyFragment=new HistoryFragment();
        _purchaseFragment=new PurchaseFragment();
        _settingsFragment=new SettingsFragment();
        // A channel or EPG item click plays it, and the menu closes only when the player returns
        // playResultSame.
        _channelEPGFragment.setOnChannelItemClickListenr(new ChannelEPGFragment.OnChannelItemClickListener() {
            @Override
            public void onItemClick(Channel channel) {
                if (_player.playLive(channel) == PlayerView.playResultSame) {
                    _showMenu(false);
                }
            }
        });
        _channelEPGFragment.setOnEPGItemClickListener(new ChannelEPGFragment.OnEPGItemClickListener() {
            @Override
            public void onItemClick(RecordedProgram recorded) {
                if (_player.playRecordedProgram(recorded) == PlayerView.playResultSame) {
                    _showMenu(false);
                }
            }
        });
        _navigationBar.setOnNavItemClickListener(new NavigationBar.OnCategoryItemClickEvent() {
            @Override
            public void onClick(final ChannelCategory category) {
                if (_currentFragment != _channelEPGFragment) {
                    switchFragment(_channelEPGFragment);
                }
                // Category selection is posted after switchFragment. When a switch occurred, it
                // runs after the sync that switchFragment posted, since both go through _handler
                // in order.
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        _channelEPGFragment.selectCatetgory(category);
                    }
                });
            }
        });
        //默认显示直播
        switchFragment(_channelEPGFragment);
        _navigationBar.setOnFavoriteItemClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                if(_currentFragment!=_favoriteFragment){
                    switchFragment(_favoriteFragment);
                }
                // The left focus view is set on every click, even when the fragment was already
                // current.
                _currentFragment.setLeftFocusView(_navigationBar.getFavoriteItemView());
            }
        });
        _navigationBar.setOnHistoryItemClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                if(_currentFragment!=_historyFragment){
                    switchFragment(_historyFragment);
                }
                _currentFragment.setLeftFocusView(_navigationBar.getHistoryItemView());
            }
        });
        _navigationBar.setOnVIPItemClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                if(_currentFragment!=_purchaseFragment){
                    switchFragment(_purchaseFragment);
                }
            }
        });
        _navigationBar.setOnSettingsItemClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                if(_currentFragment!=_settingsFragment){
                    switchFragment(_settingsFragment);
                }
            }
        });
        //切换到设置界面开始诊断停止播放
        _settingsFragment.onBeginDiagnose = new Runnable() {
                @Override
                public void run() {
                    // Pauses only when something is actually playing.
                    if (_player != null && _player.playing()) {
                        _player.pause();
                    }
                }
            };
    }

    private void _initNavigatorCategory(LiveManager liveManager){
        if (_navigationBar == null) {
            return;
        }
        // Skipped when the navigation bar has not been found yet.
        _navigationBar.setDataSource(liveManager, -1, -1);
    }

    public void selectionNavCategory(Channel channel){
        // The navigator follows the channel only while the EPG fragment is the current fragment.
        if (channel != null && _navigationBar != null && _channelEPGFragment == _currentFragment) {
            _navigationBar.checkNavItem(channel.getChannelCategoryIndex());
        }
    }

    public void setNavCategoryFocus() {
        if (_navigationBar != null) {
            _navigationBar.restoreActivateItemFocus();
        }
    }

    @Override
    protected void onPause() {
        _appCtx.pause();
        if (_player != null) {
            _player.pause();
        }
        // Clearing all callbacks and messages also drops the pending digit timers, the delayed
        // login check and the update check posted in onResume.
        _handler.removeCallbacksAndMessages(null);
        super.onPause();
        Logger.log(Log.VERBOSE, "MainUi onPause excute this:");
    }

    @Override
    protected void onResume() {
        super.onResume();
        _appCtx.resume();
        if (_player != null) {
            _player.resume();
        }
        Logger.log(Log.VERBOSE, "MainUi onResume excute this:");
        // The update check runs 5 s after resuming; leaving sooner cancels it through onPause.
        _handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                _processUpdate();
            }
        } , 5000);
    }

    /**
     * If no update is needed, nothing happens. A ready forced update shows a toast and a
     * non-cancelable alert whose click installs it. A ready optional update asks through the
     * player and installs only on yes. If the update is not ready, update.start() is called unless
     * the network is expensive.
     */
    private void _processUpdate() {
        final Update update = _appCtx.update();
        if (!update.needUpdate()) {
            return;
        }
        if (update.getReady()) {
            if (update.needForceUpdate()) {
                _appCtx.toast(R.string.app_update_msg, true);
                AlertWidget alertWidget = new AlertWidget(this,  R.string.update_title, R.string.update_content);
                alertWidget.setCancelable(false);
                alertWidget.setCanceledOnTouchOutside(false);
                alertWidget.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        update.checkAndInstallUpdate();
                    }
                });
                alertWidget.show();
            } else {
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // _ask returns a boolean, and the install runs only when it returns true.
                        if (_player._ask(R.string.update_title, R.string.update_content, 0, true)) {
                            update.checkAndInstallUpdate();
                        }
                    }
                });
            }
        } else {
            if (_appCtx.isExpensiveNetwork()) {
                return;
            }
            update.start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The player is stopped here and only released in onDestroy.
        if (_player != null) {
            _player.stop();
        }
        _getFocusView();
        Logger.log(Log.VERBOSE, "MainUi onStop excute this:"+this);
    }

    @Override
    protected void onDestroy() {
        // Clears the child-lock session, cancels handler work, and removes every listener whose id
        // is not -1, resetting each id so that repeated calls are harmless. The player is released
        // last, before super.onDestroy.
        _appCtx.getChildLock().clearValidateSession();

        _handler.removeCallbacksAndMessages(null);
        if (_progressListenerId != -1) {
            _appCtx.jobProgress().removeProgressListener(_progressListenerId);
            _progressListenerId = -1;
        }
        if (_licenseChangeId != -1) {
            _appCtx.license().removeLicenseUpdateListener(_licenseChangeId);
            _licenseChangeId = -1;
        }
        if (_reservedListenerId != -1) {
            _appCtx.collectedPrograms().removeReservedProgramNotifyListener(_reservedListenerId);
            _reservedListenerId = -1;
        }
        Grab.getInstance().appQuit();

        if (_channelsUpdatedListenerHanler != -1) {
            _appCtx.liveManager().removeChannelsUpdatedListener(_channelsUpdatedListenerHanler);
            _channelsUpdatedListenerHanler = -1;
        }
        Logger.log(Log.VERBOSE, "MainUi onDestroy excute this:"+this);
        if (_player != null) {
            _player.release();
        }
        super.onDestroy();

    }

    /**
     * Logs the focused view's size, left edge and id 500 ms later, or notes that no view has
     * focus.
     */
    private void _getFocusView() {
        _handler.removeMessages(msgGetFocusView);
        _handler.postDelayed(new Runnable(){
            @Override
            public void run() {
                View view = getCurrentFocus();
                if(view==null){
                    Logger.log(Log.VERBOSE, "current focus view is null");
                }else{
                    Logger.log(Log.VERBOSE,"focus view width:"+view.getWidth()+",height:"+view.getHeight()
                            +",marginLeft:"+view.getLeft()+",viewId="+"0x"+Integer.toHexString(view.getId()));
                }
            }
        },500);
    }
}
