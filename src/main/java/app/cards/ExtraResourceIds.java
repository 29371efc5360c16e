package app.cards;

public abstract class ExtraResourceIds
{
    /**
     * Unlike ResourceIds, this name does not carry its value, so check the value by hand.
     */
    public static final int resId = 2131558401;

    /**
     * The settings screen (res/xml/preferences.xml) that Prefs loads.
     */
    public static final int preferences = R.xml.preferences;
}
