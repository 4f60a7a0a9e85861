package common;

import com.pelvofen.mailapplib.R;

/**
 * Menu ids by name, read from the generated R; written by tools/gen_ids.py. Static and not final, like the other id tables.
 */
public abstract class MenuIds
{
	public static int activity_record = R.menu.activity_record;
}
