/*
 * Exercises the info screen: outside links recorded in host.outside, the privacy-policy WebView
 * placed on the frame, the version and rotation switch, and the EU ad consent dialog. online and
 * Locale.setDefault set the network and region the consent code reads. tearDown restores the
 * default locale because it is JVM-wide and would otherwise carry into later tests.
 */
package jp.co.JalmeTor.android.app.quick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class InfoTest {

	private final TestApp app = new TestApp();
	private final Locale locale = Locale.getDefault();

	@After
	public void tearDown() {
		Locale.setDefault(locale);
	}

	/**
	 * true installs a connected Wi-Fi NetworkInfo as the active network; false installs null,
	 * meaning no network. It is package-visible and static so other tests can share it.
	 */
	static void online(boolean connected) {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED) : null);
	}

	private static ViewGroup frame(Activity info) {
		return (ViewGroup) info.findViewById(R.id.info_FrameLayout);
	}

	@Test
	public void rateShareAndWebsiteOpenOutsideTheApp() {
		Activity info = app.start(AInfo.class);
		app.tap(R.id.info_menu_rating);
		app.tap(R.id.info_menu_shares);
		app.tap(R.id.info_menu_webs);
		// host.outside keeps tap order: rating, share, then website.
		assertEquals("market://details?id=jp.co.JalmeTor.android.app.quick",
				app.host.outside.get(0).getData().toString());
		Intent share = app.host.outside.get(1);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(
				"https://play.google.com/store/apps/details?id=jp.co.JalmeTor.android.app.quick"));
		assertEquals(info.getString(R.string.addquick_url), app.host.outside.get(2).getData().toString());
		// None of the three links replaces the info screen.
		assertSame(info, app.current());
	}

	@Test
	public void closeAndBackRemoveThePrivacyPolicyBeforeTheScreen() {
		Activity info = app.start(AInfo.class);
		// The count before opening the policy is the index the WebView takes when it is appended.
		int menu = frame(info).getChildCount();
		app.tap(R.id.info_menu_privacy_policy);
		WebView web = (WebView) frame(info).getChildAt(menu);
		assertEquals(info.getString(R.string.addquick_url_pp_ja), shadowOf(web).getLastLoadedUrl());
		app.tap(R.id.info_menu_close);
		assertEquals(menu, frame(info).getChildCount());
		app.tap(R.id.info_menu_privacy_policy);
		// Back with the policy open only removes the WebView and stays on the info screen.
		assertSame(info, app.back());
		assertEquals(menu, frame(info).getChildCount());
		app.back();
		assertTrue(info.isFinishing());
		// A second back finishes the screen with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
	}

	@Test
	public void theVersionAndTheSavedRotationSettingAreShown() {
		Activity info = app.start(AInfo.class);
		assertEquals("1.0", ((TextView) info.findViewById(R.id.info_menu_version)).getText().toString());
		Switch rotation = (Switch) info.findViewById(R.id.setting_switch_camera_rotation);
		assertFalse(rotation.isChecked());
		rotation.performClick();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(info)
				.getBoolean(info.getString(R.string.set_incamera_rotation), false));
		app.tap(R.id.info_menu_close);
		Activity again = app.start(AInfo.class);
		// A fresh info screen reads the stored preference, so the switch comes up checked.
		assertTrue(((Switch) again.findViewById(R.id.setting_switch_camera_rotation)).isChecked());
	}

	private Activity consentChoice(int item) {
		app.tap(R.id.info_menu_setting_ad_eu);
		ListView options = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// The list position also serves as the item id.
		options.performItemClick(options.getChildAt(item), item, item);
		app.host.settle();
		return app.current();
	}

	@Test
	public void inTheEuTheConsentFormStoresTheChoice() {
		Locale.setDefault(Locale.GERMANY);
		online(true);
		Activity info = app.start(AInfo.class);
		assertTrue(info.findViewById(R.id.info_menu_setting_ad_eu).isShown());
		// Starts at -10; choice 0 stores 10, choice 1 stores 11, and choice 2 stores -10 again and
		// finishes the screen with RESULT_CANCELED.
		assertEquals(-10, AdConsent.getAdConsent(info));
		consentChoice(0);
		assertEquals(10, AdConsent.getAdConsent(info));
		assertEquals("Changed", ShadowToast.getTextOfLatestToast());
		consentChoice(1);
		assertEquals(11, AdConsent.getAdConsent(info));
		consentChoice(2);
		assertEquals(-10, AdConsent.getAdConsent(info));
		assertTrue(info.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(info).getResultCode());
	}

	@Test
	public void theConsentFormNeedsANetworkAndTheEu() {
		Locale.setDefault(Locale.FRANCE);
		online(false);
		Activity info = app.start(AInfo.class);
		app.tap(R.id.info_menu_setting_ad_eu);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		// Offline, even inside the EU, the entry shows the gdpr_consent_error_message dialog
		// instead of the form.
		assertEquals(info.getString(R.string.gdpr_consent_error_message), shadowOf(error).getMessage().toString());
		app.dialogButton(AlertDialog.BUTTON_POSITIVE);
		Locale.setDefault(Locale.JAPAN);
		// Outside the EU the consent entry is not shown at all.
		assertFalse(app.start(AInfo.class).findViewById(R.id.info_menu_setting_ad_eu).isShown());
	}
}
