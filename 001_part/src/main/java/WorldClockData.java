/*
 * Holds the world clock's fixed tables and its localised text in one object. The constructor first
 * builds three groups of integer data: 84 per-city rule arrays gathered into cityRules and paired
 * by index with zoneIds, thirty 22-value tables gathered into dstTables, and 36 zone records
 * gathered into zoneInfos. It then calls setLocale. setLocale fills the name Vectors and label
 * strings for one of five language tags, and pre-wraps the long notes into lines limited in pixels
 * by wrapText. Callers read the tables through public fields and getDstTable, and read names
 * through getCityName, getZoneName and getLanguageName. Those getters index whatever Vectors the
 * latest setLocale call built, and a given position means the same place in every language.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Nothing here is static, so each new instance builds its own copies of every table, name list and
 * label, and a language change on one instance leaves any other instance as it was.
 */
public class WorldClockData {
    /**
     * Localised city names, 85 per language once setLocale has matched a tag. Position i names the
     * same city in all five languages. The first element of each cityRule array holds such a
     * position, for example 40 for Algiers.
     */
    Vector cityNames;
    /**
     * Localised zone labels, 35 per language, starting with UTC-11 at position 0. getZoneName
     * bounds its index by this Vector's size rather than by a fixed count.
     */
    Vector zoneNames;
    /**
     * Short month names in calendar order, January at position 0 through December at position 11,
     * rebuilt in the chosen language by each setLocale call.
     */
    Vector monthNames;
    /**
     * Language names for a language choice. Every locale block adds the same five entries in the
     * same order, each written in its own language, so this list does not change when the language
     * does.
     */
    Vector languageNames;

    /**
     * Font.getFont(64, 1, 0) requests the MIDP face FACE_PROPORTIONAL, style STYLE_BOLD and size
     * SIZE_MEDIUM. wrapText measures every candidate line with this font, so changing it moves
     * every break in the pre-wrapped notes. Field initialisers run before the constructor body, so
     * the font already exists when the constructor's setLocale call wraps text.
     */
    private Font labelFont = Font.getFont(64, 1, 0);
    /**
     * Pixel width, as measured by labelFont.stringWidth, that wrapText holds each line to. The
     * test covers the line plus the next word but not the space appended after that word.
     */
    private final int maxLineWidth = 105;
    /**
     * Not read or written anywhere in this class, so it stays false until a caller sets it.
     */
    public boolean twelveHourClock;
    /**
     * These label and message strings get values only in setLocale. A tag that matches no block
     * leaves them as they were, which on the constructor's call means they are still null.
     */
    String dstSettingsTitle;
    String setFavouriteLabel;
    String timeFormatLabel;
    String goToFavouriteLabel;
    String menuLabel;
    String selectLabel;
    String cancelLabel;
    String resetDstLabel;
    String settingsLabel;
    String generalInfoLabel;
    String yesLabel;
    String noLabel;
    String automaticLabel;
    String onLabel;
    String offLabel;
    String viewLabel;
    String exitLabel;
    String backLabel;
    /**
     * dstWarning, helpText, dstColourNote, dstNote and favouriteNote each get a line-wrapped copy
     * at the end of setLocale. worldClockNote has no wrapped copy in this class.
     */
    String dstWarning;
    String helpText;
    String worldClockNote;
    String dstColourNote;
    String dstNote;
    String favouriteNote;
    /**
     * amLabel and pmLabel are set to the same two strings in all five locale blocks.
     */
    String amLabel;
    String pmLabel;
    String hour12Label;
    String hour24Label;
    String languageLabel;
    /**
     * Line arrays that wrapText produces from the matching long strings. They are rebuilt at the
     * end of every setLocale call, so they change language together with their source strings.
     */
    String[] wrappedDstWarning;
    String[] wrappedHelpText;
    String[] wrappedColourNote;
    String[] wrappedDstNote;
    String[] wrappedFavouriteNote;
    /**
     * Each cityRule holds eight ints. The first is the city's position in cityNames; Algiers is
     * entry 40 in every locale block. The last is the rule's own index in cityRules and zoneIds.
     * The second and third are 0 or 1 and are equal in every rule except Jerusalem's. The fourth
     * is -1 in all but five rules and the seventh is 0 in all but five. The fifth and sixth differ
     * from city to city, and nothing in this class reads them.
     */
    int[] cityRule1 = {40, 0, 0, -1, 2048, 608, 0, 0};    // Algiers
    int[] cityRule2 = {2, 1, 1, -1, 336, 336, 0, 1};    // Anchorage
    int[] cityRule3 = {45, 1, 1, -1, 2400, 560, 0, 2};    // Ankara
    int[] cityRule4 = {39, 1, 1, -1, 2304, 576, 0, 3};    // Athens
    int[] cityRule5 = {79, 1, 1, -1, 4032, 1432, 0, 4};    // Auckland
    int[] cityRule6 = {28, 1, 1, -1, 1712, 608, 0, 5};    // Azores
    /**
     * Baghdad is one of the five rules whose fourth element is not -1. The others are Cairo,
     * Jerusalem, Santiago and SaoPaulo, with values 2, 2, 3 and 1.
     */
    int[] cityRule7 = {53, 1, 1, 5, 2560, 648, 0, 6};    // Baghdad
    int[] cityRule8 = {56, 1, 1, -1, 2592, 560, 0, 7};    // Baku
    int[] cityRule9 = {64, 0, 0, -1, 3168, 856, 0, 8};    // Bangkok
    int[] cityRule10 = {66, 0, 0, -1, 3344, 560, 0, 9};    // Beijing
    int[] cityRule11 = {35, 1, 1, -1, 2176, 440, 0, 10};    // Berlin
    int[] cityRule12 = {20, 0, 0, -1, 1168, 976, 0, 11};    // Bogota
    int[] cityRule13 = {15, 1, 1, -1, 1232, 544, 0, 12};    // Boston
    int[] cityRule14 = {27, 0, 0, -1, 1376, 1408, 0, 13};    // BuenosAires
    int[] cityRule15 = {47, 1, 1, 2, 2384, 672, 0, 14};    // Cairo
    int[] cityRule16 = {84, 0, 0, -1, 3040, 768, 0, 15};    // Calcutta
    int[] cityRule17 = {77, 1, 1, -1, 3712, 1408, 0, 16};    // Canberra
    int[] cityRule18 = {50, 0, 0, -1, 2272, 1408, 0, 17};    // CapeTown
    int[] cityRule19 = {23, 0, 0, -1, 1280, 904, 0, 18};    // Caracas
    int[] cityRule20 = {41, 0, 0, -1, 1968, 632, 0, 19};    // Casablanca
    int[] cityRule21 = {9, 1, 1, -1, 1040, 544, 0, 20};    // Chicago
    int[] cityRule22 = {34, 1, 1, -1, 2160, 384, 0, 21};    // Copenhagen
    int[] cityRule23 = {32, 0, 0, -1, 1856, 848, 0, 22};    // Dakar
    int[] cityRule24 = {10, 1, 1, -1, 928, 624, 0, 23};    // Dallas
    int[] cityRule25 = {83, 0, 0, -1, 2928, 696, 0, 24};    // Delhi
    int[] cityRule26 = {8, 1, 1, -1, 864, 592, 0, 25};    // Denver
    int[] cityRule27 = {14, 1, 1, -1, 1088, 528, 0, 26};    // Detroit
    int[] cityRule28 = {62, 0, 0, -1, 3088, 760, 0, 27};    // Dhaka
    int[] cityRule29 = {30, 1, 1, -1, 1968, 416, 0, 28};    // Dublin
    int[] cityRule30 = {7, 1, 1, -1, 752, 408, 0, 29};    // Edmonton
    int[] cityRule31 = {63, 0, 0, -1, 3248, 792, 0, 30};    // HaNoi
    int[] cityRule32 = {1, 0, 0, -1, 272, 784, 0, 31};    // HawaiianIslands
    int[] cityRule33 = {43, 1, 1, -1, 2304, 328, 0, 32};    // Helsinki
    int[] cityRule34 = {68, 0, 0, -1, 3328, 768, 0, 33};    // HongKong
    int[] cityRule35 = {44, 1, 1, -1, 2352, 552, 0, 34};    // Istanbul
    int[] cityRule36 = {65, 0, 0, -1, 3248, 1088, 0, 35};    // Jakarta
    /**
     * The only rule whose second and third flags differ, 1 and 0. Code that reads both flags
     * cannot treat them as one value.
     */
    int[] cityRule37 = {46, 1, 0, 2, 2448, 664, 0, 36};    // Jerusalem
    int[] cityRule38 = {49, 0, 0, -1, 2352, 1312, 0, 37};    // Johannesburg
    /**
     * Kabul is one of the five rules with a non-zero seventh element. The others are Moscow,
     * StPetersburg, Yekaterinburg and Omsk.
     */
    int[] cityRule39 = {81, 0, 0, -1, 2768, 648, 16200000, 38}; // Kabul
    int[] cityRule40 = {59, 0, 0, -1, 2784, 728, 0, 39};    // Karachi
    int[] cityRule41 = {48, 0, 0, -1, 2400, 848, 0, 40};    // Khartoum
    int[] cityRule42 = {42, 0, 0, -1, 2080, 944, 0, 41};    // Lagos
    int[] cityRule43 = {60, 0, 0, -1, 2864, 680, 0, 42};    // Lahore
    int[] cityRule44 = {21, 0, 0, -1, 1168, 1160, 0, 43};    // Lima
    int[] cityRule45 = {31, 1, 1, -1, 2048, 432, 0, 44};    // London
    int[] cityRule46 = {6, 1, 1, -1, 720, 640, 0, 45};    // LosAngeles
    int[] cityRule47 = {38, 1, 1, -1, 1984, 552, 0, 46};    // Madrid
    int[] cityRule48 = {69, 0, 0, -1, 3424, 848, 0, 47};    // Manila
    int[] cityRule49 = {57, 0, 0, -1, 2688, 1256, 0, 48};    // Mauritius
    int[] cityRule50 = {55, 0, 0, -1, 2496, 776, 0, 49};    // Mecca
    int[] cityRule51 = {11, 1, 1, -1, 928, 792, 0, 50};    // MexicoCity
    int[] cityRule52 = {19, 1, 1, -1, 1120, 720, 0, 51};    // Miami
    int[] cityRule53 = {52, 1, 1, -1, 2496, 368, 10800000, 52}; // Moscow
    int[] cityRule54 = {82, 0, 0, -1, 2880, 816, 0, 53};    // Mumbai
    int[] cityRule55 = {17, 1, 1, -1, 1200, 560, 0, 54};    // NewYork
    int[] cityRule56 = {61, 1, 1, -1, 2832, 408, 21600000, 55}; // Omsk
    int[] cityRule57 = {74, 0, 0, -1, 3600, 616, 0, 56};    // Osaka
    int[] cityRule58 = {12, 1, 1, -1, 1184, 504, 0, 57};    // Ottawa
    int[] cityRule59 = {36, 1, 1, -1, 2064, 472, 0, 58};    // Paris
    int[] cityRule60 = {71, 0, 0, -1, 3360, 1376, 0, 59};    // Perth
    int[] cityRule61 = {16, 1, 1, -1, 1184, 576, 0, 60};    // Philadelphia
    int[] cityRule62 = {22, 0, 0, -1, 1248, 808, 0, 61};    // PuertoRico
    int[] cityRule63 = {29, 0, 0, -1, 1840, 288, 0, 62};    // Reykjavik
    int[] cityRule64 = {25, 0, 0, -1, 1552, 1272, 0, 63};    // RioDeJaneiro
    int[] cityRule65 = {54, 0, 0, -1, 2576, 744, 0, 64};    // Riyadh
    int[] cityRule66 = {37, 1, 1, -1, 2192, 544, 0, 65};    // Rome
    /**
     * Samoa's first element is 0, matching its place at the head of every cityNames list. Its
     * fifth element, 0, is the smallest fifth element among the rules.
     */
    int[] cityRule67 = {0, 0, 0, -1, 0, 1192, 0, 66};    // Samoa
    int[] cityRule68 = {5, 1, 1, -1, 672, 616, 0, 67};    // SanFrancisco
    int[] cityRule69 = {24, 1, 1, 3, 1232, 1392, 0, 68};    // Santiago
    int[] cityRule70 = {26, 1, 1, 1, 1488, 1304, 0, 69};    // SaoPaulo
    int[] cityRule71 = {4, 1, 1, -1, 640, 480, 0, 70};    // Seattle
    int[] cityRule72 = {72, 0, 0, -1, 3488, 592, 0, 71};    // Seoul
    int[] cityRule73 = {67, 0, 0, -1, 3424, 656, 0, 72};    // Shanghai
    int[] cityRule74 = {70, 0, 0, -1, 3216, 992, 0, 73};    // Singapore
    int[] cityRule75 = {78, 0, 0, -1, 3920, 1104, 0, 74};    // SolomonIslands
    int[] cityRule76 = {51, 1, 1, -1, 2400, 336, 10800000, 75}; // StPetersburg
    int[] cityRule77 = {33, 1, 1, -1, 2240, 344, 0, 76};    // Stockholm
    int[] cityRule78 = {76, 1, 1, -1, 3760, 1392, 0, 77};    // Sydney
    int[] cityRule79 = {80, 1, 1, -1, 2624, 616, 0, 78};    // Tehran
    int[] cityRule80 = {73, 0, 0, -1, 3632, 592, 0, 79};    // Tokyo
    int[] cityRule81 = {13, 1, 1, -1, 1136, 512, 0, 80};    // Toronto
    int[] cityRule82 = {3, 1, 1, -1, 624, 456, 0, 81};    // Vancouver
    int[] cityRule83 = {18, 1, 1, -1, 1152, 592, 0, 82};    // WashingtonDC
    /**
     * The 84 rules use cityNames positions 0 to 84 except 75. Alice Springs sits at 75 in every
     * locale and has no rule. Because of that gap and the different ordering, a cityNames position
     * cannot be used directly as a cityRules index.
     */
    int[] cityRule84 = {58, 1, 1, -1, 2656, 352, 18000000, 83}; //Yekaterinburg
    /**
     * Built in the constructor from the 84 cityRule arrays. Java stores references to those same
     * arrays, so writing through cityRules[i] also changes the matching cityRule field.
     */
    public int[][] cityRules;
    /**
     * Internal city identifiers that are never localised, so they stay fixed when setLocale
     * changes language. They are alphabetical, unlike cityNames, and cityRules[i][0] gives the
     * cityNames position for zoneIds[i].
     */
    public String[] zoneIds;
    /**
     * The thirty dstTable fields are declared out of numeric order. That order has no effect,
     * because the constructor lists them by number when it fills dstTables.
     */
    int[] dstTable28;
    int[] dstTable27;
    int[] dstTable26;
    int[] dstTable25;
    int[] dstTable24;
    int[] dstTable23;
    int[] dstTable4;
    int[] dstTable2;
    int[] dstTable22;
    int[] dstTable9;
    int[] dstTable10;
    int[] dstTable7;
    int[] dstTable11;
    int[] dstTable14;
    int[] dstTable15;
    int[] dstTable16;
    int[] dstTable17;
    int[] dstTable18;
    int[] dstTable19;
    int[] dstTable20;
    int[] dstTable21;
    int[] dstTable1;
    int[] dstTable3;
    int[] dstTable5;
    int[] dstTable6;
    int[] dstTable8;
    int[] dstTable12;
    int[] dstTable13;
    int[] dstTable29;
    int[] dstTable30;
    /**
     * Thirty tables, with dstTable1 at index 0 through dstTable30 at index 29. Each holds 22 ints
     * in ascending order, and getDstTable hands them out by index.
     */
    public int[][] dstTables;
    /**
     * The zoneInfo arrays differ in length, from 14 ints (zoneInfo7, zoneInfo9, zoneInfo13 and
     * others) up to 24 in zoneInfo30. Code walking one must use its length, not a fixed count.
     */
    int[] zoneInfo1;
    int[] zoneInfo2;
    int[] zoneInfo3;
    int[] zoneInfo4;
    int[] zoneInfo5;
    int[] zoneInfo6;
    int[] zoneInfo7;
    int[] zoneInfo8;
    int[] zoneInfo9;
    int[] zoneInfo10;
    int[] zoneInfo11;
    int[] zoneInfo12;
    int[] zoneInfo13;
    int[] zoneInfo14;
    int[] zoneInfo15;
    int[] zoneInfo16;
    int[] zoneInfo17;
    int[] zoneInfo18;
    int[] zoneInfo19;
    int[] zoneInfo20;
    int[] zoneInfo21;
    int[] zoneInfo22;
    int[] zoneInfo23;
    int[] zoneInfo24;
    int[] zoneInfo25;
    int[] zoneInfo26;
    int[] zoneInfo27;
    int[] zoneInfo28;
    int[] zoneInfo29;
    int[] zoneInfo30;
    int[] zoneInfo31;
    int[] zoneInfo32;
    int[] zoneInfo33;
    int[] zoneInfo34;
    int[] zoneInfo35;
    int[] zoneInfo36;
    /**
     * 36 zone records, with zoneInfo1 at index 0. Their first elements cover 0 to 34, the
     * positions of the 35 zoneNames entries, each exactly once except 33, which appears twice.
     */
    int[][] zoneInfos;

