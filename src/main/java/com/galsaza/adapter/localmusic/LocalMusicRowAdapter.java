package com.galsaza.adapter.localmusic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsaza.AudioCast.R;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.localmusic.LocalMusicAlbumInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows shared by the lists of the phone's songs: each row shows a cover (vicon), a title and a
 * second line chosen by the list's tab (0 songs: title and artist, 1 artists: artist and song
 * count, 2 albums: album and artist, 3 folders: folder and song count) and a "more" button. A tap
 * on the row and a tap on "more" are handed to the subclass with the position and the list. The
 * title carries the row's position as its tag, so that the cover of a visible row can be found
 * and loaded once scrolling stops.
 */
abstract class LocalMusicRowAdapter extends BaseAdapter {
    protected final Context context;
    protected List<AlbumInfo> data = new ArrayList<AlbumInfo>();
    protected int tab = 0;
    /** True while the list scrolls; covers are then left as the default image. */
    protected boolean busy = false;
    /** In folder mode a folder row shows its folder name at folderLevel and its song count. */
    protected boolean folderMode = false;
    protected int folderLevel = 0;

    LocalMusicRowAdapter(Context context) {
        this.context = context;
    }

    /** Told a tap on the row. */
    protected abstract void onRowClick(int position);

    /** Told a tap on the row's "more" button. */
    protected abstract void onMoreClick(int position);

    /** The cover shown until a row's own art is loaded. */
    protected int defaultImage() {
        return R.drawable.sourcemanage_mymusic_007_an;
    }

    /**
     * The first row whose section letter is section, or -1 when no row has it.
     */
    public int getPositionForSection(int section) {
        for (int i = 0; i < getCount(); i++) {
            String letters = data.get(i).getSortLatters();
            if (letters != null && letters.length() > 0
                    && Character.toUpperCase(letters.charAt(0)) == section) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int position) {
        if (data == null || position < 0 || position >= data.size()) {
            return null;
        }
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_local_music, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.vicon);
            holder.title = (TextView) convertView.findViewById(R.id.vtitle);
            holder.subtitle = (TextView) convertView.findViewById(R.id.vsubtitle);
            holder.more = convertView.findViewById(R.id.vmore);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        AlbumInfo info = data.get(position);
        holder.title.setTag(position);
        if (holder.icon.getDrawable() == null || busy) {
            holder.icon.setImageResource(defaultImage());
        }
        if (folderMode && info instanceof LocalMusicAlbumInfo && ((LocalMusicAlbumInfo) info).isFolder) {
            LocalMusicAlbumInfo folder = (LocalMusicAlbumInfo) info;
            holder.title.setText(folder.currDirArr != null && folder.currDirArr.length > folderLevel
                    ? folder.currDirArr[folderLevel] : folder.folderName);
            holder.subtitle.setText(String.valueOf(folder.songNum));
        } else switch (tab) {
            case 1:
                holder.title.setText(info.artist);
                holder.subtitle.setText(String.valueOf(info.songCount));
                break;
            case 2:
                holder.title.setText(info.album);
                holder.subtitle.setText(info.artist);
                break;
            case 3:
                if (info instanceof LocalMusicAlbumInfo) {
                    holder.title.setText(((LocalMusicAlbumInfo) info).folderName);
                    holder.subtitle.setText(String.valueOf(((LocalMusicAlbumInfo) info).songNum));
                } else {
                    holder.title.setText(info.title);
                    holder.subtitle.setText(info.artist);
                }
                break;
            default:
                holder.title.setText(info.title);
                holder.subtitle.setText(info.artist);
                break;
        }
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRowClick(position);
            }
        });
        holder.more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMoreClick(position);
            }
        });
        return convertView;
    }

    static class ViewHolder {
        ImageView icon;
        TextView title;
        TextView subtitle;
        View more;
    }
}
