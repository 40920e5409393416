/*
 * Stand-in for the device's camera, on the test class path. Robolectric's camera hands takePicture
 * an empty picture; this one hands over a real JPEG of the picture size the app set. Each shot is
 * a plain scene of its own (a disc on a background, in other colours), so that shots differ.
 */
package jp.co.JalmeTor.android.app.quick.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {

	private static int shots = 0;

	@RealObject
	private Camera camera;

	/** One back camera, its sensor mounted a quarter turn round, as on most phones. */
	@Implementation
	protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = 90;
	}

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
			Camera.PictureCallback jpeg) {
		Camera.Size size = camera.getParameters().getPictureSize();
		Bitmap picture = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(picture);
		float hue = (shots * 140) % 360;
		canvas.drawColor(Color.HSVToColor(new float[] { hue, 0.4f, 0.95f }));
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.HSVToColor(new float[] { (hue + 180) % 360, 0.8f, 0.6f }));
		canvas.drawCircle(size.width * (shots % 2 == 0 ? 0.35f : 0.65f), size.height / 2f,
				size.height / 4f, paint);
		shots++;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		if (shutter != null) {
			shutter.onShutter();
		}
		if (jpeg != null) {
			jpeg.onPictureTaken(out.toByteArray(), camera);
		}
	}
}