    /**
     * Returns the stored array itself, not a copy, so a caller that writes into it changes the
     * table for every later caller. i is 0-based: getDstTable(0) yields dstTable1, and any index
     * outside 0 to 29 throws ArrayIndexOutOfBoundsException.
     */
    public int[] getDstTable(int i) {
        return dstTables[i];
    }

    /**
     * Builds every table before any text so that setLocale, called last, finds the object
     * otherwise complete. s must be non-null, and it must be one of de-DE, en-UK, es-ES, fr-FR or
     * it-IT for the labels and name lists to be filled.
     */
    public WorldClockData(String s) {
        // indexed like zoneIds: the last element of each rule is its own index
        cityRules = new int[][]{cityRule1, cityRule2, cityRule3, cityRule4, cityRule5, cityRule6, cityRule7, cityRule8, cityRule9, cityRule10, cityRule11, cityRule12, cityRule13, cityRule14, cityRule15, cityRule16, cityRule17, cityRule18, cityRule19, cityRule20, cityRule21, cityRule22, cityRule23, cityRule24, cityRule25, cityRule26, cityRule27, cityRule28, cityRule29, cityRule30, cityRule31, cityRule32, cityRule33, cityRule34, cityRule35, cityRule36, cityRule37, cityRule38, cityRule39, cityRule40, cityRule41, cityRule42, cityRule43, cityRule44, cityRule45, cityRule46, cityRule47, cityRule48, cityRule49, cityRule50, cityRule51, cityRule52, cityRule53, cityRule54, cityRule55, cityRule56, cityRule57, cityRule58, cityRule59, cityRule60, cityRule61, cityRule62, cityRule63, cityRule64, cityRule65, cityRule66, cityRule67, cityRule68, cityRule69, cityRule70, cityRule71, cityRule72, cityRule73, cityRule74, cityRule75, cityRule76, cityRule77, cityRule78, cityRule79, cityRule80, cityRule81, cityRule82, cityRule83, cityRule84};
        // Identifiers follow the cityRule1 to cityRule84 order, which is alphabetical by
        // identifier. That is why "Yekaterinburg" is last here (83) while cityNames ends with
        // Calcutta at 84.
        zoneIds = new String[]{"Algiers", "Anchorage", "Ankara", "Athens", "Auckland", "Azores", "Baghdad", "Baku",
                "Bangkok", "Beijing", "Berlin", "Bogota", "Boston", "BuenosAires", "Cairo", "Calcutta", "Canberra",
                "CapeTown", "Caracas", "Casablanca", "Chicago", "Copenhagen", "Dakar", "Dallas", "Delhi", "Denver",
                "Detroit", "Dhaka", "Dublin", "Edmonton", "HaNoi", "HawaiianIslands", "Helsinki", "HongKong",
                "Istanbul", "Jakarta", "Jerusalem", "Johannesburg", "Kabul", "Karachi", "Khartoum", "Lagos", "Lahore",
                "Lima", "London", "LosAngeles", "Madrid", "Manila", "Mauritius", "Mecca", "MexicoCity", "Miami",
                "Moscow", "Mumbai", "NewYork", "Omsk", "Osaka", "Ottawa", "Paris", "Perth", "Philadelphia",
                "PuertoRico", "Reykjavik", "RioDeJaneiro", "Riyadh", "Rome", "Samoa", "SanFrancisco", "Santiago",
                "SaoPaulo", "Seattle", "Seoul", "Shanghai", "Singapore", "SolomonIslands", "StPetersburg", "Stockholm",
                "Sydney", "Tehran", "Tokyo", "Toronto", "Vancouver", "WashingtonDC", "Yekaterinburg"};
        // dstTable23 to dstTable28 hold identical values. So do dstTable10 to dstTable13 and
        // dstTable15 to dstTable21. Each is still a separate array, so changing one table's values
        // leaves the others as they are.
        dstTable28 = new int[]{108104400, 109918800, 111249360, 113063760, 114394320, 116208720, 117539280, 119353680, 120744720, 122498640, 123889680, 125643600, 127034640, 128849040, 130179600, 131994000, 133324560, 135138960, 136530000, 138283920, 139674960, 141428880};
        dstTable27 = new int[]{108104400, 109918800, 111249360, 113063760, 114394320, 116208720, 117539280, 119353680, 120744720, 122498640, 123889680, 125643600, 127034640, 128849040, 130179600, 131994000, 133324560, 135138960, 136530000, 138283920, 139674960, 141428880};
        dstTable26 = new int[]{108104400, 109918800, 111249360, 113063760, 114394320, 116208720, 117539280, 119353680, 120744720, 122498640, 123889680, 125643600, 127034640, 128849040, 130179600, 131994000, 133324560, 135138960, 136530000, 138283920, 139674960, 141428880};
        dstTable25 = new int[]{108104400, 109918800, 111249360, 113063760, 114394320, 116208720, 117539280, 119353680, 120744720, 122498640, 123889680, 125643600, 127034640, 128849040, 130179600, 131994000, 133324560, 135138960, 136530000, 138283920, 139674960, 141428880};
        dstTable24 = new int[]{108104400, 109918800, 111249360, 113063760, 114394320, 116208720, 117539280, 119353680, 120744720, 122498640, 123889680, 125643600, 127034640, 128849040, 130179600, 131994000, 133324560, 135138960, 136530000, 138283920, 139674960, 141428880};
        dstTable23 = new int[]{108104400, 109918800, 111249360, 113063760, 114394320, 116208720, 117539280, 119353680, 120744720, 122498640, 123889680, 125643600, 127034640, 128849040, 130179600, 131994000, 133324560, 135138960, 136530000, 138283920, 139674960, 141428880};
        dstTable4 = new int[]{109728000, 111058560, 112872960, 114203520, 116078400, 117348480, 119223360, 120493440, 122368320, 123698880, 125513280, 126843840, 128658240, 129988800, 131803200, 133133760, 135008640, 136278720, 138153600, 139423680, 141298560, 142629120};
        // Tables outside the identical groups, like dstTable2 here, carry their own 22 values.
        // Their gaps between neighbouring entries differ from those of the shared sets.
        dstTable2 = new int[]{109978560, 110885760, 113123520, 114030720, 116268480, 117175680, 119413440, 120320640, 122558400, 123465600, 125703360, 126671040, 128908800, 129816000, 132053760, 132960960, 135198720, 136105920, 138343680, 139250880, 141488640, 142404480};
        dstTable22 = new int[]{108042480, 109917360, 111187440, 113062320, 114332400, 116207280, 117477360, 119352240, 120682800, 122497200, 123827760, 125642160, 126972720, 128847600, 130117680, 131992560, 133262640, 135137520, 136468080, 138282480, 139613040, 141427440};
        dstTable9 = new int[]{108043560, 109918440, 111188520, 113063400, 114333480, 116208360, 117478440, 119353320, 120683880, 122498280, 123828840, 125643240, 126973800, 128848680, 130118760, 131993640, 133263720, 135138600, 136469160, 138283560, 139614120, 141428520};
        dstTable10 = new int[]{108043920, 109918800, 111188880, 113063760, 114333840, 116208720, 117478800, 119353680, 120684240, 122498640, 123829200, 125643600, 126974160, 128849040, 130119120, 131994000, 133264080, 135138960, 136469520, 138283920, 139614480, 141428880};
        dstTable7 = new int[]{108087120, 109417680, 111232080, 112562640, 114437520, 115707600, 117582480, 118913040, 120727440, 122058000, 123872400, 125202960, 127017360, 128347920, 130162320, 131492880, 133367760, 134698320, 136512720, 137843280, 139657680, 140988240};
        dstTable14 = new int[]{108044280, 109919160, 111189240, 113064120, 114334200, 116209080, 117479160, 119354040, 120684600, 122499000, 123829560, 125643960, 126974520, 128849400, 130119480, 131994360, 133264440, 135139320, 136469880, 138284280, 139614840, 141429240};
        dstTable3 = new int[]{108328320, 109650240, 111473280, 112795200, 114618240, 115940160, 117763200, 119085120, 120908160, 122230080, 124053120, 125375040, 127258560, 128580480, 130403520, 131725440, 133548480, 134870400, 136693440, 138015360, 139838400, 141160320};
        dstTable15 = new int[]{108043920, 109918800, 111188880, 113063760, 114333840, 116208720, 117478800, 119353680, 120684240, 122498640, 123829200, 125643600, 126974160, 128849040, 130119120, 131994000, 133264080, 135138960, 136469520, 138283920, 139614480, 141428880};
        dstTable6 = new int[]{108077760, 109658880, 111231360, 112812480, 114384960, 115966080, 117538560, 119119680, 120700800, 122281920, 123854400, 125435520, 127008000, 128589120, 130161600, 131742720, 133323840, 134904960, 136477440, 138058560, 139631040, 141212160};
        dstTable5 = new int[]{107974080, 109581120, 111136320, 112743360, 114289920, 115896960, 117443520, 119050560, 120597120, 122204160, 123759360, 125366400, 126912960, 128520000, 130066560, 131673600, 133220160, 134827200, 136382400, 137989440, 139536000, 141143040};
        dstTable16 = new int[]{108043920, 109918800, 111188880, 113063760, 114333840, 116208720, 117478800, 119353680, 120684240, 122498640, 123829200, 125643600, 126974160, 128849040, 130119120, 131994000, 133264080, 135138960, 136469520, 138283920, 139614480, 141428880};
        dstTable17 = new int[]{108043920, 109918800, 111188880, 113063760, 114333840, 116208720, 117478800, 119353680, 120684240, 122498640, 123829200, 125643600, 126974160, 128849040, 130119120, 131994000, 133264080, 135138960, 136469520, 138283920, 139614480, 141428880};
        dstTable18 = new int[]{108043920, 109918800, 111188880, 113063760, 114333840, 116208720, 117478800, 119353680, 120684240, 122498640, 123829200, 125643600, 126974160, 128849040, 130119120, 131994000, 133264080, 135138960, 136469520, 138283920, 139614480, 141428880};
        dstTable19 = new int[]{108043920, 109918800, 111188880, 113063760, 114333840, 116208720, 117478800, 119353680, 120684240, 122498640, 123829200, 125643600, 126974160, 128849040, 130119120, 131994000, 133264080, 135138960, 136469520, 138283920, 139614480, 141428880};
        dstTable20 = new int[]{108043920, 109918800, 111188880, 113063760, 114333840, 116208720, 117478800, 119353680, 120684240, 122498640, 123829200, 125643600, 126974160, 128849040, 130119120, 131994000, 133264080, 135138960, 136469520, 138283920, 139614480, 141428880};
        dstTable21 = new int[]{108043920, 109918800, 111188880, 113063760, 114333840, 116208720, 117478800, 119353680, 120684240, 122498640, 123829200, 125643600, 126974160, 128849040, 130119120, 131994000, 133264080, 135138960, 136469520, 138283920, 139614480, 141428880};
        dstTable11 = new int[]{108043920, 109918800, 111188880, 113063760, 114333840, 116208720, 117478800, 119353680, 120684240, 122498640, 123829200, 125643600, 126974160, 128849040, 130119120, 131994000, 133264080, 135138960, 136469520, 138283920, 139614480, 141428880};
        // dstTable1 is dstTable10 moved by one place: dstTable1[k] equals dstTable10[k + 1] for k
        // from 0 to 20, and its last value, 142759440, lies beyond dstTable10's range.
        dstTable1 = new int[]{109918800, 111188880, 113063760, 114333840, 116208720, 117478800, 119353680, 120684240, 122498640, 123829200, 125643600, 126974160, 128849040, 130119120, 131994000, 133264080, 135138960, 136469520, 138283920, 139614480, 141428880, 142759440};
        dstTable12 = new int[]{108043920, 109918800, 111188880, 113063760, 114333840, 116208720, 117478800, 119353680, 120684240, 122498640, 123829200, 125643600, 126974160, 128849040, 130119120, 131994000, 133264080, 135138960, 136469520, 138283920, 139614480, 141428880};
        dstTable13 = new int[]{108043920, 109918800, 111188880, 113063760, 114333840, 116208720, 117478800, 119353680, 120684240, 122498640, 123829200, 125643600, 126974160, 128849040, 130119120, 131994000, 133264080, 135138960, 136469520, 138283920, 139614480, 141428880};
        // dstTable8 matches dstTable1 at every even position, for example 109918800 at 0 and
        // 113063760 at 2, and differs at most odd positions.
        dstTable8 = new int[]{109918800, 111128400, 113063760, 114273360, 116208720, 117418320, 119353680, 120684240, 122498640, 123716880, 125643600, 126913680, 128849040, 130058640, 131994000, 133203600, 135138960, 136348560, 138283920, 139493520, 141428880, 142638480};
        dstTable29 = new int[]{108035280, 109910160, 111180240, 113055120, 114325200, 116200080, 117530640, 119345040, 120675600, 122490000, 123820560, 125695440, 126965520, 128840400, 130110480, 131985360, 133315920, 135130320, 136460880, 138275280, 139605840, 141420240};
        dstTable30 = new int[]{109426320, 111240720, 112571280, 114385680, 115716240, 117591120, 118861200, 120736080, 122066640, 123881040, 125211600, 127026000, 128356560, 130170960, 131501520, 133376400, 134646480, 136521360, 137851920, 139666320, 140996880, 142811280};
        // This list, not the declaration order, fixes each table's index: getDstTable(i) returns
        // dstTable(i + 1). Reordering this list changes which table every index selects.
        dstTables = new int[][]{dstTable1, dstTable2, dstTable3, dstTable4, dstTable5, dstTable6, dstTable7, dstTable8, dstTable9, dstTable10, dstTable11, dstTable12, dstTable13, dstTable14, dstTable15, dstTable16, dstTable17, dstTable18, dstTable19, dstTable20, dstTable21, dstTable22, dstTable23, dstTable24, dstTable25, dstTable26, dstTable27, dstTable28, dstTable29, dstTable30};
        // zoneInfo1 starts with 25, the position of AEST in zoneNames. Its last two values, 77 and
        // 16, are the zoneIds positions of Sydney and Canberra.
        zoneInfo1 = new int[]{25, 36000000, 0, 1, 0, 840, 319, 144, 38, 319, 144, 14, -1, -1, 77, 16};
        zoneInfo2 = new int[]{31, -14400000, 0, 1, 3, 270, 100, 0, 32, 101, 127, 5, -1, 8, 68};
        zoneInfo3 = new int[]{30, 7200000, 0, 1, 2, 520, 187, 0, 42, 202, 67, 17, -1, 35, 14};
        // zoneInfo4 is one of four records, with zoneInfo25, zoneInfo26 and zoneInfo27, whose
        // fourth element is 0. Those four also have -1 as the fifth element. Every other record
        // has 1 as the fourth element and a fifth element from 0 to 29, the index range of
        // dstTables.
        zoneInfo4 = new int[]{18, 19800000, 3600000, 0, -1, 660, 244, 62, 22, 0, 0, -1, -1, -1, 53, 24, 15};
        zoneInfo5 = new int[]{15, 12600000, 3600001, 1, 4, 580, 221, 57, 23, 222, 58, 0, -1, -1, 78, 38};
        zoneInfo6 = new int[]{32, 10800000, 0, 1, 5, 560, 203, 0, 43, 212, 61, 18, -1, -1, 6};
        zoneInfo7 = new int[]{23, 34200000, 0, 1, 0, 820, 305, 121, 24, 308, 140, 52, -1, -1};
        zoneInfo8 = new int[]{34, 43200000, 0, 1, 7, 950, 332, 0, 40, 345, 154, 15, -1, -1, 4};
        // zoneInfo9 and zoneInfo10 both start with 33, the Brazil position in zoneNames. No other
        // first value appears twice.
        zoneInfo9 = new int[]{33, -14400000, 0, 1, 1, 270, 80, 0, 32, 113, 120, 7, -1, -1};
        zoneInfo10 = new int[]{33, -10800000, 0, 1, 1, 320, 102, 0, 31, 118, 127, 3, -1, -1, 63, 69, 13};
        // zoneInfo11 starts with 11, the UTC position in zoneNames. Its last five values, 44, 28,
        // 22, 62 and 19, are the zoneIds positions of London, Dublin, Dakar, Reykjavik and
        // Casablanca.
        zoneInfo11 = new int[]{11, 0, 0, 1, 8, 440, 148, 0, 25, 165, 0, 1, -1, -1, 44, 28, 22, 62, 19};
        zoneInfo12 = new int[]{12, 3600000, 0, 1, 9, 480, 163, 0, 41, 167, 0, 13, -1, -1, 76, 21, 10, 58, 65, 46, 0, 41};
        zoneInfo13 = new int[]{24, 36000000, 2, 1, 10, 840, 302, 0, 38, 302, 0, -1, -1, 0};
        zoneInfo14 = new int[]{26, 39600000, 2, 1, 11, 880, 315, 0, 39, 0, 0, -1, -1, -1, 74};
        zoneInfo15 = new int[]{27, 43200000, 2, 1, 12, 950, 332, 0, 40, 0, 0, -1, -1, 7};
        zoneInfo16 = new int[]{13, 7200000, 0, 1, 13, 520, 187, 0, 42, 196, 0, 16, -1, 2, 32, 34, 2, 36, 37, 17, 3};
        zoneInfo17 = new int[]{14, 10800000, 2, 1, 14, 560, 203, 0, 43, 203, 0, -1, -1, 5, 75, 52, 64, 49, 40};
        zoneInfo18 = new int[]{16, 14400000, 2, 1, 15, 600, 218, 0, 44, 0, 0, -1, -1, -1, 7, 48};
        zoneInfo19 = new int[]{17, 18000000, 2, 1, 16, 640, 223, 0, 45, 224, 41, 19, -1, -1, 83, 39, 42};
        zoneInfo20 = new int[]{19, 21600000, 2, 1, 17, 680, 242, 0, 46, 243, 37, 20, -1, -1, 55, 27};
        zoneInfo21 = new int[]{20, 25200000, 2, 1, 18, 720, 252, 0, 47, 0, 0, -1, -1, -1, 30, 8, 35};
        zoneInfo22 = new int[]{21, 28800000, 2, 1, 19, 760, 253, 0, 48, 0, 0, -1, -1, 34, 9, 72, 33, 47, 73, 59};
        zoneInfo23 = new int[]{22, 32400000, 2, 1, 20, 800, 283, 0, 49, 0, 0, -1, -1, -1, 71, 79, 56};
        zoneInfo24 = new int[]{10, -3600000, 0, 1, 8, 400, 142, 0, 29, 0, 0, -1, -1, -1, 5};
        zoneInfo25 = new int[]{1, -36000000, 0, 0, -1, 40, 0, 0, 26, 0, 0, -1, -1, -1, 31};
        zoneInfo26 = new int[]{0, -39600000, 0, 0, -1, 0, 349, 0, 28, 0, 0, -1, 27, -1, 66};
        zoneInfo27 = new int[]{9, -7200000, 0, 0, -1, 360, 137, 0, 30, 0, 0, -1, -1, -1};
        zoneInfo28 = new int[]{8, -10800000, 0, 1, 21, 320, 102, 0, 31, 107, 0, 2, -1, 9};
        zoneInfo29 = new int[]{7, -14400000, 0, 1, 22, 300, 100, 0, 32, 100, 0, 4, -1, 1, 61, 18};
        zoneInfo30 = new int[]{6, -18000000, 0, 1, 23, 240, 84, 0, 33, 84, 0, 8, -1, -1, 57, 80, 26, 12, 60, 54, 82, 51, 11, 43};
        zoneInfo31 = new int[]{5, -21600000, 0, 1, 24, 200, 64, 0, 34, 66, 0, 9, -1, -1, 20, 23, 50};
        zoneInfo32 = new int[]{4, -25200000, 0, 1, 25, 160, 36, 0, 35, 38, 0, 10, -1, -1, 29, 25};
        zoneInfo33 = new int[]{3, -28800000, 0, 1, 26, 120, 32, 0, 36, 33, 0, 11, -1, -1, 81, 70, 67, 45};
        zoneInfo34 = new int[]{2, -32400000, 0, 1, 27, 80, 0, 0, 37, 6, 0, 12, -1, -1, 1};
        zoneInfo35 = new int[]{29, 28800000, 0, 1, 28, 760, 253, 0, 48, 277, 39, 50, -1, -1};
        zoneInfo36 = new int[]{28, 7200000, 0, 1, 29, 520, 187, 0, 42, 188, 129, 51, -1, -1};
        // Index i of zoneInfos holds zoneInfo(i + 1). Like cityRules, it refers to the same arrays
        // rather than copies.
        zoneInfos = new int[][]{zoneInfo1, zoneInfo2, zoneInfo3, zoneInfo4, zoneInfo5, zoneInfo6, zoneInfo7, zoneInfo8, zoneInfo9, zoneInfo10, zoneInfo11, zoneInfo12, zoneInfo13, zoneInfo14, zoneInfo15, zoneInfo16, zoneInfo17, zoneInfo18, zoneInfo19, zoneInfo20, zoneInfo21, zoneInfo22, zoneInfo23, zoneInfo24, zoneInfo25, zoneInfo26, zoneInfo27, zoneInfo28, zoneInfo29, zoneInfo30, zoneInfo31, zoneInfo32, zoneInfo33, zoneInfo34, zoneInfo35, zoneInfo36};
        // Runs last so that the name lists and wrapped texts exist by the time the constructor
        // returns. labelFont is already set, because field initialisers run before this body.
        setLocale(s);
    }

