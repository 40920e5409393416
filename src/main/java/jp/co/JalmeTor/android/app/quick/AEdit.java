/*
 * Runs an editing screen that layers one or two picked images in an ImageEditView, lets the user
 * choose which layer to edit, set its alpha through the seek bar, rotate, fit, swap or delete it,
 * and then writes a PNG snapshot of the view. onCreate sizes the layer area from the screen and
 * then loads images, either from a gallery URI passed as the "FromGallery" extra or from the URIs
 * held in the shared EditorState. Saving runs in SaveImageTask; when it succeeds, ASave opens,
 * sometimes after an interstitial ad, and a RESULT_OK from ASave returns to ATop. The state field
 * makes the back key do nothing during a save, and onDestroy releases the view and clears
 * EditorState and OverlayView.overlayImage.
 */
package jp.co.JalmeTor.android.app.quick;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

/**
 * edit画面
 *
 */
public class AEdit extends Activity implements View.OnClickListener, View.OnLongClickListener {

	/**
	 * The thumbnails are crossed: imageView_img1 shows EditorState.secondaryBitmap and selects
	 * side_02, while imageView_img2 shows the primary bitmap and selects side_01 (see refreshView,
	 * onClick and onLongClick).
	 */
	private ImageView imageView_img1;
	private ImageView imageView_img2;
	private SeekBar seekBar;
	private RelativeLayout editLayout;

	/**
	 * Stays null until the first image is loaded, so most handlers check it before calling into
	 * it.
	 */
	private ImageEditView editView;

	/**
	 * 広告
	 */
	private AdView adView_banner;
	/**
	 * Shown after a successful save when loaded; its onAdClosed listener opens ASave, so the ad
	 * takes the place of the direct call.
	 */
	private InterstitialAd interstitialAd;
	/**
	 * Read from preferences and used only in the rating test in onSaveFinished: savedCount > 2 and
	 * savedCount % 4 == 3 holds for 3, 7, 11 and so on.
	 */
	private int savedCount;

	/**
	 * 通常時
	 */
	private final int mode_normal = 12;
	/**
	 * 保存時
	 */
	private final int mode_save = 13;
	/**
	 * This becomes mode_save when saving starts. A failed save or a non-OK return from ASave sets
	 * it back to mode_normal.
	 */
	private int state = mode_normal;

	/** リクエスト　変数　*/
	/**
	 * 画像選択モード
	 */
	private final int REQUEST_IMG_EDIT_SELECT_MODE = 111;
	/**
	 * 保存時
	 */
	private final int REQUEST_IMG_SAVE = 333;

	/**
	 * ダイアログ変数
	 * topに戻るダイアログ
	 */
	private final int DIALOG_BACK_TOP = 22;

	/**
	 * 保存画像uri
	 */
	private Uri saved_uri;
	private String saved_image_Uri;
	/**
	 * ギャラリーから来た場合
	 */
	private Uri fromGalleryURI;

	/**
	 * adsEnableFlag gates the banner setup, pause, resume and destroy; nonPersonalizedAds switches
	 * the ad requests to the builds that register test devices and toast the chosen mode.
	 */
	private boolean adsEnableFlag = true;
	private boolean nonPersonalizedAds = false;
	private boolean interstitialAdFlag = true;
	/**
	 * False between onPause and onResume; onSaveFinished checks it so that no screen or ad is
	 * opened while the activity is not in the foreground.
	 */
	private boolean resumed = true;
	/**
	 * Forced to false and stored in onCreate for any locale other than Locale.JAPAN.
	 */
	private boolean askRatings = true;

	/**
	 * 表示view
	 */
	private final int side_01 = 0;
	/**
	 * side_01 and side_02 are also passed to ImageEditView as layer indices 0 and 1, so their
	 * values must match the view's ordering.
	 */
	private final int side_02 = 1;
	/**
	 * Marks the state with no layer to edit; showCurrentEdit shows the select button and
	 * highLightSelectSide blacks out both thumbnails.
	 */
	private final int set_prepare_select = 222;
	/**
	 * どっちを選択し、表示
	 * に使用
	 */
	private int current_side = side_01;

	/**
	 * view幅修正
	 */
	private float ratio_width = 450f;
	/**
	 * Defaults used only if compute_ratio_width throws before assigning them; otherwise they hold
	 * the layer area's size in pixels.
	 */
	private float ratio_height = 600f;


