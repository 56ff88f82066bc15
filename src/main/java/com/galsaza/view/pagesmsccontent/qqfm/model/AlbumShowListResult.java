package com.galsaza.view.pagesmsccontent.qqfm.model;

import org.json.JSONObject;

/**
 * The answer of the QQ FM show list of an album: its entries are {@link ShowListBean}s.
 */
public class AlbumShowListResult {
    /** The stream addresses of a show. */
    public static class PlayUrlBean {
        private String medium = "";

        public String getMedium() {
            return medium;
        }
    }

    /** A show (an episode): its name and stream addresses (null when it has none). */
    public static class ShowListBean extends QQFMBaseItem {
        private String show_name = "";
        private PlayUrlBean play_url;

        public String getShow_name() {
            return show_name;
        }

        public PlayUrlBean getPlay_url() {
            return play_url;
        }

        @Override
        public void parse(JSONObject obj) {
            show_name = obj.optString("show_name", "");
            JSONObject urls = obj.optJSONObject("play_url");
            if (urls != null) {
                play_url = new PlayUrlBean();
                play_url.medium = urls.optString("medium", "");
            }
        }
    }
}
