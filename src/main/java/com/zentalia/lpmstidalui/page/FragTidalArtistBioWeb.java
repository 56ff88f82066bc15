/*
 * Shows an artist biography in a WebView and turns its link markup into tappable text that opens
 * artist top tracks or album tracks. setContent has to be called before the view is built, because
 * initViews reads headerTitle and loadData reads bodyText. buildHtml rewrites the link tags into i
 * elements that carry artistId or albumId attributes. An inline script sends clicks on those
 * elements to the WebBridge registered as "Android". Each bridge method builds a TidalHeader and a
 * TidalPlayItem and pushes a FragTidalCommon page.
 */
package com.zentalia.lpmstidalui.page;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentalia.baseui.FragmentNavigator;
import com.zentalia.lpmstidal.bean.TidalHeader;
import com.zentalia.lpmstidal.bean.TidalPlayItem;
import com.zentalia.lpmstidalui.R;

public class FragTidalArtistBioWeb extends FragTidalBase {
    private ImageView backButton;
    private ImageView refreshButton;
    private WebView webView;
    private String bodyText;
    private String headerTitle;

    @Override
    protected int getLayoutId() {
        // Reuses the login layout, which supplies the back and refresh buttons, the title text and
        // the WebView ids read below.
        return R.layout.frag_new_tidal_login;
    }

    @Override
    protected void initViews() {
        backButton = rootView.findViewById(R.id.back);
        refreshButton = rootView.findViewById(R.id.refresh);
        TextView headerText = rootView.findViewById(R.id.tidal_web_header_title);
        headerText.setText(headerTitle);
        webView = rootView.findViewById(R.id.id_webView);
        // JavaScript must be on, or the inline click script and the bridge calls would not run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.requestFocus();
        // The name "Android" must match the window.Android calls in the generated script.
        webView.addJavascriptInterface(new WebBridge(), "Android");
    }

    public void setContent(String bodyText, String headerTitle) {
        this.bodyText = bodyText;
        this.headerTitle = headerTitle;
    }

    @Override
    protected void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentNavigator.goBack(parentFragment);
            }
        });
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    @Override
    protected void loadData() {
        // The page is passed as a UTF-8 HTML string with no base URL.
        webView.loadDataWithBaseURL(null, buildHtml(), "text/html", "utf-8", null);
    }

    private String buildHtml() {
        // A null or empty body gives an empty page. The click script is then never produced.
        if (TextUtils.isEmpty(bodyText)) {
            return "";
        }
        // Example: [wimpLink artistId="12"]Name[/wimpLink] becomes <i artistId="12">Name</i>. The
        // third replace turns the closing "] of the opening tag into ">.
        bodyText = bodyText.replace("[wimpLink", "<i");
        bodyText = bodyText.replace("[/wimpLink]", "</i>");
        // This replace also changes every other "] sequence in the text, not only those in link
        // tags.
        bodyText = bodyText.replace("\"]", "\">");

        Log.e("FragTidalArtistBioWeb", "body data = " + bodyText);
        // Styles every i element as a coloured, non-italic link. The script loads jQuery from a
        // remote URL and uses $ to bind click handlers, which read the element text plus its
        // artistId or albumId attribute and pass them to the bridge.
        return "<!DOCTYPE html>" +
                "<html>" +
                "<head>" +
                "<meta charset=\"UTF-8\">" +
                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">" +
                "<style>" +
                "  i { " +
                "color: #00b28e;" +
                "font-style:normal;"
                + " } " +
                "</style>" +
                "<script src=\"https://libs.baidu.com/jquery/2.0.0/jquery.min.js\"></script>" +
                "</head>" +
                "<body style= \"color:white; font-size:17px; font-family: sans-serif; line-height:30px; background:#17171a;\">" +
                "<p>" + bodyText + "</p>" +
                "<script>$('i').click(function(){" +
                "let name = $(this).text();" +
                "let artistId = $(this).attr('artistId');" +
                "let albumId = $(this).attr('albumId');" +
                "if(artistId){" +
                "window.Android.onArtistClick(name, artistId)" +
                "}" +
                "if(albumId){" +
                "window.Android.onAlbumClick(name, albumId)" +
                "}"+
                "})</script>" +
                "</body>" +
                "</html>";
    }

    private class WebBridge {
        @JavascriptInterface
        public void onArtistClick(String artistName, String artistId) {
            Log.e("webview", "artist name = " + artistName + " id = " + artistId);
            FragTidalCommon fragment = new FragTidalCommon();
            TidalHeader tidalHeader = new TidalHeader();
            tidalHeader.setHeadTitle(artistName);
            tidalHeader.setLayoutType("Tracks");
            tidalHeader.setHeadType(3);
            TidalPlayItem tidalPlayItem = new TidalPlayItem();
            tidalPlayItem.setTrackName(artistName);
            tidalPlayItem.setArtistId(artistId);
            // An artist click requests the "toptracks" listing with the artist id set on the play
            // item.
            fragment.setTidalHeader(tidalHeader, "toptracks", false, false, false);
            fragment.setTidalPlayItem(tidalPlayItem, false);
            FragmentNavigator.addChildFragment(parentFragment, fragment, true);
        }

        @JavascriptInterface
        public void onAlbumClick(String albumName, String albumId) {
            Log.e("webview", "album name = " + albumName + " id = " + albumId);
            FragTidalCommon fragment = new FragTidalCommon();
            TidalHeader tidalHeader = new TidalHeader();
            tidalHeader.setHeadTitle(albumName);
            tidalHeader.setLayoutType("Tracks");
            tidalHeader.setHeadType(2);
            TidalPlayItem tidalPlayItem = new TidalPlayItem();
            tidalPlayItem.setTrackName(albumName);
            tidalPlayItem.setAlbumId(albumId);
            // An album click requests the "tracks" listing with the album id set on the play item,
            // and passes true to setTidalPlayItem where the artist path passes false.
            fragment.setTidalHeader(tidalHeader, "tracks", false, false, false);
            fragment.setTidalPlayItem(tidalPlayItem, true);
            FragmentNavigator.addChildFragment(parentFragment, fragment, true);
        }
    }
}
