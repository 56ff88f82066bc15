/*
 * Shows a full-width list of languages from AlexaDeviceResources.getLanguages, pinned to the
 * bottom of the screen, with a cancel row appended as a list footer. The constructor builds the
 * views, wires the click handlers and then fills the adapter, so every view the handlers touch
 * exists before the dialog is shown. Tapping a language row passes its AlexaLanguageItem to the
 * OnLanguageSelectedListener and closes the dialog. Tapping cancel detaches the footer and closes
 * it. In dark theme the tip, the cancel row and every language row are repainted with the same
 * dark fill.
 */
package com.galsaza.view.dlg;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.zalsabex.SkinViews;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.alexa.AlexaLanguageItem;
import com.galsaza.view.pagesmsccontent.amazon.AlexaDeviceResources;

import config.AppConfig;
import config.ThemeColors;

import java.util.List;

public class AlexaLanguageDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private OnLanguageSelectedListener listener;

    private TextView tipText;
    private ListView languageList;
    private LanguageAdapter adapter;
    private TextView cancelText;
    View cancelFooterView;

    public AlexaLanguageDialog(Context context, OnLanguageSelectedListener listener) {
        super(context, R.style.ShareDialog);
        this.context = context;
        initViews();
        setListeners();
        loadLanguages();
        // The listener is stored last, which is harmless because the item click handler reads it
        // only when a row is tapped, and no tap can arrive during construction.
        this.listener = listener;
    }

    private void initViews() {
        View rootView = View.inflate(getContext().getApplicationContext(), R.layout.dlg_alexalanguage, null);

        tipText = rootView.findViewById(R.id.tip);
        languageList = rootView.findViewById(R.id.lan_list);

        SkinViews.setText(tipText, SkinStrings.getString("alexa_Choose_Alexa_Language"), 0);

        setContentView(rootView);

        // The cancel row is inflated separately and kept in cancelFooterView, so loadLanguages can
        // attach it as the list footer and onClick can detach it.
        cancelFooterView = LayoutInflater.from(context).inflate(R.layout.item_alexa_lan_cancel, null);
        cancelText = cancelFooterView.findViewById(R.id.cancel);
        SkinViews.setText(cancelText, SkinStrings.getString("alexa_Cancel"), 0);
        // Dark theme recolors the existing backgrounds of the cancel and tip views in place. The
        // casts expect both layouts to use shape drawables, and a missing background is skipped.
        if (AppConfig.isDarkTheme) {
            GradientDrawable cancelTextBg = (GradientDrawable) cancelText.getBackground();
            if (cancelTextBg != null) {
                cancelTextBg.setColor(Color.parseColor("#2C2C2E"));
            }
            GradientDrawable bg = (GradientDrawable) tipText.getBackground();
            if (bg != null) {
                bg.setColor(Color.parseColor("#2C2C2E"));
            }
        }
        // Stretches the window to the screen width, lets its height follow the content and pins it
        // to the bottom edge, so the list opens as a sheet from below.
        Window window = getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        wl.gravity = Gravity.BOTTOM;
        window.setAttributes(wl);

        if (AppConfig.isDarkTheme) {
            cancelText.setTextColor(ThemeColors.colorActive);
        }
    }

    private void setListeners() {
        cancelText.setOnClickListener(this);
        languageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The footer takes the position after the last language. With three languages, a
                // cancel-row tap arrives as position 3, and 3 <= 3 returns here instead of being
                // treated as a language.
                if (adapter.getCount() <= position) {
                    return;
                }

                Object object = adapter.getItem(position);
                // Only real AlexaLanguageItem rows go on; getItem returns null past the end of the
                // list.
                if (object == null || !(object instanceof AlexaLanguageItem)) {
                    return;
                }
                // Without a listener, the tap is ignored and the dialog stays open.
                if (null != listener) {
                    listener.onLanguageSelected((AlexaLanguageItem) object);
                    AlexaLanguageDialog.this.dismiss();
                }
            }
        });
    }

    private void loadLanguages() {
        List<AlexaLanguageItem> languages = AlexaDeviceResources.getLanguages();
        // The adapter is attached before it has a list; setLanguages then calls
        // notifyDataSetChanged so the list draws the rows.
        adapter = new LanguageAdapter();
        languageList.setAdapter(adapter);
        adapter.setLanguages(languages);
        if (cancelFooterView != null) {
            languageList.addFooterView(cancelFooterView);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.cancel) {
            // The footer is detached and its reference cleared, so a second cancel click finds
            // null and only calls dismiss again.
            if (cancelFooterView != null) {
                languageList.removeFooterView(cancelFooterView);
                cancelFooterView = null;
            }
            dismiss();
        }
    }

    /**
     * Turns the language list into rows and reuses inflated rows through LanguageViewHolder tags.
     * A null list yields zero rows.
     */
    class LanguageAdapter extends BaseAdapter {

        private List<AlexaLanguageItem> languages;

        public void setLanguages(List<AlexaLanguageItem> languages) {
            this.languages = languages;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {

            return languages == null ? 0 : languages.size();
        }

        @Override
        public Object getItem(int pos) {

            if (languages == null)
                return null;
            if (languages.size() <= pos)
                return null;
            return languages.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            // Every row shares id 0; the click handler works by position, not by id.
            return 0L;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            LanguageViewHolder holder;
            View view = convertView;
            // A recycled row already carries its holder as a tag, so findViewById runs only when a
            // row is first inflated.
            if (convertView == null) {
                holder = new LanguageViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout.item_alexa_language1, null);
                holder.languageText = view.findViewById(R.id.txt_lan);
                holder.dividerView = view.findViewById(R.id.vline);
                view.setTag(holder);

            } else {
                holder = (LanguageViewHolder) view.getTag();
            }
            AlexaLanguageItem item = languages.get(pos);
            holder.languageText.setText(item.displayName);
            // Dark theme gives every row the same dark fill and a grey divider. In light theme the
            // last row (index 4 of five, for example) gets the shape_alexalanguage_dlg2 drawable,
            // and all other rows get plain white.
            if (AppConfig.isDarkTheme) {
                holder.languageText.setTextColor(ThemeColors.colorActive);
                holder.languageText.setBackgroundColor(Color.parseColor("#2C2C2E"));

                holder.dividerView.setBackgroundColor(0xFF888888);
            } else if (pos == languages.size() - 1) {
                holder.languageText.setBackground(getLastItemBackground());
            } else {
                holder.languageText.setBackground(getNormalBackground());
            }
            return view;
        }

        private Drawable getNormalBackground() {
            return new ColorDrawable(Color.WHITE);
        }

        private Drawable getLastItemBackground() {
            Drawable drawable = WAApplication.instance.getResources().getDrawable(R.drawable.shape_alexalanguage_dlg2);
            return drawable;
        }
    }

    /**
     * Holds the row views found at inflation, so getView can rebind recycled rows without looking
     * them up again.
     */
    public static class LanguageViewHolder {
        TextView languageText = null;
        TextView dividerView;
    }
}
