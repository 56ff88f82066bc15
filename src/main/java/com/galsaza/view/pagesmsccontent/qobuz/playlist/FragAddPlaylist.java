/*
 * Lets the user put the selected tracks of a release into an existing playlist or into a new one,
 * then closes the hosting activity. The caller supplies the release and the selected items through
 * the setters before the view is created. initViews then joins the track ids into trackIds and
 * requests the user's playlists, and the result fills both the list and the playlists field.
 * Tapping a playlist adds trackIds to it; the more button instead asks for a name and a privacy
 * choice, then creates a playlist from the album or from the tracks. Every network callback is
 * posted to handler and does nothing once the fragment has lost its activity.
 */
package com.galsaza.view.pagesmsccontent.qobuz.playlist;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.qobuz.QobuzApi;
import com.galsaza.adapter.qobuz.QobuzPlaylistAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.qobuz.QobuzBaseItem;
import com.galsaza.model.qobuz.QobuzPlaylistItem;
import com.galsaza.model.qobuz.newrelease.NewReleaseDetailTracks;
import com.galsaza.model.qobuz.newrelease.QobuzNewReleasesItem;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.dlg.ActionSheetDialog;
import com.galsaza.view.dlg.InputDialog;
import com.galsaza.view.pagesmsccontent.qobuz.FragQobuzBase;

import config.AppConfig;
import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;

public class FragAddPlaylist extends FragQobuzBase {
    private Button backButton = null;
    private TextView titleView = null;
    private Button moreButton = null;
    private ListView playlistListView = null;
    private TextView emptyView = null;
    private QobuzPlaylistAdapter adapter = null;
    /**
     * Created with the fragment. Network results are posted through it, so view and activity work
     * runs on the looper of the thread that built the fragment.
     */
    private Handler handler = new Handler();
    /**
     * Comma-separated ids of the selected tracks. buildTrackIds builds it once, and both the
     * add-to-playlist and the create-from-tracks requests send it; it stays empty when nothing is
     * selected.
     */
    StringBuffer trackIds = new StringBuffer();
    private Resources resources = null;
    /**
     * Defaults to an empty item so the dialogs and toasts can read its title, artist_name and id
     * even if setRelease is never called.
     */
    private QobuzNewReleasesItem release = new QobuzNewReleasesItem();
    /**
     * Read in initViews through buildTrackIds, so setSelectedItems must be called before the view
     * is created; a later call does not rebuild trackIds. Each entry is cast to
     * NewReleaseDetailTracks wherever a title or id is needed.
     */
    private List<QobuzBaseItem> selectedItems = new ArrayList<QobuzBaseItem>();
    /**
     * Replaced by the loaded result and indexed with the adapter's click position, so it must be
     * the same list the adapter shows.
     */
    private List<QobuzBaseItem> playlists = new ArrayList<>();

    InputDialog createPlaylistDialog = null;

    public void setRelease(QobuzNewReleasesItem release) {
        this.release = release;
    }

    public void setSelectedItems(List<QobuzBaseItem> selectedItems) {
        this.selectedItems = selectedItems;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Setup runs only on the first creation. A recreated view reuses rootView without loading
        // the playlists again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_qobuz_addplaylist, null);
            initViews();
            bindListeners();
            loadData();
        }

