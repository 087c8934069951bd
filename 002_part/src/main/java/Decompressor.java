import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * This is a Canvas that also runs as a Runnable. Almost every field is static, so all instances
 * share the same state. Only a few fields belong to one object, such as resourceData, the player,
 * graphics, the clip and canvas sizes, and the offscreen image.
 */
public final class Decompressor extends Canvas implements Runnable {
    public static boolean initialized = false;
    public static boolean started = false;
    public static boolean suspended = false;
    public static int state = 0;
    /**
     * nextState starts at -1, as pendingState does. That value lies outside positions 0 to 38 of
     * the per-position tables below, so it cannot equal a real state number, while state itself
     * starts at 0.
     */
    public static int nextState = -1;
    public static int subState = 0;
    public static Decompressor instance;
    public static int pendingState = -1;
    public static int transitionTimer = 0;

    // Resource ids: (group << 16) | index.
    public static int baseId0 = 0;
    /**
     * From baseId0 through baseId41 the group is 0, so each id equals its bare index: (0 << 16) |
     * 5 is 5. This run covers indices 0 to 41.
     */
    public static int baseId1 = 1;
    public static int baseId2 = 2;
    public static int baseId3 = 3;
    public static int baseId4 = 4;
    public static int baseId5 = 5;
    public static int baseId6 = 6;
    public static int baseId7 = 7;
    public static int baseId8 = 8;
    public static int baseId9 = 9;
    public static int baseId10 = 10;
    public static int baseId11 = 11;
    public static int baseId12 = 12;
    public static int baseId13 = 13;
    public static int baseId14 = 14;
    public static int baseId15 = 15;
    public static int baseId16 = 16;
    public static int baseId17 = 17;
    public static int baseId18 = 18;
    public static int baseId19 = 19;
    public static int baseId20 = 20;
    public static int baseId21 = 21;
    public static int baseId22 = 22;
    public static int baseId23 = 23;
    public static int baseId24 = 24;
    public static int baseId25 = 25;
    public static int baseId26 = 26;
    public static int baseId27 = 27;
    public static int baseId28 = 28;
    public static int baseId29 = 29;
    public static int baseId30 = 30;
    public static int baseId31 = 31;
    public static int baseId32 = 32;
    public static int baseId33 = 33;
    public static int baseId34 = 34;
    public static int baseId35 = 35;
    public static int baseId36 = 36;
    public static int baseId37 = 37;
    public static int baseId38 = 38;
    public static int baseId39 = 39;
    public static int baseId40 = 40;
    public static int baseId41 = 41;
    /**
     * Group 0 ends here. Each small value from 1 to 9 that opens a run (this one, then screenId,
     * value3, cmdStart, stringsResKey, gameMode, creditsMenuKey, tableResKey and value9) equals
     * the group number of the ids listed right after it.
     */
    public static int selectedIndex = 1;
    /**
     * Group 1 starts at 65536, which is 1 << 16, so index i is 65536 + i, up to 65543 for index 7.
     * An id splits back as id >>> 16 for the group and id & 0xFFFF for the index. An index of
     * 65536 or more no longer fits the low 16 bits and would collide with another id.
     */
    public static int slotNameBase = 65536;
    public static int value65537 = 65537;
    public static int textIdRed = 65538;
    public static int value65539 = 65539;
    public static int value65540 = 65540;
    public static int actionConfirm = 65541;
    public static int value65542 = 65542;
    public static int value65543 = 65543;
    public static int screenId = 2;
    /**
     * Group 2 starts at 131072 = 2 << 16. actionCancel is index 0 of that group, like any other id
     * in the run, and the run ends at index 8 (131080).
     */
    public static int actionCancel = 131072;
    public static int value131073 = 131073;
    public static int value131074 = 131074;
    public static int value131075 = 131075;
    public static int value131076 = 131076;
    public static int value131077 = 131077;
    public static int value131078 = 131078;
    public static int value131079 = 131079;
    public static int value131080 = 131080;
    public static int value3 = 3;
    /**
     * Group 3 holds a single id, 196608 = 3 << 16, with index 0.
     */
    public static int value196608 = 196608;
    public static int cmdStart = 4;
    /**
     * Group 4 runs from 262144 = 4 << 16 to index 2 (262146).
     */
    public static int value262144 = 262144;
    public static int helpTextB = 262145;
    public static int value262146 = 262146;
    public static int stringsResKey = 5;
    /**
     * Group 5 runs from 327680 = 5 << 16 to index 7 (327687).
     */
    public static int value327680 = 327680;
    public static int value327681 = 327681;
    public static int value327682 = 327682;
    public static int value327683 = 327683;
    public static int value327684 = 327684;
    public static int value327685 = 327685;
    public static int value327686 = 327686;
    public static int value327687 = 327687;
    public static int gameMode = 6;
    /**
     * Group 6 runs from 393216 = 6 << 16 to index 38 (393254). For example, questionTextId is
     * 393216 + 5.
     */
    public static int value393216 = 393216;
    public static int value393217 = 393217;
    public static int value393218 = 393218;
    public static int value393219 = 393219;
    public static int value393220 = 393220;
    public static int questionTextId = 393221;
    public static int textIdScore = 393222;
    public static int promptTextId3 = 393223;
    public static int dateTextId = 393224;
    public static int totalTextId = 393225;
    public static int prevTextId = 393226;
    public static int value393227 = 393227;
    public static int failTextId = 393228;
    /**
     * This holds a packed id like its neighbours, (6 << 16) | 13 = 393229.
     */
    public static int keyLeftMask = 393229;
    public static int value393230 = 393230;
    public static int textHintOne = 393231;
    public static int textHintTwo = 393232;
    public static int value393233 = 393233;
    public static int hintTextB = 393234;
    public static int statsTextId = 393235;
    public static int value393236 = 393236;
    public static int value393237 = 393237;
    public static int value393238 = 393238;
    public static int value393239 = 393239;
    public static int value393240 = 393240;
    public static int value393241 = 393241;
    public static int value393242 = 393242;
    public static int value393243 = 393243;
    public static int value393244 = 393244;
    public static int value393245 = 393245;
    public static int value393246 = 393246;
    public static int dialogTextId = 393247;
    public static int textIdLevel = 393248;
    public static int textIdTime = 393249;
    public static int value393250 = 393250;
    public static int textIdHint = 393251;
    public static int textIdStart = 393252;
    public static int textIdClock = 393253;
    public static int value393254 = 393254;
    public static int creditsMenuKey = 7;
    /**
     * Group 7 runs from 458752 = 7 << 16 to index 10 (458762).
     */
    public static int value458752 = 458752;
    public static int textCodeB = 458753;
    public static int textHelp = 458754;
    public static int value458755 = 458755;
    /**
     * This holds the packed id (7 << 16) | 4 = 458756 and follows the same layout as the rest of
     * the group 7 run.
     */
    public static int backgroundColor = 458756;
    public static int textCase = 458757;
    public static int textUpper = 458758;
    public static int textLower = 458759;
    public static int textReset = 458760;
    public static int textAttempts = 458761;
    public static int value458762 = 458762;
    public static int tableResKey = 8;
    /**
     * Group 8 is the longest run. It goes from 524288 (8 << 16) to 524512, which is 524288 + 224,
     * so it holds 225 ids. Names such as keyUp, keyFire or anchorBottomRight hold ids of the same
     * form, e.g. keyFire is 524453 = 524288 + 165.
     */
    public static int eventBase = 524288;
    public static int value524289 = 524289;
    public static int value524290 = 524290;
    public static int value524291 = 524291;
    public static int value524292 = 524292;
    public static int value524293 = 524293;
    public static int value524294 = 524294;
    public static int value524295 = 524295;
    public static int value524296 = 524296;
    public static int keypadImageId = 524297;
    public static int value524298 = 524298;
    public static int value524299 = 524299;
    public static int keyUp = 524300;
    public static int eventReset = 524301;
    public static int eventOpenDoor = 524302;
    public static int value524303 = 524303;
    public static int eventClaim = 524304;
    public static int eventPayA = 524305;
    public static int eventPayB = 524306;
    public static int eventGuard = 524307;
    public static int eventSeal = 524308;
    public static int eventMark = 524309;
    public static int eventRelease = 524310;
    public static int eventRestock = 524311;
    public static int value524312 = 524312;
    public static int eventFee = 524313;
    public static int eventCall = 524314;
    public static int value524315 = 524315;
    public static int value524316 = 524316;
    public static int eventReturn = 524317;
    public static int value524318 = 524318;
    public static int value524319 = 524319;
    public static int value524320 = 524320;
    public static int eventStart = 524321;
    public static int value524322 = 524322;
    public static int value524323 = 524323;
    public static int value524324 = 524324;
    public static int value524325 = 524325;
    public static int anchorBottomRight = 524326;
    public static int eventSignalC = 524327;
    public static int eventAlarm = 524328;
    public static int value524329 = 524329;
    public static int value524330 = 524330;
    public static int eventBeaconA = 524331;
    public static int eventBeaconB = 524332;
    public static int value524333 = 524333;
    public static int value524334 = 524334;
    public static int eventRoute = 524335;
    public static int eventHold = 524336;
    public static int eventLink = 524337;
    public static int eventOrder = 524338;
    public static int eventNotice = 524339;
    public static int eventSupply = 524340;
    public static int eventBuild = 524341;
    public static int eventDeliver = 524342;
    public static int eventInspect = 524343;
    public static int eventReport = 524344;
    public static int eventDispatch = 524345;
    public static int value524346 = 524346;
    public static int value524347 = 524347;
    public static int value524348 = 524348;
    public static int value524349 = 524349;
    public static int value524350 = 524350;
    public static int value524351 = 524351;
    public static int value524352 = 524352;
    public static int value524353 = 524353;
    public static int value524354 = 524354;
    public static int value524355 = 524355;
    public static int value524356 = 524356;
    public static int value524357 = 524357;
    public static int value524358 = 524358;
    public static int value524359 = 524359;
    public static int value524360 = 524360;
    public static int value524361 = 524361;
    public static int value524362 = 524362;
    public static int value524363 = 524363;
    public static int value524364 = 524364;
    public static int value524365 = 524365;
    public static int value524366 = 524366;
    public static int value524367 = 524367;
    public static int value524368 = 524368;
    public static int value524369 = 524369;
    public static int value524370 = 524370;
    public static int value524371 = 524371;
    public static int value524372 = 524372;
    public static int value524373 = 524373;
    public static int value524374 = 524374;
    public static int value524375 = 524375;
    public static int value524376 = 524376;
    public static int value524377 = 524377;
    public static int value524378 = 524378;
    public static int value524379 = 524379;
    public static int value524380 = 524380;
    public static int value524381 = 524381;
    public static int value524382 = 524382;
    public static int value524383 = 524383;
    public static int value524384 = 524384;
    public static int value524385 = 524385;
    public static int value524386 = 524386;
    public static int value524387 = 524387;
    public static int value524388 = 524388;
    public static int value524389 = 524389;
    public static int value524390 = 524390;
    public static int value524391 = 524391;
    public static int value524392 = 524392;
    public static int value524393 = 524393;
    public static int value524394 = 524394;
    public static int value524395 = 524395;
    public static int value524396 = 524396;
    public static int value524397 = 524397;
    public static int value524398 = 524398;
    public static int value524399 = 524399;
    public static int value524400 = 524400;
    public static int value524401 = 524401;
    public static int eventSlotA = 524402;
    public static int value524403 = 524403;
    public static int value524404 = 524404;
    public static int value524405 = 524405;
    public static int value524406 = 524406;
    public static int value524407 = 524407;
    public static int value524408 = 524408;
    public static int value524409 = 524409;
    public static int value524410 = 524410;
    public static int value524411 = 524411;
    public static int value524412 = 524412;
    public static int value524413 = 524413;
    public static int value524414 = 524414;
    public static int value524415 = 524415;
    public static int value524416 = 524416;
    public static int value524417 = 524417;
    public static int value524418 = 524418;
    public static int value524419 = 524419;
    public static int value524420 = 524420;
    public static int value524421 = 524421;
    public static int value524422 = 524422;
    public static int value524423 = 524423;
    public static int value524424 = 524424;
    public static int value524425 = 524425;
    public static int value524426 = 524426;
    public static int value524427 = 524427;
    public static int value524428 = 524428;
    public static int value524429 = 524429;
    public static int value524430 = 524430;
    public static int value524431 = 524431;
    public static int value524432 = 524432;
    public static int value524433 = 524433;
    public static int eventSlotE = 524434;
    public static int value524435 = 524435;
    public static int value524436 = 524436;
    public static int value524437 = 524437;
    public static int value524438 = 524438;
    public static int value524439 = 524439;
    public static int value524440 = 524440;
    public static int value524441 = 524441;
    public static int value524442 = 524442;
    public static int value524443 = 524443;
    public static int value524444 = 524444;
    public static int value524445 = 524445;
    public static int value524446 = 524446;
    public static int value524447 = 524447;
    public static int value524448 = 524448;
    public static int value524449 = 524449;
    public static int value524450 = 524450;
    public static int value524451 = 524451;
    public static int keyRight = 524452;
    public static int keyFire = 524453;
    public static int keySoftLeft = 524454;
    public static int value524455 = 524455;
    public static int value524456 = 524456;
    public static int keyNum1 = 524457;
    public static int value524458 = 524458;
    public static int value524459 = 524459;
    public static int value524460 = 524460;
    public static int value524461 = 524461;
    public static int value524462 = 524462;
    public static int value524463 = 524463;
    public static int value524464 = 524464;
    public static int value524465 = 524465;
    public static int value524466 = 524466;
    public static int value524467 = 524467;
    public static int value524468 = 524468;
    public static int value524469 = 524469;
    public static int value524470 = 524470;
    public static int value524471 = 524471;
    public static int value524472 = 524472;
    public static int eventTimer = 524473;
    public static int value524474 = 524474;
    public static int value524475 = 524475;
    public static int value524476 = 524476;
    public static int value524477 = 524477;
    public static int value524478 = 524478;
    public static int value524479 = 524479;
    public static int value524480 = 524480;
    public static int value524481 = 524481;
    public static int value524482 = 524482;
    public static int value524483 = 524483;
    public static int value524484 = 524484;
    public static int value524485 = 524485;
    public static int value524486 = 524486;
    public static int value524487 = 524487;
    public static int value524488 = 524488;
    public static int value524489 = 524489;
    public static int value524490 = 524490;
    public static int value524491 = 524491;
    public static int value524492 = 524492;
    public static int value524493 = 524493;
    public static int value524494 = 524494;
    public static int value524495 = 524495;
    public static int value524496 = 524496;
    public static int actionTargetId = 524497;
    public static int value524498 = 524498;
    public static int value524499 = 524499;
    public static int value524500 = 524500;
    public static int value524501 = 524501;
    public static int value524502 = 524502;
    public static int value524503 = 524503;
    public static int eventSlotI = 524504;
    public static int value524505 = 524505;
    public static int value524506 = 524506;
    public static int actionSpecialId = 524507;
    public static int actionEndId = 524508;
    public static int value524509 = 524509;
    public static int value524510 = 524510;
    public static int value524511 = 524511;
    public static int value524512 = 524512;
    public static int value9 = 9;
    /**
     * Group 9 runs from 589824 = 9 << 16 to 589992, which is 589824 + 168.
     */
    public static int value589824 = 589824;
    public static int value589825 = 589825;
    public static int value589826 = 589826;
    public static int value589827 = 589827;
    public static int value589828 = 589828;
    public static int value589829 = 589829;
    public static int value589830 = 589830;
    public static int value589831 = 589831;
    public static int value589832 = 589832;
    public static int value589833 = 589833;
    public static int value589834 = 589834;
    public static int value589835 = 589835;
    public static int value589836 = 589836;
    public static int value589837 = 589837;
    public static int value589838 = 589838;
    public static int value589839 = 589839;
    public static int value589840 = 589840;
    public static int value589841 = 589841;
    public static int value589842 = 589842;
    public static int value589843 = 589843;
    public static int value589844 = 589844;
    public static int value589845 = 589845;
    public static int value589846 = 589846;
    public static int value589847 = 589847;
    public static int value589848 = 589848;
    public static int value589849 = 589849;
    public static int value589850 = 589850;
    public static int value589851 = 589851;
    public static int value589852 = 589852;
    public static int value589853 = 589853;
    public static int value589854 = 589854;
    public static int value589855 = 589855;
    public static int value589856 = 589856;
    public static int value589857 = 589857;
    public static int value589858 = 589858;
    public static int value589859 = 589859;
    public static int value589860 = 589860;
    public static int value589861 = 589861;
    public static int value589862 = 589862;
    public static int value589863 = 589863;
    public static int value589864 = 589864;
    public static int value589865 = 589865;
    public static int value589866 = 589866;
    public static int value589867 = 589867;
    public static int value589868 = 589868;
    public static int value589869 = 589869;
    public static int value589870 = 589870;
    public static int value589871 = 589871;
    public static int value589872 = 589872;
    public static int value589873 = 589873;
    public static int value589874 = 589874;
    public static int value589875 = 589875;
    public static int value589876 = 589876;
    public static int value589877 = 589877;
    public static int value589878 = 589878;
    public static int value589879 = 589879;
    public static int value589880 = 589880;
    public static int value589881 = 589881;
    public static int value589882 = 589882;
    public static int value589883 = 589883;
    public static int value589884 = 589884;
    public static int value589885 = 589885;
    public static int value589886 = 589886;
    public static int value589887 = 589887;
    public static int value589888 = 589888;
    public static int value589889 = 589889;
    public static int value589890 = 589890;
    public static int value589891 = 589891;
    public static int value589892 = 589892;
    public static int value589893 = 589893;
    public static int value589894 = 589894;
    public static int value589895 = 589895;
    public static int value589896 = 589896;
    public static int value589897 = 589897;
    public static int value589898 = 589898;
    public static int value589899 = 589899;
    public static int value589900 = 589900;
    public static int value589901 = 589901;
    public static int value589902 = 589902;
    public static int value589903 = 589903;
    public static int value589904 = 589904;
    public static int value589905 = 589905;
    public static int value589906 = 589906;
    public static int value589907 = 589907;
    public static int value589908 = 589908;
    public static int value589909 = 589909;
    public static int value589910 = 589910;
    public static int value589911 = 589911;
    public static int value589912 = 589912;
    public static int value589913 = 589913;
    public static int value589914 = 589914;
    public static int value589915 = 589915;
    public static int value589916 = 589916;
    public static int value589917 = 589917;
    public static int value589918 = 589918;
    public static int value589919 = 589919;
    public static int value589920 = 589920;
    public static int value589921 = 589921;
    public static int value589922 = 589922;
    public static int value589923 = 589923;
    public static int value589924 = 589924;
    public static int value589925 = 589925;
    public static int value589926 = 589926;
    public static int value589927 = 589927;
    public static int value589928 = 589928;
    public static int value589929 = 589929;
    public static int value589930 = 589930;
    public static int value589931 = 589931;
    public static int value589932 = 589932;
    public static int value589933 = 589933;
    public static int value589934 = 589934;
    public static int value589935 = 589935;
    public static int value589936 = 589936;
    public static int value589937 = 589937;
    public static int value589938 = 589938;
    public static int value589939 = 589939;
    public static int value589940 = 589940;
    public static int value589941 = 589941;
    public static int value589942 = 589942;
    public static int value589943 = 589943;
    public static int value589944 = 589944;
    public static int value589945 = 589945;
    public static int value589946 = 589946;
    public static int value589947 = 589947;
    public static int value589948 = 589948;
    public static int value589949 = 589949;
    public static int value589950 = 589950;
    public static int value589951 = 589951;
    public static int value589952 = 589952;
    public static int value589953 = 589953;
    public static int value589954 = 589954;
    public static int value589955 = 589955;
    public static int value589956 = 589956;
    public static int value589957 = 589957;
    public static int value589958 = 589958;
    public static int value589959 = 589959;
    public static int value589960 = 589960;
    public static int value589961 = 589961;
    public static int value589962 = 589962;
    public static int value589963 = 589963;
    public static int value589964 = 589964;
    public static int value589965 = 589965;
    public static int value589966 = 589966;
    public static int value589967 = 589967;
    public static int value589968 = 589968;
    public static int value589969 = 589969;
    public static int value589970 = 589970;
    public static int value589971 = 589971;
    public static int value589972 = 589972;
    public static int value589973 = 589973;
    public static int value589974 = 589974;
    public static int value589975 = 589975;
    public static int value589976 = 589976;
    public static int value589977 = 589977;
    public static int value589978 = 589978;
    public static int value589979 = 589979;
    public static int value589980 = 589980;
    public static int value589981 = 589981;
    public static int value589982 = 589982;
    public static int value589983 = 589983;
    public static int value589984 = 589984;
    public static int value589985 = 589985;
    public static int value589986 = 589986;
    public static int value589987 = 589987;
    public static int value589988 = 589988;
    public static int value589989 = 589989;
    public static int value589990 = 589990;
    public static int value589991 = 589991;
    public static int value589992 = 589992;