	//*************************************
	//******************onCreate 	**********************
	//*************************************
	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// ステータスバー非表示
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The fullscreen flag is added before super.onCreate and setContentView.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aedit);

		/**
		 * 層の初期化
		 */
		init_view();

		/**
		 * 広告
		 */
		loadBannerAd(R.id.edit_adView_banner);
		// The interstitial is created here so a load can complete before the first save.
		setupInterstitialAd();

		/**ratio widthを計算*/
		compute_ratio_width();

		/**
		 * get bitmap 1
		 */
		fromGalleryURI = null;
		// A missing extras bundle or a missing "FromGallery" key throws here; the catch leaves the
		// URI null, which selects the EditorState path below.
		try {
			fromGalleryURI = Uri.parse(getIntent()
					.getExtras().get("FromGallery").toString());
		} catch (Exception e) {
			fromGalleryURI = null;
		}
		
		if(fromGalleryURI == null){
			// Both slots are tried in order; a slot whose string equals set_null_uri is skipped,
			// and the loop runs unless both slots hold it.
			Uri[] editURI = new Uri[]{
					EditorState.primaryUri, EditorState.secondaryUri};
			if (!editURI[side_01].toString().equals(
					this.getString(R.string.set_null_uri))
					|| !editURI[side_02].toString().equals(
							this.getString(R.string.set_null_uri))) {
				for (int i = 0; i < editURI.length; i++) {
					if (!editURI[i].toString().equals(
							this.getString(R.string.set_null_uri))) {
						try {
							// The scaled bitmap only checks that the URI decodes and is recycled
							// at once; ImageEditView loads the image from the URI itself.
							Bitmap bitmap = ImageFileUtils
									.loadBitmapScaled(this, editURI[i], 30.0F);
							if (bitmap != null) {
								recycleBitmap(bitmap);
								if (editView != null) {
									// The first decodable slot creates the view as side_01 and a
									// second one is added as side_02. Example: primary holds the
									// null marker and secondary is valid, so the secondary image
									// becomes the only layer and is shown as side_01.
									current_side = side_02;
									editView.addImage(editURI[i],
											ratio_width, ratio_height, true,
											true);
								} else {
									current_side = side_01;
									editView = new ImageEditView(this,
											editURI[i], ratio_width,
											ratio_height, true, false);
									editLayout.addView(editView, 0);
								}
								highLightSelectSide(current_side);
								 showCurrentEdit(current_side);
							} else {
								ImageFileUtils.showToast(getApplicationContext(), getString(R.string.error_img_pick));
							}
						} catch (Exception e) {
							ImageFileUtils.showToast(getApplicationContext(), getString(R.string.error_img_pick));
						}
					}
				}
			}
		}else{
			/**
			 * ギャラリーからの画像
			 * primaryUriに入れる
			 */
			EditorState.primaryUri = fromGalleryURI;
			// The gallery image replaces the primary slot. applyRatioFor then updates
			// EditorState's ratio from this bitmap, so compute_ratio_width must run again before
			// the view is built with the new size.
			EditorState.primaryBitmap = ImageFileUtils.loadBitmapScaled(this,
					fromGalleryURI, 200);
			/**
			 * ratio width にcal
			 */
			EditorState.applyRatioFor(EditorState.primaryBitmap);
			compute_ratio_width();
			/**
			 * current side を primaryにする
			 */
			current_side = side_01;
			/**
			 * initial imageEditview
			 */
			if (EditorState.primaryBitmap != null) {
				editView = new ImageEditView(this,
						fromGalleryURI, ratio_width,
						ratio_height, true, false);
				editLayout.addView(editView, 0);
			} else {
				ImageFileUtils.showToast(getApplicationContext(), getString(R.string.error_img_pick));
			}
			
			/**
			 * current side を primaryBitmapにする
			 */
			highLightSelectSide(current_side);
			/**
			 * edittextに　current side を primaryBitmapにする
			 */
			showCurrentEdit(current_side);
		}

		
		
		
		// prepare init
		SharedPreferences data = PreferenceManager
				.getDefaultSharedPreferences(this);
		// If reading fails, savedCount stays 0 and askRatings keeps its default of true.
		try {
			savedCount = data.getInt(
					this.getString(R.string.set_saved_count), 0);
			askRatings = data.getBoolean(
					this.getString(R.string.set_ask_ratings), true);
		} catch (Exception e) {
		}

		// Storing false means later launches skip the rating prompt as well, not just this one.
		if (askRatings && !Locale.getDefault().equals(Locale.JAPAN)) {
			askRatings = false;
			try {
				SharedPreferences.Editor editor = data
						.edit();
				editor.putBoolean(
						this.getString(R.string.set_ask_ratings),
						askRatings);
				// apply() writes to disk asynchronously; the in-memory preference value is updated
				// right away.
				editor.apply();
			} catch (Exception e) {
			}
		}

		/** SeekBar */
		seekBar = (SeekBar) findViewById(R.id.edit_seekbar);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (editView != null) {
					// Each seek step is two alpha units, e.g. progress 50 sets alpha level 100;
					// syncSeekBar applies the inverse halving.
					editView.setAlphaLevel(progress * 2);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});
		// Fills the thumbnails from EditorState once the layers exist.
		refreshView();
	}

	//*********************************************
	//******************COMPUTE WIDTH	  ***********************
	//*********************************************
	/**
	 * 画像層の幅を計算
	 */
	@SuppressWarnings("deprecation")
	private void compute_ratio_width() {
		try{
			float screenWidth;
			float screenHeight;
			// Newer platforms read the size through getSize into a Point; if that throws, or on
			// older platforms, the deprecated getWidth and getHeight are used.
			if(android.os.Build.VERSION.SDK_INT>android.os.Build.VERSION_CODES.HONEYCOMB_MR2){
				try {
					/**
					 * デバイース幅、高さを取得する
					 */
					Display display = getWindowManager().getDefaultDisplay();
					Point size=new Point();
					display.getSize(size);
					screenWidth=size.x;
					screenHeight=size.y;
				} catch (Exception e) {
					/**
					 * デバイース幅、高さを取得する
					 */
					Display display = getWindowManager().getDefaultDisplay();
					screenWidth=display.getWidth();
					screenHeight=display.getHeight();
					
				}
			}else{
				/**
				 * デバイース幅、高さを取得する
				 */
				Display display = getWindowManager().getDefaultDisplay();
				screenWidth=display.getWidth();
				screenHeight=display.getHeight();
			}

			/**layout height 取得*/
			float top_height=getResources().getDimension(R.dimen.edit_top);
			float bottom_height=getResources().getDimension(R.dimen.edit_bottom);
			float ads_height=getResources().getDimension(R.dimen.ad_banner_height);
			// Available height is the screen minus the top bar, bottom bar and ad banner. The area
			// keeps EditorState's width:height ratio. In portrait it is width-first, e.g. screen
			// 1080x1920 with ratio 3:4 gives 1080x1440, and if only 1300 px are available it
			// becomes 975x1300. Landscape is height-first, clamped by the screen width.
			float available_height=screenHeight-(top_height+bottom_height+ads_height);
			/**
			 * 横、縦モードによって algorithm changes
			 */
			if(screenWidth < screenHeight){
				/**
				 * portrait
				 */
				/** 横　固定 */
				ratio_width=screenWidth;
				/** 高さを計算　*/
				ratio_height=(ratio_width/EditorState.ratioWidth)
						*EditorState.ratioHeight;

				/** 高さが超える場合、高さを固定　して、幅を計算　*/
				if(ratio_height>available_height){
					// Only this portrait clamp rounds; the other results can be fractional.
					ratio_height=Math.round(available_height);
					ratio_width=(ratio_height/EditorState.ratioHeight)
							*EditorState.ratioWidth;
				}
			}else{
				/**
				 * landscape
				 */
				/**　高さ　固定　*/
				ratio_height=available_height;
				/** 幅を計算　*/
				ratio_width=(ratio_height/EditorState.ratioHeight)
						*EditorState.ratioWidth;

				/** 幅が超える場合、幅を固定　して、高さを計算　*/
				if(ratio_width>screenWidth){
					// Example: landscape 1920x1080 with 600 px available and ratio 4:3 gives
					// 800x600, under 1920, so this clamp is not reached.
					ratio_width=screenWidth;
					ratio_height=(ratio_width/EditorState.ratioWidth)
							*EditorState.ratioHeight;
				}
			}
		}catch(Exception e){

		}
	}

	//*********************************************
	//******************SHOW CURRENT  	**********************
	//*********************************************
	/**
	 * 現在作成相を編集のために選択します。
	 * @param current_side
	 */
	private void showCurrentEdit(int current_side){
		// Puts the bitmap for the chosen side into edit_current_edit; any other value leaves the
		// current image as it is.
		switch (current_side) {
		case side_01:
			// put image for edit to primary Bitmap
			((ImageView)findViewById(R.id.edit_current_edit))
			.setImageBitmap(EditorState.primaryBitmap);
			break;
		case side_02:
			// put image for edit to secondary Bitmap
			((ImageView)findViewById(R.id.edit_current_edit))
			.setImageBitmap(EditorState.secondaryBitmap);
			break;
		case set_prepare_select:
			// put select button image
			((ImageView)findViewById(R.id.edit_current_edit)).setImageBitmap(
					BitmapFactory.decodeResource(AEdit.this.getResources(),
							R.drawable.btn_select));
			break;		
		default:
			break;
		}
	}

	//*********************************************
	//******************syncSeekBar  	**********************
	//*********************************************
	/**
	 * seekbarを更新します
	 */
	private void syncSeekBar(int current_side){
		/**
		 * 現在選択された画像の透明レベルを示します。
		 */
		float progress = editView.getAlphaLevel(current_side);
		// Example: alpha 101.4 rounds to 101, and 101/2 = 50.5 truncates to progress 50. When the
		// value changes, setProgress notifies the listener, which writes 50*2 = 100 back through
		// setAlphaLevel. editView must be non-null, which the callers check.
		progress = Math.round(progress);
		/**seekbarの値１対１*/
		seekBar.setProgress((int) (progress/2));
	}
	//*********************************************
	//******************InitView  	************************
	//*********************************************
	/**
	 *　初期化　layout components
	 */
	private void init_view() {
		// Must run after setContentView and before anything uses editLayout or the two thumbnail
		// fields.
		editLayout = (RelativeLayout)findViewById(R.id.edit_edit_layout);
		findViewById(R.id.edit_to_top).setOnClickListener(this);
		findViewById(R.id.edit_img_save).setOnClickListener(this);
		imageView_img1 = (ImageView) findViewById(R.id.edi_select_photo_01);
		imageView_img1.setOnClickListener(this);
		imageView_img1.setOnLongClickListener(this);
		imageView_img2 = (ImageView) findViewById(R.id.edi_select_photo_02);
		imageView_img2.setOnClickListener(this);
		imageView_img2.setOnLongClickListener(this);
		findViewById(R.id.edit_img_change).setOnClickListener(this);
		findViewById(R.id.edit_img_pivot).setOnClickListener(this);
		findViewById(R.id.edit_img_fit).setOnClickListener(this);
	}

	//**************************************************************
	//******************highLightSelectSide  	*******************
	//**************************************************************
	/**
	 * tap image views to edit
	 * 選択されたいるpicのみ表示される層
	 * @param select_side
	 */
	private void highLightSelectSide(int select_side) {
		// The thumbnail belonging to the chosen side gets the selected colour: side_01 lives on
		// imageView_img2, so img2 turns red. Any other value leaves the colours unchanged.
		int red = ContextCompat.getColor(this, R.color.selected);
		int black = ContextCompat.getColor(this, R.color.black);
		switch (select_side) {
		case side_01:
			// set current edit to the primary set it will be focus
			imageView_img1.setBackgroundColor(black);
			imageView_img2.setBackgroundColor(red);
			break;
		case side_02:
			// set current edit to the secondary set it will be focus
			imageView_img1.setBackgroundColor(red);
			imageView_img2.setBackgroundColor(black);
			break;
		case set_prepare_select:
			imageView_img1.setBackgroundColor(black);
			imageView_img2.setBackgroundColor(black);
			break;	
		}
	}

	//********************************************************************
	//******************showConfirmDialog  	*******************
	//********************************************************************
	/**
	 * show a dialog
	 */
	private void showConfirmDialog(int id) {
		AlertDialog.Builder alertDlog;
		/**
		 * device versionによって指定する
		 */
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Device-default dialog theme from Ice Cream Sandwich on; older devices use the
			// activity theme.
			alertDlog = new AlertDialog.Builder(new ContextThemeWrapper(this,
					android.R.style.Theme_DeviceDefault_Dialog));
		} else {
			alertDlog = new AlertDialog.Builder(this);
		}

		// Only DIALOG_BACK_TOP sets text and buttons; any other id shows a dialog with neither.
		switch (id) {

		case DIALOG_BACK_TOP:
			// top に戻る ダイアログ
			alertDlog.setMessage(getString(R.string.really_tfinish));
			alertDlog.setPositiveButton(getString(R.string.yes),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							goToTopActivity();
						}
					});
			alertDlog.setNegativeButton(getString(R.string.no), null);
			break;
		default:
			break;
		}
		alertDlog.create();
		alertDlog.show();
	}
	
	//**************************************************************
	//******************refreshView  	***********************
	//**************************************************************
	/**
	 * 画像プレビューを変化する
	 */
	private void refreshView() {
		// Only sets thumbnails and never clears them; the delete path puts in the placeholder
		// images itself. With two or more layers img1 gets the secondary bitmap, and with one or
		// more img2 gets the primary.
		if (editView != null) {
			if(editView.getImageCount() >= 2 &&
					EditorState.secondaryUri != null){
				imageView_img1.setImageBitmap(
						EditorState.secondaryBitmap);
			}
			if(editView.getImageCount() >= 1 &&
					EditorState.primaryUri != null){
				imageView_img2.setImageBitmap(EditorState.primaryBitmap);
			}
		}
	}

	//******************************************************************
	//******************confirmDeleteImage  	***************************
	//******************************************************************
	/**
	 * delete image by confirming dialog
	 * @param delete_side
	 */
	private void confirmDeleteImage(final int delete_side) {
		// delete_side is the layer index from onLongClick, and getEditIndex is compared against
		// the last valid index.
		final AlertDialog.Builder alertDlog = new AlertDialog.Builder(this);
		int set_size = editView.getImageCount();
		int deleteIndex = editView.getEditIndex();

		alertDlog.setMessage(getString(R.string.really_can));
		// The confirm dialog is shown only when at least one layer exists and getEditIndex() is at
		// most the last index. Otherwise the long press does nothing visible here.
		if(set_size > 0){
			// Example: 2 layers give last index 1, so edit index 0 or 1 shows the dialog and index
			// 2 does not.
			set_size--;
			if(deleteIndex <= set_size){
				// set can button
				alertDlog.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The remaining layer count chooses the follow-up; counts other than 0 and
						// 1 only remove the layer.
						editView.removeImage(delete_side);
						int updated_size = editView.getImageCount();
						switch (updated_size) {
							case 0:
								current_side = set_prepare_select;
								// highlight current side
								highLightSelectSide(current_side);
								// show current
								showCurrentEdit(current_side);
								imageView_img2.setImageBitmap
								(BitmapFactory.decodeResource(AEdit.this.getResources(),
											R.drawable.btn_select));
								// No layer is left: there is no secondary to promote, so both
								// slots are emptied.
								EditorState.clearAll();
								//refresh Preview
								refreshView();
								
							break;		
							// One layer is left: img1 shows the select placeholder, editing
							// returns to side_01, and EditorState.switchImage(delete_side) lines
							// its slots up with the remaining layer.
							case 1:
								//setimage to primary
								imageView_img1.setImageBitmap
								(BitmapFactory.decodeResource
										(AEdit.this.getResources(),
												R.drawable.btn_select));
								current_side = side_01;
								// highlight current side
								highLightSelectSide(current_side);
								//switch image
								EditorState.switchImage(delete_side);
								//refresh Preview
								refreshView();
								// show current
								showCurrentEdit(current_side);
							break;
						}
					}
				});
				alertDlog.setNegativeButton(getString(R.string.cancel), null);
				alertDlog.create();
				alertDlog.show();
			}
		}
	}


	//****************************************************************
	//******************goToTopActivity  	****************************
	//****************************************************************
	private void goToTopActivity() {
		// finish() keeps this screen off the back stack behind ATop.
		Intent intent = new Intent(this, ATop.class);
		startActivity(intent);
		finish();
	}

	//*********************************************************
	//******************startSaveActivity  	*****************************
	//*********************************************************
	/**
	 * start save activity
	 * @param shouldAsk whether to ask for a rating
	 */
	private void startSaveActivity(boolean shouldAsk) {
		// ASave gets the saved URI string and the rating flag under these keys, and its result
		// comes back to onActivityResult as REQUEST_IMG_SAVE.
		Intent intent = new Intent(this, ASave.class);
		intent.putExtra("SEND_IMAGE_URI", saved_image_Uri);
		intent.putExtra("SEND_AKE_RATING", shouldAsk);
		startActivityForResult(intent, REQUEST_IMG_SAVE);
		overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
	}
	//***************************************************
	//************  Save Image^_^  **************************
	//***************************************************
	/**
	 * io で保存します
	 */
	public class SaveImageTask extends AsyncTask<Integer, Integer, Long> {
		final String logTag = "MyAsyncTask";
		ProgressDialog progressDialog;
		Context context;

		int retryCount = 0;
		boolean saveSucceeded;

		/**
		 * The context is also the ProgressDialog's. execute() runs onPreExecute on the main
		 * thread, doInBackground (saveInBackground) on a worker thread, then onPostExecute
		 * (onSaveFinished) back on the main thread.
		 */
		public SaveImageTask(Context context) {
			this.context = context;
		}

		/** デフォルトではバックグランドでの処理 */
		protected Long saveInBackground(Integer... integers) {
			// This runs on the AsyncTask worker thread. AsyncTask makes saveSucceeded and
			// saved_image_Uri visible to onPostExecute on the main thread.
			Bitmap snapshot = editView != null ? editView.getViewSS() : null;
			// Fails when there is no view, the snapshot is null, or saveBitmapToFile returns
			// false.
			saveSucceeded = snapshot != null && saveBitmapToFile(snapshot);
			return null;
		}
		/**
		 * AsyncTask終了後の処理
		 * @param result
		 */
		protected void onSaveFinished(Long result) {
			// Dismissed first in every case, since the dialog cannot be cancelled by the user.
			progressDialog.dismiss();
			if (saveSucceeded) {
				// While paused, a successful save opens nothing.
				if(resumed){

					// Order of precedence: the rating prompt on every fourth save from the third,
					// then a loaded interstitial (whose close handler opens ASave), and otherwise
					// ASave directly without asking.
					if(askRatings
							&& savedCount > 2 && savedCount % 4 == 3){
						startSaveActivity(true);
					}else if(interstitialAdFlag
							&& interstitialAd != null &&
							interstitialAd.isLoaded()){
						interstitialAd.show();
					}else{
						startSaveActivity(false);
					}
				}

			}else{
				// Returning to mode_normal lets the back key open the confirm dialog again.
				state = mode_normal;
				ImageFileUtils.showToast(getApplicationContext(), getString(R.string.save_failed));
			}
		}

		/**
		 * 途中処理中
		 * @param values
		 */
		protected void onSaveProgress(Integer... values) {
		}

		@SuppressLint("InlinedApi")
		@Override
		protected void onPreExecute() {
			// ローディングダイアログを作成する
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				// Holo light theme from Honeycomb on; the default style before it.
				progressDialog = new ProgressDialog(context,
						ProgressDialog.THEME_HOLO_LIGHT);
			} else {
				progressDialog = new ProgressDialog(context);
			}
			// Not cancelable, so the user cannot leave during the write; onSaveFinished dismisses
			// it.
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getString(R.string.wait));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
		}

		@Override
		protected Long doInBackground(Integer... params) {
			return saveInBackground(params);
		}

		@Override
		protected void onPostExecute(Long result) {
			onSaveFinished(result);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			onSaveProgress(values);
		}
	}
	
	//**************************************************************
	//******************saveImage  	*********************
	//**************************************************************
	private void saveImage() {
		try {
			// Each tap on save starts a new task; execute must be called on the main thread, which
			// onClick is.
			new SaveImageTask(AEdit.this).execute(0);
			
		} catch (Exception e) {
		}
	}
	//**************************************************************
	//******************saveBitmapToFile  	***********************
	//**************************************************************
	/**
	 * save image file from bitmap to device
	 * @param bitmap
	 * @return false if writing the file failed
	 */
	protected boolean saveBitmapToFile(Bitmap bitmap) {
		// The whole PNG is built in memory before the file is opened; the quality value does not
		// affect PNG output.
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, bs);
		// ImageFileUtils picks the output path with a .png extension; saved_uri is parsed from
		// that path.
		String imgFileName = ImageFileUtils.createOutputPath
				(this,".png");
		saved_uri = Uri.parse(imgFileName);
		// Writing is restricted in the camera edition, where isNotCameraApp is false: the write is
		// skipped, saved_uri and saved_image_Uri are still set and the method still returns true.
		if (ImageFileUtils.isNotCameraApp(this)) {
			// The stream is opened in append mode, so all bytes go after any existing content at
			// that path.
			try (FileOutputStream outStream = new FileOutputStream(
						imgFileName, true)) {
				outStream.write(bs.toByteArray());
				outStream.close();
				// Runs only after a full write, so the media scan sees the finished file.
				ImageFileUtils.scanMedia(this, imgFileName);
			} catch (Exception e) {
				// Any write or scan error makes the save fail, and saved_image_Uri keeps its
				// previous value.
				Log.e("Debug", e.getMessage());
				return false;
			}
		}

		/**
		 * 保存後のuriを保存します
		 * この後の処理で活用
		 */
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N){
			Uri uri = FileProvider.getUriForFile(this,
					getApplicationContext().getPackageName() + ".provider",
					new File(imgFileName));
			saved_image_Uri = uri.toString();
		}else{
			saved_image_Uri = "file://" + Uri.parse(imgFileName);
		}
		return true;
	}
	//*****************************************************************
	//******************onActivityResult  	*************************
	//*****************************************************************
	/**
	 * 画像選択、保存画面からの結果を処理
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_IMG_EDIT_SELECT_MODE:
			{

				// The picked image is read from EditorState.secondaryUri, not from data, and
				// resultCode is not checked here.
				Uri uri = EditorState.secondaryUri;
				if (uri != null) {
					if (!uri.toString().equals(
							AEdit.this.getString(R.string.set_null_uri))) {
						// With an existing editView the pick becomes the second layer. Otherwise
						// it becomes the first layer and the view is created. A pick that the
						// picker could not decode adds no layer.
						if (EditorState.secondaryBitmap == null) {
							ImageFileUtils.showToast(getApplicationContext(), getString(R.string.error_img_pick));
						} else if (editView != null) {
							current_side = side_02;

							/**
							 * imageEditview に添加
							 */
							editView.addImage(uri, ratio_width,
									ratio_height, true, true);
							
							/**
							 * プレビュー画像
							 */
							imageView_img1
							.setImageBitmap(BitmapFactory.decodeResource
									(AEdit.this.getResources(),
											R.drawable.btn_over_img));
						} else {
							current_side = side_01;
							
							editView = new ImageEditView(
									AEdit.this, uri,
									ratio_width, ratio_height,true,false);
							editLayout.addView(editView, 0);
							
							highLightSelectSide(current_side);
							
							imageView_img2
							.setImageBitmap(BitmapFactory.decodeResource
									(AEdit.this.getResources(),
											R.drawable.btn_under_img));
						}
						// Updates the thumbnails for the new layer count.
						refreshView();
					}
				}
			}
			break;
		case REQUEST_IMG_SAVE:
			{
				// RESULT_OK from ASave ends editing and returns to ATop.
				if(resultCode == RESULT_OK){
					goToTopActivity();
				}else{
					// savedCount and askRatings are reloaded so the next save's rating test uses
					// the stored values.
					SharedPreferences pref = PreferenceManager
							.getDefaultSharedPreferences(this);
					try {
						savedCount = pref.getInt(
								this.getString(R.string.set_saved_count), 0);
						askRatings = pref.getBoolean(
								this.getString(R.string.set_ask_ratings), true);
					} catch (Exception e) {
					}
					// Lets the back key work again after returning from ASave.
					state=mode_normal;
				}
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.edit_to_top:
			showConfirmDialog(DIALOG_BACK_TOP);
			break;
		case R.id.edit_img_save:
			// Set before the task starts so the back key is ignored from the first moment of the
			// save.
			state = mode_save;
			saveImage();
			break;
		case R.id.edi_select_photo_01:
			// With no layers, the picker opens with mode 2 and this screen finishes.
			if(editView == null || editView.getImageCount() == 0){
				/**
				 * when no image selected jump to select mode
				 * select photo for primary x2
				 */
				startPickerAndFinish();
			}else{
				// img1 stands for side_02: with two layers that layer is selected, otherwise the
				// picker opens with mode 3 to add it.
				highLightSelectSide(side_02);

				if (editView != null && editView.getImageCount() >= 2) {
					current_side = side_02;
					editView.selectImage(side_02);
					// seek bar sync
					syncSeekBar(side_02);
					//show current
					showCurrentEdit(current_side);
				} else {
					startImagePicker();
				}
			}
			break;
		case R.id.edi_select_photo_02:
			if(editView == null || editView.getImageCount() == 0){
				/**
				 * when no image selected jump to select mode
				 * select photo for primary x2
				 */
				startPickerAndFinish();
			}else{
				// img2 stands for side_01, the first layer.
				highLightSelectSide(side_01);

				if (editView != null && editView.getImageCount() >= 1) {
					current_side = side_01;
					editView.selectImage(side_01);
					// seek bar sync
					syncSeekBar(side_01);
					// show current
					showCurrentEdit(current_side);
				} else {
					startImagePicker();
				}
			}
			break;
		case R.id.edit_img_change:

			// Only with exactly two layers. View and EditorState are swapped together so the
			// thumbnails follow, while current_side keeps its index and so now points at the other
			// image.
			if (editView != null && editView.getImageCount() == 2) {
				// switch
				editView.swapImages();
				// swapImages
				EditorState.swapImages();
				// refresh views
				refreshView();
				// show current
				showCurrentEdit(current_side);
				// seek bar sync
				syncSeekBar(current_side);
			}
			break;
		case R.id.edit_img_pivot:

			// With side_01 = 0 the test passes whenever a view exists, side_02 needs at least one
			// layer, and set_prepare_select (222) does not pass.
			if (editView != null && editView.getImageCount() >= current_side) {
				// a quarter turn
				editView.rotateImage(current_side);
			}
			break;
		case R.id.edit_img_fit:
			// Same guard as rotation, using the current side as the layer index.
			if (editView != null && editView.getImageCount() >= current_side) {
				// set fit
				editView.toggleFit(current_side);
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		/**
		 * バナー広告を破棄
		 */
		if(adsEnableFlag && adView_banner != null){
				// The banner exists only when ads are enabled, so destroy is gated the same way.
				adView_banner.destroy();
		}
		/**
		 * editviewを処理します。
		 */
		if(editView != null){
			// The view is released, then the statics are cleared, so the next AEdit does not start
			// with images from this one.
			editView.release();
		}
		/**上に表示画像を処理*/
		OverlayView.overlayImage =null;
		/**すべてを消す*/
		EditorState.clearAll();
		editView = null;
		System.gc();

		super.onDestroy();
	}

	/**
	 * バック処理
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed: in mode_normal it asks before leaving, in mode_save it
		// does nothing. Other keys return false for default handling.
		boolean result = false;
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
			result = true;
			switch (state) {
			case mode_normal:
				// TopActivity
				showConfirmDialog(DIALOG_BACK_TOP);
				break;
			case mode_save:
				break;
			}
		}
		return result;
	}

	//***************************************************************************
	//************************OnLongClickListener  	***********************
	//***************************************************************************
	@Override
	public boolean onLongClick(View v) {
		// true consumes the long press, including when there is no view.
		boolean result = true;
		// With no image loaded there is no layer to remove.
		if (editView == null) {
			return result;
		}
		switch (v.getId()) {
		case R.id.edi_select_photo_01:

			/**
			 * 選択されたimageをtnh ProGV から　削除し、プレビュをupdate
			 */
			int delete_side = side_02;
			// img1's long press targets the last layer, e.g. 2 layers give index 1; with one layer
			// this is index 0, the same layer img2 targets.
			int delete_pivot = editView.getImageCount()-1;

			// The confirm dialog is offered only if the view accepts the selection; the highlight
			// below changes either way.
			if(editView.selectImage(delete_pivot)){
				confirmDeleteImage(delete_pivot);
			}
			highLightSelectSide(delete_side);

			break;
		case R.id.edi_select_photo_02:
			int delete_side_02 = side_01;
			// img2's long press always targets layer 0.
			int delete_pivot_02 = 0;


			if(editView.selectImage(delete_pivot_02)){
				confirmDeleteImage(delete_pivot_02);
			}
			highLightSelectSide(delete_side_02);

			break;
		}

		// The long press is consumed, so no click follows it.
		return result;
	}


	//************************************************************
	//************************ads  	*********************
	//************************************************************
	/**
	 * 広告を登録します。
	 * @param view
	 */
	private void loadBannerAd(int view) {
		// When ads are disabled, adView_banner stays null, which onPause, onResume and onDestroy
		// check.
		if(adsEnableFlag){
			adView_banner = (AdView)findViewById(view);

			// A consent value of -10 makes no request; 10 asks for personalized ads; any other
			// value adds the "npa" = "1" extra, which AdMob reads as a request for
			// non-personalized ads.
			int adConsent = AdConsent.getAdConsent(getApplicationContext());

			/**
			 * 個人、非個人広告
			 */
			AdRequest adRequest = null;
			// The nonPersonalizedAds branch additionally registers test devices and toasts which
			// mode was chosen.
			if(adConsent != -10){
				if(nonPersonalizedAds){
					if(adConsent == 10){
						/*
						 * パーソナライズ広告登録
						 * */
						ImageFileUtils.showToast(getApplicationContext(), getString(R.string.ad_personalized));
						adRequest = new AdRequest.Builder()
						.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
						.addTestDevice("BAA66F9CEB55B37E279028632827F880")
						.addTestDevice("75A11F4ADF876FD3ADDF4C26B2AF9F72")
						.addTestDevice("008A3AC39B7DC46A48CEAA1C3C441B33")
						.addTestDevice("99C3CC4B955E0B31901FFE8EF960080D")
						.addTestDevice("16A450239C9881749638B76E06E057B6")
						.addTestDevice("B4B9E02D044D4E48AF9DA1D9E6CDF4B5")
						.addTestDevice("B8B7CC443D3A98FF95713CD27731E9DF")
						.addTestDevice("484498AFFF7A08A464A6A8ED4ACFE4CD")
						.addTestDevice("AAAD8BCE2BEC6446B645688CCA4EE6BB")
						.build();
					}else{
						/*
						 * 非パーソナライズ
						 */
						ImageFileUtils.showToast(getApplicationContext(), getString(R.string.ad_not_personalized));

						Bundle extras = new Bundle();
						extras.putString("npa", "1");
						adRequest = new AdRequest.Builder()
						.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
						.addTestDevice("BAA66F9CEB55B37E279028632827F880")
						.addTestDevice("75A11F4ADF876FD3ADDF4C26B2AF9F72")
						.addTestDevice("008A3AC39B7DC46A48CEAA1C3C441B33")
						.addTestDevice("99C3CC4B955E0B31901FFE8EF960080D")
						.addTestDevice("16A450239C9881749638B76E06E057B6")
						.addTestDevice("B4B9E02D044D4E48AF9DA1D9E6CDF4B5")
						.addTestDevice("B8B7CC443D3A98FF95713CD27731E9DF")
						.addTestDevice("484498AFFF7A08A464A6A8ED4ACFE4CD")
						.addTestDevice("AAAD8BCE2BEC6446B645688CCA4EE6BB")
						.addNetworkExtrasBundle(AdMobAdapter.class, extras)
						.build();
					}
				}else{
					if(adConsent == 10){
						/**
						 * パーソナライズ広告登録
						 * */
						adRequest = new AdRequest.Builder().build();
					}else{
						/*
						 * 非パーソナライズ　広告を登録
						 */
						Bundle extras = new Bundle();
						extras.putString("npa", "1");
						adRequest = new AdRequest.Builder()
						.addNetworkExtrasBundle(AdMobAdapter.class, extras)
						.build();
					}
				}
				// Only reached when a request was built, so a null request is never loaded.
				adView_banner.loadAd(adRequest);
			}
		}
	}//loadBannerAd

	/**
	 * setup the interstitial
	 */
	private void setupInterstitialAd() {
		// The ad unit id comes from resources; the listener must be set before the first show.
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(getString(R.string.ad_edit_inter_id));
		interstitialAd.setAdListener(new AdListener(){
			@Override
			public void onAdClosed() {
				// An interstitial can be shown once per load, so a new one is requested before
				// ASave opens without a rating prompt.
				loadInterstitialRequest();
				startSaveActivity(false);
			}
		});
		loadInterstitialRequest();
	}
	/**
	 * call in order to load new request
	 */
	private void loadInterstitialRequest(){
		// Uses the same consent mapping as loadBannerAd.
		int adConsent = AdConsent.getAdConsent(getApplicationContext());

		/**
		 * 個人、非個人広告
		 */
		AdRequest adRequest = null;
		if(adConsent != -10){
			if(nonPersonalizedAds){
				if(adConsent == 10){
					/*
					 * パーソナライズ広告登録
					 * */
					ImageFileUtils.showToast(getApplicationContext(), getString(R.string.ad_personalized));
					adRequest = new AdRequest.Builder()
					.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
					.addTestDevice("BAA66F9CEB55B37E279028632827F880")
					.addTestDevice("75A11F4ADF876FD3ADDF4C26B2AF9F72")
					.addTestDevice("008A3AC39B7DC46A48CEAA1C3C441B33")
					.addTestDevice("99C3CC4B955E0B31901FFE8EF960080D")
					.addTestDevice("16A450239C9881749638B76E06E057B6")
					.addTestDevice("B4B9E02D044D4E48AF9DA1D9E6CDF4B5")
					.addTestDevice("B8B7CC443D3A98FF95713CD27731E9DF")
					.addTestDevice("484498AFFF7A08A464A6A8ED4ACFE4CD")
					.addTestDevice("AAAD8BCE2BEC6446B645688CCA4EE6BB")
					.build();
				}else{
					/*
					 * 非パーソナライズ
					 */
					ImageFileUtils.showToast(getApplicationContext(), getString(R.string.ad_not_personalized));

					Bundle extras = new Bundle();
					extras.putString("npa", "1");
					adRequest = new AdRequest.Builder()
					.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
					.addTestDevice("BAA66F9CEB55B37E279028632827F880")
					.addTestDevice("75A11F4ADF876FD3ADDF4C26B2AF9F72")
					.addTestDevice("008A3AC39B7DC46A48CEAA1C3C441B33")
					.addTestDevice("99C3CC4B955E0B31901FFE8EF960080D")
					.addTestDevice("16A450239C9881749638B76E06E057B6")
					.addTestDevice("B4B9E02D044D4E48AF9DA1D9E6CDF4B5")
					.addTestDevice("B8B7CC443D3A98FF95713CD27731E9DF")
					.addTestDevice("484498AFFF7A08A464A6A8ED4ACFE4CD")
					.addTestDevice("AAAD8BCE2BEC6446B645688CCA4EE6BB")
					.addNetworkExtrasBundle(AdMobAdapter.class, extras)
					.build();
				}
			}else{
				if(adConsent == 10){
					/**
					 * パーソナライズ広告登録
					 * */
					adRequest = new AdRequest.Builder().build();
				}else{
					/*
					 * 非パーソナライズ　広告を登録
					 */
					Bundle extras = new Bundle();
					extras.putString("npa", "1");
					adRequest = new AdRequest.Builder()
					.addNetworkExtrasBundle(AdMobAdapter.class, extras)
					.build();
				}
			}
			// With consent -10 nothing loads, isLoaded stays false, and saves go straight to
			// ASave.
			interstitialAd.loadAd(adRequest);
		}
	}
	/**
	 * 画像選択モードへ
	 */
	private void startImagePicker() {
		// Picker mode 3 adds a layer to this screen; the result arrives as
		// REQUEST_IMG_EDIT_SELECT_MODE.
		Intent intent = new Intent(this,
				ImageGridActivity.class);
		intent.putExtra(
				this.getString(R.string.intent_key_to_Activity),
				3);
		startActivityForResult(intent, REQUEST_IMG_EDIT_SELECT_MODE);
	}

	/**
	 * 画像選択モードへ
	 */
	private void startPickerAndFinish() {
		// Picker mode 2, used when no layer exists.
		Intent intent = new Intent(this,
				ImageGridActivity.class);
		intent.putExtra(
				this.getString(R.string.intent_key_to_Activity),
				2);
		startActivityForResult(intent, REQUEST_IMG_EDIT_SELECT_MODE);
		// This screen is finished right after the launch, so the picker's flow continues without
		// it.
		AEdit.this.finish();
	}
	
	/**
	 * set current side to edit
	 * @param side
	 */
	public void setCurrentSide(int side) {
		//set drawable
		current_side = side;
		// The highlight is always updated; seek bar and preview only for side_01 or side_02, and
		// syncSeekBar there needs editView non-null.
		highLightSelectSide(side);
		if (side == side_02 || side == side_01) {
			//set drawable
			syncSeekBar(side);
			// show current
			showCurrentEdit(side);
		}
	}

	protected void recycleBitmap(Bitmap bitmap) {
		try {
			// Recycling twice is avoided by the isRecycled test; exceptions are ignored.
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		} catch (Exception e) {}
	}

	@Override
	protected void onPause() {
	    // Cleared before super.onPause so a save finishing in the background skips navigation.
	    resumed = false;
	    if(adsEnableFlag){
			if(adView_banner != null){
				adView_banner.pause();
			}
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	    if(adsEnableFlag){
			if(adView_banner != null){
				adView_banner.resume();
			}
		}
    	// Set after the banner resumes, so saves finishing later may open ASave or the ad again.
    	resumed = true;
	}
}
