/*
 * Renders a true/false practice question as two oval buttons, one with the correct icon and one
 * with the wrong icon, laid out in a horizontal row. The setters for retake mode, show-answer and
 * checked state only store flags. setLessonLEIPracticeQuestion builds the views at once, so those
 * flags must be set before it. createViews draws either clickable buttons or a graded result from
 * the question's answers and saved selections. onClick toggles the buttons so that selecting one
 * clears the other, and commit writes that selection back into the question as "true", "false" or
 * nothing.
 */
package com.syrarel.leiapp.view.question;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.activity.CourseLearnLEIPracticeAnswerActivity;
import com.syrarel.leiapp.courseparse.LessonLEIPracticeQuestion;
import com.syrarel.leiapp.courseparse.StoreCourse;
import com.syrarel.leiapp.util.MetrisUtil;
import com.syrarel.leiapp.view.CourseLearnPageLEIPracticeItemContentView;

import java.util.ArrayList;

public class Judge extends LinearLayout implements IAnswerView, View.OnClickListener
{

	private LessonLEIPracticeQuestion mQuestion;
	private StoreCourse mStoreCourse;
	private Context mContext;
	/**
	 * Both button fields are reassigned on each pass of the loop in createViews, so they refer to
	 * the last pair built. commit and onClick read them.
	 */
	private RelativeLayout correctBgLayout;
	private RelativeLayout wrongBgLayout;
	/**
	 * Retake mode counts only when the host context is not CourseLearnLEIPracticeAnswerActivity.
	 * In that mode saved choices come back as selected state and the buttons stay clickable.
	 */
	private boolean takeAgain;
	/**
	 * Set by setCheckAnswer, or forced to true by createViews whenever the question already has a
	 * selection list. createViews never resets it to false.
	 */
	private boolean mAnswerChecked;
	/**
	 * When true and not in retake mode, a wrong saved choice adds a label and an extra oval after
	 * the two buttons.
	 */
	private boolean showAnswer;

	/**
	 * The row is full width, content height, with a 10dp bottom margin. The buttons are added
	 * later by createViews.
	 */
	public Judge(Context context)
	{
		super(context);
		mContext = context;
		setOrientation(LinearLayout.HORIZONTAL);
		android.widget.LinearLayout.LayoutParams listLayoutLayoutParam = new android.widget.LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		listLayoutLayoutParam.bottomMargin = MetrisUtil.dip2Pixel(mContext, 10);
		setLayoutParams(listLayoutLayoutParam);
	}

	/**
	 * Reuses the question's selection list and clears it first, so repeated commits do not pile up
	 * entries. With neither button selected the list is left empty rather than null, and
	 * createViews later treats an empty list as answered. This needs createViews to have built the
	 * buttons.
	 */
	@Override
	public void commit()
	{
		if(mQuestion.getNewSelections() == null)
		{
			mQuestion.setNewSelections(new ArrayList<String>());
		}else{
			mQuestion.getNewSelections().clear();
		}
		if(correctBgLayout.isSelected() == true)
		{
			mQuestion.getNewSelections().add("true");
		}else if(wrongBgLayout.isSelected() == true)
		{
			mQuestion.getNewSelections().add("false");
		}
	}

	@Override
	public void setLessonLEIPracticeQuestion(LessonLEIPracticeQuestion question)
	{
		// createViews runs immediately, so takeAgain, showAnswer and mAnswerChecked must already
		// hold their values.
		this.mQuestion = question;
		createViews();
	}

