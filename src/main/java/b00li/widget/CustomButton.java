/*
 * A Button that remembers the string resource named by its android:text attribute, so
 * updateTextView can reload that text from the context's resources later.
 */
package b00li.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

public class CustomButton extends Button {
	
	private int _textResID = 0;

	private final Context mContext;

	public CustomButton(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);

		mContext = context;
		
		TypedArray xmlArgs = mContext.obtainStyledAttributes(attr, new int[] {
				android.R.attr.text, android.R.attr.id });
		
		// Index 0 is android.R.attr.text, the first entry of the requested array. Literal text
		// yields 0, which makes updateTextView do nothing.
		_textResID = xmlArgs.getResourceId(0, 0);
		xmlArgs.recycle();
	}

	public CustomButton(Context context) {
		this(context, null);
	}

	public CustomButton(Context context, AttributeSet attr) {
		this(context, attr, android.R.attr.buttonStyle);
	}

	public void updateTextView() {
		if (_textResID == 0) return ;
		try {
			String text = mContext.getResources().getString(_textResID);
			if (text != null) {
				setText(text);
			} else {
				setText("");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
