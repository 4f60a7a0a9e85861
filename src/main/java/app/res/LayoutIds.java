/*
 * Holds the integer id of the widget_profile layout resource.
 */
package app.res;

public abstract class LayoutIds {

	/** layout/widget_profile */
	public static int widget_profile = 2131493160;

}
