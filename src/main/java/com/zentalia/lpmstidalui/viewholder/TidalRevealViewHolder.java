/*
 * Binds a section header of a Tidal page. It looks up the header name as a localized string, then
 * fills one of two forms. If the header has an artist bio, the bio shows as HTML and opens a web
 * page when tapped. Otherwise the same list item shows in a nested RecyclerView, as a two-column
 * grid for albums, playlists and similar items or as a plain list. In that case tapping the header
 * opens a full FragTidalCommon page for it.
 */
package com.zentalia.lpmstidalui.viewholder;

import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zentalia.baseui.FragmentNavigator;
import com.zentalia.lpmdpkit.bean.LPPlayMusicList;
import com.zentalia.lpmdpkit.utils.CipherUtils;
import com.zentalia.lpmdpkit.utils.GsonUtils;
import com.zentalia.lpmstidal.bean.TidalHeader;
import com.zentalia.lpmstidalui.R;
import com.zentalia.lpmstidalui.adapter.TidalCommonAdapter;
import com.zentalia.lpmstidalui.factory.DefaultViewTypeFactory;
import com.zentalia.lpmstidalui.page.FragTidalArtistBioWeb;
import com.zentalia.lpmstidalui.page.FragTidalCommon;
import com.zentalia.playlist.PlaylistContext;

import java.util.ArrayList;
import java.util.List;

public class TidalRevealViewHolder extends BaseHolder {
    private Fragment fragment;

    private RelativeLayout rootLayout;
    private ImageView headerIcon;
    private TextView headerTitle;
    private TextView artistBioView;
    private TextView moreView;
    private RecyclerView listView;

    public TidalRevealViewHolder(Fragment fragment, View itemView) {
        super(itemView);
        this.fragment = fragment;

        rootLayout =  itemView.findViewById(R.id.item_tidal_reveal_header_rl);
        headerIcon =  itemView.findViewById(R.id.item_tidal_reveal_header_icon);
        headerTitle =  itemView.findViewById(R.id.item_tidal_reveal_header_title);
        artistBioView =  itemView.findViewById(R.id.item_tidal_reveal_artist_bio);
        moreView =  itemView.findViewById(R.id.item_tidal_reveal_header_more);
        listView =  itemView.findViewById(R.id.item_tidal_reveal_header_rv);
    }

    @Override
    public void bind(LPPlayMusicList item, int pos) {
        if(item == null)
            return;

        final TidalHeader header = (TidalHeader) item.getHeader();
        if(header == null)
            return;

        String title = header.name;
        if(!TextUtils.isEmpty(title)) {
            // "toptracks" is mapped to "tracks", so it uses the tracks string and the linear
            // layout.
            if("toptracks".equalsIgnoreCase(title))
                title = "tracks";

            Log.e("RevealViewHolder", "head title = " + title);

            String displayTitle = title.toUpperCase();
            // Looks up "new_tidal_" plus the upper-cased name, for example "new_tidal_ALBUMS".
            // When no such resource exists, the id is 0, getString throws, and the upper-cased
            // name such as "ALBUMS" stays as the title.
            try {
                displayTitle = fragment.getString(PlaylistContext.appResources.getIdentifier(
                            "new_tidal_" + title.toUpperCase(), "string", fragment.getContext().getPackageName()));
            } catch (Exception e) {
                e.printStackTrace();
            }

            headerTitle.setText(displayTitle);
        } else {
            // An empty title matches none of the grid names below, so the list is linear.
            title = "";
            headerTitle.setText("");
        }

        CipherUtils.logLong("RevealViewHolder", "bindItem = " + GsonUtils.toJson3(item));

        boolean useGrid = false;

        // The bio form returns early. It first clears the nested adapter and the header click, so
        // neither stays from an earlier bind of this view.
        if(!TextUtils.isEmpty(header.artistBio)) {
            moreView.setVisibility(View.GONE);
            artistBioView.setVisibility(View.VISIBLE);
            artistBioView.setText(Html.fromHtml(toHtml(header.artistBio)));
            artistBioView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragTidalArtistBioWeb fragTidalArtistBioWeb = new FragTidalArtistBioWeb();
                    fragTidalArtistBioWeb.setContent(header.artistBio, header.getHeadTitle());

                    FragmentNavigator.addChildFragment(fragment, fragTidalArtistBioWeb, true);
                }
            });
            listView.setAdapter(null);
            rootLayout.setOnClickListener(null);
            return;
        }

        artistBioView.setVisibility(View.GONE);
        moreView.setVisibility(View.VISIBLE);

        if("albums".equalsIgnoreCase(title)
                || "playlists".equalsIgnoreCase(title)
                || "similar".equalsIgnoreCase(title))
            useGrid = true;
        // The nested adapter gets a one-element list holding this whole item, and its view-type
        // factory gets no action callback.
        List<LPPlayMusicList> val = new ArrayList<>();
        val.add(item);
        TidalCommonAdapter adapter = new TidalCommonAdapter(new DefaultViewTypeFactory(fragment, null), true);
        listView.setLayoutManager(useGrid ? new GridLayoutManager(fragment.getContext(), 2) : new LinearLayoutManager(fragment.getContext()));
        adapter.setPlaylists(val);
        listView.setAdapter(adapter);
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragTidalCommon common = new FragTidalCommon();
                TidalHeader tidalHeader = header.clone();
                // The detail page gets a clone of the header and the raw, unmapped header name,
                // not the localized title.
                common.setTidalHeader(tidalHeader, header.name, false, false, true);
                FragmentNavigator.addChildFragment(fragment, common, true);
            }
        });
    }

    /**
     * Turns the bio's link markup into italic HTML: "[wimpLink id=\"5\"]Name[/wimpLink]" becomes
     * "<i id=\"5\">Name</i>". Each closing quote-bracket becomes a quote and a ">". Null or empty
     * text gives "".
     */
    private String toHtml(String text) {
        if(TextUtils.isEmpty(text))
            return "";

        String result = text.replace("[wimpLink", "<i").replace("[/wimpLink]", "</i>").replace("\"]", "\">");
        Log.e("RevealViewHolder", "body data = " + result);
        return result;
    }
}
