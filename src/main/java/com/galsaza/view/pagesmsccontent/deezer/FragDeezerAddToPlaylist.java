/*
 * Lists the playlists offered for the entry passed to setPlaylist, so a track can be added to one
 * of them or a new playlist created. onResume requests playlist.url with one reused
 * InsertActionCallback. The first item of the response carries the playlist rows for
 * PlaylistAdapter, and the response itself then replaces playlist. A row tap appends "?p=<row id>"
 * to playlist.url and sends it with either CreatePlaylistCallback or AddToPlaylistListCallback.
 * The first opens a naming dialog whose result goes out through AddToPlaylistListCallback, which
 * toasts the server message and pops the back stack. Each callback resends its request up to three
 * times before logging and calling loginDeezer.
 */
package com.galsaza.view.pagesmsccontent.deezer;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pulltorefresh.library.view.PTRListView;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.deezer.DeezerApi;
import com.galsaza.action.log.LogHelper;
import com.galsaza.adapter.base.BaseItemAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.deezer.DeezerEntry;
import com.galsaza.model.deezer.DeezerPlaylistEntry;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.dlg.InputDialog;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

import config.ThemeColors;

import java.net.URLEncoder;
import java.util.List;

public class FragDeezerAddToPlaylist extends FragDeezerBase {
    private DeezerEntry playlist = null;

    /**
     * A null entry is ignored, so the earlier value stays. onResume does nothing while playlist is
     * null.
     */
    public void setPlaylist(DeezerEntry entry) {
        if (entry == null)
            return;

        playlist = entry;
    }

