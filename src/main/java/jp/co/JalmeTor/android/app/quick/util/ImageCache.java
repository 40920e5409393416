package jp.co.JalmeTor.android.app.quick.util;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;

import java.util.Map;

import jp.co.JalmeTor.android.app.quick.bitmap.RecyclingDrawable;

/**
 * In-memory cache of decoded images, keyed by file path and sized at a share of the app's memory.
 */
public class ImageCache {

	private static final String TAG = "ImageCache:";

	private final LruCache<String, RecyclingDrawable> memoryCache;

	public static class CacheParams {
		final String name;
		float memCacheSizePercent = 0.1f;

		public CacheParams(Context context, String name) {
			this.name = name;
		}

		/** The share of the app's memory that the cache may take, such as 0.25f. */
		public void setMemCacheSizePercent(float percent) {
			memCacheSizePercent = percent;
		}
	}

	private ImageCache(CacheParams params) {
		int kilobytes = Math.round(params.memCacheSizePercent
				* Runtime.getRuntime().maxMemory() / 1024);
		memoryCache = new LruCache<String, RecyclingDrawable>(kilobytes) {
			@Override
			protected int sizeOf(String key, RecyclingDrawable value) {
				return Math.max(1, value.getBitmap().getByteCount() / 1024);
			}

			@Override
			protected void entryRemoved(boolean evicted, String key, RecyclingDrawable oldValue,
					RecyclingDrawable newValue) {
				oldValue.setCached(false);
			}
		};
	}

	/**
	 * The cache of this name, kept in a retained fragment so that the screens of one activity
	 * share it and it outlives a configuration change.
	 */
	static ImageCache getInstance(FragmentManager fm, CacheParams params) {
		String tag = TAG + params.name;
		RetainFragment holder = (RetainFragment) fm.findFragmentByTag(tag);
		if (holder == null) {
			holder = new RetainFragment();
			fm.beginTransaction().add(holder, tag).commitAllowingStateLoss();
		}
		if (holder.cache == null) {
			holder.cache = new ImageCache(params);
		}
		return holder.cache;
	}

	RecyclingDrawable get(String key) {
		return memoryCache.get(key);
	}

	void put(String key, RecyclingDrawable drawable) {
		drawable.setCached(true);
		memoryCache.put(key, drawable);
	}

	/** Lets go of the images that no view shows. */
	void trimHidden() {
		for (Map.Entry<String, RecyclingDrawable> entry : memoryCache.snapshot().entrySet()) {
			if (!entry.getValue().isDisplayed()) {
				memoryCache.remove(entry.getKey());
			}
		}
	}

	void clear() {
		memoryCache.evictAll();
	}

	public static class RetainFragment extends Fragment {
		ImageCache cache;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}
	}
}
