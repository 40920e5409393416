/*
 * Stacks one ZoomImageView layer per image, draws the layers in list order with the last on top,
 * and routes touches to the layer being edited. The parallel lists items, rotations and fitFlags
 * share index and length; addImage, removeImage and swapImages update all three together.
 * getViewSS renders the layers into a composite bitmap at the resolution of the least-zoomed
 * layer. After release or clearItems the lists are null, so only the methods that check items stay
 * usable.
 */
package jp.co.JalmeTor.android.app.quick;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;

public class ImageEditView extends View implements View.OnTouchListener {

    private Context context;

    private Paint paint;
    private ArrayList<ZoomImageView> items;

    private float targetWidth;
    private float  targetHeight;

    /**
     * Index of the layer that receives touches and alpha changes.
     */
    private int editIndex = 0;
    private boolean locked = false;

    private boolean showSelection = false;
    private int selectedIndex = 0;

    private Bitmap drawBitmap, savedBitmap;
    private Canvas drawCanvas;
    /**
     * Each entry holds a quarter-turn count from 0 to 3 for the layer at the same index.
     */
    private ArrayList<Integer> rotations;
    private ArrayList<Boolean> fitFlags;

    /**
     * Stays true from a single-pointer ACTION_DOWN to ACTION_UP, so the layer is chosen once per
     * gesture.
     */
    boolean dragging=false;

    public ImageEditView(Context _context, Uri uri, float targetWidth, float targetHeight, boolean zoomin, boolean reverse) {
        super(_context);
        this.context = _context;

        items = new ArrayList<ZoomImageView>();
        setOnTouchListener(this);

        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;

        rotations = new ArrayList<Integer>();
        fitFlags = new ArrayList<Boolean>();
        addImage(uri, this.targetWidth, this.targetHeight, zoomin, reverse);
    }

    public float getAlphaLevel(int index) {
        return items.get(index).getAlpha();
    }

    /**
     * Reversing all three lists together keeps them aligned; with two layers this swaps top and
     * bottom.
     */
    public void swapImages() {
        Collections.reverse(items);
        Collections.reverse(rotations);
        Collections.reverse(fitFlags);
        invalidate();
    }

    /**
     * The new layer goes on top, becomes the edit target, and starts with rotation 0 and fit on.
     */
    public void addImage(Uri uri, float targetWidth, float targetHeight, boolean zoomin, boolean reverse) {
        items.add(new ZoomImageView(context, uri, targetWidth, targetHeight, zoomin, reverse));
        editIndex = items.size() - 1;
        rotations.add(0);
        fitFlags.add(true);
        invalidate();
    }

    public void release() {
        clearItems();
        context = null;
        drawCanvas = null;
    }

    /**
     * Stores the new edit target and returns false without change only when nowIndex exceeds the
     * layer count.
     */
    public boolean selectImage(int nowIndex) {
        boolean flag = false;
        if (nowIndex > items.size()) {
            flag = false;
        } else {
            editIndex = nowIndex;
            flag = true;
        }
        return flag;
    }

    /**
     * After a removal the topmost remaining layer becomes the edit target, and -1 is returned when
     * none remain. An index out of range changes nothing.
     */
    public int removeImage(int index) {
        if (index < items.size()) {
            items.remove(index);
            editIndex = items.size() - 1;
            invalidate();
            rotations.remove(index);
            fitFlags.remove(index);
        }
        return editIndex;
    }

    public void clearItems() {
        for (int i = 0; i < items.size(); i++) {
            items.get(i).release();
        }
        items.clear();
        // After this call items, rotations and fitFlags are null. getImageCount, onDraw, onTouch,
        // toggleFit and rotateImage check items for null.
        items = null;
        if (savedBitmap != null) {
            if (!savedBitmap.isRecycled()) {
                savedBitmap.recycle();
            }
            savedBitmap = null;
        }
        rotations.clear();
        fitFlags.clear();
        rotations = null;
        fitFlags = null;
    }

    public int getEditIndex() {
        return editIndex;
    }