    /**
     * Replaces every name list and label with one language's text and then re-wraps the long
     * notes. Each block is a separate if on an exact, case-sensitive tag, so at most one block
     * runs. s must not be null, since s.equals is called on it directly.
     */
    public void setLocale(String s) {
        // The four Vectors are created anew before any block runs, so a second call replaces the
        // names instead of appending to them. The capacities are only starting sizes; Vector grows
        // as needed, so all 85 city names fit even though this one starts at 84.
        cityNames = new Vector(84);
        monthNames = new Vector(12);
        zoneNames = new Vector(35);
        languageNames = new Vector(10);
        // Each locale block sets the same 29 label strings, then adds 35 zone names, 85 city
        // names, 12 month names and 5 language names. Every block keeps that same order.
        if (s.equals("de-DE")) {
            dstSettingsTitle = "SZ-Einstellungen";
            setFavouriteLabel = "Als Favorit";
            timeFormatLabel = "Zeitformat";
            goToFavouriteLabel = "Gehe zu Favorit";
            menuLabel = "Men\u00fc";
            selectLabel = "W\u00e4hlen";
            cancelLabel = "Abbruch";
            resetDstLabel = "Sommerzeit r\u00fccks.";
            settingsLabel = "Einstellungen";
            generalInfoLabel = "Allgemeine Infos";
            yesLabel = "Ja";
            noLabel = "Nein";
            automaticLabel = "Automatisch";
            onLabel = "Ein";
            offLabel = "Aus";
            viewLabel = "Ansicht";
            exitLabel = "Beenden";
            backLabel = "Zur\u00fcck";
            dstWarning = "Diese Option aktiviert f\u00fcr alle Orte und Zeitzonen wieder die Berechnung der Sommerzeit! Fortsetzen?";
            helpText = "Verwenden Sie die Navigationstasten, um in der Karte zu navigieren. Dr\u00fccken Sie \'*\' oder \'#\', um zu vergr\u00f6\u00dfern oder verkleinern. Mit dem Softkey \'Anzeigen\' oder durch Dr\u00fccken k\u00f6nnen Sie die aktive Ansicht wechseln.";
            worldClockNote = "Die Weltzeituhr zeigt die lokale Zeit normalerweise richtig an. Zu Abweichungen kann es aber wegen unterschiedlicher Anfangs- und Endtermine f\u00fcr die Sommerzeit kommen. Deshalb sollten Sie die angezeigte Zeit gegebenenfalls \u00fcberpr\u00fcfen.";
            dstColourNote = "Die Standardzeit wird wei\u00df, die geltende Sommerzeit gelb/rot angezeigt.";
            dstNote = "Die Sommerzeit gilt standardm\u00e4\u00dfig, kann aber manuell unter \'Sommerzeit\' f\u00fcr den jeweiligen Ort ein- oder ausgeschaltet werden.";
            favouriteNote = "Mit \'Als Favorit\' und \'Gehe zu Favorit\' gelangen Sie schnell zu bevorzugten Orten.";
            amLabel = "AM";
            pmLabel = "PM";
            hour12Label = "12 Stunden";
            hour24Label = "24 Stunden";
            languageLabel = "Sprache";
            // Zone names follow an order shared by every locale. The fixed offsets run from UTC-11
            // to UTC+12, with ACST placed after UTC+9 and AEST after UTC+10. Seven named regions
            // follow, Namibia through New Zealand. The first elements of the zoneInfo records
            // match positions in this order.
            zoneNames.addElement("UTC-11");
            zoneNames.addElement("UTC-10");
            zoneNames.addElement("UTC-9");
            zoneNames.addElement("UTC-8");
            zoneNames.addElement("UTC-7");
            zoneNames.addElement("UTC-6");
            zoneNames.addElement("UTC-5");
            zoneNames.addElement("UTC-4");
            zoneNames.addElement("UTC-3");
            zoneNames.addElement("UTC-2");
            zoneNames.addElement("UTC-1");
            zoneNames.addElement("UTC");
            zoneNames.addElement("UTC+1");
            zoneNames.addElement("UTC+2");
            zoneNames.addElement("UTC+3");
            zoneNames.addElement("UTC+3:30");
            zoneNames.addElement("UTC+4");
            zoneNames.addElement("UTC+5");
            zoneNames.addElement("UTC+5:30");
            zoneNames.addElement("UTC+6");
            zoneNames.addElement("UTC+7");
            zoneNames.addElement("UTC+8");
            zoneNames.addElement("UTC+9");
            zoneNames.addElement("ACST");
            zoneNames.addElement("UTC+10");
            zoneNames.addElement("AEST");
            zoneNames.addElement("UTC+11");
            zoneNames.addElement("UTC+12");
            zoneNames.addElement("Namibia");
            zoneNames.addElement("Mongolei");
            zoneNames.addElement("\u00c4gypten");
            zoneNames.addElement("Chile");
            zoneNames.addElement("Irak");
            zoneNames.addElement("Brasilien");
            zoneNames.addElement("Neuseeland");
            // Cities are added in the order that the first elements of the cityRules refer to,
            // which is not alphabetical. Inserting or moving a city here means doing the same in
            // all five blocks and renumbering those first elements. The 85 bound in getCityName
            // then also has to change.
            cityNames.addElement("Samoa");
            cityNames.addElement("Hawaii");
            cityNames.addElement("Anchorage");
            cityNames.addElement("Vancouver");
            cityNames.addElement("Seattle");
            cityNames.addElement("San Francisco");
            cityNames.addElement("Los Angeles");
            cityNames.addElement("Edmonton");
            cityNames.addElement("Denver");
            cityNames.addElement("Chicago");
            cityNames.addElement("Dallas");
            cityNames.addElement("Mexico City");
            cityNames.addElement("Ottawa");
            cityNames.addElement("Toronto");
            cityNames.addElement("Detroit");
            cityNames.addElement("Boston");
            cityNames.addElement("Philadelphia");
            cityNames.addElement("New York");
            cityNames.addElement("Washington DC");
            cityNames.addElement("Miami");
            cityNames.addElement("Bogota");
            cityNames.addElement("Lima");
            cityNames.addElement("Puerto Rico");
            cityNames.addElement("Caracas");
            cityNames.addElement("Santiago");
            cityNames.addElement("Rio de Janeiro");
            cityNames.addElement("Sao Paulo");
            cityNames.addElement("Buenos Aires");
            cityNames.addElement("Azoren");
            cityNames.addElement("Reykjavik");
            cityNames.addElement("Dublin");
            cityNames.addElement("London");
            cityNames.addElement("Dakar");
            cityNames.addElement("Stockholm");
            cityNames.addElement("Kopenhagen");
            cityNames.addElement("Berlin");
            cityNames.addElement("Paris");
            cityNames.addElement("Rom");
            cityNames.addElement("Madrid");
            cityNames.addElement("Athen");
            cityNames.addElement("Algier");
            cityNames.addElement("Casablanca");
            cityNames.addElement("Lagos");
            cityNames.addElement("Helsinki");
            cityNames.addElement("Istanbul");
            cityNames.addElement("Ankara");
            cityNames.addElement("Jerusalem");
            cityNames.addElement("Kairo");
            cityNames.addElement("Khartoum");
            cityNames.addElement("Johannesburg");
            cityNames.addElement("Cape Town");
            cityNames.addElement("St. Petersburg");
            cityNames.addElement("Moskau");
            cityNames.addElement("Bagdad");
            cityNames.addElement("Riyadh");
            cityNames.addElement("Mekka");
            cityNames.addElement("Baku");
            cityNames.addElement("Mauritius");
            cityNames.addElement("Jekaterinburg");
            cityNames.addElement("Karachi");
            cityNames.addElement("Lahore");
            cityNames.addElement("Omsk");
            cityNames.addElement("Dhaka");
            cityNames.addElement("Hanoi");
            cityNames.addElement("Bangkok");
            cityNames.addElement("Jakarta");
            cityNames.addElement("Peking");
            cityNames.addElement("Schanghai");
            cityNames.addElement("Hongkong");
            cityNames.addElement("Manila");
            cityNames.addElement("Singapur");
            cityNames.addElement("Perth");
            cityNames.addElement("Seoul");
            cityNames.addElement("Tokyo");
            cityNames.addElement("Osaka");
            // Alice Springs, position 75, is the one city name with no cityRule.
            cityNames.addElement("Alice Springs");
            cityNames.addElement("Sydney");
            cityNames.addElement("Canberra");
            cityNames.addElement("Solomonen");
            cityNames.addElement("Auckland");
            cityNames.addElement("Teheran");
            cityNames.addElement("Kabul");
            cityNames.addElement("Mumbai");
            cityNames.addElement("Delhi");
            cityNames.addElement("Kalkutta");
            // January comes first, so a month number from 0 to 11 picks its name directly.
            monthNames.addElement("Jan");
            monthNames.addElement("Feb");
            monthNames.addElement("M\u00e4r");
            monthNames.addElement("Apr");
            monthNames.addElement("Mai");
            monthNames.addElement("Jun");
            monthNames.addElement("Jul");
            monthNames.addElement("Aug");
            monthNames.addElement("Sep");
            monthNames.addElement("Okt");
            monthNames.addElement("Nov");
            monthNames.addElement("Dez");
            // The language list is the same, untranslated, in every block, so its positions do not
            // depend on the current language.
            languageNames.addElement("English");
            languageNames.addElement("Fran\u00e7ais");
            languageNames.addElement("Deutsch");
            languageNames.addElement("Italiano");
            languageNames.addElement("Espa\u00f1ol");
        }
        // en-UK uses the same field order and list order as the de-DE block, so index i names the
        // same city, zone or month in both.
        if (s.equals("en-UK")) {
            dstSettingsTitle = "DST settings";
            setFavouriteLabel = "Set as favourite";
            timeFormatLabel = "Time format";
            goToFavouriteLabel = "Go to favourite";
            menuLabel = "Menu";
            selectLabel = "Select";
            cancelLabel = "Cancel";
            resetDstLabel = "Reset DST settings";
            settingsLabel = "Settings";
            generalInfoLabel = "General info";
            yesLabel = "Yes";
            noLabel = "No";
            automaticLabel = "Automatic";
            onLabel = "On";
            offLabel = "Off";
            viewLabel = "View";
            exitLabel = "Exit";
            backLabel = "Back";
            dstWarning = "This will reset all locations and time zones to automatic calculation of Daylight Savings Time! Continue?";
            helpText = "Use navigation keys to move around the map. Press * or # to zoom in and zoom out. Use View softkey or CENTER press to toggle the active view.";
            worldClockNote = "World Clock is designed to provide the most accurate current local time. However, because of variations in e.g. daylight savings practices always check the given information for critical applications.";
            dstColourNote = "The colour white is used for standard time and yellow/red is used when daylight savings time (DST) is observed.";
            dstNote = "Daylight savings time is observed automatically by default, but can be switched on/off manually (under DST settings for each location).";
            favouriteNote = "Use Set as favourite and Go to favourite to quickly move to a favourite location.";
            amLabel = "AM";
            pmLabel = "PM";
            hour12Label = "12 hour";
            hour24Label = "24 hour";
            languageLabel = "Language";
            zoneNames.addElement("UTC-11");
            zoneNames.addElement("UTC-10");
            zoneNames.addElement("UTC-9");
            zoneNames.addElement("UTC-8");
            zoneNames.addElement("UTC-7");
            zoneNames.addElement("UTC-6");
            zoneNames.addElement("UTC-5");
            zoneNames.addElement("UTC-4");
            zoneNames.addElement("UTC-3");
            zoneNames.addElement("UTC-2");
            zoneNames.addElement("UTC-1");
            zoneNames.addElement("UTC");
            zoneNames.addElement("UTC+1");
            zoneNames.addElement("UTC+2");
            zoneNames.addElement("UTC+3");
            zoneNames.addElement("UTC+3:30");
            zoneNames.addElement("UTC+4");
            zoneNames.addElement("UTC+5");
            zoneNames.addElement("UTC+5:30");
            zoneNames.addElement("UTC+6");
            zoneNames.addElement("UTC+7");
            zoneNames.addElement("UTC+8");
            zoneNames.addElement("UTC+9");
            zoneNames.addElement("ACST");
            zoneNames.addElement("UTC+10 ");
            zoneNames.addElement("AEST");
            zoneNames.addElement("UTC+11");
            zoneNames.addElement("UTC+12");
            zoneNames.addElement("Namibia");
            zoneNames.addElement("Mongolia");
            zoneNames.addElement("Egypt");
            zoneNames.addElement("Chile");
            zoneNames.addElement("Iraq");
            zoneNames.addElement("Brazil");
            zoneNames.addElement("New Zealand");
            cityNames.addElement("Samoa");
            cityNames.addElement("Hawaiian Islands");
            cityNames.addElement("Anchorage");
            cityNames.addElement("Vancouver");
            cityNames.addElement("Seattle");
            cityNames.addElement("San Francisco");
            cityNames.addElement("Los Angeles");
            cityNames.addElement("Edmonton");
            cityNames.addElement("Denver");
            cityNames.addElement("Chicago");
            cityNames.addElement("Dallas");
            cityNames.addElement("Mexico City");
            cityNames.addElement("Ottawa");
            cityNames.addElement("Toronto");
            cityNames.addElement("Detroit");
            cityNames.addElement("Boston");
            cityNames.addElement("Philadelphia");
            cityNames.addElement("New York");
            cityNames.addElement("Washington DC");
            cityNames.addElement("Miami");
            cityNames.addElement("Bogota");
            cityNames.addElement("Lima");
            cityNames.addElement("Puerto Rico");
            cityNames.addElement("Caracas");
            cityNames.addElement("Santiago");
            cityNames.addElement("Rio de Janeiro");
            cityNames.addElement("Sao Paulo");
            cityNames.addElement("Buenos Aires");
            cityNames.addElement("Azores");
            cityNames.addElement("Reykjavik");
            cityNames.addElement("Dublin");
            cityNames.addElement("London");
            cityNames.addElement("Dakar");
            cityNames.addElement("Stockholm");
            cityNames.addElement("Copenhagen");
            cityNames.addElement("Berlin");
            cityNames.addElement("Paris");
            cityNames.addElement("Rome");
            cityNames.addElement("Madrid");
            cityNames.addElement("Athens");
            cityNames.addElement("Algiers");
            cityNames.addElement("Casablanca");
            cityNames.addElement("Lagos");
            cityNames.addElement("Helsinki");
            cityNames.addElement("Istanbul");
            cityNames.addElement("Ankara");
            cityNames.addElement("Jerusalem");
            cityNames.addElement("Cairo");
            cityNames.addElement("Khartoum");
            cityNames.addElement("Johannesburgh");
            cityNames.addElement("Cape Town");
            cityNames.addElement("St Petersburg");
            cityNames.addElement("Moscow");
            cityNames.addElement("Baghdad");
            cityNames.addElement("Riyadh");
            cityNames.addElement("Mecca");
            cityNames.addElement("Baku");
            cityNames.addElement("Mauritius");
            cityNames.addElement("Yekaterinburg");
            cityNames.addElement("Karachi");
            cityNames.addElement("Lahore");
            cityNames.addElement("Omsk");
            cityNames.addElement("Dhaka");
            cityNames.addElement("Hanoi");
            cityNames.addElement("Bangkok");
            cityNames.addElement("Jakarta");
            cityNames.addElement("Beijing");
            cityNames.addElement("Shanghai");
            cityNames.addElement("Hong Kong");
            cityNames.addElement("Manila");
            cityNames.addElement("Singapore");
            cityNames.addElement("Perth");
            cityNames.addElement("Seoul");
            cityNames.addElement("Tokyo");
            cityNames.addElement("Osaka");
            cityNames.addElement("Alice Springs");
            cityNames.addElement("Sydney");
            cityNames.addElement("Canberra");
            cityNames.addElement("Solomon Islands");
            cityNames.addElement("Auckland");
            cityNames.addElement("Teheran");
            cityNames.addElement("Kabul");
            cityNames.addElement("Mumbai");
            cityNames.addElement("Delhi");
            cityNames.addElement("Calcutta");
            monthNames.addElement("Jan");
            monthNames.addElement("Feb");
            monthNames.addElement("Mar");
            monthNames.addElement("Apr");
            monthNames.addElement("May");
            monthNames.addElement("Jun");
            monthNames.addElement("Jul");
            monthNames.addElement("Aug");
            monthNames.addElement("Sept");
            monthNames.addElement("Oct");
            monthNames.addElement("Nov");
            monthNames.addElement("Dec");
            languageNames.addElement("English");
            languageNames.addElement("Fran\u00e7ais");
            languageNames.addElement("Deutsch");
            languageNames.addElement("Italiano");
            languageNames.addElement("Espa\u00f1ol");
        }
        // es-ES follows the same layout; only the strings differ.
        if (s.equals("es-ES")) {
            dstSettingsTitle = "Ajustes DST";
            setFavouriteLabel = "Def. como favorito";
            timeFormatLabel = "Formato de hora";
            goToFavouriteLabel = "Ir a favorito";
            menuLabel = "Men\u00fa";
            selectLabel = "Selecc.";
            cancelLabel = "Cancelar";
            resetDstLabel = "Restabl. ajust. DST";
            settingsLabel = "Ajustes";
            generalInfoLabel = "Info. general";
            yesLabel = "S\u00ed";
            noLabel = "No";
            automaticLabel = "Autom\u00e1ticos";
            onLabel = "Activar";
            offLabel = "Desactivar";
            viewLabel = "Vista ";
            exitLabel = "Salir";
            backLabel = "Atr\u00e1s";
            dstWarning = "Esto restablecer\u00e1 todas las ubicaciones y zonas horarias con el c\u00e1lculo autom\u00e1tico del horario de verano. \u00bfDesea continuar?";
            helpText = "Utilice las teclas de navegaci\u00f3n para desplazarse por el mapa. Pulse * o # para acercar o alejar la imagen. Utilice la tecla Vista o el bot\u00f3n central para alternar la vista activa.";
            worldClockNote = "World Clock est\u00e1 destinado a ofrecer la hora local actual m\u00e1s precisa. No obstante, debido a las variaciones, p. ej., el cambio de horario de verano, consulte siempre la informaci\u00f3n que se ofrece para aplicaciones cr\u00edticas.";
            dstColourNote = "El color blanco se utiliza para la hora est\u00e1ndar y el amarillo/rojo cuando se tiene en cuenta el horario de verano (DST).";
            dstNote = "El horario de verano se tiene en cuenta autom\u00e1ticamente por defecto, pero puede activarse o desactivarse manualmente (en ajustes de DST para cada ubicaci\u00f3n).";
            favouriteNote = "Utilice Definir como favorito e Ir a fovorito para pasar r\u00e1pidamente a una ubicaci\u00f3n favorita.";
            amLabel = "AM";
            pmLabel = "PM";
            hour12Label = "12 horas";
            hour24Label = "24 horas";
            languageLabel = "Idioma";
            zoneNames.addElement("UTC-11");
            zoneNames.addElement("UTC-10");
            zoneNames.addElement("UTC-9");
            zoneNames.addElement("UTC-8");
            zoneNames.addElement("UTC-7");
            zoneNames.addElement("UTC-6");
            zoneNames.addElement("UTC-5");
            zoneNames.addElement("UTC-4");
            zoneNames.addElement("UTC-3");
            zoneNames.addElement("UTC-2");
            zoneNames.addElement("UTC-1");
            zoneNames.addElement("UTC");
            zoneNames.addElement("UTC+1");
            zoneNames.addElement("UTC+2");
            zoneNames.addElement("UTC+3");
            zoneNames.addElement("UTC+3:30");
            zoneNames.addElement("UTC+4");
            zoneNames.addElement("UTC+5");
            zoneNames.addElement("UTC+5:30");
            zoneNames.addElement("UTC+6");
            zoneNames.addElement("UTC+7");
            zoneNames.addElement("UTC+8");
            zoneNames.addElement("UTC+9");
            zoneNames.addElement("ACST");
            zoneNames.addElement("UTC+10");
            zoneNames.addElement("AEST");
            zoneNames.addElement("UTC+11");
            zoneNames.addElement("UTC+12");
            zoneNames.addElement("Namibia");
            zoneNames.addElement("Mongolia");
            zoneNames.addElement("Egipto");
            zoneNames.addElement("Chile");
            zoneNames.addElement("Iraq");
            zoneNames.addElement("Brasil");
            zoneNames.addElement("Nueva Zelanda");
            cityNames.addElement("Samoa");
            cityNames.addElement("Islas Hawaianas");
            cityNames.addElement("Anchorage");
            cityNames.addElement("Vancouver");
            cityNames.addElement("Seattle");
            cityNames.addElement("San Francisco");
            cityNames.addElement("Los \u00c1ngeles");
            cityNames.addElement("Edmonton");
            cityNames.addElement("Denver");
            cityNames.addElement("Chicago");
            cityNames.addElement("Dallas");
            cityNames.addElement("Ciudad de M\u00e9xico");
            cityNames.addElement("Ottawa");
            cityNames.addElement("Toronto");
            cityNames.addElement("Detroit");
            cityNames.addElement("Boston");
            cityNames.addElement("Filadelfia");
            cityNames.addElement("Nueva York");
            cityNames.addElement("Washington DC");
            cityNames.addElement("Miami");
            cityNames.addElement("Bogot\u00e1");
            cityNames.addElement("Lima");
            cityNames.addElement("Puerto Rico");
            cityNames.addElement("Caracas");
            cityNames.addElement("Santiago");
            cityNames.addElement("R\u00edo de Janeiro");
            cityNames.addElement("Sao Paulo");
            cityNames.addElement("Buenos Aires");
            cityNames.addElement("Azores");
            cityNames.addElement("Reikiavik");
            cityNames.addElement("Dubl\u00edn");
            cityNames.addElement("Londres");
            cityNames.addElement("Dakar");
            cityNames.addElement("Estocolmo");
            cityNames.addElement("Copenhague");
            cityNames.addElement("Berl\u00edn");
            cityNames.addElement("Par\u00eds");
            cityNames.addElement("Roma");
            cityNames.addElement("Madrid");
            cityNames.addElement("Atenas");
            cityNames.addElement("Argel");
            cityNames.addElement("Casablanca");
            cityNames.addElement("Lagos");
            cityNames.addElement("Helsinki");
            cityNames.addElement("Estambul");
            cityNames.addElement("Ankara");
            cityNames.addElement("Jerusal\u00e9n");
            cityNames.addElement("El Cairo");
            cityNames.addElement("Jartum");
            cityNames.addElement("Johannesburgo");
            cityNames.addElement("Ciudad del Cabo");
            cityNames.addElement("San Petersburgo");
            cityNames.addElement("Mosc\u00fa");
            cityNames.addElement("Bagdad");
            cityNames.addElement("Riad");
            cityNames.addElement("La Meca");
            cityNames.addElement("Bak\u00fa");
            cityNames.addElement("Mauricio");
            cityNames.addElement("Yekaterinburg");
            cityNames.addElement("Karachi");
            cityNames.addElement("Lahore");
            cityNames.addElement("Omsk");
            cityNames.addElement("Dhaka");
            cityNames.addElement("Hanoi");
            cityNames.addElement("Bangkok");
            cityNames.addElement("Yakarta");
            cityNames.addElement("Pek\u00edn");
            cityNames.addElement("Shanghai");
            cityNames.addElement("Hong Kong");
            cityNames.addElement("Manila");
            cityNames.addElement("Singapur");
            cityNames.addElement("Perth");
            cityNames.addElement("Se\u00fal");
            cityNames.addElement("Tokio");
            cityNames.addElement("Osaka");
            cityNames.addElement("Alice Springs");
            cityNames.addElement("Sydney");
            cityNames.addElement("Canberra");
            cityNames.addElement("Islas Salom\u00f3n");
            cityNames.addElement("Auckland");
            cityNames.addElement("Teher\u00e1n");
            cityNames.addElement("Kabul");
            cityNames.addElement("Mumbai");
            cityNames.addElement("Delhi");
            cityNames.addElement("Calcuta");
            monthNames.addElement("Ene");
            monthNames.addElement("Feb");
            monthNames.addElement("Mar");
            monthNames.addElement("Abr");
            monthNames.addElement("May");
            monthNames.addElement("Jun");
            monthNames.addElement("Jul");
            monthNames.addElement("Ago");
            monthNames.addElement("Sep");
            monthNames.addElement("Oct");
            monthNames.addElement("Nov");
            monthNames.addElement("Dic");
            languageNames.addElement("English");
            languageNames.addElement("Fran\u00e7ais");
            languageNames.addElement("Deutsch");
            languageNames.addElement("Italiano");
            languageNames.addElement("Espa\u00f1ol");
        }
        // fr-FR follows the same layout; only the strings differ.
        if (s.equals("fr-FR")) {
            dstSettingsTitle = "Param\u00e8tres DST";
            setFavouriteLabel = "D\u00e9f. comme favori";
            timeFormatLabel = "Format";
            goToFavouriteLabel = "Aller \u00e0 Favori";
            menuLabel = "Menu";
            selectLabel = "S\u00e9lection";
            cancelLabel = "Annuler";
            resetDstLabel = "R\u00e9init. param. DST";
            settingsLabel = "Param\u00e8tres";
            generalInfoLabel = "Infos g\u00e9n\u00e9rales";
            yesLabel = "Oui";
            noLabel = "Non";
            automaticLabel = "Automatique";
            onLabel = "Activ\u00e9";
            offLabel = "D\u00e9sactiv\u00e9";
            viewLabel = "Afficher";
            exitLabel = "Fermer";
            backLabel = "Retour";
            dstWarning = "Cette op\u00e9ration r\u00e9initialisera tous les emplacements et fuseaux horaires pour calculer automatiquement l\'heure d\'\u00e9t\u00e9. Continuer?";
            helpText = "Utilisez des touches de navigation pour vous d\u00e9placer sur la carte. Appuyez sur * ou sur # pour faire un zoom avant et un zoom arri\u00e8re. Utilisez la touche programmable Afficher ou appuyez au centre pour permuter la vue active.";
            worldClockNote = "World Clock pour fournir l\'heure locale actuelle avec la plus haute pr\u00e9cision. Toutefois, en raison des variations telles que le syst\u00e8me de l\'heure d\'\u00e9t\u00e9, il convient de toujours v\u00e9rifier les informations donn\u00e9es pour les applications critiques.";
            dstColourNote = "La couleur blanche est utilis\u00e9e pour l\'heure standard tandis que les couleurs jaune/rouge sont employ\u00e9es dans le cas o\u00f9 l\'heure d\'\u00e9t\u00e9 est observ\u00e9e.";
            dstNote = "L\'heure d\'\u00e9t\u00e9 est observ\u00e9e automatiquement par d\u00e9faut, mais vous pouvez l\'activer/d\u00e9sactiver manuellement (\u00e0 partir des param\u00e8tres d\'heure d\'\u00e9t\u00e9 de chaque endroit).";
            favouriteNote = "Utilisez D\u00e9finir comme favori et Acc\u00e9der au favori pour acc\u00e9der rapidement \u00e0 un endroit favori.";
            amLabel = "AM";
            pmLabel = "PM";
            hour12Label = "12 heures";
            hour24Label = "24 heures";
            languageLabel = "Langue";
            zoneNames.addElement("UTC-11");
            zoneNames.addElement("UTC-10");
            zoneNames.addElement("UTC-9");
            zoneNames.addElement("UTC-8");
            zoneNames.addElement("UTC-7");
            zoneNames.addElement("UTC-6");
            zoneNames.addElement("UTC-5");
            zoneNames.addElement("UTC-4");
            zoneNames.addElement("UTC-3");
            zoneNames.addElement("UTC-2");
            zoneNames.addElement("UTC-1");
            zoneNames.addElement("UTC");
            zoneNames.addElement("UTC+1");
            zoneNames.addElement("UTC+2");
            zoneNames.addElement("UTC+3");
            zoneNames.addElement("UTC+3:30");
            zoneNames.addElement("UTC+4");
            zoneNames.addElement("UTC+5");
            zoneNames.addElement("UTC+5:30");
            zoneNames.addElement("UTC+6");
            zoneNames.addElement("UTC+7");
            zoneNames.addElement("UTC+8");
            zoneNames.addElement("UTC+9");
            zoneNames.addElement("ACST");
            zoneNames.addElement("UTC+10");
            zoneNames.addElement("AEST");
            zoneNames.addElement("UTC+11");
            zoneNames.addElement("UTC+12");
            zoneNames.addElement("Namibie");
            zoneNames.addElement("Mongolie");
            zoneNames.addElement("Egypte");
            zoneNames.addElement("Chili");
            zoneNames.addElement("Iraq");
            zoneNames.addElement("Br\u00e9sil");
            zoneNames.addElement("Nouvelle-Z\u00e9lande");
            cityNames.addElement("Samoa");
            cityNames.addElement("Hawa\u00ef (Iles)");
            cityNames.addElement("Anchorage");
            cityNames.addElement("Vancouver");
            cityNames.addElement("Seattle");
            cityNames.addElement("San Francisco");
            cityNames.addElement("Los Angeles");
            cityNames.addElement("Edmonton");
            cityNames.addElement("Denver");
            cityNames.addElement("Chicago");
            cityNames.addElement("Dallas");
            cityNames.addElement("Mexico City");
            cityNames.addElement("Ottawa");
            cityNames.addElement("Toronto");
            cityNames.addElement("Detroit");
            cityNames.addElement("Boston");
            cityNames.addElement("Philadelphie");
            cityNames.addElement("New York");
            cityNames.addElement("Washington DC");
            cityNames.addElement("Miami");
            cityNames.addElement("Bogota");
            cityNames.addElement("Lima");
            cityNames.addElement("Porto Rico");
            cityNames.addElement("Caracas");
            cityNames.addElement("Santiago");
            cityNames.addElement("Rio de Janeiro");
            cityNames.addElement("Sao Paulo");
            cityNames.addElement("Buenos Aires");
            cityNames.addElement("A\u00e7ores");
            cityNames.addElement("Reykjavik");
            cityNames.addElement("Dublin");
            cityNames.addElement("Londres");
            cityNames.addElement("Dakar");
            cityNames.addElement("Stockholm");
            cityNames.addElement("Copenhague");
            cityNames.addElement("Berlin");
            cityNames.addElement("Paris");
            cityNames.addElement("Rome");
            cityNames.addElement("Madrid");
            cityNames.addElement("Ath\u00e8nes");
            cityNames.addElement("Alger");
            cityNames.addElement("Casablanca");
            cityNames.addElement("Lagos");
            cityNames.addElement("Helsinki");
            cityNames.addElement("Istanbul");
            cityNames.addElement("Ankara");
            cityNames.addElement("J\u00e9rusalem");
            cityNames.addElement("Le Caire");
            cityNames.addElement("Khartoum");
            cityNames.addElement("Johannesburgh");
            cityNames.addElement("Le Cap");
            cityNames.addElement("Saint-P\u00e9tersbourg");
            cityNames.addElement("Moscou");
            cityNames.addElement("Bagdad");
            cityNames.addElement("Riyad");
            cityNames.addElement("La Mecque");
            cityNames.addElement("Bakou");
            cityNames.addElement("Mauritanie");
            cityNames.addElement("Ekat\u00e9rinbourg");
            cityNames.addElement("Karachi");
            cityNames.addElement("Lahore");
            cityNames.addElement("Omsk");
            cityNames.addElement("Dhaka");
            cityNames.addElement("Hano\u00ef");
            cityNames.addElement("Bangkok");
            cityNames.addElement("Jakarta");
            cityNames.addElement("P\u00e9kin");
            cityNames.addElement("Shanghai");
            cityNames.addElement("Hong Kong");
            cityNames.addElement("Manille");
            cityNames.addElement("Singapour");
            cityNames.addElement("Perth");
            cityNames.addElement("S\u00e9oul");
            cityNames.addElement("Tokyo");
            cityNames.addElement("Osaka");
            cityNames.addElement("Alice Springs");
            cityNames.addElement("Sydney");
            cityNames.addElement("Canberra");
            cityNames.addElement("Salomon (Iles)");
            cityNames.addElement("Auckland");
            cityNames.addElement("T\u00e9h\u00e9ran");
            cityNames.addElement("Kaboul");
            cityNames.addElement("Mumba\u00ef");
            cityNames.addElement("Delhi");
            cityNames.addElement("Calcutta");
            monthNames.addElement("Jan");
            monthNames.addElement("F\u00e9v");
            monthNames.addElement("Mar");
            monthNames.addElement("Avr");
            monthNames.addElement("Mai");
            monthNames.addElement("Jun");
            monthNames.addElement("Jul");
            monthNames.addElement("Ao\u00fb");
            monthNames.addElement("Sep");
            monthNames.addElement("Oct");
            monthNames.addElement("Nov");
            monthNames.addElement("D\u00e9c");
            languageNames.addElement("English");
            languageNames.addElement("Fran\u00e7ais");
            languageNames.addElement("Deutsch");
            languageNames.addElement("Italiano");
            languageNames.addElement("Espa\u00f1ol");
        }
        // it-IT follows the same layout; only the strings differ.
        if (s.equals("it-IT")) {
            dstSettingsTitle = "Impost. ora legale";
            setFavouriteLabel = "Imp.come preferito";
            timeFormatLabel = "Formato ora";
            goToFavouriteLabel = "Vai a preferito";
            menuLabel = "Menu";
            selectLabel = "Seleziona";
            cancelLabel = "Annulla";
            resetDstLabel = "Riprist.imp.ora leg.";
            settingsLabel = "Impostazioni";
            generalInfoLabel = "Info generali";
            yesLabel = "S\u00ec";
            noLabel = "No";
            automaticLabel = "Automatico";
            onLabel = "Attiva";
            offLabel = "Disattiva";
            viewLabel = "Visualiz.";
            exitLabel = "Esci";
            backLabel = "Indietro";
            dstWarning = "Verr\u00e0 ripristinato il calcolo automatico dell\'ora legale per tutte le localit\u00e0 e tutti i fusi orari. Continuare?";
            helpText = "Usare i tasti di navigazione per spostarsi sulla mappa. Premere * o # per ingrandire e ridurre. Usare il tasto funzione Visualizza o il tasto centrale per alternare tra le visualizzazioni attive.";
            worldClockNote = "World Clock \u00e8 concepito per fornire l\'ora locale corrente pi\u00f9 precisa. Tuttavia, a causa delle variazioni ad esempio nelle procedure di applicazione dell\'ora legale, controllare sempre le informazioni fornite per applicazioni importanti.";
            dstColourNote = "Per l\'ora solare viene utilizzato il colore bianco; quando viene applicata l\'ora legale, viene utilizzato il giallo/rosso.";
            dstNote = "L\'ora legale viene applicata automaticamente come impostazione predefinita, ma pu\u00f2 essere attivata/disattivata manualmente (nelle impostazioni dell\'ora legale di ogni localit\u00e0).";
            favouriteNote = "Utilizzare Imposta come preferito e Vai a preferito per spostarsi rapidamente in una localit\u00e0 preferita.";
            amLabel = "AM";
            pmLabel = "PM";
            hour12Label = "12 ore";
            hour24Label = "24 ore";
            languageLabel = "Lingua";
            zoneNames.addElement("UTC-11");
            zoneNames.addElement("UTC-10");
            zoneNames.addElement("UTC-9");
            zoneNames.addElement("UTC-8");
            zoneNames.addElement("UTC-7");
            zoneNames.addElement("UTC-6");
            zoneNames.addElement("UTC-5");
            zoneNames.addElement("UTC-4");
            zoneNames.addElement("UTC-3");
            zoneNames.addElement("UTC-2");
            zoneNames.addElement("UTC-1");
            zoneNames.addElement("UTC");
            zoneNames.addElement("UTC+1");
            zoneNames.addElement("UTC+2");
            zoneNames.addElement("UTC+3");
            zoneNames.addElement("UTC+3:30");
            zoneNames.addElement("UTC+4");
            zoneNames.addElement("UTC+5");
            zoneNames.addElement("UTC+5:30");
            zoneNames.addElement("UTC+6");
            zoneNames.addElement("UTC+7");
            zoneNames.addElement("UTC+8");
            zoneNames.addElement("UTC+9");
            // The Italian block writes the two Australian zones out in full where the others use
            // ACST and AEST. Zone names are never passed through wrapText here.
            zoneNames.addElement("Ora solare Australia centrale");
            zoneNames.addElement("UTC+10");
            zoneNames.addElement("Ora solare Australia orientale");
            zoneNames.addElement("UTC+11");
            zoneNames.addElement("UTC+12");
            zoneNames.addElement("Namibia");
            zoneNames.addElement("Mongolia");
            zoneNames.addElement("Egitto");
            zoneNames.addElement("Cile");
            zoneNames.addElement("Iraq");
            zoneNames.addElement("Brasile");
            zoneNames.addElement("Nuova Zelanda");
            cityNames.addElement("Samoa");
            cityNames.addElement("Isole Hawai");
            cityNames.addElement("Anchorage");
            cityNames.addElement("Vancouver");
            cityNames.addElement("Seattle");
            cityNames.addElement("San Francisco");
            cityNames.addElement("Los Angeles");
            cityNames.addElement("Edmonton");
            cityNames.addElement("Denver");
            cityNames.addElement("Chicago");
            cityNames.addElement("Dallas");
            cityNames.addElement("Citt\u00e0 del Messico");
            cityNames.addElement("Ottawa");
            cityNames.addElement("Toronto");
            cityNames.addElement("Detroit");
            cityNames.addElement("Boston");
            cityNames.addElement("Filadelfia");
            cityNames.addElement("New York");
            cityNames.addElement("Washington DC");
            cityNames.addElement("Miami");
            cityNames.addElement("Bogota");
            cityNames.addElement("Lima");
            cityNames.addElement("Portorico");
            cityNames.addElement("Caracas");
            cityNames.addElement("Santiago");
            cityNames.addElement("Rio de Janeiro");
            cityNames.addElement("San Paolo");
            cityNames.addElement("Buenos Aires");
            cityNames.addElement("Azzorre");
            cityNames.addElement("Reykjavik");
            cityNames.addElement("Dublino");
            cityNames.addElement("Londra");
            cityNames.addElement("Dakar");
            cityNames.addElement("Stoccolma");
            cityNames.addElement("Copenhagen");
            cityNames.addElement("Berlino");
            cityNames.addElement("Parigi");
            cityNames.addElement("Roma");
            cityNames.addElement("Madrid");
            cityNames.addElement("Atene");
            cityNames.addElement("Algeri");
            cityNames.addElement("Casablanca");
            cityNames.addElement("Lagos");
            cityNames.addElement("Helsinki");
            cityNames.addElement("Istanbul");
            cityNames.addElement("Ankara");
            cityNames.addElement("Gerusalemme");
            cityNames.addElement("Il Cairo");
            cityNames.addElement("Khartoum");
            cityNames.addElement("Johannesburgh");
            cityNames.addElement("Citt\u00e0 del Capo");
            cityNames.addElement("San Pietroburgo");
            cityNames.addElement("Mosca");
            cityNames.addElement("Baghdad");
            cityNames.addElement("Riyadh");
            cityNames.addElement("Mecca");
            cityNames.addElement("Baku");
            cityNames.addElement("Mauritius");
            cityNames.addElement("Yekaterinburg");
            cityNames.addElement("Karachi");
            cityNames.addElement("Lahore");
            cityNames.addElement("Omsk");
            cityNames.addElement("Dhaka");
            cityNames.addElement("Hanoi");
            cityNames.addElement("Bangkok");
            cityNames.addElement("Giacarta");
            cityNames.addElement("Beijing");
            cityNames.addElement("Shanghai");
            cityNames.addElement("Hong Kong");
            cityNames.addElement("Manila");
            cityNames.addElement("Singapore");
            cityNames.addElement("Perth");
            cityNames.addElement("Seoul");
            cityNames.addElement("Tokyo");
            cityNames.addElement("Osaka");
            cityNames.addElement("Alice Springs");
            cityNames.addElement("Sydney");
            cityNames.addElement("Canberra");
            cityNames.addElement("Isole Salomone");
            cityNames.addElement("Auckland");
            cityNames.addElement("Teheran");
            cityNames.addElement("Kabul");
            cityNames.addElement("Mumbai");
            cityNames.addElement("Delhi");
            cityNames.addElement("Calcutta");
            monthNames.addElement("Gen");
            monthNames.addElement("Feb");
            monthNames.addElement("Mar");
            monthNames.addElement("Apr");
            monthNames.addElement("Maggio");
            monthNames.addElement("Giu");
            monthNames.addElement("Lug");
            monthNames.addElement("Ago");
            monthNames.addElement("Set");
            monthNames.addElement("Ott");
            monthNames.addElement("Nov");
            monthNames.addElement("Dic");
            languageNames.addElement("English");
            languageNames.addElement("Fran\u00e7ais");
            languageNames.addElement("Deutsch");
            languageNames.addElement("Italiano");
            languageNames.addElement("Espa\u00f1ol");
        }
        // Wrapping runs after all the if blocks, so it uses whichever language last set these
        // strings. Each wrapText call builds a new array and ends with a System.gc() request, so
        // one language switch makes five wraps and five collection requests.
        wrappedDstWarning = wrapText(dstWarning);
        wrappedHelpText = wrapText(helpText);
        wrappedColourNote = wrapText(dstColourNote);
        wrappedDstNote = wrapText(dstNote);
        wrappedFavouriteNote = wrapText(favouriteNote);
    }

