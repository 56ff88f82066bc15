package com.galsaza.adapter.rhapsody;

import androidx.fragment.app.Fragment;

import com.galsaza.model.rhapsody.RhapsodyStation;

import java.util.List;

/**
 * Napster stations: picture and name, with an options button that hands the tapped position and
 * the list to the listener. In member mode (the user's own stations) the rows also say they are
 * the user's; in AldiLife mode the service's name differs, which the rows do not show.
 */
public class StationAdapter extends RhapsodyItemAdapter<RhapsodyStation> {

    /** Told that a row's options button was tapped. */
    public interface OnMoreClickListener {
        void onMoreClick(int position, List<RhapsodyStation> stations);
    }

    private OnMoreClickListener moreClickListener;
    private boolean rhapsodyMode = true;
    private boolean memberMode = false;

    public StationAdapter(Fragment fragment) {
        showSubtitle = false;
    }

    public void setStations(List<RhapsodyStation> stations) {
        replaceItems(stations);
    }

    public void setOnMoreClickListener(OnMoreClickListener listener) {
        this.moreClickListener = listener;
        notifyDataSetChanged();
    }

    public void setRhapsodyMode(boolean rhapsodyMode) {
        this.rhapsodyMode = rhapsodyMode;
    }

    public void setMemberMode(boolean memberMode) {
        this.memberMode = memberMode;
    }

    @Override
    protected String titleOf(RhapsodyStation station) {
        return station.name;
    }

    @Override
    protected String subtitleOf(RhapsodyStation station) {
        return "";
    }

    @Override
    protected String imageOf(RhapsodyStation station) {
        return station.image == null || station.image.imageUrl.isEmpty() ? null : station.image.imageUrl;
    }

    @Override
    protected boolean hasMore() {
        return moreClickListener != null;
    }

    @Override
    protected void onMore(int position) {
        moreClickListener.onMoreClick(position, items);
    }
}
