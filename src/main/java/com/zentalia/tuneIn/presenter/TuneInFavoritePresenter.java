/*
 * Adds a TuneIn item to the user's favourites or removes it, with one GET request per call. Both
 * operations share send, which builds the address from TuneIn's base URL, the command, the item
 * id, a JSON render flag and the access token in use. The page is told to refresh on success and
 * on failure alike, and only if a view was given.
 */
package com.zentalia.tuneIn.presenter;

import android.app.Activity;
import android.net.Uri;

import com.galsaza.action.tune.model.TuneInConfig;
import com.galsaza.utils.IotResponses.HttpClient;
import com.galsaza.utils.IotResponses.ResultCallback;
import com.zentalia.tuneIn.utils.TuneInTextUtil;
import com.zentalia.tuneIn.view.page.browse.PageControl;

/**
 * Adds TuneIn items to the user's favourites and removes them (TuneIn's favorites address, with
 * the token in use); the page is refreshed when TuneIn has answered.
 */
public class TuneInFavoritePresenter {
    private final Activity activity;
    private final PageControl view;

    public TuneInFavoritePresenter(Activity activity, PageControl view) {
        this.activity = activity;
        this.view = view;
    }

    public void addFavorite(String id) {
        send("add", id);
    }

    public void removeFavorite(String id) {
        send("remove", id);
    }

    private void send(String command, String id) {
        // The Uri builder percent-encodes each query value, e.g. c=add&id=s123&render=json&token=…
        // after favorites.ashx; when signed out the token is "".
        String url = Uri.parse(TuneInConfig.baseUrl + "favorites.ashx").buildUpon()
                .appendQueryParameter("c", command)
                .appendQueryParameter("id", id)
                .appendQueryParameter("render", "json")
                .appendQueryParameter("token", TuneInTextUtil.getLoginInfo(activity))
                .build().toString();
        HttpClient.getInstance().get(url, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                // The view may be null, in which case the answer is dropped.
                if (view != null) {
                    view.onPageRefresh();
                }
            }

            @Override
            public void onFailure(Exception e) {
                // Failure also refreshes the page, so it is reloaded whatever TuneIn answered.
                if (view != null) {
                    view.onPageRefresh();
                }
            }
        });
    }
}
