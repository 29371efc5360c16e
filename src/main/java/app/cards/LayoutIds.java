/*
 * Gives the app named int handles to its layout resources, each equal to the R.layout field it
 * names, for use with inflation or setContentView.
 */
package app.cards;

/**
 * Layouts (R.layout). Resource file names are lowercase, so camelCase names map to snake_case files.
 */
public final class LayoutIds
{
	public static final int activity_shuffle = R.layout.activity_shuffle;
	public static final int cardListItem = R.layout.card_list_item;
	public static final int clothDetail = R.layout.cloth_detail;
	public static final int hori_icons = R.layout.hori_icons;
	public static final int list_item = R.layout.list_item;
	public static final int prefsActivity = R.layout.prefs_activity;
	public static final int rowLayout = R.layout.row_layout;
	public static final int slot_row = R.layout.slot_row;
	public static final int support = R.layout.support;
	public static final int updates = R.layout.updates;
	public static final int widgetCod = R.layout.widget_cod;
}
