/*
 * Maps each drawable name to a fixed int in a public static field, read by class name. The values
 * are distinct and rise in the names' sorted order, from aa11 first to zz11 last. Because the
 * fields are not final, they are read at run time rather than inlined, cannot be switch case
 * labels, and get plain unsynchronized access.
 */
package app.backup;

/**
 * Names here and in ColorIds overlap, for example transparent, so the class prefix is what tells
 * the two values apart.
 */
public abstract class DrawableIds
{
	/**
	 * aa11 holds the smallest value in the class, 2131230726; nothing here relies on that
	 * position.
	 */
	public static int aa11 = 2131230726;
	public static int ad_bg = 2131230806;
	public static int auto_ham = 2131230807;
	public static int auto_spam = 2131230808;
	/**
	 * bg is a separate field from bg_image and the other bg_ entries, with its own value,
	 * 2131230812.
	 */
	public static int bg = 2131230812;
	/**
	 * The bg_ entries from bg_abstract_navy to bg_yellow_sunflower hold seventeen consecutive
	 * values, 2131230813 to 2131230829, in alphabetical order.
	 */
	public static int bg_abstract_navy = 2131230813;
	public static int bg_blue_galaxy = 2131230814;
	public static int bg_bright_fractal = 2131230815;
	public static int bg_broken_glass_dark = 2131230816;
	public static int bg_broken_glass_light = 2131230817;
	public static int bg_green_fireflys = 2131230818;
	public static int bg_grey_flowers = 2131230819;
	public static int bg_image = 2131230820;
	public static int bg_material_dark = 2131230821;
	public static int bg_material_light = 2131230822;
	public static int bg_mountain_sky = 2131230823;
	public static int bg_pink_ballet = 2131230824;
	public static int bg_red_raindrops = 2131230825;
	public static int bg_silver_cubes = 2131230826;
	public static int bg_striking_colors = 2131230827;
	public static int bg_surreal_wisp = 2131230828;
	public static int bg_yellow_sunflower = 2131230829;
	public static int blue_divider = 2131230830;
	/**
	 * button_divider and button_divider_dark differ by one, 2131230870 and 2131230871. The _dark
	 * variant always follows its base name in this class.
	 */
	public static int button_divider = 2131230870;
	public static int button_divider_dark = 2131230871;
	public static int check = 2131230872;
	public static int dark_bg = 2131230895;
	public static int edt_border = 2131230901;
	/**
	 * step1 to step3 hold consecutive values, 2131230902 to 2131230904, so step N equals step1
	 * plus N minus 1 only while no field is reassigned.
	 */
	public static int gmail_tabs_step1 = 2131230902;
	public static int gmail_tabs_step2 = 2131230903;
	public static int gmail_tabs_step3 = 2131230904;
	public static int grabber = 2131230907;
	/**
	 * ham is distinct from auto_ham, and spam from auto_spam; each of the four has its own value.
	 */
	public static int ham = 2131230908;
	public static int ic_alert = 2131230912;
	public static int ic_android = 2131230913;
	public static int ic_batter_low = 2131230915;
	/**
	 * The ic_big_ entries run from 2131230916 to 2131230934 with a few skipped numbers, so
	 * consecutive fields here do not always differ by one.
	 */
	public static int ic_big_archive = 2131230916;
	public static int ic_big_block = 2131230917;
	public static int ic_big_close = 2131230918;
	public static int ic_big_compose = 2131230919;
	public static int ic_big_delete = 2131230920;
	public static int ic_big_edit = 2131230921;
	public static int ic_big_end_conversation = 2131230922;
	public static int ic_big_forward = 2131230923;
	public static int ic_big_info_details = 2131230924;
	public static int ic_big_mark = 2131230925;
	public static int ic_big_quick_reply = 2131230926;
	public static int ic_big_recent_history = 2131230927;
	public static int ic_big_reply = 2131230928;
	public static int ic_big_star = 2131230930;
	public static int ic_big_stop = 2131230931;
	public static int ic_big_test = 2131230932;
	public static int ic_big_view = 2131230934;
	public static int ic_close = 2131230942;
	public static int ic_cloud = 2131230943;
	public static int ic_contact = 2131230944;
	public static int ic_launcher = 2131230946;
	public static int ic_launcher_small_icon = 2131230952;
	/**
	 * The ic_list_ entries form one contiguous run, 2131230955 to 2131230976, in sorted order.
	 */
	public static int ic_list_3652 = 2131230955;
	public static int ic_list_aim2 = 2131230956;
	public static int ic_list_alert = 2131230957;
	/**
	 * ic_list_alert_disabled is exactly one more than ic_list_alert.
	 */
	public static int ic_list_alert_disabled = 2131230958;
	public static int ic_list_aol2 = 2131230959;
	public static int ic_list_exchange2 = 2131230960;
	public static int ic_list_gmail2 = 2131230961;
	public static int ic_list_hotmail2 = 2131230962;
	public static int ic_list_icloud2 = 2131230963;
	public static int ic_list_liveview = 2131230964;
	public static int ic_list_liveware = 2131230965;
	public static int ic_list_mail = 2131230966;
	public static int ic_list_metawatch = 2131230967;
	public static int ic_list_motoactv = 2131230968;
	public static int ic_list_other2 = 2131230969;
	public static int ic_list_override = 2131230970;
	public static int ic_list_pebble = 2131230971;
	public static int ic_list_silent = 2131230972;
	public static int ic_list_sms = 2131230973;
	public static int ic_list_toq = 2131230974;
	public static int ic_list_wear = 2131230975;
	public static int ic_list_yahoo2 = 2131230976;
	/**
	 * The ic_menu_ entries run from 2131230981 to 2131231016, with gaps after ic_menu_incognito
	 * and ic_menu_sub.
	 */
	public static int ic_menu_add = 2131230981;
	public static int ic_menu_archive = 2131230982;
	public static int ic_menu_block = 2131230983;
	public static int ic_menu_close = 2131230984;
	public static int ic_menu_compose = 2131230985;
	public static int ic_menu_copy = 2131230986;
	public static int ic_menu_delete = 2131230987;
	public static int ic_menu_edit = 2131230988;
	public static int ic_menu_email = 2131230989;
	public static int ic_menu_email_forward = 2131230990;
	public static int ic_menu_email_reply = 2131230991;
	public static int ic_menu_email_reply_all = 2131230992;
	public static int ic_menu_end_conversation = 2131230993;
	public static int ic_menu_forward = 2131230994;
	public static int ic_menu_help = 2131230995;
	public static int ic_menu_history = 2131230996;
	public static int ic_menu_incognito = 2131230997;
	public static int ic_menu_lock = 2131230999;
	public static int ic_menu_mark = 2131231000;
	public static int ic_menu_no_view = 2131231001;
	public static int ic_menu_notifications = 2131231002;
	public static int ic_menu_quick_reply = 2131231003;
	public static int ic_menu_recent_history = 2131231004;
	public static int ic_menu_refresh = 2131231005;
	public static int ic_menu_reorder = 2131231006;
	public static int ic_menu_reply = 2131231007;
	public static int ic_menu_save = 2131231008;
	public static int ic_menu_send = 2131231009;
	public static int ic_menu_settings = 2131231010;
	public static int ic_menu_star = 2131231011;
	public static int ic_menu_stop = 2131231012;
	public static int ic_menu_sub = 2131231013;
	public static int ic_menu_unlock = 2131231015;
	public static int ic_menu_view = 2131231016;
	public static int ic_mic = 2131231017;
	public static int ic_not_3652 = 2131231022;
	/**
	 * Each ic_not_action_ name with a _dark twin sits directly before it, one value apart. For
	 * example, archive is 2131231023 and archive_dark is 2131231024.
	 */
	public static int ic_not_action_archive = 2131231023;
	public static int ic_not_action_archive_dark = 2131231024;
	public static int ic_not_action_delete = 2131231025;
	public static int ic_not_action_delete_dark = 2131231026;
	public static int ic_not_action_delete_message = 2131231027;
	public static int ic_not_action_delete_message_dark = 2131231028;
	/**
	 * ic_not_action_disable and ic_not_action_invisible have no _dark twin.
	 */
	public static int ic_not_action_disable = 2131231029;
	public static int ic_not_action_invisible = 2131231030;
	public static int ic_not_action_mark_as_read = 2131231031;
	public static int ic_not_action_mark_as_read_dark = 2131231032;
	public static int ic_not_action_open = 2131231033;
	public static int ic_not_action_open_dark = 2131231034;
	public static int ic_not_action_quick_reply = 2131231035;
	public static int ic_not_action_quick_reply_dark = 2131231036;
	public static int ic_not_action_reply = 2131231037;
	public static int ic_not_action_reply_dark = 2131231038;
	public static int ic_not_aim2 = 2131231039;
	public static int ic_not_aol2 = 2131231040;
	public static int ic_not_audio = 2131231041;
	public static int ic_not_chat = 2131231043;
	public static int ic_not_exchange2 = 2131231044;
	public static int ic_not_exclamation = 2131231045;
	public static int ic_not_gmail2 = 2131231046;
	public static int ic_not_high_pri = 2131231048;
	public static int ic_not_hotmail2 = 2131231049;
	public static int ic_not_icloud2 = 2131231050;
	public static int ic_not_important = 2131231051;
	public static int ic_not_other2 = 2131231054;
	public static int ic_not_voice_reply = 2131231059;
	public static int ic_not_yahoo2 = 2131231060;
	/**
	 * ic_reorde and ic_menu_reorder are separate fields with different values, 2131231065 and
	 * 2131231006.
	 */
	public static int ic_reorde = 2131231065;
	public static int ic_send = 2131231066;
	public static int ic_type_email = 2131231067;
	public static int ic_type_sms = 2131231068;
	public static int ic_volume = 2131231069;
	/**
	 * The three icn_ entries are consecutive, 2131231070 to 2131231072.
	 */
	public static int icn_18x18_black_white_message_notification = 2131231070;
	public static int icn_18x18_message_notification = 2131231071;
	public static int icn_30x30_message_notification = 2131231072;
	public static int img = 2131231074;
	public static int img_1 = 2131231075;
	public static int menu_more = 2131231094;
	public static int no_image = 2131231106;
	/**
	 * pause, play and play_disabled are consecutive values, 2131231120 to 2131231122.
	 */
	public static int pause = 2131231120;
	public static int play = 2131231121;
	public static int play_disabled = 2131231122;
	public static int popup_bg = 2131231123;
	/**
	 * record, record_vibrate and record_vibrate_pause run 2131231127 to 2131231129.
	 */
	public static int record = 2131231127;
	public static int record_vibrate = 2131231128;
	public static int record_vibrate_pause = 2131231129;
	public static int silent = 2131231141;
	public static int spam = 2131231142;
	public static int stop = 2131231143;
	/**
	 * The three tab_ entries are consecutive, 2131231144 to 2131231146.
	 */
	public static int tab_alerts = 2131231144;
	public static int tab_history = 2131231145;
	public static int tab_settings = 2131231146;
	/**
	 * token_background, token_default and token_selected are consecutive, 2131231150 to
	 * 2131231152.
	 */
	public static int token_background = 2131231150;
	public static int token_default = 2131231151;
	public static int token_selected = 2131231152;
	/**
	 * This transparent, 2131231155, differs from the ColorIds field of the same name, 2131100290.
	 */
	public static int transparent = 2131231155;
	public static int watches = 2131231156;
	public static int wear_stacks = 2131231157;
	public static int widget_bg = 2131231158;
	/**
	 * zz11 holds the largest value in the class, 2131231164.
	 */
	public static int zz11 = 2131231164;
}
