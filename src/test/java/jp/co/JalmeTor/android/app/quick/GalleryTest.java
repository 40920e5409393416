/*
 * Drives the gallery through TestApp by starting a screen, clicking albums and images by adapter
 * position, and checking titles, thumbnails, the shared EditorState slots, preferences and which
 * activity ends up on top. Fixture images are written before each test, so positions are fixed:
 * position 1 of the album grid is Holiday, and in its image grid three spacer cells come before
 * hill at 3 and beach at 4. picker starts ImageGridActivity with a mode: mode 1 hands one image to
 * the editor, mode 2 fills two image slots, and mode 3 is checked only for its top button. The
 * item, tap and back helpers settle the host before returning the current activity, so assertions
 * see the result of all posted work.
 */
package jp.co.JalmeTor.android.app.quick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import jp.co.JalmeTor.android.app.quick.album.AlbumRepository;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	/**
	 * JUnit builds a new instance for each test, so the TestApp constructor resets the app's
	 * static state before every test.
	 */
	private final TestApp app = new TestApp();

	@Before
	public void setUp() throws Exception {
		// Writes beach (2000 s), hill (3000 s) and party (1000 s) with those modification times,
		// which makes hill the newest image in Holiday, and installs the folder-backed media
		// store.
		TestApp.albums();
	}

	/**
	 * The mode goes under the key read from the intent_key_to_Activity string resource.
	 */
	private Activity picker(int mode) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageGridActivity.class);
		intent.putExtra(RuntimeEnvironment.getApplication().getString(R.string.intent_key_to_Activity), mode);
		return app.start(intent);
	}

	private Activity item(int listId, int position) {
		AdapterView<?> list = (AdapterView<?>) app.current().findViewById(listId);
		// Children are indexed from the first visible row, so the position minus
		// getFirstVisiblePosition gives the child to click; for example, position 4 with row 0
		// first visible clicks child 4. The item id comes from the adapter for the same position.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
				list.getAdapter().getItemId(position));
		app.host.settle();
		return app.current();
	}

	/** Holiday is album 1 (after the header cell); its images follow a row of 3 spacer cells. */
	private Activity choose(String name) {
		item(R.id.album_gridView_bucket, 1);
		// After the three spacer cells, hill (newest) sits at 3 and beach at 4; any name other
		// than "hill" picks position 4.
		item(R.id.gridView, name.equals("hill") ? 3 : 4);
		// Tapping the image on the detail screen is what picks it.
		return app.tap(R.id.imageView);
	}

	private static Bitmap shown(View view) {
		Drawable drawable = ((ImageView) view).getDrawable();
		// Assumes the view holds a BitmapDrawable and throws a ClassCastException otherwise.
		return ((BitmapDrawable) drawable).getBitmap();
	}

	private static String title(Activity activity) {
		return ((TextView) activity.findViewById(R.id.album_top_title)).getText().toString();
	}

	@Test
	public void albumsAreListedWithNamesAndNewestThumbnails() {
		app.start(ATop.class);
		Activity grid = app.tap(R.id.top_gallery);
		AdapterView<?> list = (AdapterView<?>) grid.findViewById(R.id.album_gridView_bucket);
		// One header cell plus the two albums makes 3.
		assertEquals(3, list.getCount());
		View holiday = list.getChildAt(1);
		assertEquals("Holiday", ((TextView) holiday.findViewById(R.id.item_text)).getText().toString());
		// Holiday is the repository's first album but sits at grid position 1 because of the
		// header; its thumbnail is hill because hill has the latest time.
		assertTrue(AlbumRepository.albums.get(0).getThumbnailData().endsWith("hill.jpg"));
		int pixel = shown(holiday.findViewById(R.id.item_image)).getPixel(10, 10);
		// Pixel (10, 10) lies in hill's coloured left half, 0xFF00AA00 (green 170, red 0); the
		// loose bounds absorb JPEG error.
		assertTrue(Color.green(pixel) > 150 && Color.red(pixel) < 60);
		assertEquals("Family", ((TextView) list.getChildAt(2).findViewById(R.id.item_text)).getText().toString());
	}

	@Test
	public void anAlbumOpensItsImagesNewestFirst() {
		picker(1);
		Activity grid = item(R.id.album_gridView_bucket, 1);
		assertEquals("Holiday", title(grid));
		AdapterView<?> images = (AdapterView<?>) grid.findViewById(R.id.gridView);
		// Three spacer cells plus Holiday's two images.
		assertEquals(3 + 2, images.getCount());
		assertTrue(AlbumRepository.images.get(0).getData().endsWith("hill.jpg"));
		assertTrue(AlbumRepository.images.get(1).getData().endsWith("beach.jpg"));
	}

	@Test
	public void anImageOpensAndItsProgressBarHidesOnceLoaded() {
		picker(1);
		item(R.id.album_gridView_bucket, 1);
		Activity detail = item(R.id.gridView, 4);
		assertTrue(detail instanceof ImageDetailActivity);
		assertEquals(View.GONE, detail.findViewById(R.id.progressbar).getVisibility());
		Bitmap beach = shown(detail.findViewById(R.id.imageView));
		// beach was written at 800 by 600, so the shown bitmap keeps a 4:3 ratio.
		assertEquals(4f / 3, (float) beach.getWidth() / beach.getHeight(), 0.01f);
	}

	@Test
	public void mode1OpensTheEditorWithTheImageAndClosesThePicker() {
		app.start(ATop.class);
		app.tap(R.id.top_gallery);
		Activity editor = choose("beach");
		assertTrue(editor instanceof AEdit);
		assertTrue(editor.getIntent().getExtras().get("FromGallery").toString().endsWith("beach.jpg"));
		// Choosing in mode 1 finishes the picker, which clears its static instance.
		assertNull(ImageGridActivity.activeInstance);
		app.back();
		assertTrue(app.current() instanceof AEdit);
		// The picker stores set_last_Grid_set as true, which aRestartReopensTheLastAlbum relies
		// on.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(editor)
				.getBoolean(editor.getString(R.string.set_last_Grid_set), false));
	}

	@Test
	public void mode2FillsTheFirstEmptySlotAndAsksForTwoImages() {
		picker(2);
		Activity grid = choose("hill");
		assertTrue(grid instanceof ImageGridActivity);
		assertTrue(EditorState.primaryUri.toString().endsWith("hill.jpg"));
		assertNull(EditorState.secondaryUri);
		assertEquals(View.VISIBLE, grid.findViewById(R.id.grid_layout_bottom).getVisibility());
		// assertSame: the slot must show the very bitmap held in EditorState, not a copy.
		assertSame(EditorState.primaryBitmap, shown(grid.findViewById(R.id.grid_over_image01)));
		assertEquals(View.VISIBLE, grid.findViewById(R.id.grid_over_image01_clear).getVisibility());
		app.tap(R.id.grid_over_set_image);
		// With only the first slot filled, the set button shows the message_select_img toast
		// instead of opening the editor.
		assertEquals(grid.getString(R.string.message_select_img), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void twoImagesOpenTheEditorAtTheChosenAspect() {
		picker(2);
		choose("hill");
		// The top button returns to the album list while the picker stays open, so the second
		// choice fills the next slot.
		app.tap(R.id.album_top_totop);
		Activity grid = choose("beach");
		assertTrue(EditorState.secondaryUri.toString().endsWith("beach.jpg"));
		app.tap(R.id.grid_over_set_image);
		AlertDialog aspect = ShadowAlertDialog.getLatestAlertDialog();
		ListView choices = aspect.getListView();
		// Picking item 1 of the aspect list gives the 9:16 editor checked below.
		choices.performItemClick(choices.getChildAt(1), 1, 1);
		Activity editor = app.dialogButton(AlertDialog.BUTTON_POSITIVE);
		assertTrue(editor instanceof AEdit);
		assertTrue(grid.isFinishing());
		ImageEditView edit = (ImageEditView) ((ViewGroup) editor.findViewById(R.id.edit_edit_layout)).getChildAt(0);
		assertEquals(2, edit.getImageCount());
		assertEquals(9f / 16, (float) edit.getWidth() / edit.getHeight(), 0.01f);
	}

	@Test
	public void theClearButtonsEmptyTheirSlots() {
		picker(2);
		choose("hill");
		Activity grid = app.tap(R.id.grid_over_image01_clear);
		assertNull(EditorState.primaryUri);
		assertNull(EditorState.primaryBitmap);
		assertEquals(View.GONE, grid.findViewById(R.id.grid_over_image01_clear).getVisibility());
		// The emptied slot falls back to the btn_img_1_2 placeholder resource.
		assertEquals(R.drawable.btn_img_1_2,
				shadowOf(((ImageView) grid.findViewById(R.id.grid_over_image01)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void backAndTopLeaveAnAlbumForTheListThenTheScreenByMode() {
		Activity top = app.start(ATop.class);
		Activity grid = app.tap(R.id.top_gallery);
		item(R.id.album_gridView_bucket, 1);
		app.back();
		assertEquals(grid.getString(R.string.select_bucket), title(grid));
		assertTrue(grid.findViewById(R.id.album_gridView_bucket) != null);
		item(R.id.album_gridView_bucket, 1);
		// A turn keeps the album open.
		grid = app.host.turn("+land");
		assertEquals("Holiday", title(grid));
		app.tap(R.id.album_top_totop);
		assertTrue(grid.findViewById(R.id.album_gridView_bucket) != null);
		// One top screen per task.
		assertSame(top, app.back());

		Activity overlayPicker = picker(3);
		app.tap(R.id.album_top_totop);
		assertTrue(overlayPicker.isFinishing());
		// In mode 3, top finishes the picker and writes the set_null_uri string to OverImageUri.
		assertEquals(overlayPicker.getString(R.string.set_null_uri), PreferenceManager
				.getDefaultSharedPreferences(overlayPicker).getString("OverImageUri", ""));
	}

	@Test
	public void aRestartReopensTheLastAlbum() {
		picker(1);
		choose("beach");
		// The second start reads the stored last-album flag and opens Holiday with its image grid
		// showing.
		Activity again = picker(1);
		assertEquals("Holiday", title(again));
		assertTrue(again.findViewById(R.id.gridView).isShown());
	}

	@Test
	public void clearCacheDecodesTheImagesAgain() {
		Activity grid = picker(1);
		item(R.id.album_gridView_bucket, 1);
		AdapterView<?> images = (AdapterView<?>) grid.findViewById(R.id.gridView);
		// Child 3 is hill's cell, the first after the spacers.
		Drawable before = ((ImageView) images.getChildAt(3)).getDrawable();
		item(R.id.gridView, 3);
		app.back();
		// The same drawable object means the cache served hill again instead of decoding it.
		assertSame(before, ((ImageView) images.getChildAt(3)).getDrawable());
		shadowOf(grid).clickMenuItem(R.id.clear_cache);
		item(R.id.gridView, 3);
		app.back();
		Drawable after = ((ImageView) images.getChildAt(3)).getDrawable();
		assertNotSame(before, after);
		// The fresh drawable's bitmap must not have been recycled when the cache was cleared.
		assertFalse(((BitmapDrawable) after).getBitmap().isRecycled());
	}
}
