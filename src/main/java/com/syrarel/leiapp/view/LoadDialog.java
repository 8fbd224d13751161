/*
 * A loading dialog with a spinner and an optional message. startLoading shows both and opens the
 * dialog, and stopLoading hides the spinner and either closes at once or shows a final message for
 * one second before closing. When finishWhenStop is set, the delayed close also finishes the
 * application's last activity. Two static helpers spin any view in place or stop it.
 */
package com.syrarel.leiapp.view;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.R;
import com.syrarel.leiapp.util.StringUtil;
import com.syrarel.leiapp.widget.MyDialog;

import java.util.Timer;
import java.util.TimerTask;

public class LoadDialog extends MyDialog {

    // 加载图标
    private ProgressBar loadImag;
    // 文本框
    private TextView loadText;

    /**
     * Read only on the delayed path of stopLoading; the immediate dismiss for empty text never
     * finishes an activity.
     */
    private boolean finishWhenStop = false;

    public LoadDialog(Context context, int theme, int layoutID) {
        super(context, theme, layoutID);
        loadImag = (ProgressBar) getView().findViewById(R.id.load_img);
        loadText = (TextView) getView().findViewById(R.id.load_title);
    }

    public LoadDialog(Context context, int theme, View layoutView, int... wh) {
        super(context, theme, layoutView, wh);
        loadImag = (ProgressBar) getView().findViewById(R.id.load_img);
        loadText = (TextView) getView().findViewById(R.id.load_title);
    }

    public boolean isFinishWhenStop() {
        return finishWhenStop;
    }

    public void setFinishWhenStop(boolean finishWhenStop) {
        this.finishWhenStop = finishWhenStop;
    }

    /**
     * Shows the dialog, with the given text when it is valid.
     */
    public void startLoading(String text) {
        if (StringUtil.valid(text)) {
            loadText.setVisibility(View.VISIBLE);
            loadText.setText(text);
        } else {
            loadText.setVisibility(View.GONE);
        }
        // The spinner must be shown again here because stopLoading hides it.
        loadImag.setVisibility(View.VISIBLE);
        show();
    }

    /**
     * The spinner is hidden here and startLoading shows it again. A null or empty text
     * dismisses at once; any other text stays visible for 1 s before the dialog closes.
     */
    public void stopLoading(String text) {
        loadImag.setVisibility(View.GONE);
        if (text == null || text.equals("")) {
            loadText.setVisibility(View.GONE);
            dismiss();
        } else {
            loadText.setVisibility(View.VISIBLE);
            loadText.setText(text);
            final Timer t = new Timer();
            // The task runs once on the Timer's own background thread; cancelling the timer inside
            // the task lets that thread end.
            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    LoadDialog.this.dismiss();
                    t.cancel();
                    // Finishes whatever activity LEIApplication reports as last, and skips it if
                    // that activity is already finishing.
                    if (isFinishWhenStop()) {
                        if (!LEIApplication.getInstance().getLastActivity().isFinishing()) {
                            LEIApplication.getInstance().getLastActivity().finish();
                        }
                    }
                }
            }, 1000);
        }
    }

    public static void startRotateAnimation(View imageView) {
        // The pivot comes from the current size; before layout both are 0 and the view would spin
        // around its top-left corner. It makes one full turn per second at constant speed because
        // of the linear interpolator, and repeats until clearnAnimation is called.
        float pivotX = imageView.getWidth() / 2.0F;
        float pivotY = imageView.getHeight() / 2.0F;
        RotateAnimation rotateAnimation = new RotateAnimation(0.0F, 360.0F, pivotX, pivotY);
        rotateAnimation.setDuration(1000L);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        imageView.startAnimation(rotateAnimation);
    }

    public static void clearnAnimation(View imageView) {
        imageView.clearAnimation();
    }

}
