/*
 * Displays text in which a small markup of tag pairs is turned into spans: <u> becomes a clickable
 * glossary span, <b> bold, <s> strikethrough and <i> underline. setText(String) strips the tags in
 * checkTextSpan, which records each pair's offsets in the stripped text. It also installs
 * LinkMovementMethod, so glossary spans receive taps and report their inner text through
 * HightlightTextViewCallback. Separately, once setUnderlineColor has created the paint, draw rules
 * horizontal lines across the view before the text itself is drawn. The lines are spaced by the
 * additive amount last passed to setLineSpacing.
 */
package com.syrarel.leiapp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.syrarel.leiapp.util.StyleUtil;

public class HightlightTextView extends TextView {

    /**
     * Capacity of each per-kind offset array in checkTextSpan; more than this many pairs of one
     * kind would index past the end of the arrays.
     */
    private final int HIGHLIGHT_TEXTVIEW_TAGS_MAX = 100;
    /**
     * Receives glossary taps from GlossarySpan.onClick; while it is null, taps do nothing.
     */
    private HightlightTextViewCallback mHightlightTextViewCallback;
    /**
     * The additive spacing from setLineSpacing, reused as the vertical distance between ruled
     * lines in draw; no lines are drawn while it is zero or negative.
     */
    private float mPaintSpacing;
    /**
     * Created lazily by setUnderlineColor; draw checks it for null, so ruled lines appear only
     * after a color has been set.
     */
    private Paint mPaint;
    private int mUnderlineColor;

    public HightlightTextView(Context context) {
        super(context);
        initView(context);
    }

    public HightlightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public HightlightTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Drops every typeface passed to this overload without calling super, so it cannot change the
     * font; the two-argument setTypeface is not overridden here.
     */
    @Override
    public void setTypeface(Typeface tf) {
        return;
    }

    /**
     * Can be called repeatedly: the paint is created on the first call with a 1-pixel anti-aliased
     * stroke, and only its color changes afterwards. The new color shows on the next redraw, which
     * this method does not request.
     */
    public void setUnderlineColor(int underlineColor) {
        mUnderlineColor = underlineColor;
        if (mPaint == null) {
            mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setStrokeWidth(1.0f);
        }
        mPaint.setColor(mUnderlineColor);
    }

    private void initView(Context context) {

    }

    public void setHightlightTextViewCallback(HightlightTextViewCallback callback) {
        mHightlightTextViewCallback = callback;
    }

    public interface HightlightTextViewCallback {

        public void onGlossaryHighlighted(HightlightTextView hightlightTextView, String tag);
    }

    /**
     * Only this String overload parses tags; setText(CharSequence) and the other inherited
     * overloads show the markup as literal characters. The movement method is what routes touches
     * to the ClickableSpan, and the highlight color tints a glossary span while it is pressed.
     */
    public void setText(String text) {
        super.setText(checkTextSpan(text));
        setMovementMethod(LinkMovementMethod.getInstance());
        setHighlightColor(0xff888888);
    }

