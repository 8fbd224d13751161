/*
 * Scores a learner's submitted practice item, then shows it again as an answer sheet with the
 * score above it. onCreate finds the course, lesson, section and item from intent positions and
 * marks the section submitted. It gives each question a credit from 0 to 1 and averages these into
 * a percentage. The percentage is saved on the section and on both a study record and a sync
 * record. It then fills the scroll view with a practice content view and handles that view's audio
 * callbacks. mAudioPlayer and mAudioPlayingView are shared by the start, stop and playing-check
 * methods and by onPause and onDestroy; a non-null player means one clip is preparing or playing.
 */
package com.syrarel.leiapp.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lidroid.xutils.exception.DbException;
import com.syrarel.leiapp.R;
import com.syrarel.leiapp.courseparse.LessonLEIPracticeItem;
import com.syrarel.leiapp.courseparse.LessonLEIPracticeQuestion;
import com.syrarel.leiapp.courseparse.LessonSection;
import com.syrarel.leiapp.courseparse.StoreCourse;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.model.CourseConfig;
import com.syrarel.leiapp.record.dao.StudyRecordDao;
import com.syrarel.leiapp.record.dao.SyncRecordDao;
import com.syrarel.leiapp.record.manager.StudyRecordManager;
import com.syrarel.leiapp.record.table.StudyRecord;
import com.syrarel.leiapp.view.CourseLearnPageLEIPracticeItemContentView;
import com.syrarel.leiapp.view.GenericHeaderView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class CourseLearnLEIPracticeAnswerActivity extends BaseActivity
{

	// 进入该activity时传递过来的标示当前课程的position
	private int mStoreCoursePosition;
	// 当前课程的课程数据
	private StoreCourse mStoreCourse;
	// 进入该activity时传递过来的标示所在Lesson的position
	private int mLessonPosition;
	// 进入该activity时传递过来的标示所在Section的position
	private int mSectionPostion;
	// 进入该activity时传递过来的标示所在Item的position
	private int mItemPosition;
	// 课程中配置的课程外层配置
	public CourseConfig mCourseConfig;
	// 标题栏
	private GenericHeaderView mHeaderView;
	// 当前所处于的lesson中的所有section内容
	private ArrayList<LessonSection> mLessonSections;
	// 当前所处于的section
	private LessonSection mLessonSection;
	// section中的item的内容
	private LessonLEIPracticeItem mLessonLEIPracticeItem;
	/**
	 * Overwritten on each pass of the scoring loop, so after onCreate it holds the last question
	 * of the item.
	 */
	private LessonLEIPracticeQuestion lessonLEIPracticeQuestion;
	// 当前音频播放的引用
	private MediaPlayer mAudioPlayer;
	// 当前音频播放的视图的引用
	private ImageView mAudioPlayingView;
	// 学练常规的滚动视图的引用
	private ScrollView mLearnTestAnswerScrollView;
	/**
	 * Writes mStudyRecord and mSyncRecord together in one call once scoring is done.
	 */
	private StudyRecordManager mRecordManager;
	private StudyRecord mStudyRecord;
	private StudyRecord mSyncRecord;
	private float fillScore = 0;

	/**
	 * All scoring and saving happens here, once per creation and before the answer view is built,
	 * so each time this screen is created the records are scored and written again.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.courselearnleipracticeansweractivity);
		mHeaderView = (GenericHeaderView) findViewById(R.id.generic_header_view);
		mHeaderView.showBackButton();
		mHeaderView.leftButton().setImageResource(R.drawable.nav_close_selector);
		mHeaderView.setTitle("课程练习答案");
		Intent intent = getIntent();
		mStoreCoursePosition = intent.getIntExtra("GenericActivityCoursePositionInt", -1);
		mLessonPosition = intent.getIntExtra("GenericActivityCourseLessonPositionInt", -1);
		mSectionPostion = intent.getIntExtra("GenericActivityCourseLessonSectionPositionInt", -1);
		mItemPosition = intent.getIntExtra("GenericActivityCourseLessonSectionItemPositionInt", -1);
		Serializable serializable = getIntent().getSerializableExtra("config");
		// The config extra is optional; without a CourseConfig the field stays null.
		if ((serializable != null) && (serializable instanceof CourseConfig))
		{
			serializable = (CourseConfig) serializable;
			mCourseConfig = (CourseConfig) serializable;
		}
		mStoreCourse = ManagerFactory.managerFactory().courseManager().getMyStoreCourse(mStoreCoursePosition);
		mLessonSections = mStoreCourse.getCourse().getLessons().get(mLessonPosition).getSections();
		mLessonSection = mLessonSections.get(mSectionPostion);
		// The section is flagged submitted as soon as this screen opens, before any score is
		// computed.
		mLessonSection.setSubmited(true);
		mLessonLEIPracticeItem = (LessonLEIPracticeItem) mLessonSection.getItems().get(mItemPosition);
		mLearnTestAnswerScrollView = (ScrollView) findViewById(R.id.course_learn_lei_practice_answer_scrollview);
		TextView scoreTextView = (TextView) findViewById(R.id.practice_score_textview);
		final List<LessonLEIPracticeQuestion> practiceItems = mLessonLEIPracticeItem.getQuestions();
		// sonCount is the credit of the current question, from 0 to 1; fatherCount sums these
		// credits over all questions.
		float sonCount = 0,fatherCount = 0;
		int answer = 0;
		// Keys are question indexes as strings, such as "0" and "1". Old-style selections win over
		// new-style ones, and a question with neither gets no entry.
		HashMap<String, Object> answerRecord = new HashMap<String, Object>();
		for (int i = 0; i < practiceItems.size(); i++) 
		{
			LessonLEIPracticeQuestion question = practiceItems.get(i);
			lessonLEIPracticeQuestion = question;
			if( question.getSelections() != null ) 
			{
				answerRecord.put(i + "", question.getSelections());
			} 
			else if( question.getNewSelections() != null ) 
			{
				answerRecord.put(i + "", question.getNewSelections());
			}
			// With equal list sizes, every selection must be among the answers. So two correct
			// picks against two answers earn a full point, and any wrong pick earns nothing.
			if (question.getAnswers() != null && question.getSelections() != null && question.getSelections().size() == question.getAnswers().size()) 
			{
				if( question.getAnswers().containsAll(question.getSelections()) ) 
				{
					answer++;
					sonCount += 1;
				} 
			} 
			else if (question.getNewAnswers() != null&& question.getNewSelections() != null && question.getNewSelections().size() == question.getNewAnswers().size()) 
			{
				// Types 1 and 2 use the same all-selections-correct rule as old-style questions.
				if( question.getType() == 1 ) 
				{
					boolean allRight = question.getNewAnswers().containsAll(question.getNewSelections()); //选项的话只要包含就行了
					if( allRight ) {
						answer++;
						sonCount += 1;
					}
				} 
				else if( question.getType() == 2 ) 
				{
					boolean allRight = question.getNewAnswers().containsAll(question.getNewSelections());
					if( allRight ) {
						answer++;
						sonCount += 1;
					}
				}
				else if( question.getType() == 3 ) 
				{
					// Type 3 gives partial credit: each blank is checked with checkFillAnswer, and
					// the credit is correct blanks divided by total blanks.
					int fillAI = 0;
					for(int ai = 0 ; ai < question.getNewAnswers().size() ; ai++ ) 
					{
						if( question.getNewSelections().size() < ai + 1 ) 
						{
							question.getNewSelections().add("");
						}
						if( checkFillAnswer( question.getNewAnswers().get(ai).trim() , question.getNewSelections().get(ai).trim() ) ) 
						{
							answer++;
							fillAI++;
							sonCount += 1;
						}
					}
					// Example: 3 blanks with 2 right give sonCount 2 / 3 ≈ 0.667. Zero blanks give
					// 0 instead of a division by zero.
					if( question.getNewAnswers().size() == 0 ) {
						sonCount = 0;
					} else {
						sonCount = sonCount / question.getNewAnswers().size();
					}
					fillScore = fillScore + (float)answer/question.getNewAnswers().size();
					// Subtracting fillAI puts the answer counter back to its value before this
					// question, so blanks never count as whole answers there.
					answer -= fillAI;
				}
				else if( question.getType() == 4 ) 
				{
					// Type 4 compares only the first selection with the first answer, exactly and
					// case-sensitively.
					if( question.getNewAnswers().size() != 0 && question.getNewSelections().size() != 0 && question.getNewAnswers().get(0).equals( question.getNewSelections().get(0) ) ) 
					{
						answer ++;
						sonCount += 1;
					}
				}
				else if(question.getType() == 5) 
				{
					// Type 5 earns a full point for any first selection that is not blank after
					// trimming, whatever the answers hold.
					if (question.getNewSelections() != null && question.getNewSelections().size() > 0
							&& question.getNewSelections().get(0).toString().trim().length() > 0 ) 
					{
						answer++;
						sonCount += 1;
					}
				}
			} 
			else if(question.getType() == 5 ) 
			{
				if (question.getNewSelections() != null && question.getNewSelections().size() > 0
						&& question.getNewSelections().get(0).toString().trim().length() > 0 ) 
				{
					answer++;
					sonCount += 1;
				}
			}
			// Reset after adding, because the type 3 branch divides whatever sonCount holds by the
			// blank count.
			fatherCount += sonCount;
			sonCount = 0;
		}
		// Example: 4 questions with credits 1, 1, 0 and 0.667 give 100 × 2.667 / 4 ≈ 66.7. The
		// records and the label get the truncated value 66.
		float score = 100.0f * fatherCount / practiceItems.size();
		mLessonSection.setmScore(score);
		mRecordManager = new StudyRecordManager(getBaseContext());
		// The study record and the sync record are looked up with identical arguments and receive
		// the same score and answer JSON.
		mStudyRecord = StudyRecordDao.getInstance(getBaseContext())
				.getStudyRecord(Integer.valueOf(mStoreCourse.getId()), mLessonPosition, mLessonPosition,
						mSectionPostion);
		mSyncRecord = SyncRecordDao.getInstance(getBaseContext())
				.getStudyRecord(Integer.valueOf(mStoreCourse.getId()), mLessonPosition, mLessonPosition,
						mSectionPostion);
		mStudyRecord.setScore((int) score);
		mSyncRecord.setScore((int) score);
		// The answer map becomes a single JSON string, stored on both records.
		JSONObject jsonObject = new JSONObject(answerRecord);
		mStudyRecord.setAnswerRecord(jsonObject.toString());
		mSyncRecord.setAnswerRecord(jsonObject.toString());
		try
		{
			// A database failure is only printed; the screen still shows the score.
			mRecordManager.record(mStudyRecord, mSyncRecord);
		} catch (DbException e1)
		{
			e1.printStackTrace();
		}

		scoreTextView.setText(String.format(getResources().getString(R.string.course_learn_page_practice_score),
				+(int) score + ""));

		// The content view fills the scroll view and gets the item with the flag true. Its submit
		// callback does nothing because scoring is already done above.
		CourseLearnPageLEIPracticeItemContentView practiceView = new CourseLearnPageLEIPracticeItemContentView(this);
		LinearLayout.LayoutParams practiceViewParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		practiceView.setLayoutParams(practiceViewParam);
		mLearnTestAnswerScrollView.addView(practiceView);
		practiceView.setLessonLEIPracticeItem(mLessonLEIPracticeItem, true);
		practiceView
				.setCourseLearnPageLEIPracticeItemContentViewCallback(new CourseLearnPageLEIPracticeItemContentView.CourseLearnPageLEIPracticeItemContentViewCallback()
				{
					@Override
					public void onCourseLearnPageLEIPracticeSubmitClicked(
							CourseLearnPageLEIPracticeItemContentView practiceView)
					{
					}

					@Override
					public void onCourseLearnPageLEIPracticeAudioClicked(
							CourseLearnPageLEIPracticeItemContentView practiceView, View audioView)
					{
						// Tapping the clip that is playing stops it, and tapping another clip
						// while one plays switches to it; clips are told apart by the ImageView
						// stored under the image tag. While a player is still preparing,
						// isAudioPlaying is false, and startAudioPlaying ignores the tap because a
						// player already exists.
						if (isAudioPlaying())
						{
							if (mAudioPlayingView != audioView
									.getTag(R.id.lei_practice_audio_tag_imageview))
							{
								stopAudioPlaying();
								startAudioPlaying(audioView);
							} else
							{
								stopAudioPlaying();
							}
						} else
						{
							startAudioPlaying(audioView);
						}
					}
				});
	}

	@Override
	protected void onPause()
	{
		// Only a player that is actually playing is stopped here; one that is still preparing is
		// left for onDestroy.
		super.onPause();
		if (isAudioPlaying())
		{
			stopAudioPlaying();
		}
	}

	@Override
	protected void onDestroy()
	{
		// A player still preparing is released here, so it cannot start once the screen is gone.
		if (mAudioPlayer != null)
		{
			stopAudioPlaying();
		}
		super.onDestroy();
	}

	/**
	 * Does nothing while a player exists, so only one clip loads at a time. The view's tags give
	 * the question index, the option index and the icon; the option index picks a file path from
	 * that question's audio list. Any failure during setup releases the player and sets it to
	 * null, so the prepare step below is skipped.
	 */
	private void startAudioPlaying(View view)
	{
		if (mAudioPlayer == null)
		{
			final int questionIndex = (Integer) view.getTag(R.id.lei_practice_audio_tag_question);
			final int optionIndex = (Integer) view.getTag(R.id.lei_practice_audio_tag_option);
			mAudioPlayingView = (ImageView) view.getTag(R.id.lei_practice_audio_tag_imageview);
			mAudioPlayer = new MediaPlayer();

			FileInputStream fis = null;
			try
			{
				final ArrayList<LessonLEIPracticeQuestion> questions = mLessonLEIPracticeItem.getQuestions();

				final LessonLEIPracticeQuestion question = questions.get(questionIndex);
				final ArrayList<String> audios = question.getAudios();
				final String audio = audios.get(optionIndex);
				fis = new FileInputStream(audio);
				mAudioPlayer.setDataSource(fis.getFD());
				// Closing the stream right after setDataSource with its descriptor is allowed,
				// because MediaPlayer keeps its own copy of the descriptor.
				fis.close();
			} catch (FileNotFoundException e)
			{
				e.printStackTrace();
				if (fis != null)
				{
					try
					{
						fis.close();
					} catch (IOException e1)
					{
						e1.printStackTrace();
					}
				}
				mAudioPlayer.release();
				mAudioPlayer = null;
			} catch (IllegalArgumentException e)
			{
				e.printStackTrace();
				e.printStackTrace();
				if (fis != null)
				{
					try
					{
						fis.close();
					} catch (IOException e1)
					{
						e1.printStackTrace();
					}
				}
				mAudioPlayer.release();
				mAudioPlayer = null;
			} catch (IllegalStateException e)
			{
				e.printStackTrace();
				e.printStackTrace();
				if (fis != null)
				{
					try
					{
						fis.close();
					} catch (IOException e1)
					{
						e1.printStackTrace();
					}
				}
				mAudioPlayer.release();
				mAudioPlayer = null;
			} catch (IOException e)
			{
				e.printStackTrace();
				e.printStackTrace();
				if (fis != null)
				{
					try
					{
						fis.close();
					} catch (IOException e1)
					{
						e1.printStackTrace();
					}
				}
				mAudioPlayer.release();
				mAudioPlayer = null;
			}

			// Preparation runs in the background. Playback starts, and the icon switches to the
			// stop image, only once onPrepared fires.
			if (mAudioPlayer != null)
			{
				mAudioPlayer.prepareAsync();
				mAudioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
				{
					@Override
					public void onPrepared(MediaPlayer mp)
					{
						mAudioPlayer.start();
						mAudioPlayingView.setImageResource(R.drawable.course_lei_practice_audio_stop);
					}
				});
				mAudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
				{
					@Override
					public void onCompletion(MediaPlayer mp)
					{
						// A finished clip releases the player and restores the play icon, exactly
						// as a manual stop does.
						stopAudioPlaying();
					}
				});
			}
		}
	}

	/**
	 * Releases the player whether or not it is playing, then resets the icon and clears
	 * mAudioPlayingView. A clip's icon must already be set when this is called.
	 */
	private void stopAudioPlaying()
	{
		if (mAudioPlayer != null)
		{
			if (mAudioPlayer.isPlaying())
			{
				mAudioPlayer.stop();
			}
			mAudioPlayer.release();
			mAudioPlayer = null;
		}
		mAudioPlayingView.setImageResource(R.drawable.course_lei_practice_audio_play);
		mAudioPlayingView = null;
	}

	/**
	 * Returns false when there is no player, and also while a player is still preparing, because
	 * isPlaying reports only actual playback.
	 */
	private boolean isAudioPlaying()
	{
		boolean playing = false;
		playing = mAudioPlayer != null ? mAudioPlayer.isPlaying() : false;
		return playing;
	}
	
	// 去掉标点和空白后忽略大小写比较，标准答案中可用"|"分隔多个可接受答案
	private boolean checkFillAnswer( String answer , String myAnswer ) 
	{
		// A null standard answer never matches.
		if( answer != null ) 
		{
			String s = myAnswer.replaceAll(":|!|/|\\.|\"|\\(|\\)|\\*|\\+|,|-|;|<|>|=|\\?|\\[|\\]|\\^|_|\\{|\\}|~|`|\\s|\u2018|\u2019|\u3002|\u201c|\u201d|\uff0c|\uff07|\uff0c|\u3002|\uff1f|\uff01|\uff1a|\u3001|@|\u2026\u2026|\u201c|\u201d|\uff1b|\u2018|\u2019|\uff5e|\\.|-|\uff08|\uff09|\u300a|\u300b|\u3008|\u3009|\u3014|\u3015|\\*|\\&|\\\uff3b|\\\uff3d|\u3010|\u3011|\u2014\u2014|\uff40|#|\uffe5|\\%|\u02c7|\u2022|\\+|=|\\\uff5b|\\\uff5d|\u02c9|\u00a8|\uff0e|\uff5c|\u3003|\\\u2016|\u3005|\u300c|\u300d|\u300e|\u300f|\u3016|\u3017|\u2236|\uff07|\uff02|\uff0f|\uff0a|\uff06|\uff3c|\uff03|\uff04|\uff05|\ufe3f|\uff3f|\uff0b|\uff0d|\uff1d|\uff1c| ","");
			// Example: the standard answer "Hello, world|hi" and the input "hello world!" both
			// strip to "helloworld" and match when case is ignored. The input "Hi." matches the
			// second alternative.
			String[] answers = answer.split("\\|");
			for (int i = 0; i < answers.length; i++)
			{
				String _answer = answers[i].trim().replaceAll(":|!|/|\\.|\"|\\(|\\)|\\*|\\+|,|-|;|<|>|=|\\?|\\[|\\]|\\^|_|\\{|\\}|~|`|\\s|\u2018|\u2019|\u3002|\u201c|\u201d|\uff0c|\uff07|\uff0c|\u3002|\uff1f|\uff01|\uff1a|\u3001|@|\u2026\u2026|\u201c|\u201d|\uff1b|\u2018|\u2019|\uff5e|\\.|-|\uff08|\uff09|\u300a|\u300b|\u3008|\u3009|\u3014|\u3015|\\*|\\&|\\\uff3b|\\\uff3d|\u3010|\u3011|\u2014\u2014|\uff40|#|\uffe5|\\%|\u02c7|\u2022|\\+|=|\\\uff5b|\\\uff5d|\u02c9|\u00a8|\uff0e|\uff5c|\u3003|\\\u2016|\u3005|\u300c|\u300d|\u300e|\u300f|\u3016|\u3017|\u2236|\uff07|\uff02|\uff0f|\uff0a|\uff06|\uff3c|\uff03|\uff04|\uff05|\ufe3f|\uff3f|\uff0b|\uff0d|\uff1d|\uff1c| ","");
				if( _answer.equalsIgnoreCase(s.trim()) ) 
				{
					return true;
				}
			}
		}
		return false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
}
