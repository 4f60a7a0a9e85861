package app.backup;

import com.pelvofen.mailapplib.R;

/**
 * Menu ids by name, read from the generated R; written by tools/gen_ids.py. Static and not final, like the other id tables.
 */
public abstract class ViewIds
{
	public static int img_icon = R.id.img_icon;
	public static int txt = R.id.txt;
	public static int wbv = R.id.wbv;
}
