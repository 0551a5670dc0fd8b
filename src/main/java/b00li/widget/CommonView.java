/*
 * Abstract ConstraintLayout base whose constructors all hand layout building to the subclass's
 * _inLayout, and which can route Handler messages back to the view through a weak reference. A
 * subclass calls _initHandler to get _handler, then overrides _handMessage to receive what it
 * posts. Detaching from the window removes pending messages and drops the handler.
 */
package b00li.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;

import java.lang.ref.WeakReference;

public abstract class CommonView extends ConstraintLayout {
	protected InnerHandler _handler;
	
	/**
	 * Holds the view weakly, so a queued message does not by itself keep the view reachable.
	 */
	public class InnerHandler extends Handler {
		private WeakReference<CommonView> _view;
		
		public InnerHandler(CommonView view) {
			_view = new WeakReference<CommonView>(view);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			CommonView view = _view.get();
			view._handMessage(msg);
		}
	}

	protected boolean _initializeHandler;

	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}
	
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		_destory();
	}

	public CommonView(Context context) {
		super(context);
		// _inLayout runs inside this constructor, before any subclass field initializers have run,
		// so it must not rely on them.
		_inLayout(context, null);
	}

	public CommonView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		_inLayout(context, attrs);
	}
	
	public CommonView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		_inLayout(context, attrs);
	}
	
	protected void _initHandler() {
		_handler = new InnerHandler(this);
		_initializeHandler = true;
	}
	
	/**
	 * Afterwards _handler stays null until _initHandler is called again, while _initializeHandler
	 * is left true.
	 */
	protected void _destory() {
		if (_handler != null) {
			_handler.removeCallbacksAndMessages(null);
			_handler = null;
		}
	}

	protected abstract void _inLayout(Context context , final AttributeSet attrs);
	
	public Drawable getDrawableResource(int resource) {
		return getResources().getDrawable(resource);
	}
	
	protected void _handMessage(Message msg) {
		// override
	}

}
