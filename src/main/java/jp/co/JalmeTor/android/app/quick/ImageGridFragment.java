/*
 * Shows a grid of image thumbnails for either every image or one album, loaded into
 * AlbumRepository in onCreate. An ImageFetcher with a "thumbs" cache fills each cell lazily. The
 * column count is computed on the first usable layout, and until then the adapter reports no
 * items. The first grid row holds spacer cells, and tapping an image opens ImageDetailActivity
 * with its index into AlbumRepository.images. Settings pass through static fields written by
 * newInstance, and the fetcher pauses, stops and flushes in step with the fragment lifecycle.
 */
package jp.co.JalmeTor.android.app.quick;

import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import jp.co.JalmeTor.android.app.quick.album.AlbumRepository;
import jp.co.JalmeTor.android.app.quick.util.DeviceCompat;
import jp.co.JalmeTor.android.app.quick.util.ImageCache;
import jp.co.JalmeTor.android.app.quick.util.ImageFetcher;

public class ImageGridFragment extends Fragment implements AdapterView.OnItemClickListener{
	private int thumbSize;
	private int thumbSpacing;
	/**
	 * These statics are shared by every instance: newInstance writes them and onCreate reads them,
	 * so the most recent newInstance call wins.
	 */
	public static int bucketId = 0;
	public static String title;
	public static int firstVisible;
	public static  boolean allImages = false;
	public static int selection;
	public static int mode = 1;
	private ImageAdapter adapter;
	private ImageFetcher imageFetcher;

