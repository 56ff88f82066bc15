/*
 * Shows numbered preset slots in a RecyclerView. Each row gets a badge image chosen by its
 * position. A preset with a title also shows that title, a cover loaded with Glide and a remove
 * button, while an empty slot keeps the default text and shape. Taps on a row and on its remove
 * button go to the OnPresetClickListener with the row position. The listener is read at click
 * time, so it can be set before or after binding.
 */
package com.zentalia.adapter;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zentalia.lpmdpkit.DeviceConstants;
import com.zentalia.lpmdpkit.utils.GsonUtils;
import com.zentalia.lpmdpkit.bean.LPPlayHeader;
import com.zentalia.lpmdpkit.bean.LPPlayMusicList;
import com.zentalia.lpmsrecyclerview.R;
import com.zentalia.lpmsrecyclerview.util.glide.GlideImageLoader;
import com.utils.glide.ImageLoadConfig;

import java.util.List;

/**
 * 预设item适配器类
 */
public class PresetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Fragment fragment;
    private List<LPPlayMusicList> presets;
    /**
     * Badge images indexed by adapter position: position 0 uses lpms_preset_01 and position 12
     * uses lpms_preset_13, the last of the 13 entries.
     */
    private int[] presetIds = new int[]{R.mipmap.lpms_preset_01, R.mipmap.lpms_preset_02, R.mipmap.lpms_preset_03, R.mipmap.lpms_preset_04, R.mipmap.lpms_preset_05, R.mipmap.lpms_preset_06, R.mipmap.lpms_preset_07, R.mipmap.lpms_preset_08, R.mipmap.lpms_preset_09, R.mipmap.lpms_preset_10, R.mipmap.lpms_preset_11, R.mipmap.lpms_preset_12, R.mipmap.lpms_preset_13};
    /**
     * Built once in the constructor and shared by every bind.
     */
    private ImageLoadConfig loadConfig;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder only builds PresetViewHolder.
        bindPresetItem((PresetViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public interface OnPresetClickListener {
        void onPresetSelected(int index);

        void onPresetRemoved(int index);
    }

    public PresetAdapter(Fragment fragment) {
        this.fragment = fragment;
        initLoadConfig();
    }

    private void initLoadConfig() {
        loadConfig = ImageLoadConfig.parseBuilder(GlideImageLoader.defaultConfig).setCrossFade(false).setSkipMemoryCache(true).setPlaceHolderResId(Integer.valueOf(R.mipmap.play_cover)).setErrorResId(Integer.valueOf(R.mipmap.play_cover)).setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE).build();
    }

    @Override
    public int getItemViewType(int position) {
        // The layout id is used as the view type, and createHolder inflates it directly.
        return R.layout.item_lpms_preset;
    }

    public PresetViewHolder createHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        PresetViewHolder holder = new PresetViewHolder(v);
        return holder;
    }

    public void bindPresetItem(PresetViewHolder holder, int position) {
        final LPPlayMusicList pr = presets.get(position);
        Log.e("LPMSPresetAdapter", "onBindViewHolder = " + GsonUtils.toJson3(pr));
        // The title, cover and remove button are reset first because holders are recycled. Without
        // this, an empty slot could keep what a filled preset left when it was bound earlier.
        holder.title.setText("Content is Empty");// It is set by default
        holder.position.setImageResource(presetIds[position]);
        holder.cover.setImageResource(R.drawable.shape_preset_n);
        holder.removeButton.setVisibility(View.GONE);
        if (pr != null) {
            LPPlayHeader header = pr.getHeader();
            if (header == null || TextUtils.isEmpty(header.getHeadTitle())) {
                // Nothing to do
            } else {
                // Only the text before the first DeviceConstants.SEPARATOR is shown, and
                // String.split treats that separator as a regular expression. A title made of "A",
                // the separator and then "B" shows "A".
                holder.title.setText(header.getHeadTitle().split(DeviceConstants.SEPARATOR)[0]);
                // Uri.decode turns percent-escapes in the stored image address back into
                // characters before Glide loads it.
                GlideImageLoader.loadImage(fragment.getContext(),
                        holder.cover,
                        Uri.decode(header.getImageUrl()),
                        loadConfig, null
                );
                // The remove button appears only for a preset whose header has a non-empty title.
                holder.removeButton.setVisibility(View.VISIBLE);
                holder.removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            // Reports the position captured at this bind.
                            listener.onPresetRemoved(position);
                        }
                    }
                });
            }
        }
        // Set on every row, empty slots included, so tapping an empty slot still reports
        // onPresetSelected.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPresetSelected(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return presets == null ? 0 : presets.size();
    }

    /**
     * Read inside the click handlers, so it may be null or replaced at any time.
     */
    private PresetAdapter.OnPresetClickListener listener;

    public void setListener(PresetAdapter.OnPresetClickListener listener) {
        this.listener = listener;
    }

    public static class PresetViewHolder extends RecyclerView.ViewHolder {
        public View root;
        public ImageView cover;
        public ImageView position;
        public ImageView removeButton;
        public TextView title;

        public PresetViewHolder(View view) {
            super(view);
            root = view.findViewById(R.id.item_preset);
            cover = view.findViewById(R.id.item_preset_cover);
            position = view.findViewById(R.id.item_preset_pos);
            removeButton = view.findViewById(R.id.item_preset_remove);
            title = view.findViewById(R.id.item_preset_title);
        }
    }
}
