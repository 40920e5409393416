/*
 * Draws the static overlayImage stretched over the whole view at half opacity and draws nothing
 * while it is null. Because the bitmap is static, every OverlayView shows the same image, and
 * onSizeChanged keeps the target bounds equal to the view size.
 */
package jp.co.JalmeTor.android.app.quick;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class OverlayView extends View {

    private RectF bounds;
    private Paint paint;
    static Bitmap overlayImage = null;

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bounds = new RectF();
        // Half transparent, so the live preview shows through the first shot.
        paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAlpha(128);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The bitmap is stretched to these bounds regardless of its own aspect ratio.
        bounds.set(0, 0, w, h);
    }

    public Bitmap getOverImg() {
        return overlayImage;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.TRANSPARENT);
        if (overlayImage != null) {
            canvas.drawBitmap(overlayImage, null, bounds, paint);
        }
    }
}
