/*
 * Shows a two-page dialog for creating an account from a code or logging in with a cid and
 * password, then stores the account and closes when the license service succeeds. The pager's
 * adapter inflates the register and login sections, and each page scroll or selection re-runs
 * _initButtons so that the buttons, fields and links in whichever pages now exist get wired.
 * Register and login both check their input locally, disable their button, call TVUMLicense, and
 * either save the account and dismiss or re-enable the button and show the translated error.
 * showModal opens on the login page when a last cid is stored and on the register page otherwise.
 */
package com.prilelix.view;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import b00li.tv.TVUMLicense;
import b00li.util.InputMethodUtil;
import b00li.widget.CustomDialog;

import com.prilelix.AppContext;
import com.jalrovio.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class RegisterLoginDialog extends CustomDialog {
    private AppContext _appCtx;
    /**
     * Context used for resources and dialogs; stored separately from the AppContext, which
     * supplies the license service and toasts.
     */
    private Context _ctx;
    /**
     * Both buttons stay null until _initButtons finds them in an inflated page; the handlers
     * dereference them, which is fine only because a click implies the button exists.
     */
    private Button _btnCreate;
    private Button _btnLogin;

    /**
     * Shared message label for this dialog; every _showErr overload without a TextView writes
     * here.
     */
    private TextView _tvMsg;
    /**
     * Captured during field initialisation, which runs after the super constructor, so it holds
     * the same content view that the constructor looks up again.
     */
    View _content = getContentView();

    ViewPager _viewPager;
    /**
     * Order fixes the page indexes: register is page 0 and login is page 1, which showModal relies
     * on.
     */
    final private ArrayList<CustomPagerAdapter.AdapterItem> _tabs;

    /**
     * 建构函数
     *
     * @param context 上下文
     */
    public RegisterLoginDialog(Context context, AppContext appCtx) {
        super(context, R.layout.user_login_register_dialog_layout, false);
        _appCtx = appCtx;
        _ctx = context;

        View view = getContentView();
        ViewPager vp = (ViewPager) view.findViewById(R.id.pager);
        _viewPager = vp;

        _tabs = new ArrayList<>();
        _tabs.add(new CustomPagerAdapter.AdapterItem(context.getResources().getString(R.string.user_tabs_text_register),
                R.layout.user_register_section));
        _tabs.add(new CustomPagerAdapter.AdapterItem(context.getResources().getString(R.string.user_tabs_text_login),
                R.layout.user_login_section));
        // The adapter builds page views from the layout ids, so the section controls are not
        // present until the pager creates those pages.
        vp.setAdapter(new CustomPagerAdapter(context, _tabs));

        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Re-binding on every scroll callback is repeated but harmless, since each pass
                // just replaces the same listeners on whatever pages are currently attached.
                _initButtons();
            }

            @Override
            public void onPageSelected(int position) {
                _initButtons();
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        _tvMsg = (TextView) getContentView().findViewById(R.id.tv_msg);
        // Passing null takes the hide branch of _showErr, so the dialog opens with the message
        // area invisible but still taking up space.
        _showErr(null);
    }

    /**
     * Looks up each control under the shared content view; a page the pager has not built yet
     * yields null, hence the null check on every lookup.
     */
    private void _initButtons() {
        InputMethodUtil.installFocusIME((ViewGroup) _content, true);

        _btnCreate = (Button) _content.findViewById(R.id.btn_create);
        if (_btnCreate != null) {
            _btnCreate.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    _handleCreateAccount();
                }
            });
        }
        _btnLogin = (Button) _content.findViewById(R.id.btn_login);
        if (_btnLogin != null) {
            _btnLogin.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    _handleLogin();
                }
            });
        }
        EditText et_cid = (EditText) _content.findViewById(R.id.et_cid_login);
        if (et_cid != null) {
            // Fills the cid field from the last stored cid only while the field is empty, so
            // repeated calls from page callbacks never overwrite what the user has typed.
            if (et_cid.getText().toString().isEmpty()) {
                et_cid.setText(_appCtx.license().getLastCid());
            }
        }

        TextView tvForget = (TextView) _content.findViewById(R.id.tv_forget_pwd);
        if (tvForget != null) {
            tvForget.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _handleForgetPwd();
                }
            });
        }

    }

    /**
     * Toggles the tips text: INVISIBLE becomes VISIBLE, and any other state, including GONE,
     * becomes INVISIBLE.
     */
    private void _handleForgetPwd() {
        TextView tvForget = (TextView) _content.findViewById(R.id.tv_forget_tips);
        if (tvForget.getVisibility() == View.INVISIBLE) {
            tvForget.setVisibility(View.VISIBLE);
        } else {
            tvForget.setVisibility(View.INVISIBLE);
        }
    }

    private void _handleResetPassword() {
        final CustomDialog dialog = new CustomDialog(_ctx, R.layout.user_reset_password_dialog_layout, false);
        View content = dialog.getContentView();

        final EditText emailAccount = (EditText) content.findViewById(R.id.et_email);
        final Button btnRequest = (Button) content.findViewById(R.id.tv_btn_ok);
        final TextView tvMsg = (TextView) content.findViewById(R.id.tv_msg);

        String account = _appCtx.license().getLastAccount();
        emailAccount.setText(account);

        _showErr(tvMsg, null);

        if (!emailAccount.getText().toString().isEmpty()) {
            btnRequest.requestFocus();
        }
        btnRequest.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = emailAccount.getText().toString();
                if (!TVUMLicense.validateAccount(email)) {
                    _showErr(tvMsg, R.string.invalid_email_address);
                    return;
                }
                btnRequest.setEnabled(false);

                _appCtx.license().requestPasswordResetLink(email, new TVUMLicense.IOnAPIResult() {
                    @Override
                    public void onError(String errCode, String errMessage) {
                        if (!dialog.isShowing()) {
                            return;
                        }
                        _showErr(tvMsg, errCode + ":" + TVUMLicense.translateError(errCode));
                        btnRequest.setEnabled(true);
                    }

                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        if (!dialog.isShowing()) {
                            return;
                        }
                        _appCtx.toast(R.string.user_reset_password_dialog_email_sent_text, true);
                        dismiss();
                    }
                });
            }
        });

        ((Button) dialog.getContentView().findViewById(R.id.tv_btn_back)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.showModal();

    }


    /**
     * Checks run in order: code format, non-empty password, then matching confirmation; the first
     * failure focuses its field and stops. For example, passwords "abc" and "abd" pass the empty
     * check but fail the match, so focus moves to the second field.
     */
    private void _handleCreateAccount() {
        Resources res = _ctx.getResources();
        final TVUMLicense license = _appCtx.license();

        EditText et_code = (EditText) _content.findViewById(R.id.et_code);
        String code = et_code.getText().toString().trim();
        if (!TVUMLicense.validateSN(code)) {
            et_code.requestFocus();
            _showErr(R.string.invalid_code);
            return;
        }

        EditText et_password = (EditText) _content.findViewById(R.id.et_password);
        String password1 = et_password.getText().toString();

        EditText et_password2 = (EditText) _content.findViewById(R.id.et_password2);
        String password2 = et_password2.getText().toString();

        if (password1.isEmpty()) {
            et_password.requestFocus();
            _showErr(R.string.must_set_password);
            return;
        }
        if (!password1.equals(password2)) {
            et_password2.requestFocus();
            _showErr(R.string.confirm_password_not_the_same);
            return;
        }
        // The button is disabled to block repeat submissions while the request is pending; only
        // the error path re-enables it, since success dismisses the dialog.
        _btnCreate.setEnabled(false);
        _showErr(null);

        license.registerByNo(code, password1, new TVUMLicense.IOnLogin() {
            @Override
            public void onError(String errCode, String errMessage) {
                if (!isAttachedToWindow()) {
                    return;
                }
                _btnCreate.setEnabled(true);
                // Error text has the form "code:translation", built from the code alone; the
                // server's errMessage is not shown.
                _showErr(errCode + ":" + TVUMLicense.translateError(errCode));
            }

            @Override
            public void onLogin(TVUMLicense.AccountInfo info) {
                // The account is saved before the attachment check, so a successful registration
                // is stored even if the dialog has already gone away; only the UI step is skipped.
                _appCtx.license().saveAccount(info);
                if (!isAttachedToWindow()) {
                    return;
                }
                dismiss();
            }
        });

    }


    private void _handleLogin() {
        final TVUMLicense license = _appCtx.license();

        EditText et_cid = (EditText) _content.findViewById(R.id.et_cid_login);
        // The cid is trimmed and upper-cased before validation and use, so " ab12 " is sent as
        // "AB12".
        final String cid = et_cid.getText().toString().trim().toUpperCase();
        if (!TVUMLicense.validateCid(cid)) {
            _showErr(R.string.invalid_cid);
            return;
        }

        EditText et_password = (EditText) _content.findViewById(R.id.et_password_login);
        String password = et_password.getText().toString();

        if (password.isEmpty()) {
            _showErr(R.string.must_set_password);
            return;
        }

        _btnLogin.setEnabled(false);
        // The two null arguments are passed straight through to loginByCid; the same
        // save-then-check-attachment pattern as registration applies to the result.
        license.loginByCid(cid, password, null, null, new TVUMLicense.IOnLogin() {
            @Override
            public void onError(String errCode, String errMessage) {
                if (!isAttachedToWindow()) {
                    return;
                }
                _btnLogin.setEnabled(true);
                _showErr(errCode + ":" + TVUMLicense.translateError(errCode));
            }

            @Override
            public void onLogin(TVUMLicense.AccountInfo info) {
                _appCtx.license().saveAccount(info);
                if (!isAttachedToWindow()) {
                    return;
                }
                dismiss();
            }
        });

    }

    @Override
    public boolean showModal() {
        // Chooses the starting page on every show: a non-empty last cid selects login (index 1);
        // null or empty selects register (index 0).
        ViewPager vp = (ViewPager) getContentView().findViewById(R.id.pager);
        if (vp != null) {
            String lastCid = _appCtx.license().getLastCid();
            if (lastCid != null && !lastCid.isEmpty()) {
                vp.setCurrentItem(1);
            } else {
                vp.setCurrentItem(0);
            }
        }
        return super.showModal();
    }

    private void _showErr(int rid) {
        _showErr(_tvMsg, rid);
    }

    private void _showErr(String msg) {
        _showErr(_tvMsg, msg);
    }

    /**
     * A null or empty message hides the label; any other message is toasted and also kept visible
     * in the label, so each error appears in both places.
     */
    private void _showErr(TextView tvMsg, String msg) {
        if (msg == null || msg.isEmpty()) {
            tvMsg.setVisibility(View.INVISIBLE);
        } else {
            tvMsg.setVisibility(View.VISIBLE);
            _appCtx.toast(msg, true);
            tvMsg.setText(msg);
        }
    }

    /**
     * Resolves the string resource and delegates, so resource and text errors are displayed the
     * same way.
     */
    private void _showErr(TextView tvMsg, int rid) {
        Resources res = _ctx.getResources();
        _showErr(tvMsg, res.getString(rid));
    }

}
