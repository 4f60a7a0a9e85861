package resources;

import com.pelvofen.mailapplib.R;

/**
 * Drawable ids by name, read from the generated R; written by tools/gen_ids.py. Static and not final, like the other id tables.
 */
public abstract class DrawableIds
{
	public static int radio_light_off = R.drawable.radio_light_off;
	public static int radio_light_on = R.drawable.radio_light_on;
}
