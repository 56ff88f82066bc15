/*
 * Full-window popup that shows preset slots in a three-column grid and lets the user save the
 * given music list into a slot or clear one. The title embeds the list's header title,
 * HTML-escaped and colored, in a string resource. Loading, saving and removing presets all go
 * through PlaylistContext.callback after the loading dialog is shown, and each is skipped when the
 * callback is null. A saved preset is a copy of the music list renamed to its title plus a
 * timestamp and carrying the chosen slot index.
 */
package com.zentalia.view;

import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zentalia.adapter.PresetAdapter;
import com.zentalia.callback.ListCallback;
import com.zentalia.callback.RequestParams;
import com.zentalia.dialog.LoadingDialog;
import com.zentalia.lpmdpkit.PresetDataBuilder;
import com.zentalia.lpmdpkit.DeviceConstants;
import com.zentalia.lpmdpkit.utils.GsonUtils;
import com.zentalia.lpmdpkit.bean.LPPlayMusicList;
import com.zentalia.lpmsrecyclerview.R;
import com.zentalia.playlist.PlaylistContext;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PresetPopupWindow extends PopupWindow {
    private Fragment fragment;
    private LPPlayMusicList musicList;
    private View contentView;
    private RecyclerView presetRecycler;
    private PresetAdapter adapter;
    private View closeView;
    private TextView titleView;
    private Handler handler = new Handler(Looper.getMainLooper());
    private List<LPPlayMusicList> presets;

    public PresetPopupWindow(Fragment fragment, LPPlayMusicList musicList) {
        super(fragment.getContext());
        this.fragment = fragment;
        this.musicList = musicList;
        contentView = LayoutInflater.from(this.fragment.getContext()).inflate(R.layout.pop_lpms_preset, null);
        setContentView(contentView);
        setBackgroundDrawable(null);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setOutsideTouchable(false);
        setFocusable(true);
        setAnimationStyle(R.style.dlg_favorite_anim_style);
        bindViews();
        bindListeners();
        loadPresets();
    }

    private void bindViews() {
        closeView = contentView.findViewById(R.id.lpms_preset_close);
        titleView = contentView.findViewById(R.id.lpms_preset_name);
        presetRecycler = contentView.findViewById(R.id.lpms_preset_rv);
        adapter = new PresetAdapter(fragment);
        presetRecycler.setLayoutManager(new GridLayoutManager(fragment.getContext(), 3));
        presetRecycler.setAdapter(adapter);

        // 标题转义后再嵌入 HTML
        String title = String.format(
                fragment.getString(R.string.preset_music_for_easy_access),
                "<font color=#50E3C2>" + TextUtils.htmlEncode(String.valueOf(musicList.getHeader().getHeadTitle())) + "</font>"
        );
        // String.valueOf turns a null title into the text null, and htmlEncode makes a title such
        // as A & B show literally instead of being read as markup when Html.fromHtml parses the
        // colored font tag.
        titleView.setText(Html.fromHtml(title));
    }

    private void bindListeners() {
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissDelayed();
            }
        });
        adapter.setListener(new PresetAdapter.OnPresetClickListener() {
            @Override
            public void onPresetSelected(int index) {
                if (PlaylistContext.callback != null) {
                    LoadingDialog.showLoading(fragment.getActivity(), true, 10000L, "Please wait...");
                    // The list is copied by a JSON round trip so that renaming the header and
                    // setting the index below change only the copy.
                    LPPlayMusicList presetMusicList = GsonUtils.fromJson(GsonUtils.toJson3(musicList), LPPlayMusicList.class);
                    // The name comes from buildPresetName, so saves made in different seconds get
                    // different names.
                    presetMusicList.getHeader().setHeadTitle(buildPresetName());
                    presetMusicList.setIndex(index);
                    PlaylistContext.callback.savePreset(PresetDataBuilder.getInstance().buildPresetData(presetMusicList, presets), new ListCallback() {

                    });
                }
            }

            @Override
            public void onPresetRemoved(int index) {
                if (PlaylistContext.callback != null) {
                    LoadingDialog.showLoading(fragment.getActivity(), true, 10000L, "Please wait...");
                    // Removal passes only the slot index; PresetDataBuilder derives the data from
                    // it and the presets field.
                    PlaylistContext.callback.removePreset(PresetDataBuilder.getInstance().deletePresetData(index, presets), new ListCallback() {

                    });
                }
            }
        });
    }

    private void loadPresets() {
        // Runs once from the constructor; with a null callback no loading dialog appears and
        // nothing is requested.
        if (PlaylistContext.callback != null) {
            LoadingDialog.showLoading(fragment.getActivity(), true, 10000L, "Please wait...");
            PlaylistContext.callback.loadPresets(new RequestParams() {

            });
        }
    }

    private void dismissDelayed() {
        // Posted so the popup closes after the click handler returns.
        handler.post(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        });
    }

    private String buildPresetName() {
        // Joins the header title, DeviceConstants.SEPARATOR and the current time as yyyy-MM-dd
        // HH:mm:ss in the default time zone; Locale.ENGLISH keeps the digits ASCII whatever the
        // device language.
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date(System.currentTimeMillis()));
        return musicList.getHeader().getHeadTitle() + DeviceConstants.SEPARATOR + timestamp;
    }
}
