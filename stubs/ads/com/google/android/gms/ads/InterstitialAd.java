/*
 * Stand-in for the Google Mobile Ads SDK's InterstitialAd, which no registry here serves: it
 * takes requests, and no ad ever loads, so isLoaded() stays false and show() has nothing to show.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

	private AdRequest lastRequest;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener adListener) {
	}

	public void loadAd(AdRequest request) {
		lastRequest = request;
	}

	/** The request of the last loadAd, or null when none was made. */
	public AdRequest getLastRequest() {
		return lastRequest;
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
