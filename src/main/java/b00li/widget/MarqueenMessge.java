/*
 * TextView that scrolls a message leftward inside a RelativeLayout by moving its left margin one
 * pixel per step. Each step is posted as a Runnable to the view's own queue. Once the text has
 * fully left, the next pass starts from the parent's right edge, and after a set number of passes
 * the view is set GONE and stops posting. setMessage and startScrollShow start the run and
 * stopScroll cancels it, while setVisibility resets the pass count and makes the width be measured
 * again on the next draw.
 */
package b00li.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MarqueenMessge extends TextView implements Runnable {
    private static final String TAG = "MarqueenMessge";
    private Handler handler;
    /**
     * Number of passes before stopping; 0 scrolls without end.
     */
    private int circleTimes = 3;
    private int hasCircled = 0;
    private int currentScrollPos = 0;
    /**
     * Delay in milliseconds between one-pixel steps; at 10 ms that is about 100 px per second.
     */
    private int circleSpeed = 10;
    private int textWidth = 0;
    private RelativeLayout parent;
    private boolean isMeasured = false;
    private boolean isFinished = false;
    public MarqueenMessge(Context context, AttributeSet attrs) {
        super(context, attrs);

        removeCallbacks(this);
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };

        setEllipsize(null);
        ViewGroup _parent = (ViewGroup) getParent();
        if (_parent != null && !(_parent instanceof RelativeLayout)) {
            Log.e(TAG, "MarqueenMessage must contain in RelativeLayout");
            return;
        } else {
            parent = (RelativeLayout) _parent;
        }

    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Width is measured on the first draw after setVisibility clears isMeasured, so text set
        // by other means is measured once drawn.
        if (!isMeasured) {
            measureTextWidth();
            isMeasured = true;
        }
    }

    /**
     * Every visibility change, including the GONE set by run, resets the pass count and both
     * flags.
     */
    public void setVisibility(int visibility) {
        isFinished = false;
        isMeasured = false;
        hasCircled = 0;
        super.setVisibility(visibility);
    }

    @Override
    public void run() {
        // The parent is checked on each step because the margin can only be set through
        // RelativeLayout params.
        if (!(getParent() instanceof RelativeLayout)) {
            Log.e(TAG, "MarqueenMessage must contain in RelativeLayout");
            return;
        }
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
        currentScrollPos++;
        // A negative margin shifts the view one pixel further left each step.
        lp.leftMargin = -currentScrollPos;
        setLayoutParams(lp);
        // With 300 px of text, the shift reaching 300 means the text is fully out. The position
        // then becomes minus the parent width, so the next margin puts the text at the parent's
        // right edge.
        if (currentScrollPos >= textWidth) {
            if (parent == null) {
                parent = (RelativeLayout) getParent();
            }
            if (parent != null) {
                currentScrollPos = -parent.getWidth();
            } else {
                currentScrollPos = 0;
            }

            if (circleTimes != 0) {
                // The count is checked before it is incremented, so with circleTimes 3 scrolling
                // stops the fourth time the text leaves.
                if (hasCircled >= circleTimes) {
                    setVisibility(View.GONE);
                    // Set after setVisibility, which clears it, so the reposting below stops.
                    isFinished = true;
                }
            }
            hasCircled++;
        }
        if(!isFinished){
            postDelayed(this, circleSpeed);
        }
    }

    private void measureTextWidth() {
        Paint paint = this.getPaint();
        String str = this.getText().toString();
        if (str == null) {
            textWidth = 0;
        }
        textWidth = (int) paint.measureText(str);
    }

    public void setMessage(String content) {
        // Null or empty text stops scrolling and hides the view.
        if (content == null || "".equals(content)) {
            stopScroll();
            setVisibility(View.INVISIBLE);
        } else {
            // Resets position and count and measures at once, so the first step already uses the
            // new width.
            currentScrollPos = 0;
            hasCircled = 0;
            setText(content);
            measureTextWidth();
            startScrollShow();
        }
    }

    public void setCircleTimes(int times) {
        circleTimes = times;
    }

    public void setSpeed(int speed) {
        circleSpeed = speed;
    }

    public void startScrollShow() {
        if (getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE);
        }
        // Removing before posting keeps a single chain of steps running.
        removeCallbacks(this);
        post(this);
    }

    public void stopScroll() {
        removeCallbacks(this);
        setVisibility(View.INVISIBLE);
    }

}
