package jp.co.JalmeTor.android.app.quick;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import jp.co.JalmeTor.android.app.quick.bitmap.RecyclingDrawable;

/**
 * ImageView that tells a RecyclingDrawable (also inside a LayerDrawable) whether
 * it is currently shown by this view.
 */
public class RecyclingImageView extends ImageView {

	public RecyclingImageView(Context context) {
		super(context);
	}

	public RecyclingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Passes the given state to the drawable, or to each layer of a LayerDrawable.
	 * 
	 * @param drawable
	 *            The drawable to notify.
	 * @param onoff
	 *            true when the drawable is set on this view, false when it is removed.
	 */
	private static void setRecycling(Drawable drawable, boolean onoff) {
		// Layers are visited recursively, so a RecyclingDrawable nested inside a LayerDrawable is
		// notified too. Other types, and null, are ignored.
		if (drawable instanceof RecyclingDrawable) {
			((RecyclingDrawable) drawable).setDisplayed(onoff);
		} else if (drawable instanceof LayerDrawable) {
			LayerDrawable ld = (LayerDrawable) drawable;
			int len = ld.getNumberOfLayers();
			for (int i = 0; i < len; i++) {
				setRecycling(ld.getDrawable(i), onoff);
			}
		}
	}

	/**
	 * When this view is detached, clear the drawable so that it is notified of its removal.
	 */
	@Override
	protected void onDetachedFromWindow() {
		// Setting null first tells the current drawable false before the view leaves the window.
		setImageDrawable(null);
		super.onDetachedFromWindow();
	}

	/**
	 * Notifies the new drawable with true and the previous one with false.
	 */
	@Override
	public void setImageDrawable(Drawable drawable) {
		Drawable old = getDrawable();
		// The new drawable is told true before the old one is told false. Setting the same
		// drawable again therefore ends with it told false.
		super.setImageDrawable(drawable);
		setRecycling(drawable, true);
		setRecycling(old, false);
	}

}
