/*
 * An EditText that remembers the string resource named by its android:hint attribute, so
 * updateTextView can reload the hint from the context's resources later.
 */
package b00li.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;

public class CustomEditView extends EditText {
	
	private int _hintResID = 0;

	private final Context mContext;

	public CustomEditView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);

		mContext = context;
		
		TypedArray xmlArgs = mContext.obtainStyledAttributes(attr, new int[] {
				android.R.attr.hint, android.R.attr.id });
		
		// Index 0 is android.R.attr.hint, the first entry of the requested array. A literal hint
		// yields 0, and updateTextView then does nothing.
		_hintResID = xmlArgs.getResourceId(0, 0);
		xmlArgs.recycle();
	}

	public CustomEditView(Context context) {
		this(context, null);
	}

	public CustomEditView(Context context, AttributeSet attr) {
		this(context, attr, android.R.attr.editTextStyle);
	}

	public void updateTextView() {
		if (_hintResID == 0) return ;
		try {
			String text = mContext.getResources().getString(_hintResID);
			if (text != null) {
				setHint(text);
			} else {
				setHint("");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
