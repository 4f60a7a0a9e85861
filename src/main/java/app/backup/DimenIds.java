/*
 * Maps each dimension name to a fixed int in a public static field. The abstract modifier stops
 * direct instantiation, so callers read the fields through the class name. Because the fields are
 * not final, javac does not inline them: every read fetches the current value, and one assignment
 * anywhere changes what all readers see.
 */
package app.backup;

public abstract class DimenIds
{
	public static int activity_horizontal_margin = 2131165266;
	public static int client_height = 2131165274;
	public static int client_min_width = 2131165275;
	public static int corner_medium = 2131165284;
	public static int dialog_ad_height = 2131165335;
	public static int dialog_command_margin_top = 2131165336;
	public static int dialog_content_margin_top = 2131165337;
	public static int dialog_icon_column_width = 2131165338;
	public static int dialog_icon_height = 2131165339;
	public static int dialog_info_btn_okay_minHeight = 2131165343;
	public static int dialog_info_btn_okay_minWidth = 2131165344;
	public static int dialog_info_minHeight = 2131165346;
	public static int dialog_info_minWidth = 2131165347;
	public static int dialog_min_width = 2131165351;
	/**
	 * The five font_size values follow the alphabetical order of their suffixes, lg, md, sm, xl,
	 * xs, not the size those suffixes suggest. Comparing two of these ints says nothing about
	 * which size is larger.
	 */
	public static int font_size_lg = 2131165358;
	public static int font_size_md = 2131165359;
	public static int font_size_sm = 2131165360;
	public static int font_size_xl = 2131165361;
	public static int font_size_xs = 2131165362;
	public static int list_big_space = 2131165380;
	public static int list_space = 2131165381;
	public static int mini_ad_height = 2131165575;
	public static int mini_ad_img = 2131165576;
	public static int mini_ad_txt_primary = 2131165577;
	/**
	 * The padding values also rise alphabetically: padding_extra_large is the smallest number and
	 * padding_tiny the largest. Never rank these fields by their int values.
	 */
	public static int padding_extra_large = 2131165788;
	public static int padding_large = 2131165789;
	public static int padding_medium = 2131165790;
	public static int padding_micro = 2131165791;
	public static int padding_small = 2131165792;
	public static int padding_tiny = 2131165793;
	public static int popup_min_width = 2131165794;
	public static int popup_pager_height = 2131165795;
	public static int popup_rounded_corners = 2131165796;
	public static int profile_min_width = 2131165802;
	public static int row_min_height = 2131165803;
	/**
	 * spacing_lg through spacing_xxs likewise run alphabetically, so spacing_xxl sits between
	 * spacing_xs and spacing_xxs in value.
	 */
	public static int spacing_lg = 2131165818;
	public static int spacing_md = 2131165819;
	public static int spacing_sm = 2131165820;
	public static int spacing_xl = 2131165821;
	public static int spacing_xs = 2131165822;
	public static int spacing_xxl = 2131165823;
	public static int spacing_xxs = 2131165824;
	public static int text_large = 2131165842;
	public static int text_medium = 2131165843;
	public static int time_list_height = 2131165845;
	public static int upgrade_ad_size = 2131165854;
}
