/*
 * Shows the screen reached after an image is saved. It reads the image URI and a rating flag from
 * the starting Intent, increments a stored save counter, may ask for a store rating, requests a
 * banner ad according to the stored consent value, and wires the share and navigation buttons.
 * Share buttons either send the image to the first installed activity whose class name contains a
 * marker or hand it to a plain ACTION_SEND. The top buttons return RESULT_OK; the back buttons and
 * the back key finish without a result. Pause, resume and destroy are forwarded to the AdView.
 */
package jp.co.JalmeTor.android.app.quick;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;

public class ASave extends Activity implements View.OnClickListener {

	// Variables
	private final boolean sendAllowed = true;
	/**
	 * Always false; each rating-dialog button with a listener stores this value under
	 * set_ask_ratings.
	 */
	private final boolean rateDismissed = false;
	/**
	 * Taken from the SEND_AKE_RATING extra in onCreate, false when absent.
	 */
	private boolean askForRating = false;
	/**
	 * String form of the image URI from the SEND_IMAGE_URI extra; every share path turns it into a
	 * Uri with Uri.parse.
	 */
	private String imageUri;

	// Banner AdView
	private AdView adView;

	// Prepare for sharing images Intent
	private Intent prepareShareIntent(Intent intent) {

		// Set for text sharing
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name_to_send));

		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUri));

		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		return intent;
	}

	// Setting click listener
	private void setClickListeners() {
		// About the event when you press the top button from this
		findViewById(R.id.saved_top_t).setOnClickListener(this);
		findViewById(R.id.saved_back_t).setOnClickListener(this);

		// Listener when tapping (for each button)
		findViewById(R.id.save_twitter).setOnClickListener(this);
		findViewById(R.id.save_face).setOnClickListener(this);
		findViewById(R.id.save_line).setOnClickListener(this);
		findViewById(R.id.save_insta).setOnClickListener(this);
		findViewById(R.id.save_more).setOnClickListener(this);
		findViewById(R.id.save_back).setOnClickListener(this);
		findViewById(R.id.save_to_top).setOnClickListener(this);
	}

	/**
	 * A stored consent of -10 leaves the banner without a request. A stored 10, which AInfo writes
	 * for PERSONALIZED, builds a default request; any other value, e.g. 11, adds the npa=1 network
	 * extra, which asks AdMob for non-personalized ads.
	 */
	private void loadBannerAd(int resId) {

		adView = (AdView) findViewById(resId);

		// Set ad request code
		int appconsent = AdConsent.getAdConsent(getApplicationContext());
		if (appconsent != -10) {
			Log.e("test", "call initADMOB_Banner at ASave");
			AdRequest adRequest;
			if (appconsent == 10) {
				adRequest = new AdRequest.Builder().build();
			} else {
				//非パーソナライズ広告
				Bundle extras = new Bundle();
				extras.putString("npa", "1");
				adRequest = new AdRequest.Builder()
						.addNetworkExtrasBundle(AdMobAdapter.class, extras)
						.build();
			}
			adView.loadAd(adRequest);
		}
	}

	/**
	 * Stores the flag under set_ask_ratings with apply(); exceptions are ignored.
	 */
	private void setAskRatings(Boolean flag){
		// Save to shared preference
		try {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean(getString(R.string.set_ask_ratings), flag);
			editor.apply();
		} catch (Exception e) {
		}

	}

	// Share to the app whose activity name contains the given text
	private void shareToApp(String name) {

		// The share intent is built once, and every activity able to handle it is listed; on API
		// 23 and later MATCH_ALL also includes non-default handlers.
		Intent intent = prepareShareIntent(new Intent(Intent.ACTION_SEND));
		PackageManager pm = getPackageManager();

		List<ResolveInfo> info = pm.queryIntentActivities(intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PackageManager.MATCH_ALL : PackageManager.MATCH_DEFAULT_ONLY);
		for (int i = 0, ilen = info.size(); i < ilen; i++) {
			ResolveInfo ri = info.get(i);
			// Substring match on the activity class name: ".line." matches com.example.line.Share
			// but not com.example.online.Share, since the dot must come right before "line". If
			// starting a match throws, the loop tries the next one; the install-app toast appears
			// only when none starts.
			if (ri.activityInfo.name.contains(name)) {
				ComponentName cn = new ComponentName(ri.activityInfo.applicationInfo.packageName,
						ri.activityInfo.name);
				intent.setComponent(cn);
				try {
					startActivity(intent);
					return;
				} catch (Exception e) {
				}
			}
		}
		ImageFileUtils.showToast(getApplicationContext(), getString(R.string.instorllapp));
	}

	// Share via any app other than the listed SNS
	private void shareImage(){

		// No component is set, so the system resolves the receiver; the text reads "by
		// <app_name_to_send> (Android App)".
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUri));
		// send by
		intent.putExtra(Intent.EXTRA_TEXT, "by " + getString(R.string.app_name_to_send) + " (Android App)");

		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try{
			startActivity(intent);
		} catch (Exception e) {
			ImageFileUtils.showToast(getApplicationContext(), getString(R.string.sendError));
		}
	}

	/**
	 * The positive button stores false and opens the store; the negative button only stores false;
	 * the neutral button has no listener and just closes the dialog, leaving the preference
	 * unchanged.
	 */
	private void showRateDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog) );
		builder.setTitle(getString(R.string.dialog_ask_rate_title));
		builder.setMessage(getString(R.string.dialog_ask_rate_text1));
		builder.setPositiveButton(getString(R.string.dialog_ask_rate_now), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setAskRatings(rateDismissed);
				openStore();
			}
		});
		builder.setNeutralButton(getString(R.string.dialog_ask_rate_later), null );

		builder.setNegativeButton(getString(R.string.dialog_ask_rate_never), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setAskRatings(rateDismissed);
			}
		});
		builder.create();
		builder.show();
	}

	/*---------------------
	 * Onclick time methods
	 -----------------------*/
	@Override
	public void onClick(View v) {

		switch(v.getId()){

			// Twitter
			case R.id.save_twitter:
				shareToApp(".twitter.");
				break;

			// Facebook
			case R.id.save_face:
				shareToApp(".facebook.");
				break;

			// Line
			case R.id.save_line:
				shareToApp(".line.");
				break;

			// Instagram
			case R.id.save_insta:
				shareToApp(".instagram.");
				break;

			// etc (share with other apps)
			case R.id.save_more:
				shareImage();
				break;

			// Top Selection, Top button ///////////////////////////////////////////////////////
			case R.id.save_to_top:
			// Top buttons report RESULT_OK with an empty Intent; the back cases below finish
			// without setResult, so the caller receives RESULT_CANCELED and can tell them apart.
			case R.id.saved_top_t:
				setResult(Activity.RESULT_OK, new Intent());
				finish();
				break;

			// When you tap the back button
			case R.id.save_back:
            case R.id.saved_back_t:
                finish();
                break;
        }
	}

	private boolean openStore() {
		try {
			Uri uri = Uri.parse("market://details?id=" + getPackageName());
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Reads set_saved_count (0 when absent) and writes it back plus one, e.g. 4 becomes 5; called
	 * from each onCreate. If it throws, the count stays unchanged.
	 */
	private void incrementSavedCount() {
		try {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = sharedPreferences.edit();

			int savedCount = sharedPreferences.getInt(getString(R.string.set_saved_count), 0);
			editor.putInt(getString(R.string.set_saved_count), savedCount + 1);
			editor.apply();
		} catch (Exception e) {
		}

	}

	/*===================
	Methods to be executed first
	===================*/
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Full screen setting
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The fullscreen flag was added first, before the content view is inflated.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_asave);

		// Get with imageUri Intent
		imageUri = getIntent().getExtras().getString("SEND_IMAGE_URI");

		// Whether Rating dialog would show
		askForRating = getIntent().getBooleanExtra("SEND_AKE_RATING", false);

		// Save save count
		incrementSavedCount();

		// Show rating dialog
		if(askForRating) {
			// The dialog is shown and onCreate carries on, so the banner and listeners are set up
			// while it is open.
			showRateDialog();
		}

		// Banner ADs
		loadBannerAd(R.id.save_adView_banner);

		// Set click listeners
		setClickListeners();

		//Log
		Log.e("test", "call oncreate at ASave");
	}

	@Override // onKeyDown
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes without setResult, matching the on-screen back buttons.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		// The banner is destroyed before super.onDestroy; the null check covers a layout without
		// that view.
		if (adView != null) adView.destroy();
		super.onDestroy();
		System.gc();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The banner is resumed here and paused in onPause, each after the activity's own
		// transition.
		if (adView != null) adView.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (adView != null) adView.pause();
	}

}