    /**
     * Strips tags one pair at a time, always taking whichever known opening tag occurs first, and
     * pairs it with the first closing tag of the same kind anywhere in the string. Each removal
     * shortens the text, so spans recorded in earlier passes are shifted to stay on the same
     * characters before the new pair is added.
     */
    private SpannableString checkTextSpan(String text) {
        int[] glossaryStart = new int[HIGHLIGHT_TEXTVIEW_TAGS_MAX];
        int[] glossaryEnd = new int[HIGHLIGHT_TEXTVIEW_TAGS_MAX];
        String[] glossaryText = new String[HIGHLIGHT_TEXTVIEW_TAGS_MAX];
        int[] boldStart = new int[HIGHLIGHT_TEXTVIEW_TAGS_MAX];
        int[] boldEnd = new int[HIGHLIGHT_TEXTVIEW_TAGS_MAX];
        String[] boldText = new String[HIGHLIGHT_TEXTVIEW_TAGS_MAX];
        int[] delStart = new int[HIGHLIGHT_TEXTVIEW_TAGS_MAX];
        int[] delEnd = new int[HIGHLIGHT_TEXTVIEW_TAGS_MAX];
        String[] delText = new String[HIGHLIGHT_TEXTVIEW_TAGS_MAX];
        int[] underLineStart = new int[HIGHLIGHT_TEXTVIEW_TAGS_MAX];
        int[] underLineEnd = new int[HIGHLIGHT_TEXTVIEW_TAGS_MAX];
        String[] underLineText = new String[HIGHLIGHT_TEXTVIEW_TAGS_MAX];
        int glossaryCount = 0;
        int boldCount = 0;
        int delCount = 0;
        int underLineCount = 0;
        // Each pass searches from scratch because the previous pass rewrote text and moved every
        // index.
        while (true) {
            int check = 0;
            int start_g = text.indexOf("<u>", 0);
            int start_b = text.indexOf("<b>", 0);
            int start_s = text.indexOf("<s>", 0);
            int start_i = text.indexOf("<i>", 0);
            // The branches compare only the opening tags that were found and set check to the kind
            // with the smallest index: 1 for <u>, 2 for <b>, 3 for <s>, 4 for <i>. Different tags
            // cannot start at the same index, so one comparison in each branch holds.
            if (start_g != -1 && start_b != -1 && start_s != -1 && start_i != -1) {
                if (start_g < start_b && start_g < start_s && start_g < start_i)
                    check = 1;
                else if (start_b < start_g && start_b < start_s && start_b < start_i)
                    check = 2;
                else if (start_s < start_g && start_s < start_b && start_s < start_i)
                    check = 3;
                else if (start_i < start_b && start_i < start_g && start_i < start_s)
                    check = 4;
            } else if (start_g != -1 && start_b != -1 && start_s != -1) {
                if (start_g < start_b && start_g < start_s)
                    check = 1;
                else if (start_b < start_g && start_b < start_s)
                    check = 2;
                else if (start_s < start_g && start_s < start_b)
                    check = 3;
            } else if (start_g != -1 && start_b != -1 && start_i != -1) {
                if (start_g < start_b && start_g < start_i)
                    check = 1;
                else if (start_b < start_g && start_b < start_i)
                    check = 2;
                else if (start_i < start_g && start_i < start_b)
                    check = 4;
            } else if (start_g != -1 && start_i != -1 && start_s != -1) {
                if (start_g < start_i && start_g < start_s)
                    check = 1;
                else if (start_i < start_g && start_i < start_s)
                    check = 4;
                else if (start_s < start_g && start_s < start_i)
                    check = 3;
            } else if (start_b != -1 && start_i != -1 && start_s != -1) {
                if (start_b < start_i && start_b < start_s)
                    check = 2;
                else if (start_i < start_b && start_i < start_s)
                    check = 4;
                else if (start_s < start_b && start_s < start_i)
                    check = 3;
            } else if (start_g != -1 && start_b != -1) {
                if (start_g < start_b)
                    check = 1;
                else
                    check = 2;
            } else if (start_g != -1 && start_s != -1) {
                if (start_g < start_s)
                    check = 1;
                else
                    check = 3;
            } else if (start_g != -1 && start_i != -1) {
                if (start_g < start_i)
                    check = 1;
                else
                    check = 4;
            } else if (start_b != -1 && start_s != -1) {
                if (start_b < start_s)
                    check = 2;
                else
                    check = 3;
            } else if (start_b != -1 && start_i != -1) {
                if (start_b < start_i)
                    check = 2;
                else
                    check = 4;
            } else if (start_s != -1 && start_i != -1) {
                if (start_s < start_i)
                    check = 3;
                else
                    check = 4;
            } else if (start_g != -1)
                check = 1;
            else if (start_b != -1)
                check = 2;
            else if (start_s != -1)
                check = 3;
            else if (start_i != -1)
                check = 4;
            // If the chosen kind has no closing tag, control falls through to the break, leaving
            // that tag and every later tag of any kind as literal text.
            if (check == 1) {
                int start = text.indexOf("<u>", 0);
                int end = text.indexOf("</u>", 0);
                if (end != -1) {
                    shiftSpans(glossaryStart, glossaryEnd, glossaryCount, start, end);
                    shiftSpans(boldStart, boldEnd, boldCount, start, end);
                    shiftSpans(delStart, delEnd, delCount, start, end);
                    shiftSpans(underLineStart, underLineEnd, underLineCount, start, end);
                    // Worked example: in "a<u>bc</u>d" start is 1 and end is 6; once the
                    // 3-character opening tag is gone, the inner text "bc" sits at [1, 3), hence
                    // end - 3, and the text becomes "abcd".
                    glossaryStart[glossaryCount] = start;
                    glossaryEnd[glossaryCount] = (end - 3);
                    glossaryText[glossaryCount] = text.substring((start + 3), end);
                    glossaryCount++;
                    // Removes the opening tag (3 chars) and the closing tag (4 chars) together;
                    // the next pass searches the shortened string.
                    text = text.substring(0, start) + text.substring((start + 3), end) + text.substring(end + 4);
                    continue;
                }
            } else if (check == 2) {
                int start = text.indexOf("<b>", 0);
                int end = text.indexOf("</b>", 0);
                if (end != -1) {
                    shiftSpans(glossaryStart, glossaryEnd, glossaryCount, start, end);
                    shiftSpans(boldStart, boldEnd, boldCount, start, end);
                    shiftSpans(delStart, delEnd, delCount, start, end);
                    shiftSpans(underLineStart, underLineEnd, underLineCount, start, end);
                    boldStart[boldCount] = start;
                    boldEnd[boldCount] = (end - 3);
                    boldText[boldCount] = text.substring((start + 3), end);
                    boldCount++;
                    text = text.substring(0, start) + text.substring((start + 3), end) + text.substring(end + 4);
                    continue;
                }
            } else if (check == 3) {
                int start = text.indexOf("<s>", 0);
                int end = text.indexOf("</s>", 0);
                if (end != -1) {
                    shiftSpans(glossaryStart, glossaryEnd, glossaryCount, start, end);
                    shiftSpans(boldStart, boldEnd, boldCount, start, end);
                    shiftSpans(delStart, delEnd, delCount, start, end);
                    shiftSpans(underLineStart, underLineEnd, underLineCount, start, end);
                    delStart[delCount] = start;
                    delEnd[delCount] = (end - 3);
                    delText[delCount] = text.substring((start + 3), end);
                    delCount++;
                    text = text.substring(0, start) + text.substring((start + 3), end) + text.substring(end + 4);
                    continue;
                }
            } else if (check == 4) {
                int start = text.indexOf("<i>", 0);
                int end = text.indexOf("</i>", 0);
                if (end != -1) {
                    shiftSpans(glossaryStart, glossaryEnd, glossaryCount, start, end);
                    shiftSpans(boldStart, boldEnd, boldCount, start, end);
                    shiftSpans(delStart, delEnd, delCount, start, end);
                    shiftSpans(underLineStart, underLineEnd, underLineCount, start, end);
                    underLineStart[underLineCount] = start;
                    underLineEnd[underLineCount] = (end - 3);
                    underLineText[underLineCount] = text.substring((start + 3), end);
                    underLineCount++;
                    text = text.substring(0, start) + text.substring((start + 3), end) + text.substring(end + 4);
                    continue;
                }
            }
            // no tag left, or an opening tag without its closing tag
            break;
        }
        // All recorded offsets are now in the coordinates of the fully stripped text, so the spans
        // are applied in one go; spans of different kinds may overlap.
        SpannableString textSpan = new SpannableString(text);
        for (int count = 0; count < glossaryCount; count++) {
            int start = glossaryStart[count];
            int end = glossaryEnd[count];
            String glossary = glossaryText[count];
            // The glossary span carries the inner text as its identifier, and that text is what
            // the callback receives.
            textSpan.setSpan(new GlossarySpan(glossary), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        for (int count = 0; count < boldCount; count++) {
            int start = boldStart[count];
            int end = boldEnd[count];
            textSpan.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        for (int count = 0; count < delCount; count++) {
            int start = delStart[count];
            int end = delEnd[count];
            textSpan.setSpan(new StrikethroughSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // <i> pairs are drawn as underlines, not italics.
        for (int count = 0; count < underLineCount; count++) {
            int start = underLineStart[count];
            int end = underLineEnd[count];
            textSpan.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return textSpan;
    }

    /**
     * Moves recorded offsets to account for removing a tag pair whose opening tag is at tagStart
     * and closing tag at tagEnd: past the opening tag by 3, past the closing tag by 7.
     */
    private static void shiftSpans(int[] starts, int[] ends, int count, int tagStart, int tagEnd) {
        // Example: after <u> at 2 and </u> at 8 are removed, an earlier offset of 10 becomes 3 and
        // an offset of 5 becomes 2. An offset of 2 stays, because the boundary at tagStart itself
        // does not move.
        for (int k = 0; k < count; k++) {
            starts[k] = starts[k] > tagEnd ? starts[k] - 7 : (starts[k] > tagStart ? starts[k] - 3 : starts[k]);
            ends[k] = ends[k] > tagEnd ? ends[k] - 7 : (ends[k] > tagStart ? ends[k] - 3 : ends[k]);
        }
    }

    /**
     * Still applies the spacing to the text layout, and also keeps the additive part so draw can
     * match ruled lines to text rows; the multiplier is not used for the lines.
     */
    @Override
    public void setLineSpacing(float add, float mult) {
        super.setLineSpacing(add, mult);
        mPaintSpacing = add;
    }

    @Override
    public void draw(Canvas canvas) {
        // Nothing is ruled until setUnderlineColor has been called.
        if (mPaint != null) {
            Paint.FontMetrics fontMetrics = getPaint().getFontMetrics();
            // Height of one line of the font; the magnitudes are summed because ascent is negative
            // in font metrics.
            float fongHeight = Math.abs(fontMetrics.ascent) + Math.abs(fontMetrics.descent) + Math.abs(fontMetrics.leading);
            float startY, startX = 0;
            // Places the first line at (fontHeight + spacing) / 2. With a font height of 40 and
            // spacing of 20, the lines fall at 30, 50, 70 and so on, down to the view's height.
            startY = fongHeight + (mPaintSpacing - fongHeight) / 2.0f;
            float endY = getHeight();
            float endX = getWidth();
            // The spacing check keeps the loop from running forever when no positive spacing was
            // set.
            while (mPaintSpacing > 0 && startY <= endY) {
                canvas.drawLine(startX, startY, startX + endX, startY, mPaint);
                startY += mPaintSpacing;
            }
        }
        // Called after the lines, so the text is painted over them.
        super.draw(canvas);
    }

    /**
     * One instance per <u> pair; a tap on its range calls back with the stored text.
     */
    private class GlossarySpan extends ClickableSpan implements View.OnClickListener {

        String mGlossary;

        @Override
        public void onClick(View v) {
            if (mHightlightTextViewCallback != null) {
                mHightlightTextViewCallback.onGlossaryHighlighted(HightlightTextView.this, mGlossary);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Replaces the default link styling with the app's link color; this underline is part
            // of the text styling and is separate from the ruled lines.
            ds.setColor(StyleUtil.getLearnPageLinkTextColor());
            ds.setUnderlineText(true); // 设置下划线
        }

        public GlossarySpan(String id) {
            mGlossary = id;
        }

    }

}
