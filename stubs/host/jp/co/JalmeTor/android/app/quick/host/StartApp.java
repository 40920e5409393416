/*
 * The start command, on the test class path: starts ATop under Robolectric, with the media store
 * filled from the folder -Dimages names, runs the steps of -Dtaps one by one, and after the start
 * and each step prints what the screen shows and writes it as a PNG under target/screens.
 * A step is a view's id name (a tap), long:id (a long press), id#N (item N of a list or grid),
 * dialog:positive, dialog:negative, dialog:neutral, dialog#N (item N of the dialog's list),
 * menu:id, back or turn:land / turn:port (the device turns).
 */
package jp.co.JalmeTor.android.app.quick.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import jp.co.JalmeTor.android.app.quick.ATop;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	private final Host host = new Host();
	private int outsideShown = 0;

	@Test
	public void start() throws Exception {
		String locale = System.getProperty("locale", "");
		if (!locale.isEmpty()) {
			Locale.setDefault(Locale.forLanguageTag(locale));
		}
		// The device is online, as the consent form needs.
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED));
		String images = System.getProperty("images", "");
		if (!images.isEmpty()) {
			FolderMediaStore.install(new File(images));
		}
		host.start(new Intent(RuntimeEnvironment.getApplication(), ATop.class));
		File folder = new File("target/screens");
		folder.mkdirs();
		report(new File(folder, "00-start.png"), "start");
		int n = 1;
		for (String step : System.getProperty("taps", "").split(",")) {
			if (!step.trim().isEmpty()) {
				// A person takes a moment between taps: files named by the second stay apart.
				long second = System.currentTimeMillis() / 1000;
				while (System.currentTimeMillis() / 1000 == second) {
					Thread.sleep(20);
				}
				perform(step.trim());
				report(new File(folder, String.format(Locale.US, "%02d.png", n++)), step.trim());
			}
		}
	}

	private void perform(String step) {
		Activity activity = host.current();
		Dialog dialog = ShadowDialog.getLatestDialog();
		boolean dialogShown = dialog != null && dialog.isShowing();
		if (step.equals("back")) {
			if (dialogShown) {
				dialog.onBackPressed();
			} else {
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			}
		} else if (step.startsWith("turn:")) {
			host.turn("+" + step.substring(5));
		} else if (step.startsWith("dialog:")) {
			int which = step.endsWith("positive") ? AlertDialog.BUTTON_POSITIVE
					: step.endsWith("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
			((AlertDialog) dialog).getButton(which).performClick();
		} else if (step.startsWith("dialog#")) {
			ListView list = ((AlertDialog) dialog).getListView();
			int position = Integer.parseInt(step.substring(7));
			list.performItemClick(list.getAdapter().getView(position, null, list), position,
					list.getAdapter().getItemId(position));
		} else if (step.startsWith("long:")) {
			host.longPress(find(activity, dialogShown ? dialog : null, step.substring(5)));
		} else if (step.startsWith("menu:")) {
			shadowOf(activity).clickMenuItem(id(step.substring(5)));
		} else if (step.contains("#")) {
			String[] parts = step.split("#");
			AdapterView<?> list = (AdapterView<?>) find(activity, dialogShown ? dialog : null, parts[0]);
			int position = Integer.parseInt(parts[1]);
			View item = list.getChildAt(position - list.getFirstVisiblePosition());
			list.performItemClick(item, position, list.getAdapter().getItemId(position));
		} else {
			find(activity, dialogShown ? dialog : null, step).performClick();
		}
		host.settle();
	}

	private static int id(String name) {
		return RuntimeEnvironment.getApplication().getResources()
				.getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
	}

	private static View find(Activity activity, Dialog dialog, String name) {
		View view = dialog != null ? dialog.findViewById(id(name)) : null;
		if (view == null) {
			view = activity.findViewById(id(name));
		}
		if (view == null) {
			throw new IllegalArgumentException("no view " + name + " on " + activity);
		}
		return view;
	}

	/** Prints what the screen shows and writes it to png. */
	private void report(File png, String step) throws Exception {
		Activity activity = host.current();
		StringBuilder text = new StringBuilder("\n== after " + step + ": ");
		if (activity == null) {
			System.out.println(text.append("the app has closed").toString());
			return;
		}
		text.append(activity.getClass().getSimpleName()).append(" ==\n");
		View root = activity.getWindow().getDecorView();
		describe(root, 1, text);
		Bitmap screen = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		root.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View dialogRoot = dialog.getWindow().getDecorView();
			text.append("  -- dialog --\n");
			describe(dialogRoot, 2, text);
			canvas.drawColor(0x99000000);
			canvas.save();
			canvas.translate((root.getWidth() - dialogRoot.getWidth()) / 2f,
					(root.getHeight() - dialogRoot.getHeight()) / 2f);
			canvas.clipRect(0, 0, dialogRoot.getWidth(), dialogRoot.getHeight());
			canvas.drawColor(0xFF303030);
			dialogRoot.draw(canvas);
			canvas.restore();
		}
		if (ShadowToast.getLatestToast() != null) {
			text.append("  toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
			ShadowToast.reset();
		}
		for (; outsideShown < host.outside.size(); outsideShown++) {
			text.append("  opened outside the app: ").append(host.outside.get(outsideShown)).append('\n');
		}
		FileOutputStream out = new FileOutputStream(png);
		screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println(text.append("  screen: ").append(png.getPath()).toString());
	}

	/** One line for each shown view that has an id, a text or an image. */
	private static void describe(View view, int depth, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = view.getId() > 0 ? name(view) : "";
		StringBuilder line = new StringBuilder();
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			line.append(" \"").append(((TextView) view).getText()).append('"');
		}
		if (view instanceof CompoundButton) {
			line.append(((CompoundButton) view).isChecked() ? " on" : " off");
		}
		if (view instanceof ProgressBar && !((ProgressBar) view).isIndeterminate()) {
			line.append(" ").append(((ProgressBar) view).getProgress()).append('/')
					.append(((ProgressBar) view).getMax());
		}
		if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
			Drawable drawable = ((ImageView) view).getDrawable();
			line.append(" image ").append(drawable.getIntrinsicWidth()).append('x')
					.append(drawable.getIntrinsicHeight());
		}
		if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			line.append(" items ").append(list.getCount());
			for (int i = 0; i < list.getCount() && list.getItemAtPosition(i) instanceof CharSequence; i++) {
				line.append(i == 0 ? ": " : ", ").append(list.getItemAtPosition(i));
			}
		}
		if (view instanceof WebView) {
			line.append(" url ").append(((WebView) view).getUrl());
		}
		if (!id.isEmpty() || line.length() > 0 || !(view instanceof ViewGroup) && !view.getClass().getName().startsWith("android")) {
			for (int i = 0; i < depth; i++) {
				text.append("  ");
			}
			text.append(view.getClass().getSimpleName()).append(id.isEmpty() ? "" : " " + id)
					.append(" ").append(view.getWidth()).append('x').append(view.getHeight())
					.append(line).append('\n');
		}
		if (view instanceof ViewGroup && !(view instanceof AdapterView && ((AdapterView<?>) view).getCount() > 12)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				describe(((ViewGroup) view).getChildAt(i), depth + 1, text);
			}
		}
	}

	private static String name(View view) {
		try {
			return view.getResources().getResourceEntryName(view.getId());
		} catch (Exception e) {
			return "";
		}
	}
}
