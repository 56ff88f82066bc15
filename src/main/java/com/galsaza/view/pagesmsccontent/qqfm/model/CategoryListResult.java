package com.galsaza.view.pagesmsccontent.qqfm.model;

import org.json.JSONObject;

/**
 * The answer of the QQ FM category list: its entries are {@link CategoryListBean}s.
 */
public class CategoryListResult {
    /** A category: its id and name. */
    public static class CategoryListBean extends QQFMBaseItem {
        private String category_id = "";
        private String category_name = "";

        public String getCategory_id() {
            return category_id;
        }

        public String getCategory_name() {
            return category_name;
        }

        @Override
        public void parse(JSONObject obj) {
            category_id = obj.optString("category_id", "");
            category_name = obj.optString("category_name", "");
        }
    }
}
