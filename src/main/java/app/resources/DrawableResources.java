/*
 * Maps drawable resource names to integer identifiers, one public static int per name, with no
 * methods and no state beyond the fields. Values rise strictly from the first field to the last
 * and no two fields share a value, so each number matches exactly one name. The numbers come in
 * runs of consecutive values separated by gaps, so the list cannot be walked or indexed by
 * arithmetic.
 */
package app.resources;

/**
 * Abstract with no abstract members, so it cannot be created with new, and the fields are read as
 * DrawableResources.name. None is final, so each is a shared mutable variable rather than a
 * compile-time constant: it cannot be used as a switch case label, and an assignment anywhere
 * changes the value every reader sees.
 */
public abstract class DrawableResources {
    /**
     * First and smallest value, 2131230727; from here the values step by one through 2131230789,
     * sixty-three fields in a row.
     */
    public static int abc_ab_share_pack_mtrl_alpha=2131230727;
    public static int abc_action_bar_item_background_material=2131230728;
    public static int abc_btn_borderless_material=2131230729;
    public static int abc_btn_check_material=2131230730;
    public static int abc_btn_check_material_anim=2131230731;
    /**
     * The numeric suffixes 000 and 015 are only part of the names; these are separate fields with
     * the adjacent values 2131230732 and 2131230733, and no value here is computed from a suffix.
     */
    public static int abc_btn_check_to_on_mtrl_000=2131230732;
    public static int abc_btn_check_to_on_mtrl_015=2131230733;
    public static int abc_btn_colored_material=2131230734;
    public static int abc_btn_default_mtrl_shape=2131230735;
    public static int abc_btn_radio_material=2131230736;
    public static int abc_btn_radio_material_anim=2131230737;
    public static int abc_btn_radio_to_on_mtrl_000=2131230738;
    public static int abc_btn_radio_to_on_mtrl_015=2131230739;
    public static int abc_btn_switch_to_on_mtrl_00001=2131230740;
    public static int abc_btn_switch_to_on_mtrl_00012=2131230741;
    public static int abc_cab_background_internal_bg=2131230742;
    public static int abc_cab_background_top_material=2131230743;
    public static int abc_cab_background_top_mtrl_alpha=2131230744;
    public static int abc_control_background_material=2131230745;
    public static int abc_dialog_material_background=2131230746;
    public static int abc_edit_text_material=2131230747;
    public static int abc_ic_ab_back_material=2131230748;
    public static int abc_ic_arrow_drop_right_black_24dp=2131230749;
    public static int abc_ic_clear_material=2131230750;
    public static int abc_ic_commit_search_api_mtrl_alpha=2131230751;
    public static int abc_ic_go_search_api_material=2131230752;
    public static int abc_ic_menu_copy_mtrl_am_alpha=2131230753;
    public static int abc_ic_menu_cut_mtrl_alpha=2131230754;
    public static int abc_ic_menu_overflow_material=2131230755;
    public static int abc_ic_menu_paste_mtrl_am_alpha=2131230756;
    public static int abc_ic_menu_selectall_mtrl_alpha=2131230757;
    public static int abc_ic_menu_share_mtrl_alpha=2131230758;
    public static int abc_ic_search_api_material=2131230759;
    public static int abc_ic_voice_search_api_material=2131230760;
    public static int abc_item_background_holo_dark=2131230761;
    public static int abc_item_background_holo_light=2131230762;
    public static int abc_list_divider_material=2131230763;
    public static int abc_list_divider_mtrl_alpha=2131230764;
    public static int abc_list_focused_holo=2131230765;
    public static int abc_list_longpressed_holo=2131230766;
    public static int abc_list_pressed_holo_dark=2131230767;
    public static int abc_list_pressed_holo_light=2131230768;
    public static int abc_list_selector_background_transition_holo_dark=2131230769;
    public static int abc_list_selector_background_transition_holo_light=2131230770;
    public static int abc_list_selector_disabled_holo_dark=2131230771;
    public static int abc_list_selector_disabled_holo_light=2131230772;
    public static int abc_list_selector_holo_dark=2131230773;
    public static int abc_list_selector_holo_light=2131230774;
    public static int abc_menu_hardkey_panel_mtrl_mult=2131230775;
    public static int abc_popup_background_mtrl_mult=2131230776;
    public static int abc_ratingbar_indicator_material=2131230777;
    public static int abc_ratingbar_material=2131230778;
    public static int abc_ratingbar_small_material=2131230779;
    public static int abc_scrubber_control_off_mtrl_alpha=2131230780;
    public static int abc_scrubber_control_to_pressed_mtrl_000=2131230781;
    public static int abc_scrubber_control_to_pressed_mtrl_005=2131230782;
    public static int abc_scrubber_primary_mtrl_alpha=2131230783;
    public static int abc_scrubber_track_mtrl_alpha=2131230784;
    public static int abc_seekbar_thumb_material=2131230785;
    public static int abc_seekbar_tick_mark_material=2131230786;
    public static int abc_seekbar_track_material=2131230787;
    public static int abc_spinner_mtrl_am_alpha=2131230788;
    public static int abc_spinner_textfield_background_material=2131230789;
    /**
     * The first run ends here: the previous field holds 2131230789 and this one 2131230792, a jump
     * of three, so stepping by one from the first value would reach numbers that no field here
     * holds.
     */
    public static int abc_switch_thumb_material=2131230792;
    public static int abc_switch_track_mtrl_alpha=2131230793;
    public static int abc_tab_indicator_material=2131230794;
    public static int abc_tab_indicator_mtrl_alpha=2131230795;
    public static int abc_text_cursor_material=2131230796;
    /**
     * Another jump, from 2131230796 to 2131230800, so the difference between two values does not
     * tell how many fields lie between them.
     */
    public static int abc_textfield_activated_mtrl_alpha=2131230800;
    public static int abc_textfield_default_mtrl_alpha=2131230801;
    public static int abc_textfield_search_activated_mtrl_alpha=2131230802;
    public static int abc_textfield_search_default_mtrl_alpha=2131230803;
    public static int abc_textfield_search_material=2131230804;
    public static int abc_vector_test=2131230805;
    /**
     * These two follow 2131230805 after a jump of four and sit next to each other at 2131230809
     * and 2131230810.
     */
    public static int avd_hide_password=2131230809;
    public static int avd_show_password=2131230810;
    /**
     * Four consecutive values, 2131230846 to 2131230849, after a gap of 36 from 2131230810.
     */
    public static int btn_checkbox_checked_mtrl=2131230846;
    public static int btn_checkbox_checked_to_unchecked_mtrl_animation=2131230847;
    public static int btn_checkbox_unchecked_mtrl=2131230848;
    public static int btn_checkbox_unchecked_to_checked_mtrl_animation=2131230849;
    /**
     * Another run of four, 2131230862 to 2131230865, thirteen above the previous field.
     */
    public static int btn_radio_off_mtrl=2131230862;
    public static int btn_radio_off_to_on_mtrl_animation=2131230863;
    public static int btn_radio_on_mtrl=2131230864;
    public static int btn_radio_on_to_off_mtrl_animation=2131230865;
    /**
     * Five consecutive values, 2131230896 to 2131230900, after a gap of 31.
     */
    public static int design_fab_background=2131230896;
    public static int design_ic_visibility=2131230897;
    public static int design_ic_visibility_off=2131230898;
    public static int design_password_eye=2131230899;
    public static int design_snackbar_background=2131230900;
    /**
     * These two stand apart from their neighbours, at 2131230941 and 2131230945, four apart from
     * each other.
     */
    public static int ic_clock_black_24dp=2131230941;
    public static int ic_keyboard_black_24dp=2131230945;
    /**
     * Three consecutive values, 2131230977 to 2131230979, 32 above the previous field.
     */
    public static int ic_m3_chip_check=2131230977;
    public static int ic_m3_chip_checked_circle=2131230978;
    public static int ic_m3_chip_close=2131230979;
    /**
     * Four consecutive values, 2131231018 to 2131231021, after a gap of 39.
     */
    public static int ic_mtrl_checked_circle=2131231018;
    public static int ic_mtrl_chip_checked_black=2131231019;
    public static int ic_mtrl_chip_checked_circle=2131231020;
    public static int ic_mtrl_chip_close_circle=2131231021;
    /**
     * After a gap of 55 from 2131231021, eighteen fields run consecutively from 2131231076 to
     * 2131231093.
     */
    public static int m3_appbar_background=2131231076;
    public static int m3_popupmenu_background_overlay=2131231077;
    public static int m3_radiobutton_ripple=2131231078;
    public static int m3_selection_control_ripple=2131231079;
    public static int m3_tabs_background=2131231080;
    public static int m3_tabs_line_indicator=2131231081;
    public static int m3_tabs_rounded_line_indicator=2131231082;
    public static int m3_tabs_transparent_background=2131231083;
    public static int material_cursor_drawable=2131231084;
    public static int material_ic_calendar_black_24dp=2131231085;
    public static int material_ic_clear_black_24dp=2131231086;
    public static int material_ic_edit_black_24dp=2131231087;
    public static int material_ic_keyboard_arrow_left_black_24dp=2131231088;
    public static int material_ic_keyboard_arrow_next_black_24dp=2131231089;
    public static int material_ic_keyboard_arrow_previous_black_24dp=2131231090;
    public static int material_ic_keyboard_arrow_right_black_24dp=2131231091;
    public static int material_ic_menu_arrow_down_black_24dp=2131231092;
    public static int material_ic_menu_arrow_up_black_24dp=2131231093;
    /**
     * Resumes two above 2131231093, at 2131231095, and runs by one through 2131231105, eleven
     * fields.
     */
    public static int mtrl_dialog_background=2131231095;
    public static int mtrl_dropdown_arrow=2131231096;
    public static int mtrl_ic_arrow_drop_down=2131231097;
    public static int mtrl_ic_arrow_drop_up=2131231098;
    public static int mtrl_ic_cancel=2131231099;
    public static int mtrl_ic_error=2131231100;
    public static int mtrl_navigation_bar_item_background=2131231101;
    public static int mtrl_popupmenu_background=2131231102;
    public static int mtrl_popupmenu_background_overlay=2131231103;
    public static int mtrl_tabs_default_indicator=2131231104;
    public static int navigation_empty_icon=2131231105;
    /**
     * Resumes at 2131231107, two above the previous field, and runs through 2131231114, eight
     * fields.
     */
    public static int notification_action_background=2131231107;
    public static int notification_bg=2131231108;
    public static int notification_bg_low=2131231109;
    public static int notification_bg_low_normal=2131231110;
    public static int notification_bg_low_pressed=2131231111;
    public static int notification_bg_normal=2131231112;
    public static int notification_bg_normal_pressed=2131231113;
    public static int notification_icon_background=2131231114;
    /**
     * Four consecutive values, 2131231116 to 2131231119, after a step of two.
     */
    public static int notification_template_icon_bg=2131231116;
    public static int notification_template_icon_low_bg=2131231117;
    public static int notification_tile_bg=2131231118;
    public static int notify_panel_notification_icon_bg=2131231119;
    /**
     * Stands alone at 2131231147, 28 above the previous field.
     */
    public static int test_custom_background=2131231147;
    /**
     * The last two values, 2131231153 and 2131231154, sit six above 2131231147.
     */
    public static int tooltip_frame_dark=2131231153;
    /**
     * Largest value, 2131231154, still below Integer.MAX_VALUE (2147483647), so every value here
     * is a positive int literal that needs no long type or cast.
     */
    public static int tooltip_frame_light=2131231154;
}
