package resources;

import com.pelvofen.mailapplib.R;

/**
 * Id ids by name, read from the generated R; written by tools/gen_ids.py. Static and not final, like the other id tables.
 */
public abstract class ViewIds
{
	public static int pgr = R.id.pgr;
	public static int txt_page_index = R.id.txt_page_index;
}
