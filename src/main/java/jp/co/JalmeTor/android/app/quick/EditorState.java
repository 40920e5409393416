/*
 * Holds the shared editor state in static fields: up to two images, each a URI and a bitmap, plus
 * the output ratio. Every release path recycles a bitmap before nulling its field, so readers see
 * null rather than a recycled bitmap. Swapping and switching install fresh mutable ARGB_8888
 * copies in the slots.
 */
package jp.co.JalmeTor.android.app.quick;

import android.graphics.Bitmap;
import android.net.Uri;

public class EditorState {
    public static Uri primaryUri = null;
    public static Uri secondaryUri = null;
    public static float ratioWidth;
    public static float ratioHeight;
    public static Bitmap primaryBitmap;
    public static Bitmap secondaryBitmap;

    /**
     * Returns short side over long side, so the result lies between 0 and 1 and is 0 for null.
     * Example: 1080x1920 gives 0.5625.
     */
    public static float getAspectRatio(Bitmap bm) {
        if (bm == null) {
            return 0;
        } else {
            float w = bm.getWidth();
            float h = bm.getHeight();
            return Math.min(w, h)/Math.max(w, h);
        }
    }

    public static void setRatio(float w, float h) {
        ratioHeight = h;
        ratioWidth = w;
    }

    public static void applyRatioFor(Bitmap bm)
    {
        float ratio = getAspectRatio(bm);
        // Float equality is exact. 1080x1920 and 720x1280 give exactly 9/16, but 1080x1921 falls
        // through to 3:4, as does a null bitmap.
        if (ratio == 9.0f/16.0f) {
            setRatio(9, 16);
        } else if (ratio == 1) {
            setRatio(1, 1);
        } else {
            setRatio(3, 4);
        }
    }

    private static void recycleQuietly(Bitmap bm)
    {
        if (bm != null && !bm.isRecycled()) {
            bm.recycle();
        }
    }

    /**
     * 1 releases the primary bitmap and 2 the secondary; other values do nothing, and the URIs are
     * kept.
     */
    public static void releaseBitmap(int i)
    {
        switch (i) {
        case 1:
            recycleQuietly(primaryBitmap);
            primaryBitmap = null;
            break;
        case 2:
            recycleQuietly(secondaryBitmap);
            secondaryBitmap = null;
            break;
        }
    }

    public static boolean hasImages()
    {
        // Tests only the URIs, not whether the bitmaps are loaded.
        return primaryUri != null || secondaryUri != null;
    }

    public static void swapImages()
    {
        // Both bitmaps must be non-null, or copy throws a NullPointerException. The temporary copy
        // is recycled once its second copy exists.
        Bitmap tempBitmap = primaryBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Uri tempUri = primaryUri;
        primaryUri = secondaryUri;
        primaryBitmap = secondaryBitmap.copy(Bitmap.Config.ARGB_8888, true);
        secondaryUri = tempUri;
        secondaryBitmap = tempBitmap.copy(Bitmap.Config.ARGB_8888, true);
        tempBitmap.recycle();
    }

    /**
     * 0 drops the primary image and promotes the secondary into its slot, which requires a
     * non-null secondary bitmap. 1 drops the secondary image, and other values change nothing.
     */
    public static void switchImage(int removeSide)
    {
        if (removeSide == 0) {
            primaryUri = null;
            recycleQuietly(primaryBitmap);
            primaryBitmap = null;
            primaryUri = secondaryUri;
            primaryBitmap = secondaryBitmap.copy(Bitmap.Config.ARGB_8888, true);
            secondaryUri = null;
            recycleQuietly(secondaryBitmap);
            secondaryBitmap = null;

        } else if (removeSide == 1) {
            secondaryUri = null;
            recycleQuietly(secondaryBitmap);
            secondaryBitmap = null;
        }
    }

    public static void clearAll()
    {
        primaryUri = null;
        secondaryUri = null;
        recycleQuietly(primaryBitmap);
        primaryBitmap = null;
        recycleQuietly(secondaryBitmap);
        secondaryBitmap = null;
    }
}