        return rootView;
    }


    @Override
    public void initViews() {
        resources = WAApplication.instance.getResources();
        backButton = (Button) rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        playlistListView = (ListView) rootView.findViewById(R.id.vlist);
        emptyView = (TextView) rootView.findViewById(R.id.vempty);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        emptyView.setText(SkinStrings.getString("qobuz_No_Results"));
        titleView.setText(SkinStrings.getString("tidal_Add_to_Playlist").trim().toUpperCase());
        initPageView(rootView);

        moreButton.setVisibility(View.VISIBLE);
        moreButton.setBackgroundResource(R.drawable.select_icon_mymusic_edit_add);

        // The adapter is created here, but it is attached to playlistListView only after the
        // playlists arrive in onPlaylistsLoaded.
        adapter = new QobuzPlaylistAdapter(getActivity(), this);

        // trackIds is built here, before any tap can send it.
        buildTrackIds();
        requestPlaylists();
    }

    @Override
    public void bindListeners() {
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Opens the dialog that asks for the name of a new playlist.
                updateRefreshMode();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                getActivity().finish();
            }
        });

        adapter.setOnItemClickListener(new QobuzPlaylistAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Nothing is added when no items are selected. With more than one item the toast
                // starts with the release title; with exactly one it starts with that track's
                // title. Either way it continues with the added_to text and the playlist name.
                if (selectedItems != null && selectedItems.size() > 0) {
                    String playlistId = ((QobuzPlaylistItem) playlists.get(position)).id;
                    String toast = "";
                    if (selectedItems.size() > 1) {
                        toast = release.title + " " + SkinStrings.getString("qobuz_added_to") + " " + ((QobuzPlaylistItem) playlists.get(position)).name;
                    } else {
                        QobuzBaseItem item = selectedItems.get(0);
                        toast = ((NewReleaseDetailTracks) item).title + " " + SkinStrings.getString("qobuz_added_to") + " " + ((QobuzPlaylistItem) playlists.get(position)).name;
                    }

                    addItemsToPlaylist(playlistId, toast);
                }
            }
        });
    }

    /**
     * Builds and shows a new name dialog on each call, prefilled with the release's artist and
     * title joined by " - ". A confirmed non-empty name moves on to the privacy choice; an empty
     * name closes the dialog without creating anything.
     */
    private void updateRefreshMode() {

        createPlaylistDialog = new InputDialog(getActivity(), R.style.CustomDialog);
        createPlaylistDialog.setTitle(SkinStrings.getString("qobuz_New_playlist"));
        createPlaylistDialog.setMessage(SkinStrings.getString("qobuz_Enter_a_name_for_this_playlist"));
        createPlaylistDialog.setInputText(release.artist_name + " - " + release.title);
        createPlaylistDialog.setCancelButton(SkinStrings.getString("qobuz_Cancel"), ThemeColors.colorPrimary);
        createPlaylistDialog.setConfirmButton(SkinStrings.getString("qobuz_Create"), ThemeColors.colorPrimary);
        createPlaylistDialog.setInputVisible(true);
        createPlaylistDialog.setInputDialogListener(new InputDialog.InputDialogListener() {

            @Override
            public void onCancel() {
                createPlaylistDialog.dismiss();
            }

            @Override
            public void onConfirm(String entry) {
                createPlaylistDialog.dismiss();
                if (StringUtils.isEmpty(entry)) {
                    return;
                }

                showPrivacyDialog(entry);
            }

        });

        createPlaylistDialog.setInputTextWatcher(new InputDialog.InputTextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, Button b) {

            }
        });
        createPlaylistDialog.show();
    }

    public void loadData() {
        showLogoutDialog();
    }

    private void showLogoutDialog() {
    }

    private void showPrivacyDialog(final String name) {

        int colorTextSureAlert = resources.getColor(R.color.color_44a1dc);
        final ActionSheetDialog dialog = new ActionSheetDialog(getActivity())
                .builder()
                .setCancelable(true)
                .setCancelTextColor(colorTextSureAlert)
                .setCanceledOnTouchOutside(true);

        dialog.setTitle("");

        dialog.setCancelText(SkinStrings.getString("qobuz_Cancel"));
        // The three options differ only in the flags they pass: Private sends isPublic 0 and
        // isCollaborative 0, Public sends 1 and 0, and Collaborative sends 0 and 1.
        dialog.addSheetItem(SkinStrings.getString("qobuz_Private"),
                resources.getColor(R.color.color_44a1dc), new ActionSheetDialog.OnSheetItemClickListener() {

                    @Override
                    public void onClick(int which) {
                        if (selectedItems != null && selectedItems.size() > 0) {
                            String toast = "";
                            // Several selected items create the playlist from the whole album by
                            // release.id. A single item creates it from trackIds, which then holds
                            // that one track's id.
                            if (selectedItems.size() > 1) {
                                toast = release.title + " " + SkinStrings.getString("qobuz_added_to") + " " + name;
                                createPlaylistOnline(release.id, name, 0, 0, toast);
                            } else {
                                QobuzBaseItem item = selectedItems.get(0);
                                toast = ((NewReleaseDetailTracks) item).title + " " + SkinStrings.getString("qobuz_added_to") + " " + name;
                                createPlaylistWithTracks(trackIds.toString(), name, 0, 0, toast);
                            }
                        }

                    }
                });

        dialog.addSheetItem(SkinStrings.getString("qobuz_Public"),
                resources.getColor(R.color.color_44a1dc), new ActionSheetDialog.OnSheetItemClickListener() {

                    @Override
                    public void onClick(int which) {
                        if (selectedItems != null && selectedItems.size() > 0) {
                            String toast = "";
                            if (selectedItems.size() > 1) {
                                toast = release.title + " " + SkinStrings.getString("qobuz_added_to") + " " + name;
                                createPlaylistOnline(release.id, name, 1, 0, toast);
                            } else {
                                QobuzBaseItem item = selectedItems.get(0);
                                toast = ((NewReleaseDetailTracks) item).title + " " + SkinStrings.getString("qobuz_added_to") + " " + name;
                                createPlaylistWithTracks(trackIds.toString(), name, 1, 0, toast);
                            }
                        }

                    }
                });

        dialog.addSheetItem(SkinStrings.getString("qobuz_Collaborative"),
                resources.getColor(R.color.color_44a1dc), new ActionSheetDialog.OnSheetItemClickListener() {

                    @Override
                    public void onClick(int which) {
                        if (selectedItems != null && selectedItems.size() > 0) {
                            String toast = "";
                            if (selectedItems.size() > 1) {
                                toast = release.title + " " + SkinStrings.getString("qobuz_added_to") + " " + name;
                                createPlaylistOnline(release.id, name, 0, 1, toast);
                            } else {
                                QobuzBaseItem item = selectedItems.get(0);
                                toast = ((NewReleaseDetailTracks) item).title + " " + SkinStrings.getString("qobuz_added_to") + " " + name;
                                createPlaylistWithTracks(trackIds.toString(), name, 0, 1, toast);
                            }
                        }
                    }
                });

        // Cancelling the privacy choice closes the whole activity, not just the sheet.
        dialog.setOnCancelClickListener(new ActionSheetDialog.OnCancelClickListener() {
            @Override
            public void onCancel() {
                getActivity().finish();
            }
        });
        dialog.show();
    }

    /**
     * On success it shows the toast and closes the activity; on failure it closes the activity
     * without a message. The getActivity() check covers a result that arrives after the fragment
     * has been detached.
     */
    private void createPlaylistOnline(String id, String name, int isPublic, int isCollaborative, final String toast) {
        QobuzApi.createPlaylistFromAlbum(name, "", isPublic, isCollaborative, id, new QobuzApi.QobuzAlbumsListener() {
            @Override
            public void onSuccess(List<QobuzBaseItem> result) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) {
                            return;
                        }

                        WAApplication.instance.showToast(getActivity(), true, toast);
                        getActivity().finish();
                    }
                });
            }

            @Override
            public void onFailure(Throwable error, int code) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) {
                            return;
                        }

                        getActivity().finish();
                    }
                });
            }
        });
    }

    /**
     * Follows the same flow as createPlaylistOnline, but builds the playlist from the
     * comma-separated id list in the first argument instead of from an album id.
     */
    private void createPlaylistWithTracks(String id, String name, int isPublic, int isCollaborative, final String toast) {
        QobuzApi.createPlaylistFromTracks(name, "", isPublic, isCollaborative, id, new QobuzApi.QobuzAlbumsListener() {
            @Override
            public void onSuccess(List<QobuzBaseItem> result) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) {
                            return;
                        }

                        WAApplication.instance.showToast(getActivity(), true, toast);
                        getActivity().finish();
                    }
                });
            }

            @Override
            public void onFailure(Throwable error, int code) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) {
                            return;
                        }

                        getActivity().finish();
                    }
                });
            }
        });
    }

    /**
     * Joins the non-empty track ids with commas; for example, ids "11", empty and "13" give
     * "11,13". With no selection it returns early and keeps the initial empty buffer. Every item
     * must be a NewReleaseDetailTracks, or the cast throws ClassCastException.
     */
    private void buildTrackIds() {
        if (selectedItems == null || selectedItems.size() <= 0) {
            return;
        }

        trackIds = new StringBuffer();
        for (int i = 0; i < selectedItems.size(); i++) {
            QobuzBaseItem item = selectedItems.get(i);
            NewReleaseDetailTracks track = (NewReleaseDetailTracks) item;
            if (StringUtils.isEmpty(track.id)) {
                continue;
            }

            if (trackIds.length() > 0) {
                trackIds.append(",");
            }
            trackIds.append(track.id);
        }
    }

    /**
     * Sends the prebuilt trackIds to the chosen playlist. No request is made when nothing is
     * selected.
     */
    private void addItemsToPlaylist(String playlistId, final String toast) {
        if (selectedItems == null || selectedItems.size() <= 0) {
            return;
        }
        QobuzApi.addTracksToPlaylist(playlistId, trackIds.toString(), new QobuzApi.QobuzAlbumsListener() {
            @Override
            public void onSuccess(List<QobuzBaseItem> result) {
                if (handler == null) {
                    return;
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) {
                            return;
                        }

                        // finish() only schedules the close, so getActivity() still returns the
                        // activity for the toast on the next line.
                        getActivity().finish();
                        WAApplication.instance.showToast(getActivity(), true, toast);
                    }
                });
            }

            @Override
            public void onFailure(Throwable error, int code) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) {
                            return;
                        }

                        getActivity().finish();
                    }
                });
            }
        });
    }

    /**
     * Shows either the custom progress dialog or the app-wide loading dialog, depending on
     * AppConfig.useCustomLoading. Every completion path hides the same indicator through the
     * matching branch.
     */
    private void requestPlaylists() {
        if (AppConfig.useCustomLoading) {
            dialogItem.cxt = getActivity();
            dialogItem.message = SkinStrings.getString("");
            dialogItem.visible = true;
            dialogItem.bNavigationBackClick = true;
            dialogItem.bAutoDefineDialog = true;
            updateProgressDialog(dialogItem);
        } else {
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("qobuz_Please_wait"));
        }
        // The empty view stays hidden while loading and is shown again only on failure.
        emptyView.setVisibility(View.GONE);

        // playlistCallback is a field initialized along with the fragment, so it already exists
        // when initViews reaches this call.
        QobuzApi.getUserPlaylists(true, playlistCallback);
    }

    QobuzApi.QobuzAlbumsListener playlistCallback = new QobuzApi.QobuzAlbumsListener() {
        @Override
        public void onSuccess(List<QobuzBaseItem> result) {
            onPlaylistsLoaded(result);
        }

        @Override
        public void onFailure(Throwable error, int code) {
            // A failure hides the loading indicator and shows the no-results text in place of a
            // list.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (AppConfig.useCustomLoading) {
                        hideProgressDialog();
                    } else {
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    }
                    emptyView.setVisibility(View.VISIBLE);
                }
            });
        }
    };

    /**
     * When the adapter or the handler is missing, it hides the loading indicator and returns.
     * Otherwise the update is posted to handler.
     */
    private void onPlaylistsLoaded(final List<QobuzBaseItem> result) {
        if (adapter == null) {
            if (AppConfig.useCustomLoading) {
                hideProgressDialog();
            } else {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
            return;
        }

        if (handler == null) {
            if (AppConfig.useCustomLoading) {
                hideProgressDialog();
            } else {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // playlists is swapped inside the posted runnable, so item-click lookups see the
                // same list the adapter receives right after.
                playlists = result;

                if (AppConfig.useCustomLoading) {
                    hideProgressDialog();
                } else {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }

                adapter.setItems(result);
                adapter.notifyDataSetChanged();

                // Because the adapter is attached only here, the list stays empty until the first
                // successful load.
                playlistListView.setAdapter(adapter);
            }
        });
    }
}
