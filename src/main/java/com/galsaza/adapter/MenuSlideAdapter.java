/*
 * Builds the rows of a slide-out menu from MenuSlideItem entries, choosing a row builder from each
 * item's slideGroup. Content rows serve sources and features, switch-mode rows serve play modes,
 * and separator rows also serve coming-soon items. Content rows highlight the entry at
 * selectedPosition. Switch-mode rows highlight from the current and default modes read from the
 * shared PlayModeState on every bind. Row looks also follow the global flags
 * AppConfig.useBlackMenuStyle and AppConfig.showMenuMoreIcon and the ThemeColors values, and every
 * row tap goes through one OnSlideClickListener. getCount reports 0 until setItems supplies a
 * list.
 */
package com.galsaza.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.MenuSlideItem;
import com.galsaza.model.menuslide.MenuSlideManager;
import com.galsaza.model.playmode.PlayModeState;

import config.AppConfig;
import config.ThemeColors;

import java.util.List;

public class MenuSlideAdapter extends BaseAdapter {
    Context context;
    List<MenuSlideItem> items;
    OnSlideClickListener listener;
    /**
     * -1 matches no position, so no content row is highlighted until setSelectedPosition is
     * called; the value is never checked against the list size.
     */
    int selectedPosition = -1;

    public interface OnSlideClickListener {
        void onSlideClick(int i, MenuSlideItem menuSlideItem);
    }

    /**
     * Caches one inflated row's child views as its tag; fields its layout lacks stay null, and a
     * separator holder has all five null.
     */
    class SlideViewHolder {
        public ImageView icon;
        ImageView moreIcon;
        RelativeLayout layout;
        public ImageView switchIcon;
        public TextView title;

        SlideViewHolder() {
        }
    }

    public MenuSlideAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keeps the list by reference and sends no change notification, so the owner must ask the list
     * widget to refresh.
     */
    public void setItems(List<MenuSlideItem> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return this.items == null ? 0 : this.items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed position, not the MenuSlideItem.
        return Integer.valueOf(position);
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }

    /**
     * One view type per EnumSlideGroup constant, so a recycled row is handed back only to the
     * builder that inflated that layout; getItemViewType's ordinals always fall below this count.
     */
    @Override
    public int getViewTypeCount() {
        return MenuSlideItem.EnumSlideGroup.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        // Empty data, a null item or a null group all fall back to the separator type, so the
        // result stays a valid type index.
        if (this.items == null || this.items.size() == 0) {
            return MenuSlideItem.EnumSlideGroup.TYPE_SEPERATOR_GROUP.ordinal();
        }
        MenuSlideItem item = this.items.get(position);
        if (item == null) {
            return MenuSlideItem.EnumSlideGroup.TYPE_SEPERATOR_GROUP.ordinal();
        }
        if (item.slideGroup == null) {
            return MenuSlideItem.EnumSlideGroup.TYPE_SEPERATOR_GROUP.ordinal();
        }
        return item.slideGroup.ordinal();
    }

    @Override
    public boolean isEnabled(int position) {
        // Separator rows report themselves disabled so the list does not treat them as tappable;
        // every other row keeps the default.
        if (this.items != null && this.items.get(position).slideGroup == MenuSlideItem.EnumSlideGroup.TYPE_SEPERATOR_GROUP) {
            return false;
        }
        return super.isEnabled(position);
    }

    /**
     * The null checks let separator holders, whose views were never looked up, pass through
     * without effect.
     */
    private void bindIconAndTitle(SlideViewHolder holder, MenuSlideItem slideItem) {
        if (holder.icon != null) {
            holder.icon.setImageResource(slideItem.iconID);
        }
        if (holder.title != null) {
            holder.title.setText(slideItem.title);
        }
    }

