package jp.co.JalmeTor.android.app.quick;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;

import jp.co.JalmeTor.android.app.quick.host.FolderMediaStore;
import jp.co.JalmeTor.android.app.quick.host.Host;

/** Runs the app as a user would: images on the device, taps, back and dialog buttons. */
class TestApp {

	final Host host = new Host();

	TestApp() {
		// The app's static state outlives a test under Robolectric: each test starts clean.
		EditorState.clearAll();
		ImageGridActivity.activeInstance = null;
		OverlayView.overlayImage = null;
		// FileProvider keeps the roots of the first test's storage folder.
		try {
			Field roots = FileProvider.class.getDeclaredField("sCache");
			roots.setAccessible(true);
			((Map<?, ?>) roots.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** A JPEG in the album folder, its left half of the colour, its right half white. */
	static File image(String album, String name, int width, int height, int color, long second)
			throws IOException {
		File folder = new File(Environment.getExternalStorageDirectory(), "DCIM/" + album);
		folder.mkdirs();
		File file = new File(folder, name);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		Canvas canvas = new Canvas(bitmap);
		canvas.clipRect(0, 0, width / 2, height);
		canvas.drawColor(color);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		file.setLastModified(second * 1000);
		return file;
	}

	/** Albums "Holiday" (hill, newest, and beach) and "Family" (party), listed by the store. */
	static void albums() throws IOException {
		image("Holiday", "beach.jpg", 800, 600, 0xFFFF8800, 2000);
		image("Holiday", "hill.jpg", 600, 800, 0xFF00AA00, 3000);
		image("Family", "party.jpg", 540, 960, 0xFF0000FF, 1000);
		FolderMediaStore.install(new File(Environment.getExternalStorageDirectory(), "DCIM"));
	}

	Activity start(Class<? extends Activity> type) {
		return host.start(new Intent(RuntimeEnvironment.getApplication(), type));
	}

	Activity start(Intent intent) {
		return host.start(intent);
	}

	Activity current() {
		return host.current();
	}

	Activity tap(int id) {
		current().findViewById(id).performClick();
		host.settle();
		return current();
	}

	Activity back() {
		current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		host.settle();
		return current();
	}

	/** Presses a button (AlertDialog.BUTTON_POSITIVE, ...) of the dialog on screen. */
	Activity dialogButton(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(which).performClick();
		host.settle();
		return current();
	}
}
