/*
 * TextView that remembers the string resource given as android:text in XML, so that updateTextView
 * can set that text again from the current resources. It also catches a NullPointerException on
 * touch release on API 23 and clears focus instead.
 */
package b00li.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class CustomTextView extends TextView {
    private final Context mContext;

    /**
     * Stays 0 when the text was not a resource reference or when another constructor was used, and
     * then updateTextView does nothing.
     */
    private int _textResID = 0;

    public CustomTextView(Context aContext) {
        super(aContext);
        mContext = aContext;
    }

    public CustomTextView(Context aContext, AttributeSet aAttrs) {
        super(aContext, aAttrs);
        mContext = aContext;

        // Only index 0, text, is read; getResourceId returns the default 0 for a literal string.
        final int[] attrs_array = {
            android.R.attr.text,
            android.R.attr.id
        };

        final TypedArray appearance = mContext.obtainStyledAttributes(aAttrs, attrs_array);
        final int index_text = 0;
        _textResID = appearance.getResourceId(index_text, 0);
        // The TypedArray must be recycled after use.
        appearance.recycle();

    }

    public CustomTextView(Context aContext, AttributeSet aAttrs, int aDefStyle) {
        super(aContext, aAttrs, aDefStyle);
        mContext = aContext;
    }

    public void updateTextView() {
        if (_textResID == 0) return;
        // A failed lookup is printed and leaves the current text unchanged.
        try {
            String text = mContext.getResources().getString(_textResID);
            if(text != null)
                setText(text);
            else
                setText("");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.M || event.getActionMasked() != MotionEvent.ACTION_UP)
            return super.onTouchEvent(event);

        // On API 23 releasing a touch can throw a NullPointerException; drop focus instead of crashing.
        try {
            return super.onTouchEvent(event);
        } catch (NullPointerException ex) {
            clearFocus();
            return true;
        }
    }
}
