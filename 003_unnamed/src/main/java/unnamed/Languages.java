package unnamed;

/**
 * The languages this suite ships. codes holds the two-letter prefixes of the MIDlet-Languages
 * entries; textIds holds, for each, the id of the string that names the language in every
 * .properties file.
 */
public final class Languages {
    public static String[] codes = { "en", "de" };
    public static int[] textIds = { 44, 45 };
}
