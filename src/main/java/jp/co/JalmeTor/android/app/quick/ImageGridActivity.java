/*
 * Lets the user pick images for two slots held in EditorState, and then opens the editor. An
 * AlbumFragment list of buckets is shown first. Picking a bucket swaps in an ImageGridFragment on
 * the back stack, and viewState records which of the two is showing. Back handling, the top button
 * and the saved last-grid preference all follow that state. The mode intent extra chooses where
 * leaving the bucket list goes, and only mode 2 shows the slot bar. Once both slot URIs are set,
 * the OK button asks for an aspect ratio, stores it in EditorState and starts AEdit.
 */
package jp.co.JalmeTor.android.app.quick;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

/**
 * 画像選択Activity
 *
 */
public class ImageGridActivity extends FragmentActivity implements
		View.OnClickListener, AlbumFragment.OnAlbumSelectedListener {

	/**
	 * Set only when onCreate finishes without an exception, and cleared in onDestroy.
	 */
	public static Activity activeInstance = null;

	private AdView adView;

	/**
	 * stateRoot means the bucket list is showing, and stateBuckets means a bucket's image grid is
	 * on the back stack; back key and top-button handling branch on this.
	 */
	private final int stateRoot = 1;
	private final int stateBuckets = 2;
	private int viewState = stateRoot;
	private final boolean defaultOn = true;
	private final boolean defaultOff = false;

	/**
	 * Written by onAlbumSelected but not read in this class.
	 */
	int bucketId;
	String bucketName;
	/**
	 * Filled from default SharedPreferences by restorePreferences; used to reopen the last
	 * bucket's grid on a fresh start.
	 */
	private String lastBucketName;
	private int lastBucketId;
	private int lastImageId = 0;
	/**
	 * Modes 1 and 2 return to ATop when leaving the bucket list, and mode 3 finishes without an
	 * image; only mode 2 shows the selected-slot bar.
	 */
	private int mode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aalbum);

		Intent intent = getIntent();
		// An intent without the extra behaves as mode 2.
		mode = intent.getIntExtra(getString(R.string.intent_key_to_Activity), 2);

		if (mode == 2) {
			// The bar is shown here only when images already exist; onResume checks again after
			// returning from other screens.
			if (EditorState.hasImages()) {
				findViewById(R.id.grid_layout_bottom).setVisibility(View.VISIBLE);
			}
		}

		try {
			FragmentManager fragmentmanager = getSupportFragmentManager();
			// A null result means a first creation. On a recreation, the fragment manager restores
			// the fragments itself, so nothing is added twice.
			Fragment fragment = fragmentmanager.findFragmentByTag("ImageGridActivity");
			if (fragment == null) {
				FragmentTransaction ft = fragmentmanager.beginTransaction();
				// The bucket list is added first so that the restored grid below can replace it on
				// the back stack, and popping later returns to the list.
				ft.add(R.id.album_fragment, new AlbumFragment(), "ImageGridActivity");
				ft.commit();
				/* 画像選択画面の復元 */
				boolean isOK = restorePreferences();
				if (isOK) {
					viewState = stateBuckets;
					((TextView)findViewById(R.id.album_top_title)).setText(lastBucketName);
					FragmentTransaction bucketft = fragmentmanager.beginTransaction();
					bucketft.replace(R.id.album_fragment,
							ImageGridFragment.newInstance(lastBucketId, lastBucketName, defaultOff, lastImageId, mode));
					bucketft.addToBackStack(null);
					bucketft.commit();
				}
			} else if (fragmentmanager.getBackStackEntryCount() > 0) {
				// A recreated activity gets its bucket's grid back from the fragment manager.
				viewState = stateBuckets;
			}
		} catch (Exception e) {
			// On any failure while setting up the fragments, the chosen image is cleared and AEdit
			// opens; the return skips listeners, ads and activeInstance.
			e.getLocalizedMessage();
			clearImageUriAndEdit();  // 画像選択画面を経由せずにERROR発生時のみEditActivityへ
			return;
		}

		bindClickListeners();
		loadAdBanner(R.id.gall_adView_banner);

		activeInstance = this;
	}

	@Override
	protected void onDestroy() {
		// Whichever instance the static field points to is finished before the field is cleared.
		if (adView != null)
			adView.destroy();
		if (activeInstance != null)
			activeInstance.finish();
		activeInstance = null;
		Log.e("test", "test AGrid activity is onDestroy");
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// The ad view is paused and resumed with the activity; adView is set even when no ad is
		// loaded.
		if (adView != null)
			adView.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adView != null)
			adView.resume();
		/* mode 2 の場合のみ、選択画像を表示する */
		if (mode == 2) {
			if (EditorState.hasImages()) {
				// The bar is revealed only if it was hidden; it is never hidden again here once
				// images exist.
				if (findViewById(R.id.grid_layout_bottom).getVisibility() == View.GONE) {
					findViewById(R.id.grid_layout_bottom).setVisibility(View.VISIBLE);  // 操作ボタンの表示
				}
			}
			// Refreshes both slot thumbnails every time the activity comes back to the front.
			showSelectedImages();  // 画像選択画面に選択画像を表示(非選択の場合はdrawableファイルを使用)
		}
	}

	/**
	 * 選択されたイメージ情報のリセット
	 */
	private void resetSlot(int slot) {
		// Clears the slot's URI and cached bitmap in EditorState and puts back the gray
		// placeholder. The OK button is always grayed afterwards, because at least one slot is now
		// empty; a slot other than 1 or 2 only grays the button.
		switch (slot) {
		case 1:
			EditorState.primaryUri = null;
			EditorState.releaseBitmap(1);
			((ImageView) findViewById(R.id.grid_over_image01))
				.setImageResource(R.drawable.btn_img_1_2);  // グレーアウト画像
			findViewById(R.id.grid_over_image01_clear).setVisibility(View.GONE); // バツボタン非表示
			break;
		case 2:
			EditorState.secondaryUri = null;
			EditorState.releaseBitmap(2);
			((ImageView) findViewById(R.id.grid_over_image02))
				.setImageResource(R.drawable.btn_img_2_2);  // グレーアウト画像
			findViewById(R.id.grid_over_image02_clear).setVisibility(View.GONE); // バツボタン非表示
			break;
		}
		((ImageView) findViewById(R.id.grid_over_set_image))
			.setImageResource(R.drawable.btn_grid_enter_no);  // グレーアウトボタン画像
	}

	/** 広告の表示(ADMOB) */
	private void loadAdBanner(int resID) {
		// Kept even when no ad is requested, so the pause, resume and destroy calls still reach
		// the view.
		adView = (AdView) findViewById(resID);
		// The "npa" extra set to "1" is the AdMob network extra that asks for a non-personalised
		// ad.
		int state = AdConsent.getAdConsent(getApplicationContext());
		// -10: 広告を読み込まない、10: パーソナライズ広告、その他: 非パーソナライズ広告
		if (state != -10) {
			if (state != 10) {
				Bundle extras = new Bundle();
			    extras.putString("npa", "1");
			    AdRequest request = new AdRequest.Builder()
			                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
			                .build();
	            adView.loadAd(request);
			} else {
				AdRequest adrequest = new AdRequest.Builder().build();
				adView.loadAd(adrequest);
			}
		}
	}

	/** ボタンlistenerの設定 */
	private void bindClickListeners() {
		findViewById(R.id.album_top_totop).setOnClickListener(this);  // 戻るボタン
		findViewById(R.id.grid_over_set_image).setOnClickListener(this);  // OKボタン
		findViewById(R.id.grid_over_image01_clear).setOnClickListener(this);  // バツ画像01
		findViewById(R.id.grid_over_image02_clear).setOnClickListener(this);  // バツ画像02
	}

	/** Preferencesに選択画像、ViewStateの確認・復元 */
	private boolean restorePreferences() {
		boolean isOK = false;
		try {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(this);
			isOK = pref.getBoolean(
					getString(R.string.set_last_Grid_set), defaultOff);
			lastBucketId = pref.getInt(
					getString(R.string.set_last_BucketId), lastBucketId);
			lastBucketName = pref.getString(
					getString(R.string.set_last_BucketName), "");
			lastImageId = pref.getInt(
					getString(R.string.set_last_ImageId), 0);
		} catch (Exception e) {
			e.getMessage();
		}
		return isOK;
	}

	/**
	 * 選択の画像パスをクリア、次の動作にて、Editorアクティビティを表示
	 */
	private void clearImageUriAndEdit() {
		// Stores the null-URI marker under the image URI key so the next screen treats no image as
		// chosen; apply writes asynchronously, before AEdit starts.
		try {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(this);
			SharedPreferences.Editor e = pref.edit();
			e.putString(getResources().getString(R.string.set_img_uri),
					getResources().getString(R.string.set_null_uri));
			e.apply();
		} catch (Exception e) {
			e.getMessage();
		}
		this.startActivity(new Intent(this, AEdit.class));
		this.finish();
	}

	/* okボタンが押された場合、編集画面へ戻る  */
	private void openEditor() {
		// Finishing removes this activity, so Back from the editor does not come back to the
		// picker.
		this.startActivity(new Intent(this, AEdit.class));
		this.finish();
	}

    /** 画像選択画面に選択画像を表示(非選択の場合はdrawableファイルを使用) */
    private void showSelectedImages() {
    	// A slot is shown only when both its URI and its bitmap exist; an empty slot keeps
    	// whatever resetSlot or the layout last set.
    	if (EditorState.primaryUri != null && EditorState.primaryBitmap != null) {
        	((ImageView)findViewById(R.id.grid_over_image01))
        		.setImageBitmap(EditorState.primaryBitmap); // イメージスロット1の画像
    		findViewById(R.id.grid_over_image01_clear).setVisibility(View.VISIBLE); // バツボタン表示
    	}
    	if (EditorState.secondaryUri != null && EditorState.secondaryBitmap != null) {
			((ImageView)findViewById(R.id.grid_over_image02))
				.setImageBitmap(EditorState.secondaryBitmap);  // イメージスロット2の画像
			findViewById(R.id.grid_over_image02_clear).setVisibility(View.VISIBLE); // バツボタン表示
		}
		// The OK button turns active only when both slots hold a URI; it is grayed again only by
		// resetSlot.
		if (hasBothImages()) {
			((ImageView)findViewById(R.id.grid_over_set_image))
				.setImageResource(R.drawable.btn_enter);  // 決定ボタン画像
		}
    }

	/* ボタンを押され、Fragmentより選択されたbucket情報を"ImageGridFragment"へ渡る */
	@Override
	public void onAlbumSelected(int currentbucketId, String currentbucketName) {
		// Each selection opens the grid at image id 0 and pushes it on the back stack, so
		// goBackToBuckets can pop back to the list.
		bucketId = currentbucketId;
		bucketName = currentbucketName;
		viewState = stateBuckets;
		((TextView) findViewById(R.id.album_top_title))
			.setText(currentbucketName);
	    FragmentManager fm = getSupportFragmentManager(); // v4
	    FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.album_fragment,
        		ImageGridFragment.newInstance(currentbucketId, currentbucketName, defaultOff, 0, mode));
        ft.addToBackStack(null);
        ft.commit();
	}

	/**
	 * overflow版の編集画像選択時、画像URIをクリアして終了する
	 */
	public void finishWithoutImage() {
		// Uses the literal key "OverImageUri" instead of a string resource, and finishes without
		// starting another activity.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor e = pref.edit();
		try {
			e.putString("OverImageUri", getString(R.string.set_null_uri));
			e.apply();
		} catch (Exception err) {
		}
		finish();
	}

	/**
	 * トップ画面(ATop)へ戻る
	 */
	public void openTop() {
		this.startActivity(new Intent(this, ATop.class));
		finish();
	}

	/**
	 * 画像選択画面へ戻る
	 */
	public void goBackToBuckets() {
		// Resets the title and pops the grid, then clears the grid flag so a later fresh start
		// opens on the bucket list.
		viewState = stateRoot;
		((TextView)findViewById(R.id.album_top_title)).setText(getString(R.string.select_bucket));
		getSupportFragmentManager().popBackStack();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor e = pref.edit();
		e.putBoolean(getString(R.string.set_last_Grid_set), defaultOff);
		e.apply();
	}

	@Override
	public void onClick(View v) {
		// Both switches run for every click. The top button is handled only by the state switch,
		// and the slot and OK buttons only by the second switch.
		int resID = v.getId();

		if (viewState == stateRoot) {
			switch (resID) {
			case R.id.album_top_totop:
			// At the bucket list, a mode other than 1, 2 or 3 makes the top button do nothing.
			if (mode == 1 || mode == 2) {
				openTop();
			} else if (mode == 3) {
				finishWithoutImage();
			}
				break;
			}
		} else if (viewState == stateBuckets) {
			switch (resID) {
			case R.id.album_top_totop:
				goBackToBuckets();
				break;
			}
		}

		switch (resID) {
		/* スロット1、バツ上の画像クリア */
		case R.id.grid_over_image01_clear:
			resetSlot(1);
			break;
		/* スロット2、バツ上の画像クリア */
		case R.id.grid_over_image02_clear:
			resetSlot(2);
			break;
		/* 画像選択完了 */
		case R.id.grid_over_set_image:
			// The aspect dialog opens only with both slots filled; otherwise a toast asks the user
			// to select images.
			if (hasBothImages()) {
				showAspectDialog();  // マルチイメージの比率選択の表示
			} else {
				ImageFileUtils.showToast(getApplicationContext(), getString(R.string.message_select_img));
			}
			break;
		}
	}

	/* マルチイメージの比率選択ダイアログの表示 */
    private void showAspectDialog() {
    	// Index order 0 for 3:4, 1 for 9:16 and 2 for 1:1 must match the switch in the OK handler.
    	final String[] items = {getString(R.string.ask_aspect_3_4),
								getString(R.string.ask_aspect_9_16),
								getString(R.string.ask_aspect_1_1)};
    	// A final list serves as a mutable holder the anonymous listeners can change. It starts at
    	// 0, matching the initially checked item, so pressing OK without tapping a choice picks
    	// 3:4.
    	final List<Integer> checkedItems = new ArrayList<>();
    	checkedItems.add(0);  // 初期選択インデックスの初期値設定
    	AlertDialog.Builder builder;
    	// On API 14 and above, the device default dialog theme is applied through a
    	// ContextThemeWrapper.
    	if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
    		builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Dialog));
    	} else {
        	builder = new AlertDialog.Builder(this);
    	}
        builder.setTitle(getString(R.string.ask_aspect_title));
    	builder.setSingleChoiceItems(items, 0,  // 初期選択
    			new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int which) {
                		checkedItems.clear();
                		// The list is cleared first so it always holds just the latest choice.
                		checkedItems.add(which);  // 選択インデックスの取得
                	}
    	});
    	builder.setPositiveButton("OK",  // OKボタン
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	if (!checkedItems.isEmpty()) {
                			Log.e("checkedItem:", checkedItems.get(0)+"");
	                		switch (checkedItems.get(0)) {
	                		case 0:
	                			EditorState.setRatio(3.0F, 4.0F);
	                			break;
	                		case 1:
	                			EditorState.setRatio(9.0F, 16.0F);
	                			break;
	                		case 2:
	                			EditorState.setRatio(1.0F, 1.0F);
	                			break;
	                		}
	                	// The editor opens only after a ratio is stored, so it reads the chosen
	                	// ratio from EditorState.
	                	openEditor();
                	}
               }
            });
        // Cancel has no listener, so it only dismisses the dialog and leaves EditorState
        // unchanged.
        builder.setNegativeButton("Cancel",null);  // CANCELボタン
        builder.show();
    }

	private boolean hasBothImages() {
		if (EditorState.primaryUri == null)
			return false;
		if (EditorState.secondaryUri == null)
			return false;
		return true;
	}

	/* BackKey押された場合、Activity制御画面へ戻る */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed, even at the bucket list with a mode other than 1, 2 or
		// 3 where it does nothing. Other keys return false without calling super.
		boolean ret_value = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			switch (viewState) {
			case stateRoot:
				if (mode == 1
						|| mode == 2) {
					openTop();
				} else if (mode == 3) {
					finishWithoutImage();
				}
				break;
			case stateBuckets:
				goBackToBuckets();
				break;
			}
			break;
		default:
			ret_value = false;
		}
		return ret_value;
	}
}
