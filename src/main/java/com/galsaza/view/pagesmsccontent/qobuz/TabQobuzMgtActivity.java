/*
 * Hosts a FragAddPlaylist for one release and its chosen tracks, both read as serializable extras
 * from the launching intent, and keeps the back key out of the default key handling.
 */
package com.galsaza.view.pagesmsccontent.qobuz;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galsaza.AudioCast.R;
import com.galsaza.model.qobuz.QobuzBaseItem;
import com.galsaza.model.qobuz.newrelease.QobuzNewReleasesItem;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.qobuz.playlist.FragAddPlaylist;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TabQobuzMgtActivity extends FragmentActivity
{
    private QobuzNewReleasesItem dataItem = null;
    private List<QobuzBaseItem> tracks = new ArrayList<QobuzBaseItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.act_tabqobuz_add2playlist);

        this.dataItem = (QobuzNewReleasesItem) getIntent().getSerializableExtra("TabQobuzMgtActivity_data_item");
        // Unchecked cast of the serialized list; if the extra is absent, null replaces the initial
        // empty list.
        this.tracks = (List<QobuzBaseItem>) getIntent().getSerializableExtra("TabQobuzMgtActivity_tracks");

        FragAddPlaylist fragAdd = new FragAddPlaylist();
        fragAdd.setRelease(this.dataItem);
        fragAdd.setSelectedItems(this.tracks);

        // fragAdd is still strongly referenced here, so get() returns that same fragment.
        FragmentSwitcher.addFragment(this, R.id.vfrag_add_frame,
                (Fragment) new WeakReference<FragAddPlaylist>(fragAdd).get(), false);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            // Back returns false and skips super, so the default activity path does not handle it;
            // other keys go to super.
            case KeyEvent.KEYCODE_BACK:
                return false;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }
}
