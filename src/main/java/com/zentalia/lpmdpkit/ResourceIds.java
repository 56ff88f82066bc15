/*
 * Holds fixed integer ids for string resources as public constants in a nested StringResIds class,
 * so code in this kit can refer to them by these names. Each field is a static final int set from
 * a literal, which makes it a compile-time constant that the Java compiler copies into any class
 * reading it; a changed value here reaches callers only after they are recompiled. Nothing in this
 * class computes, checks or groups the values beyond listing them.
 */
package com.zentalia.lpmdpkit;

public final class ResourceIds {
    /**
     * Static nested class, so its constants are reached as ResourceIds.StringResIds.name without
     * any instance of either class.
     */
    public static final class StringResIds {
        public static final int search_menu_title = 2131692800;
        public static final int abc_action_menu_overflow_description = 2131689704;
        public static final int abc_action_bar_home_description = 2131689702;
        public static final int abc_action_bar_up_description = 2131689703;
        public static final int abc_toolbar_collapse_description = 2131689740;
        public static final int abc_search_hint = 2131689732;
        public static final int abc_searchview_description_search = 2131689735;
        public static final int abc_searchview_description_query = 2131689734;
        public static final int abc_searchview_description_clear = 2131689733;
        public static final int abc_searchview_description_submit = 2131689736;
        public static final int abc_searchview_description_voice = 2131689737;
        public static final int abc_shareactionprovider_share_with_application = 2131689739;
        public static final int abc_shareactionprovider_share_with = 2131689738;
        public static final int abc_capital_off = 2131689708;
        public static final int abc_capital_on = 2131689709;
        public static final int abc_font_family_body_1_material = 2131689710;
        public static final int abc_font_family_body_2_material = 2131689711;
        public static final int abc_font_family_button_material = 2131689712;
        public static final int abc_font_family_caption_material = 2131689713;
        public static final int abc_font_family_display_1_material = 2131689714;
        public static final int abc_font_family_display_2_material = 2131689715;
        public static final int abc_font_family_display_3_material = 2131689716;
        public static final int abc_font_family_display_4_material = 2131689717;
        public static final int abc_font_family_headline_material = 2131689718;
        public static final int abc_font_family_menu_material = 2131689719;
        public static final int abc_font_family_subhead_material = 2131689720;
        public static final int abc_font_family_title_material = 2131689721;
        public static final int abc_menu_alt_shortcut_label = 2131689722;
        public static final int abc_menu_ctrl_shortcut_label = 2131689723;
        public static final int abc_menu_delete_shortcut_label = 2131689724;
        public static final int abc_menu_enter_shortcut_label = 2131689725;
        public static final int abc_menu_function_shortcut_label = 2131689726;
        public static final int abc_menu_meta_shortcut_label = 2131689727;
        public static final int abc_menu_shift_shortcut_label = 2131689728;
        public static final int abc_menu_space_shortcut_label = 2131689729;
        public static final int abc_menu_sym_shortcut_label = 2131689730;
        public static final int abc_prepend_shortcut_label = 2131689731;
        public static final int abc_activity_chooser_view_see_all = 2131689706;
        public static final int abc_activitychooserview_choose_application = 2131689707;
        public static final int abc_action_mode_done = 2131689705;
        public static final int status_bar_notification_info_overflow = 2131693113;
        /**
         * The last two entries use a different name prefix from the rest but are held the same
         * way.
         */
        public static final int lpms_algorithm = 2131691572;
        public static final int lpms_transformation = 2131691574;
    }
}
