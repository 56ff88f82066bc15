/*
 * Lists one announcer's albums page by page, requested by the announcer's id through
 * XmlySearchApi.getAnnouncerAlbums, and opens a tapped album's track list. setAnnouncerInfo must
 * be called before the page is shown; until then the title is empty and no page is requested. A
 * tap builds a new FragTabXmlyNewAlbumListDetails and gives it the tapped album. FragmentSwitcher
 * then adds it in R.id.vfrag.
 */
package com.galsaza.view.pagesmsccontent.ximalaya_new.zhubo;

import android.widget.BaseAdapter;

import com.galsaza.AudioCast.R;
import com.galsaza.action.signing.XmlySearchApi;
import com.galsaza.action.signing.XmlySearchCallback;
import com.galsaza.adapter.xmly.XmlyAlbumAdapter;
import com.galsaza.model.ximalaya_new.XmlyNewAlbumListHotItem;
import com.galsaza.model.ximalaya_new.XmlyNewBaseItem;
import com.galsaza.model.ximalaya_new.XmlyNewZhuboAnnouncersItemInfo;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.ximalaya_new.FragTabXmlyNewPagedList;
import com.galsaza.view.pagesmsccontent.ximalaya_new.fenlei.FragTabXmlyNewAlbumListDetails;

import java.util.List;

/**
 * The albums of one announcer. A click opens the album's tracks.
 */
public class FragTabXmlyNewZhuboDetailInfo extends FragTabXmlyNewPagedList {

    /**
     * Supplies the id for album page requests and the nickname shown as the title.
     */
    private XmlyNewZhuboAnnouncersItemInfo announcer;

    /** Must be called before the page is shown. */
    public void setAnnouncerInfo(XmlyNewZhuboAnnouncersItemInfo info) {
        announcer = info;
    }

    @Override
    protected String getTitle() {
        return announcer == null ? "" : announcer.nickname;
    }

    @Override
    protected boolean requestPage(int page, int count, XmlySearchCallback callback) {
        // False with nothing requested when no announcer was set.
        if (announcer == null) {
            return false;
        }
        XmlySearchApi.getAnnouncerAlbums(announcer.id, page, count, callback);
        return true;
    }

    @Override
    protected BaseAdapter createAdapter(List<XmlyNewBaseItem> items) {
        XmlyAlbumAdapter adapter = new XmlyAlbumAdapter(getActivity());
        adapter.setItems(items);
        adapter.setItemClickListener(new XmlyAlbumAdapter.OnItemClickListener2() {
            @Override
            public void onItemClick(int index, List<XmlyNewBaseItem> list) {
                FragTabXmlyNewAlbumListDetails details = new FragTabXmlyNewAlbumListDetails();
                // The album is set before the page is added, because the details page needs it
                // before it is shown. Each item is cast to the hot-album type that page takes.
                details.setAlbumItem((XmlyNewAlbumListHotItem) list.get(index));
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, details, true);
            }
        });
        return adapter;
    }
}
