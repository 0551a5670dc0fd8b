/*
 * Wraps an AlertDialog around a view inflated from a layout resource, adding window sizing,
 * gravity, dimming control and a blocking modal mode. The first show attaches and lays out the
 * content; later calls only reshow it. showModal runs a nested message loop on the calling thread.
 * That loop ends when hide, cancel or dismiss posts a runnable throwing CancelModalException to
 * _handler. _showing and _modaling track state alongside the dialog's own, and isShowing needs
 * both to agree.
 */
package b00li.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.InputStream;

import b00li.util.Logger;

public class CustomDialog {
	private AlertDialog _dlg;
	private View _contentView;
	private boolean _attached;
	private DialogInterface.OnCancelListener _onCancel;

	/**
	 * True only while showModal's nested loop is running.
	 */
	private boolean _modaling;
	private Handler _handler;
	private boolean _showing;
	private int _width = 0, _height = 0;
	private boolean _keepTheme;
	private boolean _hideStatusBar = false;
	private int _position = Gravity.CENTER;
	public boolean noDIM = false;

	public CustomDialog(Context ctx, int res, boolean keepTheme, boolean hideStatusBar, int width, int height, int gravity) {
		this(ctx, res, keepTheme, hideStatusBar, width, height);
		_position = gravity;
	}

	public CustomDialog(Context ctx, int res, boolean keepTheme, boolean hideStatusBar, int width, int height) {
		this(ctx, res, keepTheme);
		_width = width;
		_height = height;
		_hideStatusBar = hideStatusBar;
	}

	public CustomDialog(Context ctx, int res, boolean keepTheme) {
		_dlg = new AlertDialog.Builder(ctx).create();
		LayoutInflater inflater = LayoutInflater.from(ctx);
		_contentView = inflater.inflate(res, null);
		_attached = false;
		_modaling = false;
		// The Handler binds to the looper of the constructing thread, so showModal must run on
		// that thread for the cancel runnable to reach its loop.
		_handler = new Handler();
		_showing = false;
		_keepTheme = keepTheme;

		// Cancel first hides, which also ends any modal loop, and only then forwards to the
		// listener set through setOnCancelListener.
		_dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				hide();
				if (_onCancel != null)
					_onCancel.onCancel(dialog);
			}
		});

		_dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				_showing = false;
			}
		});
	}

	public void setCancelable(boolean b) {
		_dlg.setCancelable(b);
	}

	public void setCanceledOnTouchOutside(boolean b) {
		_dlg.setCanceledOnTouchOutside(b);
	}

	public void setOnCancelListener(DialogInterface.OnCancelListener l) {
		_onCancel = l;
	}

	public void setTitle(CharSequence title) {
		_dlg.setTitle(title);
	}

	public void setTitle(int titleId) {
		_dlg.setTitle(titleId);
	}

	public View getContentView() {
		return _contentView;
	}

	public void setWindowBackground(int resource) {
		if (_dlg != null) {
			// A resource of 0 clears the window background. Otherwise the raw resource is decoded
			// to an RGB_565 bitmap, and any failure is only printed, leaving the old background in
			// place.
			if (resource == 0) {
				_dlg.getWindow().setBackgroundDrawable(null);
			} else {
				try {
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inPreferredConfig = Bitmap.Config.RGB_565;

					opt.inPurgeable = true;
					opt.inInputShareable = true;

					InputStream in = getContentView().getResources().openRawResource(resource);
					Bitmap bitmap = BitmapFactory.decodeStream(in, null, opt);
					in.close();

					BitmapDrawable d = new BitmapDrawable(getContentView().getResources(), bitmap);

					_dlg.getWindow().setBackgroundDrawable(d);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	public void show() {
		if (_showing)
			return;
		_showing = true;
		// Content is attached only once and _attached stays true, so size, gravity, flags and
		// noDIM must all be set before the first show.
		if (!_attached) {
			_attached = true;
			if (_keepTheme) {
				// With keepTheme the content goes into the themed alert frame with 4 px spacing on
				// each side.
				_dlg.setView(_contentView, 4, 4, 4, 4);
				_dlg.show();
			} else {
				ViewGroup.LayoutParams lp = null;
				// Shown first so the dialog builds its window; setContentView below then replaces
				// the alert layout with the content.
				_dlg.show();
				Window window = _dlg.getWindow();
				if (window == null) return;
				// A nonzero width sizes the window to _width by _height, goes fullscreen and lets
				// the content fill it; a zero width wraps the content instead.
				if (_width != 0) {
					window.setLayout(_width, _height);
					window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
					lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				} else {
					lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				}
				if (_hideStatusBar) {
					window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
					window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR, WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
				}
				window.setGravity(_position);
				_dlg.setContentView(_contentView, lp);
				try {
					// Centers the content horizontally when its layout params are FrameLayout
					// ones; other params are logged as a warning and left alone.
					FrameLayout.LayoutParams lp1 = (FrameLayout.LayoutParams) _contentView.getLayoutParams();
					if (lp1 != null) {
						lp1.gravity = Gravity.CENTER_HORIZONTAL;
						_contentView.setLayoutParams(lp1);
					}
				} catch (ClassCastException e) {
					e.printStackTrace();
					Logger.log(Log.WARN, "dialog's layout is not FrameLayout");
				}
				window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			}
			// let the soft keyboard appear for inputs inside the dialog
			_dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			if (noDIM) {
				WindowManager.LayoutParams lp = _dlg.getWindow().getAttributes();
				lp.dimAmount = 0;
				_dlg.getWindow().setAttributes(lp);
			}
		} else { // only show
			_dlg.show();
		}
	}

	public boolean showModal() {
		if (_modaling)
			return false;
		// Returns false without showing if a modal loop is already running.
		show();
		_modaling = true;
		try {
			_dlg.getContext().getMainLooper();
			// Blocks here, dispatching messages, until a runnable posted by hide or _hide throws
			// CancelModalException. Any other exception also leaves the loop and propagates after
			// the finally block.
			Looper.loop();
		} catch (CancelModalException ex) {
		} finally {
			// Runs however the loop ends, so the dialog is hidden and both flags are cleared.
			_dlg.hide();
			_showing = false;
			_modaling = false;
		}
		return true;
	}

	public void hide() {
		_dlg.hide();
		_showing = false;
		if (_modaling) {
			// Posting at the front of the queue ends the modal loop ahead of other pending
			// messages. The runnable checks _modaling again in case the loop already ended.
			_handler.postAtFrontOfQueue(new Runnable() {
				@Override
				public void run() {
					if (_modaling)
						throw new CancelModalException();
				}
			});
		}
	}

	/**
	 * Same as hide without hiding the dialog; dismiss uses it and removes the dialog right after.
	 */
	private void _hide() {
		_showing = false;
		if (_modaling) {
			_handler.postAtFrontOfQueue(new Runnable() {
				@Override
				public void run() {
					if (_modaling)
						throw new CancelModalException();
				}
			});
		}
	}

	public boolean isShowing() {
		Window window = _dlg.getWindow();
		if (window == null) return false;
		// Reports showing only when a window exists and both this wrapper's flag and the dialog
		// itself agree.
		return _showing && _dlg.isShowing();
	}

	public AlertDialog getDialog() {
		return _dlg;
	}

	public boolean isAttachedToWindow() {
		return _dlg.getWindow() != null;
	}

	public boolean isModaling() {
		return _modaling && isShowing();
	}

	public void dismiss() {
		_hide();
		_dlg.dismiss();
	}

	static class CancelModalException extends RuntimeException {
	}
}
