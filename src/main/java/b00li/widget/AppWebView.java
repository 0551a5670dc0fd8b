/*
 * A WebView subclass that sets itself up for app pages and filters touches. Every constructor
 * calls _init, which does several things. It enables JavaScript, database and DOM storage, turns
 * cross access from file URLs off, fixes scale and viewport, disables zoom, and swallows long
 * presses. onTouchEvent drops a down or up event that comes too soon after the last accepted one
 * of its kind. execWebScript runs script by the means the platform level offers.
 */
package b00li.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebSettings;
import android.webkit.WebView;

@SuppressLint("NewApi")
public class AppWebView extends WebView {
	
	public AppWebView(Context ctx) {
		super(ctx);
		_init();
	}

	public AppWebView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		_init();
	}

	public AppWebView(Context ctx, AttributeSet attrs, int defStyleAttr) {
		super(ctx, attrs, defStyleAttr);
		_init();
	}

	public AppWebView(Context ctx, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(ctx, attrs, defStyleAttr, defStyleRes);
		_init();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void _init() {
		final WebSettings webset = this.getSettings();
		
		webset.setJavaScriptEnabled(true);
		webset.setLightTouchEnabled(false);
		webset.setNeedInitialFocus(false);
		webset.setDatabaseEnabled(true);
		webset.setDomStorageEnabled(true);
		// Catching Error lets construction go on when this call cannot be linked on an older
		// platform.
		try {
			webset.setAllowFileAccessFromFileURLs(false);
		} catch (Error e) {}
		try {
			webset.setAllowUniversalAccessFromFileURLs(false);
		} catch (Error e) {}
		this.setInitialScale(100);
		webset.setUseWideViewPort(true);
		webset.setLoadWithOverviewMode(true);
		webset.setSupportZoom(false);
		webset.setBuiltInZoomControls(false);
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		// Returning true marks every long press as consumed, so WebView's own long-press handling
		// does not run.
		this.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
	}
	
	private long _preDownTime = 0;
	private long _preUpTime = 0;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getAction();

		// A down within the double-tap timeout plus 100 ms of the last accepted down is swallowed.
		// For example, with a 300 ms timeout a down 350 ms later is dropped and does not move
		// _preDownTime, so the next down is still timed from the accepted one.
		if (action == MotionEvent.ACTION_DOWN) {
			long currentTime = System.nanoTime();
			
			long elapsedTimeInMillisec = (currentTime - _preDownTime) / 1000000L;
			if (elapsedTimeInMillisec <= ViewConfiguration.getDoubleTapTimeout() + 100) {
				return true;
			}
			
			_preDownTime = currentTime;
		}

		// Up events are filtered the same way, against their own timestamp.
		if (action == MotionEvent.ACTION_UP) {
			long currentTime = System.nanoTime();
			
			long elapsedTimeInMillisec = (currentTime - _preUpTime) / 1000000L;
			if (elapsedTimeInMillisec <= ViewConfiguration.getDoubleTapTimeout() + 100) {
				return true;
			}
			
			_preUpTime = currentTime;
		}
		
		return super.onTouchEvent(event);
	}

	@SuppressLint("NewApi")
	public void execWebScript(String script) {
		// Below KitKat the script goes through a javascript: URL; from KitKat on,
		// evaluateJavascript runs it and no result is delivered.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) loadUrl("javascript: " + script);
		else evaluateJavascript(script, null);
	}
}
