/*
 * Maps names to Android resource ids from the library's generated R class. It mixes view and item
 * ids from R.id with menu resource ids from R.menu in one table, so callers must know which kind
 * each name holds.
 */
package app.backup;

import com.pelvofen.mailapplib.R;

/**
 * Menu ids by name, read from the generated R; written by tools/gen_ids.py. Static and not final, like the other id tables.
 */
public abstract class ViewIds
{
	/**
	 * Each field takes its value once, when the class is first loaded. Assigning to a field later
	 * changes only this table, not R.
	 */
	public static int add_schedule = R.id.add_schedule;
	public static int add_trigger = R.id.add_trigger;
	public static int btn_okay = R.id.btn_okay;
	public static int btn_reset = R.id.btn_reset;
	/**
	 * context_history and every other R.menu entry here names a whole menu resource, not a view.
	 * Passing one where a view id is expected finds nothing.
	 */
	public static int context_history = R.menu.context_history;
	public static int edt_recording_name = R.id.edt_recording_name;
	public static int edt_vibration_pattern = R.id.edt_vibration_pattern;
	public static int fragment_account = R.menu.fragment_account;
	public static int fragment_account_settings = R.menu.fragment_account_settings;
	public static int fragment_alert_order = R.menu.fragment_alert_order;
	public static int fragment_battery_edit = R.menu.fragment_battery_edit;
	public static int fragment_canned = R.menu.fragment_canned;
	public static int fragment_email_compose = R.menu.fragment_email_compose;
	public static int fragment_log = R.menu.fragment_log;
	public static int fragment_popup_editor = R.menu.fragment_popup_editor;
	public static int fragment_transfer = R.menu.fragment_transfer;
	public static int fragment_tts = R.menu.fragment_tts;
	public static int framework = R.menu.framework;
	public static int imb_x = R.id.imb_x;
	public static int img_check = R.id.img_check;
	public static int img_icon = R.id.img_icon;
	public static int img_play = R.id.img_play;
	public static int img_record = R.id.img_record;
	public static int mailapplib_activity_main = R.menu.mailapplib_activity_main;
	/**
	 * menu_delete, menu_edit and menu_save come from R.id, so they name single items or views,
	 * unlike the R.menu entries.
	 */
	public static int menu_delete = R.id.menu_delete;
	public static int menu_edit = R.id.menu_edit;
	public static int menu_save = R.id.menu_save;
	public static int pgr = R.id.pgr;
	public static int rdl = R.id.rdl;
	public static int record_my_own = R.id.record_my_own;
	public static int silent = R.id.silent;
	public static int trigger_mode = R.id.trigger_mode;
	public static int txt = R.id.txt;
	public static int txt_msg = R.id.txt_msg;
	public static int txt_page_index = R.id.txt_page_index;
	public static int txt_title = R.id.txt_title;
	public static int wbv = R.id.wbv;
}
