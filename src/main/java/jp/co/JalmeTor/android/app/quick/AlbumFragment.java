/*
 * Lists photo albums from AlbumRepository in a grid, loading each album's thumbnail through an
 * ImageFetcher backed by a memory cache, and reports a tapped album's bucket id and name to a host
 * that implements OnAlbumSelectedListener. onCreate must run before onCreateView: it loads the
 * repository and builds the adapter and fetcher that the grid uses. The grid stays empty until its
 * first layout pass, when the real width is known; at that point a global-layout listener computes
 * the column width, adds one spacer header cell and removes itself. The fetcher is paused during
 * flings, told to exit early in onPause, re-enabled in onResume and closed in onDestroy.
 */
package jp.co.JalmeTor.android.app.quick;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.JalmeTor.android.app.quick.album.AlbumRepository;
import jp.co.JalmeTor.android.app.quick.util.DeviceCompat;
import jp.co.JalmeTor.android.app.quick.util.ImageCache;
import jp.co.JalmeTor.android.app.quick.util.ImageFetcher;

public class AlbumFragment extends Fragment implements
		AdapterView.OnItemClickListener {

    /**
     * Shared by the fragment and its adapter: setColumnWidth resizes its requests, getView loads
     * through it, and the lifecycle methods pause, flush and close it.
     */
    private ImageFetcher imageWorker;
    private int thumbnailSize;
    private int thumbnailSpacing;

    private AlbumAdapter adapter;
    /**
     * Assigned only when the attaching context implements the interface; otherwise it stays null
     * and onItemClick does nothing.
     */
    public OnAlbumSelectedListener listener;

    public interface OnAlbumSelectedListener {
        public void onAlbumSelected(int id, String albumName);
    }

    /**
     * A host that does not implement the interface is skipped by the instanceof check instead of
     * being rejected.
     */
    private void attachListener(Context context) {
        if (!(context instanceof OnAlbumSelectedListener)) {
            return;
        }
        try {
            listener = (OnAlbumSelectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnArticleSelectedListener");
        }
    }

    @Override
    public void
    onAttach(Activity activity) {
        super.onAttach(activity);
        // The Activity overload acts only on API 22 and lower; the Context overload below assigns
        // the same field with the same check on every version.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            attachListener(activity);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof OnAlbumSelectedListener)) {
            return;
        }
        try {
            listener = (OnAlbumSelectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnArticleSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Pixel sizes read once here are the inputs to the column calculation in the global-layout
        // listener.
        thumbnailSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        thumbnailSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);

        // Albums must be loaded before the adapter exists, because getCount, getItem and getView
        // read AlbumRepository.albums directly.
        AlbumRepository.loadAlbums(getActivity());
        adapter = new AlbumAdapter(getActivity());

        ImageCache.CacheParams cacheParams = new ImageCache.CacheParams(getActivity(), "thumbs");
        cacheParams.setMemCacheSizePercent(0.25f);

        // The fetcher starts at thumbnailSize; setColumnWidth later replaces this with the
        // measured cell width.
        imageWorker = new ImageFetcher(getActivity(), thumbnailSize);
        imageWorker.setLoadingImage(R.drawable.empty_photo);
        imageWorker.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.image_album_fragment, container, false);

        final GridView gridView = (GridView) v.findViewById(R.id.album_gridView_bucket);

        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);

        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Work is paused only on a fling, and only when hasHoneycomb is false; every other
                // scroll state, idle included, resumes it.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {

                    if (!DeviceCompat.hasHoneycomb()) {
                        imageWorker.setPauseWork(true);
                    }
                } else {
                    imageWorker.setPauseWork(false);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // Runs on each layout pass until the header count becomes non-zero, so the column math
        // uses a measured grid width and happens once.
        gridView.getViewTreeObserver().addOnGlobalLayoutListener(

                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                    @Override
                    public void onGlobalLayout() {
                        if (adapter.getHeaderCount() == 0) {

                            // Example: a 1080 px grid with 200 px thumbnails and 10 px spacing
                            // gives 1080 / 210 = 5 columns under int division, then 1080 / 5 - 10
                            // = 206 px per column.
                            final int numColumns = (int) Math.floor(gridView.getWidth()
                                    / (thumbnailSize + thumbnailSpacing));
                            final int columnWidth = (gridView.getWidth() / numColumns) - thumbnailSpacing;

                            // Setting the header count is what makes getCount non-zero, so the
                            // grid gets its cells at this point.
                            adapter.setHeaderCount(1);
                            // Int division truncates before the 80% factor: 206 / 10 * 8 gives
                            // 160, not 164.8.
                            adapter.setColumnWidth(columnWidth/10*8);

                            // The removal method was renamed in Jelly Bean, so the branch picks
                            // whichever one the running version has.
                            if (DeviceCompat.hasJellyBean()) {
                                gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                        }
                    }
                }
        );
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        imageWorker.closeCache();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Header cells get id -1 from getItemId, so the id check skips them; any other id is an
        // index into AlbumRepository.albums.
        if (listener != null && id >= 0) {
            listener.onAlbumSelected(AlbumRepository.albums.get((int) id).getBucketId(),
                    AlbumRepository.albums.get((int) id).getName());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Clears the fetcher's cache on this menu action; any other item goes to the default
            // handling.
            case R.id.clear_cache:
                imageWorker.clearCache();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The pause flag is cleared so that a fling in progress does not leave it set across the
        // pause; exit-early and the flush are then applied.
        imageWorker.setPauseWork(false);
        imageWorker.setExitTasksEarly(true);
        imageWorker.flushCache();
    }

    @Override
    public void
    onResume() {
        super.onResume();
        // Turns loading back on and rebinds the visible cells so their thumbnails are requested
        // again.
        imageWorker.setExitTasksEarly(false);
        adapter.notifyDataSetChanged();
    }

    /**
     * Lays out headerCount spacer cells first, then one cell per album, so album index = position
     * - headerCount throughout.
     */
    private class AlbumAdapter extends BaseAdapter {

        private final Context context;
        /**
         * One params object is shared by every item image; it is replaced, not mutated, when the
         * width changes, so getView's height check sees the new size.
         */
        private LinearLayout.LayoutParams itemLayoutParams;
        private int columnWidth = 0;
        private int headerCount = 0;
        private int headerHeight = 0;

        public AlbumAdapter(Context context) {
            this.context = context;
            itemLayoutParams = new LinearLayout.LayoutParams(0, 0);
            // Header cells are given this height so the first row sits below the album title bar.
            headerHeight = (int) context.getResources().getDimension(R.dimen.album_title);
        }

        public int getHeaderCount() {
            return headerCount;
        }

        public void setColumnWidth(int width) {
            // Repeated calls with the same width do nothing; a new width resizes fetcher requests
            // and triggers a rebind of all cells.
            if (width != columnWidth) {
                columnWidth = width;
                itemLayoutParams = new LinearLayout.LayoutParams(columnWidth, columnWidth);
                imageWorker.setImageSize(width);
                notifyDataSetChanged();
            }
        }

        public void setHeaderCount(int count) {
            headerCount = count;
        }

        @Override
        public int getCount() {
            // Example: with 12 albums and one header this gives 13 cells; while the header count
            // is still 0 it gives none.
            return getHeaderCount() == 0 ? 0 : AlbumRepository.albums.size() + headerCount;
        }

        @Override
        public Object getItem(int position) {
            // Header positions have no data and return null; position 1 with one header maps to
            // album 0.
            return position < headerCount
                    ? null
                    : AlbumRepository.albums.get(position - headerCount).getThumbnailData();
        }

        @Override
        public long getItemId(int position) {
            // Ids stay stable because they are album indices. Header positions get negative ids.
            return position - headerCount;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public int getItemViewType(int position) {
            if (position < this.headerCount) {
                // ヘッダーの場合はViewTypeを1とします。
                return 1;
            }
            // アイテムの場合はViewTypeを0とします。
            return 0;
        }

        // ViewTypeは2つ作らなければならないので、2を返します。
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {

            // Header and item cells are recycled separately, because getItemViewType gives them
            // different types.
            if (position < headerCount) {

                if (convertView == null) {
                    // A bare View is enough, since the cell only reserves vertical space.
                    convertView = new View(context);
                }

                // Height of the album title bar
                convertView.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, headerHeight));
            } else {
                //  アイテムのView

                if (convertView == null) {
                    // The inflated layout must contain item_image and item_text, which are looked
                    // up right after.
                    convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.list_item, container, false);
                }
                ImageView imageView = (ImageView) convertView.findViewById(R.id.item_image);
                TextView textView = (TextView) convertView.findViewById(R.id.item_text);
                // Check the height matches our calculated column width
                if (imageView.getLayoutParams().height != columnWidth) {
                    // A recycled cell built before a width change gets the shared, current params
                    // here.
                    imageView.setLayoutParams(itemLayoutParams);
                }

                // Thumbnail and name come from the same album index, position minus the header
                // count.
                imageWorker.loadImage(AlbumRepository.albums.get(position - headerCount).getThumbnailData(), imageView);
                textView.setText(AlbumRepository.albums.get(position - headerCount).getName());

            }
            return convertView;
        }
    }
}
