package app.backup;

import com.pelvofen.mailapplib.R;

/**
 * Layout ids by name, read from the generated R; written by tools/gen_ids.py. Static and not final, like the other id tables.
 */
public abstract class LayoutIds
{
	public static int activity_account = R.layout.activity_account;
	public static int activity_account_edit = R.layout.activity_account_edit;
	public static int activity_account_type = R.layout.activity_account_type;
	public static int activity_frame = R.layout.activity_frame;
	public static int activity_legal = R.layout.activity_legal;
	public static int activity_main = R.layout.activity_main;
	public static int activity_preview = R.layout.activity_preview;
	public static int activity_profile = R.layout.activity_profile;
	public static int activity_record_sound = R.layout.activity_record_sound;
	public static int activity_record_vibration = R.layout.activity_record_vibration;
	public static int activity_release_notes = R.layout.activity_release_notes;
	public static int activity_video = R.layout.activity_video;
	public static int activity_web = R.layout.activity_web;
	public static int fragment_alert_order = R.layout.fragment_alert_order;
	public static int fragment_email_compose = R.layout.fragment_email_compose;
	public static int fragment_popup_blocker = R.layout.fragment_popup_blocker;
	public static int fragment_profile = R.layout.fragment_profile;
	public static int fragment_transfer = R.layout.fragment_transfer;
	public static int fragment_tts = R.layout.fragment_tts;
	public static int list = R.layout.list;
	public static int person_layout = R.layout.person_layout;
	public static int row_accessory_checkbox = R.layout.row_accessory_checkbox;
	public static int row_account_settings = R.layout.row_account_settings;
	public static int row_alert_layout = R.layout.row_alert_layout;
	public static int row_alert_order = R.layout.row_alert_order;
	public static int row_checkbox = R.layout.row_checkbox;
	public static int row_icon = R.layout.row_icon;
	public static int row_icon_checkbox = R.layout.row_icon_checkbox;
	public static int row_icon_text = R.layout.row_icon_text;
	public static int row_log_text = R.layout.row_log_text;
	public static int row_profile_layout = R.layout.row_profile_layout;
	public static int row_radio_text_preview_layout = R.layout.row_radio_text_preview_layout;
	public static int row_sound_layout = R.layout.row_sound_layout;
	public static int row_text = R.layout.row_text;
	public static int row_text_checked = R.layout.row_text_checked;
	public static int row_text_icon = R.layout.row_text_icon;
	public static int row_text_layout = R.layout.row_text_layout;
}
