/*
 * Holds integer ids for the views named in each field's Javadoc, as mutable statics read at run
 * time.
 */
package app.res;

/**
 * The six btn_ ids share their suffixes dnd, enable, notification, profile, settings and sync with
 * the btn_ and selector_widget_button_ drawables.
 */
public abstract class ViewIds {

	/** id/main_layout */
	public static int main_layout = 2131296835;

	/** id/btn_sync */
	public static int btn_sync = 2131296491;

	/** id/btn_settings */
	public static int btn_settings = 2131296478;

	/** id/RelativeLayout01 */
	public static int RelativeLayout01 = 2131296264;

	/** id/btn_dnd */
	public static int btn_dnd = 2131296405;

	/** id/btn_enable */
	public static int btn_enable = 2131296411;

	/** id/btn_profile */
	public static int btn_profile = 2131296463;

	/** id/img_icon */
	public static int img_icon = 2131296777;

	/** id/img_history */
	public static int img_history = 2131296776;

	/** id/btn_notification */
	public static int btn_notification = 2131296451;

	/** id/txt_profile */
	public static int txt_profile = 2131297254;

}
