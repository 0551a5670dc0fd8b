package b00li.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewDebug;
import android.widget.TextView;

/**
 * TextView with marquee ellipsizing; the marquee runs only while isFocused reports true.
 */
public class MarqueenTextView extends TextView {
    public static final String TAG = "MarqueenTextView ";
    protected boolean _focusToScroll = true;

    public MarqueenTextView(Context context) {
        super(context);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
    }

    public MarqueenTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
    }

    public MarqueenTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
    }

    public boolean getFocusToScroll()
    {
    	return _focusToScroll;
    }
    
    public void setFocusToScroll(boolean focusToScroll)
    {
    	_focusToScroll = focusToScroll;
    	// Relayout so the new focus rule takes effect.
    	requestLayout();
    }
    
    @ViewDebug.ExportedProperty(category = "focus")
    @Override
    public boolean isFocused() {
    	// With focusToScroll off, the view always reports focus, so the marquee runs all the time.
    	// Otherwise it runs only while clickable and selected; real focus is ignored.
    	return !_focusToScroll || (this.isClickable() && this.isSelected());
    	
    }
}
