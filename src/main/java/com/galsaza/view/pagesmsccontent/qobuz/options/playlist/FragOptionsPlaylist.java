/*
 * Shows the signed-in user's Qobuz playlists in a pull-to-refresh grid, with an edit mode for
 * deleting or unsubscribing from them. The first view build starts a load through
 * QobuzApi.getUserPlaylists, and loadCallback stores the result in items and hands it to the
 * adapter. Button and adapter events do not change the views directly; they send the handler a
 * Message whose "Key" string picks the branch to run. The handler, the API callbacks, the adapter
 * and update() all share the items list, while editMode is flipped by both the edit and finish
 * controls. Observable updates either reload the list after a rename or drop the entry at
 * clickedPosition after a delete elsewhere.
 */
package com.galsaza.view.pagesmsccontent.qobuz.options.playlist;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRGridView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import com.pulltorefresh.library.view.PullToRefreshBase.Mode;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.qobuz.QobuzApi;
import com.galsaza.action.qobuz.QobuzLocalStore;
import com.galsaza.adapter.qobuz.PlaylistAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.qobuz.QobuzBaseItem;
import com.galsaza.model.qobuz.QobuzPlaylistItem;
import com.galsaza.model.qobuz.observable.FilterMessage;
import com.galsaza.model.qobuz.observable.MessageType;
import com.galsaza.view.dlg.MessageDialog;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.qobuz.FragQobuzBase;
import com.galsaza.view.pagesmsccontent.qobuz.playlist.FragPlaylistDetail;

import config.AppConfig;
import config.ThemeColors;

import java.util.List;
import java.util.Observable;

public class FragOptionsPlaylist extends FragQobuzBase {

    private TextView titleView = null;

    private Button backButton = null;
    private Button moreButton = null;
    private TextView finishView = null;


    private RelativeLayout containerLayout = null;
    private RelativeLayout infoLayout = null;
    private TextView emptyHintView = null;

    private List<QobuzBaseItem> items = null;
    private PlaylistAdapter adapter = null;
    private Resources resources;

