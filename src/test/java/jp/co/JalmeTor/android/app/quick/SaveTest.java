/*
 * Covers saving from the editor and the save screen: the written PNG, the media scan, the content
 * URI, the save counter, the rating prompt by locale, share intents and navigation. save builds a
 * two-layer edit through EditorTest.twoLayers and taps save; saveScreen starts ASave directly with
 * a fixed content URI and the rating flag. preferences is the default shared preferences, seeded
 * and read directly to control and check the counter and the ask flag. tearDown restores the
 * JVM-wide default locale.
 */
package jp.co.JalmeTor.android.app.quick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SaveTest {

	private final TestApp app = new TestApp();
	private final Locale locale = Locale.getDefault();
	private final SharedPreferences preferences =
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Before
	public void setUp() throws Exception {
		TestApp.albums();
	}

	@After
	public void tearDown() {
		Locale.setDefault(locale);
	}

	private String key(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private Activity save() {
		// The PNG it yields is expected at a 3:4 aspect.
		EditorTest.twoLayers(app, 3, 4);
		return app.tap(R.id.edit_img_save);
	}

	private Activity saveScreen(boolean askRating) {
		return app.start(new Intent(RuntimeEnvironment.getApplication(), ASave.class)
				.putExtra("SEND_IMAGE_URI", "content://jp.co.JalmeTor.android.app.quick.provider/images/a.png")
				.putExtra("SEND_AKE_RATING", askRating));
	}

	private boolean ratingAsked() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// True only when the latest dialog is still showing and carries the dialog_ask_rate_title
		// title.
		return dialog.isShowing() && key(R.string.dialog_ask_rate_title).equals(shadowOf(dialog).getTitle().toString());
	}

	@Test
	public void savingWritesARegisteredPngAndOpensTheSaveScreen() {
		Activity saved = save();
		assertTrue(saved instanceof ASave);
		// Saves land in the Quick folder of external storage; exactly one file is expected.
		File[] files = new File(Environment.getExternalStorageDirectory(), "Quick").listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().endsWith(".png"));
		Bitmap png = BitmapFactory.decodeFile(files[0].getPath());
		assertEquals(3f / 4, (float) png.getWidth() / png.getHeight(), 0.01f);
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(files[0].getPath()));
		// The URI is the provider's images path, the Quick folder and the file name.
		assertEquals("content://jp.co.JalmeTor.android.app.quick.provider/images/Quick/" + files[0].getName(),
				saved.getIntent().getStringExtra("SEND_IMAGE_URI"));
		// The first save, with the counter at 1, does not ask for a rating.
		assertFalse(saved.getIntent().getBooleanExtra("SEND_AKE_RATING", true));
		assertEquals(1, preferences.getInt(key(R.string.set_saved_count), 0));
	}

	@Test
	public void everyFourthSaveInJapanAsksForARating() {
		Locale.setDefault(Locale.JAPAN);
		// Seeding the counter at 3 makes this save the fourth.
		preferences.edit().putInt(key(R.string.set_saved_count), 3).commit();
		save();
		assertTrue(ratingAsked());
		// Neutral dismisses the prompt and keeps the ask flag, as theRatingDialogsButtons shows.
		app.dialogButton(AlertDialog.BUTTON_NEUTRAL);
		app.back();
		assertTrue(app.tap(R.id.edit_img_save) instanceof ASave);
		assertFalse(ratingAsked());
		// Two saves from 3 give 5, and the fifth save does not ask.
		assertEquals(5, preferences.getInt(key(R.string.set_saved_count), 0));
	}

	@Test
	public void outsideJapanNoRatingIsAsked() {
		Locale.setDefault(Locale.US);
		preferences.edit().putInt(key(R.string.set_saved_count), 3).commit();
		assertTrue(save() instanceof ASave);
		assertFalse(ratingAsked());
		// Outside Japan the save turns the ask flag off.
		assertFalse(preferences.getBoolean(key(R.string.set_ask_ratings), true));
	}

	@Test
	public void sharingGoesToAnInstalledAppOrSaysItIsMissing() {
		ResolveInfo twitter = new ResolveInfo();
		twitter.activityInfo = new ActivityInfo();
		twitter.activityInfo.name = "com.twitter.composer.ComposerActivity";
		twitter.activityInfo.applicationInfo = new ApplicationInfo();
		twitter.activityInfo.applicationInfo.packageName = "com.twitter.android";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SEND).setType("image/*"), twitter);
		saveScreen(false);
		app.tap(R.id.save_twitter);
		Intent sent = app.host.outside.get(0);
		assertEquals("com.twitter.composer.ComposerActivity", sent.getComponent().getClassName());
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		app.tap(R.id.save_face);
		// No app is registered for the Facebook button, so it shows the instorllapp toast and
		// sends nothing.
		assertEquals(key(R.string.instorllapp), ShadowToast.getTextOfLatestToast());
		assertEquals(1, app.host.outside.size());
	}

	@Test
	public void otherAppsGetTheImageToShare() {
		saveScreen(false);
		app.tap(R.id.save_more);
		Intent sent = app.host.outside.get(0);
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("image/*", sent.getType());
		assertEquals("content://jp.co.JalmeTor.android.app.quick.provider/images/a.png",
				sent.getExtras().get(Intent.EXTRA_STREAM).toString());
	}

	@Test
	public void theRatingDialogsButtons() {
		saveScreen(true);
		// Neutral leaves the ask flag on.
		app.dialogButton(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(preferences.getBoolean(key(R.string.set_ask_ratings), true));
		saveScreen(true);
		// Positive turns the flag off and opens the store listing.
		app.dialogButton(AlertDialog.BUTTON_POSITIVE);
		assertFalse(preferences.getBoolean(key(R.string.set_ask_ratings), true));
		assertEquals("market://details?id=jp.co.JalmeTor.android.app.quick",
				app.host.outside.get(0).getData().toString());
		// Clearing restores the default, so the negative button is checked from a flag that is on.
		preferences.edit().clear().commit();
		saveScreen(true);
		app.dialogButton(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(preferences.getBoolean(key(R.string.set_ask_ratings), true));
		// Negative also turns the flag off but opens nothing, leaving only the store intent.
		assertEquals(1, app.host.outside.size());
	}

	@Test
	public void backKeepsTheEditorAndTopLeavesIt() {
		save();
		Activity editor = app.back();
		assertTrue(editor instanceof AEdit);
		app.back();
		// Back from the editor asks for confirmation with really_tfinish; negative keeps the
		// editor.
		assertEquals(key(R.string.really_tfinish),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		app.dialogButton(AlertDialog.BUTTON_NEGATIVE);
		app.tap(R.id.edit_img_save);
		assertTrue(app.tap(R.id.save_to_top) instanceof ATop);
		// The top button returns to ATop and finishes the editor behind the save screen.
		assertTrue(editor.isFinishing());
	}
}
