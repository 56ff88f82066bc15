/*
 * Shows the play queue as rows of title, an artist-album line and duration, and colours the row
 * that matches the track playing on the current device. A row counts as playing when its title,
 * album and artist equal those in the current device's album info. When several rows match, the
 * 1-based playingPosition picks one. Taps are passed, with the position and the full album list,
 * to OnQueueItemClickListener. setAlbums does not refresh the list by itself.
 */
package com.galsaza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.utils.AppFlavorUtils;
import com.galsaza.utils.ViewUtils;

import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;

import org.jupnp.model.ModelUtil;

public class PlayQueueAdapter extends BaseDeviceAdapter {
    List<AlbumInfo> albums = new ArrayList<AlbumInfo>();
    Context context;

    public PlayQueueAdapter(Context ctx)
    {
        context = ctx;
    }

    /**
     * 1-based index of the playing track; 0, a negative value or any value beyond the list size
     * means no index is applied.
     */
    private int playingPosition = 0;

    public void setPlayingPosition(int pos){
        playingPosition= pos;
    }

    /**
     * Compares trimmed play URIs on both sides and returns the first matching index, so "uri " and
     * "uri" match. When nothing matches it returns 0.
     */
    public int indexOfUri(String uri){
        for(int i=0;i<albums.size();++i){
            AlbumInfo s = albums.get(i);
            if(s.playUri.trim().equals(uri.trim())){
                return i;
            }
        }
        return 0;
    }

    public List<AlbumInfo> getAlbums()
    {
        return albums;
    }

    public void setAlbums(List<AlbumInfo> albumlist)
    {
        this.albums = albumlist;
    }

    @Override
    public int getCount() {
        return albums == null ? 0 : albums.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }


    @Override
    public long getItemId(int position) {
        return position;
    }


    class PlayQueueViewHolder
    {
        TextView songNameText;
        TextView singerNameText;
        TextView durationText;
        View rootView;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        PlayQueueViewHolder holder;
        if(convertView == null)
        {
            holder = new PlayQueueViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.item_current_playing_queue, null);
            holder.songNameText = (TextView)convertView.findViewById(R.id.vsong_name);
            holder.singerNameText = (TextView)convertView.findViewById(R.id.vsinger_name);
            holder.durationText = (TextView)convertView.findViewById(R.id.vduration);
            ViewUtils.applyStyle((ViewGroup)convertView);
            holder.rootView = convertView;
            convertView.setTag(holder);
        }
        else
        {
            holder = (PlayQueueViewHolder)convertView.getTag();
        }


        AlbumInfo info = albums.get(position);
        holder.songNameText.setText(info.title);
        String artist =info.artist;
        // The artist "tunein", in any case, is replaced by a localized label only when the build
        // flavor asks for it.
        if(artist.equalsIgnoreCase("tunein") && AppFlavorUtils.isTuneInLocalized()) {
            artist = SkinStrings.getString("content_TuneIn");
        }
        holder.singerNameText.setText(artist + "-" + info.album);
        holder.singerNameText.setTextColor(ThemeColors.colorSecondary);
        holder.durationText.setTextColor(ThemeColors.colorSecondary);
        // Durations are in milliseconds, and 0 and 1 show nothing. Other values are cut to whole
        // seconds before formatting, so 215000 becomes 215 and shows as 3 minutes 35 seconds.
        if(info.duration == 0 || info.duration == 1)
            holder.durationText.setText("");
        else
            holder.durationText.setText(ModelUtil.toTimeString(info.duration/1000));

        if(WAApplication.instance.currentDevice != null)
        {
            DeviceInfoExt devext = WAApplication.instance.currentDevice.devInfoExt;

            int currentColor = ThemeColors.colorPrimary;

            if(devext.albumInfo.title.equals(info.title) &&
                    devext.albumInfo.album.equals(info.album) &&
                    devext.albumInfo.artist.equals(info.artist))
            {
                // When playingPosition is outside 1..size, every matching row is coloured.
                // Otherwise only row playingPosition-1 is, so playingPosition 3 colours row 2 even
                // if other rows hold the same song.
                if(playingPosition <= 0 || playingPosition > albums.size())
                    holder.songNameText.setTextColor(currentColor);
                else
                {
                    if(position == playingPosition - 1)
                        holder.songNameText.setTextColor(currentColor);
                    else
                        holder.songNameText.setTextColor(ThemeColors.colorOverlay);
                }
            }
            else
                holder.songNameText.setTextColor(ThemeColors.colorOverlay);
        }
        else
            holder.songNameText.setTextColor(ThemeColors.colorOverlay);

        holder.rootView.setBackgroundColor(ThemeColors.colorContentBg);
        // Set again on every bind because rows are recycled, so the click reports this row's
        // current position.
        holder.rootView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null)
                    itemClickListener.onItemClick(position, getAlbums());
            }
        });
        return convertView;
    }

    OnQueueItemClickListener  itemClickListener;
    public void setItemClickListener(OnQueueItemClickListener listener)
    {
        itemClickListener = listener;
    }

    public interface OnQueueItemClickListener
    {
        public void onItemClick(int position, List<AlbumInfo> albums);
    }
}
