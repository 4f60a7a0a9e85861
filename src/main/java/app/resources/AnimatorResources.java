/*
 * Gives each animation and motion-spec resource a named integer identifier held in a static field,
 * so callers pass the field instead of a raw number; there are no methods, and the class keeps no
 * state beyond these fields.
 */
package app.resources;

public abstract class AnimatorResources {
    public static int design_appbar_state_list_animator=2130837504;
    public static int design_fab_hide_motion_spec=2130837505;
    public static int design_fab_show_motion_spec=2130837506;
    /**
     * Values rise by one except here, where 2130837506 is followed by 2130837513, so no identifier
     * can be derived from another by adding an offset.
     */
    public static int linear_indeterminate_line1_head_interpolator=2130837513;
    public static int linear_indeterminate_line1_tail_interpolator=2130837514;
    public static int linear_indeterminate_line2_head_interpolator=2130837515;
    public static int linear_indeterminate_line2_tail_interpolator=2130837516;
    public static int m3_btn_elevated_btn_state_list_anim=2130837517;
    public static int m3_btn_state_list_anim=2130837518;
    public static int m3_card_elevated_state_list_anim=2130837519;
    public static int m3_card_state_list_anim=2130837520;
    public static int m3_chip_state_list_anim=2130837521;
    public static int m3_elevated_chip_state_list_anim=2130837522;
    public static int mtrl_btn_state_list_anim=2130837523;
    public static int mtrl_btn_unelevated_state_list_anim=2130837524;
    public static int mtrl_card_state_list_anim=2130837525;
    public static int mtrl_chip_state_list_anim=2130837526;
    public static int mtrl_extended_fab_change_size_collapse_motion_spec=2130837527;
    public static int mtrl_extended_fab_change_size_expand_motion_spec=2130837528;
    public static int mtrl_extended_fab_hide_motion_spec=2130837529;
    public static int mtrl_extended_fab_show_motion_spec=2130837530;
    public static int mtrl_extended_fab_state_list_animator=2130837531;
    public static int mtrl_fab_hide_motion_spec=2130837532;
    public static int mtrl_fab_show_motion_spec=2130837533;
    public static int mtrl_fab_transformation_sheet_collapse_spec=2130837534;
    /**
     * Last and largest value, 2130837535; every value from 2130837513 up to it is consecutive,
     * twenty-three fields in a row.
     */
    public static int mtrl_fab_transformation_sheet_expand_spec=2130837535;
}