	@Override
	public void createViews()
	{
		// One button pair is built for each entry in the answer list. An empty list builds none
		// and leaves the button fields unset.
		ArrayList<String> answer = mQuestion.getNewAnswers();
		ArrayList<String> newSelections = mQuestion.getNewSelections();
		for(int i = 0; i < answer.size(); i++)
		{
			   android.widget.LinearLayout.LayoutParams rtLayoutParams = new android.widget.LinearLayout.LayoutParams(
	                  LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	   // Both buttons share this params object, so each sits 20dp from its left neighbour.
	   rtLayoutParams.leftMargin = MetrisUtil.dip2Pixel(mContext, 20);
	   RelativeLayout.LayoutParams ringIconImageParams = new RelativeLayout.LayoutParams(
	        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	   ringIconImageParams
	          .addRule(RelativeLayout.CENTER_IN_PARENT);
	   correctBgLayout = new RelativeLayout(mContext);
	   correctBgLayout.setLayoutParams(rtLayoutParams);
			addView(correctBgLayout);

	   ImageView correctIconImageView = new ImageView(mContext);
	   correctIconImageView.setLayoutParams(ringIconImageParams);
	   correctIconImageView.setScaleType(ImageView.ScaleType.CENTER);
	   correctBgLayout.addView(correctIconImageView);
	   
	   wrongBgLayout = new RelativeLayout(mContext);
	   wrongBgLayout.setLayoutParams(rtLayoutParams);
			addView(wrongBgLayout);

	   ImageView wrongIconImageView = new ImageView(mContext);
	   wrongIconImageView.setLayoutParams(ringIconImageParams);
	   wrongIconImageView.setScaleType(ImageView.ScaleType.CENTER);
	   wrongBgLayout.addView(wrongIconImageView);
			
			// This is the ungraded look; the branches below may replace it with an answered style.
			correctBgLayout.setBackgroundResource(R.drawable.selector_oval_question);
			wrongBgLayout.setBackgroundResource(R.drawable.selector_oval_question);
			correctIconImageView.setImageResource(R.drawable.icon_question_correct_normal);
			wrongIconImageView.setImageResource(R.drawable.icon_question_wrong_normal);
			
			// A saved selection list counts as already answered, even when it is empty.
			if(newSelections != null)
			{
				mAnswerChecked = true;
			}
			
			if(mAnswerChecked == true)
			{
		
				// In retake mode outside the answer activity the buttons stay clickable, so the
				// learner can answer again.
				if(takeAgain == true && !(mContext instanceof CourseLearnLEIPracticeAnswerActivity))
				{
					correctBgLayout.setOnClickListener(this);
					wrongBgLayout.setOnClickListener(this);
				}
				String selection = null;
				if(newSelections!=null)
				{
					// Selection i is paired with loop index i, but it is always compared against
					// answer 0.
					if(newSelections != null && i < newSelections.size())
					{
						selection = mQuestion.getNewSelections().get(i);
					}
					
					if(selection != null)
					{
						// On a match, retake mode only re-selects the chosen button; otherwise
						// that button gets the answered-correct background and icon.
						if(selection != null && selection.equals(answer.get(0)))
						{
							if(selection.equals("true"))
							{
								if(takeAgain == true && !(mContext instanceof CourseLearnLEIPracticeAnswerActivity))
								{
									correctBgLayout.setSelected(true);
								}else{
									correctBgLayout.setBackgroundResource(R.drawable.oval_question_answered_correct);
									correctIconImageView.setImageResource(R.drawable.icon_question_correct_answered);
								}
							}else
							{
								if(takeAgain == true && !(mContext instanceof CourseLearnLEIPracticeAnswerActivity))
								{
									wrongBgLayout.setSelected(true);
								}else{
									wrongBgLayout.setBackgroundResource(R.drawable.oval_question_answered_correct);
									wrongIconImageView.setImageResource(R.drawable.icon_question_wrong_answerd);
								}
							}
						}else{
							// Wrong choice with showAnswer on, unless retaking outside the answer
							// activity: the chosen button gets the wrong
							// style, and an extra oval shows the opposite icon. For example,
							// choosing "true" puts the wrong icon in the extra oval.
							if(showAnswer == true && !(takeAgain == true && !(mContext instanceof CourseLearnLEIPracticeAnswerActivity)))
							{
					   // Weight 1 lets the label take the spare width, and with right-aligned text
					   // this pushes the label and the extra oval toward the right edge.
					   LinearLayout.LayoutParams labelTextParam = new LinearLayout.LayoutParams(
				                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,1);
					   labelTextParam.gravity = Gravity.CENTER_VERTICAL;
					   labelTextParam.rightMargin = MetrisUtil.dip2Pixel(mContext, 5);
					   TextView labelText = new TextView(mContext);
					   labelText.setLayoutParams(labelTextParam);
					   labelText.setText("正确答案：");
					   labelText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
					   labelText.setTextColor(getResources().getColor(R.color.color_666666));
					   labelText.setTextSize(14);
					   addView(labelText);
					   
					   LinearLayout.LayoutParams rightAnswerLayoutParams = new LinearLayout.LayoutParams(
				                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					   rightAnswerLayoutParams.rightMargin = MetrisUtil.dip2Pixel(mContext, 30);
					   RelativeLayout rightAnswerLayout = new RelativeLayout(mContext);
					   rightAnswerLayout.setLayoutParams(rightAnswerLayoutParams);
					   addView(rightAnswerLayout);
					   
					   RelativeLayout.LayoutParams ringIconImageParams1 = new RelativeLayout.LayoutParams(
						        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					   ringIconImageParams1
						          .addRule(RelativeLayout.CENTER_IN_PARENT);
					   ImageView ringIconImageView = new ImageView(mContext);
					   ringIconImageView.setLayoutParams(ringIconImageParams1);
					   ringIconImageView.setScaleType(ImageView.ScaleType.CENTER);
					   rightAnswerLayout.addView(ringIconImageView);
					   
				   rightAnswerLayout.setBackgroundResource(R.drawable.selector_oval_question);	
				   if(selection.equals("true"))
				   {
					   correctBgLayout.setBackgroundResource(R.drawable.oval_question_answered_wrong);
					   correctIconImageView.setImageResource(R.drawable.icon_question_correct_answered);
					   ringIconImageView.setImageResource(R.drawable.icon_question_wrong_normal);
				   }else{
					   wrongBgLayout.setBackgroundResource(R.drawable.oval_question_answered_wrong);
					   wrongIconImageView.setImageResource(R.drawable.icon_question_wrong_answerd);
					   ringIconImageView.setImageResource(R.drawable.icon_question_correct_normal);
				   }
							}
					else if(selection != null)
					{
						if(selection.equals("true"))
						{
							if(takeAgain == true && !(mContext instanceof CourseLearnLEIPracticeAnswerActivity))
							{
								correctBgLayout.setSelected(true);
							}else{
								correctBgLayout.setBackgroundResource(R.drawable.oval_question_answered_correct);
								correctIconImageView.setImageResource(R.drawable.icon_question_correct_answered);
							}
						}else
						{
							if(takeAgain == true && !(mContext instanceof CourseLearnLEIPracticeAnswerActivity))
							{
								wrongBgLayout.setSelected(true);
							}else{
								wrongBgLayout.setBackgroundResource(R.drawable.oval_question_answered_correct);
								wrongIconImageView.setImageResource(R.drawable.icon_question_wrong_answerd);
							}
						}
					}
						}
					}
			
				}
			}else{
				// Unanswered: both buttons are clickable and start unselected.
				correctBgLayout.setOnClickListener(this);
				wrongBgLayout.setOnClickListener(this);
			}	
		}
		
	}

	@Override
	public void setCheckAnswer(boolean answerChecked)
	{
		// Read only by the next createViews call; changing it afterwards does not redraw the
		// buttons.
		this.mAnswerChecked = answerChecked;
	}

	@Override
	public void setCallback(CourseLearnPageLEIPracticeItemContentView.CourseLearnPageLEIPracticeItemContentViewCallback courseLearnPageLEIPracticeItemContentViewCallback)
	{
		
	}

	@Override
	public void setQuestionIndex(int questionIndex)
	{
		
	}

	@Override
	public void setPracticeView(CourseLearnPageLEIPracticeItemContentView practiceView)
	{
		
	}

	@Override
	public void setStoreCourse(StoreCourse storeCourse)
	{
		this.mStoreCourse = storeCourse;
	}

	@Override
	public void setTakeAgain(boolean takeAgain)
	{
		// Read by createViews, so it must be set before setLessonLEIPracticeQuestion.
		this.takeAgain = takeAgain;
	}

	@Override
	public void onClick(View v)
	{
		// Any view other than the correct button is treated as the wrong button. Tapping a
		// selected button clears it, and tapping an unselected one selects it and clears the
		// other. For example, with correct selected, tapping wrong leaves only wrong selected.
		if(v == correctBgLayout)
		{
			if(correctBgLayout.isSelected() == true)
   	{
				correctBgLayout.setSelected(false);
   	}else{
				correctBgLayout.setSelected(true);
				wrongBgLayout.setSelected(false);
   	}
		}else{
			if(wrongBgLayout.isSelected() == true)
   	{
				wrongBgLayout.setSelected(false);
   	}else{
				wrongBgLayout.setSelected(true);
				correctBgLayout.setSelected(false);
   	}
		}
	}

	@Override
	public void setShowAnswer(boolean showAnswer)
	{
		// Read only in createViews, where it decides whether a wrong saved choice gets the extra
		// label and oval.
		this.showAnswer = showAnswer;
	}
}
