/*
 * Static view helpers: a counter shared across threads that hands out view ids, slide-in and
 * slide-out animations along the x axis, a walk that refreshes custom text widgets through a view
 * tree, and formatting of millisecond durations as zero-padded hours, minutes and seconds.
 */
package b00li.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;

import b00li.widget.CustomButton;
import b00li.widget.CustomEditView;
import b00li.widget.CustomTextView;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewUtil {
	private static final AtomicInteger sNextGeneratedId = new AtomicInteger(2000);
	/**
	 * Returns the current counter value and advances it with compare-and-set, retrying if another
	 * thread moved it first; the first call returns 2000, and the value after 0x00FFFFFF is 1.
	 */
	public static int generateViewId() {
		for (;;) {
			final int result = sNextGeneratedId.get();
			// aapt-generated IDs have the high byte nonzero; clamp to the range under that.
			int newValue = result + 1;
			if (newValue > 0x00FFFFFF)
				newValue = 0x00000001; // Roll over to 1, not 0.
			if (sNextGeneratedId.compareAndSet(result, newValue)) {
				return result;
			}
		}
	}

    public static Animation fadeInFromLeftAnimation(Context context) {
        // Slides the view from one own width to the left back to its place over 1500 ms,
        // accelerating; fill-after keeps the end position.
        Animation fadeInAnim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        fadeInAnim.setDuration(1500);
        Interpolator easein = new AccelerateInterpolator();
        fadeInAnim.setInterpolator(easein);
        fadeInAnim.setFillAfter(true);
        fadeInAnim.setFillBefore(false);
        fadeInAnim.setFillEnabled(true);
        return fadeInAnim;
    }

    public static Animation fadeOutToLeftAnimation () {
        // Slides the view from its place to one own width to the left over 500 ms, and it stays
        // there once the animation ends.
        Animation fadeOutAnim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        fadeOutAnim.setDuration(500);
        Interpolator easein = new AccelerateInterpolator();
        fadeOutAnim.setInterpolator(easein);
        fadeOutAnim.setFillAfter(true);
        fadeOutAnim.setFillBefore(false);
        fadeOutAnim.setFillEnabled(true);
        return fadeOutAnim;
    }
    
    public static void updateTextViewRecursion (View view) {
    	try {
    		if(view == null) {
    			return;
    		}
    		// A root ViewGroup is only walked and never updated itself; children that are custom
    		// widgets are updated but not descended into, even when they are groups.
    		if (view instanceof ViewGroup) {
    			ViewGroup viewGroup = (ViewGroup) view;
    			for (int i = 0; i < viewGroup.getChildCount(); i++) {
    				View child = viewGroup.getChildAt(i);
    				if (child instanceof CustomTextView) {
    					CustomTextView textView = (CustomTextView) child;
    					textView.updateTextView();
    				}
    				else if (child instanceof CustomEditView) {
    					CustomEditView editText = (CustomEditView) child;
    					editText.updateTextView();
    				}
    				else if (child instanceof CustomButton) {
    					CustomButton btn = (CustomButton) child;
    					btn.updateTextView();
    				}
    				else if (child instanceof ViewGroup) {
    					updateTextViewRecursion (child);
    				}
    			}
    		} else {
    			if (view instanceof CustomTextView) {
    				CustomTextView textView = (CustomTextView) view;
    				textView.updateTextView();
    			}
    			else if (view instanceof CustomEditView) {
    				CustomEditView editText = (CustomEditView) view;
    				editText.updateTextView();
    			}
    			else if (view instanceof CustomButton) {
    				CustomButton btn = (CustomButton) view;
    				btn.updateTextView();
    			}
    		}
    	} catch (Exception e) {
			e.printStackTrace();
		}   	
    }

	public static String ToHHMMSS(int ms) {
    	// Leftover milliseconds are dropped and hours do not wrap: 3723500 ms gives 01:02:03, and
    	// 360000000 ms gives 100:00:00.
    	ms /= 1000;
    	int hours = ms / (60 * 60);
    	int minutes = (ms / 60) % 60 ;
    	int seconds = ms % 60;
    	return toTextN(hours,2)+":"+toTextN(minutes,2)+":"+toTextN(seconds,2);
	}

    // left-pads v with zeros to at least N characters
    public static String toTextN(int v, int N) {
        String text = Integer.toString(v);
        // Text already longer than N comes back unchanged: toTextN(7, 2) is "07" and toTextN(123,
        // 2) is "123".
        while (text.length() < N) {
            text = "0" + text;
        }
        return text;
    }
}
