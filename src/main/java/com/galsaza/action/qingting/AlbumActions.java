package com.galsaza.action.qingting;

import com.galsaza.model.qingting.StationItem;
import com.galsaza.utils.IotResponses.HttpClient;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.utils.IotResponses.ResultCallback;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the live stations of a QingTing category, a page at a time, with the session token.
 */
public class AlbumActions {
    /** Told the offset of the page and its stations, or the failure. */
    public interface AlbumStationsCallback {
        void onSuccess(int offset, List<StationItem> stationList);

        void onError(Throwable th);
    }

    /**
     * A page (1-based) of the stations of album for the speaker at deviceIp; the offset told is
     * that of the page's first station.
     */
    public static void loadAlbumStations(String deviceIp, long albumId, final int pageIndex, final int pageSize,
                                         final AlbumStationsCallback cb) {
        String token = ActionManager.getInstance().getSession().token;
        HttpClient.getInstance().get(QingTingUrls.getAlbumStationsUrl(token, albumId, pageIndex, pageSize),
                new ResultCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        try {
                            JSONObject obj = new JSONObject(((HttpResponse) result).body);
                            JSONArray data = obj.optJSONArray("data");
                            List<StationItem> items = new ArrayList<StationItem>();
                            for (int i = 0; data != null && i < data.length(); i++) {
                                JSONObject o = data.optJSONObject(i);
                                if (o != null) {
                                    StationItem item = new StationItem();
                                    item.parse(o);
                                    items.add(item);
                                }
                            }
                            cb.onSuccess((pageIndex - 1) * pageSize, items);
                        } catch (Exception e) {
                            cb.onError(e);
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        cb.onError(e);
                    }
                });
    }
}
