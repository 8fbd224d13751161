package com.syrarel.leiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import backend.BackendServer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syrarel.leiapp.activity.LoginActivity;
import com.syrarel.leiapp.activity.MainActivity;
import com.syrarel.leiapp.manager.LessonManagerPool;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.util.WebURLConstans;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: the server stand-in on a loopback port with the app pointed at it, logging in through the login
 * screen, and waiting while the main looper runs what the app's background work posts.
 */
public final class TestApp {
	private TestApp() {
	}

	/**
	 * A fresh server stand-in (its seed data) that the app's requests go to; stop it after the test. The app's managers
	 * start afresh on this test's application (ManagerFactory keeps the first context it was given for the whole JVM).
	 */
	public static BackendServer startServer() {
		try {
			for (String name : new String[] {"mContext", "mManagerFactory"}) {
				Field f = ManagerFactory.class.getDeclaredField(name);
				f.setAccessible(true);
				f.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		ManagerFactory.checkManagerFactory(RuntimeEnvironment.getApplication());
		// the course detail screen's lesson rows are kept for the process (with the screen that made them): a test is a new process
		LessonManagerPool.getMap().clear();
		BackendServer server = BackendServer.start(0);
		WebURLConstans.setHost(RuntimeEnvironment.getApplication(), server.url());
		return server;
	}

	/** A server stand-in whose seed data is first changed by edit (on a copy of the data folder). */
	public static BackendServer startServer(Consumer<JsonObject> edit) throws IOException {
		Path from = new File("stubs/backend/data").toPath(), data = Files.createTempDirectory("backend");
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = data.resolve(from.relativize(p).toString());
				if (!Files.isDirectory(to)) Files.copy(p, to);
			}
		}
		JsonObject seed = JsonParser.parseString(Files.readString(data.resolve("seed.json"))).getAsJsonObject();
		edit.accept(seed);
		Files.writeString(data.resolve("seed.json"), seed.toString(), StandardCharsets.UTF_8);
		System.setProperty("backend.data", data.toString());
		try {
			return startServer();
		} finally {
			System.clearProperty("backend.data");
		}
	}

	/** Runs the main looper until the condition holds; fails after the timeout. */
	public static void waitFor(String what, BooleanSupplier condition, long timeoutMs) {
		// a loaded machine is slow: no wait gives up before 30 s (the condition ends it as soon as it holds)
		long end = System.currentTimeMillis() + Math.max(timeoutMs, 30000);
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The next activity the app started, waiting for it; its class is checked. */
	public static Intent nextStarted(Class<? extends Activity> expected, long timeoutMs) {
		Intent[] next = new Intent[1];
		waitFor(expected.getSimpleName(),
				() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null,
				timeoutMs);
		assertEquals(expected.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	/** Posts the JSON body to the path as the script of the page at pageUrl does (with the page's token); returns the answer. */
	public static String postAsPage(String pageUrl, String path, String json) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(new URL(pageUrl), path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Authorization", "oauth2 " + pageUrl.replaceFirst(".*[?&]token=([^&]*).*", "$1"));
		c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Types the host, name and password into the login screen and presses the login button. */
	public static LoginActivity typeLogin(BackendServer server, String user, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.host)).setText(server.url() + "/");
		((EditText) login.findViewById(R.id.login_name_text_edit)).setText(user);
		((EditText) login.findViewById(R.id.login_password_text_edit)).setText(password);
		login.findViewById(R.id.login_confirm_button).performClick();
		return login;
	}

	/** Logs in through the login screen; returns the intent of the main screen it opens. */
	public static Intent login(BackendServer server, String user, String password) {
		typeLogin(server, user, password);
		return nextStarted(MainActivity.class, 10000);
	}
}
