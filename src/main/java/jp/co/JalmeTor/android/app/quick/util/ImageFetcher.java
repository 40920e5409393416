package jp.co.JalmeTor.android.app.quick.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import jp.co.JalmeTor.android.app.quick.BitmapScaler;
import jp.co.JalmeTor.android.app.quick.bitmap.RecyclingDrawable;

/**
 * Decodes image files into ImageViews off the main thread, sampled down toward the image size,
 * and keeps them in an ImageCache.
 */
public class ImageFetcher {

	private final Context context;
	private int imageSize;
	private int loadingImage;
	private ImageCache imageCache;
	private volatile boolean exitTasksEarly = false;
	private boolean pauseWork = false;
	private final Object pauseLock = new Object();

	public ImageFetcher(Context context, int imageSize) {
		this.context = context.getApplicationContext();
		this.imageSize = imageSize;
	}

	public void setImageSize(int size) {
		imageSize = size;
	}

	/** The drawable shown while an image loads. */
	public void setLoadingImage(int resId) {
		loadingImage = resId;
	}

	public void addImageCache(FragmentManager fm, ImageCache.CacheParams params) {
		imageCache = ImageCache.getInstance(fm, params);
	}

	public void loadImage(Object data, ImageView imageView) {
		loadImageWithListener(data, imageView, null);
	}

	public void loadImageWithListener(Object data, ImageView imageView,
			ImageViewRecycler.OnImageLoadListener listener) {
		String path = String.valueOf(data);
		ImageViewRecycler.recycle(imageView);
		RecyclingDrawable cached = imageCache == null ? null : imageCache.get(path);
		if (cached != null) {
			imageView.setImageDrawable(cached);
			if (listener != null) {
				listener.onImageLoaded(true);
			}
			return;
		}
		imageView.setImageResource(loadingImage);
		LoadTask task = new LoadTask(path, imageView, listener);
		imageView.setTag(task);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/** While paused, loads wait before they decode, as during a fling. */
	public void setPauseWork(boolean pause) {
		synchronized (pauseLock) {
			pauseWork = pause;
			if (!pause) {
				pauseLock.notifyAll();
			}
		}
	}

	/** While set, loads that have not decoded yet end without a result. */
	public void setExitTasksEarly(boolean exit) {
		exitTasksEarly = exit;
	}

	/** The cache is in memory only: flushing lets go of the images no view shows. */
	public void flushCache() {
		if (imageCache != null) {
			imageCache.trimHidden();
		}
	}

	/** This fetcher stops using the cache; the other screens keep it. */
	public void closeCache() {
		imageCache = null;
	}

	public void clearCache() {
		if (imageCache != null) {
			imageCache.clear();
		}
	}

	private class LoadTask extends AsyncTask<Void, Void, RecyclingDrawable> {
		private final String path;
		private final WeakReference<ImageView> viewReference;
		private final ImageViewRecycler.OnImageLoadListener listener;

		LoadTask(String path, ImageView imageView, ImageViewRecycler.OnImageLoadListener listener) {
			this.path = path;
			this.viewReference = new WeakReference<ImageView>(imageView);
			this.listener = listener;
		}

		@Override
		protected RecyclingDrawable doInBackground(Void... params) {
			synchronized (pauseLock) {
				while (pauseWork && !isCancelled()) {
					try {
						pauseLock.wait();
					} catch (InterruptedException e) {
						return null;
					}
				}
			}
			if (isCancelled() || exitTasksEarly) {
				return null;
			}
			Bitmap bitmap = null;
			try {
				bitmap = BitmapScaler.decodeScaled(context, Uri.fromFile(new File(path)),
						imageSize, imageSize);
			} catch (IOException e) {
			}
			if (bitmap == null) {
				return null;
			}
			RecyclingDrawable drawable = new RecyclingDrawable(context.getResources(), bitmap);
			ImageCache cache = imageCache;
			if (cache != null) {
				cache.put(path, drawable);
			}
			return drawable;
		}

		@Override
		protected void onPostExecute(RecyclingDrawable drawable) {
			ImageView imageView = viewReference.get();
			// A view that was handed another image since then keeps that one.
			if (imageView == null || imageView.getTag() != this) {
				return;
			}
			imageView.setTag(null);
			if (drawable != null) {
				imageView.setImageDrawable(drawable);
			}
			if (listener != null) {
				listener.onImageLoaded(drawable != null);
			}
		}
	}
}
