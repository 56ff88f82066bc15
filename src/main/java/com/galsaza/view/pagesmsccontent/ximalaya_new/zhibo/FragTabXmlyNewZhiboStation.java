/*
 * Lists the radio stations of one live-radio category page by page, requested by the category id
 * through XmlySearchApi.getRadios, and plays a tapped station. setZhiboItem must be called before
 * the page is shown; until then the title is empty and no page is requested. A tap converts the
 * station to one AlbumInfo and hands it to PlaybackService as a one-item radio queue starting at
 * index 0.
 */
package com.galsaza.view.pagesmsccontent.ximalaya_new.zhibo;

import android.widget.BaseAdapter;

import com.galsaza.action.signing.XmlySearchApi;
import com.galsaza.action.signing.XmlySearchCallback;
import com.galsaza.adapter.xmly.XmlyRadioStationAdapter;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.ximalaya_new.XmlyNewBaseItem;
import com.galsaza.model.ximalaya_new.XmlyNewZhiboItemInfo;
import com.galsaza.model.ximalaya_new.XmlyNewZhiboStationItemInfo;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.pagesmsccontent.ximalaya_new.FragTabXmlyNewPagedList;

import java.util.ArrayList;
import java.util.List;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

/**
 * The stations of one live-radio category. A click plays that station as a one-item radio queue.
 */
public class FragTabXmlyNewZhiboStation extends FragTabXmlyNewPagedList {

    /**
     * Supplies the category id for page requests and the category name for the title.
     */
    private XmlyNewZhiboItemInfo zhiboItem;

    /** Must be called before the page is shown. */
    public void setZhiboItem(XmlyNewZhiboItemInfo item) {
        zhiboItem = item;
    }

    @Override
    protected String getTitle() {
        return zhiboItem == null ? "" : zhiboItem.radio_category_name;
    }

    @Override
    protected boolean requestPage(int page, int count, XmlySearchCallback callback) {
        // False with nothing requested when no category was set; otherwise the category id goes
        // with the page and count.
        if (zhiboItem == null) {
            return false;
        }
        XmlySearchApi.getRadios(zhiboItem.id, page, count, callback);
        return true;
    }

    @Override
    protected BaseAdapter createAdapter(List<XmlyNewBaseItem> items) {
        XmlyRadioStationAdapter adapter = new XmlyRadioStationAdapter(getActivity());
        adapter.setItems(items);
        adapter.setItemClickListener(new XmlyRadioStationAdapter.OnItemClickListener2() {
            @Override
            public void onItemClick(int index, List<XmlyNewBaseItem> list) {
                // The adapter passes its own list and the tapped index, so the station is taken
                // from that list and cast to the station item type.
                playStation((XmlyNewZhiboStationItemInfo) list.get(index));
            }
        });
        return adapter;
    }

    private void playStation(XmlyNewZhiboStationItemInfo info) {
        AlbumInfo albumInfo = XmlyNewZhiboStationItemInfo.covert2AlbumInfo(info);
        // A station that does not convert is ignored: nothing is queued and onPlayStarted does not
        // run.
        if (albumInfo == null) {
            return;
        }
        List<AlbumInfo> list = new ArrayList<>();
        list.add(albumInfo);
        SourceItemBase source = new SourceItemBase();
        source.Name = info.radio_name;
        source.Source = "Ximalaya";
        source.SearchUrl = "";
        // Named after the station rather than the category, and marked as radio.
        source.isRadio = true;
        // A queue of one, so the start index is 0.
        PlaybackService.play(source, list, 0);
        onPlayStarted();
    }
}
