package com.syrarel.leiapp.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import backend.BackendServer;

import com.syrarel.cordova.WebActivity;
import com.syrarel.cordova.listener.Recorder;
import com.syrarel.leiapp.SessionTest;
import com.syrarel.leiapp.TestApp;
import com.syrarel.leiapp.activity.MainActivity;
import com.syrarel.leiapp.manager.ManagerFactory;

import java.io.File;

import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** A web page (the homework page from the main screen's drawer) scores a reading through the Recorder plugin. */
@RunWith(RobolectricTestRunner.class)
public class SpeechWebTest {
	@Test
	public void pageScoresAReading() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		BackendServer server = TestApp.startServer();
		try {
			Intent login = TestApp.login(server, "student1", "pass1");
			SessionTest.click(Robolectric.buildActivity(MainActivity.class, login).setup().get(), "作业");
			WebActivity web = Robolectric.buildActivity(WebActivity.class, TestApp.nextStarted(WebActivity.class, 5000)).setup().get();
			CordovaWebView page = find(web.getWindow().getDecorView());

			read(page);
			assertEquals("javascript:onResult(\"[{\\\"Hello\\\":5},{\\\"Ben\\\":2.75}]\")", shadowOf(page).getLastLoadedUrl());
			// the reading kept as MP3 (its path went to the page's onEndOfSpeech)
			Recorder recorder = (Recorder) page.pluginManager.getPlugin("Recorder");
			double seconds = Microphone.mp3Seconds(new File(recorder.outputFile));
			assertTrue(seconds + " s", seconds > 1.0 && seconds < 2.5);

			// with the recordings' folder not writable, the reading is scored and the page is told of no MP3 file
			File records = new File(recorder.outputFile).getParentFile();
			for (File f : records.listFiles()) {
				f.delete();
			}
			records.delete();
			records.createNewFile();
			page.loadUrl("about:blank");
			read(page);
			assertNull(recorder.outputFile);
		} finally {
			Microphone.off();
			ManagerFactory.managerFactory().performLogout();
			server.stop();
		}
	}

	/** The page's script calls the plugin as Cordova's bridge does: start, the learner reads, stop; then the result. */
	private static void read(CordovaWebView page) {
		Microphone.hear(Microphone.HELLO_BEN);
		page.pluginManager.exec("Recorder", "startEvaluator", "Recorder1", "[\"read_sentence\",\"Hello Ben\"]");
		TestApp.waitFor("the reading heard", () -> Microphone.heardAll(0.1), 10000);
		page.pluginManager.exec("Recorder", "stopEvaluator", "Recorder2", "[]");
		TestApp.waitFor("the result", () -> String.valueOf(shadowOf(page).getLastLoadedUrl()).startsWith("javascript:onResult("), 10000);
	}

	private static CordovaWebView find(View v) {
		if (v instanceof CordovaWebView) {
			return (CordovaWebView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			CordovaWebView found = find(((ViewGroup) v).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
