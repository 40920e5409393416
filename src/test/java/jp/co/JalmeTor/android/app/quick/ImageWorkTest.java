/*
 * Checks two pieces of image handling directly: when RecyclingDrawable recycles its bitmap, and
 * how ImageFetcher reports loads that are paused, exited early or unreadable. The first test shows
 * a bitmap is recycled only after it has been shown and is then neither shown nor cached. The
 * second appends each listener result in order to one list, so the closing string holds one entry
 * per load that reported.
 */
package jp.co.JalmeTor.android.app.quick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.JalmeTor.android.app.quick.bitmap.RecyclingDrawable;
import jp.co.JalmeTor.android.app.quick.host.Host;
import jp.co.JalmeTor.android.app.quick.util.ImageFetcher;
import jp.co.JalmeTor.android.app.quick.util.ImageViewRecycler;

@RunWith(RobolectricTestRunner.class)
public class ImageWorkTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private RecyclingDrawable drawable() {
		// A small 4×4 ARGB bitmap is enough, since only its recycled state is checked.
		return new RecyclingDrawable(context.getResources(), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
	}

	@Test
	public void aBitmapIsRecycledOnceShownThenNeitherShownNorCached() {
		RecyclingImageView view = new RecyclingImageView(context);
		RecyclingDrawable cached = drawable();
		cached.setCached(true);
		view.setImageDrawable(cached);
		// Setting the same drawable twice and then clearing the view leaves it cached, so it must
		// survive; only dropping the cache flag afterwards recycles it.
		view.setImageDrawable(cached);
		view.setImageDrawable(null);
		assertFalse(cached.getBitmap().isRecycled());
		cached.setCached(false);
		assertTrue(cached.getBitmap().isRecycled());

		// A drawable that was never shown keeps its bitmap even when its cache flag is dropped.
		RecyclingDrawable neverShown = drawable();
		neverShown.setCached(true);
		neverShown.setCached(false);
		assertFalse(neverShown.getBitmap().isRecycled());
	}

	@Test
	public void pausedLoadsWaitAndLoadsCutShortOrUnreadableReportFailure() throws Exception {
		// An 800×600 JPEG whose left half is red, written with a modification time of 1000 s.
		File beach = TestApp.image("Holiday", "beach.jpg", 800, 600, Color.RED, 1000);
		final List<Boolean> results = new ArrayList<Boolean>();
		ImageViewRecycler.OnImageLoadListener listener = new ImageViewRecycler.OnImageLoadListener() {
			@Override
			public void onImageLoaded(boolean loaded) {
				results.add(loaded);
			}
		};
		Host host = new Host();
		ImageFetcher fetcher = new ImageFetcher(context, 100);
		ImageView view = new ImageView(context);
		fetcher.setPauseWork(true);
		fetcher.loadImageWithListener(beach.getPath(), view, listener);
		// The sleep gives the background load time to run and the looper idle delivers anything it
		// posted; an empty list proves the paused load waited.
		Thread.sleep(100);
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(results.isEmpty());
		fetcher.setPauseWork(false);
		host.settle();
		// Pixel (10, 10) lies in the red left half; the tolerance of 3 absorbs JPEG error.
		int pixel = ((RecyclingDrawable) view.getDrawable()).getBitmap().getPixel(10, 10);
		assertEquals(255, Color.alpha(pixel));
		assertEquals(255, Color.red(pixel), 3);
		assertEquals(0, Color.green(pixel), 3);
		assertEquals(0, Color.blue(pixel), 3);

		ImageView late = new ImageView(context);
		fetcher.setExitTasksEarly(true);
		fetcher.loadImageWithListener(beach.getPath(), late, listener);
		host.settle();
		// With early exit set, the view gets no drawable and the listener reports false.
		assertNull(late.getDrawable());
		fetcher.setExitTasksEarly(false);
		fetcher.loadImageWithListener(beach.getPath() + ".missing", new ImageView(context), listener);
		host.settle();
		// true from the resumed load, false from the early exit, false from the missing file.
		assertEquals("[true, false, false]", results.toString());
	}
}
