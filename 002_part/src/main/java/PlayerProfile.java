/**
 * The player's profile: appearance chosen in character creation, name and the two running totals.
 * The player's character on the map is Fonts.instances[Fonts.activeIndex].
 */
public final class PlayerProfile {
    /** Part choices (body parts 0..2). */
    public static byte[] styleIndices;
    /** Colour choices of the three parts. */
    public static byte[] partColors;
    /** Skin colour: index into Decompressor.characterGroups. */
    public static int skinColor;
    public static byte[] groupData;
    /** Model set (0 = option A, 1 = option B): first index of boardGrid and levelData2. */
    public static int modelSet;
    public static String playerName;
    /** Image frame locations of the parts, and of their palettes. */
    public static int[] primaryColors;
    public static int[] secondaryColors;
    public static long firstTotal;
    public static long secondTotal;
}
