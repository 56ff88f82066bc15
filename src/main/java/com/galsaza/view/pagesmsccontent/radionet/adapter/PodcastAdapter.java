package com.galsaza.view.pagesmsccontent.radionet.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsaza.AudioCast.R;
import com.galsaza.view.pagesmsccontent.radionet.model.RadioItem;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a radio.net list (stations, podcasts, episodes, categories): logo, title and a
 * second line that depends on the list type, and a play button that tells the
 * {@link ItemActionListener}. A positive maximum shows at most that many rows.
 */
public class PodcastAdapter extends BaseAdapter {
    /** Told that the play button of a row was pressed, with the row and the whole list. */
    public interface ItemActionListener {
        void onItemAction(int position, List<RadioItem> items);
    }

    private final Context context;
    private final int maxCount;
    private List<RadioItem> items = new ArrayList<RadioItem>();
    private ItemActionListener listener;
    /** The result type of a search list: 0 stations, 1 stations by song, 2 podcasts, 3 playlists. */
    private int type = 0;
    /** Set once the user scrolled the list. */
    public boolean userScrolled = false;

    public PodcastAdapter(Context context, int maxCount) {
        this.context = context;
        this.maxCount = maxCount;
    }

    public List<RadioItem> getItems() {
        return items;
    }

    public void setItems(List<RadioItem> items) {
        this.items = items == null ? new ArrayList<RadioItem>() : items;
    }

    public void setItemActionListener(ItemActionListener listener) {
        this.listener = listener;
    }

    public void setType(int type) {
        this.type = type;
    }

    /** The first row whose section letter is the given one, or -1. */
    public int getPositionForLetter(char letter) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getSortLetters().toUpperCase().charAt(0) == letter) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return maxCount > 0 ? Math.min(maxCount, items.size()) : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_radionet_podcast, parent, false);
        }
        ImageView icon = (ImageView) convertView.findViewById(R.id.radionet_item_icon);
        TextView title = (TextView) convertView.findViewById(R.id.radionet_item_title);
        TextView subtitle = (TextView) convertView.findViewById(R.id.radionet_item_subtitle);
        View play = convertView.findViewById(R.id.radionet_item_play);

        RadioItem item = items.get(position);
        title.setText(item.title);
        String second;
        if (type == 1) {
            second = item.streamTitle;
        } else if (type == 2 || item.dataType.contains("podcast") || item.dataType.contains("episode")) {
            second = item.desc;
        } else if (!TextUtils.isEmpty(item.city)) {
            second = item.city + ", " + item.country;
        } else {
            second = item.get_genres_str();
        }
        subtitle.setText(second);
        subtitle.setVisibility(TextUtils.isEmpty(second) ? View.GONE : View.VISIBLE);
        subtitle.setSingleLine(!item.isCustomHeight);

        ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                .setPlaceHolderResId(R.drawable.global_images)
                .setErrorResId(R.drawable.global_images)
                .build();
        GlideMgtUtil.loadStringRes(context, icon, item.albumArtURI, config, null);

        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemAction(position, items);
                }
            }
        });
        return convertView;
    }
}
