/*
 * Drives the double-exposure editor through TestApp under Robolectric, using images in DCIM albums
 * on external storage. Its tests check layer selection, opacity, touch moves, pinch zoom,
 * rotation, quarter turns, fit, swap, removal, adding through the picker, unreadable files,
 * leaving the editor, and the layout ratio. Layers are judged by rendering the edit view into a
 * bitmap and reading pixel alpha or comparing whole bitmaps. twoLayers and oneLayer set up
 * EditorState or the gallery intent the way the picker would. AdsTest uses them too.
 */
package jp.co.JalmeTor.android.app.quick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.JalmeTor.android.app.quick.host.FolderMediaStore;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {

	private final TestApp app = new TestApp();

	@Before
	public void setUp() throws Exception {
		// Each test starts from the albums that TestApp.albums prepares.
		TestApp.albums();
	}

	static Uri uri(String album, String name) {
		return Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "DCIM/" + album + "/" + name));
	}

	/** The editor as the picker opens it: beach under hill, at the chosen ratio. */
	static Activity twoLayers(TestApp app, float w, float h) {
		// beach becomes the primary layer and hill the secondary; both are scaled with 200, as
		// ImageDetailActivity does.
		EditorState.primaryUri = uri("Holiday", "beach.jpg");
		EditorState.primaryBitmap = ImageFileUtils.loadBitmapScaled(RuntimeEnvironment.getApplication(), EditorState.primaryUri, 200);
		EditorState.secondaryUri = uri("Holiday", "hill.jpg");
		EditorState.secondaryBitmap = ImageFileUtils.loadBitmapScaled(RuntimeEnvironment.getApplication(), EditorState.secondaryUri, 200);
		// The ratio is set before the editor starts, so the edit view is laid out at w by h.
		EditorState.setRatio(w, h);
		return app.start(AEdit.class);
	}

	/** A file in Holiday that no decoder reads, listed after its images. */
	private static Uri unreadable() throws IOException {
		File file = new File(Environment.getExternalStorageDirectory(), "DCIM/Holiday/broken.jpg");
		FileOutputStream out = new FileOutputStream(file);
		out.write("not an image".getBytes("UTF-8"));
		out.close();
		// The modification time is 1,000,000 ms, far earlier than the other images. Reinstalling
		// FolderMediaStore over DCIM makes the new file listed.
		file.setLastModified(1000 * 1000);
		FolderMediaStore.install(new File(Environment.getExternalStorageDirectory(), "DCIM"));
		return Uri.fromFile(file);
	}

	static Activity oneLayer(TestApp app, Uri image) {
		return app.start(new Intent(RuntimeEnvironment.getApplication(), AEdit.class).putExtra("FromGallery", image));
	}

	static ImageEditView edit(Activity editor) {
		return (ImageEditView) ((ViewGroup) editor.findViewById(R.id.edit_edit_layout)).getChildAt(0);
	}

	/**
	 * The view's current drawing is copied into a fresh ARGB bitmap of its own size. That lets
	 * tests read pixels and compare frames.
	 */
	static Bitmap render(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	private static Bitmap shown(Activity editor, int id) {
		return ((BitmapDrawable) ((ImageView) editor.findViewById(id)).getDrawable()).getBitmap();
	}

	/** Sends a touch event with one pointer per x, y pair. */
	private static void touch(View view, int action, float... xy) {
		// An odd trailing value is dropped by the integer division. Pointers get ids 0, 1, ... in
		// the order of their pairs.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/**
	 * A pixel counts as covered when any layer left non-zero alpha there.
	 */
	private static boolean covered(ImageEditView edit, int x, int y) {
		return Color.alpha(render(edit).getPixel(x, y)) > 0;
	}

	@Test
	public void aLayerIsSelectedByItsThumbnailAndByTouch() {
		Activity editor = twoLayers(app, 3, 4);
		SeekBar seekBar = (SeekBar) editor.findViewById(R.id.edit_seekbar);
		// photo_02 selects the primary layer, at progress 50, and photo_01 selects the secondary,
		// at progress 25.
		app.tap(R.id.edi_select_photo_02);
		assertSame(EditorState.primaryBitmap, shown(editor, R.id.edit_current_edit));
		assertEquals(50, seekBar.getProgress());
		app.tap(R.id.edi_select_photo_01);
		assertSame(EditorState.secondaryBitmap, shown(editor, R.id.edit_current_edit));
		assertEquals(25, seekBar.getProgress());
		app.tap(R.id.edi_select_photo_02);
		ImageEditView edit = edit(editor);
		// A tap with no movement at the middle of the view selects layer index 1, the secondary,
		// even though photo_02 was selected just before.
		touch(edit, MotionEvent.ACTION_DOWN, 100, 130);
		touch(edit, MotionEvent.ACTION_UP, 100, 130);
		assertSame(EditorState.secondaryBitmap, shown(editor, R.id.edit_current_edit));
		assertEquals(1, edit.getEditIndex());
	}

	@Test
	public void theSeekBarSetsTheSelectedLayersOpacity() {
		Activity editor = twoLayers(app, 3, 4);
		app.tap(R.id.edi_select_photo_01);
		((SeekBar) editor.findViewById(R.id.edit_seekbar)).setProgress(40);
		// Progress 40 gives the selected layer an alpha level of 80, while layer 0 stays at 100.
		// This matches primary's progress 50 standing for 100.
		assertEquals(80f, edit(editor).getAlphaLevel(1), 0.5f);
		assertEquals(100f, edit(editor).getAlphaLevel(0), 0.5f);
	}

	@Test
	public void touchMovesZoomsAndRotatesTheLayer() {
		Activity editor = oneLayer(app, uri("Holiday", "beach.jpg"));
		ImageEditView edit = edit(editor);
		assertTrue(covered(edit, 30, 130) && covered(edit, 4, 4));
		touch(edit, MotionEvent.ACTION_DOWN, 100, 130);
		// Dragging 60 px right moves the layer: x 30 is left bare, while x 120 is still covered.
		touch(edit, MotionEvent.ACTION_MOVE, 160, 130);
		touch(edit, MotionEvent.ACTION_UP, 160, 130);
		assertFalse(covered(edit, 30, 130));
		assertTrue(covered(edit, 120, 130));

		// Fit is tapped first so that the pinch starts from the whole layer. The second finger's
		// index goes into the action's pointer bits.
		app.tap(R.id.edit_img_fit);
		touch(edit, MotionEvent.ACTION_DOWN, 50, 130);
		touch(edit, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 130, 150, 130);
		// The fingers go from 100 px apart to 50 px apart around x 100. The layer shrinks, baring
		// the corner at 4, 4 while the centre stays covered.
		touch(edit, MotionEvent.ACTION_MOVE, 75, 130, 125, 130);
		assertFalse(covered(edit, 4, 4));
		assertTrue(covered(edit, 100, 130));
		touch(edit, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 75, 130, 125, 130);
		touch(edit, MotionEvent.ACTION_UP, 75, 130);

		// A second tap on fit restores the filled layout, so the corner is covered again before
		// the rotation.
		app.tap(R.id.edit_img_fit);
		assertTrue(covered(edit, 4, 4));
		touch(edit, MotionEvent.ACTION_DOWN, 50, 130);
		touch(edit, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 130, 150, 130);
		// Turns the fingers from 10 to 55 degrees: the first move only sets the starting angle.
		touch(edit, MotionEvent.ACTION_MOVE, 50.8f, 121.3f, 149.2f, 138.7f);
		touch(edit, MotionEvent.ACTION_MOVE, 71.3f, 89.0f, 128.7f, 171.0f);
		assertFalse(covered(edit, 4, 4));
		assertTrue(covered(edit, 100, 130));
	}

	@Test
	public void pivotTurnsTheLayerInQuarterTurns() {
		Activity editor = oneLayer(app, uri("Holiday", "beach.jpg"));
		Bitmap start = render(edit(editor));
		app.tap(R.id.edit_img_pivot);
		// The render after one tap equals the start, and the render after two taps differs.
		// Quarter turns repeat every four taps, so five taps must match one tap, and therefore the
		// start.
		assertTrue(start.sameAs(render(edit(editor))));
		app.tap(R.id.edit_img_pivot);
		assertFalse(start.sameAs(render(edit(editor))));
		app.tap(R.id.edit_img_pivot);
		app.tap(R.id.edit_img_pivot);
		app.tap(R.id.edit_img_pivot);
		assertTrue(start.sameAs(render(edit(editor))));
	}

	@Test
	public void fitTogglesBetweenFillingAndShowingTheWholeLayer() {
		Activity editor = twoLayers(app, 1, 1);
		ImageEditView edit = edit(editor);
		// A 1 by 1 ratio gives a square view, where filling and showing the whole layer render
		// differently.
		assertEquals(edit.getWidth(), edit.getHeight());
		Bitmap filled = render(edit);
		app.tap(R.id.edit_img_fit);
		Bitmap whole = render(edit);
		assertFalse(filled.sameAs(whole));
		app.tap(R.id.edit_img_fit);
		assertTrue(filled.sameAs(render(edit)));
	}

	@Test
	public void swapExchangesTheLayers() {
		Activity editor = twoLayers(app, 3, 4);
		Bitmap before = render(edit(editor));
		Bitmap hill = EditorState.secondaryBitmap;
		app.tap(R.id.edit_img_change);
		// Swapping exchanges the URIs in EditorState. photo_02, the primary's thumbnail, then
		// shows the old secondary bitmap, and the composite changes.
		assertTrue(EditorState.primaryUri.toString().endsWith("hill.jpg"));
		assertTrue(EditorState.secondaryUri.toString().endsWith("beach.jpg"));
		assertTrue(hill.sameAs(shown(editor, R.id.edi_select_photo_02)));
		assertFalse(before.sameAs(render(edit(editor))));
	}

	@Test
	public void aLongPressRemovesALayerAfterConfirmation() {
		Activity editor = twoLayers(app, 3, 4);
		app.host.longPress(editor.findViewById(R.id.edi_select_photo_01));
		// A long press asks for confirmation. Cancelling keeps both layers, and confirming removes
		// the secondary, leaving beach as primary.
		assertEquals(editor.getString(R.string.really_can), shadowMessage());
		app.dialogButton(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(2, edit(editor).getImageCount());
		app.host.longPress(editor.findViewById(R.id.edi_select_photo_01));
		app.dialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, edit(editor).getImageCount());
		assertNull(EditorState.secondaryUri);
		assertTrue(EditorState.primaryUri.toString().endsWith("beach.jpg"));
		// The long press alone acts: no click follows to open the picker.
		app.host.longPress(editor.findViewById(R.id.edi_select_photo_01));
		assertSame(editor, app.current());
		app.dialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, edit(editor).getImageCount());
		assertFalse(EditorState.hasImages());
		// With no layers, save stays on the editor and shows save_failed. Tapping a thumbnail
		// opens the picker with 2 under intent_key_to_Activity and closes the editor.
		assertSame(editor, app.tap(R.id.edit_img_save));
		assertEquals(editor.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast());
		Activity picker = app.tap(R.id.edi_select_photo_01);
		assertEquals(2, picker.getIntent().getIntExtra(picker.getString(R.string.intent_key_to_Activity), 0));
		assertTrue(editor.isDestroyed());
	}

	private static String shadowMessage() {
		return org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void aSecondImageIsAddedThroughThePicker() throws IOException {
		Activity editor = oneLayer(app, uri("Holiday", "beach.jpg"));
		// The broken file is added while the editor is open, so the picker lists it.
		unreadable();
		Activity picker = app.tap(R.id.edi_select_photo_01);
		assertTrue(picker instanceof ImageGridActivity);
		AdapterView<?> albums = (AdapterView<?>) picker.findViewById(R.id.album_gridView_bucket);
		// The second album is opened; position 5 of its grid is the broken file. Tapping it
		// returns to the editor with error_img_pick and still one layer.
		albums.performItemClick(albums.getChildAt(1), 1, 0);
		app.host.settle();
		AdapterView<?> images = (AdapterView<?>) picker.findViewById(R.id.gridView);
		images.performItemClick(images.getChildAt(5), 5, 2);
		app.host.settle();
		assertSame(editor, app.tap(R.id.imageView));
		assertEquals(editor.getString(R.string.error_img_pick), ShadowToast.getTextOfLatestToast());
		assertEquals(1, edit(editor).getImageCount());
		picker = app.tap(R.id.edi_select_photo_01);
		// The reopened picker is read straight for its image grid, in the album that
		// ImageDetailActivity stored. Position 3 is hill, which becomes the secondary layer and
		// the photo_01 thumbnail.
		images = (AdapterView<?>) picker.findViewById(R.id.gridView);
		images.performItemClick(images.getChildAt(3), 3, 0);
		app.host.settle();
		assertSame(editor, app.tap(R.id.imageView));
		assertEquals(2, edit(editor).getImageCount());
		assertTrue(EditorState.secondaryUri.toString().endsWith("hill.jpg"));
		assertSame(EditorState.secondaryBitmap, shown(editor, R.id.edi_select_photo_01));
	}

	@Test
	public void anImageThatCannotBeReadOpensAnEmptyEditor() throws IOException {
		// Opening an unreadable file shows error_img_pick and leaves no layer, so save fails. A
		// long press on photo_01 then opens nothing.
		Activity editor = oneLayer(app, unreadable());
		assertEquals(editor.getString(R.string.error_img_pick), ShadowToast.getTextOfLatestToast());
		assertSame(editor, app.tap(R.id.edit_img_save));
		assertEquals(editor.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast());
		app.host.longPress(editor.findViewById(R.id.edi_select_photo_01));
		assertSame(editor, app.current());
		Activity picker = app.tap(R.id.edi_select_photo_02);
		assertEquals(2, picker.getIntent().getIntExtra(picker.getString(R.string.intent_key_to_Activity), 0));
		assertTrue(editor.isDestroyed());
	}

	@Test
	public void backAndTopReturnToTheTopScreenAfterConfirmation() {
		Activity editor = twoLayers(app, 3, 4);
		// Back asks first, and cancelling stays on the editor. Confirming the top button goes to
		// ATop, destroys the editor, and clears EditorState.
		app.back();
		app.dialogButton(AlertDialog.BUTTON_NEGATIVE);
		assertSame(editor, app.current());
		app.tap(R.id.edit_to_top);
		assertTrue(app.dialogButton(AlertDialog.BUTTON_POSITIVE) instanceof ATop);
		assertTrue(editor.isDestroyed());
		assertFalse(EditorState.hasImages());
	}

	@Test
	public void aGalleryImageIsLaidOutAtItsOwnRatio() {
		// A 1 by 1 ratio is stored beforehand. A gallery image still lays the view out at its own
		// ratio, 9 to 16 width to height here, filled to the corner.
		EditorState.setRatio(1, 1);
		ImageEditView edit = edit(oneLayer(app, uri("Family", "party.jpg")));
		assertEquals(9f / 16, (float) edit.getWidth() / edit.getHeight(), 0.01f);
		assertTrue(covered(edit, 4, 4));
	}
}
