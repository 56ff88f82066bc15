/*
 * onCreate copies the intent's song list into albums and binds a multiple-choice ListView. Rows
 * hold only the song titles, added in the same order, so row i is albums.get(i). Delete walks
 * albums against the ticked positions: it removes ticked songs through AlbumStore, keeps the rest,
 * then rebuilds the rows from what is left.
 */
package com.galsaza.view.pagesmsccontent.mymusic;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.menuslide.MenuSlideManager;
import com.galsaza.utils.AlbumStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages the recently played songs handed in the launching intent ("recently_list"): the user
 * ticks songs and deletes them from the history.
 */
public class TabMusicRecentlyMgtActivity extends FragmentActivity {
    /**
     * The songs on screen, in row order. deleteChecked replaces this with a new list and never
     * changes the list read from the intent.
     */
    private List<AlbumInfo> albums = new ArrayList<AlbumInfo>();
    private ArrayAdapter<String> adapter;
    private ListView listView;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_tab_music_recently_mgt);

        // A missing extra leaves albums empty, so the page shows no rows.
        List<AlbumInfo> list = (List<AlbumInfo>) getIntent().getSerializableExtra("recently_list");
        if (list != null) {
            albums = new ArrayList<AlbumInfo>(list);
        }

        ((TextView) findViewById(R.id.vtitle)).setText(SkinStrings.getString("mymusic_Manage"));
        Button backButton = (Button) findViewById(R.id.vback);
        Button deleteButton = (Button) findViewById(R.id.vdelete);
        deleteButton.setText(SkinStrings.getString("mymusic_Delete"));
        listView = (ListView) findViewById(R.id.vlist);
        // Multiple choice makes getCheckedItemPositions report every ticked row, which
        // deleteChecked relies on.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice,
                new ArrayList<String>());
        listView.setAdapter(adapter);
        showAlbums();

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteChecked();
            }
        });
    }

    /**
     * Rebuilds the rows from albums in order, which keeps row index and albums index equal.
     */
    private void showAlbums() {
        adapter.clear();
        for (AlbumInfo info : albums) {
            adapter.add(info.title);
        }
        // After a delete the rows shift up, so a tick left on an old position would fall on a
        // different song. Clearing the ticks prevents that.
        listView.clearChoices();
        adapter.notifyDataSetChanged();
    }

    /**
     * Removes the ticked songs from the history and from the list, and tells the pages to reload.
     */
    private void deleteChecked() {
        // Keys are row positions and also albums indexes. An unticked or untouched row reads
        // false.
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        List<AlbumInfo> kept = new ArrayList<AlbumInfo>();
        for (int i = 0; i < albums.size(); i++) {
            // Example: albums [A, B, C] with rows 1 and 2 ticked removes B and C from the store
            // and leaves kept = [A]. A null array keeps every song.
            if (checked != null && checked.get(i)) {
                AlbumStore.removeAlbum(albums.get(i));
            } else {
                kept.add(albums.get(i));
            }
        }
        albums = kept;
        showAlbums();
        MenuSlideManager.getInstance().notifyFragmentHide();
    }
}
