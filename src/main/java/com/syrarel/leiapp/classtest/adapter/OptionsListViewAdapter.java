/*
 * Lists the options of one sub-question as rows, each showing a letter derived from its position,
 * the option title stripped of HTML tags, and a play button when the link names an mp3 file.
 * changeSelected stores the picked letters and showAnswer stores the submitted and correct
 * letters; each then refreshes the list. getView styles the letter, and a non-empty selection
 * overrides any answer colours. The question type given to the constructor decides between round
 * single-choice styling and square multi-choice styling.
 */
package com.syrarel.leiapp.classtest.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.classtest.audio.PlayAudio;
import com.syrarel.leiapp.classtest.model.ClassTestDetail;

import java.util.ArrayList;
import java.util.List;

public class OptionsListViewAdapter extends BaseAdapter {

    private Context context;
    private List<ClassTestDetail.DetailEntity.QuestionsEntity.SubQuestionsEntity.OptionsEntity> list;
    private int selectableCount;
    /**
     * Scratch flags recomputed for each row inside getView and read only there.
     */
    private boolean submitAnswer;
    private boolean correctAnswer;

    private List<String> submitAnswerList;
    private List<String> correctAnswerList;
    /**
     * Empty until changeSelected runs, so rows first show the neutral or answer styling.
     */
    private List<String> selectedLetters = new ArrayList<>();

    /**
     * Type 4 is mapped to single choice and any other type is used as the selectable count, so
     * type 2 gets the square drawables and type 1 the round ones.
     */
    public OptionsListViewAdapter(
            int type, Context context,
            List<ClassTestDetail.DetailEntity.QuestionsEntity.SubQuestionsEntity.OptionsEntity> list) {
        this.list = list;
        if (type == 4) {
            this.selectableCount = 1;
        } else {
            this.selectableCount = type;
        }
        this.context = context;
    }

    public void showAnswer(List<String> submitAnswerList,
                           List<String> correctAnswerList) {
        this.submitAnswerList = submitAnswerList;
        this.correctAnswerList = correctAnswerList;
        notifyDataSetChanged();
    }

