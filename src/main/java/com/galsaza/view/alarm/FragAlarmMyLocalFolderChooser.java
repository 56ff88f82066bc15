/*
 * Shows the user's local music folders as a list, each with the number of albums stored under it.
 * onCreateView reuses one cached root, then initViews finds the views, sets the empty-label and
 * title texts, and loads rows from folder names in MusicFolderDao and counts in AlbumInfoDao. The
 * back button leaves the screen, but while creatingList is set it instead opens a dialog asking
 * for a new folder name, which refuses empty or existing names.
 */
package com.galsaza.view.alarm;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.AlbumInfoDao;
import com.galsaza.action.MusicFolderDao;
import com.galsaza.adapter.MenuMusicAdapter;
import com.galsaza.adapter.MusicEditAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.FolderEntry;
import com.galsaza.model.FolderItem;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.dlg.AliasEditorDialog;

import java.util.ArrayList;
import java.util.List;

public class FragAlarmMyLocalFolderChooser extends FragTabAlarmBase {
    final boolean listLoaded = false;
    /**
     * When true, back opens the new-list dialog instead of leaving; initViews resets it to false
     * on every view creation.
     */
    boolean creatingList = false;
    View rootView;
    View headerView;
    ListView folderListView;
    TextView titleView;
    Button backButton, moreButton;
    /**
     * Both DAOs are created in onCreate, which runs before onCreateView, so initViews can load
     * folders from them.
     */
    MusicFolderDao folderManager;
    AlbumInfoDao playlistManager;
    AliasEditorDialog newListDialog;
    TextView emptyLabel;
    List<FolderEntry> folderItems = null;

    String titleText = "";

    private boolean visible = false;

    public FragAlarmMyLocalFolderChooser() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        folderManager = new MusicFolderDao();
        playlistManager = new AlbumInfoDao();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            // Inflated once with no parent and cached; a rebuilt view detaches the cached root
            // from its old parent before returning it again.
            rootView = inflater.inflate(R.layout.frag_alarm_mymusic, null);
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        initViews();
        bindListeners();
        onLayoutReady();
        System.out.println("createNormalAdapter , onCreateView:");
        return rootView;
    }

    @Override
    public void initViews() {
        headerView = rootView.findViewById(R.id.vheader);
        folderListView = (ListView) rootView.findViewById(R.id.vlist4);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        backButton = (Button) rootView.findViewById(R.id.vback);
        moreButton = (Button) rootView.findViewById(R.id.vmore);

        moreButton.setVisibility(View.INVISIBLE);
        moreButton.setBackground(null);

        emptyLabel = (TextView) rootView.findViewById(R.id.tv_playlist_label4);
        emptyLabel.setText(SkinStrings.getString("content_No_Playlist"));

        titleText = SkinStrings.getString("content_My_Playlists");
        // toUpperCase() with no argument follows the default locale's case rules.
        titleView.setText(titleText.toUpperCase());

        initPageView(rootView);

        newListDialog = new AliasEditorDialog(getActivity());
        creatingList = false;

        // Runs last in initViews because createFolderAdapter toggles emptyLabel, which must
        // already be found.
        loadFolderList();
    }

    @Override
    public void bindListeners() {
        rootView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        setupListView(folderListView);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (creatingList == true) {
                    newListDialog.setTitle(SkinStrings.getString("content_New_List"));
                    newListDialog.setAlias("");
                    newListDialog.setHint("");
                    newListDialog.setCancelText(SkinStrings.getString("content_Cancel"));
                    newListDialog.setConfirmText(SkinStrings.getString("content_Confirm"));
                    newListDialog.setConfirmListener(new AliasEditorDialog.OnAliasConfirmListener() {
                        @Override
                        public void onConfirm(Dialog dialog, String name) {
                            if (StringUtils.isEmpty(name)) {
                                WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("mymusic_The_name_of_new_list_is_empty_"));
                                return;
                            }
                            // Checked after the empty-name test; a name folderManager already
                            // knows shows the already-exists toast and leaves the dialog open.
                            if (name.length() <= 0 || folderManager.folderExists(name)) {
                                WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("mymusic_List_name_already_exists"));
                                return;
                            }
                            folderManager.addFolder(name);
                            folderItems.add(new FolderEntry(name, 0));
                            ((MusicEditAdapter) folderListView.getAdapter()).notifyDataSetChanged();
                            dialog.dismiss();
                            setEmptyVisible(folderItems.size() > 0 ? false : true);
                        }
                    });
                    newListDialog.show();
                    return;
                }

                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    /**
     * Builds one row per folder name, in the order getFolderNames returns, with the folder icon
     * and that folder's album count. For example, folders A and B holding 3 and 0 albums give two
     * rows counting 3 and 0. With no folders, the empty label is shown.
     */
    private MenuMusicAdapter createFolderAdapter() {
        List<FolderItem> folderList = new ArrayList<FolderItem>();
        List<String> folders = folderManager.getFolderNames();
        System.out.println("createNormalAdapter , folders:" + folders.size());
        for (int ii = 0; ii < folders.size(); ii++) {
            FolderItem folderItem = new FolderItem(folders.get(ii), R.drawable.icon_mymusic_define_song);
            folderItem.setCount(playlistManager.countAlbumsByFolder(folders.get(ii)));
            folderList.add(folderItem);
        }
        setEmptyVisible(folderList.size() > 0 ? false : true);
        return new MenuMusicAdapter(getActivity(), folderList);
    }

    /**
     * GONE removes the label from layout entirely rather than just hiding it.
     */
    public void setEmptyVisible(boolean b) {
        if (b) {
            emptyLabel.setVisibility(View.VISIBLE);
        } else {
            emptyLabel.setVisibility(View.GONE);
        }
    }

    private void loadFolderList() {
        folderListView.setAdapter(createFolderAdapter());
    }

    /**
     * Called at the end of onCreateView and does nothing on this page.
     */
    public void onLayoutReady() {

    }

}
