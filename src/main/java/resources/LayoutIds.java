package resources;

import com.pelvofen.mailapplib.R;

/**
 * Layout ids by name, read from the generated R; written by tools/gen_ids.py. Static and not final, like the other id tables.
 */
public abstract class LayoutIds
{
	public static int page_index = R.layout.page_index;
}
