/*
 * Lets the user submit a work file, either by recording a video with the device camera or by
 * picking a file through an explorer activity. onClick drives the flow: the start layout calls
 * preview() to open a camera, the start/stop button alternates between startRecord and stopRecord
 * through mClickAndStop, the switch button moves to the next camera id, and the upload button
 * shows a thumbnail of the result. The SurfaceHolder callbacks attach the open camera to the
 * preview surface. onPause releases the camera, and onResume reopens it only once a preview size
 * exists. mFile carries the one path shared by recording, playback, thumbnail and file-choice
 * code.
 */
package com.syrarel.leiapp.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.R;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.test.TestRecorder;
import com.syrarel.leiapp.util.ApplicationUtil;
import com.syrarel.leiapp.util.ChangeCamera;
import com.syrarel.leiapp.view.GenericHeaderView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class RecordVideoActivity extends Activity implements
		SurfaceHolder.Callback, View.OnClickListener {
	/**
	 * Request code for the explorer launched from fromPhoneLayout; onActivityResult ignores
	 * results carrying any other code.
	 */
	private static final int REQUEST_EX = 1;
	private MediaRecorder mMediaRecorder;
	private SurfaceHolder mHolder;
	/**
	 * Absolute path of the current work file, set by createFilePath when recording starts or from
	 * a chosen file's Uri in onActivityResult.
	 */
	private String mFile;
	/**
	 * 0 means the next start/stop press starts recording, 1 means it stops; startRecord sets 1
	 * only after start() succeeds, and onError, re-record and the back key reset it to 0.
	 */
	private int mClickAndStop = 0;
	private boolean mIsRecording = false;
	/**
	 * Static and never assigned in this class; null is handled like "video" in onCreate and
	 * chooseFileFinish.
	 */
	private static String mFileType;
	private SurfaceView mSurfaceView;
	private ProgressBar mMainProgressBar;
	private RelativeLayout mMainProgressBarLayout;
	private GenericHeaderView mHeaderView;
	private Camera mCamera;
	private EditText mWorkDesc;
	private RelativeLayout mNoSubmitWorkLayout, mStartRecordLayout0,
			mStartRecordLayout1, mSubmitedFileLayout, mfromPhoneLayout,
			mVideoViewLayout, mDocViewLayout;
	private ImageView mImageView, mDocImageView, mSwitch;
	private TextView mDocName;
	private LinearLayout mUploadRecordLayout;
	private Button mStartStopButton;
	private Button mUploadButton, mReRecordButton;
	private int index;
	/**
	 * Last back-facing camera id found by preview(); 0 until that scan runs.
	 */
	private int mDefaultCameraId;
	/**
	 * Id of the camera in use; id 1 gets a preview size aimed at 176x144 and a 270 degree
	 * orientation hint, every other id gets mPreviewSize and 90.
	 */
	private int mCameraCurrentlyLocked;
	/**
	 * Chosen in getPreviewSize; being non-null also tells onResume that a camera was opened
	 * before.
	 */
	private Camera.Size mPreviewSize;
	private List<Camera.Size> mSupportedPreviewSizes;
	/**
	 * Set in preview() and used as the modulus when switching, so switching needs preview() to
	 * have run first.
	 */
	private int numberOfCameras;
	private static final String TAG = "CameraPreview";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.submit_video_work);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// -1 when the launching intent carries no "index" extra.
		index = getIntent().getIntExtra("index", -1);
		init();
		mHeaderView = (GenericHeaderView) findViewById(R.id.genericHeaderView1);
		// "documents" also hides the recording entry, leaving only the pick-from-phone path.
		if (mFileType == null) {
			mHeaderView.setTitle("提交视频作业");
		} else if (mFileType.equals("documents")) {
			mStartRecordLayout0.setVisibility(View.GONE);
			mHeaderView.setTitle("提交普通作业");
		} else if (mFileType.equals("video")) {
			mHeaderView.setTitle("提交视频作业");
		}

		mSurfaceView = (SurfaceView) findViewById(R.id.surfaceView);
		mHolder = mSurfaceView.getHolder();
		mHolder.addCallback(this);
		// Push-buffer surfaces are what the legacy camera preview needs on old releases; newer
		// releases set this type themselves.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mHeaderView.showBackButton();
	}

	/**
	 * Builds <space dir>/work_recorder/<userId>/<yyyyMMddHHmmss>_<userId>.mp4, creating the folder
	 * when absent, so two recordings by one user within the same second get the same name.
	 */
	private String createFilePath() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String fileName = sdf.format(new Date()) + "_"
				+ ManagerFactory.managerFactory().accountManager().getUserId();
		String local_file = ApplicationUtil.getSpaceDirectory(this)
				+ "/work_recorder/"
				+ ManagerFactory.managerFactory().accountManager().getUserId()
				+ "/";
		File f = new File(local_file);
		if (!f.exists()) {
			f.mkdirs();
		}
		return local_file + fileName + ".mp4";
	}

	/**
	 * Looks up the views; the video layout opens playback, and every other clickable control
	 * routes to this activity's onClick.
	 */
	private void init() {

		mNoSubmitWorkLayout = (RelativeLayout) findViewById(R.id.no_submited_work_layout);
		mStartRecordLayout0 = (RelativeLayout) findViewById(R.id.start_Record_Layout_0);
		mfromPhoneLayout = (RelativeLayout) findViewById(R.id.fromPhoneLayout);
		mStartRecordLayout1 = (RelativeLayout) findViewById(R.id.start_Record_Layout_1);
		mUploadRecordLayout = (LinearLayout) findViewById(R.id.upload_record_layout);
		mMainProgressBarLayout = (RelativeLayout) findViewById(R.id.main_progress_bar_layout);
		mSubmitedFileLayout = (RelativeLayout) findViewById(R.id.submited_file_layout);
		mVideoViewLayout = (RelativeLayout)findViewById(R.id.videoViewLayout);
		mDocViewLayout = (RelativeLayout)findViewById(R.id.docviewlayout);
		mUploadButton = (Button) findViewById(R.id.upload_button);
		mReRecordButton = (Button) findViewById(R.id.re_record_button);
		mStartStopButton = (Button) findViewById(R.id.start_stop_button);
		mSwitch = (ImageView)findViewById(R.id.bt_switch);
		mMainProgressBar = (ProgressBar) findViewById(R.id.main_progress_bar);
		mWorkDesc = (EditText) findViewById(R.id.work_desc_edittext);
		mImageView = (ImageView) findViewById(R.id.imageView);
		mDocImageView = (ImageView)findViewById(R.id.docimageview);
		mVideoViewLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				playVideo();
			}
		});
		mDocName = (TextView)findViewById(R.id.docname);
		
		mUploadButton.setOnClickListener(this);
		mReRecordButton.setOnClickListener(this);
		mStartRecordLayout0.setOnClickListener(this);
		mfromPhoneLayout.setOnClickListener(this);
		mStartStopButton.setOnClickListener(this);
		mSwitch.setOnClickListener(this);
	}

	/**
	 * Opens the default camera only if TestRecorder allows it, otherwise sends the user to the
	 * app's details screen and returns null. Camera.open() with no id can also return null, which
	 * leaves the result null as well.
	 */
	private Camera.Size getPreviewSize(){
		Camera.Size mSize = null;
		if(TestRecorder.allowOpenCamera()){
			mCamera = Camera.open();
	        // Runs before preview() scans the cameras, so on the first call this stores the
	        // initial value 0.
	        mCameraCurrentlyLocked = mDefaultCameraId;
	        setCamera(mCamera);
	        if(mCamera != null){
	        	Camera.Parameters myParam = mCamera.getParameters();
	        	List<Camera.Size> previewSizes = myParam.getSupportedPreviewSizes();
	 			Camera.Size mPreviewSize = previewSizes.get(0);
	 			// Targets the first listed size with its height and width passed in swapped order.
	 			mSize = ChangeCamera.getOptimalPreviewSize(previewSizes,mPreviewSize.height,mPreviewSize.width);
	            
	        }
		}else{
			LEIApplication.getInstance().showInstalledAppDetailsForCamera(RecordVideoActivity.this);
		}
		return mSize;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	protected void onResume() {
		super.onResume();
		// Opens the camera again if onPause() released it after a preview was set up.
		if (mCamera == null && mPreviewSize != null) {
			// Camera.open(int) exists only from API 9; older releases can open just the default
			// camera.
			if (Build.VERSION.SDK_INT >= 9) {
				setCamera(Camera.open(mCameraCurrentlyLocked));
			} else {
				setCamera(Camera.open());
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees a recorder left over when the activity ends mid-recording.
		if (mMediaRecorder != null) {
			mMediaRecorder.release();
			mMediaRecorder = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Releasing here frees the camera for other apps; the null then lets onResume see that it
		// must reopen.
		if(mCamera != null){
			mCamera.release();
			mCamera  = null;
		}
	}

	/**
	 * Caches the supported preview sizes; a null camera keeps the previous list.
	 */
	public void setCamera(Camera camera) {
        mCamera = camera;
        if(mCamera != null){
        	mSupportedPreviewSizes = mCamera.getParameters().getSupportedPreviewSizes();
        }
    }

	/**
	 * Attaches the new camera to the surface and sets its preview size. The camera must not be
	 * null, and for ids other than 1 mPreviewSize must already be set.
	 */
	public void switchCamera(Camera camera) {
		setCamera(camera);
		try {
			camera.setPreviewDisplay(mHolder);
		} catch (IOException exception) {
			Log.e(TAG,"IOException caused by setPreviewDisplay()", exception);
		}
		Camera.Parameters parameters = camera.getParameters();
		Camera.Size mSize1 = ChangeCamera.getOptimalPreviewSize(parameters.getSupportedPreviewSizes(),176,144);
		if(mCameraCurrentlyLocked ==1){
			parameters.setPreviewSize(mSize1.width, mSize1.height);
		}else{
			parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
		}
		camera.setParameters(parameters);
	}

	/**
	 * Hands mFile to VideoPlayActivity as the "filePath" extra.
	 */
	public void playVideo() {
		Intent intent = new Intent(this, VideoPlayActivity.class);
		Bundle mBundle = new Bundle();
		mBundle.putString("filePath", mFile);
		intent.putExtras(mBundle);
		startActivity(intent);
	}

	@TargetApi(Build.VERSION_CODES.FROYO)
	private Bitmap getVideoThumbnail(String videoPath, int width, int height,
			int kind) {
		// Takes one frame of the given kind, then scales and crops it to width x height;
		// OPTIONS_RECYCLE_INPUT frees the intermediate bitmap.
		Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, kind);

		bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,
				ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		return bitmap;
	}
	
	/**
	 * Opens a camera through getPreviewSize, then scans all cameras, keeping the highest-numbered
	 * back-facing id and the total count. Returns false, leaving the UI untouched, when no preview
	 * size was found.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public boolean preview() {
		boolean mFlag = false;
		mPreviewSize = getPreviewSize();
		if (mPreviewSize != null) {
			numberOfCameras = Camera.getNumberOfCameras();
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			for (int i = 0; i < numberOfCameras; i++) {
				Camera.getCameraInfo(i, cameraInfo);
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
					mDefaultCameraId = i;
				}

			}
			mFlag = true;
		}
		return mFlag;

	}

	@Override
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void onClick(View v) {
		int mId = v.getId();
		switch (mId) {
		// The recording controls appear only when a camera was opened.
		case R.id.start_Record_Layout_0:
			if (preview()) {
				mNoSubmitWorkLayout.setVisibility(View.GONE);
				mHeaderView.setVisibility(View.GONE);
				mStartRecordLayout1.setVisibility(View.VISIBLE);
				mStartStopButton.setText("开始录制");
				mSwitch.setVisibility(View.VISIBLE);
				mSwitch.setClickable(true);
			}
			break;

		case R.id.fromPhoneLayout:
			
			// Opens the explorer at /sdcard for any MIME type; the chosen file comes back through
			// onActivityResult.
			Intent intent = new Intent(this, ExDialog.class);
			intent.putExtra("explorer_title", "文件管理器");
			Uri local = Uri.fromFile(new File("/sdcard"));
			intent.setDataAndType(local, "*/*");
			this.startActivityForResult(intent, REQUEST_EX);
			break;
		case R.id.start_stop_button:
			// After a stop, the start/stop button is replaced by the upload and re-record choice.
			if (mClickAndStop == 0) {
				startRecord();
			} else {
				stopRecord();
				mStartStopButton.setVisibility(View.GONE);
				mUploadRecordLayout.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.bt_switch:
			
			// The current camera is released before the next is opened, because a camera can be
			// held by only one client at a time.
			if (mCamera != null) {
				mCamera.stopPreview();
				mCamera.release();
				mCamera = null;
			}

			if (Build.VERSION.SDK_INT >= 9) {
				// Cycles through the ids: with two cameras 0 becomes 1 and 1 becomes 0.
				mCamera = Camera.open((mCameraCurrentlyLocked + 1)%numberOfCameras);
			}
			mCameraCurrentlyLocked = (mCameraCurrentlyLocked + 1)%numberOfCameras;
			Log.d(TAG, "====current camera====" + mCameraCurrentlyLocked);
			switchCamera(mCamera);
			// Preview orientation setting exists only from API 8.
			if (Build.VERSION.SDK_INT >= 8) {
				mCamera.setDisplayOrientation(ChangeCamera.getPreviewDegree(this));
			}
			mCamera.startPreview();
			
			break;
		case R.id.upload_button:
			// Hiding and re-showing the surface view makes it recreate its surface, so the holder
			// callbacks run again.
			mSurfaceView.setVisibility(View.GONE);
			mSurfaceView.setVisibility(View.VISIBLE);
			mCamera.stopPreview();
			mUploadRecordLayout.setVisibility(View.GONE);
			mStartRecordLayout1.setVisibility(View.GONE);
			mSubmitedFileLayout.setVisibility(View.VISIBLE);
			mHeaderView.setVisibility(View.VISIBLE);
			setThumbnail();

			break;
		// Restores the recording controls and resets mClickAndStop, so the next press records into
		// a new file.
		case R.id.re_record_button:
			mUploadRecordLayout.setVisibility(View.GONE);
			mStartRecordLayout1.setVisibility(View.VISIBLE);
			mSurfaceView.setVisibility(View.GONE);
			mSurfaceView.setVisibility(View.VISIBLE);
			mStartStopButton.setVisibility(View.VISIBLE);
			mStartStopButton.setEnabled(true);
			mStartStopButton.setText("开始录制");
			mSwitch.setVisibility(View.VISIBLE);
			mSwitch.setClickable(true);
			mClickAndStop = 0;

			break;
		default:
			break;
		}
	}

	/**
	 * Scales to the full screen width and a third of its height, e.g. 1080x1920 gives a 1080x640
	 * thumbnail.
	 */
	public void setThumbnail() {
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels;
		int height = metric.heightPixels;
		mImageView.setImageBitmap(getVideoThumbnail(mFile, width, height / 3,
				MediaStore.Images.Thumbnails.MICRO_KIND));
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_EX) {
			Uri uri = data.getData();
			mFile = uri.toString().substring("file:///".length(),
					uri.toString().length());
			mFile = Uri.decode(mFile);
			chooseFileFinish(); 
			setThumbnail();
		}
	}
	
	/**
	 * Shows the video view or the document view depending on mFileType, then labels the chosen
	 * file's name.
	 */
	public void chooseFileFinish(){
		mNoSubmitWorkLayout.setVisibility(View.GONE);	
		if(mFileType == null || "video".equals(mFileType)){
			mSubmitedFileLayout.setVisibility(View.VISIBLE);
			mVideoViewLayout.setVisibility(View.VISIBLE);
			mDocViewLayout.setVisibility(View.GONE);
		}	
		if("documents".equals(mFileType)){
			mSubmitedFileLayout.setVisibility(View.VISIBLE);
			mVideoViewLayout.setVisibility(View.GONE);
			mDocViewLayout.setVisibility(View.VISIBLE);
		}
		// The substring keeps the last "/" and the replace drops it, e.g. "sdcard/x/a.mp4" gives
		// the label plus "a.mp4". A path with no "/" makes lastIndexOf return -1, and substring
		// then throws.
		String docSign = ("已上传: ").concat(mFile.substring(mFile.lastIndexOf("/"),
				mFile.length()));
		docSign = docSign.replace("/", "");
		mDocName.setText(docSign);
	}
	
	/**
	 * Follows the MediaRecorder state order: the camera is unlocked and attached, then the
	 * sources, the output format, the encoders and sizes, the file and preview surface, then
	 * prepare and start. Setting these out of order makes the recorder throw.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void startRecord() {

		try {
			// Guards against starting a second recorder while one is running.
			if (mClickAndStop == 0) {
				mMediaRecorder = new MediaRecorder();// 创建mediarecorder对象
				if (Build.VERSION.SDK_INT >= 8) {
					mCamera.setDisplayOrientation(90);
				}
				
				// The camera must be unlocked before the recorder can use it; stopRecord, onError
				// and the catch block lock it again.
				mCamera.unlock();
				mMediaRecorder.setCamera(mCamera);
				// 设置录制视频源为Camera(相机)
				mMediaRecorder.reset();
				mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				mMediaRecorder
						.setVideoSource(MediaRecorder.VideoSource.CAMERA);
				// Orientation hints exist only from API 9; the hint is stored in the MP4 so
				// players can rotate the video.
				if (Build.VERSION.SDK_INT >= 9) {
					if(mCameraCurrentlyLocked ==1){
						mMediaRecorder.setOrientationHint(270);
					}else{
						mMediaRecorder.setOrientationHint(90);
					}
				}
				mMediaRecorder
						.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				// 设置视频的输出格式为mp4

				mMediaRecorder.setVideoSize(320, 240);
				// Records 320x240 video at 10 frames per second.
				mMediaRecorder.setVideoFrameRate(10);
				// 设置帧率
				mMediaRecorder
						.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
				// 设置视频的编码为H264
				mMediaRecorder
						.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
				// 设置音频的编码为AAC
				mMediaRecorder.setMaxDuration(1000000);

				// Every recording gets a fresh path, which becomes mFile for playback and the
				// thumbnail.
				mFile = createFilePath();
				mMediaRecorder.setOutputFile(mFile);
				mMediaRecorder.setPreviewDisplay(mSurfaceView.getHolder()
						.getSurface());
				mMediaRecorder
						.setOnErrorListener(new MediaRecorder.OnErrorListener() {
							@Override
							public void onError(MediaRecorder mr, int what,
									int extra) {
								// Releases the failed recorder and relocks the camera, and resets
								// the flags so the next press tries to record again.
								mMediaRecorder.reset();
								mMediaRecorder.release();
								mMediaRecorder = null;
								mCamera.lock();
								mIsRecording = false;
								mStartStopButton.setEnabled(true);
								mClickAndStop = 0;
								Toast.makeText(RecordVideoActivity.this,
										"录制出错", Toast.LENGTH_SHORT).show();
							}
						});
				// Any exception from here on releases the recorder and shows a message. mClickAndStop then stays 0, so the
				// next press tries to record again.
				mMediaRecorder.prepare();
				mMediaRecorder.start();
				// Hidden while recording, since switching releases the camera the recorder is
				// using.
				mSwitch.setClickable(false);
				mSwitch.setVisibility(View.GONE);
				mIsRecording = true;

				Toast.makeText(RecordVideoActivity.this, "开始录像",
						Toast.LENGTH_SHORT).show();
				mStartStopButton.setText("停止");
				mClickAndStop = 1;
			}

		} catch (Exception e) {
			e.printStackTrace();
			if (mMediaRecorder != null) {
				mMediaRecorder.release();
				mMediaRecorder = null;
			}
			if (mCamera != null) {
				mCamera.lock();
			}
			Toast.makeText(RecordVideoActivity.this, "录制出错",
					Toast.LENGTH_SHORT).show();
		}

	}

	public void stopRecord() {

		// Acts only after a successful start; a second call does nothing, because the flags were
		// cleared.
		if (mClickAndStop == 1 && mIsRecording) {

			try {
				// stop() throws a RuntimeException when no valid data was recorded, for example
				// right after start; catching it lets the release below still run.
				mMediaRecorder.stop();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			mMediaRecorder.reset();
			mMediaRecorder.release();
			mMediaRecorder = null;
			// Relocking returns the camera to this activity after the recorder gave it up.
			mCamera.lock();
			mCamera.stopPreview();
			mIsRecording = false;
		}

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		try {
			// Any exception here is only logged, including the one raised when no camera has been
			// opened yet.
			Camera.Parameters parameters = mCamera.getParameters();
			Camera.Size size = mPreviewSize;
			// Camera 1 gets the size aimed at 176x144, other ids reuse the size picked for the
			// default camera.
			if (mCameraCurrentlyLocked == 1) {
				size = ChangeCamera.getOptimalPreviewSize(parameters.getSupportedPreviewSizes(), 176, 144);
			}
			parameters.setPreviewSize(size.width, size.height);
			mCamera.setParameters(parameters);
			mCamera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@TargetApi(Build.VERSION_CODES.FROYO)
	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		try {
			// With no open camera, nothing is attached; surfaceChanged then fails and only logs.
			if (mCamera != null) {
				mCamera.setPreviewDisplay(holder);
				if (Build.VERSION.SDK_INT >= 8) {
					mCamera.setDisplayOrientation(ChangeCamera.getPreviewDegree(this));
				}
			}
		} catch (IOException exception) {
			Log.e(TAG, "IOException caused by setPreviewDisplay()", exception);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null) {
			// Only stops the preview; releasing the camera is left to onPause.
			mCamera.stopPreview();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// On the start screen, back behaves as usual and closes the activity.
			if (mStartRecordLayout0.isShown()) {
				return super.onKeyDown(keyCode, event);
			}
			if (mfromPhoneLayout.isShown()) {
				return super.onKeyDown(keyCode, event);
			}

			// Skipping the default back handling keeps the activity open; any running recording is
			// stopped and the start screen returns.
			if (mStartStopButton.isShown()) {
				stopRecord();
				backToRecord();
				mClickAndStop = 0;
				return false;
			}
			// From the upload/re-record choice, back discards that choice and returns to the start
			// screen.
			if (mUploadRecordLayout.isShown()) {
				mStartStopButton.setVisibility(View.VISIBLE);
				mSwitch.setVisibility(View.VISIBLE);
				mUploadRecordLayout.setVisibility(View.GONE);
				backToRecord();
				mClickAndStop = 0;
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns to the start screen; "documents" mode hides the recording entry again, matching
	 * onCreate.
	 */
	public void backToRecord() {
		mSurfaceView.setVisibility(View.GONE);
		mSurfaceView.setVisibility(View.VISIBLE);
		mStartRecordLayout1.setVisibility(View.GONE);
		mNoSubmitWorkLayout.setVisibility(View.VISIBLE);
		mStartRecordLayout0.setVisibility(View.VISIBLE);
		mHeaderView.setVisibility(View.VISIBLE);
		if("documents".equals(mFileType)){
			mStartRecordLayout0.setVisibility(View.GONE);
		}
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private boolean submit2Server(String file, String content) {
		ManagerFactory.managerFactory().accountManager();

		if (Build.VERSION.SDK_INT >= 9) {
			// permitAll turns off every StrictMode thread-policy check for the calling thread.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		return false;
	}

	/**
	 * The argument chooses animation: true fades in only when the layout is INVISIBLE, while false
	 * shows it at once.
	 */
	private void showProgressView(boolean show) {
		if (show) {
			mMainProgressBarLayout.clearAnimation();
			if (mMainProgressBarLayout.getVisibility() == View.INVISIBLE) {
				Animation animationOpen = AnimationUtils.loadAnimation(this,
						android.R.anim.fade_in);
				animationOpen
						.setAnimationListener(new ProgressViewAnimationListener(
								true));
				mMainProgressBarLayout.startAnimation(animationOpen);
			}
		} else {
			if (mMainProgressBarLayout.getVisibility() == View.INVISIBLE) {
				mMainProgressBarLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The argument chooses animation: true fades out only when the layout is VISIBLE, while false
	 * hides it at once.
	 */
	private void hideProgressView(boolean show) {
		if (show) {
			mMainProgressBarLayout.clearAnimation();
			if (mMainProgressBarLayout.getVisibility() == View.VISIBLE) {
				Animation animationClose = AnimationUtils.loadAnimation(this,
						android.R.anim.fade_out);
				animationClose
						.setAnimationListener(new ProgressViewAnimationListener(
								false));
				mMainProgressBarLayout.startAnimation(animationClose);
			}
		} else {
			if (mMainProgressBarLayout.getVisibility() == View.VISIBLE) {
				mMainProgressBarLayout.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Makes the views visible when a fade-in starts and invisible when a fade-out ends, so they
	 * are visible for the whole animation.
	 */
	private class ProgressViewAnimationListener implements
			Animation.AnimationListener {

		boolean mIsShow;

		ProgressViewAnimationListener(boolean isShow) {
			mIsShow = isShow;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (!mIsShow) {
				mMainProgressBar.setVisibility(View.INVISIBLE);
				mMainProgressBarLayout.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {
			if (mIsShow) {
				mMainProgressBar.setVisibility(View.VISIBLE);
				mMainProgressBarLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * A click handler with an empty body; FromPhonePathListener inherits it unchanged.
	 */
	class SubmitWorkListener implements android.view.View.OnClickListener {

		SubmitWorkListener() {

		}

		@Override
		public void onClick(View v) {

		}

	}

	class FromPhonePathListener extends SubmitWorkListener {

		FromPhonePathListener() {

		}

	}
}
