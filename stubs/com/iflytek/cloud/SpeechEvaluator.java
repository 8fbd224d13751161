// Stand-in for the iFlytek MSC speech SDK's SpeechEvaluator (a cloud pronunciation-scoring
// service). A session takes 16 kHz 16-bit mono PCM (recorded from the microphone, or the bytes
// given), saves it to the "ise_audio_path" parameter, reports its volume, and ends on stopEvaluating
// or after "vad_eos" ms of silence following speech ("vad_bos" ms without any speech is error 10118).
// It then answers in the service's XML form (xml_result > category > rec_paper > read_chapter|read_word
// > sentence > word) for the text asked, the scores (0..5) worked out from how much of the speech
// heard is voiced and how loud it is, spread over the words by their length. No speech: error 11401.
// Listener calls come on the main looper.
package com.iflytek.cloud;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SpeechEvaluator {
	private static final int RATE = 16000, FRAME = 320; // 20 ms frames
	private static final double VOICED_RMS = 300;
	private final HashMap<String, String> params = new HashMap<String, String>();
	private final Handler main = new Handler(Looper.getMainLooper());
	private volatile Session session;

	protected SpeechEvaluator(Context context, InitListener listener) {
	}

	public static SpeechEvaluator createEvaluator(Context context, InitListener listener) {
		return new SpeechEvaluator(context, listener);
	}

	public boolean setParameter(String key, String value) {
		params.put(key, value);
		return true;
	}

	/**
	 * The params string is ignored in this stub, so only values given to setParameter take effect,
	 * whereas the SDK applies the string as session parameters.
	 */
	public void startEvaluating(String text, String params, EvaluatorListener listener) {
		final Session s = begin(text, listener);
		new Thread(s::record).start();
	}

	public void startEvaluating(byte[] data, String text, EvaluatorListener listener) {
		begin(text, listener);
		writeAudio(data, 0, data.length);
		stopEvaluating();
	}

	public boolean writeAudio(byte[] audio, int offset, int len) {
		Session s = session;
		return s != null && s.write(audio, offset, len);
	}

	public void stopEvaluating() {
		Session s = session;
		if (s != null)
			s.finish(0, null);
	}

	public boolean isEvaluating() {
		return session != null;
	}

	private Session begin(String text, final EvaluatorListener listener) {
		Session old = session;
		session = null; // the old session's answer is dropped
		if (old != null)
			old.finish(0, null);
		final Session s = new Session(text == null ? "" : text, listener);
		session = s;
		main.post(() -> {
			if (session == s)
				listener.onBeginOfSpeech();
		});
		return s;
	}

	private int intParam(String key, int def) {
		try {
			return Integer.parseInt(params.get(key));
		} catch (RuntimeException e) {
			return def;
		}
	}

	private class Session {
		final String text;
		final EvaluatorListener listener;
		final int bos = intParam("vad_bos", 5000) / 20, eos = intParam("vad_eos", 1800) / 20;
		final ArrayList<Double> frames = new ArrayList<Double>();
		OutputStream out;
		double sum;
		int count, firstVoiced = -1, lastVoiced = -1;
		volatile boolean ended;

		Session(String text, EvaluatorListener listener) {
			this.text = text;
			this.listener = listener;
			String path = params.get("ise_audio_path");
			if (path != null)
				try {
					File file = new File(path);
					if (file.getParentFile() != null)
						file.getParentFile().mkdirs();
					out = new FileOutputStream(file);
				} catch (IOException e) {
					out = null;
				}
		}

		void record() {
			byte[] buf = new byte[FRAME * 2 * 5];
			AudioRecord rec = null;
			try {
				rec = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT, Math.max(buf.length, AudioRecord.getMinBufferSize(RATE,
								AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)));
				rec.startRecording();
				if (rec.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
					throw new IllegalStateException();
			} catch (RuntimeException e) {
				finish(20006, "could not start recording");
				if (rec != null)
					rec.release();
				return;
			}
			long start = System.nanoTime(), bytes = 0;
			while (session == this && !ended) {
				int n = rec.read(buf, 0, buf.length);
				if (n <= 0) {
					finish(20006, "recording failed");
					break;
				}
				writeAudio(buf, 0, n);
				bytes += n;
				long ahead = bytes * 1000 / (RATE * 2) - (System.nanoTime() - start) / 1000000;
				if (ahead > 0)
					try {
						Thread.sleep(ahead);
					} catch (InterruptedException e) {
						break;
					}
			}
			rec.stop();
			rec.release();
		}

		synchronized boolean write(byte[] audio, int offset, int len) {
			if (ended)
				return false;
			try {
				if (out != null)
					out.write(audio, offset, len);
			} catch (IOException e) {
				finish(20010, "could not write the audio file");
				return false;
			}
			double peak = 0;
			for (int i = offset; i + 1 < offset + len; i += 2) {
				int v = (short) ((audio[i] & 0xff) | (audio[i + 1] << 8));
				sum += (double) v * v;
				if (++count == FRAME) {
					double rms = Math.sqrt(sum / FRAME);
					peak = Math.max(peak, rms);
					if (rms >= VOICED_RMS) {
						if (firstVoiced < 0)
							firstVoiced = frames.size();
						lastVoiced = frames.size();
					}
					frames.add(rms);
					sum = 0;
					count = 0;
				}
			}
			final int volume = (int) Math.min(30, Math.max(0, (20 * Math.log10(Math.max(peak, 1)) - 30) / 2));
			final byte[] data = Arrays.copyOfRange(audio, offset, offset + len);
			main.post(() -> {
				if (session == this)
					listener.onVolumeChanged(volume, data);
			});
			if (firstVoiced < 0 && frames.size() >= bos)
				finish(10118, "no speech heard");
			else if (firstVoiced >= 0 && frames.size() - 1 - lastVoiced >= eos)
				finish(0, null);
			return true;
		}

		synchronized void finish(int code, String description) {
			if (ended)
				return;
			ended = true;
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
			}
			final boolean heard = firstVoiced >= 0;
			final Object answer = code != 0 ? new SpeechError(code, description)
					: !heard ? new SpeechError(11401, "no speech or the volume is too low") : result();
			main.post(() -> {
				if (session != this)
					return;
				session = null;
				if (heard)
					listener.onEndOfSpeech();
				if (answer instanceof EvaluatorResult)
					listener.onResult((EvaluatorResult) answer, true);
				else
					listener.onError((SpeechError) answer);
			});
		}

		/**
		 * The words spoken are never compared with the text here: each word's score comes only
		 * from which frames in its share of the voiced span are loud enough, unlike the cloud
		 * service, which scores the pronunciation it recognises against the text.
		 */
		Object result() {
			String category = params.containsKey("category") ? params.get("category") : "read_sentence";
			List<List<String>> sentences = new ArrayList<List<String>>();
			int words = 0, letters = 0;
			for (String line : text.split("\n")) {
				if (line.trim().matches("\\[\\w+\\]")) // a "[word]" header
					continue;
				for (String part : line.trim().split("read_word".equals(category) ? "\\s+" : "(?<=[.!?])\\s+")) {
					List<String> sentence = new ArrayList<String>();
					for (String w : part.split("\\s+")) {
						w = w.replaceAll("^[^\\p{L}\\p{N}']+|[^\\p{L}\\p{N}']+$", "");
						if (w.length() > 0) {
							sentence.add(w);
							letters += w.length() + 1;
						}
					}
					if (!sentence.isEmpty()) {
						sentences.add(sentence);
						words += sentence.size();
					}
				}
			}
			if (words == 0)
				return new SpeechError(20009, "no text to evaluate");
			int span = lastVoiced - firstVoiced + 1;
			double pace = Math.min(1, span * 20.0 / (250.0 * words)), pos = firstVoiced, all = 0;
			StringBuilder body = new StringBuilder();
			for (List<String> sentence : sentences) {
				StringBuilder wordsXml = new StringBuilder();
				double sentenceScore = 0;
				for (String w : sentence) {
					double len = span * (w.length() + 1) / (double) letters;
					int a = (int) pos, b = Math.max(a + 1, (int) Math.round(pos + len)), voiced = 0;
					pos += len;
					double loud = 0;
					for (int i = a; i < b && i < frames.size(); i++)
						if (frames.get(i) >= VOICED_RMS) {
							voiced++;
							loud += Math.min(1, Math.max(0, (20 * Math.log10(frames.get(i)) - 40) / 30));
						}
					double score = voiced == 0 ? 0 : 5 * pace * voiced / (b - a) * (0.5 + 0.5 * loud / voiced);
					sentenceScore += score;
					wordsXml.append("<word content=\"").append(escape(w)).append("\" total_score=\"")
							.append(number(score)).append("\" dp_message=\"").append(voiced == 0 ? 16 : 0).append("\"/>\n");
				}
				all += sentenceScore;
				body.append("<sentence content=\"").append(escape(String.join(" ", sentence))).append("\" total_score=\"")
						.append(number(sentenceScore / sentence.size())).append("\">\n").append(wordsXml).append("</sentence>\n");
			}
			String scores = " total_score=\"" + number(all / words) + "\" is_rejected=\"" + (pace < 0.2) + "\"";
			String inner = "read_word".equals(category) ? "read_word" : "read_chapter";
			return new EvaluatorResult("<?xml version=\"1.0\" ?>\n<xml_result>\n<" + category + " lang=\"en\" type=\"study\""
					+ scores + ">\n<rec_paper>\n<" + inner + " content=\"" + escape(text.replaceAll("\\[\\w+\\]", "").trim())
					+ "\"" + scores + ">\n" + body + "</" + inner + ">\n</rec_paper>\n</" + category + ">\n</xml_result>\n");
		}
	}

	private static String number(double v) {
		return String.format(Locale.US, "%.6f", v);
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("\n", " ");
	}
}
