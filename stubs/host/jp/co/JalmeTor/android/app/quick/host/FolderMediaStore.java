/*
 * Stand-in for the device's media store, on the test class path. Robolectric's is empty; this one
 * lists the image files under a folder, one bucket per folder, in an in-memory SQLite table that
 * answers the app's queries.
 */
package jp.co.JalmeTor.android.app.quick.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore.Images.Media;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

public class FolderMediaStore extends ContentProvider {

	private static FolderMediaStore installed;
	private SQLiteDatabase db;

	/** Puts this store in the media store's place, with a row for each image under folder. */
	public static void install(File folder) {
		if (installed != null) {
			installed.db.close();
		}
		installed = Robolectric.setupContentProvider(FolderMediaStore.class,
				android.provider.MediaStore.AUTHORITY);
		installed.scan(folder);
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE images (" + Media._ID + " INTEGER PRIMARY KEY, " + Media.DATA
				+ " TEXT, " + Media.BUCKET_ID + " INTEGER, " + Media.BUCKET_DISPLAY_NAME
				+ " TEXT, " + Media.DATE_ADDED + " INTEGER)");
		return true;
	}

	private void scan(File folder) {
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		Arrays.sort(files);
		for (File file : files) {
			if (file.isDirectory()) {
				scan(file);
			} else if (file.getName().toLowerCase(Locale.US).matches(".*\\.(jpe?g|png)")) {
				ContentValues row = new ContentValues();
				row.put(Media.DATA, file.getAbsolutePath());
				// As on a device: the bucket id is the hash of the folder's lower-case path.
				row.put(Media.BUCKET_ID, folder.getAbsolutePath().toLowerCase(Locale.US).hashCode());
				row.put(Media.BUCKET_DISPLAY_NAME, folder.getName());
				row.put(Media.DATE_ADDED, file.lastModified() / 1000);
				db.insert("images", null, row);
			}
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return db.query("images", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("read-only media store");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read-only media store");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read-only media store");
	}
}
