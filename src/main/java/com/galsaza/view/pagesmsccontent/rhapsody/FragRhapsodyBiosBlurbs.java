/*
 * Shows an artist's picture, name and biography, with the biography's HTML links tinted in the
 * theme accent color and made tappable. setArtistAndBio must be called before the activity is
 * created, because onActivityCreated fills the views from those two fields once. With no artist,
 * the views stay empty. The back button pops the fragment back stack.
 */
package com.galsaza.view.pagesmsccontent.rhapsody;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRScrollView;
import com.galsaza.AudioCast.R;
import com.galsaza.model.rhapsody.RhapsodyArtist;
import com.galsaza.utils.ColorUtils;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import config.ThemeColors;

public class FragRhapsodyBiosBlurbs extends FragRhapsodyBase {
    private RhapsodyArtist artist;
    private String bio;

    private TextView titleView;
    private Button backButton;
    private Button moreButton;

    private ImageView artistImage;
    private TextView nameView;
    private TextView bioView;

    public void setArtistAndBio(RhapsodyArtist pArtist, String pBio) {
        this.artist = pArtist;
        this.bio = pBio;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_rhapsody_bioblurbs, null);
            initViews();
            bindListeners();
            initData();
        }
        return rootView;
    }

    @Override
    public void initViews() {
        scrollView = (PTRScrollView) rootView.findViewById(R.id.main_view);

        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        backButton = (Button) rootView.findViewById(R.id.vback);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        // The more button is hidden with INVISIBLE rather than GONE, so it keeps its space in the
        // layout.
        moreButton.setVisibility(View.INVISIBLE);

        initPageView(rootView);

        artistImage = (ImageView) rootView.findViewById(R.id.artist_image);
        nameView = (TextView) rootView.findViewById(R.id.artist_name);
        bioView = (TextView) rootView.findViewById(R.id.artist_bio);
    }

    @Override
    public void bindListeners() {
        backButton.setOnClickListener(backClickListener);
    }

    @Override
    public void initData() {
        enablePullToRefresh();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (artist == null)
            return;
        // The image address is built from the artist id and asks the image server for a 500 by 500
        // picture.
        String artistImageURL = String.format("https://api.napster.com/imageserver/v2/artists/%s/images/500x500.png?montage=1x1", artist.id);
        loadImageResource(artistImage, artistImageURL);
        nameView.setText(artist.name);
        titleView.setText(artist.name.toUpperCase());
        String colorHex = ColorUtils.toHexColor(ThemeColors.colorAccent);
        // tint the links in the bio with the theme color
        String tintedBio = bio.replaceAll("<a", "<font color='" + colorHex + "'><a").replaceAll("/a>", "/a> </font>");
        bioView.setText(Html.fromHtml(tintedBio));
        bioView.setClickable(true);
        // LinkMovementMethod lets the TextView handle taps on the link spans that Html.fromHtml
        // produced.
        bioView.setMovementMethod(LinkMovementMethod.getInstance());
    }


    private void enablePullToRefresh() {

    }

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The listener acts only when the clicked view is backButton, the one view it is
            // attached to.
            if (v == backButton) {
                FragmentSwitcher.popBackStack(getActivity());
            }
        }
    };
}
