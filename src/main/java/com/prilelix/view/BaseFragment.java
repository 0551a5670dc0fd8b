/*
 * Base class for the fragments of the MainUI activity. onAttach stores the activity as MainUI, its
 * Context and its AppContext, then calls the no-argument onAttach hook so subclasses can start
 * work with those fields set. A subclass that calls _initHandler gets an InnerHandler that holds
 * the fragment only weakly and forwards each message to _handMessage. onKeyDown hands D-pad left
 * to a view set by setLeftFocusView once focus cannot move further left inside the fragment.
 */
package com.prilelix.view;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import b00li.util.ViewUtil;

import com.prilelix.AppContext;
import com.prilelix.MainUI;

import java.lang.ref.WeakReference;

public class BaseFragment extends Fragment {
    protected AppContext _appCtx;
    protected MainUI _activity;
    protected Context _ctx;
    protected InnerHandler _handler;
    private View _leftFocusView;

    /**
     * The WeakReference keeps queued messages from holding the fragment reachable, and a message
     * that arrives after the fragment is collected is dropped.
     */
    public static class InnerHandler extends Handler {
        private WeakReference<BaseFragment> _ctx;

        public InnerHandler(BaseFragment fragment) {
            _ctx = new WeakReference<BaseFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            BaseFragment fragment = _ctx.get();
            if (fragment != null)
                fragment._handMessage(msg);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the fragment is attached to an activity that is
        // not a MainUI.
        _activity = (MainUI) activity;
        _ctx = activity;
        _appCtx = _activity.getAppContext();
        // The hook runs last, so overrides already see _activity, _ctx and _appCtx set.
        onAttach();
    }

    public void onAttach() {
        // override
    }

    /**
     * _handler stays null until a subclass calls this, so code that posts to it must call this
     * first.
     */
    protected void _initHandler() {
        _handler = new InnerHandler(this);
    }

    protected void _handMessage(Message msg) {
        // override
    }

    public boolean isCurrentFocused() {
        View view = getView();
        // findFocus on the root searches the whole subtree, so true means the focused view is
        // somewhere inside this fragment.
        return view != null && view.findFocus() != null;
    }

    public boolean onFirstFocus() {
        View view = getView();
        return view != null && view.requestFocus();
    }

    public boolean onRestoreViewState() {
        return false;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The root view must be a ViewGroup for the cast below.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && _leftFocusView != null && isCurrentFocused()) {
            ViewGroup root = (ViewGroup) getView();
            // Focus jumps out only when FocusFinder finds no focusable view to the left within the
            // root. Otherwise the method returns false and normal navigation moves focus.
            if (FocusFinder.getInstance().findNextFocus(root, root.findFocus(), View.FOCUS_LEFT) == null) {
                return _leftFocusView.requestFocus();
            }
        }
        return false;
    }

    public void setLeftFocusView(View view) {
        _leftFocusView = view;
    }

    public void onLocalChange() {
        ViewUtil.updateTextViewRecursion(getView());
    }

    public boolean isOnActivity() {
        // getActivity is null before attach and after detach.
        return getActivity() != null;
    }
}
