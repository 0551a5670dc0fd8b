/*
 * Shows a reminder for a reserved program, with its channel, its start time and two buttons.
 * _inLayout inflates the widget and caches its child views, setReservedProgram fills in the texts
 * and binds the buttons, and showPrompt makes the view visible with focus on the watch button.
 * Both buttons first hide the view with GONE, then report to the optional EventCallBack: watch
 * passes the program along, cancel passes nothing. Until setReservedProgram has run with a
 * non-null program, the buttons have no listeners.
 */
package com.prilelix.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Constraints;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import b00li.tv.ReservedProgram;
import b00li.util.ViewUtil;
import b00li.widget.CommonView;

import com.jalrovio.R;

import java.util.Calendar;
import java.util.SimpleTimeZone;

public class ReservedPromptView extends CommonView {

    /**
     * Last program passed in; the watch listener reads this field when clicked rather than
     * capturing the argument.
     */
    private ReservedProgram _reservedProgram;
    private EventCallBack _eventCallBack;

    private ConstraintLayout ctly_title;
    private ConstraintLayout ctly_content;
    private TextView tv_channel;
    private TextView tv_program;
    private ConstraintLayout ctly_btnlist;
    private Button btn_watch;
    private Button btn_cancel;

    public interface EventCallBack {
        void onPlay(ReservedProgram reservedProgram);

        void onCancel();
    }

    public void setEventHandle(EventCallBack cb) {
        _eventCallBack = cb;
    }

    public ReservedPromptView(Context context) {
        super(context);

    }

    public ReservedPromptView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ReservedPromptView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void _inLayout(final Context context, AttributeSet attrs) {

        // Inflated without a parent and then added manually, so that its layout params fill this
        // view and pin it to the parent's left and top.
        ConstraintLayout cl = (ConstraintLayout) LayoutInflater.from(getContext())
                .inflate(R.layout.com_view_reserved_prompt_widget, null, false);
        ConstraintLayout.LayoutParams lp = new Constraints.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        cl.setLayoutParams(lp);
        addView(cl);


        ctly_title = (ConstraintLayout) cl.findViewById(R.id.ctly_title);
        ctly_content = (ConstraintLayout) cl.findViewById(R.id.ctly_content);
        tv_channel = (TextView) cl.findViewById(R.id.tv_channel);
        tv_program = (TextView) cl.findViewById(R.id.tv_program);
        ctly_btnlist = (ConstraintLayout) cl.findViewById(R.id.ctly_btnlist);
        btn_watch = (Button) cl.findViewById(R.id.btn_prompt_watch);
        btn_cancel = (Button) cl.findViewById(R.id.btn_prompt_cancel);

    }

    /**
     * tzOffsetSec is the zone offset in seconds east of UTC, and program time is read as epoch
     * seconds. A null program returns at once and leaves the earlier texts and listeners in place.
     */
    public void setReservedProgram(ReservedProgram reservedProgram, int tzOffsetSec) {
        if (reservedProgram == null) {
            return;
        }
        _reservedProgram = reservedProgram;

        if (tv_channel != null) {
            tv_channel.setText(_reservedProgram.getChannelName());
        }

        // SimpleTimeZone takes milliseconds, hence the factor 1000; for example, 28800 becomes
        // 28,800,000 ms, which is UTC+8.
        Calendar cal = Calendar.getInstance(new SimpleTimeZone(tzOffsetSec * 1000, ""));
        // Program time is scaled to milliseconds as a long, so large epoch values do not overflow
        // int arithmetic. For example, 0 at UTC+8 gives hour 8 and minute 0.
        cal.setTimeInMillis(reservedProgram.getProgramTime() * 1000L);

        // Hour and minute are each passed to ViewUtil.toTextN with width 2, then joined with the
        // program name as "HH:MM name".
        String msg = ViewUtil.toTextN(cal.get(Calendar.HOUR_OF_DAY), 2) +
                ":" + ViewUtil.toTextN(cal.get(Calendar.MINUTE), 2) +
                " " + _reservedProgram.getName();
        if (tv_program != null) {
            tv_program.setText(msg);
        }

        btn_watch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view hides itself before the callback, so a handler can show it again
                // without the hide then undoing that.
                setVisibility(View.GONE);
                if (_eventCallBack != null) {
                    _eventCallBack.onPlay(_reservedProgram);
                }
            }
        });
        btn_cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setVisibility(View.GONE);
                if (_eventCallBack != null) {
                    _eventCallBack.onCancel();
                }
            }
        });
    }

    /**
     * Focus goes to watch so remote-control users can confirm with one key; btn_watch comes from
     * _inLayout, so that must have run first.
     */
    public void showPrompt() {
        setVisibility(View.VISIBLE);
        btn_watch.requestFocus();
    }
}
