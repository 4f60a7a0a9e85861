package app.backup;

import com.pelvofen.mailapplib.R;

/**
 * Style ids by name, read from the generated R; written by tools/gen_ids.py. Static and not final, like the other id tables.
 */
public abstract class StyleIds
{
	public static int HermesDialog = R.style.HermesDialog;
	public static int MyCustomTheme = R.style.MyCustomTheme;
	public static int SlideUpDownDialogAnimation = R.style.SlideUpDownDialogAnimation;
}
