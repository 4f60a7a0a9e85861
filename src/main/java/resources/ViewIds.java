package resources;

import com.pelvofen.mailapplib.R;

/**
 * Id ids by name, read from the generated R; written by tools/gen_ids.py. Static and not final, like the other id tables.
 */
public abstract class ViewIds
{
	public static int btn_okay = R.id.btn_okay;
	public static int imb_x = R.id.imb_x;
	public static int pgr = R.id.pgr;
	public static int rdl = R.id.rdl;
	public static int txt_msg = R.id.txt_msg;
	public static int txt_page_index = R.id.txt_page_index;
	public static int txt_title = R.id.txt_title;
}
