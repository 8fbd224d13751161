/*
 * Shows one lesson video item as a column: an optional direction text, then a centred frame where
 * a cover button with a play icon sits over a SurfaceView, a fullscreen button beside it and an
 * optional transcript button. onSectionItemLayout builds this tree. Tapping the cover calls
 * startVideoPlaying, which opens the video file and prepares a MediaPlayer asynchronously; once
 * prepared, it hides the cover, seeks to any saved position, starts and tells the callback.
 * Stopping fades the cover back in and releases the player only when that fade ends.
 * mVideoPlayerPosition and mVideoPlayerSwitching pass a saved position and a skip-the-animations
 * flag between the fullscreen request, resumeVideoPlaying, playAudio and the prepare listener.
 */
package com.syrarel.leiapp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.R;
import com.syrarel.leiapp.courseparse.LessonLEIVideoItem;
import com.syrarel.leiapp.util.MetrisUtil;
import com.syrarel.leiapp.util.StyleUtil;

import java.io.FileInputStream;
import java.io.IOException;

public class CourseLearnPageLEIVideoItemView extends CourseLearnPageLEIItemView
{
	// Instance variables
	private CourseLearnPageLEIVideoItemViewCallback	mCallback;
	
	/**
	 * Null while idle; created in startVideoPlaying and released, then set to null, by the stop
	 * paths. A non-null value makes startVideoPlaying do nothing.
	 */
	private MediaPlayer mVideoPlayer;
	/**
	 * True while playback restarts at a given position through resumeVideoPlaying. It makes the
	 * prepare listener skip the cover and fullscreen animations, and makes stopVideoPlaying
	 * release the player at once. Both places clear it again.
	 */
	private boolean mVideoPlayerSwitching;
	/**
	 * Position in milliseconds to seek to on the next prepare; -1 means none. The prepare listener
	 * resets it to -1 after seeking.
	 */
	private int mVideoPlayerPosition;
	
	/**
	 * Cover with the play icon, drawn over the surface. It is GONE while a video plays and visible
	 * otherwise.
	 */
	private ImageButton mVideoImageButton;
	/**
	 * Shown only between a prepare and the next stop.
	 */
	private ImageButton mFullscreenPlayButton;
	/**
	 * Made visible when a player is created and INVISIBLE once the player is released.
	 */
	private SurfaceView mVideoSurfaceView;
	// Constructors
	public CourseLearnPageLEIVideoItemView(Context context)
	{
		super(context);
	}

	public CourseLearnPageLEIVideoItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void onSectionItemLayout()
	{
		setOrientation(LinearLayout.VERTICAL);

		// 视频
		LessonLEIVideoItem lessonLEIVideoItem = (LessonLEIVideoItem)this.getLessonSectionItem();
		
		// 说明
		if (lessonLEIVideoItem.getDirection() != null &&
			lessonLEIVideoItem.getDirection().length() > 0)
		{
			// Added only when the item has a non-empty direction text; otherwise the video block
			// is the first child.
			HightlightTextView headTextView = new HightlightTextView(this.mContext);
			LinearLayout.LayoutParams headTextViewParam = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			headTextViewParam.setMargins(StyleUtil.getLearnPageMargin(), 
					StyleUtil.getLearnPageSpacing(), 
					StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageMargin());
			headTextView.setLayoutParams(headTextViewParam);
			headTextView.setText(lessonLEIVideoItem.getDirection());
			headTextView.setGravity(Gravity.LEFT|Gravity.CENTER);
			headTextView.setTextColor(StyleUtil.getLearnPageTextColor());
			headTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
			this.addView(headTextView);
		}
		LinearLayout lessonLEIVideoViewLayout = new LinearLayout(this.mContext);
		lessonLEIVideoViewLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lessonLEIVideoViewLayoutParam = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		lessonLEIVideoViewLayoutParam.setMargins(0, 0, 0, 0);
		lessonLEIVideoViewLayout.setLayoutParams(lessonLEIVideoViewLayoutParam);
		this.addView(lessonLEIVideoViewLayout);

		LinearLayout videoViewLayout = new LinearLayout(this.mContext);
		videoViewLayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams videoViewLayoutParam = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		videoViewLayout.setLayoutParams(videoViewLayoutParam);
		videoViewLayout.setBackgroundResource(R.drawable.lei_video_view_background);
		lessonLEIVideoViewLayout.addView(videoViewLayout);
		
		// The zero-width spacers on both sides have equal weight 1, so they split the spare width
		// and centre the wrap-content middle column. The right spacer is a RelativeLayout so that
		// it can pin the fullscreen button to its bottom.
		TextView spacingLeftView = new TextView(this.mContext);
		
		LinearLayout.LayoutParams spacingLeftViewLayoutParam = new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT);
		spacingLeftViewLayoutParam.weight = 1;
		spacingLeftView.setLayoutParams(spacingLeftViewLayoutParam);
		videoViewLayout.addView(spacingLeftView);
		
