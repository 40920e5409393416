/*
 * Shows one bitmap decoded from a Uri, lets the user drag, pinch-zoom and rotate it, and can
 * export the transformed result as a new bitmap. Decoding sizes the bitmap against the app's
 * memory class and then fits it to the view. Every gesture only changes translateX, translateY,
 * scale and rotation, and updateMatrix turns those four into the matrix used by onDraw and
 * isPointInImage; getSaveImg rebuilds an equivalent matrix divided by fitZoom. fitZoom, pivotX and
 * pivotY record the fitted state so setPivot can return to it, and release recycles the bitmaps
 * and nulls the matrices.
 */
package jp.co.JalmeTor.android.app.quick;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

public class ZoomImageView extends View implements View.OnTouchListener {

	private Context context;

	private float imageWidth;
	private float imageHeight;
	private float viewWidth;
	private float viewHeight;
	private Bitmap image = null;
	private Bitmap viewCache = null;
	private Paint paint;
	private Matrix matrix;
	private Matrix inverseMatrix;
	/**
	 * Paint alpha on a 0 to 255 scale; getAlpha and setAlphaLevel convert to and from a
	 * percentage.
	 */
	private int alpha;
	private float translateX = 0.00f;
	private float translateY = 0.00f;
	private float scale = 1.00f;
	private float rotation = 0.0f;
	private int maxAlpha = 255;
	private float pivotX = 0.0f;
	private float pivotY = 0.0f;
	/**
	 * Scale chosen by fitToView; getSaveImg divides by it to export at bitmap resolution instead
	 * of screen size.
	 */
	private float fitZoom = 1.0f;
	private float pivotRotation = 0.0f;

	private float touchX;
	private float touchY;
	private boolean singleTouch = true;
	private float midX;
	private float midY;
	private float offsetX;
	private float offsetY;
	private float startDistance;
	private float startScale;
	// Point mapped back through the inverse matrix when a finger is lifted
	private float[] mappedPoint;
	/**
	 * Zero also means no previous angle: rotationDelta then seeds it from the current finger
	 * angle, so a new gesture starts with a delta of 0.
	 */
	private float lastAngle;

	// --------------

	public ZoomImageView(Context context, Uri uri, float width, float height,
			boolean fitType, boolean initialAlpha) {

		super(context);
		this.context = context;
		this.viewWidth = width;
		this.viewHeight = height;

		// With initialAlpha set, the paint starts at Math.round(255 * 50 / 100f) = 128, about half
		// opacity.
		alpha = maxAlpha;
		if (initialAlpha)
			alpha = Math.round(maxAlpha * 50 / 100.0f);

		initMatrices();
		setImage(uri);
	}

	// 初期化
	public ZoomImageView(Context context, Uri uri, float width, float height) {

		super(context);
		// Only this constructor registers the view as its own touch listener; with the other one,
		// gestures reach handleTouch only if a caller forwards them.
		setOnTouchListener(this);
		this.context = context;
		this.viewWidth = width;
		this.viewHeight = height;

		alpha = maxAlpha;
		// This constructor always starts at alpha 128, about half opacity.
		alpha = Math.round(alpha * 50 / 100.0f);
		initMatrices();
		setImage(uri);
	}

	private float rotationDelta(MotionEvent event) {
		// two align points
		float x1 = event.getX(0);
		float y1 = event.getY(0);

		// reference point
		float x2 = event.getX(1);
		float y2 = event.getY(1);

		// Calculate current angle relative to reference point
		// helps to calculate amount of rotating
		float xDelta = x2 - x1;
		float yDelta = y2 - y1;
		double tanAngle = Math.atan2(yDelta, xDelta);

		float degData = (float) Math.toDegrees(tanAngle);
		// Init start angle
		if (lastAngle == 0f) {
			lastAngle = degData;
		}
		float rotationDelta = degData - lastAngle;

		// Wraps the delta into the range -180 to 180: going from 170 to -170 degrees gives -340,
		// corrected to +20.
		if (rotationDelta < -180)
			rotationDelta += 360;
		else if (rotationDelta > 180)
			rotationDelta -= 360;
		lastAngle = degData;
		return rotationDelta;
	}

	private void recycleBitmap(Bitmap bitmap) {
		// Any exception from recycling is ignored, and a null or already recycled bitmap is
		// skipped.
		try {
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		} catch (Exception e) {
		}
	}

	private void initMatrices() {
		matrix = new Matrix();
		lastAngle = rotation;
		mappedPoint = new float[] { 0.0f, 0.0f };
		inverseMatrix = new Matrix();
		paint = new Paint(Paint.DITHER_FLAG);
		paint.setFilterBitmap(true);
		paint.setAlpha(alpha);
	}

