/*
 * Holds integer ids for drawable resources, one public static int per drawable named in its
 * Javadoc. The fields are static but not final, so they are not compile-time constants. Each read
 * therefore fetches the current value at run time instead of being copied into the caller, and an
 * assignment to any field is seen by every later reader. The names fall into families: dark and
 * light button images with disabled forms, widget button selectors, colour variants of the
 * launcher icon, and notification icons. Within each family, a name earlier in alphabetical order
 * has the smaller value, as btn_dnd_dark 2131230850 then btn_dnd_dark_disabled 2131230851.
 */
package app.res;

/**
 * Abstract with only static members, so it is never instantiated and values are read through the
 * class name. Each value appears once here, so no two names map to the same id. The values leave
 * gaps, such as 2131230869 for btn_sync_light followed by 2131230946 for ic_launcher.
 */
public abstract class Drawables {

	/** drawable/ic_launcher */
	public static int ic_launcher = 2131230946;

	/** drawable/ic_not_red */
	public static int ic_not_red = 2131231057;

	/** drawable/selector_widget_button_profile */
	public static int selector_widget_button_profile = 2131231137;

	/** drawable/wear_stacks */
	public static int wear_stacks = 2131231157;

	/** drawable/btn_sync_dark */
	public static int btn_sync_dark = 2131230868;

	/** drawable/ic_not_chat */
	public static int ic_not_chat = 2131231043;

	/** drawable/ic_not_orange */
	public static int ic_not_orange = 2131231053;

	/** drawable/btn_settings_light */
	public static int btn_settings_light = 2131230867;

	/** drawable/btn_sync_light */
	public static int btn_sync_light = 2131230869;

	/** drawable/selector_widget_button_enable */
	public static int selector_widget_button_enable = 2131231134;

	/** drawable/selector_widget_button_enable_disabled */
	public static int selector_widget_button_enable_disabled = 2131231135;

	/** drawable/btn_notification_dark */
	public static int btn_notification_dark = 2131230858;

	/** drawable/ic_not_gmail2 */
	public static int ic_not_gmail2 = 2131231046;

	/** drawable/btn_dnd_light_disabled */
	public static int btn_dnd_light_disabled = 2131230853;

	/** drawable/btn_enable_dark */
	public static int btn_enable_dark = 2131230854;

	/** drawable/ic_not_important */
	public static int ic_not_important = 2131231051;

	/** drawable/ic_not_exchange2 */
	public static int ic_not_exchange2 = 2131231044;

	/** drawable/btn_notification_light */
	public static int btn_notification_light = 2131230859;

	/** drawable/ic_launcher_purple */
	public static int ic_launcher_purple = 2131230951;

	/** drawable/ic_not_action_mark_as_read */
	public static int ic_not_action_mark_as_read = 2131231031;

	/** drawable/ic_not_icloud2 */
	public static int ic_not_icloud2 = 2131231050;

	/** drawable/ic_not_green */
	public static int ic_not_green = 2131231047;

	/** drawable/ic_not_aim2 */
	public static int ic_not_aim2 = 2131231039;

	/** drawable/ic_not_aol2 */
	public static int ic_not_aol2 = 2131231040;

	/** drawable/btn_dnd_dark */
	public static int btn_dnd_dark = 2131230850;

	/** drawable/btn_enable_dark_disabled */
	public static int btn_enable_dark_disabled = 2131230855;

	/** drawable/ic_not_action_delete_message */
	public static int ic_not_action_delete_message = 2131231027;

	/** drawable/btn_dnd_light */
	public static int btn_dnd_light = 2131230852;

	/** drawable/ic_not_other2 */
	public static int ic_not_other2 = 2131231054;

	/** drawable/icon_history */
	public static int icon_history = 2131231073;

	/** drawable/btn_settings_dark */
	public static int btn_settings_dark = 2131230866;

	/** drawable/selector_widget_button_settings */
	public static int selector_widget_button_settings = 2131231138;

	/** drawable/selector_widget_button_notification */
	public static int selector_widget_button_notification = 2131231136;

	/** drawable/ic_not_hotmail2 */
	public static int ic_not_hotmail2 = 2131231049;

	/** drawable/ic_not_mail */
	public static int ic_not_mail = 2131231052;

	/** drawable/selector_widget_button_dnd */
	public static int selector_widget_button_dnd = 2131231132;

	/** drawable/widget_bg */
	public static int widget_bg = 2131231158;

	/** drawable/btn_profile_dark */
	public static int btn_profile_dark = 2131230860;

	/** drawable/ic_not_teal */
	public static int ic_not_teal = 2131231058;

	/** drawable/ic_not_action_archive */
	public static int ic_not_action_archive = 2131231023;

	/** drawable/ic_not_action_quick_reply */
	public static int ic_not_action_quick_reply = 2131231035;

	/** drawable/btn_enable_light_disabled */
	public static int btn_enable_light_disabled = 2131230857;

	/** drawable/btn_profile_light */
	public static int btn_profile_light = 2131230861;

	/** drawable/ic_not_3652 */
	public static int ic_not_3652 = 2131231022;

	/** drawable/ic_not_voice_reply */
	public static int ic_not_voice_reply = 2131231059;

	/** drawable/ic_launcher_blue */
	public static int ic_launcher_blue = 2131230947;

	/** drawable/ic_not_action_open */
	public static int ic_not_action_open = 2131231033;

	/** drawable/ic_not_exclamation */
	public static int ic_not_exclamation = 2131231045;

	/** drawable/ic_not_audio */
	public static int ic_not_audio = 2131231041;

	/** drawable/widget_preview */
	public static int widget_preview = 2131231160;

	/** drawable/ic_launcher_green */
	public static int ic_launcher_green = 2131230948;

	/** drawable/ic_launcher_orange */
	public static int ic_launcher_orange = 2131230949;

	/** drawable/ic_not_blue */
	public static int ic_not_blue = 2131231042;

	/** drawable/ic_not_action_reply */
	public static int ic_not_action_reply = 2131231037;

	/** drawable/btn_dnd_dark_disabled */
	public static int btn_dnd_dark_disabled = 2131230851;

	/** drawable/ic_launcher_teal */
	public static int ic_launcher_teal = 2131230953;

	/** drawable/ic_launcher_yellow */
	public static int ic_launcher_yellow = 2131230954;

	/** drawable/selector_widget_button_dnd_disabled */
	public static int selector_widget_button_dnd_disabled = 2131231133;

	/** drawable/btn_enable_light */
	public static int btn_enable_light = 2131230856;

	/** drawable/ic_not_action_invisible */
	public static int ic_not_action_invisible = 2131231030;

	/** drawable/ic_not_action_delete */
	public static int ic_not_action_delete = 2131231025;

	/** drawable/ic_not_pink */
	public static int ic_not_pink = 2131231055;

	/** drawable/ic_launcher_pink */
	public static int ic_launcher_pink = 2131230950;

	/** drawable/ic_not_yahoo2 */
	public static int ic_not_yahoo2 = 2131231060;

	/** drawable/ic_not_yellow */
	public static int ic_not_yellow = 2131231061;

	/** drawable/ic_not_high_pri */
	public static int ic_not_high_pri = 2131231048;

	/** drawable/selector_widget_button_sync */
	public static int selector_widget_button_sync = 2131231139;

	/** drawable/ic_not_purple */
	public static int ic_not_purple = 2131231056;

}
