package jp.co.JalmeTor.android.app.quick;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class provides a method to get a downscaled Bitmap from an image Uri.
 */
public class BitmapScaler {
	
	/**
	 * Returns the largest power of 2 that does not exceed the smaller of the
	 * width and height ratios.
	 */
	static int sampleSize(int currentWidth, int currentHeight, int desiredWidth, int desiredHeight) {
		// Example: 4000x3000 toward 1000x1000 gives ratios 4 and 3. The minimum is 3, so the
		// sample size is 2.
		final double widthRatio = (double)currentWidth/(double)desiredWidth;
		final double heightRatio = (double)currentHeight/(double)desiredHeight;
		final double maxRatio = Math.min(widthRatio, heightRatio);
		
		float sampleSize;
		for (sampleSize = 1.0F; sampleSize*2.0F <= maxRatio; sampleSize *= 2.0F) {}
		
		return (int) sampleSize;
	}
	
	/**
	 * Return a bitmap decoded from the input stream, reduced towards the desired size.
	 * 
	 * @param ctxt     Application Context.
	 * @param uri      Our input stream.
	 * @param DESIRED_WIDTH   Ideal width of the returned bitmap.
	 * @param DESIRED_HEIGHT  Ideal height of our returned bitmap.
	 * 
	 * @return         The decoded bitmap, or null if decoding failed.
	 */
	public static Bitmap decodeScaled(Context ctxt, Uri uri, final int DESIRED_WIDTH, final int DESIRED_HEIGHT) throws IOException {
		InputStream inp = null;
		final int INPUT_SIZE_LIMIT = 3400;  // in pixels (either width or height)
		int target_width, target_height;
		
		final BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;  // don't load contents, just bounds
		// The first pass reads only the bounds. The stream is consumed by it, so it is opened
		// again for the real decode.
		inp = ctxt.getContentResolver().openInputStream(uri);
		BitmapFactory.decodeStream(inp, null, opts);
		inp.close();
		
		opts.inJustDecodeBounds = false;
		
		target_width = computeTargetDimension(DESIRED_WIDTH, DESIRED_HEIGHT,
				opts.outWidth, opts.outHeight);
		// The same helper computes the height by swapping every width argument with its height.
		target_height = computeTargetDimension(DESIRED_HEIGHT, DESIRED_WIDTH,
				opts.outHeight, opts.outWidth);
		
		opts.inSampleSize = sampleSize(opts.outWidth, opts.outHeight, target_width, target_height);
		
		// For images below the size limit, a sample size of 4 or more is reduced to 2.
		final int MAX_INDIV = Math.max(opts.outWidth, opts.outHeight);
		// Example: a 3000x2000 image whose sample size came out as 4 is decoded at 2, giving
		// 1500x1000.
		if ((MAX_INDIV < INPUT_SIZE_LIMIT) && (opts.inSampleSize >= 4))
			opts.inSampleSize = 2;
		
		inp = ctxt.getContentResolver().openInputStream(uri);
		Bitmap predecode;
		try {
			predecode = BitmapFactory.decodeStream(inp, null, opts);
		} finally {
			inp.close();
		}
		
		if (predecode == null) return predecode;  // failed
		
		// Maybe the bitmap is larger than we need, so scale down
		if ((predecode.getWidth() <= target_width)
				&& (predecode.getHeight() <= target_height)) {
			return predecode;
		} else {
			Bitmap scaled = null;
			// Decoded images of up to this many pixels are returned as they are, even when they
			// exceed the target.
			if (predecode.getHeight() * predecode.getWidth() <= 1587600) {	// 1260×1260
				scaled = predecode;
			}
			// 指定サイズへのリサイズ
			else if (target_width*target_height > 1440000) {
				scaled = scale_exact(predecode, target_width, target_height);
			// 自由矩形方式
			} else if (predecode.getWidth() * predecode.getHeight() > 6000000){
				scaled = scale_freeRect(predecode, target_width, target_height);
			} else {
				scaled = predecode;
			}
			return scaled;
		}
	}

	// 自由矩形方式
	private static Bitmap scale_freeRect(Bitmap predecode, int target_width, int target_height) {
		Bitmap scaled;
		// 画像サイズ指定
		float DESIRED_SIZE = 1200;
		// どの程度、画像サイズを縮小するか計算
		float ratioW = DESIRED_SIZE / target_width;
		float ratioH = DESIRED_SIZE / target_height;
		float ratio = Math.max(ratioW, ratioH);  // 横・縦の短いの方に合わせる

		// 長辺・短辺の長さの比(short/long)が1:2以上の場合、長辺が1200pxに収まるよう、短辺を調整する
		if (((float) Math.max(target_width, target_height))/Math.min(target_width, target_height) > 2) {
			ratio = Math.min(ratioW, ratioH);
		}
		// リサイズ
		scaled = Bitmap.createScaledBitmap(predecode,
				(int)(target_width * ratio), (int)(target_height * ratio), true);
		// The decoded bitmap is recycled here, so callers get only the scaled one.
		predecode.recycle();
		return scaled;
	}

	// 指定サイズへのリサイズ
	private static Bitmap scale_exact(Bitmap predecode, int target_width, int target_height) {
		Bitmap scaled;
		// リサイズ
		scaled = Bitmap.createScaledBitmap(predecode, target_width, target_height, true);
		predecode.recycle();
		return scaled;
	}

	/**
	 * If both desired sizes are 0, the image size is kept. If only this one is 0, it follows the
	 * other's scale. Otherwise it is enlarged so that both desired sizes are covered. Example:
	 * desired 1000x1000 and image 4000x2000 give width 2000 and height 1000.
	 */
	private static int computeTargetDimension(final int desiredPrimary,
			final int desiredSecondary, final int outPrimary,
			final int outSecondary) {
		int outputDimension;
		if ((desiredPrimary == 0) && (desiredSecondary == 0)) {
			outputDimension = outPrimary;
		} else if (desiredPrimary == 0) {
			final double ratio = (double) desiredSecondary / outSecondary;
			outputDimension = (int) (ratio * outPrimary);
		} else {
			outputDimension = desiredPrimary;
			final double complement = (double) outSecondary / outPrimary;
			double alternateOutput = outputDimension * complement;
			if ((desiredSecondary != 0) && (alternateOutput < desiredSecondary)) {
				outputDimension = (int) (desiredSecondary / complement);
			}
		}
		return outputDimension;
	}
}
