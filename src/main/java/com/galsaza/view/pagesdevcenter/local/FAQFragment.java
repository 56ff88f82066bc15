/*
 * Builds its page in code: a vertical root holding a header, made of a back button and the title,
 * and a WebView below it that fills the rest. setTitle and setUrl must be called before the view
 * is created, because onCreateView reads them only once. The back button restores the host's
 * header and then pops the fragment's back stack entry.
 */
package com.galsaza.view.pagesdevcenter.local;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.zalsabex.SkinStrings;

/**
 * Shows a web page (FAQ, about, privacy, terms) under a header with its title and a back button.
 */
public class FAQFragment extends Fragment {
    private String title = "";
    private String url = "";

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        // A clickable root absorbs taps, so they do not reach the views behind this fragment.
        root.setClickable(true);

        LinearLayout header = new LinearLayout(getActivity());
        header.setOrientation(LinearLayout.HORIZONTAL);
        Button back = new Button(getActivity());
        back.setText(SkinStrings.getString("devicelist_Back"));
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header is shown again before the pop, so the screen underneath comes back
                // with its header.
                restoreHeader();
                FragmentSwitcher.popBackStack(getActivity());
            }
        });
        TextView titleView = new TextView(getActivity());
        titleView.setText(title);
        header.addView(back);
        header.addView(titleView);
        root.addView(header);

        WebView webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        // Setting a WebViewClient makes links load inside this WebView rather than in an outside
        // browser.
        webView.setWebViewClient(new WebViewClient());
        root.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // A null or empty url leaves the WebView blank.
        if (url != null && url.length() > 0) {
            webView.loadUrl(url);
        }
        return root;
    }

    /**
     * Shows the main screen's header again when this page was opened over it.
     */
    public void restoreHeader() {
        // Acts only when the host is MusicContentPagersActivity; with any other host, or with none
        // (getActivity null), nothing happens.
        if (getActivity() instanceof MusicContentPagersActivity) {
            ((MusicContentPagersActivity) getActivity()).setHeaderVisible(true);
        }
    }
}