    PlaylistAdapter adapter = null;
    View headerView;
    private TextView titleView;
    private Button backButton;
    private Button moreButton;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_rhapsody_listview, null);
            initViews();
            bindListeners();
            initData();
        }
        return rootView;
    }

    @Override
    public void initViews() {
        headerView = rootView.findViewById(R.id.vheader);
        headerView.setVisibility(View.VISIBLE);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        titleView.setText(SkinStrings.getString(WAApplication.instance, 0, "deezer_Add_to_Playlist").toUpperCase());

        backButton = (Button) rootView.findViewById(R.id.vback);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        // INVISIBLE hides the button but keeps its space in the header.
        moreButton.setVisibility(View.INVISIBLE);

        initPageView(rootView);
        listView = (PTRListView) rootView.findViewById(R.id.vlist);
        listView.getRefreshableView().setDividerHeight(0);
        adapter = new PlaylistAdapter();
        listView.setAdapter(adapter);
    }


    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == backButton) {
                FragmentSwitcher.popBackStack(getActivity());
            } else if (v == moreButton) {
                FragDeezerSearch frag = new FragDeezerSearch();
                addFragment(getActivity(), R.id.vfrag, frag, true);
            }

        }
    };

    @Override
    public void bindListeners() {
        backButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);
        adapter.setOnItemClickListener(new BaseItemAdapter.ItemClickListener<DeezerPlaylistEntry>() {

            @Override
            public void onItemClick(int position, List<DeezerPlaylistEntry> datas) {
                // A null row is skipped; the list itself is assumed non-null.
                DeezerPlaylistEntry entry1 = datas.get(position);
                if (entry1 == null)
                    return;
                // playlist here is the response stored by showItems, so its url is the base of the
                // request.
                addTrackToPlaylist(entry1, playlist);
            }
        });
    }

    private void addTrackToPlaylist(DeezerPlaylistEntry playlist1, DeezerEntry trackList) {
        if (playlist1 == null || trackList == null) {
            return;
        }

        // An id containing "new" stands for the "create new playlist" entry
        if (playlist1.id.toLowerCase().contains("new")) {
            // Both branches build the same url and differ only in which callback handles the
            // reply. For example, base url "u" and id "new" give "u?p=new".
            String url = String.format(trackList.url + "?p=%s", playlist1.id);
            DeezerApi.request(url,
                    new CreatePlaylistCallback(url));
        } else {
            String url = String.format(trackList.url
                            + "?p=%s", playlist1.id);
            DeezerApi.request(url,
                    new AddToPlaylistListCallback(url));
        }
    }

    /**
     * entry is the reply from the create request, and its url becomes the base for the ?name=
     * request.
     */
    private void showCreatePlaylistDialog(final DeezerEntry entry) {
        if (entry == null) {
            return;
        }

        // Callbacks can arrive after the fragment is detached; then no dialog is shown.
        if (getActivity() == null)
            return;

        final InputDialog dialog = new InputDialog(getActivity(), R.style.CustomDialog);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle(SkinStrings.getString(WAApplication.instance, 0, "deezer_Create_New_Playlist"));
        dialog.setHintText(SkinStrings.getString(WAApplication.instance, 0, "deezer_Please_enter_a_name"));
        dialog.setCancelButton(SkinStrings.getString("deezer_Cancel"), ThemeColors.colorPrimary);
        dialog.setConfirmButton(SkinStrings.getString("deezer_Create"), ThemeColors.colorPrimary);
        dialog.setCanceledOnTouchOutside(false);
        // This hides the keyboard on every dismissal, including the back key, not just on the two
        // buttons.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                hideKeyboard(dialog.inputText);
            }
        });
        dialog.setInputDialogListener(new InputDialog.InputDialogListener() {

            @Override
            public void onCancel() {
                hideKeyboard(dialog.inputText);
                dialog.dismiss();
            }

            @Override
            public void onConfirm(String name) {
                hideKeyboard(dialog.inputText);
                dialog.dismiss();

                // The dialog is already closed, so a name made only of spaces ends with a toast
                // and no request.
                if (StringUtils.isEmpty(name.trim())) {
                    Toast.makeText(getActivity(), SkinStrings.getString(WAApplication.instance, 0, "deezer_Name_can_t_be_blank"), Toast.LENGTH_SHORT).show();
                    return;
                }

                // The name is URL-encoded and then trimmed. "My List" becomes "My+List", giving
                // "<entry.url>?name=My+List". A success toasts and pops back like an ordinary add.
                String url = String.format(entry.url
                        + "?name=%s", URLEncoder.encode(name).trim());
                DeezerApi.request(url,
                        new AddToPlaylistListCallback(url));
            }
        });
        dialog.setInputTextWatcher(new InputDialog.InputTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, Button btn_ok) {
                // The confirm button is disabled and grayed only while the input is empty. Input
                // that is only spaces enables it and is rejected in onConfirm.
                if (s.length() <= 0) {
                    btn_ok.setTextColor(WAApplication.instance.getResources().getColor(R.color.gray_light));
                    btn_ok.setEnabled(false);
                } else {
                    btn_ok.setTextColor(WAApplication.instance.getResources().getColor(R.color.blue_txt_normal));
                    btn_ok.setEnabled(true);
                }
            }
        });
        dialog.show();
    }

    protected void hideKeyboard(EditText v) {
        // This needs an attached activity, because getActivity() is dereferenced.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (playlist == null)
            return;

        // The callback is created once and reused on each resume, so its failureCount carries over
        // until a success or giving up resets it.
        if (callback == null) {
            callback = new InsertActionCallback();
        }

        showTimedLoading(SkinStrings.getString(WAApplication.instance, 0, "deezer_Loading____"), true, 15000);
        DeezerEntry entry = DeezerApi.request(
                playlist.url, callback);

        // The value returned right away is shown with flag true, and the callback's later result
        // is shown with flag false.
        showItems(entry, true);
    }

    InsertActionCallback callback = null;

    private void showItems(DeezerEntry entry, boolean flag) {
        // An empty result closes the loading dialog only when it comes from a callback (flag
        // false). An empty immediate result from onResume leaves the dialog up while the callback
        // is still pending. Any non-empty result closes it.
        if (entry == null || (entry.data == null || entry.data.items == null) || entry.data.items.size() == 0) {
            if (!flag)
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            return;
        } else {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
        }

        // Only the first item is read, and its playlists list supplies every row.
        DeezerEntry entry1 = entry.data.items.get(0);
        if (entry1.playlists == null || (entry1.playlists.size() == 0))
            return;

        // The whole response replaces playlist, so later row taps, InsertActionCallback retries
        // and the next onResume use the response's url.
        playlist = entry;
        adapter.setItems(entry1.playlists);
    }

    @Override
    public void initData() {

    }

    class PlaylistAdapter extends BaseItemAdapter {
        private List<DeezerPlaylistEntry> items = null;

        public void setItems(List<DeezerPlaylistEntry> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        /**
         * getItem and getItemId are not used for clicks; getView wires row clicks straight to
         * itemClickListener.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            TextView item = null;
            // The title TextView is stored as the row's tag, so reused rows skip findViewById.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.add_to_playlist_item, null);
                item = (TextView) convertView.findViewById(com.jaltalor.platform.R.id.title);
                convertView.setTag(item);
            } else {
                item = (TextView) convertView.getTag();
            }

            // Only the first row is centered; other rows are centered vertically only. A reused
            // view is reset on every bind.
            if (position == 0) {
                item.setGravity(Gravity.CENTER);
            } else {
                item.setGravity(Gravity.CENTER_VERTICAL);
            }

            item.setText(items.get(position).name);
            item.setTextColor(ThemeColors.colorOverlay);

            // A new listener is set on each bind so it captures this row's position, and it passes
            // the full items list.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(position, items);
                    }
                }
            });
            convertView
                    .setBackgroundResource(R.drawable.select_playing_item_bg);
            return convertView;
        }


    }

    class AddToPlaylistListCallback implements DeezerApi.DeezerCallback<DeezerEntry> {
        private String url = null;
        /**
         * Each row tap or dialog confirm creates a new callback, so the counter starts at zero per
         * request.
         */
        private int failureCount = 0;

        public AddToPlaylistListCallback(String url_) {
            url = url_;
        }

        @Override
        public void onSuccess(DeezerEntry entry) {
            if (entry == null) {
                return;
            }

            failureCount = 0;
            WAApplication.instance.showToast(getActivity(), true, entry.message);
            FragmentSwitcher.popBackStack(getActivity());
        }

        @Override
        public void onFailure(Throwable throwable) {
            failureCount++;
            // Failures 1 to 3 resend the same url, but an empty url stops the retries with no
            // message. The fourth failure logs and calls loginDeezer(null).
            if (failureCount <= 3) {
                if (StringUtils.isEmpty(url)) {
                    return;
                }
                DeezerApi.request(url, this);
            } else {
                LogHelper.log("MUZO-UI", "FragDeezerAddToPlaylist中AddToPlaylistList失败超过3次");
                loginDeezer(null);
            }
        }
    }

    class CreatePlaylistCallback implements DeezerApi.DeezerCallback<DeezerEntry> {
        private String url = null;
        private int failureCount = 0;

        public CreatePlaylistCallback(String url_) {
            url = url_;
        }

        @Override
        public void onSuccess(DeezerEntry entry) {
            if (entry == null) {
                return;
            }

            failureCount = 0;
            // On success the naming dialog opens with the reply entry, and that entry's url is
            // then used for the create request.
            showCreatePlaylistDialog(entry);
        }

        @Override
        public void onFailure(Throwable throwable) {
            failureCount++;
            if (failureCount <= 3) {
                if (StringUtils.isEmpty(url)) {
                    return;
                }
                DeezerApi.request(url, this);
            } else {
                LogHelper.log("MUZO-UI", "FragDeezerAddToPlaylist中createNewPlaylist失败超过3次");
                loginDeezer(null);
            }
        }
    }

    /**
     * This one callback is reused across resumes. Retries read playlist.url at retry time, which
     * showItems may have replaced.
     */
    class InsertActionCallback implements DeezerApi.DeezerCallback<DeezerEntry> {
        private int failureCount = 0;

        @Override
        public void onSuccess(DeezerEntry entry) {
            if (entry == null) {
                return;
            }

            failureCount = 0;
            showItems(entry, false);
        }

        @Override
        public void onFailure(Throwable throwable) {
            failureCount++;
            if (failureCount <= 3) {
                DeezerApi.request(playlist.url, this);
            } else {
                // The counter is reset after giving up, so the shared callback starts fresh on the
                // next resume.
                failureCount = 0;
                LogHelper.log("MUZO-UI", "FragDeezerAddToPlaylist中获取insertAction失败超过3次");
                loginDeezer(null);
            }
        }
    }
}