    /**
     * Returns the city name at position i in the current language. For any i outside 0 to 84 it
     * returns an empty String instead of throwing.
     */
    public String getCityName(int i) {
        // 85 is the number of names each locale block adds, so an in-range index finds a name only
        // after setLocale has matched one of its five tags.
        if (i >= 0 && i < 85)
            return (String) cityNames.elementAt(i);
        else
            return new String("");
    }

    /**
     * Bounds the index by the Vector's current size, so it returns an empty String for any index
     * when no zone names are loaded, and for 35 or more otherwise.
     */
    public String getZoneName(int i) {
        if (i >= 0 && i < zoneNames.size())
            return (String) zoneNames.elementAt(i);
        else
            return new String("");
    }

    /**
     * Has no range check: elementAt throws ArrayIndexOutOfBoundsException for an index outside 0
     * to 4, and for every index when setLocale matched no tag.
     */
    public String getLanguageName(int i) {
        return (String) languageNames.elementAt(i);
    }

    // Splits text into lines no wider than maxLineWidth pixels; a word too wide for a line of its own is cut.
    public String[] wrapText(String data) {
        // words holds the pieces of data in order; lines holds the finished display lines, in the
        // order they will be shown.
        Vector words = new Vector();
        Vector lines = new Vector();
        String space = " ";
        // thisLine builds the current output line, and each word is followed by one space, so
        // stored lines end with a space.
        String thisLine = "";
        String nextWord = "";
        // Starts true because the first line is empty. The cut branch and the line-break branch
        // are chosen by it.
        boolean emptyLine = true;
        String temp = "";
        // thisReturn starts at 1 only so that the splitting loop below runs at least once.
        // lastReturn marks where the next word begins.
        int thisReturn = 1;
        int lastReturn = 0;

        // Text without a space is split into single characters, each treated as one word. An empty
        // string yields no words, so the loop below never runs and the result is a zero-length
        // array.
        if (data.indexOf(space) == -1) {
            for (int i = 0; i < data.length(); i++) {
                words.addElement(data.substring(i, i + 1));
            }
        } else {
            while (thisReturn != -1) {
                // Searches for the next space from lastReturn; the text between them is one word.
                // Two spaces in a row yield an empty word, and a trailing space yields an empty
                // last word.
                thisReturn = data.indexOf(space, lastReturn);
                if (thisReturn != -1) {
                    nextWord = data.substring(lastReturn, thisReturn);
                    words.addElement(nextWord);
                    lastReturn = thisReturn + 1;
                } else {
                    // The piece after the last space becomes the final word. thisReturn is now -1,
                    // which ends the loop.
                    words.addElement(data.substring(lastReturn, data.length()));
                }
            }
        }

        // emptyLine is true while the current line holds nothing yet. It decides whether a word
        // that does not fit is cut here or moved to the next line.
        for (int i = 0; i < words.size(); i++) {
            // Measures the line so far plus the word. For example, with "Use navigation " on the
            // line and "keys" next, it measures "Use navigation keys". If that is at most 105
            // pixels, the line becomes "Use navigation keys ".
            if (labelFont.stringWidth(thisLine + words.elementAt(i)) <= maxLineWidth) {
                thisLine = thisLine + words.elementAt(i) + " ";
                emptyLine = false;
            } else if (emptyLine) {
                temp = (String) words.elementAt(i);
                // count ends one above the number of characters removed. For a 10-character word
                // of which only the first 7 fit, three removals leave count at 4. The 7-character
                // prefix becomes a line, and substring(10 - 3, 10) keeps the last 3 characters to
                // start the next line.
                int count = 1;
                // Trims one character at a time from the end until the prefix fits. An empty
                // prefix has width 0, so the loop always ends.
                while (labelFont.stringWidth(temp) > maxLineWidth) {
                    temp = temp.substring(0, temp.length() - 1);
                    count++;
                }
                lines.addElement(temp);
                // temp is reset to the whole word so that the remainder can be cut from it.
                temp = (String) words.elementAt(i);
                thisLine = temp.substring(temp.length() - (count - 1), temp.length()) + " ";
                // The line now holds that rest, so a next word that does not fit beside it moves on.
                emptyLine = false;
            } else {
                // The line is full: it is stored as it is, trailing space included, and a fresh
                // line begins.
                lines.addElement(thisLine);
                thisLine = "";
                emptyLine = true;
                // Stepping back makes the loop retry the same word on the empty line, where it
                // either fits or is cut. Because i is now below the last index, the final-line
                // check cannot fire before that retry.
                i--;
            }
            // After the last word, whatever thisLine holds becomes the final line, including a
            // remainder left by a cut.
            if (i == words.size() - 1) {
                lines.addElement(thisLine);
            }
        }
        // Copies the finished lines into a String array of exactly their count, keeping their
        // order.
        String[] wrappedData = new String[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            wrappedData[i] = (String) lines.elementAt(i);
        }

        // Drops the local references before asking for a collection. System.gc() is only a request
        // to the VM, so the memory may not be reclaimed at once.
        words = null;
        lines = null;
        temp = null;
        System.gc();

        return wrappedData;
    }
}
