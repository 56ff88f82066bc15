package com.galsaza.view.pagesmsccontent.qqfm.model;

import org.json.JSONObject;

/**
 * The answer of the QQ FM album list of a category: its entries are {@link AlbumListBean}s.
 */
public class AlbumListResult {
    /** An album: its id, name and cover. */
    public static class AlbumListBean extends QQFMBaseItem {
        private String album_id = "";
        private String album_name = "";
        private String album_cover = "";

        public String getAlbum_id() {
            return album_id;
        }

        public String getAlbum_name() {
            return album_name;
        }

        public String getAlbum_cover() {
            return album_cover;
        }

        @Override
        public void parse(JSONObject obj) {
            album_id = obj.optString("album_id", "");
            album_name = obj.optString("album_name", "");
            album_cover = obj.optString("album_cover", "");
        }
    }
}
