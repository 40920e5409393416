package jp.co.JalmeTor.android.app.quick.bitmap;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * Counts the views that show it and the caches that hold it, and recycles its bitmap once it has
 * been shown and neither shows nor holds it any more.
 */
public class RecyclingDrawable extends BitmapDrawable {

	private int displayCount = 0;
	private int cacheCount = 0;
	private boolean hasBeenDisplayed = false;

	public RecyclingDrawable(Resources res, Bitmap bitmap) {
		super(res, bitmap);
	}

	public synchronized void setDisplayed(boolean displayed) {
		if (displayed) {
			displayCount++;
			hasBeenDisplayed = true;
		} else {
			displayCount--;
		}
		recycleIfUnused();
	}

	public synchronized void setCached(boolean cached) {
		cacheCount += cached ? 1 : -1;
		recycleIfUnused();
	}

	public synchronized boolean isDisplayed() {
		return displayCount > 0;
	}

	private void recycleIfUnused() {
		Bitmap bitmap = getBitmap();
		if (cacheCount <= 0 && displayCount <= 0 && hasBeenDisplayed
				&& bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}
}
