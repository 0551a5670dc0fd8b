/*
 * Shows a splash screen with an optional centred logo and an optional brand image below it, both
 * described by XML attributes, and removes itself once a job finishes or a timer runs out.
 * _inLayout reads the attributes and builds the image views. setJobProgess and setMaxDisplayTime
 * give two independent ways to reach hide. hide makes the view GONE and calls destroy, which
 * removes the listeners registered on the JobProgress. destroy also runs on detach from the
 * window, and its -1 checks keep a second call from removing listeners twice.
 */
package com.prilelix.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import b00li.listener.IListener1;
import b00li.listener.IListener4;
import b00li.tv.JobProgress;
import b00li.widget.CommonView;

import com.jalrovio.R;

public class SplashView extends CommonView {
    private JobProgress _jobProgress;
    /**
     * Listener ids returned by JobProgress. -1 means nothing is registered, which destroy relies
     * on.
     */
    private int _finishId = -1, _statusId = -1;

    private Drawable _logoDrawable;
    private int _logoWidth, _logoHeight;
    private ImageView iv_logo;

    private Drawable _brandDrawable;
    private int _brandWidth, _brandHeight;
    private ImageView iv_brand;

    public SplashView(Context context) {
        super(context);
        // _initHandler comes from the base class and is called by every constructor, before any
        // timer can be posted.
        _initHandler();
    }

    public SplashView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        _initHandler();
    }

    public SplashView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _initHandler();
    }

    /**
     * job must be non-null, since getProgress is called on it directly.
     */
    public void setJobProgess(JobProgress job) {
        _jobProgress = job;
        // A job already at 100 hides the splash at once and registers no listeners.
        if (_jobProgress.getProgress() == 100) {
            hide();
        } else {
            _finishId = _jobProgress.addProgressListener(new IListener4<Integer, Integer, String, b00li.tv.Error>() {
                @Override
                public void onListen(Integer id, Integer progress, String statusMessage, b00li.tv.Error error) {
                    // Hides as soon as the job reports 100 percent.
                    if (progress == 100) {
                        hide();
                    }
                }
            });

            // The status listener does nothing but is still registered, so its id is kept for
            // removal in destroy.
            _statusId = _jobProgress.addStatusMessageListener(new IListener1<String>() {
                @Override
                public void onListen(String status) {

                }
            });
        }
    }

    public void setMaxDisplayTime(int second) {
        // Clears any pending timer, and any other message on this handler, so only the latest
        // limit applies.
        _handler.removeCallbacksAndMessages(null);
        // The delay is in milliseconds: setMaxDisplayTime(3) hides after 3 * 1000 = 3000 ms,
        // unless the job finishes first.
        _handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hide();
            }
        }, second * 1000);
    }

    public void hide() {
        setVisibility(View.GONE);
        destroy();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Ensures the listeners are removed even when the view leaves the window without hide
        // being called.
        destroy();
    }

    public void destroy() {
        iv_logo = null;
        iv_brand = null;
        // Resetting to -1 after removal makes a second destroy, such as hide followed by detach,
        // skip the listeners. The ids are only set after _jobProgress is assigned, so it is
        // non-null here.
        if (_finishId != -1) {
            _jobProgress.removeProgressListener(_finishId);
            _finishId = -1;
        }
        if (_statusId != -1) {
            _jobProgress.removeStatusMessageListener(_statusId);
            _statusId = -1;
        }
    }

    @Override
    protected void _inLayout(Context context, AttributeSet attrset) {
        // Without attributes no images are created and both image views stay null.
        if (attrset != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrset, R.styleable.SplashView);
            try {
                _logoDrawable = typedArray.getDrawable(R.styleable.SplashView_splashLogoSrc);
                // Missing sizes default to 0 pixels.
                _logoWidth = typedArray.getDimensionPixelSize(R.styleable.SplashView_splashLogoWidth, 0);
                _logoHeight= typedArray.getDimensionPixelSize(R.styleable.SplashView_splashLogoHeight, 0);

                _brandDrawable = typedArray.getDrawable(R.styleable.SplashView_splashBrandSrc);
                _brandWidth = typedArray.getDimensionPixelSize(R.styleable.SplashView_splashBrandWidth, 0);
                _brandHeight = typedArray.getDimensionPixelSize(R.styleable.SplashView_splashBrandHeight, 0);

                if (_logoDrawable != null) {
                    iv_logo = new ImageView(context);
                    // A generated id is needed so the brand image can be constrained below the
                    // logo.
                    iv_logo.setId(View.generateViewId());
                    ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(_logoWidth, _logoHeight);
                    // Constraining all four sides to the parent centres the logo both ways.
                    lp.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
                    lp.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
                    lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                    lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                    iv_logo.setLayoutParams(lp);
                    iv_logo.setImageDrawable(_logoDrawable);
                    addView(iv_logo);
                }

                if (_brandDrawable != null) {
                    iv_brand = new ImageView(context);
                    ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(_brandWidth, _brandHeight);
                    lp.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
                    lp.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
                    // With no logo the brand has only horizontal constraints, so it sits at the
                    // top edge.
                    if (iv_logo != null)
                        lp.topToBottom = iv_logo.getId();
                    iv_brand.setLayoutParams(lp);
                    iv_brand.setImageDrawable(_brandDrawable);
                    addView(iv_brand);
                }
            } catch (Exception e) {
                // Any failure is printed and swallowed, leaving whatever views were already added.
                e.printStackTrace();
            } finally {
                if (typedArray != null) {
                    // Recycled in finally so the TypedArray is released even when building the
                    // views fails.
                    typedArray.recycle();
                }
            }
        }
    }
}
