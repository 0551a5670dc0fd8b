/*
 * Shows a one-button alert built from the alert_dialog layout: either constructor fills the title
 * and body from resource ids or from strings, and pressing OK first runs the optional listener and
 * then dismisses the dialog.
 */
package com.prilelix.widget;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import b00li.widget.CustomDialog;

import com.jalrovio.R;

public class AlertWidget extends CustomDialog {
    TextView _title;
    TextView _content;
    Button _btnOK;
    View.OnClickListener _onClick;

    public AlertWidget(Context context, int title, int content){
        super(context, R.layout.alert_dialog, false);
        // _initView has to run before the setText calls below, because it is what binds _title and
        // _content to the layout's views.
        _initView();

        this._title.setText(title);
        this._content.setText(content);
    }

    public AlertWidget(Context context, String title, String content){
        super(context, R.layout.alert_dialog, false);
        _initView();

        this._title.setText(title);
        this._content.setText(content);
    }

    private void _initView(){
        this._title = getContentView().findViewById(R.id.tv_title);
        this._content = getContentView().findViewById(R.id.tv_content);

        _btnOK = getContentView().findViewById(R.id.tv_btn_ok);
        _btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // _onClick is read when the button is pressed, so setOnClickListener can be called
                // any time before that; with no listener the button only dismisses.
                if(_onClick != null)
                    _onClick.onClick(view);
                dismiss();
            }
        });
    }

    public TextView getTitle(){
        return _title;
    }

    public TextView getContent(){
        return _content;
    }

    public Button getButton(){
        return _btnOK;
    }

    public void setOnClickListener(View.OnClickListener onClick){
        this._onClick = onClick;
    }
}
