package app;

import com.pelvofen.mailapplib.R;

/**
 * Plural resource ids, read from the generated R. Static and not final, like the other id tables.
 */
public abstract class PluralIds
{
	public static int num_selected = R.plurals.num_selected;
	public static int alerts = R.plurals.alerts;
	public static int secs = R.plurals.secs;
}
