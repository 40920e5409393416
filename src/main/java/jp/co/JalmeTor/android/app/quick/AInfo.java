/*
 * Runs an info screen whose menu opens the store listing, shares the app's store link, opens a
 * website, shows a privacy policy in place and, when AdConsent.getRegion returns 0, offers an
 * ad-consent setting. It also shows the package version and a switch stored in shared preferences.
 * The field currentState records whether a privacy-policy WebView is stacked in frameLayout.
 * handleClose, reached from the close button and the back key, either removes that WebView or
 * finishes with RESULT_OK. The consent flow builds a ConsentForm, keeps it in a field, loads it
 * and shows it once loaded; the close callback records the choice through AdConsent or resets it
 * and finishes with RESULT_CANCELED.
 */
package jp.co.JalmeTor.android.app.quick;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentStatus;

import java.net.MalformedURLException;
import java.net.URL;

public class AInfo extends Activity implements View.OnClickListener {

	// State definitions
	private final int stateWebOpen = 222;
	private final int stateHome = 221;

	// Display area state
	private int currentState = stateHome;

	// Lay out for WebView
	private FrameLayout frameLayout;

	// for Consent
	private ConsentForm consentForm;  // GDPR Show Dialog

	/**
	 * Called from onCreate after setContentView, because every findViewById here needs the
	 * inflated layout; the activity itself receives all menu clicks through onClick.
	 */
	private void initViews() {
		findViewById(R.id.info_menu_close).setOnClickListener(this);
		findViewById(R.id.info_menu_rating).setOnClickListener(this);
		findViewById(R.id.info_menu_shares).setOnClickListener(this);
		findViewById(R.id.info_menu_webs).setOnClickListener(this);
		findViewById(R.id.info_menu_privacy_policy).setOnClickListener(this);

		// If EU
		if (AdConsent.getRegion(getApplicationContext()) == 0 ){
			// The ad-consent entry is made visible and clickable only for region 0; otherwise it
			// keeps its layout visibility and gets no listener, so onClick never sees its id.
			findViewById(R.id.info_menu_setting_ad_eu).setVisibility(View.VISIBLE);
			findViewById(R.id.info_menu_setting_ad_eu).setOnClickListener(this);
		}

		// Lay out for WebView
		frameLayout = (FrameLayout) findViewById(R.id.info_FrameLayout);

		showVersion();

		// Rotation Switch
		boolean keep_rotation = false;
		// If reading the preference throws, the switch starts unchecked (keep_rotation stays
		// false).
		try {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			keep_rotation = sharedPreferences.getBoolean(getString(R.string.set_incamera_rotation), false);
		} catch (Exception e) {
		}
		Switch switch_rotation = (Switch) findViewById(R.id.setting_switch_camera_rotation);
		switch_rotation.setChecked(keep_rotation);
		// Each toggle writes the new state under set_incamera_rotation; both branches pass
		// isChecked, so the stored value follows the switch.
		switch_rotation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					saveCameraRotation(isChecked);
				} else {
					saveCameraRotation(isChecked);
				}
			}
		});
	}

	/**
	 * Uses apply(), so the write is queued asynchronously; if it throws, the stored value stays as
	 * it was while the switch already shows the new state.
	 */
	private void saveCameraRotation(boolean isChecked) {
		try {
			// Save to shared preference
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean(getString(R.string.set_incamera_rotation), isChecked);
			editor.apply();
		} catch (Exception e) {
		}
	}

	/**
	 * Builds a market: URI from this package name; returns false when startActivity throws, for
	 * example when no installed app handles that scheme.
	 */
	private boolean openStore() {
		try {
			Uri uri = Uri.parse("market://details?id=" + getPackageName());
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	private void showVersion() {
		PackageManager packageManager = getPackageManager();
		String versionName = "";
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		TextView textView = (TextView) findViewById(R.id.info_menu_version);
		textView.setText(versionName);
	}

	private void shareApp() {
		Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName());
		// Shared text is the app name, "(Android App)", a newline, then the web store URL ending
		// in this package name.
		String appurl = getString(R.string.app_name) + "(Android App)\n" + uri;

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, appurl);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try{
			// If no app accepts the text ACTION_SEND, a sendError toast is shown instead.
			startActivity(intent);
		} catch (Exception e) {
			ImageFileUtils.showToast(getApplicationContext(), getString(R.string.sendError));
		}
	}

	/**
	 * Stacks a full-size WebView over frameLayout's existing children and marks the state as
	 * web-open, so the next close removes it instead of finishing.
	 */
	private void showPrivacyPolicy() {
		WebView webView = new WebView(this);
		ViewGroup.LayoutParams flp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		frameLayout.addView(webView, flp);

		// url
		Uri uri;
		// Region 0 loads addquick_url_pp_gdpr, the same URL the consent form uses; any other
		// region loads addquick_url_pp_ja.
		if (AdConsent.getRegion(getApplicationContext()) == 0 ){
			uri = Uri.parse(getString(R.string.addquick_url_pp_gdpr));
		} else {
			uri = Uri.parse(getString(R.string.addquick_url_pp_ja));
		}
		webView.loadUrl(uri.toString());

		currentState = stateWebOpen;
	}

	/**
	 * With the policy page open, one close removes it and a second close leaves the screen.
	 */
	private void handleClose(){
		switch (currentState){
			case stateWebOpen: // WebView open
				currentState = stateHome;
				// Removes the last child, which is the WebView most recently added by
				// showPrivacyPolicy.
				frameLayout.removeViewAt(frameLayout.getChildCount() - 1);
				break;
			case stateHome: // Home
				finishWithOk();
				break;
		}
	}

	/**
	 * Returns RESULT_OK with an Intent naming ATop to whichever activity started this one for a
	 * result.
	 */
	private void finishWithOk(){
		Intent intent = new Intent(this, ATop.class);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	private void finishCancelled(){
		Intent intent = new Intent(this, ATop.class);
		setResult(Activity.RESULT_CANCELED, intent);
		finish();
	}

	// GDPR
	private void showConsentDialog() {
		// Unavailable consent shows only the error dialog. Otherwise the form is stored in the
		// field before load(), because onConsentFormLoaded shows it through that field and would
		// find null if the order were reversed.
		if (!AdConsent.isConsentUnavailable(getApplicationContext())) {
			consentForm = buildConsentForm();
			consentForm.load();
		} else {
			showConsentError();
		}
	}
	private void showConsentError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog));
		builder.setMessage(getString(R.string.gdpr_consent_error_message));
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.create();
		builder.show();
	}

	private ConsentForm buildConsentForm() {
		URL privacyUrl = null;
		try {
			// A malformed URL string leaves privacyUrl null, and the builder still receives it.
			privacyUrl = new URL(getString(R.string.addquick_url_pp_gdpr));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		ConsentForm consentForm = new ConsentForm.Builder(this, privacyUrl)
				.withListener(new ConsentFormListener() {
					@Override
					public void onConsentFormLoaded() {
						// This refers to the activity field, not the local in buildConsentForm,
						// which is why showConsentDialog assigns the field before loading.
						AInfo.this.consentForm.show();
					}

					@Override
					public void onConsentFormOpened() {

					}

					@Override
					public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
						// PERSONALIZED stores 10 and NON_PERSONALIZED stores 11; ASave sends a
						// plain ad request only for 10 and adds the npa extra for other values
						// except -10. Any other status resets consent and finishes with
						// RESULT_CANCELED.
						switch (consentStatus) {
							case PERSONALIZED:	// Show personalized ads.
								AdConsent.setAdConsent(getApplicationContext(), 10);
								showChangedMessage();
								break;
							case NON_PERSONALIZED:	// Show non-personalized ads, no change in app behavior.
								AdConsent.setAdConsent(getApplicationContext(), 11);
								showChangedMessage();
								break;
							default:	// not setting
								AdConsent.resetConsent(getApplicationContext());
								finishCancelled();
						}
					}


					@Override
					public void onConsentFormError(String errorDescription) {
						// Load or display failures reuse the dialog used for unavailable consent.
						showConsentError();
					}
				})
				.withPersonalizedAdsOption()
				.withNonPersonalizedAdsOption()
				.withAdFreeOption()
				.build();
		return consentForm;
	}
	private void showChangedMessage() {
		ImageFileUtils.showToast(getApplicationContext(), "Changed");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.info_menu_close:
				handleClose();
				break;
			case R.id.info_menu_rating:
				openStore();
				break;
			case R.id.info_menu_shares:
				shareApp();
				break;
			case R.id.info_menu_webs:
				Uri uri = Uri.parse(getString(R.string.addquick_url));
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
				break;
			case R.id.info_menu_privacy_policy:
				showPrivacyPolicy();
				break;
			case R.id.info_menu_setting_ad_eu:
				showConsentDialog();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initViews, which looks up views by id.
		setContentView(R.layout.activity_ainfo);
		initViews();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so the default finish does not run and handleClose
		// chooses between closing the WebView and finishing; other keys return false without
		// calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK ) {
			handleClose();
			return true;
		}
		return false;
	}
}
