/*
 * Displays an audio-enabled practice exercise by wrapping a
 * CourseLearnPageLEIPracticeItemContentView and handling its audio and submit events. Audio taps
 * start, stop or switch clips through one shared MediaPlayer. Each clip is found from tags on the
 * tapped view, which give the question index, the option index and the icon to toggle. On submit,
 * each question's selections are sorted in place before the outer callback is notified. Playback
 * start and finish are also reported through that callback.
 */
package com.syrarel.leiapp.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.courseparse.LessonLEIPracticeItem;
import com.syrarel.leiapp.courseparse.LessonLEIPracticeQuestion;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CourseLearnPageLEIPracticeItemView extends CourseLearnPageItemView {

	/**
	 * The single player for this view. It is non-null from the moment a clip is chosen until
	 * stopAudioPlaying releases it, including while it is still preparing.
	 */
	private MediaPlayer						mAudioPlayer;
	/**
	 * The icon of the clip in use. It shows the stop drawable while playing and is switched back
	 * to the play drawable and cleared by stopAudioPlaying.
	 */
	private ImageView						mAudioPlayingView;

	/**
	 * Optional listener. Every use is null-checked, so submit sorting and start/finish
	 * notifications are skipped when it is unset.
	 */
	private CourseLearnPageLEIPracticeItemViewCallback	mCallback;

	public CourseLearnPageLEIPracticeItemView(Context context) {
		super(context);
	}

	public CourseLearnPageLEIPracticeItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onSectionItemLayout() {

		CourseLearnPageLEIPracticeItemContentView practiceView = new CourseLearnPageLEIPracticeItemContentView(mContext);

		LinearLayout.LayoutParams practiceViewParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		practiceView.setLayoutParams(practiceViewParam);
		addView(practiceView);

		// The inner view only reports taps; all playback state lives in this outer view.
		practiceView.setCourseLearnPageLEIPracticeItemContentViewCallback(new CourseLearnPageLEIPracticeItemContentView.CourseLearnPageLEIPracticeItemContentViewCallback() {

			@Override
			public void onCourseLearnPageLEIPracticeAudioClicked(CourseLearnPageLEIPracticeItemContentView practiceView, View audioView) {

				// The decision is a three-way toggle. Tapping the icon that is playing stops it.
				// Tapping another icon stops the current clip and starts the new one. With nothing
				// playing, the tapped clip starts.
				if (isAudioPlaying()) {

					// The icon stored for the current clip is compared by identity with the icon
					// tagged on the tapped view.
					if (mAudioPlayingView == audioView.getTag(R.id.lei_practice_audio_tag_imageview)) {
						stopAudioPlaying();
					}
					else {
						stopAudioPlaying();
						startAudioPlaying(audioView);
					}
				}
				else {
					// isAudioPlaying is false while a clip is still preparing, so this branch is
					// taken then. startAudioPlaying ignores it because the player already exists,
					// so such a tap does nothing.
					startAudioPlaying(audioView);
				}
			}

			@Override
			public void onCourseLearnPageLEIPracticeSubmitClicked(CourseLearnPageLEIPracticeItemContentView practiceView) {

				// Sorting happens only when a listener exists, so with no callback the selections
				// keep their tapped order.
				if (mCallback != null) {
					// 答案排序
					LessonLEIPracticeItem lessonLEIPracticeItem = (LessonLEIPracticeItem) getLessonSectionItem();
					ArrayList<LessonLEIPracticeQuestion> lessonLEIPracticeQuestions = lessonLEIPracticeItem.getQuestions();
					for (LessonLEIPracticeQuestion lessonLEIPracticeQuestion : lessonLEIPracticeQuestions) {
						ArrayList<Integer> selections = lessonLEIPracticeQuestion.getSelections();
						// Lists with zero or one entry are already ordered and are left alone. A
						// null list is skipped.
						if (selections != null && selections.size() > 1) {
							for (int i = 0; i < selections.size(); i++) {
								selections.set(i, Integer.parseInt(""+(String.valueOf(selections.get(i)))));
							}
							// The sort is ascending and changes the question's own list. For
							// example, selections [2, 0, 1] become [0, 1, 2] before the listener
							// reads them.
							Collections.sort(selections, new SelectionComparator());
						}
					}
					mCallback.onCourseLearnPageLEIPracticeItemViewSubmitClicked(CourseLearnPageLEIPracticeItemView.this);
				}
			}
		});

		// The item is handed over after the callback is attached, so the inner view is fully wired
		// before it shows content.
		practiceView.setLessonLEIPracticeItem((LessonLEIPracticeItem) getLessonSectionItem(), false);
	}

	public void setCourseLearnPageLEIPracticeItemViewCallback(CourseLearnPageLEIPracticeItemViewCallback callback) {
		mCallback = callback;
	}

	/**
	 * Does nothing if a player already exists, whether it is playing or preparing. Callers must
	 * call stopAudioPlaying first to switch clips. The view must carry the question, option and
	 * imageview tags set by the inner view.
	 */
	public void startAudioPlaying(View view) {

		if (mAudioPlayer == null) {

			// The two indexes pick the question, then the audio path within that question's audio
			// list.
			int questionIndex = (Integer) view.getTag(R.id.lei_practice_audio_tag_question);
			int optionIndex = (Integer) view.getTag(R.id.lei_practice_audio_tag_option);
			mAudioPlayingView = (ImageView) view.getTag(R.id.lei_practice_audio_tag_imageview);

			mAudioPlayer = new MediaPlayer();
			FileInputStream fis = null;
			try {
				LessonLEIPracticeItem lessonLEIPracticeItem = (LessonLEIPracticeItem) getLessonSectionItem();
				ArrayList<LessonLEIPracticeQuestion> lessonLEIPracticeQuestions = lessonLEIPracticeItem.getQuestions();
				LessonLEIPracticeQuestion lessonLEIPracticeQuestion = lessonLEIPracticeQuestions.get(questionIndex);
				ArrayList<String> lessonLEIPracticeAudios = lessonLEIPracticeQuestion.getAudios();
				String audio = lessonLEIPracticeAudios.get(optionIndex);
				fis = new FileInputStream(audio);
				mAudioPlayer.setDataSource(fis.getFD());
				// The stream is closed as soon as its descriptor has been handed to the player.
				fis.close();

			}
			catch (FileNotFoundException e) {
				e.printStackTrace();
				if (fis != null) {
					try {
						fis.close();
					}
					catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				// Each failure path closes the stream if it was opened, then releases and clears
				// the player. The null check after the try then skips preparation, so nothing
				// plays and the icon is unchanged.
				mAudioPlayer.release();
				mAudioPlayer = null;
			}
			catch (IllegalArgumentException e) {
				e.printStackTrace();
				e.printStackTrace();
				if (fis != null) {
					try {
						fis.close();
					}
					catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				mAudioPlayer.release();
				mAudioPlayer = null;
			}
			catch (IllegalStateException e) {
				e.printStackTrace();
				e.printStackTrace();
				if (fis != null) {
					try {
						fis.close();
					}
					catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				mAudioPlayer.release();
				mAudioPlayer = null;
			}
			catch (IOException e) {
				e.printStackTrace();
				e.printStackTrace();
				if (fis != null) {
					try {
						fis.close();
					}
					catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				mAudioPlayer.release();
				mAudioPlayer = null;
			}

			if (mAudioPlayer != null) {

				// Preparation runs in the background. Playback begins only in the prepared
				// listener.
				mAudioPlayer.prepareAsync();
				mAudioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					public void onPrepared(MediaPlayer mediaPlayer) {
						// The icon flips to stop and the start notice is sent only once audio
						// actually begins.
						mAudioPlayer.start();
						mAudioPlayingView.setImageResource(R.drawable.course_lei_practice_audio_stop);
						if (mCallback != null) {
							mCallback.onCourseLearnPageLEIPracticeItemViewPlayStarted(CourseLearnPageLEIPracticeItemView.this);
						}
					}
				});

				mAudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					public void onCompletion(MediaPlayer mediaPlayer) {
						// A clip that ends on its own goes through the same teardown as a manual
						// stop, so the icon resets and the finish notice is sent.
						stopAudioPlaying();
					}
				});
			}
		}
	}

	/**
	 * Tears down the current clip. It may be called when nothing is active. The finish notice is
	 * sent only if a player existed, while the icon is reset whenever one is recorded.
	 */
	public void stopAudioPlaying() {

		if (mAudioPlayer != null) {
			// stop is called only on a playing player. A player still preparing is simply
			// released.
			if (mAudioPlayer.isPlaying()) {
				mAudioPlayer.stop();
			}
			mAudioPlayer.release();
			mAudioPlayer = null;

			if (mCallback != null) {
				mCallback.onCourseLearnPageLEIPracticeItemViewPlayFinished(CourseLearnPageLEIPracticeItemView.this);
			}
		}
		if (mAudioPlayingView != null) {
			mAudioPlayingView.setImageResource(R.drawable.course_lei_practice_audio_play);
			mAudioPlayingView = null;
		}
	}

	/**
	 * True only while audio is actually playing. It returns false with no player or while one is
	 * still preparing.
	 */
	public boolean isAudioPlaying() {
		return mAudioPlayer != null ? mAudioPlayer.isPlaying() : false;
	}

	/**
	 * Orders selections by natural integer order, smallest first.
	 */
	private class SelectionComparator implements Comparator<Integer> {

		@Override
		public int compare(Integer selection1, Integer selection2) {
			return selection1.compareTo(selection2);
		}
	}

	/**
	 * Implemented by the page that hosts this item. Each method receives this view so the host can
	 * tell items apart.
	 */
	public interface CourseLearnPageLEIPracticeItemViewCallback {

		void onCourseLearnPageLEIPracticeItemViewSubmitClicked(CourseLearnPageLEIPracticeItemView view);

		void onCourseLearnPageLEIPracticeItemViewPlayStarted(CourseLearnPageLEIPracticeItemView view);

		void onCourseLearnPageLEIPracticeItemViewPlayFinished(CourseLearnPageLEIPracticeItemView view);
	}
}
