/*
 * Yes/no dialog from the ask_widget layout with an optional countdown; when the count runs out the
 * dialog dismisses itself and clicks whichever button is the default. showModal resets the count,
 * labels the buttons, starts a repeating Timer, shows the window, queues focus onto the default
 * button and then hands off to the base showModal. The timer is stopped once that call returns.
 */
package com.prilelix.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import b00li.util.Timer;
import b00li.widget.CustomDialog;

import com.jalrovio.R;

public class AskWidget extends CustomDialog {
    /**
     * _countDown is the value shown and ticked down during one showModal; _countTotal is its
     * starting value, and zero means no countdown at all.
     */
    private int _countDown;
    private int _countTotal;
    private boolean _defaultOK;
    private Handler _handler = new Handler();
    public AskWidget(Context context, int second, boolean defaultYes) {
        super(context, R.layout.ask_widget, false);
        _countTotal = second;
        _defaultOK = defaultYes;
    }

    /**
     * Overrides the dialog's own setTitle so the text lands in the layout's tv_title view.
     */
    @Override
    public void setTitle(int title){
        ((TextView)(getContentView().findViewById(R.id.tv_title))).setText(title);
    }

    public void setContent(int content){
        ((TextView)(getContentView().findViewById(R.id.tv_content))).setText(content);
    }

    public void setTitle(String title){
        ((TextView)(getContentView().findViewById(R.id.tv_title))).setText(title);
    }

    public void setContent(String content){
        ((TextView)(getContentView().findViewById(R.id.tv_content))).setText(content);
    }

    private void updateText(){
        Button ok = getContentView().findViewById(R.id.tv_btn_ok);
        String ok_text = getContentView().getResources().getString(R.string.ask_ok);
        // The number appears only on the default button. With _countDown 5 and _defaultOK true, OK
        // gets "(5)" in place of %s and cancel gets an empty string; at 0 neither shows a number.
        if(_countDown != 0 && _defaultOK)
            ok.setText(ok_text.replace("%s", "(" + _countDown + ")"));
        else
            ok.setText(ok_text.replace("%s", ""));

        Button cancel = getContentView().findViewById(R.id.tv_btn_back);
        String cancel_text = getContentView().getResources().getString(R.string.ask_cancel);
        if(_countDown != 0 && !_defaultOK)
            cancel.setText(cancel_text.replace("%s", "(" + _countDown + ")"));
        else
            cancel.setText(cancel_text.replace("%s", ""));
    }

    public void setOKHandler(View.OnClickListener onClick){
        getContentView().findViewById(R.id.tv_btn_ok).setOnClickListener(onClick);
    }

    public void setCancelHandler(final View.OnClickListener cancelListener){
        final Button btn = getContentView().findViewById(R.id.tv_btn_back);
        btn.setOnClickListener(cancelListener);

        // handle BACK key
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(cancelListener != null)
                    cancelListener.onClick(btn);
            }
        });
    }

    @Override
    public boolean showModal() {
        // Refuses a second overlapping run and returns false.
        if(isModaling())
            return false;

        _countDown = _countTotal;
        updateText();

        Timer countTimer = null;
        if(_countDown != 0){
            countTimer = new Timer(){
                @Override
                protected void onTimeout() {
                    _countDown --;
                    // The count ends at -1, not 0, so the label shows no number for one tick
                    // first. With a total of 3 the labels read 3, 2, 1, then none at 0, and the
                    // next tick dismisses and clicks.
                    if(_countDown < 0){
                        stop();
                        _countDown = 0;
                        AskWidget.this.dismiss();
                        Button defaultBtn = null;
                        if(_defaultOK) {
                            defaultBtn = getContentView().findViewById(R.id.tv_btn_ok);
                        } else {
                            defaultBtn = getContentView().findViewById(R.id.tv_btn_back);
                        }
                        defaultBtn.performClick();
                    } else {
                        AskWidget.this.updateText();
                    }
                }
            };

            countTimer.setInterval(1 * 1000);
            countTimer.setSingleShot(false);
            countTimer.start();
        }

        show();

        // Focus is queued through the handler rather than set directly, so it runs on a later pass
        // of the handler's thread, after show().
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if(_defaultOK)
                    getContentView().findViewById(R.id.tv_btn_ok).requestFocus();
                else
                    getContentView().findViewById(R.id.tv_btn_back).requestFocus();
            }
        });

        boolean result = super.showModal();

        // countTimer stays null when the total was zero, so there is nothing to stop.
        if(countTimer != null)
            countTimer.stop();

        return result;
    }
}
