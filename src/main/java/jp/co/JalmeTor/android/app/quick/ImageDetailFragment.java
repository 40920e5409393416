/*
 * Shows one image whose data string arrives as a fragment argument, with a progress bar visible
 * until the image fetcher reports that loading has ended. newInstance stores the string, onCreate
 * reads it back, onCreateView finds the image and progress views, and onActivityCreated, which
 * runs after the view exists, starts the load through the fetcher owned by ImageDetailActivity and
 * passes this fragment as the listener. With any other host activity no load starts, so the
 * progress bar stays visible.
 */
package jp.co.JalmeTor.android.app.quick;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import jp.co.JalmeTor.android.app.quick.util.DeviceCompat;
import jp.co.JalmeTor.android.app.quick.util.ImageFetcher;
import jp.co.JalmeTor.android.app.quick.util.ImageViewRecycler;

// 画像を表示し、読み込み中はプログレスを表示する
public class ImageDetailFragment extends Fragment implements ImageViewRecycler.OnImageLoadListener{

    private String imageData;
    private ImageView imageView;

    // ProgressBar用
    private ProgressBar progressBar;
    private ImageFetcher imageWorker;
    // ------------
    public static ImageDetailFragment newInstance(String imageUrl) {


        final ImageDetailFragment f = new ImageDetailFragment();
        final Bundle args = new Bundle();
        // The same key is read back in onCreate, so the two must change together.
        args.putString("extra_image_data", imageUrl);
        f.setArguments(args);

        return f;
    }


    //  画像読み込み完了時、プログレスを消す
    @Override
    public void onImageLoaded(boolean loaded) {
            // Hidden whatever the loaded flag says, so a failed load also removes the progress
            // bar.
            progressBar.setVisibility(View.GONE);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (ImageDetailActivity.class.isInstance(getActivity())) {
            
            imageWorker =((ImageDetailActivity) getActivity())
                    .getImageLoader();

            // 画像を読み込み、完了時に通知を受ける
            imageWorker.loadImageWithListener(imageData, imageView,this);
        }

        // Host click handling is wired only from Honeycomb on, and only when the host implements
        // OnClickListener.
        if (View.OnClickListener.class.isInstance(getActivity())
                && DeviceCompat.hasHoneycomb()) {
            imageView.setOnClickListener((View.OnClickListener) getActivity());
        }


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageData = getArguments() != null 	? getArguments()
                .getString("extra_image_data")
                : null;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.image_detail_fragment,
                container, false);
        imageView = (ImageView) v.findViewById(R.id.imageView);
        progressBar = (ProgressBar) v.findViewById(R.id.progressbar);

        return v;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // リサイクル
        if (imageView != null) {
            // The view is recycled through the helper first, then its drawable is dropped so it no
            // longer holds the bitmap.
            ImageViewRecycler.recycle(imageView);
            imageView.setImageDrawable(null);
        }

    }


}