    public void changeSelected(List<String> selectedLetters) {
        this.selectedLetters = selectedLetters;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        ClassTestDetail.DetailEntity.QuestionsEntity.SubQuestionsEntity.OptionsEntity optionsEntity = list
                .get(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.class_test_options_list_item, null);

            viewHolder = new ViewHolder();
            viewHolder.checkValueText = (TextView) convertView
                    .findViewById(R.id.checkValueText);
            viewHolder.checkText = (TextView) convertView
                    .findViewById(R.id.checkText);
            viewHolder.test_audio_play = (ImageView) convertView.findViewById(R.id.test_audio_play);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Only a non-empty link ending in .mp3 counts as audio, and this row ignores any other
        // link. A new PlayAudio is built on every bind, including for recycled rows.
        boolean isAudio = optionsEntity.getLink() != null && !optionsEntity.getLink().equals("") && optionsEntity.getLink().endsWith(".mp3");
        if(isAudio) {
            viewHolder.test_audio_play.setVisibility(View.VISIBLE);
            new PlayAudio(viewHolder.test_audio_play, optionsEntity.getLink());
        } else {
            // Hiding is needed so a recycled row that showed audio does not keep its play button.
            viewHolder.test_audio_play.setVisibility(View.GONE);
        }

        viewHolder.checkText.setText((char) (65 + position) + "");
        // A null title clears whatever text the recycled view held before.
        if (optionsEntity.getTitle() != null) {
            // The &nbsp; entities are removed before tags are stripped. For example,
            // "A&nbsp;<b>1</b>" becomes "A1".
            viewHolder.checkValueText.setText(htmlToText(optionsEntity.getTitle()
                    .replace("&nbsp;", "").trim()));
        } else {
            viewHolder.checkValueText.setText("");
        }

        // Position 0 checks for A and position 3 for D, matching the letter shown on the row.
        if (submitAnswerList != null
                && submitAnswerList.contains(((char) (65 + position)) + "")) {
            submitAnswer = true;
        } else {
            submitAnswer = false;
        }
        if (correctAnswerList != null
                && correctAnswerList.contains(((char) (65 + position)) + "")) {
            correctAnswer = true;
        } else {
            correctAnswer = false;
        }

        // Layering: the neutral style is set first, then the submitted style, then the correct
        // style. A submitted letter that is also correct therefore shows as correct, and an
        // unsubmitted correct letter still shows the correct style.
        if (selectedLetters.size() == 0) {
            if (selectableCount == 1) {
                viewHolder.checkText
                        .setBackgroundResource(R.drawable.class_test_list_state_outofdate);
                viewHolder.checkText.setTextColor(Color
                        .parseColor("#666666"));
                if (submitAnswer) {
                    viewHolder.checkText
                            .setBackgroundResource(R.drawable.class_test_list_state_bad);

                    viewHolder.checkText.setTextColor(Color
                            .parseColor("#ff3939"));
                }
                if (correctAnswer) {
                    viewHolder.checkText
                            .setBackgroundResource(R.drawable.class_test_list_state_good);
                    viewHolder.checkText
                            .setTextColor(Color.parseColor("#9ddc6a"));
                }
            } else {
                viewHolder.checkText
                        .setBackgroundResource(R.drawable.class_test_list_state_white_square);
                viewHolder.checkText.setTextColor(Color
                        .parseColor("#666666"));
                if (submitAnswer) {
                    viewHolder.checkText
                            .setBackgroundResource(R.drawable.class_test_list_state_bad);
                    viewHolder.checkText.setTextColor(Color
                            .parseColor("#ff3939"));
                }
                if (correctAnswer) {
                    viewHolder.checkText
                            .setBackgroundResource(R.drawable.class_test_list_state_green_square);
                    viewHolder.checkText
                            .setTextColor(Color.parseColor("#9ddc6a"));
                }
            }
        } else {
            // The same letter test repeats on each pass, so the result matches a single check. A
            // picked letter turns blue, round or square depending on selectableCount.
            for (int i = 0; i < selectedLetters.size(); i++) {
                if (selectedLetters.contains(((char) (65 + position)) + "")) {
                    if (selectableCount == 1) {
                        viewHolder.checkText
                                .setBackgroundResource(R.drawable.class_test_list_state_blue);
                    } else {
                        viewHolder.checkText
                                .setBackgroundResource(R.drawable.class_test_list_state_blue_square);
                    }
                    viewHolder.checkText.setTextColor(Color
                            .parseColor("#38c6f7"));
                } else {
                    if (selectableCount == 1) {
                        viewHolder.checkText
                                .setBackgroundResource(R.drawable.class_test_list_state_outofdate);
                    } else {
                        viewHolder.checkText
                                .setBackgroundResource(R.drawable.class_test_list_state_white_square);
                    }

                    viewHolder.checkText.setTextColor(Color
                            .parseColor("#666666"));
                }
            }
        }

        return convertView;
    }

    /**
     * Row views are cached in the tag so recycled rows skip the lookups.
     */
    class ViewHolder {
        TextView checkValueText;
        TextView checkText;
        ImageView test_audio_play;
    }

    /**
     * Runs two passes: line-break tags become newlines, then any remaining text between angle
     * brackets is removed. For example, a<br/>b<i>c</i> gives a, a newline, then bc. Text after an
     * unclosed < is kept.
     */
    public String htmlToText(String htmlText) {
        // This pattern matches "<br>", "<br/>" and "<br />" alike, each becoming a line break.
        String regxpForBrTag = "<\\s*br\\b([^>]*)>";
        // Each match stays within one tag, since [^>] stops at the first closing bracket.
        String regxpForHtml = "<([^>]*)>";
        htmlText = htmlText.replaceAll(regxpForBrTag, "\n");
        htmlText = htmlText.replaceAll(regxpForHtml, "");
        return htmlText;
    }
}
