/*
 * Password prompt from the child_lock_dialog layout: on OK the typed text is checked against the
 * app's child lock, and the dialog closes only on a match, otherwise it stays open and shows a
 * toast.
 */
package com.prilelix.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import b00li.util.InputMethodUtil;
import b00li.widget.CustomDialog;

import com.prilelix.AppContext;
import com.jalrovio.R;

public class ChildLockWidget extends CustomDialog {
    AppContext _appContext;

    EditText _password;
    Button _btnOK;

    public ChildLockWidget(Context context, AppContext appContext){
        super(context, R.layout.child_lock_dialog, false);

        _appContext = appContext;

        _initView();
    }

    private void _initView(){
        // The content view is cast to ViewGroup here, so the layout's root must be one.
        InputMethodUtil.installFocusIME((ViewGroup)getContentView(), true);

        this._password = (EditText)getContentView().findViewById(R.id.password);
        _btnOK = (Button)getContentView().findViewById(R.id.tv_btn_ok);
        _btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On a match the field is cleared before dismiss, so a later showing starts empty;
                // on a miss the text stays and focus returns to the field.
                if(_appContext.getChildLock().validateChildLock(_password.getText().toString()))
                {
                    _password.setText("");
                    dismiss();
                }else{
                    _password.requestFocus();
                    _appContext.toast(R.string.childlock_dialog_invalid_password, true);
                }
            }
        });
    }
}
