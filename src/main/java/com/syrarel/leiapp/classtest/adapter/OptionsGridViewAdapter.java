/*
 * Lays out the options of one sub-question as grid cells, each labelled with a letter derived from
 * its position and showing an optional image or video taken from the option's link. Callers drive
 * the styling through changeSelected, which passes the letters currently picked, and showAnswer,
 * which passes the submitted and correct letters. Each of these stores its lists and refreshes the
 * grid. In getView a non-empty selection takes precedence, so answer colours appear only while the
 * selection list is empty. Touches on a cell are forwarded to the owning grid's item click
 * listener as if the cell were clicked.
 */
package com.syrarel.leiapp.classtest.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.R;
import com.syrarel.leiapp.classtest.model.ClassTestDetail;
import com.syrarel.leiapp.classtest.utils.MediaFile;
import com.syrarel.leiapp.classtest.video.VideoRelative;
import com.syrarel.leiapp.classtest.view.ClassTestGridView;

import java.util.ArrayList;
import java.util.List;

public class OptionsGridViewAdapter extends BaseAdapter {

    private Context context;
    private List<ClassTestDetail.DetailEntity.QuestionsEntity.SubQuestionsEntity.OptionsEntity> list;
    /**
     * A value of 1 selects the round drawables; any other value selects the square ones.
     */
    private int selectableCount;
    /**
     * Scratch flags rewritten near the start of each getView for the cell being bound, so no value
     * carries over from one cell to the next.
     */
    private boolean submitAnswer;
    private boolean correctAnswer;

    private List<String> submitAnswerList;
    private List<String> correctAnswerList;
    /**
     * Starts empty, so getView shows the neutral or answer styling until changeSelected supplies
     * letters; the list passed in is kept by reference.
     */
    private List<String> selectedLetters = new ArrayList<>();
    /**
     * Used only to reach its item click listener from the cell touch handlers.
     */
    private ClassTestGridView gridView;

    public OptionsGridViewAdapter(
            int selectableCount, Context context,
            List<ClassTestDetail.DetailEntity.QuestionsEntity.SubQuestionsEntity.OptionsEntity> list,
            ClassTestGridView gridView) {
        this.gridView = gridView;
        this.list = list;
        this.selectableCount = selectableCount;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        ClassTestDetail.DetailEntity.QuestionsEntity.SubQuestionsEntity.OptionsEntity optionsEntity = list
                .get(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.classtest_options_grid_item, null);
            viewHolder = new ViewHolder();

            viewHolder.videoRelative = (VideoRelative) convertView
                    .findViewById(R.id.test_video);
            viewHolder.checkText = (TextView) convertView
                    .findViewById(R.id.checkText);
            viewHolder.test_image = (ImageView) convertView.findViewById(R.id.test_image);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Set anew on every bind so the captured position matches the cell's current option, even
        // in a recycled view. The listener receives null for the parent and the view and 0 for the
        // id, so it must rely on the position alone. Returning false leaves the event to the
        // view's own handling.
        viewHolder.checkText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (gridView.getOnItemClickListener() != null) {
                        gridView.getOnItemClickListener()
                                .onItemClick(null, null, position, 0l);
                    }
                }
                return false;
            }
        });

        // Letters follow ASCII from 65, so position 0 is A and position 2 is C. The same letter is
        // what the selected, submitted and correct lists are matched against.
        viewHolder.checkText.setText((char) (65 + position) + "");
        // Both media views are hidden first so a recycled cell does not keep the media of the
        // option it showed before.
        viewHolder.videoRelative.setVisibility(View.GONE);
        viewHolder.test_image.setVisibility(View.GONE);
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

        // A null or empty link shows no image. Links without an http or https scheme get a fixed
        // base URL prefixed before loading.
        if(optionsEntity.getLink()!=null && !optionsEntity.getLink().equals("") && MediaFile.isImageFileType(optionsEntity.getLink())) {
            viewHolder.test_image.setVisibility(View.VISIBLE);
            String url;
            if(optionsEntity.getLink().startsWith("http://") || optionsEntity.getLink().startsWith("https://")) {
                url = optionsEntity.getLink();
            } else {
                url = "http://leicloud.qiniudn.com/" + optionsEntity.getLink();
            }

            LEIApplication.getBitmapUtils().display(viewHolder.test_image, url);
        } else if (MediaFile.isVideoFileType(optionsEntity.getLink())) {
            viewHolder.videoRelative.setVisibility(View.VISIBLE);
            viewHolder.videoRelative.setData(optionsEntity.getLink(), true,
                    context);
        }

        // With nothing selected, the cell starts neutral, then the submitted style and finally the
        // correct style are applied over it. A letter that is both submitted and correct therefore
        // ends up in the correct style.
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
            // Every pass of this loop runs the same membership test for this cell's letter, so the
            // outcome equals a single check. Selected letters get the blue style and the others
            // get the neutral one.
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
        // Same forwarding as on the letter view, for touches that reach the cell itself.
        convertView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (gridView.getOnItemClickListener() != null) {
                        gridView.getOnItemClickListener()
                                .onItemClick(null, null, position, 0);
                    }
                }
                return false;
            }
        });
        return convertView;
    }

    /**
     * Holds the cell's views in its tag so recycled cells skip the lookups.
     */
    class ViewHolder {
        VideoRelative videoRelative;
        TextView checkText;
        ImageView test_image;
    }

}
