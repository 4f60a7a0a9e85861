package app.backup;

import com.pelvofen.mailapplib.R;

/**
 * Layout ids by name, read from the generated R; written by tools/gen_ids.py. Static and not final, like the other id tables.
 */
public abstract class LayoutIds
{
	public static int activity_purchase = R.layout.activity_purchase;
	public static int dialog_alert = R.layout.dialog_alert;
	public static int dialog_alert_state = R.layout.dialog_alert_state;
	public static int dialog_animation = R.layout.dialog_animation;
	public static int dialog_audio_stream = R.layout.dialog_audio_stream;
	public static int dialog_background = R.layout.dialog_background;
	public static int dialog_bulk_alert = R.layout.dialog_bulk_alert;
	public static int dialog_button_style = R.layout.dialog_button_style;
	public static int dialog_canned = R.layout.dialog_canned;
	public static int dialog_check_interval = R.layout.dialog_check_interval;
	public static int dialog_command = R.layout.dialog_command;
	public static int dialog_command_overflow = R.layout.dialog_command_overflow;
	public static int dialog_command_style = R.layout.dialog_command_style;
	public static int dialog_copy_move = R.layout.dialog_copy_move;
	public static int dialog_data_alert_type = R.layout.dialog_data_alert_type;
	public static int dialog_dimen = R.layout.dialog_dimen;
	public static int dialog_dismiss_command = R.layout.dialog_dismiss_command;
	public static int dialog_exchange = R.layout.dialog_exchange;
	public static int dialog_font = R.layout.dialog_font;
	public static int dialog_hint = R.layout.dialog_hint;
	public static int dialog_icon = R.layout.dialog_icon;
	public static int dialog_level = R.layout.dialog_level;
	public static int dialog_list = R.layout.dialog_list;
	public static int dialog_notice_action = R.layout.dialog_notice_action;
	public static int dialog_other = R.layout.dialog_other;
	public static int dialog_pauses = R.layout.dialog_pauses;
	public static int dialog_pebble_vibration = R.layout.dialog_pebble_vibration;
	public static int dialog_pitch = R.layout.dialog_pitch;
	public static int dialog_position = R.layout.dialog_position;
	public static int dialog_priority = R.layout.dialog_priority;
	public static int dialog_repeat_count = R.layout.dialog_repeat_count;
	public static int dialog_repeat_interval = R.layout.dialog_repeat_interval;
	public static int dialog_sender = R.layout.dialog_sender;
	public static int dialog_slider = R.layout.dialog_slider;
	public static int dialog_sms_trigger = R.layout.dialog_sms_trigger;
	public static int dialog_speed = R.layout.dialog_speed;
	public static int dialog_status_command = R.layout.dialog_status_command;
	public static int dialog_text = R.layout.dialog_text;
	public static int dialog_time = R.layout.dialog_time;
	public static int dialog_trigger = R.layout.dialog_trigger;
	public static int dialog_upgrade = R.layout.dialog_upgrade;
	public static int dialog_visibility = R.layout.dialog_visibility;
	public static int dialog_volume = R.layout.dialog_volume;
	public static int dialog_wifi_sleep = R.layout.dialog_wifi_sleep;
	public static int row_checkbox = R.layout.row_checkbox;
	public static int row_icon = R.layout.row_icon;
	public static int row_icon_text = R.layout.row_icon_text;
	public static int row_text = R.layout.row_text;
	public static int row_text_icon = R.layout.row_text_icon;
}
