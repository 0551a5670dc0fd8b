/*
 * Makes the soft keyboard appear for text fields in a view tree. installFocusIME walks the
 * children of a ViewGroup and opens the keyboard for an EditText that already has focus. It gives
 * each EditText without a focus listener one that opens the keyboard when the field gains focus.
 * openIme posts the show request 10 ms later, and closeIme hides the keyboard for the view's
 * window.
 */
package b00li.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class InputMethodUtil {
    public static void installFocusIME(ViewGroup parent, boolean includeChild) {
        if (parent.getContext() == null) return;

        for (int i = 0; i < parent.getChildCount(); i++) {
            View view = parent.getChildAt(i);
            // With includeChild false, nested ViewGroups are skipped entirely, so only EditTexts
            // directly under parent are handled.
            if (view instanceof ViewGroup && includeChild)
                installFocusIME((ViewGroup) view, includeChild);
            else if (view instanceof EditText) {
                if (view.isFocused()) openIme(view);
                // An existing focus listener is left in place, so that field gets no automatic
                // keyboard on later focus.
                if (view.getOnFocusChangeListener() == null)
                    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (!hasFocus) return;
                            if (v instanceof EditText) {
                                openIme(v);
                            }
                        }
                    });
            }
        }
    }

    public static void openIme(final View view) {
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager)
                        view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
            }
        }, 10);
    }

    public static void closeIme(View view) {
        InputMethodManager imm = (InputMethodManager)
                view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
