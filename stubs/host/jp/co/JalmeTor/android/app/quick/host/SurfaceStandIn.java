/*
 * Stand-in for the display's surfaces, on the test class path. Robolectric's SurfaceView holder
 * has no surface and never calls its callbacks; here, as on a device, a SurfaceView that is
 * attached to a window gets a surface once it is laid out, and its callbacks hear of it.
 */
package jp.co.JalmeTor.android.app.quick.host;

import android.graphics.PixelFormat;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

@Implements(SurfaceView.class)
public class SurfaceStandIn extends ShadowSurfaceView {

	@RealObject
	private SurfaceView view;

	private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
		private final Surface surface = new Surface();

		@Override
		public Surface getSurface() {
			return surface;
		}
	};

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Implementation
	@Override
	protected void onAttachedToWindow() {
		// Runs after the layout pass that attached the view.
		view.post(new Runnable() {
			@Override
			public void run() {
				for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(
						holder.getCallbacks())) {
					callback.surfaceCreated(holder);
					callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(),
							view.getHeight());
				}
			}
		});
	}
}
