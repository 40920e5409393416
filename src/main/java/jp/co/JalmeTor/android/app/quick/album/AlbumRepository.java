/*
 * Queries the external media store for images, newest added first, and fills two shared static
 * lists that other screens read by index. albums gets one entry per bucket, and images gets the
 * file paths of one bucket or of every bucket. Each load clears its list first, so a list holds
 * only the latest query. A null cursor leaves the list empty.
 */
package jp.co.JalmeTor.android.app.quick.album;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The device's albums (media-store buckets) and the images of the one opened, newest first.
 */
public class AlbumRepository {

	public static final List<Album> albums = new ArrayList<Album>();
	public static final List<Image> images = new ArrayList<Image>();

	private static final String NEWEST_FIRST = MediaStore.Images.Media.DATE_ADDED + " DESC";

	/** One album per bucket; its thumbnail is the bucket's newest image. */
	public static void loadAlbums(Context context) {
		albums.clear();
		Cursor cursor = query(context, new String[] { MediaStore.Images.Media.BUCKET_ID,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA },
				null, null);
		if (cursor == null) {
			return;
		}
		// Rows arrive newest first, so the first row of a bucket gives the album its newest image
		// as thumbnail. seen.add returns false for any later row of that bucket. For example, rows
		// of buckets 7, 7, 3 give two albums, 7 then 3.
		Set<Integer> seen = new HashSet<Integer>();
		while (cursor.moveToNext()) {
			if (seen.add(cursor.getInt(0))) {
				albums.add(new Album(cursor.getInt(0), cursor.getString(1), cursor.getString(2)));
			}
		}
		cursor.close();
	}

	public static void loadAlbum(Context context, int bucketId) {
		// The bucket id is bound as the argument of the placeholder rather than written into the
		// selection.
		loadImages(context, MediaStore.Images.Media.BUCKET_ID + " = ?",
				new String[] { String.valueOf(bucketId) });
	}

	public static void loadAll(Context context) {
		// A null selection and null arguments list every image on external storage.
		loadImages(context, null, null);
	}

	private static void loadImages(Context context, String selection, String[] args) {
		images.clear();
		Cursor cursor = query(context, new String[] { MediaStore.Images.Media.DATA },
				selection, args);
		if (cursor == null) {
			return;
		}
		while (cursor.moveToNext()) {
			images.add(new Image(cursor.getString(0)));
		}
		cursor.close();
	}

	private static Cursor query(Context context, String[] projection, String selection,
			String[] args) {
		// Every query sorts by DATE_ADDED descending, which the thumbnail choice in loadAlbums
		// relies on.
		return context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				projection, selection, args, NEWEST_FIRST);
	}

	public static class Album {
		private final int bucketId;
		private final String name;
		private final String thumbnailData;

		Album(int bucketId, String name, String thumbnailData) {
			this.bucketId = bucketId;
			this.name = name;
			this.thumbnailData = thumbnailData;
		}

		public int getBucketId() {
			return bucketId;
		}

		public String getName() {
			return name;
		}

		/** The file path of the album's newest image. */
		public String getThumbnailData() {
			return thumbnailData;
		}
	}

	public static class Image {
		private final String data;

		Image(String data) {
			this.data = data;
		}

		/** The file path. */
		public String getData() {
			return data;
		}
	}
}
