/*
 * A fragment that shows an album's cover, name, announcer and introduction over a blurred copy of
 * the cover. setAlbum has to be called before onActivityCreated, because initViews reads the album
 * only once, there. The cover is loaded twice. One load produces a bitmap that a BlurThread blurs
 * off the main thread and posts through a Handler. The other goes straight into the cover view.
 * The back button pops the fragment back stack.
 */
package com.galsaza.newXmly;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.jaltalor.platform.sdk.XmlyAlbum;
import com.utils.glide.BitmapLoadingListener;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.views.view.images.BlurUtil;
import com.galsaza.AudioCast.R;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

public class XmlyAlbumDetail extends Fragment {

    private View rootView;
    private TextView titleView;
    private ImageView backButton;
    private ImageView coverView;
    private TextView authorView;
    private ImageView backgroundView;
    private TextView introView;
    /**
     * Starts as a new XmlyAlbum, so initViews has an object to read even if setAlbum was never
     * called.
     */
    private XmlyAlbum album = new XmlyAlbum();

    // blurs the cover image off the main thread and then shows it as background
    class BlurThread extends Thread {
        private Bitmap bitmap;

        BlurThread(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        public void run() {
            super.run();
            // A null bitmap or a detached fragment ends the thread without touching the
            // background.
            if (null == bitmap) {
                return;
            }
            if (null == getActivity()) {
                return;
            }
            // Blurring runs on this worker thread, and the result is posted back because views can
            // only be changed on the thread that created them.
            Bitmap blurredBmp = BlurUtil.blur(bitmap, getActivity());
            showBlurredBackground(blurredBmp);
        }
    }

    public void setAlbum(XmlyAlbum bean) {
        album = bean;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.xmly_album_detail_intro, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        setupListeners();
        loadExtras();
    }

    @SuppressLint("SetTextI18n")
    private void initViews() {
        backButton = rootView.findViewById(R.id.xmly_albums_detail_intro_back);
        backgroundView = rootView.findViewById(R.id.iv_background);
        // Built from the shared default config, with memory caching left on, bitmap decoding and
        // source disk caching, so the listener below receives a Bitmap.
        ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                .setSkipMemoryCache(false)
                .setAsBitmap(true)
                .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                .setPlaceHolderResId(R.drawable.xmly_default_loading)
                .setErrorResId(R.drawable.xmly_default_loading)
                .build();
        GlideMgtUtil.loadBitmap(getActivity().getApplicationContext(), album.getAlbumImgUrl(), config, new BitmapLoadingListener() {

            @Override
            public void onSuccess(Bitmap bmp) {
                new BlurThread(bmp).start();
            }

            // A failed load leaves the background as laid out, and no blur is started.
            @Override
            public void onError() {
            }
        });

        coverView = rootView.findViewById(R.id.iv_img);
        Glide.with(getActivity()).load(album.getAlbumImgUrl()).into(coverView);
        titleView = rootView.findViewById(R.id.tv_title);
        titleView.setText(album.getAlbumName());
        authorView = rootView.findViewById(R.id.tv_author);
        authorView.setText("主播:" + album.getAnnouncerName());
        introView = rootView.findViewById(R.id.tv_intro);
        introView.setText(album.getAlbumIntro());

    }

    private void setupListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentSwitcher.popBackStack(getActivity());
            }
        });
    }

    /**
     * A no-argument Handler binds to the looper of the thread that creates the fragment. It serves
     * only to post applyBackground there, and handleMessage adds nothing.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    private void showBlurredBackground(final Bitmap bitmap) {
        // The fragment may detach while the blur runs; this check keeps such a late result from
        // being posted.
        if (getActivity() == null) {
            return;
        }
        if (handler != null && backgroundView != null) {
            handler.post(() -> applyBackground(bitmap));
        }
    }

    private void applyBackground(final Bitmap bitmap) {
        backgroundView.setImageBitmap(bitmap);
    }

    private void loadExtras() {
    }
}
