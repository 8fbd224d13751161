package com.syrarel.mp3decode;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records mono 16-bit audio from the microphone on a worker thread and writes it as MP3 with the
 * jump3r encoder (a Java port of LAME). The handler hears 1 when recording starts, 5 with the
 * volume (0 to 100) in arg1 for each block read, 2 when the file is complete, -1 when the file
 * cannot be written (followed by 2), and -3 or -4 when the microphone cannot be opened or
 * delivers nothing (no file is kept then).
 */
public class MP3Recorder {

	private static final int MSG_REC_STARTED = 1;
	private static final int MSG_REC_STOPPED = 2;
	private static final int MSG_VOLUME = 5;
	private static final int MSG_ERROR_WRITE = -1;
	private static final int MSG_ERROR_OPEN = -3;
	private static final int MSG_ERROR_READ = -4;

	private static final int BIT_RATE = 32;

	private String mFilePath;
	private int mSampleRate;
	private Handler mHandler;
	private volatile boolean mRecording;
	private volatile Thread mThread;

	public boolean isWorking;

	/**
	 * For encodeFile only: the PCM the speech evaluator saves is 16 kHz mono.
	 */
	public MP3Recorder() {
		this(null, 16000);
	}

	public MP3Recorder(String filePath, int sampleRate) {
		mFilePath = filePath;
		mSampleRate = sampleRate;
	}

	public void setHandle(Handler handler) {
		mHandler = handler;
	}

	public boolean isRecording() {
		return mRecording;
	}

	public synchronized void start() {
		if (mRecording) {
			return;
		}
		mRecording = true;
		isWorking = true;
		final Thread previous = mThread;
		mThread = new Thread() {
			@Override
			public void run() {
				int end = MSG_ERROR_OPEN;
				try {
					if (previous != null) {
						previous.join();
					}
					end = record();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				synchronized (MP3Recorder.this) {
					if (mThread == this) {
						mRecording = false;
						isWorking = false;
					}
				}
				sendMessage(end, 0);
			}
		};
		mThread.start();
	}

	public void stop() {
		mRecording = false;
	}

	/**
	 * Returns the message that ends the recording.
	 */
	private int record() {
		int minSize = AudioRecord.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		AudioRecord audioRecord = null;
		try {
			// An invalid buffer size throws here, and starting a recorder that could not be set up
			// throws IllegalStateException.
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize * 2);
			audioRecord.startRecording();
			if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
				throw new IllegalStateException("not recording");
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			if (audioRecord != null) {
				audioRecord.release();
			}
			return MSG_ERROR_OPEN;
		}

		sendMessage(MSG_REC_STARTED, 0);
		LameEncoder encoder = newEncoder();
		byte[] pcm = new byte[Math.min(minSize, encoder.getPCMBufferSize())];
		byte[] mp3 = new byte[encoder.getMP3BufferSize()];
		OutputStream out = null;
		boolean delivered = true;
		try {
			out = new FileOutputStream(mFilePath);
			while (mRecording && mThread == Thread.currentThread()) {
				int read = audioRecord.read(pcm, 0, pcm.length);
				if (read <= 0) {
					delivered = false;
					break;
				}
				out.write(mp3, 0, encoder.encodeBuffer(pcm, 0, read, mp3));
				sendMessage(MSG_VOLUME, volume(pcm, read));
			}
			out.write(mp3, 0, encoder.encodeFinish(mp3));
		} catch (IOException e) {
			e.printStackTrace();
			sendMessage(MSG_ERROR_WRITE, 0);
		} finally {
			audioRecord.stop();
			audioRecord.release();
			encoder.close();
			close(out);
		}

		if (!delivered) {
			new File(mFilePath).delete();
			return MSG_ERROR_READ;
		}
		return MSG_REC_STOPPED;
	}

	/**
	 * Encodes a raw PCM file (16-bit little-endian mono at this recorder's sample rate) into an MP3
	 * file. Returns false, and keeps no MP3 file, when the PCM file can't be read or the MP3 file
	 * can't be written.
	 */
	public boolean encodeFile(String pcmPath, String mp3Path) {
		isWorking = true;
		LameEncoder encoder = newEncoder();
		byte[] pcm = new byte[encoder.getPCMBufferSize()];
		byte[] mp3 = new byte[encoder.getMP3BufferSize()];
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(pcmPath);
			out = new FileOutputStream(mp3Path);
			int read;
			while ((read = in.read(pcm)) > 0) {
				out.write(mp3, 0, encoder.encodeBuffer(pcm, 0, read - read % 2, mp3));
			}
			out.write(mp3, 0, encoder.encodeFinish(mp3));
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			new File(mp3Path).delete();
			return false;
		} finally {
			encoder.close();
			close(in);
			close(out);
			isWorking = false;
		}
	}

	private LameEncoder newEncoder() {
		javax.sound.sampled.AudioFormat format = new javax.sound.sampled.AudioFormat(mSampleRate, 16, 1, true, false);
		return new LameEncoder(format, BIT_RATE, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
	}

	/**
	 * The loudest sample of the block as a share of full scale, from 0 to 100.
	 */
	private int volume(byte[] pcm, int length) {
		int peak = 0;
		for (int i = 0; i + 1 < length; i += 2) {
			int sample = Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8)));
			if (sample > peak) {
				peak = sample;
			}
		}
		return peak * 100 / 32768;
	}

	private void sendMessage(int what, int arg1) {
		if (mHandler != null) {
			mHandler.obtainMessage(what, arg1, 0).sendToTarget();
		}
	}

	private void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
