/*
 * Shows a live camera preview on a SurfaceView and sets the camera's picture and preview sizes
 * each time the surface changes. surfaceCreated attaches the surface as the preview display.
 * surfaceChanged stops the preview, picks both sizes, applies them and restarts the preview. It
 * reports the chosen preview size to the hosting ACamera, or asks that host to reset if the
 * preview will not start. surfaceDestroyed drops every reference, so later surface callbacks do
 * nothing.
 */
package jp.co.JalmeTor.android.app.quick;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private ACamera callback;
    private Camera.Size previewSize;
    private Camera camera;
    private SurfaceHolder holder;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        // The context must be an ACamera, or this cast throws ClassCastException; it receives
        // layoutPreview and resetPreview.
        callback = (ACamera) context;
        this.camera = camera;

        holder = getHolder();
        holder.addCallback(this);

        // Older platforms need a push-buffer surface for camera preview; from Honeycomb on the
        // type is set automatically.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        if (this.camera != null) {
            try {
                // An IOException is swallowed, which leaves the preview without a display.
                this.camera.setPreviewDisplay(surfaceHolder);
            } catch (IOException e) {
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        if (camera != null && holder.getSurface() != null) {
            try {
                // The preview is stopped before the parameters change; the exception is ignored
                // because the preview may not be running yet.
                camera.stopPreview();
            } catch (Exception e) {
            }

            Camera.Parameters parameters = camera.getParameters();
            List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
            List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
            // If either size list is null or empty, the sizes are left as they are, but the
            // parameters are still applied and the preview restarted.
            if (pictureSizes != null && previewSizes != null && pictureSizes.size() > 0 && previewSizes.size() > 0) {
                Camera.Size pictureSize = chooseBestPictureSize(pictureSizes);
                // The preview size is matched to the picture's aspect ratio, so the preview frames
                // the same area as the shot.
                previewSize = chooseOptimalPreviewSize(previewSizes, pictureSize.width, pictureSize.height);

                parameters.setPictureSize(pictureSize.width, pictureSize.height);
                parameters.setPreviewSize(previewSize.width, previewSize.height);

                callback.layoutPreview(previewSize);
            }
            camera.setParameters(parameters);
            try {
                camera.startPreview();
            } catch (Exception e) {
                // Any failure to start is handed to the host instead of being thrown.
                callback.resetPreview();
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // The camera is neither stopped nor released here; only the references are dropped.
        callback = null;
        camera = null;
        holder = null;
    }

    // Largest 4:3 size below 6 megapixels, otherwise the largest size
    private Camera.Size chooseBestPictureSize(List<Camera.Size> sizes) {
        Camera.Size bestSize = null;
        Comparator<Camera.Size> sizeComparator = new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs) {
                // Subtracting lhs area from rhs area sorts by descending area, so the loop meets
                // the largest sizes first; the sort reorders the caller's list in place.
                return rhs.width * rhs.height - lhs.width * lhs.height;
            }
        };
        Collections.sort(sizes, sizeComparator);
        for (int i = 0; i < sizes.size(); i++) {
            Camera.Size size = sizes.get(i);
            // Long side over short side makes the test independent of orientation. Example:
            // 3264x2448 has ratio 1.333 but area 7,990,272, so it is skipped; 2592x1944 (area
            // 5,038,848) is picked.
            float ratio = Math.max((float) size.width, (float) size.height) / Math.min((float) size.width, (float) size.height);
            if (Math.abs(ratio - 1.3333334f) < 0.05f && size.width * size.height < 6000000) {
                if (size.width * size.height < 480000)
                    bestSize = sizes.get(i);
                else
                    bestSize = sizes.get(i);
                break;
            }
        }
        if (bestSize == null)
            bestSize = sizes.get(0);
        return bestSize;
    }

    // Largest size whose aspect ratio matches the picture size, otherwise the largest size
    private Camera.Size chooseOptimalPreviewSize(List<Camera.Size> sizes, int pictureWidth, int pictureHeight) {
        if (sizes != null) {
            // Example: picture 2592x1944 gives a target of 1.333. Preview 1920x1080 (1.778, delta
            // 0.44) is skipped and 1440x1080 (1.333) is picked; with no match within 0.05, the
            // largest size is used.
            double targetRatio = (double) pictureWidth / pictureHeight;
            Camera.Size result = null;
            Comparator<Camera.Size> sizeComparator = new Comparator<Camera.Size>() {
                @Override
                public int compare(Camera.Size lhs, Camera.Size rhs) {
                    return rhs.width * rhs.height - lhs.width * lhs.height;
                }
            };
            Collections.sort(sizes, sizeComparator);
            for (int i = 0; i < sizes.size(); i++) {
                Camera.Size size = sizes.get(i);
                float ratio = Math.max((float) size.width, (float) size.height) / Math.min((float) size.width, (float) size.height);
                double delta = Math.abs(ratio - targetRatio);
                if (delta < 0.05f) {
                    result = sizes.get(i);
                    break;
                }
            }

            if (result == null)
                result = sizes.get(0);

            return result;
        }
        // Reached only for a null list; surfaceChanged already checks for null before calling.
        return null;
    }
}
