/*
 * Gives the rest of the app named int handles to its drawable resources, each equal to the
 * generated R field it names. Most fields come from R.drawable. The field names keep whichever
 * spelling the resource uses, camelCase or snake_case.
 */
package app.cards;

/**
 * Drawables (R.drawable). Resource file names are lowercase, so camelCase names map to snake_case files.
 * mainbg6 is an SVG that is read as a stream, so it is a raw resource.
 */
public final class DrawableIds
{
	public static final int buttonBackground = R.drawable.button_background;
	public static final int checkMark = R.drawable.check_mark;
	public static final int defaultCloth = R.drawable.default_cloth;
	public static final int delete = R.drawable.delete;
	public static final int detailsIcon = R.drawable.details_icon;
	public static final int flipFromCardIcon = R.drawable.flip_from_card_icon;
	public static final int flipFromTextIcon = R.drawable.flip_from_text_icon;
	public static final int flip_handle = R.drawable.flip_handle;
	public static final int iconState0 = R.drawable.icon_state0;
	public static final int iconState1 = R.drawable.icon_state1;
	public static final int iconState2 = R.drawable.icon_state2;
	public static final int journalButton = R.drawable.journal_button;
	public static final int journalEditButton = R.drawable.journal_edit_button;
	public static final int leftIcon = R.drawable.left_icon;
	/**
	 * The one field taken from R.raw instead of R.drawable, so its id must be opened as a raw
	 * resource.
	 */
	public static final int mainbg6 = R.raw.mainbg6;
	public static final int reversedIcon = R.drawable.reversed_icon;
	public static final int rightIcon = R.drawable.right_icon;
	public static final int search = R.drawable.search;
	public static final int searchIcon = R.drawable.search_icon;
	public static final int selection_box = R.drawable.selection_box;
	public static final int uprightIcon = R.drawable.upright_icon;
}
