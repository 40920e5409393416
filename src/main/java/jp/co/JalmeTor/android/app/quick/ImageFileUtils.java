/*
 * Loads, rotates, copies and names image files for the app. loadBitmapScaled decodes a content Uri
 * to a square target size through BitmapScaler. It then copies the same Uri into private app
 * storage, because readExifRotation needs a file path. Last, it hands the bitmap and its rotation
 * to rotateBitmap. The remaining helpers work on their own: registering a saved JPEG with the
 * media scanner, checking the package name, building a time-stamped output path under external
 * storage, and showing a centered toast.
 */
package jp.co.JalmeTor.android.app.quick;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.view.Gravity;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 画像ファイルUtils
 *
 */
public class ImageFileUtils {

    /**
    * 画像ファイルから回転情報の取得
    */
    public static int readExifRotation(String path) {
        // A null or empty path means no rotation, so the caller keeps the bitmap as decoded.
        if (path == null || path.length() == 0 || path.equals(""))
            return 0;

        ExifInterface exif = null;
        // If the file cannot be read, exif stays null and the method falls through to return 0.
        try {
            exif = new ExifInterface(path);
        } catch (IOException e) {
        	e.printStackTrace();
        }
        if (exif != null) {
            // The -1 default marks a missing orientation tag, which is reported as 0 like an
            // unreadable file.
            int rotation = exif.getAttributeInt(
            		ExifInterface.TAG_ORIENTATION,
            		-1);
            if (rotation != -1) {
                // degreeに変換
                switch (rotation) {
                case 3:
                    rotation = 180;
                    break;
                case 6:
                    rotation = 90;
                    break;
                case 8:
                    rotation = 270;
                    break;
                default:
                    rotation = 0;
                }
                return rotation;
            }
        }
        return 0;
    }

    /**
     * ImageにあるURLをBitmapに変換する
     * @param squareSize 正方形のサイズ
     */
    public static Bitmap loadBitmapScaled(Context context, Uri url, float squareSize) {
    	// Declared outside the try so the OutOfMemoryError handler can recycle a bitmap that was
    	// already decoded before the failure.
    	Bitmap scaledBitmap = null;
    	try {
	    	int width = (int)squareSize;
	    	int height = (int)squareSize;
	        scaledBitmap = BitmapScaler.decodeScaled(context, url, width, height);
	        // The Uri is copied again into the private file "selected.image", overwriting any
	        // earlier copy, only so its EXIF can be read by path; if the copy fails, the path is
	        // null and no rotation is applied.
	        String path = copyUriToFile(context, url, "selected.image");
	        scaledBitmap = rotateBitmap(scaledBitmap, readExifRotation(path));
        } catch (Exception e) {
            // Any other failure, including an IOException from decoding, gives null to the caller.
            scaledBitmap = null;
        } catch (OutOfMemoryError e) {
        	e.printStackTrace();
        	if (scaledBitmap!=null && !scaledBitmap.isRecycled()) {
	            scaledBitmap.recycle();
	            scaledBitmap = null;
	        }
        	// Retries with the size cut to 70% and truncated to an int, for example 1000 then 700
        	// then 490, recursing on each new out-of-memory failure.
        	scaledBitmap = loadBitmapScaled(context, url, (int) (squareSize*0.7f));
        }
        return scaledBitmap;
    }

    /**
     * Bitmap画像を回転させる
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int rotation) {
        // Once this method returns a new bitmap, the bitmap passed in has been recycled, so
        // callers must keep only the returned reference.
        if (rotation == 0 || bitmap == null)
            return bitmap;

        Matrix matrix = new Matrix();
        // Rotating about the center keeps the content in place; createBitmap with a matrix sizes
        // the result to the rotated bounds, so 90 and 270 swap width and height.
        matrix.setRotate(rotation, bitmap.getWidth()/2f, bitmap.getHeight()/2f);
        try {
            Bitmap rotatedBitmap = Bitmap.createBitmap(
                    bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(),
                    matrix,
                    true);

            // createBitmap can return the same object, and recycling it then would destroy the
            // result.
            if (bitmap != rotatedBitmap) {
                bitmap.recycle();
                bitmap = rotatedBitmap;
            }
        } catch (OutOfMemoryError e) {
        }
        // If memory runs out, the original bitmap comes back unrotated and still usable.
        return bitmap;
    }

    /**
     * 指定されたファイルを内部にコピーする
     *
     * @param context
     *            {@link Context} object, passed to
     *            {@link Context#getContentResolver()}
     * @param inputUri
     *            {@link Uri} of the selected image
     * @param outputName
     *            The file name without directory.
     * @return The absolute path of the created image file. Returns null if
     *         failed to copy.
     */
    public static String copyUriToFile(Context context, Uri inputUri,
            String outputName) {
            String outputPath = null;
            // MODE_PRIVATE replaces any existing file of the same name in the app's private files
            // directory.
            try (InputStream ins = context.getContentResolver().openInputStream(
                        inputUri);
                FileOutputStream outputStream = context.openFileOutput(outputName,
                        Context.MODE_PRIVATE)) {
                // The stream is copied in 4096-byte chunks until read returns -1 at end of stream.
                byte[] buffer = new byte[4096];
                while (true) {
                    int len = ins.read(buffer);
                    if (-1 == len)
                        break;
                    outputStream.write(buffer, 0, len);
                }
                ins.close();
                outputStream.flush();
                outputStream.close();
                File path = context.getFileStreamPath(outputName);
                outputPath = path.getAbsolutePath();
            } catch (Exception e) {
            }
            return outputPath;
    }

    /** システムデータベースにファイルを登録する * */
    public static void scanMedia(Context ctxt, String filepath) {
        // The MIME type is always given as image/jpeg, and no completion callback is registered.
        MediaScannerConnection.scanFile(ctxt, new String[] { filepath },
                new String[] { "image/jpeg" }, null);
    }

    /**
     * パッケージ名からカメラ版でないかを判定する
     */
    public static boolean isNotCameraApp(Context context) {
        // Characters 13 through 18 of the package name are compared with "Camera"; any other text
        // counts as not the camera build.
        String activity = context.getPackageName().substring(13, 19);
        return (!activity.equals("Camera"));
    }

    /**
     * 抽出フォルダに保存するファイルのパスを作る
     */
    public static String createOutputPath(Context context, String fileExt) {
		long time = System.currentTimeMillis();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		SimpleDateFormat sdf = null;
		// Only the exact Japan locale gets the year-first stamp; every other locale gets an
		// English month abbreviation first.
		if (Locale.getDefault().equals(Locale.JAPAN)) {
			sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.JAPAN);
		} else {
			sdf = new SimpleDateFormat("MMMddyyyy_HHmmss", Locale.US);
		}

		// Both the folder and the file name prefix come from the app_name_folder string resource,
		// so the file sits in a folder of the same name at the external storage root.
		String prefix = Environment.getExternalStorageDirectory().getPath()
				+ "/" + context.getString(R.string.app_name_folder);
		String filename = context.getString(R.string.app_name_folder) + "_"
				+ sdf.format(cal.getTime()) + fileExt;
		String outputPath = prefix + "/" + filename;

		// The folder is created when missing so that callers can write straight to the returned
		// path.
		File folder = new File(prefix);
		if (!folder.exists()) {
			if (!folder.mkdir()) {
		        // failed to create dest directory
			}
		}

        return outputPath;
    }

    /** トースト */
    static void showToast(Context ctxt, String message) {
        Toast toast = Toast.makeText(ctxt, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

}
