package jp.co.JalmeTor.android.app.quick.util;

import android.os.AsyncTask;
import android.widget.ImageView;

/** Stops the image work that is still pending for a view. */
public class ImageViewRecycler {

	public interface OnImageLoadListener {
		void onImageLoaded(boolean loaded);
	}

	/** ImageFetcher keeps a view's pending load in the view's tag. */
	public static void recycle(ImageView imageView) {
		Object task = imageView.getTag();
		if (task instanceof AsyncTask) {
			((AsyncTask<?, ?, ?>) task).cancel(true);
			imageView.setTag(null);
		}
	}
}