		LinearLayout middleVideoViewLayout = new LinearLayout(this.mContext);
		middleVideoViewLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams middleVideoViewLayoutParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		middleVideoViewLayoutParam.setMargins(0, 0, 0, 0);
		middleVideoViewLayout.setLayoutParams(middleVideoViewLayoutParam);
		videoViewLayout.addView(middleVideoViewLayout);
		
		RelativeLayout spacingRightView = new RelativeLayout(this.mContext);
		
		LinearLayout.LayoutParams spacingRightViewLayoutParam = new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT);
		spacingRightViewLayoutParam.weight = 1;
		spacingRightView.setLayoutParams(spacingRightViewLayoutParam);
		videoViewLayout.addView(spacingRightView);
		
		this.mFullscreenPlayButton = new ImageButton(this.mContext);
		RelativeLayout.LayoutParams fullscreenButtonParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// 全屏播放按钮靠底部,有文本按钮时留出其高度
		fullscreenButtonParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
		// The 45 dp margin equals the transcript button's 35 dp height plus its 10 dp bottom
		// margin, so the fullscreen button lines up with the bottom of the video frame rather than
		// the bottom of the column.
		if(lessonLEIVideoItem.getTranscript() != null &&
		   lessonLEIVideoItem.getTranscript().length() > 0)
			fullscreenButtonParam.setMargins(0, 0, 0, MetrisUtil.dip2Pixel(mContext, 45));
		else
			fullscreenButtonParam.setMargins(0, 0, 0, MetrisUtil.dip2Pixel(mContext, 2));
			
		this.mFullscreenPlayButton.setLayoutParams(fullscreenButtonParam);
		this.mFullscreenPlayButton.setBackgroundColor(Color.TRANSPARENT);
		this.mFullscreenPlayButton.setImageResource(R.drawable.course_learn_video_fullscreen);
		this.mFullscreenPlayButton.setVisibility(View.GONE);
		spacingRightView.addView(this.mFullscreenPlayButton);
		this.mFullscreenPlayButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Stays 0 when no player exists, so the callback then asks for playback from the
				// start.
				int position=0;
				if(mVideoPlayer!=null){
					// The position is read before stopping, because the stop path ends by
					// releasing the player and setting it to null.
					position = mVideoPlayer.getCurrentPosition();
					stopVideoPlaying();
				}
				if (mCallback!=null)
					mCallback.onCourseLearnPageLEIVideoItemViewPlayRequested(CourseLearnPageLEIVideoItemView.this,position);
			}
		}); 
		// The result may be null; the cover button then gets a transparent background.
		Bitmap bitmap = this.processVideoImage(lessonLEIVideoItem.getCover());
		FrameLayout topVideoViewLayout = new FrameLayout(this.mContext);
		
		// FrameLayout draws later children on top: the background image first, then the surface,
		// then the cover button. While the button is visible it hides the surface.
		LinearLayout.LayoutParams topVideoViewLayoutParam = new LinearLayout.LayoutParams(this.getVideoImageViewParamsWidth(), this.getVideoImageViewParamsHeight());
		topVideoViewLayoutParam.setMargins(0, MetrisUtil.dip2Pixel(mContext, 8), 0, MetrisUtil.dip2Pixel(mContext, 3));
		topVideoViewLayout.setLayoutParams(topVideoViewLayoutParam);
		middleVideoViewLayout.addView(topVideoViewLayout);
		
		ImageView topVideoBackgroundImageView = new ImageView(this.mContext);
		FrameLayout.LayoutParams topVideoBackgroundImageViewParam = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		topVideoBackgroundImageView.setLayoutParams(topVideoBackgroundImageViewParam);
		topVideoBackgroundImageView.setBackgroundResource(R.drawable.course_learn_pronunciation_role_speaking_video_background);
		topVideoViewLayout.addView(topVideoBackgroundImageView);
		
		this.mVideoSurfaceView = new SurfaceView(this.mContext);
		FrameLayout.LayoutParams topVideoSurfaceViewParam = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// These are raw pixels, not dp; the surface and the cover button use the same margins so
		// that both fill the same area inside the background frame.
		topVideoSurfaceViewParam.setMargins(5, 8, 5, 14);
		topVideoSurfaceViewParam.gravity = Gravity.CENTER;
		mVideoSurfaceView.setLayoutParams(topVideoSurfaceViewParam);
		// Push-buffer surfaces are what older Android versions need for MediaPlayer to draw video;
		// newer versions ignore this setting.
		mVideoSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mVideoSurfaceView.setBackgroundColor(Color.TRANSPARENT);
		// All three callbacks are empty; the player is attached to this holder only in
		// startVideoPlaying.
		mVideoSurfaceView.getHolder().addCallback(new Callback() {
			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
			}
			
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
			}
			
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
			}
		});
		mVideoSurfaceView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			// Tapping the video while it plays stops it; a tap on a paused or stopped player does
			// nothing.
			if (isVideoPlaying() == true)
				stopVideoPlaying();
			}
		});
		topVideoViewLayout.addView(mVideoSurfaceView);
		
		mVideoImageButton = new ImageButton(this.mContext);
		FrameLayout.LayoutParams videoImageButtonLayoutParam = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		videoImageButtonLayoutParam.setMargins(5, 8, 5, 14);
		videoImageButtonLayoutParam.gravity = Gravity.CENTER;
		mVideoImageButton.setLayoutParams(videoImageButtonLayoutParam);
		mVideoImageButton.setImageResource(R.drawable.course_learn_video_play);
		if (bitmap != null)
		{
			mVideoImageButton.setBackgroundDrawable(new BitmapDrawable(bitmap));
		}
		else
		{
			mVideoImageButton.setBackgroundColor(Color.TRANSPARENT);
		}
		topVideoViewLayout.addView(mVideoImageButton);
		mVideoImageButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Checks isVideoPlaying so that a tap during playback does not start it again;
				// startVideoPlaying also returns at once while any player exists.
				if (isVideoPlaying()==false)
					startVideoPlaying();
			}
		});
		
		if(lessonLEIVideoItem.getTranscript() != null &&
				   lessonLEIVideoItem.getTranscript().length() > 0)
		{	
			Button topVideoTranscriptButton = new Button(this.mContext);
			LinearLayout.LayoutParams topVideoTranscriptButtonParam = new LinearLayout.LayoutParams(MetrisUtil.dip2Pixel(mContext,200), MetrisUtil.dip2Pixel(mContext,35));
			topVideoTranscriptButtonParam.gravity = Gravity.CENTER;
			topVideoTranscriptButtonParam.setMargins(0, 0, 0, MetrisUtil.dip2Pixel(mContext, 10));
			topVideoTranscriptButton.setLayoutParams(topVideoTranscriptButtonParam);
			
			topVideoTranscriptButton.setPadding(0, 0, 0, 0);
			topVideoTranscriptButton.setBackgroundResource(R.drawable.generic_transcript_button_background);
			topVideoTranscriptButton.setText(R.string.course_learn_page_pronunciation_video_transcript);
			topVideoTranscriptButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			topVideoTranscriptButton.setTextColor(Color.GRAY);
			middleVideoViewLayout.addView(topVideoTranscriptButton);
			topVideoTranscriptButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (mCallback != null)
						mCallback.onCourseLearnPageLEIVideoItemViewTranscriptClicked(CourseLearnPageLEIVideoItemView.this);
				}
			});
		}
		this.mVideoPlayerPosition = -1;
		this.mVideoPlayerSwitching = false;
	}

	/**
	 * With hidden true, the video output is detached from the surface and the player keeps
	 * running, so only the sound continues. With hidden false, the current position is saved and
	 * onResumeStopVideoPlaying stops the player, fades the cover in and, when the fade ends,
	 * starts a new player. The new player's prepare listener seeks back to the saved position.
	 */
	public void playAudio(boolean hidden)
	{
		if(hidden)
		{
			if(mVideoPlayer!=null)
				mVideoPlayer.setDisplay(null);
		}
		else
		{
			if (this.mVideoPlayer != null)
				mVideoPlayerPosition = mVideoPlayer.getCurrentPosition();
			this.onResumeStopVideoPlaying();
		}
	}
	
	/**
	 * Creates, configures and prepares a player only when none exists. Playback itself begins in
	 * the prepare listener, because prepareAsync returns before the file is ready.
	 */
	private void startVideoPlaying()
	{
		if (mVideoPlayer == null)
		{
			mVideoPlayer = new MediaPlayer();
			mVideoSurfaceView.setVisibility(View.VISIBLE);
			
			mVideoPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mVideoPlayer.setOnCompletionListener(new OnCompletionListener()
			{
				@Override
				public void onCompletion(MediaPlayer mp)
				{
					stopVideoPlaying();
				}
			});
			// The display has to be set before preparing so that decoded frames go to this
			// surface.
			mVideoPlayer.setDisplay(mVideoSurfaceView.getHolder());			
			LessonLEIVideoItem lessonLEIVideoItem = (LessonLEIVideoItem)this.getLessonSectionItem();
			FileInputStream fis = null;
			try
			{
				fis = new FileInputStream(lessonLEIVideoItem.getVideo());
				// MediaPlayer keeps its own reference to the descriptor, so the stream can be
				// closed in the finally block once this call returns.
				mVideoPlayer.setDataSource(fis.getFD());
				mVideoPlayer.prepareAsync();
				mVideoPlayer.setOnPreparedListener(new OnPreparedListener() 
				{ 
					public void onPrepared(MediaPlayer mp) 
					{   
						// On a normal start, the cover fades out over 300 ms and the fullscreen
						// button fades in over 300 ms. When switching, the views are left as they
						// are and only the flag is cleared.
						if (mVideoPlayerSwitching == false)
						{
							mVideoImageButton.setVisibility(View.GONE);
						    Animation videoImageButtonAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_out);
						    videoImageButtonAnimation.setDuration(300);
						    videoImageButtonAnimation.setAnimationListener(new AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {}
								@Override
								public void onAnimationRepeat(Animation animation) {}
								@Override
								public void onAnimationEnd(Animation animation) {}
							});
						    mVideoImageButton.startAnimation(videoImageButtonAnimation);
						    Animation fullscreenAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
						    fullscreenAnimation.setDuration(300);
						    mFullscreenPlayButton.setVisibility(View.VISIBLE);
						    mFullscreenPlayButton.startAnimation(fullscreenAnimation);
						}
						else
							mVideoPlayerSwitching = false;
						// Example: after resumeVideoPlaying(12000), the player seeks to 12000 ms
						// here and the field returns to -1, so a later start begins from the
						// beginning.
						if (mVideoPlayerPosition >= 0)
						{
							mVideoPlayer.seekTo(mVideoPlayerPosition);
							mVideoPlayerPosition = -1;
						}
						mVideoPlayer.start(); 
						// Sent after start(), once per prepared player.
						if (mCallback != null)
						{
							mCallback.onCourseLearnPageLEIVideoItemViewPlayStarted(CourseLearnPageLEIVideoItemView.this);
						}
					} 
				});
			}
			catch (IllegalArgumentException e)
			{
				// Player creation failed, so the player is released and cleared, and a later tap
				// can try again.
				mVideoPlayer.release();
				mVideoPlayer = null;
				e.printStackTrace();
			}
			catch (IllegalStateException e)
			{
				// Same cleanup as above, for a player in the wrong state.
				mVideoPlayer.release();
				mVideoPlayer = null;
				e.printStackTrace();
			}
			catch (IOException e)
			{
				mVideoPlayer.release();
				mVideoPlayer = null;
				// For a downloaded lesson, the missing file is shown in a short toast and reported
				// through recordToUM under LESSON_RESOURCE_ERROR. The unit and page indexes are
				// converted to 1-based, so lesson index 0 and section index 2 are reported as unit
				// 1, page 3. Otherwise a long toast with the no-resource text is shown.
				if(mLesson.isDownload()){
					Toast.makeText(mContext, mContext.getResources().getString(R.string.course_resource_error_remind), Toast.LENGTH_SHORT).show();
					String msg=String.format("%s 第%d单元 第%d页 资源名称:%s", mStoreCourse.getTitle(),mLesson.getIndex()+1,mLessonSection.getIndex()+1,lessonLEIVideoItem.getVideo());
					LEIApplication.getInstance().recordToUM("LESSON_RESOURCE_ERROR", msg);
				}else{
					Toast.makeText(mContext, mContext.getResources().getString(R.string.no_resource_remind),Toast.LENGTH_LONG).show();
				}
				e.printStackTrace();
			}
			finally
			{
				try
				{
					// fis stays null when the FileInputStream constructor itself throws, so the
					// check avoids closing a stream that was never opened.
					if (fis != null)
						fis.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	public boolean isVideoPlaying()
	{
		// A stopped player that is still waiting for its fade to end counts as not playing.
		return ((this.mVideoPlayer != null) ? this.mVideoPlayer.isPlaying() : false);
	}

	/**
	 * Stops the player and, unless switching, fades the cover in over 500 ms while the fullscreen
	 * button fades out. When the fade ends, it releases the player, reports that playback finished
	 * and calls startVideoPlaying, which builds a new player that seeks to mVideoPlayerPosition.
	 * When switching, the player is only stopped and kept.
	 */
	private void onResumeStopVideoPlaying()
	{
		if (this.mVideoPlayer != null)
		{
			if (this.mVideoPlayer.isPlaying() == true)
			{
				this.mVideoPlayer.stop();
			}
			if (mVideoPlayerSwitching == false)
			{
				mVideoImageButton.setVisibility(View.VISIBLE);
			    Animation videoImageButtonAnimation = AnimationUtils.loadAnimation(this.mContext, android.R.anim.fade_in);
			    videoImageButtonAnimation.setDuration(500);
			    videoImageButtonAnimation.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) 
					{
						mVideoPlayer.release();
						mVideoPlayer = null;
						mVideoSurfaceView.setVisibility(View.INVISIBLE);
						if (mCallback != null)
							mCallback.onCourseLearnPageLEIVideoItemViewPlayFinished(CourseLearnPageLEIVideoItemView.this);
						startVideoPlaying();
					}
				});
			    mVideoImageButton.startAnimation(videoImageButtonAnimation);
			    mFullscreenPlayButton.setVisibility(View.GONE);
		        Animation fullscreenAnimation = AnimationUtils.loadAnimation(this.mContext, android.R.anim.fade_out);
		        fullscreenAnimation.setDuration(500);
		        mFullscreenPlayButton.startAnimation(fullscreenAnimation);
			}
		}
	}
	
	/**
	 * Stops the player; in normal mode it shows the cover again and defers release until the 500
	 * ms fade-in ends. Until then mVideoPlayer stays non-null, so a tap on the cover does not
	 * start a second player. In switching mode, it releases at once with no animation and clears
	 * the flag. Nothing happens when no player exists.
	 */
	public void stopVideoPlaying()
	{
		if (this.mVideoPlayer != null)
		{
			if (this.mVideoPlayer.isPlaying() == true)
			{
				this.mVideoPlayer.stop();
			}
			if (mVideoPlayerSwitching == false)
			{
				mVideoImageButton.setVisibility(View.VISIBLE);
			    Animation videoImageButtonAnimation = AnimationUtils.loadAnimation(this.mContext, android.R.anim.fade_in);
			    videoImageButtonAnimation.setDuration(500);
			    videoImageButtonAnimation.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) 
					{
						// Null checks here cover the case where the player was already released
						// before the fade finished.
						if(mVideoPlayer!=null)
							mVideoPlayer.release();
						mVideoPlayer = null;
						if(mVideoSurfaceView!=null)
							mVideoSurfaceView.setVisibility(View.INVISIBLE);
						if (mCallback != null)
							mCallback.onCourseLearnPageLEIVideoItemViewPlayFinished(CourseLearnPageLEIVideoItemView.this);
					}
				});
			    mVideoImageButton.startAnimation(videoImageButtonAnimation);
			    mFullscreenPlayButton.setVisibility(View.GONE);
		        Animation fullscreenAnimation = AnimationUtils.loadAnimation(this.mContext, android.R.anim.fade_out);
		        fullscreenAnimation.setDuration(500);
		        mFullscreenPlayButton.startAnimation(fullscreenAnimation);
			}
			else
			{
	    	    this.mVideoPlayer.release();
				this.mVideoPlayer = null;
				mVideoSurfaceView.setVisibility(View.INVISIBLE);
				mVideoPlayerSwitching = false;
			}
		}
	}

	/**
	 * Implemented by the page that hosts this view. The play-requested position is in
	 * milliseconds, as returned by MediaPlayer.getCurrentPosition. The finished event comes only
	 * after the player has been released.
	 */
	public interface CourseLearnPageLEIVideoItemViewCallback
	{
		public void onCourseLearnPageLEIVideoItemViewPlayStarted(CourseLearnPageLEIVideoItemView view);
		public void onCourseLearnPageLEIVideoItemViewPlayFinished(CourseLearnPageLEIVideoItemView view);
		public void onCourseLearnPageLEIVideoItemViewTranscriptClicked(CourseLearnPageLEIVideoItemView view);
		public void onCourseLearnPageLEIVideoItemViewPlayRequested(CourseLearnPageLEIVideoItemView view,int position);
	}

	/**
	 * A position of 0 or more restarts playback in switching mode, so the prepare listener seeks
	 * there without the cover animations. A negative value, such as -1, only restores the idle
	 * look: the cover fades in over 300 ms and the fullscreen button fades out over 500 ms.
	 */
	public void resumeVideoPlaying(int position)
	{
		this.mVideoPlayerPosition = position;
		if (this.mVideoPlayerPosition >= 0)
		{
			mVideoPlayerSwitching = true;
			startVideoPlaying();
		}
		else
		{
			mVideoImageButton.setVisibility(View.VISIBLE);
		    Animation videoImageButtonAnimation = AnimationUtils.loadAnimation(this.mContext, android.R.anim.fade_in);
		    videoImageButtonAnimation.setDuration(300);
		    mVideoImageButton.startAnimation(videoImageButtonAnimation);
		    mFullscreenPlayButton.setVisibility(View.GONE);
	        Animation fullscreenAnimation = AnimationUtils.loadAnimation(this.mContext, android.R.anim.fade_out);
	        fullscreenAnimation.setDuration(500);
	        mFullscreenPlayButton.startAnimation(fullscreenAnimation);
		}
	}

	/**
	 * The callback may be null; every call site checks for null before calling it.
	 */
	public void setCourseLearnPageLEIVideoItemViewCallback(CourseLearnPageLEIVideoItemViewCallback callback)
	{
		this.mCallback = callback;
	}
}
