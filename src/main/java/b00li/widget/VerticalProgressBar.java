/*
 * ProgressBar drawn from bottom to top. Measuring and sizing swap width and height, and drawing
 * rotates the canvas by -90 degrees, so the parent sees the given size while the base class lays
 * the bar out as a horizontal one.
 */
package b00li.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class VerticalProgressBar extends ProgressBar {

    public VerticalProgressBar(Context context) {
        super(context);
    }

    public VerticalProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @SuppressLint("NewApi")
    public VerticalProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    protected synchronized void onDraw(Canvas canvas) {
        // Rotating counterclockwise moves drawing above the origin; translating by minus the
        // height brings it back into the view, with the bar's start at the bottom.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measured with the specs swapped and the result swapped back: a 20 by 200 px slot is
        // measured as 200 by 20 and reported as 20 by 200.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(),  getMeasuredWidth());
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The base class gets the swapped size, so its drawable bounds match the rotated canvas.
        super.onSizeChanged(h, w, oldw, oldh);
    }
}