	/**
	 * Only text goes into the arguments bundle; all other settings go into the statics.
	 */
	public static ImageGridFragment newInstance(int id, String text, boolean all,int select,int pickerMode) {
		ImageGridFragment f = new ImageGridFragment();

		Bundle args = new Bundle();
		args.putString("text", text);
		bucketId = id;
		title = text;
		allImages = all;
		selection = select;
		mode = pickerMode;
		f.setArguments(args);

		return f;
	}
	public ImageGridFragment() {}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);

		thumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
		thumbSpacing=getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
		

		// allImages picks between loading every image and loading the single album bucketId.
		if(allImages){
			AlbumRepository.loadAll(getActivity());
		}else{
			AlbumRepository.loadAlbum(getActivity(),bucketId);
		}
		adapter = new ImageAdapter(getActivity());

		ImageCache.CacheParams cacheParams = new ImageCache.CacheParams(getActivity(), "thumbs");

		// The memory cache size is given as a fraction, 0.25.
		cacheParams.setMemCacheSizePercent(0.25f);

		imageFetcher = new ImageFetcher(getActivity(), thumbSize);

		// The loading placeholder is shown only in the single-album view.
		if(!allImages){
			imageFetcher.setLoadingImage(R.drawable.empty_photo);
		}

		imageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.main_menu, menu);
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.image_grid_fragment, container, false);
		final GridView mGridView = (GridView) v.findViewById(R.id.gridView);
		mGridView.setAdapter(adapter);
		mGridView.setOnItemClickListener(this);
		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				// Loading pauses during a fling only before Honeycomb; any other scroll state
				// resumes it.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					if (!DeviceCompat.hasHoneycomb())
					{
						imageFetcher.setPauseWork(true);
					}
				} else {
					imageFetcher.setPauseWork(false);
				}
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				firstVisible = firstVisibleItem;
			}
		});
		final ViewTreeObserver observer = mGridView.getViewTreeObserver();
		observer.addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
			@TargetApi(VERSION_CODES.JELLY_BEAN)
			@Override
			public void onGlobalLayout() {
				if(adapter.getColumns() ==0){
					// Example: width 720 with thumb 100 and spacing 8 gives 720/108 = 6 columns,
					// and a column width of 720/6 - 8 = 112. If the grid is narrower than one
					// cell, numColumns is 0 and the listener stays registered to retry.
					final int numColumns = (int) Math.floor(mGridView.getWidth() / (thumbSize + thumbSpacing));
					if (numColumns >0) {
						
						final int columnWidth = (mGridView.getWidth() / numColumns) -thumbSpacing;
						adapter.setColumns(numColumns);
						adapter.setColumnWidth(columnWidth);

						// Removing the listener makes sizing run once; before Jelly Bean the
						// method has a different name.
						if (DeviceCompat.hasJellyBean()) {
							mGridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						} else {
							mGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}
					}
					mGridView.setSelection(selection);
				}
				
			}
		});
		return v;
	}

	@Override
	@TargetApi(VERSION_CODES.JELLY_BEAN)
	public void onItemClick(AdapterView<?> parent, View v,
			int position, long id) {
		// A spacer cell has a negative id and opens nothing.
		if (id < 0) {
			return;
		}
		final Intent i = new Intent(getActivity(), ImageDetailActivity.class);
			// The id is the index into AlbumRepository.images because getItemId subtracts the
			// spacer row.
			i.putExtra("extra_image",  (int) id);
		// From Jelly Bean on, the detail screen scales up from the tapped cell.
		if(DeviceCompat.hasJellyBean()) {
			final ActivityOptions options =
					ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
			getActivity().startActivity(i, options.toBundle());
		}
		else {
			startActivity(i);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.clear_cache:
			imageFetcher.clearCache();
			return true;
		default: return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		imageFetcher.closeCache();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Work is resumed but told to exit early so pending loads stop, then the cache is flushed.
		imageFetcher.setPauseWork(false);
		imageFetcher.setExitTasksEarly(true);
		imageFetcher.flushCache();
	}

	@Override
	public void onResume() {
		super.onResume();
		imageFetcher.setExitTasksEarly(false);
		// Refreshing lets visible cells reload once tasks may run again.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Positions 0 to columns-1 are spacers; position p at or above columns shows image p-columns.
	 * Example with 4 columns: position 4 has id 0, and position 2 has id -2.
	 */
	private class ImageAdapter extends BaseAdapter {
		private final Context mContext;
		private int columnWidth = 0;
		private int columns = 0;
		private int titleHeight = 0;
		private AbsListView.LayoutParams itemLayoutParams;
		public ImageAdapter(Context context) {
			super();
			mContext = context;
			itemLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
			// Height of the spacer row in the album view.
			titleHeight = (int) mContext.getResources().getDimension(R.dimen.album_title);
		}
		public int getColumns(){
			return columns;
		}
		public void setColumnWidth(int columnWidth) {
			// Rebuilds the square cell params and the fetcher's decode size only when the width
			// actually changes.
			if (columnWidth != this.columnWidth) {
				this.columnWidth = columnWidth;
				itemLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, this.columnWidth);
				imageFetcher.setImageSize(columnWidth);
				notifyDataSetChanged();
			}
		}
		public void setColumns(int columns) {
			this.columns = columns;
		}
		@Override
		public int getCount() {
			// Zero items until the column count is known, so no cells are built before sizing.
			return getColumns()==0?0:AlbumRepository.images.size() + columns;
		}

		@Override
		public Object getItem(int position) {
			return position<columns?null:AlbumRepository.images.get(position - columns).getData();
		}

		@Override
		public long getItemId(int position) {
			return position - columns;
		}

		@Override
		public int getViewTypeCount() {
			// Spacers are type 1 and images type 0, so recycled views never cross between them.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return position < columns ? 1 : 0;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup container) {
			// The first row holds empty spacer cells
			if (position < columns) {
				if (convertView == null) {
					convertView = new View(mContext);
				}
				// Only the album view gives spacers the titleHeight height.
				if(!allImages){
					convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, titleHeight));
				}
				return convertView;
			}

			ImageView imageView;
			if (convertView == null) {
				imageView = new RecyclingImageView(mContext);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setLayoutParams(itemLayoutParams);
			} 
			else {
				imageView = (ImageView) convertView;
			}

			// A recycled view may still carry the params from before the column width changed.
			if (imageView.getLayoutParams().height != columnWidth) {
				imageView.setLayoutParams(itemLayoutParams);
			}

			imageFetcher.loadImage(AlbumRepository.images.get(position - columns).getData(), imageView);
			return imageView;
		}
	}
}
