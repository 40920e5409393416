/*
 * Drives the top screen and the camera screen under Robolectric through a TestApp, whose start,
 * tap and back calls each return the activity that is then on top. The tests check where the top
 * screen's buttons lead, the camera's sizes and preview, that two shutter taps save two different
 * JPEGs under Quick and open AEdit with both, and that with the rotation setting on, a first shot
 * survives a turn to landscape. Taps that must yield two files go through secondShot.
 */
package jp.co.JalmeTor.android.app.quick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TopAndCameraTest {

	private final TestApp app = new TestApp();

	/**
	 * Reads ACamera's private camera field by reflection; the activity must be an ACamera, or
	 * field.get throws IllegalArgumentException.
	 */
	private static Camera camera(Activity activity) throws Exception {
		Field field = ACamera.class.getDeclaredField("camera");
		field.setAccessible(true);
		return (Camera) field.get(activity);
	}

	/** Files are named by the second: the second shot waits for the next one. */
	private Activity secondShot() throws InterruptedException {
		// Spins in 20 ms sleeps until the wall-clock second changes: a call at 1000.97 s taps at
		// 1001.0 s or just after.
		long second = System.currentTimeMillis() / 1000;
		while (System.currentTimeMillis() / 1000 == second) {
			Thread.sleep(20);
		}
		return app.tap(R.id.camera_shutter);
	}

	@Test
	public void theTopScreensButtonsOpenTheirScreens() {
		Activity top = app.start(ATop.class);
		assertTrue(app.tap(R.id.top_camera) instanceof ACamera);
		assertTrue(app.back() instanceof ATop);
		Activity picker = app.tap(R.id.top_gallery);
		// The gallery button's picker carries 1 under the key named by intent_key_to_Activity; the
		// default 0 makes a missing extra fail.
		assertEquals(1, picker.getIntent().getIntExtra(top.getString(R.string.intent_key_to_Activity), 0));
		assertTrue(app.back() instanceof ATop);
		Activity info = app.tap(R.id.top_info);
		assertTrue(info instanceof AInfo);
		assertTrue(app.tap(R.id.info_menu_close) instanceof ATop);
		assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
	}

	@Test
	public void thePreviewStartsWithTheChosenSizesAndStopsOnLeaving() throws Exception {
		Activity screen = app.start(ACamera.class);
		Camera camera = camera(screen);
		Camera.Parameters parameters = camera.getParameters();
		// Width 800 is the picture size and 640 the preview size that the camera screen set.
		assertEquals(800, parameters.getPictureSize().width);
		assertEquals(640, parameters.getPreviewSize().width);
		assertTrue(shadowOf(camera).isPreviewing());
		assertEquals(90, shadowOf(camera).getDisplayOrientation());
		View preview = screen.findViewById(R.id.camera_preview);
		// Width over height must be 3/4 within 0.01.
		assertEquals(3f / 4, (float) preview.getWidth() / preview.getHeight(), 0.01f);
		app.back();
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void twoShotsMakeTwoJpegsAndOpenTheEditorWithBoth() throws Exception {
		Activity screen = app.start(ACamera.class);
		app.tap(R.id.camera_shutter);
		View overlay = screen.findViewById(R.id.camera_overlay);
		assertTrue(OverlayView.overlayImage.getHeight() > OverlayView.overlayImage.getWidth());
		Bitmap drawn = EditorTest.render(overlay);
		// The overlay's centre pixel has alpha 128 give or take 2, so the first shot shows through
		// it half transparent.
		assertEquals(128, Color.alpha(drawn.getPixel(overlay.getWidth() / 2, overlay.getHeight() / 2)), 2);
		Activity editor = secondShot();
		assertTrue(editor instanceof AEdit);
		assertEquals(2, EditorTest.edit(editor).getImageCount());
		assertEquals(3f, EditorState.ratioWidth, 0);
		File[] shots = new File(Environment.getExternalStorageDirectory(), "Quick").listFiles();
		// Sorted by path, so that shots[0] is the same file on every run.
		Arrays.sort(shots);
		assertEquals(2, shots.length);
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().containsAll(
				Arrays.asList(shots[0].getPath(), shots[1].getPath())));
		assertTrue(EditorState.primaryUri.getPath().equals(shots[0].getPath()));
		Bitmap first = BitmapFactory.decodeFile(shots[0].getPath());
		assertEquals(800, first.getWidth());
		assertNotEquals(first.getPixel(10, 10), BitmapFactory.decodeFile(shots[1].getPath()).getPixel(10, 10));
	}

	@Test
	public void withTheRotationSettingTheFirstShotOutlastsATurn() throws Exception {
		app.start(ATop.class);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
				app.tap(R.id.top_camera).getRequestedOrientation());
		app.back();
		app.tap(R.id.top_info);
		// Switching the rotation setting on lets the camera screen follow the sensor.
		app.tap(R.id.setting_switch_camera_rotation);
		app.tap(R.id.info_menu_close);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR,
				app.tap(R.id.top_camera).getRequestedOrientation());
		app.tap(R.id.camera_shutter);
		// Host.turn recreates the camera screen because it no longer asks for a fixed orientation.
		Activity turned = app.host.turn("+land");
		assertEquals(0, shadowOf(camera(turned)).getDisplayOrientation());
		assertTrue(OverlayView.overlayImage.getWidth() > OverlayView.overlayImage.getHeight());
		Activity editor = secondShot();
		assertTrue(editor instanceof AEdit);
		assertEquals(2, EditorTest.edit(editor).getImageCount());
	}
}
