package app.backup;

import com.pelvofen.mailapplib.R;

/**
 * Layout ids by name, read from the generated R; written by tools/gen_ids.py. Static and not final, like the other id tables.
 */
public abstract class LayoutIds
{
	public static int activity_purchase = R.layout.activity_purchase;
}
