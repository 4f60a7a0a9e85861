/*
 * Maps five setting names to fixed ints in mutable public static fields.
 */
package app.backup;

public abstract class SettingIds
{
	public static int account_type = 2130903040;
	public static int check_interval = 2130903041;
	public static int idle_retry = 2130903042;
	public static int legal = 2130903043;
	public static int videos = 2130903044;
}
