/*
 * Gives the rest of the app named int handles to its string-array resources, with each constant
 * equal to the generated R.array field of the same name. The class holds no state or behaviour,
 * only these ids. Callers hand an id to the Android resource calls that fetch the array, and a
 * field and its resource must be renamed together.
 */
package app.cards;

/**
 * String arrays (R.array).
 */
public final class ArrayIds
{
	public static final int detailShowsNames = R.array.detailShowsNames;
	public static final int drawFromNames = R.array.drawFromNames;
	public static final int drawFromOptions = R.array.drawFromOptions;
	public static final int exploreTitles = R.array.exploreTitles;
	public static final int feedbackButtons = R.array.feedbackButtons;
	public static final int fontSizeNames = R.array.fontSizeNames;
	public static final int genericMeaningNames = R.array.genericMeaningNames;
	public static final int genericMeaningValues = R.array.genericMeaningValues;
	public static final int languageNames = R.array.languageNames;
	public static final int languageValues = R.array.languageValues;
	public static final int mainButtons = R.array.mainButtons;
	public static final int manWomanNames = R.array.manWomanNames;
	public static final int manWomanOptions = R.array.manWomanOptions;
	public static final int menuLabels = R.array.menuLabels;
	public static final int menuNames = R.array.menuNames;
	public static final int menuTitles = R.array.menuTitles;
	public static final int portionOptions = R.array.portionOptions;
	public static final int portions = R.array.portions;
	public static final int readingTitles = R.array.readingTitles;
	public static final int screenTitles = R.array.screenTitles;
	public static final int slotTitles = R.array.slotTitles;
	public static final int supportButtons = R.array.supportButtons;
	public static final int titles = R.array.titles;
	public static final int updateStatus = R.array.updateStatus;
	public static final int whichMeaningNames = R.array.whichMeaningNames;
}
