/*
 * Spotify landing page that shows skinned background and logo images and a text button that
 * launches the Spotify app. When Spotify is not installed, a confirmation dialog offers a
 * download. On confirm, the store page is opened only when isPackageInMarket finds
 * com.android.vending among apps declaring the market category. The store launch is posted through
 * the fragment's Handler after the dialog closes. The container's footer is hidden once the
 * activity is created.
 */
package com.galsaza.view.pagesmsccontent.spotify;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.view.dlg.ActionDialog;
import com.galsaza.view.pagesmsccontent.FragMenuContentCT;
import com.galsaza.view.pagesmsccontent.FragTabBackBase;

import java.util.List;
import java.util.Observer;

public class FragSpotifyOpenIndexPage extends FragTabBackBase  implements Observer {
    /**
     * Resources are taken from the application instance when the fragment is constructed and are
     * used for the dialog's button color.
     */
    private Resources resources = WAApplication.instance.getResources();
    /**
     * A Handler created in the field initializer is tied to the looper of the thread that
     * constructs the fragment.
     */
    Handler handler = new Handler();// 创建handler  
    @Override 
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hides the surrounding menu footer while this page is attached, through a static call on
        // the hosting activity.
        FragMenuContentCT.setFooterHidden(getActivity(), true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            // rootView is inherited from FragTabBackBase; a non-null value means the cached view
            // is returned without rebuilding it.
            rootView = inflater.inflate(R.layout.frag_spotify_open_index_page, null);
            this.initViews();
            this.bindListeners();
            this.applyTheme();
        }
        return rootView;
    }

    @Override
    public void applyTheme() { 
    } 

    @Override
    public void onResume() {
        super.onResume();
    }

    private ImageView backgroundImage;
    private ImageView logoImage;
    private TextView openText;
    @Override
    public void initViews() {
        backgroundImage = (ImageView) rootView.findViewById(R.id.iv_bg);
        logoImage = (ImageView) rootView.findViewById(R.id.iv_logo);
        openText = (TextView) rootView.findViewById(R.id.tv_open);

        // Each skin drawable is applied only when loadSkinDrawable returns one, so the layout's
        // default background stays otherwise.
        Drawable backgroundDrawable = SkinStrings.loadSkinDrawable(WAApplication.instance, 0, "sourcemanage_spotify_008_an");
        if (backgroundDrawable != null) backgroundImage.setBackgroundDrawable(backgroundDrawable);

        Drawable logoDrawable = SkinStrings.loadSkinDrawable(WAApplication.instance, 0, "sourcemanage_spotify_010_an");
        if (logoDrawable != null) logoImage.setBackgroundDrawable(logoDrawable);

        if (openText != null) {
            // The label comes from the setting_Help key; a click runs launchSpotify.
            openText.setText(SkinStrings.getString("setting_Help").toUpperCase());
            Drawable openDrawable = SkinStrings.loadSkinDrawable(WAApplication.instance, 0, "sourcemanage_spotify_009_an");
            if (openDrawable != null) openText.setBackgroundDrawable(openDrawable);
        }
    }

    @Override
    public void bindListeners() {
        if (openText != null) {
            openText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchSpotify();
                }
            });
        }
    }

    private void launchSpotify() {
        PackageManager packageManager = WAApplication.instance.getApplicationContext().getPackageManager();
        Intent intent = new Intent();
        // The empty Intent is replaced by the package manager's result, which is null when Spotify
        // is not installed.
        intent = packageManager.getLaunchIntentForPackage("com.spotify.music");

        if (intent == null) {
            // 提示是否要下载Spotify
            final ActionDialog dialog = new ActionDialog(getActivity()); 
            dialog.setMessage(SkinStrings.getString("spotify_Find_no_Spotify__would_like_to_download_"));
            dialog.setButtonTextColor(resources.getColor(R.color.blue_txt_normal));
            dialog.setListener(new ActionDialog.ActionDialogListener() {
                @Override
                public void onCancel(Dialog customerDialog) {
                    // 取消
                    customerDialog.dismiss();
                }
                
                @Override
                public void onConfirm(Dialog customerDialog) {
                    // 确定 - 跳到应用市场下载
                    customerDialog.dismiss();
                    
                    // The confirm action ends silently unless a market app with package
                    // com.android.vending is found.
                    if (!isPackageInMarket(WAApplication.instance.getBaseContext(), "com.android.vending")) return; 
                    if (handler == null) return;
                    
                    // Posting defers startActivity until after the confirm click finishes and the
                    // dialog has been dismissed.
                    handler.post(new Runnable() { 
                        @Override
                        public void run() {
                            Uri uri = Uri.parse("market://details?id=com.spotify.music");
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            // setPackage limits resolution of the market URI to the store app, and
                            // FLAG_ACTIVITY_NEW_TASK starts it in its own task.
                            intent.setPackage("com.android.vending");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    });
                }
            });

            dialog.show(); 
            return;
        } else {
            startActivity(intent);
        }
    }

    /**
     * 是否安装并开启应用市场
     */
    public boolean isPackageInMarket(Context context, String packageName) {
        // Returns true only if some activity declaring MAIN with category APP_MARKET belongs to
        // packageName. For example, with packageName com.android.vending and a query that returns
        // that store's activity, the loop matches and returns true; an empty or null query result
        // returns false right away.
        if (context == null) return false;

        Intent intent = new Intent();
        intent.setAction("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.APP_MARKET");

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
        if (list == null || list.size() == 0) return false;

        int len = list.size();

        String tag = "";
        for (int i = 0; i < len; i++) {
            try {
                tag = list.get(i).activityInfo.packageName;
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Entries with an empty package name are skipped instead of being compared.
            if (TextUtils.isEmpty(tag)) continue;
            if (tag.equals(packageName)) return true;
        }

        return false;
    }
}
