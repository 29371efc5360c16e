/*
 * Gives the app named int handles to its menu resources, each equal to the R.menu field it names.
 * Callers pass these ids to a MenuInflater. A field and its resource file must be renamed
 * together, or the R reference here stops compiling.
 */
package app.cards;

/**
 * Option and popup menus (R.menu). Resource file names are lowercase, so camelCase names map to snake_case files.
 */
public final class MenuRes
{
	public static final int aboutMenu = R.menu.about_menu;
	public static final int bookMenu = R.menu.book_menu;
	public static final int cardPrefs = R.menu.card_prefs;
	public static final int card_detail = R.menu.card_detail;
	public static final int clothDetail = R.menu.cloth_detail;
	public static final int deckInfo = R.menu.deck_info;
	public static final int editText = R.menu.edit_text;
	public static final int exploreMenu = R.menu.explore_menu;
	public static final int home_only = R.menu.home_only;
	public static final int journal_detail = R.menu.journal_detail;
	public static final int menuDefault = R.menu.menu_default;
	public static final int menuLocalized = R.menu.menu_localized;
	public static final int menu_table = R.menu.menu_table;
	public static final int multiCard = R.menu.multi_card;
	public static final int pick_slots = R.menu.pick_slots;
	public static final int popupMenu = R.menu.popup_menu;
	public static final int prefs = R.menu.prefs;
	public static final int shuffle = R.menu.shuffle;
	public static final int updates = R.menu.updates;
	public static final int userMeaning = R.menu.user_meaning;
}
