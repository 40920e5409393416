/*
 * Shows one image of the loaded album in a detail fragment and, on a tap, passes its file on as
 * ImageGridFragment.mode says. Mode 1 opens the editor with the file, mode 2 fills the first empty
 * slot of EditorState and closes only this screen, and mode 3 replaces the second image. Modes 1
 * and 3 also close the grid activity. Every tap first stores the album and scroll position.
 */
package jp.co.JalmeTor.android.app.quick;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.File;

import jp.co.JalmeTor.android.app.quick.album.AlbumRepository;
import jp.co.JalmeTor.android.app.quick.util.ImageFetcher;

/**
 * One image of the album. A tap chooses it, and the picker's mode says what the choice does.
 */
public class ImageDetailActivity extends FragmentActivity implements View.OnClickListener {

	private ImageFetcher imageFetcher;
	private String imagePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extra is an index into AlbumRepository.images as it was last loaded; without the
		// extra, index 0 is used.
		imagePath = AlbumRepository.images.get(getIntent().getIntExtra("extra_image", 0)).getData();
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Images are decoded toward half the display's longer side: on a 1080 by 1920 screen, 960.
		imageFetcher = new ImageFetcher(this,
				Math.max(metrics.widthPixels, metrics.heightPixels) / 2);
		// Only the first creation adds the fragment; after a recreation the fragment manager
		// restores it, and adding it again would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, ImageDetailFragment.newInstance(imagePath))
					.commit();
		}
	}

	public ImageFetcher getImageLoader() {
		return imageFetcher;
	}

	@Override
	public void onClick(View v) {
		// The position is stored before the switch, so it is kept even for a mode that no case
		// matches.
		saveLastGrid();
		Uri uri = Uri.fromFile(new File(imagePath));
		switch (ImageGridFragment.mode) {
		case 1:
			Intent intent = new Intent(this, AEdit.class);
			intent.putExtra("FromGallery", uri);
			startActivity(intent);
			closePicker();
			break;
		case 2:
			if (EditorState.primaryUri == null) {
				EditorState.primaryUri = uri;
				EditorState.primaryBitmap = ImageFileUtils.loadBitmapScaled(this, uri, 200);
			} else {
				setSecondary(uri);
			}
			finish();
			break;
		case 3:
			setSecondary(uri);
			closePicker();
			break;
		}
	}

	/**
	 * The new bitmap is decoded with the same 200 as the first image, and only then is the old
	 * second image released through releaseBitmap(2).
	 */
	private void setSecondary(Uri uri) {
		Bitmap bitmap = ImageFileUtils.loadBitmapScaled(this, uri, 200);
		EditorState.releaseBitmap(2);
		EditorState.secondaryUri = uri;
		EditorState.secondaryBitmap = bitmap;
	}

	/**
	 * activeInstance is null when no grid activity is running; then only this screen closes.
	 */
	private void closePicker() {
		if (ImageGridActivity.activeInstance != null) {
			ImageGridActivity.activeInstance.finish();
		}
		finish();
	}

	/** ImageGridActivity reopens this album at this scroll position on its next start. */
	private void saveLastGrid() {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putBoolean(getString(R.string.set_last_Grid_set), true);
		editor.putInt(getString(R.string.set_last_BucketId), ImageGridFragment.bucketId);
		editor.putString(getString(R.string.set_last_BucketName), ImageGridFragment.title);
		editor.putInt(getString(R.string.set_last_ImageId), ImageGridFragment.firstVisible);
		editor.apply();
	}
}
