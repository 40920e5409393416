/*
 * Stand-in for the Google Mobile Ads SDK's AdView, which no registry here serves: a plain View
 * that takes ad requests and never shows an ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	private AdRequest lastRequest;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		lastRequest = request;
	}

	/** The request of the last loadAd, or null when none was made. */
	public AdRequest getLastRequest() {
		return lastRequest;
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
