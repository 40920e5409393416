package jp.co.JalmeTor.android.app.quick;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The user's ad consent: 10 personalized, 11 non-personalized, -10 no ad request.
 */
public class AdConsent {

	private static final String KEY_CONSENT = "set_ad_consent";

	/** EU member states and the other EEA countries. */
	private static final List<String> EU_COUNTRIES = Arrays.asList(
			"AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE",
			"IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
			"IS", "LI", "NO");

	public static void setAdConsent(Context ctx, int value) {
		PreferenceManager.getDefaultSharedPreferences(ctx).edit()
				.putInt(KEY_CONSENT, value).apply();
	}

	public static void resetConsent(Context ctx) {
		PreferenceManager.getDefaultSharedPreferences(ctx).edit()
				.remove(KEY_CONSENT).apply();
	}

	/**
	 * The stored value. With none stored, the EU asks for no ad until the user chooses, and
	 * elsewhere ads are personalized.
	 */
	public static int getAdConsent(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx)
				.getInt(KEY_CONSENT, getRegion(ctx) == 0 ? -10 : 10);
	}

	/** 0 in the EU or EEA, 1 elsewhere. */
	public static int getRegion(Context ctx) {
		return EU_COUNTRIES.contains(Locale.getDefault().getCountry()) ? 0 : 1;
	}

	/** The consent form can't load without a network connection. */
	public static boolean isConsentUnavailable(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info == null || !info.isConnected();
	}
}
