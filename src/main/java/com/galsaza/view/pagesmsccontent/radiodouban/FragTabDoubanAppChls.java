/*
 * Shows the signed-in Douban account and a button that plays the speaker's Douban queue.
 * onCreateView fills the account line only once, so setSourceItem must be called before the view
 * is first built. The button asks PlaybackService to play the queue under the source's name.
 */
package com.galsaza.view.pagesmsccontent.radiodouban;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.service.PlaybackService;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemDouban;

/**
 * Douban FM once the speaker is signed in: the account, and a button that plays the speaker's
 * Douban queue.
 */
public class FragTabDoubanAppChls extends FragTabDoubanBase {
    private SourceItemDouban sourceItem;

    /** The speaker's Douban queue (with the signed-in account). */
    public void setSourceItem(SourceItemDouban sourceItem) {
        this.sourceItem = sourceItem;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and kept in rootView, and later calls return it unchanged, so a
        // source set afterwards does not change the account text.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_douban_channels, null);
            TextView title = (TextView) rootView.findViewById(R.id.douban_chls_title);
            TextView account = (TextView) rootView.findViewById(R.id.douban_chls_account);
            Button play = (Button) rootView.findViewById(R.id.douban_chls_play);
            bindBackButton((Button) rootView.findViewById(R.id.douban_chls_back));
            title.setText(SkinStrings.getString("douban_Douban_FM"));
            account.setText(sourceItem == null ? "" : sourceItem.Login_username);
            play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The name is read at click time, so a source set after the view was built
                    // still names the queue. A null source, or a null or empty name, falls back to
                    // "Douban".
                    String name = sourceItem == null || sourceItem.Name == null || sourceItem.Name.length() == 0
                            ? "Douban" : sourceItem.Name;
                    PlaybackService.playQueue(name, 0);
                    onPlayStarted();
                }
            });
        }
        return rootView;
    }
}
