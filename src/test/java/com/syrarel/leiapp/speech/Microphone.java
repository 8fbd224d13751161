package com.syrarel.leiapp.speech;

import static org.junit.Assert.assertEquals;

import android.media.AudioRecord;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The device's microphone (Robolectric's audio shadow): every recording opened hears the same reading from its start,
 * then silence. A reading is a list of 20 ms frames at 16 kHz: a loud tone ('#') or silence ('.').
 */
final class Microphone {
	static final int FRAME = 320;
	private static final Map<AudioRecord, long[]> heard = new ConcurrentHashMap<>();
	private static volatile String reading = "";

	/** "Hello" loud for 0.6 s, then "Ben" broken (every other frame silent) for 0.4 s. */
	static final String HELLO_BEN = "##############################" + "#.#.#.#.#.#.#.#.#.#.";

	static void hear(String frames) {
		reading = frames;
		heard.clear();
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				long[] n = heard.computeIfAbsent(record, r -> new long[1]);
				for (int i = offset; i + 1 < offset + size; i += 2, n[0]++) {
					int frame = (int) (n[0] / FRAME);
					short v = frame < reading.length() && reading.charAt(frame) == '#' ? (short) (8000 * Math.sin(n[0] * Math.PI / 40)) : 0;
					data[i] = (byte) v;
					data[i + 1] = (byte) (v >> 8);
				}
				return size;
			}
		});
	}

	/** True once some recording has heard the whole reading and the given seconds of silence after it. */
	static boolean heardAll(double silence) {
		long need = (long) (reading.length() * FRAME + silence * 16000);
		return heard.values().stream().anyMatch(n -> n[0] >= need);
	}

	static void off() {
		ShadowAudioRecord.clearSource();
		heard.clear();
	}

	/** The length in seconds of an MP3 file (MPEG layer III, mono), from its frames; every frame must be valid. */
	static double mp3Seconds(File file) throws IOException {
		byte[] b = Files.readAllBytes(file.toPath());
		int[][] bitrates = {{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}, {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};
		int i = 0, frames = 0, rate = 1, samples = 0;
		while (i + 4 <= b.length) {
			int h = (b[i] & 0xff) << 24 | (b[i + 1] & 0xff) << 16 | (b[i + 2] & 0xff) << 8 | (b[i + 3] & 0xff);
			assertEquals("an MP3 frame at " + i, 0x7FF, h >>> 21);
			assertEquals("layer III", 1, (h >> 17) & 3);
			int version = (h >> 19) & 3; // 3: MPEG 1, 2: MPEG 2, 0: MPEG 2.5
			rate = new int[] {44100, 48000, 32000}[(h >> 10) & 3] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
			samples = version == 3 ? 1152 : 576;
			i += (samples / 8) * bitrates[version == 3 ? 0 : 1][(h >> 12) & 15] * 1000 / rate + ((h >> 9) & 1);
			frames++;
		}
		assertEquals("whole frames", b.length, i);
		return frames * samples / (double) rate;
	}
}