	private void fitToView() {
		imageWidth = image.getWidth();
		imageHeight = image.getHeight();
		// A landscape bitmap is turned 90 degrees, so its width is matched to the view height and
		// its height to the view width, and the larger ratio makes it cover the view.
		if (imageWidth > imageHeight) {
			rotation = 90;
			scale = Math.max(viewHeight / imageWidth, viewWidth / imageHeight);
			translateX = (viewWidth - (imageWidth * scale)) / 2.0f;
			translateY = (viewHeight - (imageHeight * scale)) / 2.0f;

		} else {
			rotation = 0;
			scale = Math.max(viewWidth / imageWidth, viewHeight / imageHeight);
			translateX = (viewWidth - (imageWidth * scale)) / 2.0f;
			translateY = (viewHeight - (imageHeight * scale)) / 2.0f;
		}
		// The fitted rotation, scale and translation are stored so setPivot can restore this
		// state.
		pivotRotation = rotation;
		fitZoom = scale;

		pivotX = translateX;
		pivotY = translateY;
		updateMatrix();
		this.invalidate();
	}

	private void updateMatrix() {
		if (matrix != null) {
			matrix.reset();
			// Pre-operations apply first: each point is scaled, then rotated about the centre of
			// the scaled bitmap, then translated, so rotating never moves the image centre.
			matrix.preRotate(rotation, imageWidth * scale / 2.0f, imageHeight
					* scale / 2.0f);
			matrix.preScale(scale, scale);
			matrix.postTranslate(translateX, translateY);
		}
	}

	private void resetTransform() {
		scale = 1.0f;
		rotation = 0.0f;
		translateX = 0.0f;
		translateY = 0.0f;
	}

	private boolean isRightAngle() {
		return rotation % 90 == 0;
	}

	private void setFitType(boolean fitType) {
		if (fitType) {
			// true covers the view with the larger ratio and may crop; false fits the whole bitmap
			// inside with the smaller ratio.
			scale = Math.max(viewWidth / imageWidth, viewHeight / imageHeight);
			translateX = (viewWidth - (imageWidth * scale)) / 2.0f;
			translateY = (viewHeight - (imageHeight * scale)) / 2.0f;
		} else {
			scale = Math.min(viewWidth / imageWidth, viewHeight / imageHeight);
			translateX = (viewWidth - (imageWidth * scale)) / 2.0f;
			translateY = (viewHeight - (imageHeight * scale)) / 2.0f;
		}
	}

	private void setFitTypeTurned(boolean fitType) {
		if (fitType) {
			// Same as setFitType with the view sides swapped, for a bitmap turned 90 or 270
			// degrees.
			scale = Math.max(viewHeight / imageWidth, viewWidth / imageHeight);
			translateX = (viewWidth - (imageWidth * scale)) / 2.0f;
			translateY = (viewHeight - (imageHeight * scale)) / 2.0f;
		} else {
			scale = Math.min(viewHeight / imageWidth, viewWidth / imageHeight);
			translateX = (viewWidth - (imageWidth * scale)) / 2.0f;
			translateY = (viewHeight - (imageHeight * scale)) / 2.0f;
		}
	}