    /**
     * The handler sits on the row's inner layout and is rebuilt on each bind, so a recycled row
     * reports its current position and item; separator holders have no layout and get no handler.
     */
    private void bindClickListener(final int position, final MenuSlideItem slideItem, SlideViewHolder holder) {
        if (holder != null && holder.layout != null) {
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MenuSlideAdapter.this.listener != null) {
                        MenuSlideAdapter.this.listener.onSlideClick(position, slideItem);
                    }
                }
            });
        }
    }

    private View getContentView(MenuSlideItem slideItem, int position, View convertView, ViewGroup parent) {
        SlideViewHolder holder;
        if (convertView == null) {
            holder = new SlideViewHolder();
            convertView = LayoutInflater.from(this.context).inflate(R.layout.item_menu_slide, null);
            holder.icon = (ImageView) convertView.findViewById(R.id.vicon);
            holder.title = (TextView) convertView.findViewById(R.id.vtitle);
            holder.layout = (RelativeLayout) convertView.findViewById(R.id.vlayout);
            holder.moreIcon = (ImageView) convertView.findViewById(R.id.vmore);
            convertView.setTag(holder);
        } else {
            holder = (SlideViewHolder) convertView.getTag();
        }
        // The default icon and title are bound first so the branches below only override what
        // differs; each branch also resets the background, text color and icon so a recycled row
        // does not keep an old highlight.
        bindClickListener(position, slideItem, holder);
        bindIconAndTitle(holder, slideItem);
        if (this.selectedPosition == position) {
            String type = slideItem.type;
            int iconResource = getIconResource(slideItem);
            // These three types get their selected icon as a plain resource with no black-style
            // tint; all other types take the tinted path in the else branch.
            if (type.equals("spotify") || type.equals("deezer") || type.equals("Prime")) {
                holder.icon.setImageResource(iconResource);
                // The highlight is tinted with the accent color; if tinting returns null, the
                // untinted drawable becomes the background instead.
                Drawable highlight = WAApplication.instance.getResources().getDrawable(R.drawable.icon_menu_choosed);
                Drawable tintedHighlight = SkinStrings.tintDrawable(WAApplication.instance, highlight, ThemeColors.colorAccent);
                if (AppConfig.useBlackMenuStyle) {
                    // -16777216 is the packed ARGB int for opaque black, the same value
                    // Color.parseColor("#000000") gives below.
                    holder.title.setTextColor(-16777216);
                } else {
                    holder.title.setTextColor(this.context.getResources().getColor(R.color.menu_choosed));
                }
                if (tintedHighlight != null) {
                    holder.layout.setBackgroundDrawable(tintedHighlight);
                } else {
                    holder.layout.setBackground(highlight);
                }
            } else {
                Drawable iconDrawable = WAApplication.instance.getResources().getDrawable(iconResource);
                Drawable highlight = WAApplication.instance.getResources().getDrawable(R.drawable.icon_menu_choosed);
                Drawable tintedHighlight = SkinStrings.tintDrawable(WAApplication.instance, highlight, ThemeColors.colorAccent);
                // menu_choosed is set first and is then overwritten with black when the black menu
                // style is on.
                holder.title.setTextColor(this.context.getResources().getColor(R.color.menu_choosed));
                if (AppConfig.useBlackMenuStyle) {
                    if (iconDrawable != null) {
                        Drawable tinted = SkinStrings.tintDrawable(iconDrawable, Color.parseColor("#000000"));
                        if (tinted != null) {
                            holder.icon.setImageDrawable(tinted);
                        }
                    }
                    holder.title.setTextColor(-16777216);
                } else {
                    holder.icon.setImageDrawable(iconDrawable);
                }
                if (tintedHighlight != null) {
                    holder.layout.setBackgroundDrawable(tintedHighlight);
                } else {
                    holder.layout.setBackgroundDrawable(highlight);
                }
            }
        } else {
            String type = slideItem.type;
            int iconResource = getIconResource(slideItem);
            if (type.equals("spotify") || type.equals("deezer") || type.equals("Prime")) {
                // Unselected spotify and deezer swap in their own icons; Prime keeps what
                // getIconResource returned, which is the item's iconID because that method has no
                // Prime case.
                if (type.equals("spotify")) {
                    iconResource = R.drawable.sourcemanage_spotify_012_unselected;
                } else if (type.equals("deezer")) {
                    iconResource = R.drawable.sourcemanage_sourcehome_024_selected;
                }
                // Both unselected paths restore the selector background, undoing a highlight left
                // on a recycled row.
                holder.layout.setBackgroundResource(R.drawable.select_icon_menu_choosed);
                holder.icon.setImageResource(iconResource);
                holder.title.setTextColor(this.context.getResources().getColor(R.color.menu_choosed_none));
            } else {
                Drawable iconDrawable = WAApplication.instance.getResources().getDrawable(iconResource);
                holder.layout.setBackgroundResource(R.drawable.select_icon_menu_choosed);
                holder.title.setTextColor(this.context.getResources().getColor(R.color.menu_choosed_none));
                // In black style the unselected icon is tinted with the secondary theme color; if
                // tinting returns null, the icon stays as bindIconAndTitle set it.
                if (AppConfig.useBlackMenuStyle) {
                    if (iconDrawable != null) {
                        Drawable tinted = SkinStrings.tintDrawable(iconDrawable, ThemeColors.colorSecondary);
                        if (tinted != null) {
                            holder.icon.setImageDrawable(tinted);
                        }
                    }
                } else {
                    holder.icon.setImageDrawable(iconDrawable);
                }
            }
        }
        // Visibility is changed only while the flag is on; with the flag off, the more icon keeps
        // the visibility from its layout.
        if (AppConfig.showMenuMoreIcon && holder.moreIcon != null) {
            if (slideItem.type.equals("add_musice_service")) {
                holder.moreIcon.setVisibility(View.GONE);
            } else {
                holder.moreIcon.setVisibility(View.VISIBLE);
                // The more icon is wrapped and then tinted with a state color list pairing the
                // overlay and secondary theme colors.
                holder.moreIcon.setBackground(SkinStrings.tintDrawable(SkinStrings.wrapDrawable(this.context.getResources().getDrawable(R.drawable.select_icon_menu_local_more)), SkinStrings.createStateColors(ThemeColors.colorOverlay, ThemeColors.colorSecondary)));
            }
        }
        return convertView;
    }

    private View getSwitchModeView(MenuSlideItem slideItem, int position, View convertView, ViewGroup parent) {
        SlideViewHolder holder;
        if (convertView == null) {
            holder = new SlideViewHolder();
            convertView = LayoutInflater.from(this.context).inflate(R.layout.item_menu_slide_switchmode, null);
            holder.icon = (ImageView) convertView.findViewById(R.id.vicon);
            holder.title = (TextView) convertView.findViewById(R.id.vtitle);
            holder.switchIcon = (ImageView) convertView.findViewById(R.id.vswitchmode);
            holder.layout = (RelativeLayout) convertView.findViewById(R.id.vlayout);
            convertView.setTag(holder);
        } else {
            holder = (SlideViewHolder) convertView.getTag();
        }
        bindClickListener(position, slideItem, holder);
        bindIconAndTitle(holder, slideItem);
        // Mode state is read fresh from the MenuSlideManager singleton on each bind, so a mode
        // change shows only after these rows are rebuilt.
        PlayModeState plmState = MenuSlideManager.getInstance().getPlmState();
        int currentPlayMode = plmState.getCurrentMode();
        int defaultMode = plmState.getDefaultMode();
        String type = slideItem.type;
        // Play mode and highlighted icon belonging to this source type
        int plmMode = defaultMode;
        // 0 means no highlighted icon matched; unlisted types keep it, and they and PLM_CLOUD_PLAY
        // also keep the default mode as plmMode.
        int plmRes = 0;
        if (type.equals("plm_line-in")) {
            plmMode = 1;
            plmRes = R.drawable.icon_menu_interf_bp;
        } else if (type.equals("plm_radio")) {
            plmMode = 7;
            plmRes = R.drawable.sourcemanage_sourcehome_radio_selected;
        } else if (type.equals("plm_line-in2")) {
            plmMode = 8;
            plmRes = R.drawable.sourcemanage_sourcehome_linein2_selected;
        } else if (type.equals("plm_bluetooth")) {
            plmMode = 2;
            plmRes = R.drawable.icon_menu_bt_p;
        } else if (type.equals("plm_udisk")) {
            plmMode = 9999;
            plmRes = R.drawable.icon_menu_usb_p;
        } else if (type.equals("plm_tfcard")) {
            plmMode = 9998;
            plmRes = R.drawable.icon_menu_tf_pressed;
        } else if (type.equals("plm_optical")) {
            plmMode = 4;
            plmRes = R.drawable.icon_menu_interf_ap;
        } else if (type.equals("plm_ext_usb")) {
            plmMode = 3;
            plmRes = R.drawable.icon_menu_usb_p;
        } else if (type.equals("plm_rca")) {
            plmMode = 5;
            plmRes = R.drawable.icon_menu_rcaf;
        } else if (type.equals("plm_coaxial")) {
            plmMode = 6;
            plmRes = R.drawable.sourcemanage_sourcehome_037_selected;
        } else if (type.equals("plm_xlr")) {
            plmMode = 9;
            plmRes = R.drawable.sourcemanage_sourcehome_035_selected;
        } else if (type.equals("PLM_HDMI")) {
            plmMode = 10;
            plmRes = R.drawable.sourcemanage_sourcehome_043_selected;
        } else if (type.equals("PLM_CD")) {
            plmMode = 11;
            plmRes = R.drawable.sourcemanage_sourcehome_047_selected;
        } else if (type.equals("PLM_CLOUD_PLAY")) {
            plmRes = R.drawable.sourcemanage_sourcehome_044_default;
        }
        // While the current mode is the default, every row is drawn in the unselected style with
        // its check icon hidden, except PLM_CLOUD_PLAY, which gets the check icon and highlighted
        // look.
        if (currentPlayMode == defaultMode) {
            int m_color_none = WAApplication.instance.getResources().getColor(R.color.transparent);
            int m_color = ThemeColors.colorAccent;
            if (AppConfig.useBlackMenuStyle) {
                Drawable iconDrawable = WAApplication.instance.getResources().getDrawable(slideItem.iconID);
                if (iconDrawable != null) {
                    Drawable tinted = SkinStrings.tintDrawable(iconDrawable, ThemeColors.colorSecondary);
                    if (tinted != null) {
                        holder.icon.setImageDrawable(tinted);
                    }
                }
                holder.title.setTextColor(this.context.getResources().getColor(R.color.menu_choosed_none));
            } else {
                holder.icon.setImageResource(slideItem.iconID);
                holder.title.setTextColor(this.context.getResources().getColor(R.color.menu_choosed_none));
            }
            // A selector background is set in all three branches so a recycled row never keeps the
            // background from its last use.
            convertView.setBackground(SkinStrings.createSelector(WAApplication.instance, "icon_menu_choosed_none", m_color_none, "icon_menu_choosed", m_color));
            // INVISIBLE, unlike GONE, keeps the check icon's space in the layout.
            holder.switchIcon.setVisibility(View.INVISIBLE);
            if (type.equals("PLM_CLOUD_PLAY")) {
                if (AppConfig.useBlackMenuStyle) {
                    Drawable checkedDrawable = WAApplication.instance.getResources().getDrawable(R.drawable.icon_menu_plm_checked);
                    if (checkedDrawable != null) {
                        Drawable wrapped = SkinStrings.wrapDrawable(checkedDrawable);
                        if (wrapped != null) {
                            // The check drawable is wrapped before being tinted black; if wrapping
                            // returns null, the switch icon keeps whatever image it had.
                            holder.switchIcon.setImageDrawable(SkinStrings.tintDrawable(wrapped, -16777216));
                        }
                    }
                    Drawable plmDrawable = WAApplication.instance.getResources().getDrawable(plmRes);
                    if (plmDrawable != null) {
                        Drawable tinted = SkinStrings.tintDrawable(plmDrawable, -16777216);
                        if (tinted != null) {
                            holder.icon.setImageDrawable(tinted);
                        }
                    }
                    holder.title.setTextColor(-16777216);
                    holder.title.setTextColor(-16777216);
                    holder.switchIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.icon.setImageResource(R.drawable.sourcemanage_sourcehome_044_selected);
                    holder.title.setTextColor(this.context.getResources().getColor(R.color.menu_choosed));
                    holder.switchIcon.setVisibility(View.VISIBLE);
                }
            }
        } else if (currentPlayMode == plmMode) {
            // This row's mode is the current one. For example, plm_bluetooth has plmMode 2, so
            // with current mode 2 and a different default this branch shows icon_menu_bt_p,
            // black-tinted in black style, and makes the check icon visible.
            int m_color_none = WAApplication.instance.getResources().getColor(R.color.transparent);
            int m_color = ThemeColors.colorAccent;
            if (AppConfig.useBlackMenuStyle) {
                Drawable checkedDrawable = WAApplication.instance.getResources().getDrawable(R.drawable.icon_menu_plm_checked);
                if (checkedDrawable != null) {
                    Drawable wrapped = SkinStrings.wrapDrawable(checkedDrawable);
                    if (wrapped != null) {
                        holder.switchIcon.setImageDrawable(SkinStrings.tintDrawable(wrapped, -16777216));
                    }
                }
                Drawable plmDrawable = WAApplication.instance.getResources().getDrawable(plmRes);
                if (plmDrawable != null) {
                    Drawable tinted = SkinStrings.tintDrawable(plmDrawable, -16777216);
                    if (tinted != null) {
                        holder.icon.setImageDrawable(tinted);
                    }
                }
                holder.title.setTextColor(-16777216);
                if (type.equals("PLM_CLOUD_PLAY")) {
                    holder.icon.setImageResource(R.drawable.sourcemanage_sourcehome_044_default);
                    holder.title.setTextColor(-16777216);
                    holder.switchIcon.setVisibility(View.VISIBLE);
                }
            } else {
                // Outside black style the highlighted icon comes straight from plmRes.
                holder.icon.setImageResource(plmRes);
                holder.title.setTextColor(this.context.getResources().getColor(R.color.menu_choosed));
            }
            convertView.setBackground(SkinStrings.createSelector(WAApplication.instance, "icon_menu_choosed_none", m_color_none, "icon_menu_choosed", m_color));
            // The check icon is shown for the active row in both styles.
            holder.switchIcon.setVisibility(View.VISIBLE);
        } else {
            // The current mode is neither the default nor this row's mode, so the row is drawn
            // unselected with its check icon hidden.
            int m_color_none = WAApplication.instance.getResources().getColor(R.color.transparent);
            int m_color = ThemeColors.colorAccent;
            if (AppConfig.useBlackMenuStyle) {
                // With no matched icon the lookup is skipped, leaving the untinted icon that
                // bindIconAndTitle set.
                if (plmRes != 0) {
                    Drawable plmDrawable = WAApplication.instance.getResources().getDrawable(plmRes);
                    if (plmDrawable != null) {
                        Drawable tinted = SkinStrings.tintDrawable(plmDrawable, ThemeColors.colorSecondary);
                        if (tinted != null) {
                            holder.icon.setImageDrawable(tinted);
                        }
                    }
                }
                holder.title.setTextColor(this.context.getResources().getColor(R.color.menu_choosed_none));
            } else {
                holder.icon.setImageResource(slideItem.iconID);
                holder.title.setTextColor(this.context.getResources().getColor(R.color.menu_choosed_none));
            }
            convertView.setBackground(SkinStrings.createSelector(WAApplication.instance, "icon_menu_choosed_none", m_color_none, "icon_menu_choosed", m_color));
            holder.switchIcon.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    /**
     * Inflates the separator layout without looking up any child views, so the holder stays empty
     * and bindIconAndTitle does nothing; the row shows only what its layout defines.
     */
    private View getSeparatorView(MenuSlideItem slideItem, int position, View convertView, ViewGroup parent) {
        SlideViewHolder holder;
        if (convertView == null) {
            holder = new SlideViewHolder();
            convertView = LayoutInflater.from(this.context).inflate(R.layout.item_menu_slide_sperator, null);
            convertView.setTag(holder);
        } else {
            holder = (SlideViewHolder) convertView.getTag();
        }
        bindIconAndTitle(holder, slideItem);
        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Dispatches on slideGroup; a null item, or a group not listed below, makes this return
        // null.
        MenuSlideItem item = this.items.get(position);
        if (item == null) {
            return null;
        }
        if (item.slideGroup == MenuSlideItem.EnumSlideGroup.TYPE_CONTENT_GROUP) {
            return getContentView(item, position, convertView, parent);
        }
        if (item.slideGroup == MenuSlideItem.EnumSlideGroup.TYPE_PLM_SWITCHMODE_GROUP) {
            return getSwitchModeView(item, position, convertView, parent);
        }
        if (item.slideGroup == MenuSlideItem.EnumSlideGroup.TYPE_SEPERATOR_GROUP) {
            return getSeparatorView(item, position, convertView, parent);
        }
        // Coming-soon items reuse the separator layout but keep their own view type, so the
        // recycled views they receive were also built here.
        if (item.slideGroup == MenuSlideItem.EnumSlideGroup.TYPE_PLM_COMING_SOON) {
            return getSeparatorView(item, position, convertView, parent);
        }
        return null;
    }

    /**
     * Maps a content item's type to its highlighted drawable and falls back to the item's own
     * iconID for any type not listed. Both selected and unselected content rows use it. type must
     * be non-null because equals is called on it, and matches are exact and case-sensitive, so
     * "tidal" would not match "TiDal".
     */
    private int getIconResource(MenuSlideItem item) {
        String type = item.type;
        if (type.equals("favorite")) {
            return R.drawable.sourcemanage_sourcehome_002_selected;
        }
        if (type.equals("music")) {
            return R.drawable.sourcemanage_sourcehome_003_selected;
        }
        if (type.equals("search")) {
            return R.drawable.sourcemanage_sourcehome_001_selected;
        }
        if (type.equals("douban")) {
            return R.drawable.sourcemanage_sourcehome_007_selected;
        }
        if (type.equals("pandora")) {
            return R.drawable.sourcemanage_sourcehome_005_selected;
        }
        if (type.equals("TuneIn")) {
            return R.drawable.sourcemanage_sourcehome_006_selected;
        }
        if (type.equals("Ximalaya")) {
            return R.drawable.sourcemanage_sourcehome_009_selected;
        }
        if (type.equals("spotify")) {
            return R.drawable.sourcemanage_spotify_012;
        }
        if (type.equals("light_ctrl")) {
            return R.drawable.icon_menu_lightctrl_pressed;
        }
        if (type.equals("IHeartRadio")) {
            return R.drawable.sourcemanage_sourcehome_008_selected;
        }
        if (type.equals("Qingtingfm")) {
            return R.drawable.sourcemanage_sourcehome_011_selected;
        } else if (type.equals("tfcard")) {
            return R.drawable.sourcemanage_home_004_selected;
        } else {
            if (type.equals("downloaded")) {
                return R.drawable.sourcemanage_home_005_selected;
            }
            if (type.equals("QQPlayer")) {
                return R.drawable.sourcemanage_sourcehome_012_selected;
            }
            if (type.equals("TiDal")) {
                return R.drawable.sourcemanage_sourcehome_013_selected;
            }
            if (type.equals("Rhapsody")) {
                return R.drawable.sourcemanage_sourcehome_016_selected;
            } else if (type.equals("Aldi Life Muisk")) {
                return R.drawable.sourcemanage_sourcehome_aldi_selected;
            } else {
                if (type.equals("Amazon")) {
                    return R.drawable.sourcemanage_sourcehome_023_selected;
                }
                if (type.equals("Qobuz")) {
                    return R.drawable.sourcemanage_sourcehome_022_selected;
                }
                if (type.equals("add_musice_service")) {
                    return R.drawable.sourcemanage_sourcehome_017_selected;
                }
                if (type.equals("deezer")) {
                    return R.drawable.sourcemanage_sourcehome_024_selected;
                } else if (type.equals("radiode")) {
                    return R.drawable.sourcemanage_sourcehome_025_selected;
                } else {
                    if (type.equals("baiduvoice")) {
                        return R.drawable.sourcemanage_sourcehome_029_selected;
                    }
                    if (type.equals("duerosskillsstore")) {
                        return R.drawable.sourcemanage_sourcehome_034_selected;
                    }
                    if (type.equals("tencent tvs")) {
                        return R.drawable.sourcemanage_sourcehome_030_selected;
                    }
                    if (type.equals("vTuner")) {
                        return R.drawable.sourcemanage_sourcehome_018_selected;
                    }
                    if (type.equals("BaiduWithXiaodu")) {
                        return R.drawable.sourcemanage_sourcehome_046_selected;
                    }
                    if (type.equals("QQFM")) {
                        return R.drawable.sourcemanage_sourcehome_015_selected;
                    }
                    if (type.equals("Zentalia Radio")) {
                        return R.drawable.sourcemanage_sourcehome_048_selected;
                    }
                    return item.iconID;
                }
            }
        }
    }

    /**
     * Only stores the index; the list must redraw for the highlight to move, and only content rows
     * compare against it.
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    public int getSelectedPosition() {
        return this.selectedPosition;
    }

    /**
     * Stores the one listener read when a row is tapped, so it can be set after rows are already
     * bound.
     */
    public void setOnItemClickListener(OnSlideClickListener listener) {
        this.listener = listener;
    }
}
