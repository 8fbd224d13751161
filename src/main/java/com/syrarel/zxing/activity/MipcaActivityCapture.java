/*
 * Links the camera preview to a decode loop that handles one frame at a time. openCamera starts
 * the preview and requests a frame, and onPreviewFrame passes its bytes to the decode thread. That
 * thread runs the QR reader and posts success or failure to the main-thread handler, which either
 * requests the next frame or calls handleDecode. Whichever of onResume and surfaceCreated runs
 * second opens the camera, since both the surface and the decode thread must exist first. onPause
 * releases the camera and stops the thread.
 */
package com.syrarel.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.syrarel.leiapp.R;
import com.syrarel.zxing.receiver.ZxingResultReceiver;

/**
 * QR scanner. Camera preview frames are decoded one at a time on a decode thread; a frame without
 * a code asks for the next one. A course page code ("courseID:<id>;pageID:<id>", alone or at the
 * end of a URL) beeps, goes to ZxingResultReceiver as ACTION_COURSELEARN with the code in "msg",
 * and closes the scanner; any other code is reported and scanning goes on.
 */
public class MipcaActivityCapture extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	/**
	 * Marker looked for in the decoded text; everything from its first occurrence onward is sent
	 * as the code.
	 */
	private static final String COURSE_CODE = "courseID:";
	private SurfaceHolder mHolder;
	private boolean mHasSurface;
	private Camera mCamera;
	private HandlerThread mDecodeThread;
	private Handler mDecodeHandler;
	/**
	 * Used only on the decode thread and reset after every attempt.
	 */
	private QRCodeReader mReader = new QRCodeReader();

	/**
	 * Created on the main thread, so handleDecode, its toasts and finish run on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == R.id.decode_succeeded) {
				handleDecode((String) msg.obj);
			} else if (msg.what == R.id.decode_failed) {
				requestFrame();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		mHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		mHolder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A fresh thread is made on each resume because onPause quits the previous one.
		mDecodeThread = new HandlerThread("decode");
		mDecodeThread.start();
		mDecodeHandler = new Handler(mDecodeThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == R.id.decode)
					decode((byte[]) msg.obj, msg.arg1, msg.arg2);
			}
		};
		if (mHasSurface)
			openCamera();
	}

	@Override
	protected void onPause() {
		if (mCamera != null) {
			// Clears the pending one-shot callback before release so that no frame is delivered
			// for a released camera.
			mCamera.setOneShotPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		// quit discards decode messages still queued on the thread.
		mDecodeThread.quit();
		// Results already posted are dropped so that none of them acts after the pause.
		mHandler.removeMessages(R.id.decode_succeeded);
		mHandler.removeMessages(R.id.decode_failed);
		super.onPause();
	}

	private void openCamera() {
		try {
			mCamera = Camera.open();
			mCamera.setPreviewDisplay(mHolder);
			// Rotates only the displayed preview for portrait; the frame bytes passed to
			// onPreviewFrame keep the sensor orientation.
			mCamera.setDisplayOrientation(90);
			mCamera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
			// On any failure the scanner shows a toast and closes.
			Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		requestFrame();
	}

	private void requestFrame() {
		if (mCamera != null)
			mCamera.setOneShotPreviewCallback(this);
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Width and height go with the data in arg1 and arg2.
		Camera.Size size = camera.getParameters().getPreviewSize();
		mDecodeHandler.obtainMessage(R.id.decode, size.width, size.height, data).sendToTarget();
	}

	/**
	 * Preview frames are NV21: the first width*height bytes are the luminance the reader needs.
	 */
	private void decode(byte[] data, int width, int height) {
		try {
			String text = mReader.decode(new BinaryBitmap(new HybridBinarizer(
					new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false)))).getText();
			mHandler.obtainMessage(R.id.decode_succeeded, text).sendToTarget();
		} catch (ReaderException e) {
			// No code was found; the main thread will request the next frame.
			mHandler.sendEmptyMessage(R.id.decode_failed);
		} finally {
			mReader.reset();
		}
	}

	private void handleDecode(String text) {
		// Only the courseID: marker is checked; for "abc/courseID:12;pageID:3",
		// "courseID:12;pageID:3" is sent.
		int start = text.indexOf(COURSE_CODE);
		if (start < 0) {
			Toast.makeText(this, "无法识别的二维码：" + text, Toast.LENGTH_SHORT).show();
			requestFrame();
			return;
		}
		// create returns null when the sound cannot be prepared; otherwise the player is released
		// when playback completes.
		MediaPlayer beep = MediaPlayer.create(this, R.raw.beep);
		if (beep != null) {
			beep.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			beep.start();
		}
		Intent intent = new Intent(ZxingResultReceiver.ACTION_COURSELEARN);
		intent.setClass(this, ZxingResultReceiver.class);
		intent.putExtra("msg", text.substring(start));
		sendBroadcast(intent);
		finish();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!mHasSurface) {
			mHasSurface = true;
			// Opens only when onResume has already started the decode thread and the camera is not
			// yet open, so the two paths do not both open it.
			if (mCamera == null && mDecodeThread != null && mDecodeThread.isAlive())
				openCamera();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// With the flag cleared, the next onResume waits for surfaceCreated before opening the
		// camera.
		mHasSurface = false;
	}
}