	private void setImage(Uri imageUri) {

		float maxPixel = 2400f;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			maxPixel = 2400f;
		} else {
			maxPixel = 3000f;
		}
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);

		final int memClass = activityManager.getMemoryClass(); // MB
		float requiredSize = maxPixel * maxPixel * 4f * 8f;
		// Shrinks the decode limit by 10% at a time until 32 bytes per pixel of maxPixel squared
		// fits in 40% of the memory class; with a 64 MB class, 3000 shrinks twelve times to about
		// 847.
		while (requiredSize > ((1024 * 1024 * memClass) / 100 * 40)) {
			maxPixel = maxPixel * 0.9f;
			requiredSize = maxPixel * maxPixel * 4f * 8f;
		}
		recycleBitmap(image);

		// Reseeding the angle and the mapped point makes a new image start without gesture
		// leftovers.
		lastAngle = rotation;
		if (mappedPoint != null) {
			mappedPoint = null;
		}
		mappedPoint = new float[] { 0.0f, 0.0f };
		inverseMatrix = null;
		inverseMatrix = new Matrix();
		image = ImageFileUtils.loadBitmapScaled(context, imageUri, maxPixel);

		if (image != null) {
			imageWidth = image.getWidth();
			imageHeight = image.getHeight();

			// After decoding, maxPixel becomes the minimum size. A small bitmap is enlarged until
			// its shorter side reaches 640 or 740.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				if (maxPixel > 640)
					maxPixel = 640;
			} else {
				if (maxPixel > 740)
					maxPixel = 740;
			}

			// Example at the 740 limit: a 200 x 400 bitmap gives l = 1.85 and s = 3.7; the larger
			// factor wins, producing 740 x 1480.
			if (Math.max(imageWidth, imageHeight) < maxPixel) {
				float l = maxPixel
						/ Math.max(imageWidth, imageHeight);
				float s = maxPixel
						/ Math.min(imageWidth, imageHeight);

				image = Bitmap.createScaledBitmap(image,
						(int) (imageWidth * Math.max(l, s)),
						(int) (imageHeight * Math.max(l, s)),
						true);
			}
			// Fitting runs only when decoding returned a bitmap; on failure the earlier transform
			// values stay.
			fitToView();
		}
	}

	public void release() {
		recycleBitmap(image);
		recycleBitmap(viewCache);
		context = null;
		mappedPoint = null;
		matrix = null;
		inverseMatrix = null;
	}

	public void setViewSize(int viewWidth, int viewHeight) {
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		resetTransform();
		// fitToView reads the bitmap's size, so this needs a decoded image.
		fitToView();
		invalidate();
	}

	public void loadImage(Uri uri) {
		recycleBitmap(image);

		System.gc();
		resetTransform();
		// setImage recycles again, but recycleBitmap skips a bitmap that is already recycled.
		setImage(uri);
		invalidate();
	}

	// オーバレイイメージの存在しているポイントか？
	public boolean isPointInImage(float x, float y) {
		Matrix m2 = new Matrix();
		// Mapping the touch point back through the inverted matrix gives bitmap coordinates;
		// points exactly on an edge count as outside.
		matrix.invert(m2);
		float[] imagePoint = new float[]{x, y};
		m2.mapPoints(imagePoint);
		return 0.0f < imagePoint[0] && imagePoint[0] < imageWidth && 0.0f < imagePoint[1] && imagePoint[1] < imageHeight;

	}

	// タッチ操作 拡大縮小操作のみ中間点を自動的に設定

	public boolean handleTouch(View view, MotionEvent event) {
		final int action = event.getActionMasked();
		int pointerCount = event.getPointerCount();
		final int actionPointerIndex = event.getActionIndex();
		float distance;

		if (pointerCount == 1) {

			float x = event.getX();
			float y = event.getY();

			switch (action) {
			case MotionEvent.ACTION_DOWN:
				singleTouch = true;
				touchX = event.getX();
				touchY = event.getY();
				// Stores where the image origin sits relative to the finger, so a drag keeps that
				// distance.
				offsetX = translateX - touchX;
				offsetY = translateY - touchY;

				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				if (singleTouch) {

					// Simplifies to x + offsetX: the image moves by exactly the finger's movement
					// since ACTION_DOWN.
					translateX = touchX - (touchX - x) + offsetX;
					translateY = touchY - (touchY - y) + offsetY;

					updateMatrix();
					invalidate();
				}
				break;

			case MotionEvent.ACTION_UP:
				invalidate();
				break;
			}

		} else if (pointerCount == 2) {
			// After any two-finger event, single-finger moves are ignored until a fresh
			// ACTION_DOWN sets this back to true.
			singleTouch = false;
			float dx = event.getX(0) - event.getX(1);
			float dy = event.getY(0) - event.getY(1);
			distance = (float) Math.sqrt(dx * dx + dy * dy);
			midX = (event.getX(0) + event.getX(1)) / 2;
			midY = (event.getY(0) + event.getY(1)) / 2;

			switch (action) {
			case MotionEvent.ACTION_POINTER_1_DOWN:
				// The midpoint and distance at the second finger's touch become the reference for
				// this pinch.
				touchX = (event.getX(0) + event.getX(1)) / 2;
				touchY = (event.getY(0) + event.getY(1)) / 2;

				startScale = scale;
				startDistance = distance;
				offsetX = translateX - touchX;
				offsetY = translateY - touchY;

				invalidate();
				break;
			case MotionEvent.ACTION_POINTER_UP:

				// 1 - actionPointerIndex selects the finger that stays down.
				touchX = event.getX((1 - actionPointerIndex))
						- translateX;
				touchY = event.getY((1 - actionPointerIndex))
						- translateY;

				// Clearing the angle makes the next two-finger move start from a zero rotation
				// delta.
				lastAngle = 0;
				matrix.invert(inverseMatrix);
				inverseMatrix.mapPoints(mappedPoint);
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				// Example: fingers going from 200 px to 300 px apart give factor 1.5, so a
				// starting scale of 2 becomes 3, and the offset from the midpoint grows by the
				// same factor.
				if (distance > 0 && startDistance > 0) {
					float factor = distance / startDistance;
					scale = startScale * factor;
					translateX = touchX - (touchX - midX) + offsetX
							* factor;
					translateY = touchY - (touchY - midY) + offsetY
							* factor;
				}
				// Rotation is applied on every two-finger move, even when no scale change was
				// possible.
				rotation += rotationDelta(event);

				updateMatrix();
				invalidate();
				break;
			}
		}

		// Always returns false; onTouch ignores this value and consumes the event itself.
		return false;
	}

	// -----------------

	@Override
	public float getAlpha() {
		// Returns a percentage: alpha 128 gives about 50.2.
		return alpha * (100.0f) / maxAlpha;
	}

	public float getFitZoom() {
		return fitZoom;
	}

	public Matrix getImageMatrix() {
		return matrix;
	}

	public Paint getPaint() {
		return paint;
	}

	public Bitmap getSaveImg() {
		Bitmap sImage;
		try {
			// Example: a 1080 x 1920 view with fitZoom 2 yields a 540 x 960 bitmap, drawn with the
			// matrix and translation divided by the same factor.
			sImage = Bitmap.createBitmap(
					Math.round(this.viewWidth / (fitZoom)),
					Math.round(viewHeight / fitZoom),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(sImage);
			Matrix m = new Matrix();
			float zoom = scale / fitZoom;
			m.preRotate(rotation, imageWidth * zoom / 2.0f, imageHeight
					* zoom / 2.0f);
			m.preScale(zoom, zoom);
			m.postTranslate(translateX / fitZoom, translateY
					/ fitZoom);

			paint.setAlpha(alpha);

			canvas.drawBitmap(image, m, paint);
		} catch (OutOfMemoryError e) {
			// If the full-resolution bitmap cannot be allocated, a capture of the view is returned
			// instead, which may be null.
			sImage = getViewSS();

		}
		return sImage;
	}

	public Bitmap getViewSS() {

		System.gc();
		Bitmap ss;

		setDrawingCacheEnabled(true);

		ss = getDrawingCache();
		if (ss == null) {
			return null;
		}
		recycleBitmap(viewCache);
		// Views narrower than 980 px are captured at twice their size.
		if (ss.getWidth() < 980) { // 2倍のSS
			viewCache = Bitmap.createScaledBitmap(ss, ss.getWidth() * 2,
					ss.getHeight() * 2, true);
		} else {
			viewCache = Bitmap.createScaledBitmap(ss, ss.getWidth(),
					ss.getHeight(), true);
		}
		setDrawingCacheEnabled(false);
		// The drawing-cache bitmap is recycled only when the scaled copy is a different bitmap, so
		// the returned one is never recycled here.
		if (ss.hashCode() != viewCache.hashCode())
			recycleBitmap(ss);

		return viewCache;
	}

	public Bitmap getImage() {
		return this.image;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawBitmap(image, matrix, paint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The view always measures to the size given to the constructor or setViewSize, whatever
		// the parent's spec says.
		setMeasuredDimension((int) viewWidth, (int) viewHeight);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Gestures are handled only while ACamera.zoomEnabled is false, yet every event is
		// consumed either way.
		if (!ACamera.zoomEnabled)
			handleTouch(v, event);
		return true;
	}

	public void setFit(boolean value) {

		// Snaps rotation to the nearest multiple of 90: 100 becomes 90 and 140 becomes 180.
		if (!isRightAngle()) {
			float k = rotation % 90;
			if (k > 45) {
				rotation = (90 - k) + rotation;
			} else
				rotation = rotation - k;
		}

		// Rotations of 0 or 180 use the view sides as they are; 90 or 270 swap them.
		if (rotation % 180 == 0) {
			setFitType(value);
		} else {
			setFitTypeTurned(value);
		}
		updateMatrix();
		invalidate();
	}

	public void setPivot(int n) {
		// Turns to n quarter turns while restoring the scale and translation that fitToView
		// recorded.
		rotation = n * 90;
		scale = fitZoom;
		translateX = pivotX;
		translateY = pivotY;
		updateMatrix();
		invalidate();
	}

	public void setAlphaLevel(float a) {
		// Takes a percentage: 50 gives Math.round(127.5) = 128.
		alpha = Math.round(maxAlpha * a / 100f);
		paint.setAlpha(alpha);
		invalidate();
	}

}