    public int getImageCount() {
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    public Bitmap getViewSS() {
        if (savedBitmap != null) {
            if (!savedBitmap.isRecycled()) {
                savedBitmap.recycle();
            }
            savedBitmap = null;
        }

        Paint tempPaint = new Paint(Paint.DITHER_FLAG);
        tempPaint.setAntiAlias(true);
        tempPaint.setFilterBitmap(true);

        Bitmap tempBit = null;
        if (items != null && !items.isEmpty()) {
            // The smallest fit zoom among the first two layers sets the output scale. Example: a
            // 1080x1440 target with zooms 0.5 and 0.25 gives min 0.25 and a 4320x5760 bitmap.
            float min = items.get(0).getFitZoom();
            if(items.size() == 2) {
                min = Math.min(items.get(0).getFitZoom(), items.get(1).getFitZoom());
            }
            float targetW = Math.round(targetWidth / min);
            float targetH = Math.round(targetHeight / min);
            tempBit = Bitmap.createBitmap(Math.round(targetW), Math.round(targetH),
                    Bitmap.Config.ARGB_8888);
            Canvas tempCanvas = new Canvas(tempBit);
                Matrix  matrix = new Matrix();
            for (ZoomImageView item : items) {
                float zoom = item.getFitZoom();
                // The least-zoomed layer is drawn unscaled with a fresh identity matrix.
                if (zoom == min) {
                    matrix.reset();
                    matrix = new Matrix();
                    tempCanvas.drawBitmap(item.getSaveImg(), matrix, tempPaint);
                    continue;
                } else {
                    // Continuing the example, the 0.5 layer is scaled by 0.5/0.25 = 2.
                    matrix.preScale(zoom/min, zoom/min);

                    tempCanvas.drawBitmap(item.getSaveImg(), matrix, tempPaint);
                }
            }
        }
        // Null when there are no layers.
        return tempBit;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (items != null) {
            // In selection mode only the layer at selectedIndex is drawn; otherwise each layer is
            // drawn with its own paint, which carries its alpha.
            if (showSelection) {
                for (int i = 0; i < items.size(); i++) {
                    if (i == selectedIndex) {
                        ZoomImageView item = items.get(i);
                        canvas.drawBitmap(item.getImage(), item.getImageMatrix(), paint);
                    }
                }
            } else {
                for (int i = 0; i < items.size(); i++) {
                    ZoomImageView item = items.get(i);
                    canvas.drawBitmap(item.getImage(), item.getImageMatrix(), item.getPaint());
                }
            }
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The parent's measure specs are ignored and the rounded target size is always reported.
        setMeasuredDimension(Math.round(targetWidth), Math.round(targetHeight));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        drawBitmap = null;
        drawBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        drawCanvas = null;
        drawCanvas = new Canvas(drawBitmap);
        drawCanvas.drawColor(Color.argb(0, 0, 0, 0));
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public boolean onTouch(View v, MotionEvent event) {
        // The event is consumed but ignored while locked or when there are no layers.
        if (this.locked || items == null || items.size() == 0) {
            return true;
        }
        int action = event.getActionMasked();
        // Layer selection happens only for single-pointer events; multi-touch goes straight to the
        // current edit target.
        if (event.getPointerCount() == 1) {
            float x = event.getX();
            float y = event.getY();
            switch (action) {

                case MotionEvent.ACTION_DOWN:
                    if (!dragging) {
                        dragging=true;
                        // Select the topmost item under the touch point
                        editIndex = items.size() - 1;
                        // Walks from top to bottom. If no layer contains the point, the loop ends
                        // with editIndex 0 (the bottom layer) and setCurrentSide is not called.
                        for (int i = editIndex; i >= 0; i--) {
                            editIndex = i;
                            if (items.get(i).isPointInImage(x, y)) {
                                ((AEdit) context).setCurrentSide(editIndex);
                                break;
                            }
                        }
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    dragging=false;
                    break;

                default:
                    break;
            }
        }
        // Every event, including the down that chose the layer, is passed on to the edit target.
        if (editIndex < items.size()) {
            ZoomImageView item = items.get(editIndex);
            item.handleTouch(v, event);
        }
        invalidate();
        return true;
    }

    public void setAlphaLevel(int level) {
        // A bad index or null items is ignored, leaving the alpha unchanged.
        try {
            ZoomImageView item = items.get(editIndex);
            item.setAlphaLevel(level);
        } catch (Exception e) {

        }
        invalidate();
    }

    public void toggleFit(int index) {
        if (items != null && items.size() > index) {
            boolean newFit = false;
            // Flips the stored flag and pushes the new value to the layer; an out-of-range index
            // is ignored.
            if (!fitFlags.get(index)) {
                newFit = true;
            } else {
                newFit = false;
            }
            items.get(index).setFit(newFit);
            fitFlags.set(index, newFit);
            invalidate();
        }
    }

    public void rotateImage(int index) {
        if (items != null && items.size() > index) {
            // Cycles 0, 1, 2, 3, then back to 0.
            int newRotate = (rotations.get(index) + 1) % 4;
            items.get(index).setPivot(newRotate);
            rotations.set(index, newRotate);
            invalidate();
        }
    }

    public void setLocked(boolean lock) {
        locked = lock;
    }
}
