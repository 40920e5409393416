/*
 * Checks under Robolectric that each ad request of the editor, the save screen and the picker
 * follows AdConsent. With no stored value in a German locale, no request is made. With 11 stored,
 * every request is non-personalized. After a reset in a US locale, plain requests are made.
 */
package jp.co.JalmeTor.android.app.quick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

	/**
	 * The default locale is captured when the test is built, so tearDown can restore it after the
	 * test has switched it.
	 */
	private final Locale locale = Locale.getDefault();

	@After
	public void tearDown() {
		Locale.setDefault(locale);
	}

	private static AdRequest banner(Activity activity, int id) {
		return ((AdView) activity.findViewById(id)).getLastRequest();
	}

	/** The requests of the editor's banner and interstitial, the save screen's and the picker's banners. */
	private static List<AdRequest> requests() throws Exception {
		TestApp app = new TestApp();
		Activity editor = EditorTest.twoLayers(app, 3, 4);
		// interstitialAd is a private field of AEdit, so it is read by reflection.
		Field interstitial = AEdit.class.getDeclaredField("interstitialAd");
		interstitial.setAccessible(true);
		List<AdRequest> requests = new ArrayList<AdRequest>();
		requests.add(banner(editor, R.id.edit_adView_banner));
		requests.add(((InterstitialAd) interstitial.get(editor)).getLastRequest());
		// ASave is given an image URI extra so that it can start.
		requests.add(banner(app.start(new Intent(RuntimeEnvironment.getApplication(), ASave.class)
				.putExtra("SEND_IMAGE_URI", "content://a")), R.id.save_adView_banner));
		requests.add(banner(app.start(ImageGridActivity.class), R.id.gall_adView_banner));
		return requests;
	}

	@Test
	public void adRequestsFollowTheConsentValue() throws Exception {
		TestApp.albums();
		// Germany is in AdConsent's EU list, so with no value stored the consent defaults to -10
		// and no request is made: getLastRequest stays null.
		Locale.setDefault(Locale.GERMANY);
		for (AdRequest request : requests()) {
			assertNull(request);
		}
		// With 11, each request carries npa set to "1" in the AdMob network extras.
		AdConsent.setAdConsent(RuntimeEnvironment.getApplication(), 11);
		for (AdRequest request : requests()) {
			assertEquals("1", request.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
		}
		// Resetting removes the stored key. In the US the region is 1, so the default becomes 10
		// and requests carry no AdMob extras bundle.
		AdConsent.resetConsent(RuntimeEnvironment.getApplication());
		Locale.setDefault(Locale.US);
		for (AdRequest request : requests()) {
			assertNull(request.getNetworkExtrasBundle(AdMobAdapter.class));
		}
	}
}
