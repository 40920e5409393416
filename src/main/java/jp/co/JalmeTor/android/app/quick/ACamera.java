package jp.co.JalmeTor.android.app.quick;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Camera screen for a double exposure: the first shot lies half transparent over the live
 * preview while the second is lined up, then both open in the editor.
 */
public class ACamera extends Activity implements View.OnClickListener, Camera.PictureCallback {

	/** ZoomImageView handles touches itself only while this is false. */
	static boolean zoomEnabled = false;

	private Camera camera;
	private CameraPreview preview;
	private FrameLayout previewLayout;
	private OverlayView overlayView;
	private boolean shooting = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		// On, the screen turns with the device; off, it stays portrait.
		boolean rotate = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean(getString(R.string.set_incamera_rotation), false);
		setRequestedOrientation(rotate ? ActivityInfo.SCREEN_ORIENTATION_SENSOR
				: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_acamera);
		previewLayout = (FrameLayout) findViewById(R.id.camera_preview);
		overlayView = (OverlayView) findViewById(R.id.camera_overlay);
		findViewById(R.id.camera_shutter).setOnClickListener(this);
		if (savedInstanceState == null) {
			// A new double exposure starts with no shot.
			EditorState.clearAll();
			OverlayView.overlayImage = null;
		} else if (EditorState.primaryUri != null) {
			// Turned with the device: the first shot stays, turned for the new screen.
			showFirstShot();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		openCamera();
	}

	@Override
	protected void onPause() {
		releaseCamera();
		super.onPause();
	}

	private void openCamera() {
		try {
			camera = Camera.open();
		} catch (RuntimeException e) {
			camera = null;
		}
		if (camera == null) {
			ImageFileUtils.showToast(getApplicationContext(), getString(R.string.camera_error));
			finish();
			return;
		}
		camera.setDisplayOrientation(displayOrientation());
		preview = new CameraPreview(this, camera);
		previewLayout.addView(preview, 0);
	}

	private void releaseCamera() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		if (preview != null) {
			previewLayout.removeView(preview);
			preview = null;
		}
		shooting = false;
	}

	/** Degrees the preview turns so that it stands as the screen does. */
	private int displayOrientation() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(0, info);
		int degrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
		return (info.orientation - degrees + 360) % 360;
	}

	/**
	 * Sizes the preview, and the overlay over it, to the preview size's aspect within the screen.
	 */
	void layoutPreview(Camera.Size size) {
		boolean turned = displayOrientation() % 180 != 0;
		float width = turned ? size.height : size.width;
		float height = turned ? size.width : size.height;
		Point screen = new Point();
		getWindowManager().getDefaultDisplay().getSize(screen);
		float scale = Math.min(screen.x / width, screen.y / height);
		ViewGroup.LayoutParams params = previewLayout.getLayoutParams();
		params.width = Math.round(width * scale);
		params.height = Math.round(height * scale);
		previewLayout.setLayoutParams(params);
	}

	/** Lays the first shot over the preview, at most the screen's size. */
	private void showFirstShot() {
		Point screen = new Point();
		getWindowManager().getDefaultDisplay().getSize(screen);
		// The picture is in the sensor's frame: it turns as the preview does, to line up.
		OverlayView.overlayImage = ImageFileUtils.rotateBitmap(ImageFileUtils.loadBitmapScaled(
				this, EditorState.primaryUri, Math.max(screen.x, screen.y)), displayOrientation());
		overlayView.invalidate();
	}

	/** The preview failed to start: the camera is released and opened again. */
	void resetPreview() {
		releaseCamera();
		openCamera();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.camera_shutter && camera != null && !shooting) {
			shooting = true;
			camera.takePicture(null, null, this);
		}
	}

	@Override
	public void onPictureTaken(byte[] data, Camera cam) {
		shooting = false;
		String path = ImageFileUtils.createOutputPath(this, ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(path);
			out.write(data);
			out.close();
		} catch (IOException e) {
			ImageFileUtils.showToast(getApplicationContext(), getString(R.string.save_failed));
			camera.startPreview();
			return;
		}
		ImageFileUtils.scanMedia(this, path);
		Uri uri = Uri.fromFile(new File(path));
		if (EditorState.primaryUri == null) {
			EditorState.primaryUri = uri;
			EditorState.primaryBitmap = ImageFileUtils.loadBitmapScaled(this, uri, 200);
			showFirstShot();
			camera.startPreview();
		} else {
			EditorState.secondaryUri = uri;
			EditorState.secondaryBitmap = ImageFileUtils.loadBitmapScaled(this, uri, 200);
			EditorState.applyRatioFor(EditorState.primaryBitmap);
			startActivity(new Intent(this, AEdit.class));
			finish();
		}
	}
}