    /**
     * Position of the last opened playlist. update() later removes this index when a
     * Type_Delete_Playlist message arrives.
     */
    int clickedPosition = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built only once per fragment instance. Later calls return the same rootView,
        // so the init methods, listeners and loaded list are not set up again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_qobuz_option_playlist, null);
            initViews();
            initListeners();
            initData();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reapplies the grid settings from initViews on every resume. Pulling up from the end of
        // the grid then keeps triggering a reload.
        gridView.setMode(Mode.PULL_FROM_END);
        gridView.getLoadingLayoutProxy().setLoadingTextColor(ColorStateList.valueOf(Color.WHITE));
        gridView.getRefreshableView().setScrollingCacheEnabled(false);
    }


    @Override
    public void initViews() {
        this.resources = WAApplication.instance.getResources();

        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        backButton = (Button) rootView.findViewById(R.id.vback);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        finishView = (TextView) rootView.findViewById(R.id.vfinish);
        containerLayout = (RelativeLayout) rootView.findViewById(R.id.container);
        infoLayout = (RelativeLayout) rootView.findViewById(R.id.vinfolayout);
        emptyHintView = (TextView) rootView.findViewById(R.id.vemptyHint);
        gridView = (PTRGridView) rootView.findViewById(R.id.vgrid);
        // Only pulling from the end is enabled, which fits the empty pull-down handler in
        // initListeners.
        gridView.setMode(Mode.PULL_FROM_END);

        gridView.getLoadingLayoutProxy().setLoadingTextColor(ColorStateList.valueOf(Color.WHITE));
        gridView.getRefreshableView().setScrollingCacheEnabled(false);


        finishView.setText(SkinStrings.getString("qobuz_Finish"));
        titleView.setText(SkinStrings.getString("qobuz_Playlists").toUpperCase());
        titleView.setEllipsize(TextUtils.TruncateAt.END);

        initPageView(rootView);

        moreButton.setVisibility(View.VISIBLE);

        moreButton.setBackgroundResource(R.drawable.selector_icon_edit);

        // The adapter receives this fragment as well as the activity. It reports delete, refresh
        // and delete-status events back through the listeners set in initListeners.
        adapter = new PlaylistAdapter(getActivity(), this);
        gridView.setAdapter(adapter);

        // On the first build items is still null, so this branch starts the initial load.
        if (items == null || items.size() <= 0) {
            showLogoutDialog();
        }
    }

    @Override
    public void initListeners() {
        super.initListeners();
        backButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Any custom progress overlay is hidden before the fragment is popped, so it does
                // not outlive the page.
                if (AppConfig.showCustomLoading) {
                    hideProgressDialog();
                }
                FragmentSwitcher.popBackStack(getActivity());
            }
        });

        moreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edit control is made invisible while editing, so a click here normally turns
                // edit mode on. The grid then switches to one column, and the "Edit" message swaps
                // the edit and finish controls.
                editMode = !editMode;

                if (editMode) {
                    adapter.setEditMode(true);
                    gridView.setMode(Mode.PULL_FROM_END);
                    gridView.getRefreshableView().setNumColumns(1);

                    gridView.getLoadingLayoutProxy().setLoadingTextColor(ColorStateList.valueOf(Color.WHITE));
                    gridView.getRefreshableView().setScrollingCacheEnabled(false);
                }

                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("Key", "Edit");

                msg.setData(data);
                handler.sendMessage(msg);
            }
        });

        finishView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving edit mode restores two columns and clears every pending delete mark, so
                // no row keeps its delete control shown.
                editMode = !editMode;
                if (!editMode) {
                    adapter.setEditMode(false);
                    gridView.setMode(Mode.PULL_FROM_END);
                    gridView.getRefreshableView().setNumColumns(2);

                    gridView.getLoadingLayoutProxy().setLoadingTextColor(ColorStateList.valueOf(Color.WHITE));
                    gridView.getRefreshableView().setScrollingCacheEnabled(false);

                }

                // The null check is part of the loop condition, so the loop is skipped if no list
                // has loaded yet.
                for (int i = 0; items != null && i < items.size(); i++) {
                    QobuzBaseItem item = items.get(i);
                    if (item instanceof QobuzPlaylistItem) {
                        QobuzPlaylistItem baseItem = (QobuzPlaylistItem) item;
                        baseItem.bClickedDel = false;
                        items.set(i, baseItem);
                    }
                }

                // Calls getUserPlaylists with no callback, so its result is not applied to this
                // list.
                updateRefreshMode();

                adapter.setItems(items);
                adapter.notifyDataSetChanged();

                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("Key", "Edit");

                msg.setData(data);
                handler.sendMessage(msg);
            }
        });

        // The adapter reports which row has its delete control revealed. The handler's
        // "Del_Status" branch then makes that the only marked row.
        adapter.setOnDeleteStatusListener(new PlaylistAdapter.OnDeleteStatusListener() {
            @Override
            public void onDeleteStatusChanged(int currIndex) {
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("Key", "Del_Status");
                data.putInt("Curr_Index", currIndex);
                msg.setData(data);
                handler.sendMessage(msg);
            }
        });

        adapter.setOnDeleteClickListener(new PlaylistAdapter.OnDeleteClickListener() {
            @Override
            public void onDeleteClick(int currIndex) {
                showDeleteDialog(currIndex);
            }
        });

        // Curr_Index is sent with "Refresh", but the handler's branch clears every delete mark
        // without reading it.
        adapter.setOnRefreshClickListener(new PlaylistAdapter.OnRefreshClickListener() {
            @Override
            public void onRefreshClick(int currIndex) {
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("Key", "Refresh");
                data.putInt("Curr_Index", currIndex);

                msg.setData(data);
                handler.sendMessage(msg);
            }
        });

        gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> arg0) {

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> arg0) {
                // A pull-up reloads the whole list. loadCallback calls onRefreshComplete when the
                // load succeeds or fails.
                showLogoutDialog();
            }
        });

        gridView.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> alv, View arg1, int position, long arg3) {
                // The position is kept so that update() can drop this entry if the detail page
                // reports the playlist as deleted.
                clickedPosition = position;
                FragPlaylistDetail frag = new FragPlaylistDetail();
                // The cast assumes that the entry at this position is a QobuzPlaylistItem.
                frag.setPlaylist((QobuzPlaylistItem) items.get(position), false);
                FragQobuzBase.switchFragment(getActivity(), R.id.vfrag, frag, true);
            }
        });
    }

    @Override
    public void initData() {
        super.initData();
    }

    private void updateRefreshMode() {
        QobuzApi.getUserPlaylists(false, null);
    }

    private void showDeleteDialog(int currIndex) {
        // Any earlier dialog is closed first, so only one confirmation is shown at a time. The
        // dialog field is also read by the listener below.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }

        QobuzPlaylistItem item = (QobuzPlaylistItem) items.get(currIndex);
        // The index and playlist are captured as finals for the anonymous listener. The playlist
        // lets the ownership check run after the dialog closes.
        final int finalPosition = currIndex;
        final QobuzPlaylistItem playlist = item;

        int primary = ThemeColors.colorPrimary;
        dialog = new MessageDialog(getActivity(), R.style.CustomDialog);
        dialog.show();
        dialog.setTitle(SkinStrings.getString("qobuz_Please_note"));
        dialog.setMessage(SkinStrings.getString("qobuz_Are_you_sure_want_to_delete_this_playlist_"));
        dialog.setCancelTextAndColor(SkinStrings.getString("qobuz_Cancel"), primary);
        dialog.setOptionTextAndColor(SkinStrings.getString("qobuz_Delete"), primary);
        dialog.setTwoButtonMode(true);
        dialog.setCanceledOnTouchOutside(false);

        dialog.setButtonListener(new MessageDialog.DialogButtonListener() {
            @Override
            public void onCancel() {
                dialog.dismiss();
            }

            @Override
            public void onConfirm() {
                dialog.dismiss();
                {
                    // The ownership check below needs the device's user info, so without it, or
                    // with an empty list, nothing is deleted.
                    if (items.size() <= 0 || QobuzLocalStore.getInstance().getUserInfoForDevice() == null) {
                        return;
                    }
                }

                // The signed-in user owns the playlist
                if ((playlist.owner_name != null && playlist.owner_name.equals(QobuzLocalStore.getInstance().getUserInfoForDevice().username)) ||
                        (playlist.owner_name != null && playlist.owner_name.equals(QobuzLocalStore.getInstance().getUserInfoForDevice().login)) ||
                        (playlist.owner_id != null && playlist.owner_id.equals(QobuzLocalStore.getInstance().getUserInfoForDevice().id))) {
                    // Owned playlists are deleted on the server; any other playlist is only
                    // unsubscribed. Matching requires an exact match.
                    deletePlaylist(finalPosition);
                } else {
                    removePlaylist(finalPosition);
                }
            }
        });
    }

    private void removePlaylist(final int currIndex) {
        // Unlike deletePlaylist, this path shows no loading indicator. On success it sends
        // "Remove_Item" with the playlist object.
        QobuzBaseItem item = items.get(currIndex);
        if (!(item instanceof QobuzPlaylistItem)) return;

        final QobuzPlaylistItem deletePlaylist = (QobuzPlaylistItem) item;
        QobuzApi.unsubscribePlaylist(deletePlaylist.id, new QobuzApi.QobuzAlbumsListener() {
            @Override
            public void onSuccess(List<QobuzBaseItem> value) {
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("Key", "Remove_Item");
                // The playlist object is sent instead of the index. The handler finds it again
                // with indexOf, so the right row is removed even if positions have shifted.
                msg.obj = deletePlaylist;
                msg.setData(data);
                handler.sendMessage(msg);
            }

            @Override
            public void onFailure(Throwable error, int errorCode) {
            }
        });
    }

    private void deletePlaylist(final int currIndex) {
        QobuzBaseItem item = items.get(currIndex);
        if (!(item instanceof QobuzPlaylistItem)) return;

        final QobuzPlaylistItem deletePlaylist = (QobuzPlaylistItem) item;
        // AppConfig.showCustomLoading picks between the fragment's own progress overlay and the
        // application-wide loading dialog. The same choice is made wherever the indicator is
        // hidden.
        if (AppConfig.showCustomLoading) {
            dialogItem.cxt = getActivity();
            dialogItem.message = SkinStrings.getString("");
            dialogItem.visible = true;
            dialogItem.bNavigationBackClick = true;
            dialogItem.bAutoDefineDialog = true;
            updateProgressDialog(dialogItem);
        } else {
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("qobuz_Please_wait"));
        }

        // On success the "Remove_Item" branch hides the indicator; on failure it is hidden here
        // and the list is left unchanged.
        QobuzApi.deletePlaylist(deletePlaylist.id, new QobuzApi.QobuzAlbumsListener() {
            @Override
            public void onSuccess(List<QobuzBaseItem> value) {
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("Key", "Remove_Item");
                msg.obj = deletePlaylist;
                msg.setData(data);
                handler.sendMessage(msg);
            }

            @Override
            public void onFailure(Throwable error, int errorCode) {
                if (AppConfig.showCustomLoading) {
                    hideProgressDialog();
                } else {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
            }
        });
    }

    // Loads the user's playlists while showing a loading indicator
    private void showLogoutDialog() {
        // The empty-state panel is hidden before loading, so the grid container shows while the
        // request runs.
        showEmptyState(false);
        if (AppConfig.showCustomLoading) {
            dialogItem.cxt = getActivity();
            dialogItem.message = SkinStrings.getString("");
            dialogItem.visible = true;
            dialogItem.bNavigationBackClick = true;
            dialogItem.bAutoDefineDialog = true;
            updateProgressDialog(dialogItem);
        } else {
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("qobuz_Loading____"));
        }

        QobuzApi.getUserPlaylists(false, loadCallback);
    }

    /**
     * With true, the grid container is hidden and the info panel shows the "no results" text. With
     * false, the container shows and the info panel is hidden.
     */
    private void showEmptyState(boolean show) {
        if (show) {
            containerLayout.setVisibility(View.GONE);
            infoLayout.setVisibility(View.VISIBLE);

            String value = SkinStrings.getString("qobuz_No_Results");
            emptyHintView.setText(value);
        } else {
            containerLayout.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Shared callback for every full playlist load. It is used by both the initial load and
     * pull-up refreshes.
     */
    QobuzApi.QobuzAlbumsListener loadCallback = (new QobuzApi.QobuzAlbumsListener() {

        @Override
        public void onSuccess(final List<QobuzBaseItem> value) {

            // The loading indicator is hidden at once. The list update is then posted to the
            // handler, so items and the views are changed on the handler's thread.
            if (AppConfig.showCustomLoading) {
                hideProgressDialog();
            } else {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
            if (handler == null) return;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    gridView.onRefreshComplete();
                    // The new result replaces items entirely. For example, an empty result sets
                    // items to that empty list and shows the empty state, but leaves the adapter
                    // holding its previous entries.
                    items = value;
                    if (items == null || items.size() <= 0) {
                        showEmptyState(true);
                        return;
                    }

                    showEmptyState(false);
                    adapter.setItems(items);
                    adapter.notifyDataSetChanged();

                }
            });

        }

        @Override
        public void onFailure(Throwable error, int errorCode) {
            // A failed load keeps the list loaded earlier. The empty state is shown only if
            // nothing was ever loaded or the list is now empty.
            if (items == null || items.size() == 0) {
                showEmptyState(true);
            } else {
                showEmptyState(false);

                adapter.setItems(items);
                adapter.notifyDataSetChanged();
            }
            gridView.onRefreshComplete();
            if (AppConfig.showCustomLoading) {
                hideProgressDialog();
            } else {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        }
    }
    );

    /**
     * Every message carries a "Key" of "Edit", "Del_Status", "Remove_Item" or "Refresh".
     * "Del_Status" also carries "Curr_Index", and "Remove_Item" the playlist as obj. A message
     * without "Key" would throw at equals.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            String key = bundle.getString("Key");
            // "Edit" reads editMode after the click has flipped it. The finish control is visible
            // only while editing, and the edit control only when not editing.
            if (key.equals("Edit")) {
                if (editMode) {
                    finishView.setVisibility(View.VISIBLE);
                    moreButton.setVisibility(View.INVISIBLE);
                } else {
                    finishView.setVisibility(View.INVISIBLE);
                    moreButton.setVisibility(View.VISIBLE);
                }
            } else if (key.equals("Del_Status")) {
                // Only the row at currIndex is marked for deletion. For example, with three
                // playlists and currIndex 1, rows 0 and 2 are cleared and row 1 is set.
                int currIndex = bundle.getInt("Curr_Index");
                for (int i = 0; i < items.size(); i++) {
                    QobuzBaseItem item = items.get(i);
                    if (item instanceof QobuzPlaylistItem) {
                        QobuzPlaylistItem baseItem = (QobuzPlaylistItem) item;
                        if (i == currIndex)
                            baseItem.bClickedDel = true;
                        else
                            baseItem.bClickedDel = false;
                        items.set(i, baseItem);
                    }
                }

                adapter.setItems(items);
                adapter.notifyDataSetChanged();
            } else if (key.equals("Remove_Item")) {
                // Hides whichever loading indicator deletePlaylist may have shown, because both
                // delete and unsubscribe finish here.
                if (AppConfig.showCustomLoading) {
                    hideProgressDialog();
                } else {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }

                try {
                    int currIndex = items.indexOf(msg.obj);
                    // indexOf yields an int, so List.remove(int) removes by position, not by value.
                    // An index that is out of range is only logged, and the rest of the update
                    // still runs.
                    items.remove(currIndex);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // After the removal, an empty list switches the page to the empty state and skips
                // the adapter update.
                if (items == null || items.size() <= 0) {
                    showEmptyState(true);
                    return;
                }

                showEmptyState(false);

                // Remaining rows lose their delete marks, so no delete control stays revealed
                // after a removal.
                for (int i = 0; i < items.size(); i++) {
                    QobuzBaseItem item = items.get(i);
                    if (item instanceof QobuzPlaylistItem) {
                        QobuzPlaylistItem baseItem = (QobuzPlaylistItem) item;
                        baseItem.bClickedDel = false;
                        items.set(i, baseItem);
                    }
                }

                adapter.setItems(items);
                adapter.notifyDataSetChanged();
            } else if (key.equals("Refresh")) {
                // Clears every delete mark and redraws the grid.
                for (int i = 0; i < items.size(); i++) {
                    QobuzBaseItem item = items.get(i);
                    if (item instanceof QobuzPlaylistItem) {
                        QobuzPlaylistItem baseItem = (QobuzPlaylistItem) item;
                        baseItem.bClickedDel = false;
                        items.set(i, baseItem);
                    }
                }

                adapter.setItems(items);
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);

        // Only FilterMessage data is handled here; anything else is left to the base class.
        if (!(data instanceof FilterMessage)) return;
        FilterMessage message = (FilterMessage) data;
        // A renamed playlist triggers a full reload through the same path as the initial load.
        if (message.getType() == MessageType.Type_Edit_Playlist_Name) {
            showLogoutDialog();
        } else if (message.getType() == MessageType.Type_Delete_Playlist) {
            if (handler == null) return;
            if (adapter == null) return;

            // The entry at clickedPosition is removed at once, but the adapter is refreshed
            // through a post to the handler so the views are changed on its thread.
            if (items != null && items.size() > 0)
                items.remove(clickedPosition);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.setItems(items);
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Holds the current confirmation dialog. showDeleteDialog replaces it, and its button listener
     * dismisses it.
     */
    MessageDialog dialog = null;
    /**
     * Toggled by both the edit and finish controls, and read by the handler's "Edit" branch to
     * choose which control to show.
     */
    private boolean editMode = false;
}
