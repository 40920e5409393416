/*
 * Stand-in for the Android system that hosts the app, on the test class path. Under Robolectric
 * an activity only records what it starts; this host keeps the task's activity stack as the
 * system would: it starts what a screen asks for, hands results back, closes screens that
 * finished, and lets the main looper and background work run.
 */
package jp.co.JalmeTor.android.app.quick.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Host {

	private static class Entry {
		final ActivityController<? extends Activity> controller;
		final Entry caller;
		final int requestCode;
		boolean resumed = true;

		Entry(ActivityController<? extends Activity> controller, Entry caller, int requestCode) {
			this.controller = controller;
			this.caller = caller;
			this.requestCode = requestCode;
		}
	}

	/** The task's activities, the top one first. */
	private final Deque<Entry> stack = new ArrayDeque<Entry>();
	/** Intents for activities outside the app, such as a browser or a share target. */
	public final List<Intent> outside = new ArrayList<Intent>();

	public Activity start(Intent intent) {
		push(intent, null, -1);
		settle();
		return current();
	}

	/** The activity on top, or null once the task is empty. */
	public Activity current() {
		return stack.isEmpty() ? null : stack.peek().controller.get();
	}

	/**
	 * The device turns to the qualifiers given ("+land", "+port"): as the system does, the top
	 * screen is created again with its saved state, unless it asked for a fixed orientation.
	 */
	public Activity turn(String qualifiers) {
		RuntimeEnvironment.setQualifiers(qualifiers);
		int requested = current().getRequestedOrientation();
		if (requested != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
				&& requested != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			stack.peek().controller.recreate();
		}
		settle();
		return current();
	}

	/** A finger held on the view past the long-press timeout, then lifted. */
	public void longPress(View view) {
		long down = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		settle();
	}

	/**
	 * Runs the main looper and waits for background work until the screens are still, starting
	 * and closing activities as they ask.
	 */
	public void settle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		int quiet = 0;
		for (int round = 0; round < 2000; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean changed = false;
			ShadowActivity.IntentForResult started;
			while (!stack.isEmpty()
					&& (started = shadowOf(current()).getNextStartedActivityForResult()) != null) {
				push(started.intent, stack.peek(), started.requestCode);
				changed = true;
			}
			// One at a time: a result handed back may start another activity first.
			for (Entry entry : stack) {
				if (entry.controller.get().isFinishing()) {
					pop(entry);
					changed = true;
					break;
				}
			}
			// Still for a few rounds: a task just handed to a worker is not counted active yet.
			quiet = !changed && pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
			if (quiet == 4) {
				return;
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void push(Intent intent, Entry caller, int requestCode) {
		Class<? extends Activity> type;
		try {
			type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (Exception e) {
			outside.add(intent);
			return;
		}
		Entry task = singleTaskEntry(intent, type);
		if (task != null) {
			// As the system does for launchMode singleTask: the screens above it close, and it
			// takes the intent.
			while (stack.peek() != task) {
				stack.pop().controller.close();
			}
			task.controller.newIntent(intent);
			if (!task.resumed) {
				task.controller.restart().resume();
				task.resumed = true;
			}
			return;
		}
		if (caller != null && caller.resumed) {
			caller.controller.pause().stop();
			caller.resumed = false;
		}
		stack.push(new Entry(Robolectric.buildActivity(type, intent).setup(), caller, requestCode));
	}

	/** The entry of the given activity, when it is on the stack and its launch mode is singleTask. */
	private Entry singleTaskEntry(Intent intent, Class<? extends Activity> type) {
		for (Entry entry : stack) {
			Activity activity = entry.controller.get();
			if (activity.getClass() == type) {
				try {
					return activity.getPackageManager().getActivityInfo(intent.getComponent(), 0)
							.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK ? entry : null;
				} catch (PackageManager.NameNotFoundException e) {
					return null;
				}
			}
		}
		return null;
	}

	private void pop(Entry entry) {
		boolean wasTop = entry == stack.peek();
		stack.remove(entry);
		Activity activity = entry.controller.get();
		entry.controller.close();
		if (entry.requestCode >= 0 && stack.contains(entry.caller)) {
			ShadowActivity caller = shadowOf(entry.caller.controller.get());
			caller.callOnActivityResult(entry.requestCode, shadowOf(activity).getResultCode(),
					shadowOf(activity).getResultIntent());
		}
		Entry top = stack.peek();
		if (wasTop && top != null && !top.resumed && !top.controller.get().isFinishing()) {
			top.controller.restart().resume();
			top.resumed = true;
		}
	}
}
