/*
 * Maps each color name to a fixed int in a mutable public static field, read through the class
 * name. Down the list the values rise in the names' alphabetical order.
 */
package app.backup;

public abstract class ColorIds
{
	public static int black = 2131099681;
	public static int blue_btn = 2131099682;
	public static int colorAccent = 2131099703;
	public static int colorBackgroundDark = 2131099704;
	public static int colorBackgroundLight = 2131099705;
	public static int colorErrorDark = 2131099706;
	public static int colorErrorLight = 2131099707;
	public static int colorPrimary = 2131099708;
	public static int colorSecondary = 2131099710;
	public static int colorSurfaceDark = 2131099711;
	public static int colorSurfaceLight = 2131099712;
	public static int colorTextPrimaryDark = 2131099713;
	public static int colorTextPrimaryLight = 2131099714;
	public static int colorTextSecondaryDark = 2131099715;
	public static int colorTextSecondaryLight = 2131099716;
	public static int color_editor = 2131099717;
	public static int ic_android_background = 2131099786;
	public static int icon_background = 2131099788;
	public static int red_500 = 2131100269;
	/**
	 * DrawableIds also has a field named transparent, with a different value, so static-importing
	 * both by simple name is ambiguous and will not compile; qualify it with the class.
	 */
	public static int transparent = 2131100290;
	public static int web_page_background = 2131100291;
}
