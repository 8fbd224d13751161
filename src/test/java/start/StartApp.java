/*
 * Drives the launched app in a polling loop. start() opens the launcher intent, then each round
 * runs the main looper for about 300 ms and does one of three things: it opens a newly started
 * activity, pops a finishing one and resumes the one beneath, or lets act() use the top screen.
 * The stack field mirrors the back stack, and every opened screen goes through show(). The loop
 * ends when no activity is left or the time limit passes, and then the server is stopped.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import backend.BackendServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: runs the app as a phone would under Robolectric. The application is created from the
 * manifest, the launcher activity is started from its MAIN/LAUNCHER intent, and the server stand-in runs on a loopback
 * port. Each screen is printed (its class and visible texts) and saved as target/screens/NN-Class.png. On the tutorial
 * its button is pressed; on the login screen the host is pointed at the stand-in and, with -Duser= and -Dpassword=,
 * the user logs in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	/**
	 * Controllers of the open activities in launch order. The last one is the foreground screen;
	 * open() pushes and start() pops.
	 */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/**
	 * Number of screens saved so far. It is pre-incremented in show(), so the first file is
	 * numbered 01.
	 */
	private int shown;

	@Test
	public void start() throws Exception {
		// With no -Dport the port is 0, so the system picks a free one.
		BackendServer server = BackendServer.start(Integer.getInteger("port", 0));
		System.out.println("server stand-in at " + server.url());
		Application app = RuntimeEnvironment.getApplication();
		System.out.println("application: " + app.getClass().getName());
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		open(launch);
		// Deadline from -Dseconds, default 20, so 20 000 ms. It is checked only between rounds.
		long end = System.currentTimeMillis() + Long.getLong("seconds", 20) * 1000;
		while (!stack.isEmpty() && System.currentTimeMillis() < end) {
			idle(300);
			// Taking the intent removes it from the shadow's queue, so each started activity is
			// opened once.
			Intent next = shadowOf(app).getNextStartedActivity();
			Activity top = stack.get(stack.size() - 1).get();
			if (next != null) {
				open(next);
			} else if (top.isFinishing()) {
				// Tears down in lifecycle order, then resumes and refocuses the screen beneath, as
				// going back would.
				stack.remove(stack.size() - 1).pause().stop().destroy();
				if (!stack.isEmpty()) stack.get(stack.size() - 1).resume().windowFocusChanged(true);
			} else {
				// Runs every round while nothing changes, so the tutorial button is pressed again
				// until its screen moves on.
				act(top, server);
			}
		}
		server.stop();
	}

	private void open(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, intent).setup();
		controller.windowFocusChanged(true);
		stack.add(controller);
		// Lets layout and posted work finish before the screen is printed and drawn.
		idle(300);
		show(controller.get());
	}

	/**
	 * Keeps the login form from being filled on later rounds, such as after a failed login.
	 */
	private boolean typed;

	/** What a user does on a screen: press the tutorial's button, fill in the login form. */
	private void act(Activity a, BackendServer server) {
		String name = a.getClass().getSimpleName();
		if (name.equals("TutorialActivity")) {
			// Presses the first visible Button in depth-first order.
			find(a.getWindow().getDecorView(), Button.class).get(0).performClick();
		} else if (name.equals("LoginActivity") && !typed) {
			typed = true;
			List<EditText> fields = find(a.getWindow().getDecorView(), EditText.class);
			// Fields are taken by position among visible EditTexts: 0 is the host, 1 the user, 2
			// the password. Without -Duser only the host is typed and nothing is pressed.
			fields.get(0).setText(server.url());
			if (System.getProperty("user") != null) {
				fields.get(1).setText(System.getProperty("user"));
				fields.get(2).setText(System.getProperty("password", ""));
				find(a.getWindow().getDecorView(), Button.class).get(0).performClick();
			}
		}
	}

	/**
	 * Runs the main looper repeatedly, sleeping 20 ms between passes, so work posted from other
	 * threads also gets run. It makes at least one pass even when ms is 0, and an interrupt ends
	 * it early.
	 */
	private static void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < end);
	}

	private void show(Activity a) throws Exception {
		View root = a.getWindow().getDecorView();
		StringBuilder texts = new StringBuilder();
		for (TextView t : find(root, TextView.class)) {
			// An empty field falls back to its hint, so an empty EditText still prints its prompt.
			CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
			if (s != null && s.length() > 0) texts.append(" [").append(s).append(']');
		}
		System.out.println("screen: " + a.getClass().getName() + texts);
		// Before layout the size is 0, so the bitmap falls back to 320×480.
		int w = root.getWidth() > 0 ? root.getWidth() : 320, h = root.getHeight() > 0 ? root.getHeight() : 480;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		// The third screen, a LoginActivity, becomes 03-LoginActivity.png.
		File png = new File(dir, String.format("%02d-%s.png", ++shown, a.getClass().getSimpleName()));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + png.getPath());
	}

	/**
	 * Pre-order walk, parent before children. A view that is not VISIBLE is skipped together with
	 * its whole subtree.
	 */
	private static <T extends View> List<T> find(View v, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (v.getVisibility() != View.VISIBLE) return found;
		if (type.isInstance(v)) found.add(type.cast(v));
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) found.addAll(find(g.getChildAt(i), type));
		}
		return found;
	}
}
