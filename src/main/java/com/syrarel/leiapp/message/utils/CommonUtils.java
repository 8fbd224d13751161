package com.syrarel.leiapp.message.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.util.ViewUtil;
import com.syrarel.leiapp.widget.MyDialog;

public class CommonUtils {

    /**
     * The dialog opened last by getDialog or showLoadingDialog; callers close it through this
     * field.
     */
    public static Dialog dialog;

    /**
     * Shows the common message dialog (forward_dialog: title forward_name, text content, the
     * two-button row double_but with forward_cancel and forward_confirm, the single button
     * ikonwn). Cancel closes it; the caller sets the rest.
     */
    public static MyDialog getDialog(Activity activity) {
        final MyDialog d = getDialog(activity, R.layout.forward_dialog);
        d.findViewById(R.id.forward_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });
        return d;
    }

    /**
     * Shows a wrap-content dialog with the given layout.
     */
    public static MyDialog getDialog(Activity activity, int layoutId) {
        MyDialog d = new MyDialog(activity, R.style.myDialogTheme, View.inflate(activity, layoutId, null), 1);
        dialog = d;
        d.show();
        return d;
    }

    public static void showLoadingDialog(Activity activity) {
        MyDialog d = new MyDialog(activity, R.style.myDialogTheme, View.inflate(activity, R.layout.commen_load_layout, null));
        dialog = d;
        d.show();
    }

    public static void hideSoftKeyboard(Activity activity) {
        ViewUtil.hideKeyBoard(activity);
    }

    public static void showSoftKeyboard(EditText editText) {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }
}
