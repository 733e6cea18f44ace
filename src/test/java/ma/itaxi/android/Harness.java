/*
 * Base of the app's Robolectric tests: a new backend server per test, the app pointed at it
 * through system properties, and the polling waits that stand in for the host's main loop and
 * AsyncTask pool. settle is the core wait, and waitFor, click and leaveBeforeTheAnswer all build
 * on it. leaveBeforeTheAnswer relies on the server not answering while the test holds its monitor.
 * signIn uses the app's own Services calls, so the user the app stores is the one the tests work
 * with.
 */
package ma.itaxi.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import ma.itaxi.android.beans.User;
import ma.itaxi.android.utils.PreferencesManager;
import ma.itaxi.android.utils.Services;

/**
 * What every test of the app shares: a replacement server per test, the app pointed at it, and
 * the waits for AsyncTasks and the main looper that the host would run.
 */
public abstract class Harness {

	/**
	 * A new server for each test, started before it and stopped after it.
	 */
	protected BackendServer server;

	@Before
	public void startServer() throws Exception {
		// PreferencesManager keeps the preferences of the first test's application in a static
		PreferencesManager.removeAllSharedPreferences(RuntimeEnvironment.getApplication());
		server = BackendServer.start(0);
		// Both properties point at the same server, so every request the app builds from either
		// one is answered here.
		System.setProperty("itaxi.backend", server.url());
		System.setProperty("itaxi.google", server.url());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Signs up "Ali Amrani" with the e-mail given, marks the terms and the phone confirmed on the
	 * server, and signs in through the app's own Services, which stores the user.
	 */
	protected User signIn(String email) {
		Context context = RuntimeEnvironment.getApplication();
		Services.subscribe(context, email, "Ali", "Amrani", "secret");
		// The flags are set after sign-up and before sign-in, so the sign-in reply carries them
		// and the stored user needs neither the terms step nor the phone step.
		Map<String, Object> account = server.user(email);
		account.put("mobile", "+212600000001");
		account.put("confirmedTerms", true);
		account.put("confirmedMobile", true);
		return Services.signInWithEmail(context, email, "secret");
	}

	/**
	 * Holds the server's answers while the action's request comes in, then leaves the screen, so
	 * that the answer reaches a screen that has gone.
	 */
	protected void leaveBeforeTheAnswer(Runnable action, Runnable leave) {
		synchronized (server) {
			// The request counter before the action; it changing means the action's request has
			// reached the server.
			int before = server.received.get();
			action.run();
			long end = System.currentTimeMillis() + 20000;
			// Waits at most 20 s for the request to arrive; if it never does, the screen is left
			// anyway.
			while (server.received.get() == before && System.currentTimeMillis() < end)
				sleep(5);
			leave.run();
		}
		// Once the monitor is released the held reply goes out, and settle lets it reach the
		// screen that was left.
		settle();
	}

	/** Runs the main looper until no AsyncTask works and no message is due, 20 s at most. */
	public static void settle() {
		// Assumes AsyncTask's shared executor is a ThreadPoolExecutor so its active count and
		// queue can be read.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 20000;
		int quiet = 0;
		// Three idle passes in a row are needed, because a finishing task can post to the main
		// looper and that message can start a new task. For example, busy, quiet, busy resets the
		// count to 0. After 20 s this returns without failing, unlike waitFor.
		while (quiet < 3 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || workerRunning();
			quiet = busy ? 0 : quiet + 1;
			sleep(busy ? 20 : 5);
		}
	}

	/**
	 * A pool thread that has taken a task but not yet locked itself counts in neither the active
	 * count nor the queue; it is runnable then, while an idle one waits for the queue.
	 */
	private static boolean workerRunning() {
		// BLOCKED counts as working as well, since a worker waiting on a monitor, such as the
		// server's held by the test, still has a task.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().startsWith("AsyncTask #") && (thread.getState() == Thread.State.RUNNABLE
					|| thread.getState() == Thread.State.BLOCKED))
				return true;
		return false;
	}

	/** Settles until the condition holds, or fails after 20 s. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		// Settling first lets a condition that is already true return without any sleep.
		settle();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			sleep(20);
			// Each retry also advances the looper clock by 100 ms so delayed messages fire.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			settle();
		}
	}

	public static void click(View view) {
		view.performClick();
		settle();
	}

	/** The texts that the activity's window shows, in view order. */
	public static List<String> texts(Activity activity) {
		List<String> out = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), out);
		return out;
	}

	public static String screen(Activity activity) {
		return String.join("\n", texts(activity));
	}

	private static void collect(View view, List<String> out) {
		// Invisible views are skipped together with their whole subtree, and empty texts are left
		// out.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), out);
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller can still see it.
			Thread.currentThread().interrupt();
		}
	}
}
