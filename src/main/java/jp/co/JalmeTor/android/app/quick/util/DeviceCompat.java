/*
 * Each check compares the running SDK level with a platform version code, and is true on that
 * release and later.
 */
package jp.co.JalmeTor.android.app.quick.util;

import android.os.Build;

/** Which API levels the device has. */
public class DeviceCompat {

	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean hasJellyBean() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}
}