    /**
     * These are five languages. Index i here matches index i in languageNamesAccented,
     * timeFormats, dateFormats and dayFormats, so adding or removing a language means changing all
     * five arrays together and in the same order.
     */
    public static final String[] languageNames = {"ENGLISH", "FRENCH", "GERMAN", "ITALIAN", "SPANISH"};
    /**
     * This array has the same order as languageNames, with spellings that include non-ASCII
     * letters, unlike the plain uppercase forms above.
     */
    public static final String[] languageNamesAccented = {"ENGLISH", "FRANÇAIS", "DEUTSCH", "ITALIANO", "ESPAGÑOL"};
    /**
     * The three format tables use the same %-tokens in a per-language order. For example,
     * dateFormats puts %m first only at index 0, and timeFormats uses %h at indices 0 and 4 but %H
     * elsewhere.
     */
    public static final String[] timeFormats = new String[]{"%h:%n", "%H:%n", "%H:%n", "%H:%n", "%h:%n"};
    public static final String[] dateFormats = new String[]{"%m/%D", "%D/%m", "%D.%m", "%D/%m", "%D/%m"};
    public static final String[] dayFormats = new String[]{"%W %M %d", "%W %d %M", "%W, %d %M", "%W %d %M", "%W, %d %M"};
    private static boolean inputLocked;
    private static boolean exitRequested;
    public byte[][] resourceData;
    private Player player = null;
    private boolean playerPrepared = false;
    /**
     * currentSound starts at -1, apart from any sound index of 0 or more, and player starts null
     * with playerPrepared false.
     */
    private int currentSound = -1;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int baseY2;
    public static int marginX;
    public static int marginY;
    public static int lineHeight;
    public static boolean layoutReady;
    public static int[] crcTable = new int[16];
    private static StringBuffer inputBuffer;
    private static int inputLength;
    private static int inputCursor;
    private static String[] fontNames;
    private static boolean inputActive;
    private static long startTime;
    private static long lastTime;
    private static long[] dialValues;
    private static int[] counters = new int[5];
    public static boolean keyPressed;
    public static boolean keyReleased;
    private static boolean repaintPending = false;
    private static boolean hidden;
    public static long clock2 = 0L;
    public static int frameDelta = 0;
    public static int frameCount;
    public static boolean forceRedraw = false;
    private Graphics graphics;
    public static Random random = new Random();
    private static int idleTimeout = 2000;
    /**
     * This table has one flag per position 0 to 38, 39 entries in all. That is the same count as
     * stateKeepsSoftkeys and stateUsesTimer, so the three tables line up by index. Only positions
     * 6, 9, 11 and 35 are true.
     */
    public static final boolean[] stateOverlay = {false, false, false, false, false, false, true, false, false, true, false,
            true, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false, false, true, false, false, false};
    public static boolean overlayVisible = false;
    /**
     * This table must stay 39 entries long to line up with stateOverlay and stateUsesTimer.
     * Reading index 39 or more throws ArrayIndexOutOfBoundsException. It is true at 0, 2, 6, 11,
     * 12, 19 to 22, 29 and 35.
     */
    public static final boolean[] stateKeepsSoftkeys = {true, false, true, false, false, false, true, false, false, false, false, true,
            true, false, false, false, false, false, false, true, true, true, true, false, false, false, false, false,
            false, true, false, false, false, false, false, true, false, false, false};
    public static long pauseTime = 0L;
    public static long resumeTime = 0L;
    /**
     * This is the third 39-entry table in the same index order. It is true at 1 to 5, 8, 12 to 18,
     * 34, 37 and 38. Adding a position means adding it to all three tables.
     */
    public static final boolean[] stateUsesTimer = {false, true, true, true, true, true, false, false, true, false, false, false,
            true, true, true, true, true, true, true, false, false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, true, false, false, true, true};
    /**
     * The queue has fixed room for eight entries, and keyQueueSize starts at 0. Any index of 8 or
     * more throws, so the count must stay between 0 and 8.
     */
    private static int[] keyQueue = new int[8];
    private static int keyQueueSize = 0;
    private boolean sizeChanged = false;
    private boolean threadStarted = false;
    /**
     * The thresholds ascend and are held as bytes, so the largest storable value is 127. A literal
     * above 127 does not compile here without a cast, and a cast value wraps negative (128 becomes
     * -128), which would break the ascending order.
     */
    public static byte[] levelThresholds = {0, 30, 65, 125};
    /**
     * This array holds the same four values as levelThresholds but is a separate array, so
     * changing one leaves the other as it is.
     */
    public static byte[] scoreThresholds = {0, 30, 65, 125};
    /**
     * levelSpeeds and levelBonuses have four entries each and pair by index with the two threshold
     * tables, so all four arrays must keep the same length.
     */
    public static byte[] levelSpeeds = {0, 0, 1, 2};
    public static byte[] levelBonuses = {0, 3, 4, 5};
    public static byte[] levelData;
    /**
     * These are seven consecutive values: index i holds 111 + i. The list lines up with
     * weekdayNames by position.
     */
    public static short[] dayNameIds = {111, 112, 113, 114, 115, 116, 117};
    public static String[] weekdayNames;
    public static String[] monthNames;
    /**
     * There are nine slots, each null until assigned, so code reading an entry must handle null.
     */
    public static String[] menuItems = new String[9];
    public static byte[] menuFlags;
    public static int[][][] layoutRects;
    public static int[][][] layoutPoints;
    public static byte[][] tileMaps;
    public static String[] texts;
    public static String[] helpTexts;
    public static String[] titles;
    public static byte[][] frameData;
    public static byte[][] animData;
    public static byte[] fontWidths;
    public static String[] labels;
    private static byte[] charMap;
    private static byte[] charWidths;
    private static byte[] charOffsets;
    private static String[] messageLines;
    private static String[] promptLines;
    public static byte[] settings;
    private static byte[] saveData;
    private static byte[] loadBuffer;
    private static String[] optionNames;
    private static byte[] optionValues;
    private static String[] scoreNames;
    public static byte[] scores;
    private static byte[] recordData;
    public static long sessionTime;
    private static int sessionCount;
    public static boolean demoMode;
    private static int demoStep;
    public boolean visible = false;
    private static Sprite cursorSprite;
    private static Sprite arrowSprite;
    public static boolean vibrationEnabled;
    public int softKeyHeight;
    private static String statusText;
    private static String[] wrappedLines;
    public static String[] dialogLines;
    private static int dialogScroll;
    private static byte[] dialogColors;
    private static byte[] dialogStyles;
    private static String dialogTitle;
    private static byte[] imageData;
    private static byte[] paletteData;
    private static Image backgroundImage;
    private static Image logoImage;
    private static int logoTimer;
    private static boolean logoShown;
    private static String versionText;
    private static String copyrightText;
    private static byte[] textBuffer;
    private static int scrollX;
    private static int scrollY;
    private static int scrollSpeed;
    private static boolean scrolling;
    private static Sprite scrollSprite;
    private static boolean editing = false;
    private static boolean editChanged;
    private static int editCursor;
    private static boolean upperCase;
    private static boolean numericMode;
    private static boolean editBlink = false;
    private static String entryText;
    private static String lowerCaseLabel = "#(abc)";
    private static String upperCaseLabel = "#(ABC)";
    private static boolean editConfirmed;
    private static String titleText;
    private static int[] editKeys;
    private static Sprite editSprite;
    private static int editLength;
    private static byte[] editBuffer;
    private static int[] colorTable;
    private static int colorIndex;
    private static int colorCount;
    private static byte[] mapData;
    public static byte[] mapTiles;
    public static short[] mapX;
    public static short[] mapY;
    public static byte[] stepOffsetsA;
    public static byte[] bytePalette;
    public static byte[] gridOffsets;
    public static byte[] stepIndexB;
    public static short[][] pathsX;
    public static short[][] pathsY;
    public static byte mapWidth;
    public static byte mapHeight;
    public static boolean hasEvent1;
    private static int eventIndex;
    private static Sprite eventSprite;
    private static int eventX;
    private static int eventY;
    private static int eventDelay;
    private static boolean eventActive;
    private static String eventTitle;
    private static String eventText;
    private static String eventHint;
    private static int slotCursor;
    private static short[] slotValues;
    private static short slotPos;
    private static int slotCount;
    private static int slotOffset;
    private static boolean slotsChanged;
    /**
     * slotUsed and slotTypes are both eight long and pair by index. Starting values are false and
     * 0.
     */
    private static boolean[] slotUsed = new boolean[8];
    private static byte[] slotTypes = new byte[8];
    private static int savedCursor;
    private static Sprite slotSprite;
    private static boolean slotSelected;
    private static int selectionX;
    private static int selectionY;
    private static boolean selectionActive;
    private static int hintCount;
    private static int repeatDelay;
    private static int repeatTimer;
    private static int repeatKey;
    private static String hintText;
    private static String hintTitle;
    private static String hintFooter;
    private static boolean repeatActive;
    private static int blinkTimer;
    private static int blinkPhase;
    private static short[] choiceValues;
    private static short choiceIndex;
    private static int choiceCount;
    private static int choiceOffset;
    public String caption;
    public String[] captionLines;
    private static int loadStep = 0;
    private static boolean loadFailed;
    private static boolean loadStarted = false;
    private static boolean loadDone = false;
    public Image offscreenImage;
    public Graphics offscreenGraphics;
    public Sprite pointerSprite;
    private static Sprite wheelRenderer;
    private static Sprite markerSprite;
    private static boolean menuReady;
    private static boolean canvasActive;
    private static boolean menuAnimating;
    private static boolean menuClosing;
    private static Sprite menuSprite;
    private static int menuOffset;
    private static int menuTarget;
    public static int menuSelection;
    private static boolean menuWrap;
    private static boolean menuLocked;
    private static boolean menuChanged;
    public static boolean soundOn;
    public static boolean musicOn;
    public static boolean vibraOn;
    public static boolean hintsOn;
    public static boolean tutorialDone;
    public static boolean firstRun;
    public static boolean compactLayout;
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    public int canvasWidth;
    public int canvasHeight;
    public static int heightBorder;
    public static int bonusLevel;
    public static int topBorder;
    public static int bottomBorder;
    public static int sideBorder;
    private static int borderSize = 2;
    private static boolean blinkOn;
    private static boolean redrawHeader;
    private static boolean redrawFooter;
    private static boolean redrawBody;
    private static boolean redrawAll;
    private static boolean clearPending;
    private static boolean flushPending;
}
