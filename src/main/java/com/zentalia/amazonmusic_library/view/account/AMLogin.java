/*
 * Signs the user in to Amazon Music through Login with Amazon's authorization code flow in a web
 * view, then opens the speaker's home page. The web view loads the sign-in page. When it is sent
 * to the redirect address, the code in that address is traded for tokens at the token address and
 * the tokens are stored. The profile is then fetched with the new access token to get the email.
 * The frame id and uuid set beforehand are handed to the home page that replaces this one. A
 * failed request forgets the tokens and shows the error through the host.
 */
package com.zentalia.amazonmusic_library.view.account;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zentalia.amazonmusic_library.R;
import com.zentalia.amazonmusic_library.api.AmazonApi;
import com.zentalia.amazonmusic_library.utils.FragmentUtils;
import com.zentalia.amazonmusic_library.utils.GlobalCallbacks;
import com.zentalia.amazonmusic_library.utils.LogUtils;
import com.zentalia.amazonmusic_library.utils.RetrofitHelper;
import com.zentalia.amazonmusic_library.utils.UrlConfig;
import com.zentalia.amazonmusic_library.view.index.PrimeIndex;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * The Amazon Music sign-in page: Login with Amazon in a web view. The code it redirects with is
 * exchanged for tokens, the user's profile is read for the email, and the Amazon Music home of the
 * speaker opens in the frame.
 */
public class AMLogin extends Fragment {
    /**
     * The frame this page sits in. The home page replaces it there and also gets it as its tab
     * index.
     */
    private int frameId;
    /**
     * The speaker's id, given to the home page as its node id.
     */
    private String uuid;
    /**
     * Holds the sign-in request so that onDestroyView can cancel it.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    public void setFrameId(int frameId) {
        this.frameId = frameId;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.frag_prime_login, container, false);
        WebView webView = root.findViewById(R.id.prime_login_wv);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the redirect address is taken over. Any other address returns false, so the
                // web view loads it itself.
                if (!url.startsWith(UrlConfig.getRedirectUri())) {
                    return false;
                }
                // The redirect carries either a code or an error parameter. Returning true keeps
                // the web view from loading the redirect address itself. With no host set, an
                // error is dropped.
                String code = Uri.parse(url).getQueryParameter("code");
                if (code != null) {
                    exchangeCode(code);
                } else if (GlobalCallbacks.instance != null) {
                    GlobalCallbacks.instance.showError(getActivity(), Uri.parse(url).getQueryParameter("error"));
                }
                return true;
            }
        });
        // Each value is URL-encoded, e.g. the space in the scope becomes %20.
        webView.loadUrl(UrlConfig.getSignInUrl() + "?client_id=" + Uri.encode(UrlConfig.clientId)
                + "&scope=" + Uri.encode("profile amazon_music:access")
                + "&response_type=code&redirect_uri=" + Uri.encode(UrlConfig.getRedirectUri()));
        return root;
    }

    private void exchangeCode(String code) {
        // Captured once, so both callbacks use this activity even when they arrive after the
        // fragment is detached and getActivity() would give null.
        final FragmentActivity activity = getActivity();
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        Map<String, String> fields = new HashMap<>();
        fields.put("grant_type", "authorization_code");
        fields.put("code", code);
        fields.put("client_id", UrlConfig.clientId);
        fields.put("client_secret", UrlConfig.clientSecret);
        fields.put("redirect_uri", UrlConfig.getRedirectUri());
        // The token request runs first, and flatMap chains the profile request on its result. Both
        // requests run on the io scheduler, and the callbacks run on the main thread.
        disposables.add(RetrofitHelper.getRetrofit(headers, UrlConfig.getTokenUrl()).create(AmazonApi.class)
                .exchangeAuthCode(fields)
                .flatMap(token -> {
                    // The tokens are stored before the profile request. If the exchange or the
                    // profile request fails, the error branch removes them again.
                    LogUtils.saveTokenBean(activity, token);
                    // This client adds no headers. The access token goes to getProfile as an
                    // argument.
                    return RetrofitHelper.getRetrofit(new HashMap<>(), UrlConfig.getApiUrl()).create(AmazonApi.class)
                            .getProfile(token.getAccess_token());
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    String email = "";
                    // A profile answer that is not a success leaves the email empty. optString
                    // gives an empty string when the JSON has no email key.
                    if (response.isSuccessful() && response.body() != null) {
                        email = new JSONObject(response.body().string()).optString("email");
                    }
                    // The email is stored both as the user name and as the email shown.
                    LogUtils.saveUser(activity, email, email);
                    PrimeIndex index = new PrimeIndex();
                    index.setNodeId(uuid);
                    index.setTabIndex(frameId);
                    // Not put on the back stack, so going back from the home page does not return
                    // to the sign-in page.
                    FragmentUtils.replace(activity, frameId, index, false);
                }, error -> {
                    LogUtils.saveTokenBean(activity, null);
                    if (GlobalCallbacks.instance != null) {
                        GlobalCallbacks.instance.showError(activity, error.getMessage());
                    }
                }));
    }

    @Override
    public void onDestroyView() {
        // clear cancels a request still running, so its callbacks cannot touch a destroyed view.
        // The container stays usable if the view is created again.
        disposables.clear();
        super.onDestroyView();
    }
}
