/*
 * Builds the app's dialogs with a shared theme: a custom-layout dialog, a one-button notice and a
 * loading dialog, plus a display accessor.
 */
package com.syrarel.leiapp.util;

import android.app.Activity;
import android.app.Dialog;
import android.view.Display;
import android.view.View;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.message.utils.CommonUtils;
import com.syrarel.leiapp.view.LoadDialog;
import com.syrarel.leiapp.widget.MyDialog;

/**
 * @Description: DialogUtil,统一Dialog UI规范
 *
 */
public class DialogUtil {

    public static Dialog getDialog(Activity activity, int... resLayoutId) {
        // Only the first layout id is used, and a call with no ids throws
        // ArrayIndexOutOfBoundsException. The dialog is shown before it is returned.
        View diyDialog = View.inflate(activity, resLayoutId[0], null);
        Dialog dialog = new MyDialog(activity, R.style.myDialogTheme, diyDialog, 1);
        dialog.show();
        return dialog;
    }

    public static Dialog showSingleDialog(Activity activity, String title) {
        final Dialog dialog = CommonUtils.getDialog(activity);
        dialog.setCanceledOnTouchOutside(false);
        // Hides the two-button row and shows the single OK button, whose click only dismisses the
        // dialog.
        dialog.findViewById(R.id.double_but).setVisibility(View.GONE);
        TextView qued = (TextView)dialog.findViewById(R.id.ikonwn);
        TextView forward_name = (TextView)dialog.findViewById(R.id.forward_name);
        forward_name.setText(title);
        qued.setVisibility(View.VISIBLE);
        qued.setText(R.string.dialog_ok);
        qued.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // If the activity is finishing, show() is skipped, but the unshown dialog is still
        // returned.
        if (!activity.isFinishing())
            dialog.show();
        return dialog;
    }

    public static LoadDialog getLoadDialog(Activity activity) {
        LoadDialog dialog = new LoadDialog(activity,
                R.style.myDialogTheme, View.inflate(activity,
                R.layout.load_dialog_layout, null), 1);
        // Unlike the other two builders, this one is not shown here; the caller must call show().
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    // 获得屏幕的width和height
    public static Display getDisplay(Activity activity) {
        return activity.getWindowManager().getDefaultDisplay();
    }
}
