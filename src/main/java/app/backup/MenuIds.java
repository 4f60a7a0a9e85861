package app.backup;

import com.pelvofen.mailapplib.R;

/**
 * Menu ids by name, read from the generated R; written by tools/gen_ids.py. Static and not final, like the other id tables.
 */
public abstract class MenuIds
{
	public static int activity_record = R.menu.activity_record;
	public static int context_choose_vibration = R.menu.context_choose_vibration;
	public static int context_history = R.menu.context_history;
	public static int fragment_battery = R.menu.fragment_battery;
	public static int fragment_battery_edit = R.menu.fragment_battery_edit;
	public static int fragment_profile = R.menu.fragment_profile;
}
