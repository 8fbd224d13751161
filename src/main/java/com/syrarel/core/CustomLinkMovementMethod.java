/*
 * Lets a TextView with links also react to taps on plain text. When the finger lifts, the touch is
 * mapped to a character offset in the text layout and any ClickableSpan at that offset is looked
 * up. With no span found the listener is told and the event is consumed; otherwise the event goes
 * to LinkMovementMethod so the link acts as usual. The listener is held by the one shared
 * instance, so setting it affects every view that uses that instance.
 */
package com.syrarel.core;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A link movement method that also reports a tap on the text outside any link. Links keep their
 * usual behaviour.
 */
public class CustomLinkMovementMethod extends LinkMovementMethod {

    private static CustomLinkMovementMethod sInstance;

    private TextClickedListener mTextClickedListener;

    /**
     * Hides LinkMovementMethod.getInstance(), so callers can cast the shared instance to this
     * class.
     */
    public static CustomLinkMovementMethod getInstance() {
        if (sInstance == null) {
            sInstance = new CustomLinkMovementMethod();
        }
        return sInstance;
    }

    public void setOnTextClickListener(TextClickedListener listener) {
        mTextClickedListener = listener;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && mTextClickedListener != null) {
            // Touch coordinates are turned into layout coordinates by removing the padding and
            // adding the scroll offset.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            ClickableSpan[] links = null;
            // Without a layout, links stays null and the tap is treated as one off any link.
            if (layout != null) {
                int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
                links = buffer.getSpans(offset, offset, ClickableSpan.class);
            }
            if (links == null || links.length == 0) {
                mTextClickedListener.onTextClicked();
                return true;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }

    public interface TextClickedListener {
        void onTextClicked();
    }
}
