package com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.model;

import android.text.TextUtils;

import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A speaker product that setup offers to pick: its label, icon, the firmware project name it
 * reports, and its Alexa picture. The catalog is read once from the asset
 * "easylink_products.json" (an array of {label, iconName, project, alexaImageName}); a build
 * without it has no custom products.
 */
public class EasyLinkProduct {

    private static final String CATALOG = "easylink_products.json";
    private static List<EasyLinkProduct> products;

    public String label;
    public String iconName;
    public String project;
    public String alexaImageName;

    /**
     * The products of this build, in catalog order.
     */
    public static synchronized List<EasyLinkProduct> getProducts() {
        if (products == null) {
            products = readCatalog();
        }
        return new ArrayList<>(products);
    }

    public static boolean hasCustomProducts() {
        return !getProducts().isEmpty();
    }

    /**
     * Whether the speaker maker's smart-link library is part of this build.
     */
    public static boolean isAvailable() {
        try {
            Class.forName("com.androidwiimusdk.library.smartlinkver2.SmartLinkClient");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * The Alexa picture of the product whose project the device reports, or null.
     */
    public static String getAlexaImageName(DeviceItem device) {
        if (device == null || device.project == null) {
            return null;
        }
        for (EasyLinkProduct product : getProducts()) {
            if (!TextUtils.isEmpty(product.project) && device.project.startsWith(product.project)) {
                return product.alexaImageName;
            }
        }
        return null;
    }

    private static List<EasyLinkProduct> readCatalog() {
        List<EasyLinkProduct> list = new ArrayList<>();
        try {
            InputStream in = WAApplication.instance.getAssets().open(CATALOG);
            byte[] data = new byte[in.available()];
            int n = in.read(data);
            in.close();
            JSONArray array = new JSONArray(new String(data, 0, Math.max(n, 0), "UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                EasyLinkProduct product = new EasyLinkProduct();
                product.label = obj.optString("label");
                product.iconName = obj.optString("iconName");
                product.project = obj.optString("project");
                product.alexaImageName = obj.optString("alexaImageName");
                list.add(product);
            }
        } catch (Exception e) {
            // no catalog in this build
        }
        return list;
    }
}
