package com.galsaza.adapter.deezer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galsaza.AudioCast.R;
import com.galsaza.adapter.base.BaseItemAdapter;
import com.galsaza.model.deezer.DeezerEntry;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;

import java.util.List;

/**
 * The common part of the Deezer lists and grids: the entries shown (at most maxCount of them when
 * a maximum is set, as in the preview sections), one row per entry with its picture, title and
 * subtitle; a tap on a row is told to the click listener and a tap on its "more" button (or a long
 * press) to the long-click listener, each with the position and the whole list. Without a click
 * listener the row's tap goes to the list's or grid's own item click.
 */
public abstract class DeezerEntryAdapter extends BaseItemAdapter {
    protected final Fragment fragment;
    protected List<DeezerEntry> data;
    protected int maxCount = -1;

    protected DeezerEntryAdapter(Fragment fragment) {
        this.fragment = fragment;
    }

    public void setData(List<DeezerEntry> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public List<DeezerEntry> getData() {
        return data;
    }

    /** Shows at most count entries; a negative count shows all. */
    public void setMaxCount(int count) {
        this.maxCount = count;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int size = data == null ? 0 : data.size();
        return maxCount >= 0 ? Math.min(size, maxCount) : size;
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** The row layout of this adapter. */
    protected abstract int getLayoutId();

    /** The second line of a row. */
    protected String getSubtitle(DeezerEntry entry) {
        return entry.artist == null ? "" : entry.artist.name;
    }

    /** The picture shown until, or instead of, the entry's own. */
    protected int getPlaceholderResId() {
        return R.drawable.defaultrahpsodyartwork_deezer_002;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(getLayoutId(), parent, false);
        }
        DeezerEntry entry = data.get(position);
        ImageView icon = (ImageView) convertView.findViewById(R.id.iv_icon);
        TextView title = (TextView) convertView.findViewById(R.id.title);
        TextView subtitle = (TextView) convertView.findViewById(R.id.subtitle);
        View more = convertView.findViewById(R.id.iv_more);

        title.setText(entry.title != null ? entry.title : entry.name);
        if (subtitle != null) {
            subtitle.setText(getSubtitle(entry));
        }
        loadImage(icon, DeezerEntry.getImageUrl(entry.picture));

        if (itemClickListener != null) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClickListener.onItemClick(position, data);
                }
            });
        }
        View.OnLongClickListener longClick = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (itemLongClickListener == null) {
                    return false;
                }
                itemLongClickListener.onItemLongClick(position, data);
                return true;
            }
        };
        if (itemLongClickListener != null) {
            convertView.setOnLongClickListener(longClick);
        }
        if (more != null) {
            more.setVisibility(itemLongClickListener == null ? View.GONE : View.VISIBLE);
            more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemLongClickListener != null) {
                        itemLongClickListener.onItemLongClick(position, data);
                    }
                }
            });
        }
        return convertView;
    }

    private void loadImage(ImageView view, String url) {
        if (view == null) {
            return;
        }
        if (fragment == null || fragment.getActivity() == null || url.length() == 0) {
            view.setImageResource(getPlaceholderResId());
            return;
        }
        ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                .setAsBitmap(true)
                .setDiskCacheStrategy(ImageLoadConfig.DiskCache.ALL)
                .setPlaceHolderResId(getPlaceholderResId())
                .setErrorResId(getPlaceholderResId())
                .build();
        GlideMgtUtil.loadStringRes(fragment.getActivity(), view, url, config, null);
    }
}
