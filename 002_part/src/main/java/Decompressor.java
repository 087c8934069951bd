import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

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
    public static int textBank2 = 2;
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
    public static int textBank4 = 4;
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
    public static int textBank6 = 6;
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
    public static int value393229 = 393229;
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
    public static int textBank7 = 7;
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
    public static int value458756 = 458756;
    public static int textCase = 458757;
    public static int textUpper = 458758;
    public static int textLower = 458759;
    public static int textReset = 458760;
    public static int textAttempts = 458761;
    public static int value458762 = 458762;
    public static int tableResKey = 8;
    /**
     * Group 8 is the longest run. It goes from 524288 (8 << 16) to 524512, which is 524288 + 224,
     * so it holds 225 ids. Names such as firstNoonText or startTextSlot4 hold ids of the same
     * form, e.g. startTextSlot4 is 524453 = 524288 + 165.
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
    public static int value524297 = 524297;
    public static int value524298 = 524298;
    public static int value524299 = 524299;
    public static int firstNoonText = 524300;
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
    public static int eventSignalB = 524326;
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
    public static int startTextSlot3 = 524452;
    public static int startTextSlot4 = 524453;
    public static int startTextSlot5 = 524454;
    public static int value524455 = 524455;
    public static int value524456 = 524456;
    public static int startTextSlot8 = 524457;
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
    public static final String[] languageNamesAccented = {"ENGLISH", "FRANÇAIS", "DEUTSCH", "ITALIANO", "ESPAÑOL"};
    /**
     * The three format tables use the same %-tokens in a per-language order. For example,
     * dateFormats puts %m first only at index 0, and timeFormats uses %h at indices 0 and 4 but %H
     * elsewhere.
     */
    public static final String[] timeFormats = new String[]{"%h:%n", "%H:%n", "%H:%n", "%H:%n", "%h:%n"};
    public static final String[] dateFormats = new String[]{"%m/%D", "%D/%m", "%D.%m", "%D/%m", "%D/%m"};
    public static final String[] dayFormats = new String[]{"%W %M %d", "%W %d %M", "%W, %d %M", "%W %d %M", "%W, %d %M"};
    private static boolean inputLocked;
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
    private static StringBuffer inputBuffer;
    private static int inputLength;
    private static int inputCursor;
    private static String[] fontNames;
    private static boolean inputActive;
    private static long startTime;
    private static long lastTime;
    private static int[] counters = new int[5];
    public static boolean keyPressed;
    public static boolean keyReleased;
    private static boolean repaintPending = false;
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
    public static byte[] mapTiles;
    public static short[] mapX;
    public static short[] mapY;
    public static short[][] pathsX;
    public static short[][] pathsY;
    public static boolean hasEvent1;
    private static Sprite eventSprite;
    private static int eventX;
    private static int eventY;
    private static int eventDelay;
    private static boolean eventActive;
    private static String eventTitle;
    private static String eventText;
    private static String eventHint;
    private static int slotCursor;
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
    public static int clipX;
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
    public Decompressor()
    {
        // instance is assigned before the thread starts, so run() on the new thread already sees
        // it.
        instance = this;
        new Thread(this).start();
    }

    public void initDisplay()
    {
        setFullScreenMode(true);
        init();
        for(int stage = 0; stage < 16; stage++)
            Frame.cacheData(stage);
        loadTables();
        openScreen(0);
    }
    
    public static boolean loading = false;
    
    public static int difficulty3 = 0x3;

    public static int textId65539 = 0x10003;
    public static int textId131072 = 0x20000;
    public static int rhythmIntroTextId = 0x60001;
    public static int flagA = 0x60022;
    
    public static int textId524335 = 0x8002F;
    public static int textId524346 = 0x8003A;
    public static int textId524353 = 0x80041;
    public static int textId524360 = 0x80048;
    public static int textId524367 = 0x8004F;
    public static int textId524374 = 0x80056;
    public static int textId524381 = 0x8005D;
    public static int textId524388 = 0x80064;
    public static int textId524395 = 0x8006B;
    public static int textBank8Item131 = 0x80083;
    public static int textId589898 = 0x9004A;

    public static int textId589921 = 0x90061;
    public static int textId589951 = 0x9007F;
    public static int textId589959 = 0x90087;
    public static int textId589987 = 0x900A3;
	private boolean playing = false;
	private static boolean soundEnabled;
	private int soundIndex = -1;

    private static boolean menuActive;
    private static boolean textEntryActive;
    private static boolean confirmPending;
    private static boolean scrollEnabled;
    private static boolean newRecord;
    private static boolean saveRequested;
    private static byte menuDepth;
    private static byte menuState;
    private static short menuCursor;
    private static short menuScroll;
    private static short menuCount;
    private static short menuWidth;
    private static short menuHeight;
    private static short menuTop;
    private static short[] menuItemFlags;
    private static int nextScreenId = -1;
    private static int screenTimer;
    private static int screenCounter;
    private static Sprite screenEntity;
    private static long screenStartTime;
    private static String screenText;
    private static Sprite backgroundEntity;
    private static byte[] screenData;
    private static boolean screenReady;
    public static boolean gameStarted;
    public static boolean gamePaused;
    public static boolean levelComplete;
    public static boolean gameFinished;
    public static short levelIndex;
    public static byte[] mapData;
    public static byte[] tileData;
    public static byte[] objectData;
    private static Sprite activeElement;
    private static boolean stackActive;
    private static Stack screenStack = new Stack();
    private static String[] textLines;
    private static int[] rectBounds = new int[4];
    private static int textOffset = 0;
    private static int textLength;
    private static byte[] cellData;
    private static byte[] cellFlags;
    private static byte[] cellTypes;
    private static byte[] cellColors;
    private static byte[] cellOwners;
    private static byte[] cellValues;
    private static byte[] cellMarks;
    private static byte[] cellStates;
    private static byte[][] cellTable;
    private static Sprite cursorEntity;
    private static Sprite selectionEntity;
    private static int cursorX;
    private static int cursorY;
    private static int cursorIndex;
    private static byte[] cursorPath;
    private static boolean viewMoving;
    private static boolean viewLocked;
    private static short turnCount;
    private static int turnTimer;
    private static byte[][] playerStats = new byte[9][38];
    private static String playerName;
    private static String opponentName;
    private static short score;
    private static short bestScore;
    private static short[] scoreTable;
    private static short scoreCount;
    private static boolean scoreChanged;
    private static int bonusPoints;
    private static boolean bonusActive;
    private static boolean timeBonus;
    private static int messageTimer = 0;
    private static String messageText;
    private static boolean showMessages = true;
    public static byte[] settingsData;
    public String[] textStrings;
    private static int saveSlot = 0;
    private static String[] saveNames;
    private static int selectedSlot;
    private static String loadedName;
    private static boolean saveExists;
    private static int[] randomSeeds;
    private static int seedIndex;
    private static long randomSeed;
    private static long lastTick;
    private static int tickCount;
    private static byte[][] animFrames;
    private static short animX;
    private static short animY;
    private static byte animDirection;
    private static short animSpeed;
    private static short animDelay;
    private static short animLength;
    private static byte animType;
    private static String animLabel;
    private static short targetX;
    private static short targetY;
    private static short targetDistance;
    public static Sprite playerEntity;
    public static boolean soundRequested;
    private static byte dialogType;
    private static byte dialogResult;
    private static byte dialogOption;
    private static short dialogTimer;
    private static byte dialogPage;
    private static String[] dialogOptions;
    private static String dialogText;
    private static char separatorChar;
    private static boolean dialogVisible;
    private static boolean dialogClosing;
    private static boolean dialogModal;
    private static boolean dialogAnimated;
    private static int dialogWidth;
    private static short popupX;
    private static short popupY;
    private static Sprite popupEntity;
    private static boolean popupVisible;
    private static boolean popupClosing;
    private static byte hintIndex;
    private static byte hintType;
    private static byte hintState;
    private static int hintDelay;
    private static byte[] hintData;
    private static int loadingProgress;
    private static int loadingTarget;
    private static int loadingStage;
    private static long loadingStart;
    private static int transitionType;
    private static int transitionStep;
    private static int transitionLength;
    private static Sprite transitionEntity;
    private static Sprite overlayEntity;
    public static boolean optionSound;
    public static boolean optionVibration;
    public static boolean optionHints;
    public static boolean optionAutoSave;
    public static boolean optionTutorial;
    public static boolean optionConfirm;
    public static boolean optionFastMode;
    private static boolean exitRequested = false;
    private static boolean restartRequested = false;
    private static int creditsOffset;
    private static int creditsLength;
    private static boolean creditsDone;
    private static boolean splashDone;
    private static boolean splashShown = false;
    private static boolean needsLoad = true;
    private static int loadIndex;
    private static int errorCode;
    public static String leftSoftLabel = " ";
    public static String rightSoftLabel = " ";
    public static int softKeyY;
    public static int softKeyWidth;
    private static boolean softKeysVisible;
    public static boolean softKeysChanged;
    private static Sprite leftArrowEntity;
    private static Sprite rightArrowEntity;
    private static Sprite upArrowEntity;
    private static int listIndex;
    private static String[] listItems;
    private static byte listMode;
    private static int listScroll;
    private static boolean listWrap;
    private static int listCount;
    private static String listTitle;
    private static boolean listChanged;
    private static int listTimer;
    private static String helpText;
    /**
     * In MIDP constants these are system bold large and system plain small.
     */
    public static Font largeFont = Font.getFont(0, 1, 16);
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static Sprite[] elements;
    public static int elementCount;
    public static byte[][] textData;
    public static byte[][] nameData;
    public static byte[][] descriptionData;
    public static Sprite[] entities;
    public static byte[] entityTypes;
    public static int entityCount;
    public static int entityIndex;
    public static int mapWidth;
    public static int mapHeight;
    public static int currentLevel;
    public static byte[] levelProgress;
    public static int unlockedLevels;
    public static boolean levelUnlocked;
    public static boolean levelRestart;
    public static int offsetX;
    public static int offsetY;
    private static boolean drawGrid;
    // (dx, dy) pairs for the eight neighbouring directions
    public static byte[] directionOffsets = {0, -1, 1, -1, 1, 0, 1, 1, 0, 1, -1, 1, -1, 0, -1, -1};
    private static int[] backgroundColors = {12697256, 14740188, 13938572, 13749922, 13749922};
    private static Image[] iconImages = new Image[3];
    public static boolean dateValid = false;
    public static Calendar calendar = Calendar.getInstance();
    public static Date currentDate = calendar.getTime();
    public static long currentTime;
    public static Calendar compareCalendar = Calendar.getInstance();
    public static Date compareDate = new Date();
    private static StringBuffer dateBuffer = new StringBuffer();
    /**
     * Index 0 is January, as in Calendar.MONTH. February is always 28 here; leap days are not in
     * the table.
     */
    public static int[] daysInMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    private static final short[] emptyShorts = new short[0];
    private short[] localValues;
    private static int selectedRow;
    private static int selectedColumn = -1;
    private static int selectionCount = 0;
    private static int hoverRow;
    private static int hoverColumn;
    private static int hoverTimer;
    public static boolean[] unlockedFlags;
    public static byte currentChapter;
    public static String[] chapterNames = null;
    public static byte chapterIndex;
    public static byte pendingChapter = -1;
    public static long chapterTime;
    public static boolean chapterComplete = false;
    private static Sprite markerEntity;
    private static Sprite highlightEntity;
    private static Sprite shadowEntity;
    private static Sprite effectEntity;
    private static short[][] effectData = new short[80][];
    private static long[] effectTimes = new long[80];
    private static int effectCount;
    private static byte[] boardCells = new byte[42];
    private static short[] slotX = new short[5];
    private static short[] slotY = new short[5];
    private static byte playerSide = 1;
    private static byte opponentSide = 2;
    private static byte[] neighborCells = new byte[4];
    private static byte[] rowValues = new byte[9];
    private static byte[] columnValues = new byte[9];
    private static byte[] blockValues = new byte[9];
    private static byte currentRow;
    private static byte currentColumn;
    private static byte currentBlock;
    private static byte currentValue;
    private static byte previousValue;
    private static byte hintValue;
    private static byte moveCount;
    private static byte undoCount;
    private static byte[] undoStack;
    public static short[] particleX = new short[40];
    public static short[] particleY = new short[40];
    public static short[][] particleData = new short[40][];
    public static int particleCount = 0;
    public static boolean particlesActive;
    public static byte particleType;
    public static byte particleColor;
    public static byte particleLife;
    private static boolean fadeIn;
    private static boolean fadeOut;
    public static short[][][] rotationTable = {{{0, 7, 1}, {6, 3, 2}, {1, 4, 7}, {3, 6, 5}},
            {{3, 2, 5}, {1, 4, 0}, {5, 6, 2}, {4, 0, 7}}, {{3, 2, 5}, {1, 4, 0}, {5, 6, 2}, {2, 0, 7}}};
    public static short[][] floaterData = new short[30][];
    public static short[][] floaterBounds = new short[30][4];
    public static long[] floaterTimes = new long[30];
    public static int floaterCount;
    public static int floaterIndex;
    private static Object[] cacheObjects;
    private static byte[] cacheBytes;
    private static int[] cacheOffsets;
    
    public void keyReleased(int i)
    {
        // Releases go through the same queue as presses, with pressed = 0.
        queueKey(keyToMask(i), 0);
    }
    
    public byte[][] codeTables;
    
    private byte[] getSoundData(int i)
    {
    	return codeTables[i];
    }
    
    private final void clearPlaying()
    {
        playing = false;
    }
    
    private Player createPlayer(int index)
    {
    	Player thePlayer = null;
    	
    	ByteArrayInputStream input = new ByteArrayInputStream(getSoundData(index));
    	
    	try{
    		if( input != null )
    		{
                
                // wave header is 0x 52 49 46 46 00 00 00 00 57 41 56 45
                if((codeTables[index][8] == 0x57) && (codeTables[index][9] == 0x41) && (codeTables[index][10] == 0x56) )
					thePlayer = Manager.createPlayer(input, "audio/x-wav");
				else
					thePlayer = Manager.createPlayer(input, "audio/midi");
				input.close();
				input = null;
			}
		}catch(Exception e){}
		
		return thePlayer;
	}

    private final void openSound(int index) //i = data cache index
    {
		int i = index;
		
		if( i == -1 )
		{
			closePlayer();
			return;
		}
		
		// Asking again for the current sound reuses its player and only stops it. A different
		// index closes the old player first, because only one player is held at a time.
		if( soundIndex == i && player != null && player.getState() != Player.CLOSED )
		{
			try{
				player.stop();
            }
            catch(Exception e) { }
		}
		else
		{
			try{
				closePlayer();
				
				if( player == null )
				{
					player = createPlayer(i);
					// realize and prefetch move the loading cost out of start. soundIndex is set
					// only after both succeed.
					player.realize();
					player.prefetch();
					
					soundIndex = i;
				}
            }
            catch(Exception e) { }
		}
	}
    
    private final void playSound(int i, boolean loop)
    {
    	playSound(i, loop, 1);
    }
    
    private final void playSound(int i, boolean loop, int delay)
    {
		if( !soundEnabled || i == -1 ) return;
		
		if( player != null )
		{
			// A non-looping request never interrupts a sound still in STARTED state; a looping one
			// may replace it.
			if( !loop && playing )
			{
				if( player.getState() == Player.STARTED )
					return;
				playing = false;
			}
			
			// Requesting the sound already running is a no-op, so it is not restarted.
			if( player.getState() == Player.STARTED)
			{
				if( soundIndex == i )
					return;
			}
		}
		
		try{
			openSound(i);
			if( player != null )
			{
				playing = true;
				player.start();
			}
		}catch(Exception e){System.out.println("PlaySound Error : " + e.toString());}
	}

    private final void closePlayer()
    {
		// A player that closed itself at its end throws on stop; it is dropped all the same.
		try{if( player != null ){ player.stop(); player.close(); }
		}
		catch(Exception e){}
		player = null;
	}
    
    private final void loadSounds()
    {
    	// codeTables is indexed by position in this offset list, and those positions are the
    	// indices passed to playSound.
    	int[] mediaIds = Frame.getFrame(161).offsets;
    	codeTables = new byte[mediaIds.length][];
    	
    	for(int i=0; i<codeTables.length; i++)
    	{
    		Frame media = Frame.loadFrame(mediaIds[i]);
    		media.loadData();
    		codeTables[i] = media.data;
    	}
    }
    
	public void keyPressed(int i)
    {
		lastKeyCode = i;
		// Every key press, like showNotify, sets totalTime back to clock.
		totalTime = clock;
        queueKey(keyToMask(i), 1);
	}

    public static int heldKeys;
	public static int pressedKeys;
	public static int queueHead;
	public static int queueTail;
	public static int keyDigit;
	public static int repeatTimer;
	public static int lastKeyCode;
	public static int lastKeyMask;
	public static boolean keyEdge;

	// key events: bit 31 set = pressed, low bits = key mask
	public static int[] keyQueue = new int[16];

	public static void resetKeys()
    {
        // Setting head to tail discards pending events without clearing the array.
        queueHead = queueTail;
        pressedKeys = 0;
        heldKeys = 0;
        keyDigit = 0;
		repeatTimer = 0;
	}
	
	public static void queueKey(int mask, int pressed)
    {
		int head = queueHead;
		int tail = queueTail;
		
		// Any key event, even a release of another key, zeroes repeatTimer. The next repeat of a
		// held key can then come early.
		repeatTimer = 0;

        if( pressed == 0 )
			keyDigit = -1;
		
		// One slot always stays empty so that head == tail means empty. When 15 events are
		// pending, the whole queue and all key state are dropped, not just the new event.
		if((tail + 1 & 0xf) == head)
		{
			resetKeys();
			return;
		}
		
		// Unmapped keys arrive as 0 and are discarded. Masks must stay below bit 25: bit 31 is the
		// pressed flag, and lowestPressedBit scans only bits 0 to 24.
		if(mask <= 0 || mask >= 0x2000000 )
			return;

		// Example: pressing '5' stores 0x80000020, and releasing it stores 0x00000020.
		keyQueue[queueTail] = (pressed << 31) | mask;
		queueTail = tail + 1 & 0xf;
		// Only presses feed auto-repeat; a release of any key turns it off.
		lastKeyMask = (pressed == 1) ? mask : 0;
	}

    // Applies queued key events to pressedKeys; stops early at a release of a key
    // already changed in this poll that has no matching later event.
    public static void pollKeys(boolean flag)
    {
        int changed = 0;
        boolean ignoreRepeats = false;
        boolean eventChanged = false;

        while(queueHead != queueTail && !eventChanged)
        {
            // The unsigned shift yields the pressed flag as 0 or 1, and the mask keeps the other
            // 31 bits.
            int state = keyQueue[queueHead] >>> 31;
            int mask = keyQueue[queueHead] & 0x7FFFFFFF;

            // Unless flag is set, a second event for a key already toggled in this poll never
            // undoes that toggle. A press only sets the key if it is still up, and a release is
            // used up without clearing it.
            if((changed & mask) != 0 && !flag)
            {
                if(state == 1)
                {
                    if(((pressedKeys ^ changed) & mask) == 0)
                    {
                        changed ^= mask;
                    }
                    queueHead = queueHead + 1 & 0xf;
                }
                else
                {
                    int nextIndex;
                    for(nextIndex = queueHead + 1 & 0xf; nextIndex != queueTail && keyQueue[nextIndex] != keyQueue[queueHead]; nextIndex = nextIndex + 1 & 0xf)
                        ;
                    if(nextIndex == queueTail)
                    {
                        eventChanged = true;
                    }
                    else
                    {
                        queueHead = queueHead + 1 & 0xf;
                    }
                }
            }
            else {
                // A queued event flips a key only when it disagrees with the state built up so far
                // in this poll. A press of an up key or a release of a down key toggles its bit in
                // changed; a press of a key already down leaves it alone.
                if(((pressedKeys ^ changed) & mask) != (state == 1 ? mask : 0))
                {
                    changed ^= mask;
                }
                queueHead = queueHead + 1 & 0xf;
            }
        }
        // heldKeys keeps the state from before this poll, so pressedKeys & ~heldKeys is exactly
        // the keys that went down since the last poll. lowestPressedBit and updateTextInput rely
        // on this.
        heldKeys = pressedKeys;
        pressedKeys ^= changed;
        if(ignoreRepeats)
            heldKeys = ~pressedKeys;
        // The other screens read the same two masks under these names.
        keysPressed = keyState = keysDown = pressedKeys;
        keysHeld = lastKeyState = previousKeys = releasedKeys = heldKeys;
        // Auto-repeat applies only to the most recently pressed key. keyEdge is true on its first
        // frame, again once repeatTimer has counted 500 down by frameDelta, then every 100 while
        // it stays down.
        if(((pressedKeys & ~heldKeys) & lastKeyMask) != 0)
        {
            repeatTimer = 500;
            keyEdge = true;
        }
        else if(((pressedKeys & lastKeyMask) != 0) && repeatTimer <= 0)
        {
            repeatTimer = 100;
            keyEdge = true;
        }
        else keyEdge = false;
        // This counts down every poll even with no key down, so it can go negative; only the <= 0
        // test matters.
        repeatTimer -= frameDelta;
    }
    
	public static int keyToMask(int key) {
		int mask = 0;
		// As a side effect, keyDigit becomes 0 to 9 for the digit keys and an out-of-range value
		// for any other code.
		keyDigit = key - 0x30;
		
		// Digit n maps to 1 << n, '#' to bit 10 and '*' to bit 11. Codes -5 and 8 share one mask,
		// and -11 sets two bits, one of them the bit of -7.
		switch( key )
		{
		case -11:
			mask = 0x1004000;
			break;
		case -9:
			mask = 0x800000;
			break;
		case -8:
			mask = 0x400000;
			break;
		case 42:
			mask = 0x800;
			break;
		case 48:
			mask = 0x1;
			break;
		case 49:
			mask = 0x2;
			break;
		case 50:
			mask = 0x4;
			break;
		case 51:
			mask = 0x8;
			break;
		case 52:
			mask = 0x10;
			break;
		case 53:
			mask = 0x20;
			break;
		case 54:
			mask = 0x40;
			break;
		case 55:
			mask = 0x80;
			break;
		case 56:
			mask = 0x100;
			break;
		case 57:
			mask = 0x200;
			break;
		case 35:
			mask = 0x400;
			break;
		case -1:
			mask = 0x20000;
			break;
		case -2:
			mask = 0x100000;
			break;
		case -3:
			mask = 0x40000;
			break;
		case -4:
			mask = 0x80000;
			break;
		case -5:
            mask = 0x200000;
            break;
        case 8:
            mask = 0x200000;
            break;
        case -6:
			mask = 0x8000;
			break;
		case -7:
			mask = 0x4000;
			break;
			
		default:
			mask = 0;
			break;
		}

		return mask;
	}
	
	public static int lowestPressedBit() {
		// Returns the lowest of bits 0 to 24 that went down this poll, so with several new keys
		// only one is reported. For -11 it returns 0x4000, the bit shared with -7.
		if((pressedKeys & ~heldKeys) == 0) return 0;
		
		int bit = 1;
		for(int i=0; i< 25; i++)
		{
			if( (pressedKeys & ~heldKeys & bit) != 0 )
			{
				return bit;
			}
			bit <<= 1;
		}
		return 0;
	}
	
    private static String[] keyLetters;
    private static int lastKeyIndex;
    private static int keyCharIndex;
    private static long keyRepeatTimer;
    private static long cursorTimer;
    
    private static void initKeyLetters()
    {
        lastKeyIndex = -1;
        upperCase = true;
        keyLetters = new String[12];
        
        keyLetters[0] = new String("\u00af");
        keyLetters[1] = new String(".,?!1@'-();&/*#+<=>\"");
        keyLetters[2] = new String("abc2\u00e4\u00e6\u00e5\u00e0\u00e2\u00e7");
        keyLetters[3] = new String("def");
        keyLetters[4] = new String("ghi");
        keyLetters[5] = new String("jkl");
        keyLetters[6] = new String("mno");
        keyLetters[7] = new String("pqrs");
        keyLetters[8] = new String("tuv");
        keyLetters[9] = new String("wxyz");
		
        inputBuffer = new StringBuffer();
    }
    
    private static void clearKeyLetters()
    {
        keyLetters = null;
        inputBuffer = null;
	}
    
    private static void setInputText(String s)
    {
        inputBuffer.setLength(0);
        inputBuffer.append(s);
    }
    
    private static String getInputText()
    {
        return inputBuffer.toString();
	}
    
    private static boolean updateTextInput()
    {
        char c = '\0';
        int x = 0;
        boolean dirty = false;
        
        while(x < 10 && (1 << x) != lowestPressedBit()) x++;
        
        keyRepeatTimer -= (long)frameDelta;
        cursorTimer -= (long)frameDelta;
        
        if(x < 10)
        {
            // Pressing the same digit again before the commit timeout cycles its letters and
            // overwrites the last character. Example: '2' three times with upperCase on gives "A",
            // then "B", then "C".
            if(x == lastKeyIndex)
            {
                keyCharIndex++;
                if(keyCharIndex >= keyLetters[x].length())
                    keyCharIndex = 0;
                c = keyLetters[lastKeyIndex].charAt(keyCharIndex);
            }
            else if(keyLetters[x] != null && inputBuffer.length() < 9)
            {
                lastKeyIndex = x;
                keyCharIndex = 0;
                c = keyLetters[lastKeyIndex].charAt(keyCharIndex);
                inputBuffer.append(c);
            }
            if(c != '\0')
            {
                // Only plain a to z are upper-cased; digits, punctuation and accented letters pass
                // through as they are.
                if(upperCase && c >= 'a' && c <= 'z')
                    c = (char)(c - 'a' + 'A');
                inputBuffer.setCharAt(inputBuffer.length() - 1, c);
            }
            keyRepeatTimer = 1500L;
            dirty = true;
        }
        else if((lowestPressedBit() == 262144 ||
				lowestPressedBit() == 4194304 ||
				lowestPressedBit() == 8388608) &&
				inputBuffer.length() > 0)
        {
            inputBuffer.deleteCharAt(inputBuffer.length() - 1);
            lastKeyIndex = -1;
            dirty = true;
        }
        else if(lowestPressedBit() == 1024)
        {
            upperCase = !upperCase;
        }
        else if(keyRepeatTimer <= 0 && lastKeyIndex != -1)
        {
            lastKeyIndex = -1;
            dirty = true;
        }
        if(cursorTimer <= 0)
        {
            caretVisible = !caretVisible;
            cursorTimer = 500L;
            dirty = true;
        }
        
        return dirty;
    }
    
    public static int readUnsignedByte(byte[] data, int offset) { return data[offset] & 0xFF; }
    /**
     * Big-endian: bytes 0x01 0x2C read as 300.
     */
    public static int readUnsignedShort(byte[] data, int offset) { return ((data[offset] & 0xFF) << 8) + (data[offset + 1] & 0xFF); }
    public static int readInt(byte[] data, int offset) { return ((data[offset] & 0xFF) << 24) + ((data[offset + 1] & 0xFF) << 16) + ((data[offset + 2] & 0xFF) << 8) + (data[offset + 3] & 0xFF); }
    
    /**
     * offset is a one-element in/out cursor. The first byte is the count (0 to 255), and the
     * cursor ends just past the last element.
     */
    public static byte[] readByteArray(byte[] data, int[] offset)
    {
        byte[] result = new byte[readUnsignedByte(data, offset[0]++)];
        for(int i = 0; i < result.length; i++)
        {
            result[i] = (byte)readUnsignedByte(data, offset[0]++);
        }
        return result;
    }
    
    public static short[] readShortArray(byte[] data, int[] offset)
    {
        // Values are read unsigned but stored as short, so anything above 32767 becomes negative;
        // & 0xFFFF recovers it.
        short[] result = new short[readUnsignedByte(data, offset[0]++)];
        for(int i = 0; i < result.length; i++, offset[0] += 2)
        {
            result[i] = (short)readUnsignedShort(data, offset[0]);
        }
        return result;
    }
    
    public static int[] readIntArray(byte[] data, int[] offset)
    {
        int[] result = new int[readUnsignedByte(data, offset[0]++)];
        for(int i = 0; i < result.length; i++, offset[0] += 4)
        {
            result[i] = readInt(data, offset[0]);
        }
        return result;
    }
    
    /**
     * Takes numRecords consecutive rows of barr from offset[0], decoded with the platform default
     * charset, and advances the cursor past them.
     */
    public static String[] readStringArray(byte[][] barr, int[] offset, int numRecords)
    {
        String[] result = new String[numRecords];
        for(int i = 0; i < result.length; i++)
        {
            result[i] = new String(barr[offset[0] + i]);
        }
        offset[0] += numRecords;
        return result;
    }
    
    public static int writeInt(byte[] data, int offset, int value)
    {
        data[offset] = (byte)((value >> 24) & 0xFF);
        data[offset + 1] = (byte)((value >> 16) & 0xFF);
        data[offset + 2] = (byte)((value >> 8) & 0xFF);
        data[offset + 3] = (byte)(value & 0xFF);
        // Returns the offset just past the written value so writes can be chained.
        return offset + 4;
    }
    
    private static long[] crcTable;
    
    /**
     * This is the reflected CRC-32 table (polynomial 0xEDB88320, as in zlib and PNG), built once
     * on first use. crc32 of the ASCII bytes "123456789" is 0xCBF43926.
     */
    public static void initCrcTable()
    {
        if(crcTable != null)
            return;
        
        crcTable = new long[256];
        for(int i = 0; i < 256; i++)
        {
            long value = (long)i & 0xFFFFFFFFL;
            for(int k = 0; k < 8; k++)
            {
                if((value & 1L) != 0L)
                {
                    value = 0xEDB88320L ^ (value >> 1);
                }
                else value = value >> 1;
            }
            crcTable[i] = value & 0xFFFFFFFFL;
        }
    }
    
    private static long updateCrc(long crc, byte[] data, int offset, int length)
    {
        initCrcTable();
        for(int i = offset; i < offset + length; i++)
        {
            // The value stays within 32 bits inside a long, so >> 8 shifts in zeros. The sign
            // extension of data[i] is cut off by & 0xFF.
            crc = crcTable[((int)crc ^ data[i]) & 0xFF] ^ (crc >> 8);
        }
        return crc;
    }
    
    public static int crc32(byte[] data, int offset, int length)
    {
        // Starts from all ones and inverts at the end, so an empty range gives 0.
        long crc = updateCrc(0xFFFFFFFFL, data, offset, length);
        return (int)(crc ^ 0xFFFFFFFFL);
    }
    
    // Copies the patch after the header, then writes the CRC of the length field and payload behind it
    public static void patchChecksum(byte[] data, byte[] patch)
    {
        // Fixed layout: a 4-byte big-endian length at 0x21, four more bytes at 0x25, the payload
        // from 0x29, then the CRC. The CRC covers 0x25 through the end of the payload, not the
        // length field itself.
        int offset = 0x29;
        int length = readInt(data, 0x21);
        // The stored length is never rewritten; a shorter patch copies and checksums only
        // patch.length bytes. Example: length 12 fills 0x29..0x34, checksums 16 bytes from 0x25,
        // and writes the CRC at 0x35..0x38.
        length = Math.min(length, patch.length);
        System.arraycopy(patch, 0, data, offset, length);
        offset += length;
        writeInt(data, offset, crc32(data, 0x25, length + 4));
    }
    
    // ##################################################
    // ###                static Image                ###
    // ##################################################
    
    private static Image loadImage(int frameId)
    {
        Frame frame = Frame.loadFrame(frameId);
        frame.loadData();
        byte[] data = frame.data;
        return Image.createImage(data, 0, data.length);
    }
    
	private static Image[] imageCache;
	private static Random random2;


	private static int[] dialValues = new int[5];
    public static long totalTime = 0;
    public static long clock = 0;
    
    private static String menuTitle;


    private static boolean needsRedraw;
    
    public void showNotify()
    {
		hidden = false;
        isHidden = false;
		painting = false;
        totalTime = clock;
		needsRedraw = true;
        holdFlag = true;
        active = true;
	}

	private static boolean painting = false;
	public static boolean hidden;
	private static boolean isHidden;
	
	private static boolean caretVisible;
	
	private static boolean holdFlag = false;

    /**
     * Indexed by state id, as are the next two tables; 39 entries cover ids 0 to 38, so all three
     * must grow together. For ids marked true, run stretches each frame to at least 111 ms.
     */
    public static final boolean[] actionAllowed = {
        true,
        false,
        true,
        false,
        false,
        false,
        true,
        false,
        false,
        false,
        false,
        true,
        true,
        false,
        false,
        false,
        false,
        false,
        false,
        true,
        true,
        true,
        true,
        false,
        false,
        false,
        false,
        false,
        false,
        true,
        false,
        false,
        false,
        false,
        false,
        true,
        false,
        false,
        false
    };
    /**
     * States marked here get forceRedraw when hidden, so paint sends them the resume event (4)
     * before each update while the flag stays set.
     */
    public static final boolean[] enabledItems = {
        false,
        false,
        false,
        false,
        false,
        false,
        true,
        false,
        false,
        true,
        false,
        true,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        false,
        true,
        false,
        false,
        false
    };
    /**
     * For states marked here, run stops repainting once 5000 ms have passed since totalTime was
     * last set. Unmarked states and hideNotify keep resetting totalTime to the current clock.
     */
    public static final boolean[] cardFlags = {
            false,
            true,
            true,
            true,
            true,
            true,
            false,
            false,
            true,
            false,
            false,
            false,
            true,
            true,
            true,
            true,
            true,
            true,
            true,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            true,
            false,
            false,
            true,
            true
        };

    public static byte bytePalette[] = { 0, 0x1E, 0x41, 0x7D };
    public static byte gridOffsets[] = { 0, 0, 1, 2 };

    public static byte[] tileMap;
    public static byte mapRows[][];

    private static int[] palette = {
            12697256,
            14740188,
            13938572,
            13749922,
            13749922
        };
    public static byte[] bufferBytes;

    public static String labelNames[];
    public static String cardNames[];
    public static String actionNames[];
    public static String itemDescs[];
    public static String itemNames2[];
    private static String buttonLabels[];
    public static String helpStrings[];
    private static String iconNames[];
    private static String nameTable[];

    private static String hintTexts[];
    public static String[] menuLabels = new String[9];
    private static String[] extraTexts;

    /**
     * Counts down by frame time. After every 2000 ms of it, one pass sleeps 45 ms instead of 10.
     */
    private static int idleCounter = 2000;
    public static int keyCode;

    public static boolean running;
    public static boolean soundEnabled2 = false;

    public static long elapsedMillis = 0L;
    public String labelStrings[];

    private static int menuIndex;
    private static int gameState;

    public static int textBank0 = 0;
    public static int textBank1 = 1;
    public static int textBank9 = 9;
    public static int groupSixResourceId = 0x60001;

    // Ids packed as resource group << 16 | index; group 8 holds the texts read by stringAt
    public static int textId38 = 0x80026;
    public static int textId47 = 0x8002F;
    public static int textId115 = 0x80073;
    public static int textId131 = 0x80083;
    public static int textId176 = 0x800B0;
    public static int textId182 = 0x800B6;
    public static int textId185 = 0x800B9;
    public static int textId215 = 0x800D7;

    /**
     * Same packing as above, with group 9. stringAt keeps only the low 16 bits, so 0x9001C and
     * 0x8001C would both read frameData[28].
     */
    public static int tableTextId28 = 0x9001C;
    public static int tableTextId29 = 0x9001D;
    public static int tableTextId41 = 0x90029;
    public static int tableTextId48 = 0x90030;
    public static int tableTextId63 = 0x9003F;
    public static int tableTextId97 = 0x90061;
    public static int tableTextId127 = 0x9007F;
    public static int tableTextId135 = 0x90087;
    public static int tableTextId140 = 0x9008C;
    public static int tableTextId163 = 0x900A3;
    public static int dayField = 0;
    public static int monthField = 1;
    public static int deckSize = 38;

    /**
     * Holds at most eight levels (0..7). Pushing past level 7 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static int[] stateStack2 = new int[8];
    private static int stackTop = 0;
    private boolean exitRequested3 = false;
    /**
     * A push or replace makes the next paint skip the paint event once. A pop makes the next two
     * paints skip it. So a state pushed during an update gets its enter event and one more update
     * before it is first drawn.
     */
    private boolean popPending = false;

    public static int selectedIndex = -1;

    public static int prevLangIndex = -1;
    public static boolean exitRequested2 = false;
    public static boolean compactLayout = false;
    public boolean overlayOpen = false;

    public static long stateTimer2;

    public static boolean menuReady;
    private static Sprite mainSprite;

    public static int bank = 0;

    public int menuY;
    private static String choiceLabels[];
    private static Image bgImage;
    private static int drawnCursor;

    private static Sprite iconRenderer;
    private static Sprite bannerSprite;

    private static byte slotCaps[];
    public static short costShorts[];

    public static byte charTable[];
    private static byte cardFrames[];
    private static byte actionCosts[];
    private static byte actionValues[];

    private static byte cardOwner[];
    public static byte actionTypes[];
    private static byte bonusTable[];
    private static byte animData[];
    private static byte levelTable[];

    public static byte buffer[];
    public static byte cardDataE[];
    public static byte cardDataA[];
    public static byte cardDataB[];
    public static byte actionHooks[];
    public static byte cardDataD[];

    public Image backBuffer;
    public Graphics backGraphics;

    private static int talkStep;

    private static Sprite bgSprite;
    private static boolean costChecked;

    public static Sprite actors2[];

    public static int[][][] levelData2;
    public static int[][][] boardGrid;
    public static byte characterGroups[][];

    private short angleTable[];

    private static long[] longTable;
    private static int[] intSlots = new int[5];

    /**
     * Makes paint return early and run skip its frame work. totalTime = clock restarts the 5000 ms
     * window of cardFlags states. Before the first dispatch selectedIndex is -1 and no state is
     * redrawn.
     */
    public void hideNotify() {
        isHidden = true;
        if (selectedIndex != -1 && enabledItems[selectedIndex]) {
            forceRedraw = true;
        }
        hidden = true;
        totalTime = clock;
        
        closePlayer();
        closePlayer();
        closePlayer();
    }

    public void paint(Graphics g) {
        // Stops a paint that arrives while one is running, and any drawing while hidden.
        if (painting || isHidden) {
            return;
        }
        try {
            painting = true;

            // Below 10000 free bytes (0x2710), a collection is requested before the frame's work.
            if (Runtime.getRuntime().freeMemory() < 0x2710) {
                System.gc();
            }

            try {
                if (forceRedraw) {
                    // The resume event runs before the update, so a state can restore what it lost
                    // while hidden.
                    dispatchOp(stackTop, stateStack2[stackTop], 4, null);
                }

                frameCount++;

                pollKeys(true);

                Sprite.clearAll();

                dispatchOp(stackTop, stateStack2[stackTop], 0, null);
            } catch (Exception e2) {
                e2.printStackTrace();
                System.out.println("16 error description:" + e2);
            }

            // Only the paint event sees this frame's Graphics. Events sent during the update step,
            // including enter events from pushScreen, still see the previous frame's Graphics, or
            // null on the very first paint.
            graphics = this.g = gfx = g;
            try {
                if (popPending) {
                    popPending = false;
                    exitRequested3 = true;
                } else if (exitRequested3) {
                    exitRequested3 = false;
                } else {
                    dispatchOp(stackTop, stateStack2[stackTop], 1, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("17 error description:" + e);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            System.out.println("18 error description:" + e);
        }
        // Exceptions and OutOfMemoryError are caught above, so after them this is still reached
        // and the next paint can run.
        painting = false;
    }

    /**
     * One frame per pass: measure time, throttle if the state asks, repaint, wait for paint to
     * end, then sleep.
     */
    public void run() {
        running = true;
        hidden = false;
        elapsedMillis = System.currentTimeMillis();
        while (running) {
            clock = System.currentTimeMillis();

            try {
                Thread.yield();
            } catch (Exception e) {}

            if (isHidden) {
                try {
                    Thread.yield();
                } catch (Exception e) {}
                continue;
            }
            try {
                // While selectedIndex is still -1 this throws, and the catch skips the pause check
                // for that pass.
                if (!cardFlags[selectedIndex]) {
                    totalTime = clock;
                }
                if (clock - totalTime > 5000L && cardFlags[selectedIndex]) {
                    try {
                        Thread.yield();
                    } catch (Exception e) {
                    }
                    continue;
                }
            } catch (Exception e) {
            }
            // Clamped to 40 ms, so frame timers advance at least that much each frame.
            frameDelta = (int) (clock - elapsedMillis);

            if (frameDelta < 40) {
                frameDelta = 40;
            }

            try {
                // Pads a throttled state's frame to 111 ms: a 60 ms frame sleeps 51 ms. The 40 ms
                // floor caps the sleep at 71 ms.
                if (111 - frameDelta > 0 && selectedIndex != -1 && actionAllowed[selectedIndex]) {
                    Thread.sleep(111 - frameDelta);
                }
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("19 error description:" + e);
            }

            elapsedMillis = clock;
            repaint();
            // Waits until paint has finished, so the next pass never overlaps a paint. Skipped
            // while not shown, since paint may then never run.
            if (isShown()) {
                while (painting) {
                    try {
                        Thread.yield();
                    } catch (Exception e) {}
                }
            }
            long delay = 10L;
            idleCounter -= frameDelta;
            if (idleCounter <= 0) {
                idleCounter = 2000;
                delay = 45L;
            }
            try {
                Thread.sleep(delay);
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("20 error description:" + e);
            }
        }
    }

    private final void refreshAudio() {
        Frame.closeAll();
    }

    // Sends an event (0 update, 1 paint, 2 enter, 3 leave, 4 resume) to the handler
    // of the state stored at the given stack level.
    private final void dispatchOp(int i, int j, int k, int[] args) {
        if (i < 0 || i > stackTop) {
            return;
        }
        selectedIndex = stateStack2[i];
        switch (stateStack2[i]) {
        case 34: // '"'
            quitScreen(k, i, args);
            break;

        case 31: // '\037'
            languageScreen(k, i, args);
            break;

        case 10: // '\n'
            runLoadStage(k, i, args);
            break;

        case 1: // '\001'
            mainMenuScreen(k, i, args);
            break;

        case 4: // '\004'
            helpScreen(k, i, args);
            break;

        case 20: // '\024'
            arithmeticScreen(k, i, args);
            break;

        case 12: // '\f'
            talkScreen(k, i, args);
            break;

        case 14: // '\016'
            messageListScreen(k, i, new int[]{0});
            break;

        case 18: // '\022'
            handleEntryInput(k, i, args);
            break;

        case 17: // '\021'
            runDetailStage(k, i, args);
            break;

        case 16: // '\020'
            contactsScreen(k, i, args);
            break;

        case 15: // '\017'
            messageListScreen(k, i, new int[]{1});
            break;

        case 0: // '\0'
            runTitleState(k, i, args);
            break;

        case 11: // '\013'
            handleActivity(k, i, args);
            break;

        case 13: // '\r'
            gameMenuScreen(k, i, args);
            break;

        case 6: // '\006'
            runGameStage(k, i, args);
            break;

        case 30: // '\036'
            loadScreen(k, i, args);
            break;

        case 38: // '&'
            renameScreen(k, i, args);
            break;

        case 29: // '\035'
            statusScreen(k, i, args);
            break;

        case 21: // '\025'
            rhythmScreen(k, i, args);
            break;

        case 32: // '\040'
            soundPromptScreen(k, i, args);
            break;

        case 27: // '\033'
            saveScreen(k, i, args);
            break;

        case 3: // '\003'
            runOptionsStage(k, i, args);
            break;

        case 19: // '\023'
            memoryScreen(k, i, args);
            break;

        case 9: // '\t'
            sceneScreen(k, i, args);
            break;

        case 37: // '%'
            mapScreen(k, i, args);
            break;

        case 2: // '\002'
            creationScreen(k, i, args);
            break;
        }
    }

    public void openScreen(int i) {
        pushScreen(i, null);
    }

    /**
     * The new state receives enter (2) with args at the new top level.
     */
    private final void pushScreen(int i, int[] args) {
        stateStack2[++stackTop] = i;
        dispatchOp(stackTop, stateStack2[stackTop], 2, args);
        exitRequested3 = true;
    }

    /**
     * Requires stackTop >= 1: at level 0 the decrement makes stateStack2[-1] throw before
     * dispatch. With flag set the leaving state gets event 3. The uncovered state always gets
     * event 4, so it must handle a resume without a fresh enter.
     */
    private final void popScreen(boolean flag) {
        if (flag) {
            dispatchOp(stackTop, stateStack2[stackTop], 3, null);
        }
        stackTop--;
        dispatchOp(stackTop, stateStack2[stackTop], 4, null);
        popPending = true;
    }

    /**
     * Level 0 never gets a leave event here. Leaves go from the top down, and the stack restarts
     * at level 1 with the new state.
     */
    private final void resetStack(int i, boolean flag, int[] args) {
        if (flag) {
            for (int j = stackTop; j >= 1; j--) {
                dispatchOp(j, stateStack2[j], 3, null);
            }
        }
        stackTop = 0;
        pushScreen(i, args);
    }

    /**
     * Replaces the top state in place, so depth is unchanged. With flag set, the old state gets
     * leave first.
     */
    private final void replaceScreen(int i, boolean flag, int[] args) {
        if (flag) {
            dispatchOp(stackTop, stateStack2[stackTop], 3, null);
        }
        stateStack2[stackTop] = i;
        dispatchOp(stackTop, stateStack2[stackTop], 2, args);
        exitRequested3 = true;
    }

    /**
     * Resource 103 is read in a fixed order through the shared cursor pos: six int arrays for
     * boardGrid ([0][0], [0][1], [0][2], [1][0]...), six for levelData2, then eight byte arrays.
     * boardGrid must exist before the title state's enter event reads it.
     */
    private final void loadTables() {
        acquire(103);
        refresh();
        byte data[] = (byte[]) getBytes(103);
        int pos[] = new int[1];
        boardGrid = new int[2][3][];
        for (int x = 0; x < 2; x++) {
            for (int y = 0; y < 3; y++) {
                boardGrid[x][y] = readIntArray(data, pos);
            }
        }
        levelData2 = new int[2][3][];
        for (int x = 0; x < 2; x++) {
            for (int y = 0; y < 3; y++) {
                levelData2[x][y] = readIntArray(data, pos);
            }
        }
        characterGroups = new byte[8][];
        for (int k = 0; k < 8; k++) {
            characterGroups[k] = readByteArray(data, pos);
        }
        release(103);
        refresh();
    }

    /**
     * Reads 169 strings from textBank9 in this exact order (29+65+12+7+7+8+18+9+6+4+4). The counts
     * must match the resource, or every later table shifts.
     */
    public void loadStrings(int lang) {
        frameData = (byte[][]) getObject(tableResKey);
        byte[][] strings = (byte[][]) getObject(stringsResKey);
        itemNames2 = new String[strings.length];
        for (int y = 0; y < strings.length; y++) {
            itemNames2[y] = new String(strings[y]);
        }
        byte[][] data = (byte[][]) getObject(textBank9);
        int[] r = new int[1];
        r[0] = 0;
        labelNames = readStringArray(data, r, 29);
        cardNames = readStringArray(data, r, 65);
        actionNames = readStringArray(data, r, 12);
        itemNames = readStringArray(data, r, 7);
        itemDescs = readStringArray(data, r, 7);
        buttonLabels = readStringArray(data, r, 8);
        helpStrings = readStringArray(data, r, 18);
        labelStrings = readStringArray(data, r, 9);
        iconNames = readStringArray(data, r, 6);
        nameTable = readStringArray(data, r, 4);
        hintTexts = readStringArray(data, r, 4);
        // Overwrites cardNames from index 38 on, so charTable (from loadGraphics) and costShorts
        // must already be loaded, and charTable may hold at most 27 entries. The price shown is
        // twice the negated cost: a costShorts value of -15 gives " ($30)".
        for (int y = 0; y < charTable.length; y++) {
            cardNames[38 + y] = labelNames[charTable[y]] + " ($" + (2 * (-costShorts[charTable[y]])) + ")";
        }
    }

    /**
     * Resource 105 is read strictly in sequence through r. Each table is located only by the
     * lengths of those before it, so order here and in the data must agree.
     */
    public void loadGraphics() {
        acquire(105);
        refresh();
        acquire(107);
        refresh();
        byte[] data = (byte[]) getBytes(105);
        int[] r = new int[1];

        tileMap = readByteArray(data, r);
        levelData = readByteArray(data, r);

        mapRows = new byte[7][];
        for (byte l = 0; l < mapRows.length; l = (byte) (l + 1)) {
            mapRows[l] = readByteArray(data, r);
        }

        int[] offsets = new int[7];
        // three int tables that are read past and not kept
        for (byte l = 0; l < 3; l = (byte) (l + 1)) {
            readIntArray(data, r);
        }
        Fonts.placePoints = new byte[7][];
        for (byte l = 0; l < Fonts.placePoints.length; l = (byte) (l + 1)) {
            Fonts.placePoints[l] = readByteArray(data, r);
            // Only odd-indexed bytes are shifted, by +23 for place 1 and +10 for the others, with
            // byte wrap. A 5 becomes 28 in place 1 and 15 elsewhere.
            for (byte h = 1; h < Fonts.placePoints[l].length; h = (byte) (h + 2)) {
                if (l == 1) {
                    Fonts.placePoints[l][h] = (byte) (Fonts.placePoints[l][h] + 23);
                } else {
                    Fonts.placePoints[l][h] = (byte) (Fonts.placePoints[l][h] + 10);
                }
            }
        }
        bufferBytes = readByteArray(data, r);

        actionCosts = readByteArray(data, r);
        actionValues = readByteArray(data, r);
        cardOwner = readByteArray(data, r);
        actionTypes = readByteArray(data, r);
        bonusTable = readByteArray(data, r);
        animData = readByteArray(data, r);
        levelTable = readByteArray(data, r);
        charTable = readByteArray(data, r);
        cardFrames = readByteArray(data, r);
        slotCaps = readByteArray(data, r);
        cardDataE = readByteArray(data, r);
        cardDataA = readByteArray(data, r);
        cardDataB = readByteArray(data, r);
        actionHooks = readByteArray(data, r);
        cardDataD = readByteArray(data, r);
        System.gc();
        byte[] data2 = (byte[]) getBytes(107);
        // The cursor restarts at 0 for the second resource.
        r[0] = 0;
        sineTable = readShortArray(data2, r);

        release(107);
        release(105);
        release(tableResKey);
        release(stringsResKey);
        release(textBank9);
        refresh();
    }

    /**
     * Only the low 16 bits index frameData, so textId38 (0x80026) reads frameData[38]. Needs
     * loadStrings to have set frameData. Bytes are decoded with the platform default charset.
     */
    public static String stringAt(int idx) {
        byte[] data = frameData[idx & 0xffff];
        return new String(data);
    }

    /**
     * Title and loading screen (state 0). Update runs one loading step per frame, so the progress
     * bar is redrawn between steps.
     */
    private final void runTitleState(int key, int screen, int[] args) {
        if (key == 0) {
            if ((heldKeys & ~pressedKeys & 0x1000000) != 0) {
                pushScreen(34, args);
            }
            switch (gameState) {
            case 0:
                stateTimer2 -= frameDelta;
                if (stateTimer2 <= 0L) {
                    stateTimer2 = 70L;
                    mainSprite.tick();
                    mainSprite.posX += 5;
                    if (mainSprite.posX > 158) {
                        gameState++;
                        System.gc();
                    }
                }
                break;

            case 1:
                initFonts();
                refreshAudio();
                gameState++;
                break;

            case 2:
                initDirectionKeys();
                gameState++;
                break;

            case 3:
                loadSounds();
                clearPlaying();
                gameState++;
                break;

            case 4:
                loadOptions();
                soundEnabled = false;
                gameState++;
                break;

            case 5:
                mainSprite.release();
                mainSprite = null;
                System.gc();
                loadLevelData2();
                gameState++;
                break;

            case 6:
                loadGraphics();
                gameState++;
                break;

            case 7:
                iconRenderer = new Sprite(696);
                gameState++;
                break;

            case 8:
                menuSprite.release();
                menuSprite = null;
                System.gc();
                choiceLabels = (new String[]{
                    "Yeah", "Nope"
                });
                loadLanguage();
                // A bank outside 0..4 counts as no language chosen. A valid one arms the 12-frame
                // countdown that state 31 runs on entry.
                if (bank > -1 && bank < languageNames.length) {
                    transitionTimer = 12;
                    overlayOpen = true;
                } else {
                    bank = -1;
                    overlayOpen = false;
                }
                replaceScreen(31, true, args);
                break;
            }
        } else if (key == 1) {
            graphics.setClip(0, 0, 128, 160);
            graphics.drawImage(bgImage, 0, 0, 20);
            if (gameState > 0) {
                graphics.setColor(0x496DA7);
                // Progress is out of 20. Loading reaches step 8, and the language menu's countdown
                // resumes at 20 - 12 = 8.
                drawProgress(gameState, 20, null, 15, 145);
            }
            switch (gameState) {
            case 0:
                graphics.fillRect(mainSprite.posX, mainSprite.posY - 50, 128, 100);
                mainSprite.paint(graphics);
                break;

            default:
                if (bannerSprite != null) {
                }
                break;
            }
        } else if (key == 2) {
            // The back buffer is built once and kept across re-entries.
            if (backBuffer == null) {
                backBuffer = Image.createImage(128, 160);
                backGraphics = backBuffer.getGraphics();
                backGraphics.setColor(0xff000000);
                backGraphics.fillRect(0, 0, 128, 160);
            }
            bgImage = loadImage(1048580);
            menuSprite = new Sprite(3380);
            refreshAudio();
            menuSprite.posX = 64;
            menuSprite.posY = 80;
            menuSprite.setSequence(0);
            menuSprite.tick();

            // Math.abs(Integer.MIN_VALUE) stays negative but is a multiple of 8, so r is always
            // 0..7. r < 4 picks boardGrid[0], otherwise boardGrid[1], and r then moves to the
            // other half: 6 becomes 2, 1 becomes 5.
            int r = (Math.abs(random.nextInt()) % 8);
            boolean b = (r < 4);
            int k = r;
            int l = 0;
            int[] r2 = {boardGrid[b ? 0 : 1][0][l], boardGrid[b ? 0 : 1][1][l], boardGrid[b ? 0 : 1][2][0]};
            r = b ? r + 4 : r - 4;

            int rounded = r;
            int xOff = 0;
            switch (k) {
            case 4:
                xOff = -7;
                break;
            case 7:
                xOff = 1;
                break;
            }
            // Each pick's offsets are subtracted from the shifted r. For k = 4 (r = 0) the three
            // bytes come out as 7, 6 and 2.
            int xPos = r - xOff;
            int yOff = 0;
            switch (k) {
            case 4:
                yOff = -6;
                break;
            case 5:
                yOff = -5;
                break;
            case 6:
                yOff = 1;
                break;
            case 7:
                yOff = 3;
                break;
            }
            int yPos = rounded - yOff;
            int zOff = 0;
            switch (k) {
            case 4:
                zOff = -2;
                break;
            case 5:
                zOff = -6;
                break;
            case 7:
                zOff = 1;
                break;
            }
            byte[] r3 = new byte[]{(byte) xPos, (byte) yPos, (byte) (r - zOff)};
            mainSprite = new Sprite();
            mainSprite.load(16548, r2, null, r3, 0);

            mainSprite.setSequence(4);
            mainSprite.posX = -15;
            menuReady = false;
            mainSprite.posY = 98;
            refreshAudio();
            gameState = 1;
        }
    }

    public void initDirectionKeys() {
    	Fonts.directionKeys = null;
    	Fonts.directionKeys = new int[4];
    	Fonts.directionKeys[0] = 524872;
    	Fonts.directionKeys[1] = 131086;
    	Fonts.directionKeys[2] = 262290;
    	Fonts.directionKeys[3] = 1049472;
    }

    /**
     * Language menu (state 31). Update acts only while this state is on top.
     */
    private final void languageScreen(int key, int screen, int[] args) {
        if (key == 0) {
            if (screen == stackTop) {
                if ((heldKeys & ~pressedKeys & 0x1000000) != 0) {
                    if (!exitRequested2) {
                        pushScreen(34, args);
                    } else {
                        popScreen(true);
                    }
                }
                // Countdown from 12. Frames 12 down to 4 each unload one resource, 3 only
                // refreshes, 2 saves the language, and 1 loads strings and leaves. The drawn
                // progress runs from 8 to 19 over it.
                if (transitionTimer > 0) {
                    if (transitionTimer > 2) {
                        if (transitionTimer == 12) {
                            unload(textBank0);
                        }
                        if (transitionTimer == 11) {
                            unload(textBank1);
                        }
                        if (transitionTimer == 10) {
                            unload(textBank2);
                        }
                        if (transitionTimer == 9) {
                            unload(textBank4);
                        }
                        if (transitionTimer == 8) {
                            unload(stringsResKey);
                        }
                        if (transitionTimer == 7) {
                            unload(textBank6);
                        }
                        if (transitionTimer == 6) {
                            unload(textBank7);
                        }
                        if (transitionTimer == 5) {
                            unload(tableResKey);
                        }
                        if (transitionTimer == 4) {
                            unload(textBank9);
                        }
                        refresh();
                    } else if (transitionTimer > 1) {
                        saveLanguage();
                    } else {
                        loadStrings(bank);
                        choiceLabels = new String[]{
                            getString(dayField), getString(monthField)
                        };
                        // exitRequested2 marks a menu opened over another state, which returns by
                        // popping. Otherwise the menu replaces itself with state 1, or with 32
                        // when no options store exists yet.
                        if (!exitRequested2) {
                            if (optionsStoreExists()) {
                                loadOptions();
                                replaceScreen(1, true, args);
                            } else {
                                replaceScreen(32, true, args);
                            }
                        } else {
                            popScreen(true);
                            fillMenuTexts();
                            if (compactLayout) {
                                buildVisibleLabels();
                            }
                        }
                        // menuLabels[0] survives resetMenuLabels.
                        String r = menuLabels[0];
                        loadStrings();
                        if (r != null) {
                            menuLabels[0] = r;
                        }
                    }
                    transitionTimer--;
                } else {
                    int r = pollSelection(languageNames.length);
                    if (r >= 0) {
                        prevLangIndex = bank;
                        bank = r;
                        // Picking the language already loaded skips the unload countdown and loads
                        // strings directly. On the first pick bank is -1, so the countdown always
                        // runs. The direct path enters state 1 without the options store check.
                        if (prevLangIndex != bank) {
                            transitionTimer = 12;
                        } else {
                            loadStrings(bank);
                            choiceLabels = new String[]{
                                getString(dayField), getString(monthField)
                            };
                            if (!exitRequested2) {
                                replaceScreen(1, true, args);
                            } else {
                                popScreen(true);
                                fillMenuTexts();
                                if (compactLayout) {
                                    buildVisibleLabels();
                                }
                            }
                        }
                    }
                }
            }
        } else if (key == 1) {
            // Full redraw only after enter. Afterwards only a cursor move redraws the dialog, and
            // drawnCursor = -1 forces the first one.
            if (needsRedraw) {
                if (!compactLayout) {
                    if (bgImage != null) {
                        graphics.drawImage(bgImage, 0, 0, 20);
                        backBuffer.getGraphics().drawImage(bgImage, 0, 0, 20);
                    }
                } else {
                    // In game (compactLayout): the frame of the in-game screens, under "OK".
                    drawHeader(-1, null);
                }
                // While overlayOpen the list is not drawn; only the countdown's progress bar
                // shows.
                if (!overlayOpen) {
                    drawDialog(bank > -1 ? languageNamesAccented[bank] : "", languageNamesAccented, menuIndex | 0x80000, -1, menuY, 80, 0, false);
                    bannerSprite.drawText(graphics, "OK", 10, 159, 0, 20);
                }
                needsRedraw = false;
            } else if (menuIndex != drawnCursor && !overlayOpen) {
                drawDialog(bank > -1 ? languageNamesAccented[bank] : "", languageNamesAccented, menuIndex | 0x80000, -1, menuY, 80, 0, false);
                drawnCursor = menuIndex;
            }
            if (transitionTimer > 0) {
                graphics.setColor(0x496DA7);
                drawProgress(20 - transitionTimer, 20, null, 15, 145);
            }
        } else if (key == 2) {
            menuY = compactLayout ? 40 : 56;
            graphics.setClip(0, 0, 128, 160);
            // A countdown armed by the title screen (overlayOpen) is kept. Otherwise it is
            // cleared, so the menu waits for a pick.
            if (!overlayOpen) {
                transitionTimer = 0;
            }
            soundEnabled2 = false;
            if (bank == -1) {
                menuIndex = 0;
            } else {
                menuIndex = bank;
            }
            drawnCursor = -1;
            needsRedraw = true;
        } else if (key == 3) {
            if (bgImage == null) {
                bgImage = loadImage(1048580);
            }
            menuIndex = 0;
            drawnCursor = -1;
            soundEnabled2 = true;
            overlayOpen = false;
        }
    }

    // Text ids: the high 16 bits select a text block, the low bits the entry in it.
    public static int textPage = 2;

    /**
     * This and the other ids below 65536 are in block 0.
     */
    public static int textListTitle = 3;

    public static int textListEmpty = 6;

    public static int textFooterHint = 9;

    public static int textMenuTitle = 38;

    public static int itemsBlock = 1;

    /**
     * 65536 is 1 << 16, block 1 entry 0; item descriptions follow it as entries 0..7.
     */
    public static int textItemDescriptions = 65536;

    public static int textBlock1Entry5 = 65541;

    public static int textBlock2Entry0 = 131072;

    public static int helpBlock = 4;

    /**
     * 262144 is 4 << 16, block 4 (helpBlock) entry 0; the next two help texts are entries 1 and 2.
     */
    public static int textHelp1 = 262144;

    public static int textHelp2 = 262145;

    public static int textHelp3 = 262146;

    public static int textMenuOption1 = 393233;

    public static int textMenuOption2 = 393234;

    public static int textBlock8Entry38 = 524326;

    public static int textBlock8Entry176 = 524464;

    public static int textBlock8Entry182 = 524470;

    public static int textBlock9Entry17 = 589841;

    public static int textBlock9Entry53 = 589877;

    public static int textBlock9Entry58 = 589882;

    public static int textBlock9Entry63 = 589887;

    public static int textBlock9Entry127 = 589951;

    /**
     * 589956 is 9 << 16 plus 132, block 9 entry 132. Ids below 65536 are block 0.
     */
    public static int textHelpTitle = 589956;

    public static int textInfoTitle = 589957;

    public static int textItemsTitle = 589972;

    public static int keysHeld;

    public static int keysPressed;

    private static String[] loadedTexts;

    public static int frameTime = 0;

    public static boolean forceRepaint = false;

    private Graphics g;

    public static String[] itemNames = new String[9];

    public static int[][][] partIdTable;

    public static int[][][] partPaletteTable;

    public static byte[][] skinPalettes;

    private static String[] itemLabels;

    private static Sprite iconSprite;

    private static boolean useFirstSet;

    private static boolean atRowEdge;

    private static boolean holdRedraw = false;

    private static String secondSetName;

    private static String firstSetName;

    private static int[] partSelection;

    private static Sprite previewSprite;

    private static byte[] colorSelection;

    private static int[] previewColors;

    private static int editRow;

    /** Layer of each colour row (row 1, the skin, colours every layer). */
    private static byte[] colorSlots = { 0, 0, 1, 2 };

    public static byte[] progressFlags;

    public static short[] recordCode;

    public static short[] recordValue;

    public static byte[] recordKind;

    public static byte[] recordGroup;

    public static byte[] recordLevel;

    public static byte[] recordFlags;

    public static short[][] recordRangeFrom;

    public static short[][] recordRangeTo;

    private static int transferSlot;

    private static int transferPool;

    private static String infoText;

    private static String infoTitle;

    private static int selectedItem;

    private static short[] pageStack;

    private static short pageDepth;

    private static int nextOffset;

    private static boolean menuOpen;

    private static boolean[] itemHighlights = new boolean[8];

    private static byte[] itemOwned = new byte[8];

    private static int listSelection;

    private static Sprite listIcons;

    private static boolean listHeaderDirty;

    private static int listPage;

    private static boolean listFiltered;

    private static int initialListSelection;

    private static Sprite uiSprite;

    private static Sprite extraSprite;

    private static boolean ready;

    private static int highlightedItem;

    private static int drawnSelection;

    private static int previousSelection = 0;

    public static boolean showAmPm = false;
    private static Sprite bodyFont;
    private static Sprite labelFont;

    private static Sprite blackFont;


    private static short[] slotValues = new short[5];

    private static byte[] itemLevels = new byte[9];

    public static short[][] recordInfo = new short[30][4];

    public static long[] recordTimes = new long[30];

    public static int recordCount;

    // Up/down change the edited row, left/right cycle the color of that row.
    public boolean handleEditorKeys() {
        int changed = 0;
        boolean handled = false;
        // Masking with ~keysHeld keeps only keys that are not already held, so a held key acts
        // once rather than every frame.
        if ((keysPressed & ~keysHeld & 0x2000e) != 0) {
            atEdgeRow = false;
            // atEdgeRow records whether the move started on the first or last row.
            if (dialSelected == 0 || dialSelected == 3) {
                atEdgeRow = true;
            }
            dialSelected = Math.max(dialSelected - 1, 0);
        } else if ((keysPressed & ~keysHeld & 0x100380) != 0) {
            atEdgeRow = false;
            if (dialSelected == 0 || dialSelected == 3) {
                atEdgeRow = true;
            }
            dialSelected = Math.min(dialSelected + 1, 3);
            handled = true;
        } else if ((keysPressed & ~keysHeld & 0x40092) != 0) {
            // Colors cycle through 0..7 in both directions.
            if (--colorDials[dialSelected] < 0) {
                colorDials[dialSelected] = 7;
            }
            changed = 1;
            handled = true;
        } else if ((keysPressed & ~keysHeld & 0x80248) != 0) {
            if (++colorDials[dialSelected] >= 8) {
                colorDials[dialSelected] = 0;
            }
            changed = 1;
            handled = true;
        } else if ((keysPressed & 0xc000) == 0 && !holdFlag) {
            needsRedraw = false;
        }
        if (changed != 0) {
            // Row 1 is the skin color; the other rows are parts and map to part indices 0, 1 and 2
            // for rows 0, 2 and 3.
            if (dialSelected == 1) {
                playerSprite.updateAllLayers(colorDials[1]);
                updateSkinColor();
            } else {
                playerSprite.updateLayer(colorSlots[dialSelected], colorDials[dialSelected], colorDials[1]);
                updatePartColor(dialSelected < 1 ? dialSelected : dialSelected - 1);
            }
        }
        return handled;
    }

    public void applyAppearance() {
        // New arrays are built, so later edits to the selection do not change the profile.
        PlayerProfile.styleIndices = new byte[]{(byte) cursorPos[0], (byte) cursorPos[1], (byte) cursorPos[2]};
        // The first table index picks the model set: 0 when optionASelected, otherwise 1.
        PlayerProfile.primaryColors = new int[]{boardGrid[optionASelected ? 0 : 1][0][cursorPos[0]],
                boardGrid[optionASelected ? 0 : 1][1][cursorPos[1]], boardGrid[optionASelected ? 0 : 1][2][cursorPos[2]]};
        PlayerProfile.secondaryColors = new int[]{levelData2[optionASelected ? 0 : 1][0][cursorPos[0]],
                levelData2[optionASelected ? 0 : 1][1][cursorPos[1]],
                levelData2[optionASelected ? 0 : 1][2][cursorPos[2]], 4224336};
        // Row 1 holds the skin color and is stored apart from the three part colors.
        PlayerProfile.partColors = new byte[]{colorDials[0], colorDials[2], colorDials[3]};
        PlayerProfile.skinColor = colorDials[1];
        PlayerProfile.groupData = characterGroups[PlayerProfile.skinColor];
        PlayerProfile.modelSet = optionASelected ? 0 : 1;
        PlayerProfile.playerName = optionASelected ? nameA : nameB;
        Fonts.mode = PlayerProfile.modelSet;
        for (int i = 0; i < 4; i++) {
            stockCounts[i] = statValues[i];
        }
    }

    public static void clearProgressFlags() {
        // The loop bound matches the 29 entries allocated in loadRecordTable.
        for (int i = 0; i < 29; i++) {
            progressFlags[i] = 0;
        }
    }

    public static void loadRecordTable() {
        progressFlags = new byte[29];
        acquire(101);
        refresh();
        byte[] data = getBytes(101);
        int offset = 0;
        // The count is read as a signed byte, so the table holds at most 127 records; a stored
        // count above 127 turns negative and the array allocations throw.
        byte count = (byte) readUnsignedByte(data, offset++);
        recordCode = new short[count];
        recordValue = new short[count];
        recordKind = new byte[count];
        recordGroup = new byte[count];
        recordLevel = new byte[count];
        recordFlags = new byte[count];
        recordRangeFrom = new short[count][2];
        recordRangeTo = new short[count][2];
        // Each record is 16 bytes after the leading count byte: code and value as shorts, four
        // single bytes, then two from/to pairs of shorts.
        for (int i = 0; i < count; i++) {
            recordCode[i] = (short) readUnsignedShort(data, offset);
            offset += 2;
            recordValue[i] = (short) readUnsignedShort(data, offset);
            offset += 2;
            recordKind[i] = (byte) readUnsignedByte(data, offset++);
            recordGroup[i] = (byte) readUnsignedByte(data, offset++);
            recordLevel[i] = (byte) readUnsignedByte(data, offset++);
            recordFlags[i] = (byte) readUnsignedByte(data, offset++);
            recordRangeFrom[i][0] = (short) readUnsignedShort(data, offset);
            offset += 2;
            recordRangeFrom[i][1] = (short) readUnsignedShort(data, offset);
            offset += 2;
            recordRangeTo[i][0] = (short) readUnsignedShort(data, offset);
            offset += 2;
            recordRangeTo[i][1] = (short) readUnsignedShort(data, offset);
            offset += 2;
        }
        release(101);
        refresh();
    }

    public void drawPreview() {
        g.setColor(10074060);
        if (compactLayout) {
            // The preview sits 39 px higher in the compact layout; the sprite is anchored 43 px
            // below the box top (52 + 43 = 95, 91 + 43 = 134).
            g.fillRect(37, 52, 18, 44);
            playerSprite.posY = 95;
        } else {
            g.fillRect(37, 91, 18, 44);
            playerSprite.posY = 134;
        }
        playerSprite.posX = 43;
        playerSprite.paint(g);
    }

    // Looks up the RGB color of the chosen palette for a body part.
    public static void updatePartColor(int part) {
        Frame partAsset = Frame.loadFrame(boardGrid[optionASelected ? 0 : 1][part][cursorPos[part]]);
        partAsset.loadData();
        byte[] partData = partAsset.data;
        int[] links = partAsset.offsets;
        // Color choice 0 maps to palette 7 and choice k to palette k - 1, so the eight choices
        // cover links 0..7; links must hold at least eight entries.
        int paletteIndex = colorDials[part < 1 ? part : part + 1] - 1;
        if (paletteIndex < 0) {
            paletteIndex = 7;
        }
        Frame palette = Frame.loadFrame(links[paletteIndex]);
        palette.loadData();
        byte[] paletteData = palette.data;
        int colorIndex = 0;
        switch (part) {
            case 0:
                colorIndex = 13;
                break;
            case 1:
                colorIndex = 10;
                break;
            case 2:
                colorIndex = 13;
                break;
            default:
                break;
        }
        // Palette data is packed RGB triples, so entry 13 starts at byte 39 and entry 10 at byte
        // 30.
        int offset = colorIndex * 3;
        // Slot 1 of dataValues holds the skin color, so part 0 uses slot 0 and parts 1 and 2
        // use slots 2 and 3.
        int slot = part < 1 ? part : part + 1;
        // Each byte is masked with 0xff because Java bytes are signed; without it a component of
        // 0x80 or more would spill ones into the higher bits.
        dataValues[slot] = part == 0 && paletteIndex == 7 ? 32767
                : ((paletteData[offset] & 0xff) << 16) + ((paletteData[offset + 1] & 0xff) << 8) + (paletteData[offset + 2] & 0xff);
    }

    public static void updateSkinColor() {
        byte[] palette = characterGroups[colorDials[1]];
        // Offset 3 selects the second RGB triple of the skin palette.
        int offset = 3;
        dataValues[1] = (palette[offset] & 0xff) << 16 | (palette[offset + 1] & 0xff) << 8 | palette[offset + 2] & 0xff;
    }

    // Moves points between the selected slot and the shared pool, repeating while the key is held.
    public void adjustSlot(int keyMask, int step) {
        // The first press acts at once; while the key stays down the timer runs down by frameDelta,
        // and once it reaches zero keyRepeating lets each frame act without a fresh press.
        if ((keysPressed & keyMask) != 0) {
            repeatDelay -= frameDelta;
            if (repeatDelay <= 0) {
                keyRepeating = true;
            }
            if ((keysPressed & ~keysHeld & keyMask) != 0) {}
            if ((keysPressed & ~keysHeld & keyMask) != 0 || keyRepeating) {
                // In this branch the step only moves points, so slot plus pool stays the same and
                // neither goes below zero; a negative step moves points back into the pool.
                if (statValues[selectedRow] + step >= 0 && pointsLeft - step >= 0) {
                    statValues[selectedRow] += step;
                    pointsLeft -= step;
                } else {
                    if (pointsLeft - step < 0) {
                        statValues[selectedRow] += pointsLeft;
                        pointsLeft = 0;
                    }
                    if (statValues[selectedRow] + step < 0) {
                        pointsLeft += statValues[selectedRow];
                        statValues[selectedRow] = 0;
                    }
                }
                repeatDelay = 500;
                needsRedraw = true;
            }
        }
    }

    public void drawNotice() {
        drawTitleBox((String) null, 0, 0, 128, 160);
        drawLabels(bannerSprite, 1, 0);
        drawLabelTab(getString(textFooterHint), true, 10, 149, 38);
    }

    private boolean scrollText() {
        if ((keysPressed & ~keysHeld & 0x2000e) != 0) {
            if (pageDepth - 1 >= 0) {
                textOffset = pageStack[--pageDepth];
            }
            needsRedraw = true;
        } else if ((keysPressed & ~keysHeld & 0x100380) != 0) {
            if (nextOffset != -1) {
                // The current offset is pushed so that "up" can return to it; nextOffset of -1
                // means the text ends on this page.
                pageStack[pageDepth++] = (short) textOffset;
                // The cap must equal the length of pageStack allocated in openInfo (20); at the
                // cap the top slot is reused, so only the newest back-step is kept there.
                if (pageDepth == 20) {
                    pageDepth--;
                }
                textOffset = nextOffset;
            }
            needsRedraw = true;
        }
        return needsRedraw;
    }

    private final void drawInfo() {
        if (needsRedraw || forceRepaint) {
            if (stateStack2[stackTop] != 12) {
                drawHeader(-1, getString(textInfoTitle));
                drawLabels(bannerSprite, 1, -1);
                // Screen 12 shows the text in a smaller label-font box with the arrows drawn at
                // the bottom.
                nextOffset = blackFont.wrapText(g, infoText, textOffset, infoText.length(), 64, 33, 108, 100, 11, 1);
            } else {
                nextOffset = bannerSprite.wrapText(g, infoText, textOffset, infoText.length(), 64, 120, 108, 30, 9, 1);
            }
            needsRedraw = false;
        }
        if (stateStack2[stackTop] == 12) {
            if (nextOffset != -1) {
                uiSprite.paintFrame(g, 101, 59, 158, 0);
            }
            if (textOffset > 0) {
                uiSprite.paintFrame(g, 102, 69, 158, 0);
            }
        } else {
            drawArrows(textOffset != 0, nextOffset != -1);
        }
    }

    private final void openInfo(String title, String text) {
        textOffset = 0;
        pageStack = new short[20];
        pageDepth = 0;
        infoTitle = title;
        if (stateStack2[stackTop] != 12) {
            // Trailing blanks let the last page scroll fully out.
            infoText = new StringBuffer().append(text).append("                              ").toString();
        } else {
            infoText = text;
        }
        needsRedraw = true;
    }

    // Screen handler phases: 0 input, 1 paint, 2 enter, 3 leave, 4 refresh.
    private final void helpScreen(int phase, int depth, int[] args) {
        if (phase == 0) {
            if (depth == stackTop) {
                if ((keysPressed & ~keysHeld & 0x2000e) != 0) {
                    if (pageDepth - 1 >= 0) {
                        textOffset = pageStack[--pageDepth];
                    }
                    needsRedraw = true;
                } else if ((keysPressed & ~keysHeld & 0x100380) != 0) {
                    if (nextOffset != -1) {
                        pageStack[pageDepth++] = (short) textOffset;
                        // This cap matches the 25-entry pageStack made on entry.
                        if (pageDepth == 25) {
                            pageDepth--;
                        }
                        textOffset = nextOffset;
                    }
                    needsRedraw = true;
                }
                if ((keysPressed & ~keysHeld & 0x4000) != 0) {
                    popScreen(true);
                }
            }
        } else if (phase == 4) {
            needsRedraw = true;
        } else if (phase == 1) {
            if (needsRedraw) {
                drawHeader(-1, getString(textHelpTitle));
                nextOffset = blackFont.wrapText(g, helpText, textOffset, helpText.length(), 9, 32, 110, 107, 10, 0);
                if (nextOffset != -1) {
                    uiSprite.paintFrame(g, 101, 64, 146, 0);
                }
                if (textOffset != 0) {
                    uiSprite.paintFrame(g, 102, 64, 34, 0);
                }
                drawLabels(bannerSprite, 1, -1);
                needsRedraw = false;
            }
        } else if (phase == 2) {
            acquire(helpBlock);
            refresh();
            // The three help texts are joined while the block is open; the joined copy is used
            // after the block is closed.
            helpText = new StringBuffer().append(getString(textHelp1)).append(getString(textHelp2)).append(getString(textHelp3)).toString();
            release(helpBlock);
            refresh();
            textOffset = 0;
            pageStack = new short[25];
            pageDepth = 0;
            needsRedraw = true;
            // The sprite sheet is made once and kept; leaving the screen does not release it.
            if (uiSprite == null) {
                uiSprite = new Sprite(968);
            }
        } else if (phase == 3) {
            // Leaving drops the text and page stack so they can be collected; entering rebuilds
            // both.
            helpText = null;
            pageStack = null;
            needsRedraw = true;
        }
    }

    private final void contactsScreen(int phase, int depth, int[] args) {
        if (phase == 0) {
            // The screen below gets its input phase first, so it keeps running while this one is
            // on top; only the top screen reacts to keys.
            dispatchOp(depth - 1, stateStack2[depth - 1], 0, args);
            if (depth == stackTop && (keysPressed & ~keysHeld) != 0) {
                if ((keysPressed & ~keysHeld & 0x40092) != 0) {
                    // Item selection wraps within 0..7, and changing item restarts the description
                    // from its first page.
                    selectedItem = selectedItem - 1 < 0 ? 7 : selectedItem - 1;
                    pageDepth = 0;
                    textOffset = 0;
                    playSound(16, true);
                } else if ((keysPressed & ~keysHeld & 0x80248) != 0) {
                    selectedItem = selectedItem + 1 < 8 ? selectedItem + 1 : 0;
                    pageDepth = 0;
                    textOffset = 0;
                    playSound(16, true);
                } else if ((keysPressed & ~keysHeld & 0x2000e) != 0) {
                    if (pageDepth - 1 >= 0) {
                        textOffset = pageStack[--pageDepth];
                    }
                } else if ((keysPressed & ~keysHeld & 0x100380) != 0) {
                    if (nextOffset != -1) {
                        pageStack[pageDepth++] = (short) textOffset;
                        // This cap matches the 10-entry pageStack made on entry; raising one
                        // without the other overruns the array.
                        if (pageDepth == 10) {
                            pageDepth--;
                        }
                        textOffset = nextOffset;
                    }
                } else if ((keysPressed & ~keysHeld & 0x208000) != 0 && cooldowns[selectedItem] != 0) {
                    pushScreen(38, new int[]{selectedItem + 1});
                    playSound(15, true);
                    pageDepth = 0;
                    textOffset = 0;
                } else if ((keysPressed & ~keysHeld & 0x4000) != 0) {
                    // highlightedItem is 1-based, with 0 meaning none.
                    if (highlightedItem != 0) {
                        itemHighlights[highlightedItem - 1] = false;
                        popScreen(true);
                    } else {
                        popScreen(true);
                    }
                }
                needsRedraw = true;
            }
        } else if (phase == 1) {
            if (needsRedraw) {
                g.setClip(0, 0, 128, 160);
                drawHeader(-1, getString(textItemsTitle));
                int left = 7;
                int item = 0;
                int x = left;
                // Cells are 14 px apart from x 7, so the eighth starts at 105; the 15 px fill lets
                // neighbours share a border column.
                while (item < 8) {
                    if (cooldowns[item] != 0) {
                        uiSprite.paintFrame(g, 88 + item, x + 7, 37, 0);
                    } else {
                        g.setColor(3381708);
                        g.fillRect(x, 27, 15, 17);
                        blackFont.drawText(g, "?", x + 7, 39, 0, 1);
                    }
                    g.setColor(18568);
                    g.drawRect(x, 27, 14, 16);
                    item++;
                    x += 14;
                }
                g.setColor(16359170);
                g.drawRect(selectedItem * 14 + left, 27, 14, 16);
                // A second, larger rectangle gives the selection a 2 px frame.
                g.drawRect(selectedItem * 14 + left - 1, 26, 16, 18);
                if (cooldowns[selectedItem] != 0) {
                    g.setColor(4877733);
                    g.fillRect(8, 45, 112, 26);
                    // menuLabels and rankBytes are indexed by the 1-based item (the person's slot);
                    // index 0 is the player and is not read here.
                    bannerSprite.drawText(g, menuLabels[selectedItem + 1], 10, 53, 0, 0);
                    drawItemLevel(14, 56, selectedItem + 1);
                    // itemsBlock stays open from entry to leave, which keeps block 1 texts
                    // readable while painting; item 3 reads id 65539, block 1 entry 3.
                    String description = formatMessage(getString(textItemDescriptions + selectedItem), 0, null, 0);
                    nextOffset = blackFont.wrapText(g, description, textOffset, description.length(), 8, 77, 112, 70, 10, 0);
                    if (nextOffset != -1) {
                        uiSprite.paintFrame(g, 101, 64, 150, 0);
                    }
                    if (textOffset != 0) {
                        uiSprite.paintFrame(g, 102, 64, 76, 0);
                    }
                }
                drawLabels(bannerSprite, 1, cooldowns[selectedItem] != 0 ? 5 : -1);
                needsRedraw = false;
            }
            if (menuOpen) {
                String[] options = {getString(textMenuOption1), getString(textMenuOption2)};
                drawDialog(new StringBuffer().append("  ").append(getString(textMenuTitle)).toString(), options, menuSelection, -1, 80, -1, 0, false);
                drawLabels(bannerSprite, 1, 0);
            }
        } else if (phase == 2) {
            needsRedraw = true;
            menuOpen = false;
            textOffset = 0;
            // The page stack is created here and dropped on leave, so scrolling is only valid
            // while the screen is active.
            pageStack = new short[10];
            pageDepth = 0;
            menuSelection = 1;
            acquire(itemsBlock);
            refresh();
            // The portraits and arrows (968), as the help screen makes it.
            if (uiSprite == null) {
                uiSprite = new Sprite(968);
            }
        } else if (phase == 3) {
            pageStack = null;
            release(itemsBlock);
            refresh();
        }
    }

    public void drawItemLevel(int x, int y, int item) {
        g.setColor(16777215);
        // The bar and the label both use 125 as the maximum, e.g. "42/125" followed by the label.
        drawProgress(rankBytes[item], 125, null, x, y);
        String label = formatMessage(labelNames[itemLabelIndex(item)], item, null, 0);
        bannerSprite.drawText(g,
                new StringBuffer().append("").append(rankBytes[item]).append("/").append(125).append(" ").append(label).toString(),
                x - 4, y + 12, 0, 4);
    }

    // Messages (args[0] 0) or tasks (args[0] 1), six per page.
    private final void messageListScreen(int phase, int depth, int[] args) {
        if (phase == 0) {
            if (depth == stackTop) {
                if ((keysPressed & ~keysHeld & 0x100380) != 0) {
                    listSelection = listSelection + 1 < listCount ? listSelection + 1 : 0;
                    playSound(16, true);
                } else if ((keysPressed & ~keysHeld & 0x2000e) != 0) {
                    listSelection = listSelection - 1 < 0 ? listCount - 1 : listSelection - 1;
                    playSound(16, true);
                } else if ((keysPressed & ~keysHeld & 0x4000) != 0) {
                    popScreen(true);
                } else if ((keysPressed & ~keysHeld & 0x208020) != 0 && listCount > 0) {
                    needsRedraw = true;
                    playSound(15, true);
                    pushScreen(17, args);
                }
            }
        } else if (phase == 4) {
            listHeaderDirty = true;
            needsRedraw = true;
            // Rows are listed newest first: display row r shows record entryTotal - 1 - r.
            drawnSelection = listSelection - 6 * (listCount / 6);
        } else if (phase == 1) {
            if (listHeaderDirty) {
                drawListHeader();
                listHeaderDirty = false;
            }
            if (depth == stackTop) {
                int page = listSelection / 6;
                if (page != listPage || needsRedraw) {
                    drawListHeader();
                    listPage = page;
                    needsRedraw = true;
                }
                // When the page has not changed, only the old and new highlight rectangles are
                // redrawn instead of the whole list.
                if (!needsRedraw && drawnSelection >= 0 && drawnSelection <= listCount) {
                    if (listSelection != drawnSelection && entryTotal > 0) {
                        g.setColor(16777215);
                        // Row rectangles sit 17 px apart from y 28, so row 2 of a page is at y 62;
                        // this matches y - 14 in the full redraw.
                        g.drawRect(27, 28 + previousSelection % 6 * 17, 90, 11);
                        g.setColor(16359170);
                        g.drawRect(27, 28 + listSelection % 6 * 17, 90, 11);
                        previousSelection = listSelection;
                        drawnSelection = listSelection;
                    }
                } else {
                    int x = 15;
                    int y = 42;
                    int fullPages = listCount / 6;
                    // Page count rounds up: 13 records give 2 full pages plus 1, so 3 pages.
                    int pageCount = fullPages + (fullPages * 6 < listCount ? 1 : 0);
                    int first = page * 6;
                    int min = Math.min(first + 6, listCount);
                    int row = first;
                    while (row < min) {
                        int record = listFiltered ? findActiveSchedule(row) : entryTotal - 1 - row;
                        // A record whose fourth info field is not -1 is refreshed before its icon
                        // and text are drawn.
                        if (entryStats[record][3] != -1) {
                            markScheduleReady(record);
                        }
                        listIcons.paintFrame(g, entryStats[record][0], x - 4, y - 2, 0);
                        g.setColor(row == listSelection ? 16359170 : 16777215);
                        g.drawRect(27, y - 14, 90, 11);
                        blackFont.drawText(g,
                                new StringBuffer().append("\u00a4").append(menuLabels[entryData[record][1]]).append("\u00a4")
                                .toString(), x + 13, y - 5, 0, 0);
                        blackFont.drawText(g, formatShortDate(entryTimes[record]), 88, y - 5, 0, 0);
                        if (pageCount > 1) {
                            uiSprite.paintFrame(g, 101, 60, 158, 0);
                            uiSprite.paintFrame(g, 102, 70, 158, 0);
                        }
                        row++;
                        y += 17;
                    }
                    // With an empty list the page count is 0, so the empty-list text is shown
                    // instead of a page number.
                    if (pageCount > 0) {
                        blackFont.drawText(g,
                                new StringBuffer().append(getString(textPage)).append(" ").append(page + 1).append("/").append(pageCount)
                                .toString(), 64, 145, 0, 1);
                    } else if (listCount == 0) {
                        blackFont.drawText(g, getString(textListEmpty), 64, 80, 0, 1);
                    }
                    drawLabels(bannerSprite, 1, 0);
                    needsRedraw = false;
                    previousSelection = listSelection;
                }
            }
        } else {
            if (phase == 2) {
                // A nonzero first argument lists only the filtered records.
                listFiltered = args[0] != 0;
                listCount = listFiltered ? countActiveSchedules() : entryTotal;
                listSelection = 0;
                drawnSelection = -1;
                listHeaderDirty = true;
                // The start row is the oldest record whose first info field is 0 (unread), converted
                // to its display row; without one, and in the filtered list, the list starts at the
                // top.
                for (int i = 0; !listFiltered && i < entryTotal; i++) {
                    if (entryStats[i][0] == 0) {
                        listSelection = entryTotal - 1 - i;
                        break;
                    }
                }
                initialListSelection = listSelection;
                listIcons = new Sprite(5243372);
                if (uiSprite == null) {
                    uiSprite = new Sprite(968);
                }
                needsRedraw = true;
                return;
            }
            if (phase == 3) {
                // The icon sheet is released on leave and created again on the next entry.
                listIcons.release();
                listIcons = null;
                System.gc();
            }
        }
    }

    private final void drawListHeader() {
        drawHeader(-1, getString(textListTitle));
        drawClock();
    }

    private final void drawClock() {
        bannerSprite.drawText(g, formatShortDate(0L), 76, 12, 0, 8);
        bannerSprite.drawText(g, formatTime(0L), 118, 12, 0, 8);
        if (showAmPm) {
            // Field 9 is Calendar.AM_PM.
            iconSprite.paintFrame(g, getCalendarField(0L, 9) == 0 ? 17 : 18, 119, 12, 0);
        }
    }
    public static boolean miniGameShown = false;
    public static int difficulty = 3;
    public static int maxNameLength = 21;
    public static int textId0603 = 393219;
    public static int textNotEnoughMoney = 393227;
    public static int textPlayedTooOften = 393229;
    public static int textId0622 = 393250;
    public static int textId08B9 = 524473;
    public static int textStatTooLow = 524476;
    public static int textStatBelowMinimum = 524480;
    public static int textId08CE = 524494;
    public static int textId0929 = 589865;
    public static int textId0930 = 589872;
    public static int textId0935 = 589877;
    public static int textId093A = 589882;
    public static int textId09A3 = 589987;
    public static int lastKeyState;
    public static int keyState;
    public static int pressedKey;
    public static int[] scratchValues = new int[16];
    public static final boolean[] flagDefaults = {false, false, false, false, false, false, true, false, false, true, false,
            true, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false, false, true, false, false, false};
    public static byte[] stageThresholds = {0, 30, 65, 125};
    public static byte[][] tableData;
    private static byte[] requiredStat;
    private static byte[] statOrder;
    private static byte[] keyMap;
    public static long animTimer;
    public static boolean paused;
    private static Image overlayImage;
    private static boolean cursorEnabled;
    private static Sprite miniGameSprite;
    private static int cursorColumn;
    private static int cursorRow;
    public static byte[] playCounts;
    public static short[] gameDurations;
    public static short[] gameCosts;
    public static byte[] stat1Gain;
    public static byte[] stat0Gain;
    public static byte[] stat3Gain;
    public static byte[] stat2Gain;
    public static byte stage;
    private static boolean[] activeFlags = new boolean[8];
    private static boolean activityRunning;
    private static boolean dayEnded;
    private static boolean bonusShown;
    public static boolean needsRepaint;
    public static boolean autoSave;
    public static boolean canGoOut;
    public static boolean timeAdvanced;
    public static boolean activityFinished;
    public static int nextScene;
    public static int nextSceneX;
    public static int nextSceneY;
    private static int speedFactor = 2;
    private static boolean messageVisible;
    private static boolean canAfford;
    private static boolean skipResult;
    private static boolean restFinished;
    private static boolean resultShown;
    private static boolean affordChecked;
    private static boolean messageSliding;
    private static boolean gainSoundPlayed;
    private static boolean screenDark;
    private static boolean firstFrame;
    private static boolean resultPending;
    private static boolean closePending;
    public static byte activity;
    private static byte panelOffset;
    private static byte statStep;
    private static short remainingTicks;
    private static short statTimer;
    private static short slideTimer;
    private static short statIndex;
    private static short resultLine;
    private static short[] statsBefore;
    private static short[] statDeltas;
    private static int highlightedStat = -1;
    private static Sprite partnerSprite;
    private static long endTime;
    private static String message;
    private static Sprite friendSprite;
    private static byte[] deltaSteps;
    private static boolean repeatAllowed;
    public static boolean interrupted;
    public static boolean countingEnabled;
    public static boolean showHeader;
    public static short bonus;
    public static byte[] activityAnimLoops;
    public static byte[] activityAnims;
    public static byte[] partnerAnims;
    public static byte[] activityAnimStarts;
    private static Fonts companion;
    private static boolean failSoundPlayed;
    public static boolean sceneReady;
    public static boolean withFriend;
    public static boolean freeActivity;
    public static Sprite[] sprites;
    public static byte[] activityParams;
    public static boolean sceneChangePending;
    private static Sprite font;
    private static short money;
    private static byte[] itemUnlocked = new byte[9];

    // phase 0: update, 1: paint, 2: enter, 3: leave
    private final void handleActivity(int phase, int depth, int[] args) {
        if (phase == 0) {
            // The state below in the stack is updated first, so screens underneath keep running.
            // The rest of the update only acts when this state is on top (depth == stateDepth).
            dispatchOp(depth - 1, stateStack2[depth - 1], 0, args);
            setActivityMode(true);
            // The clock only advances while the activity is really in progress. That means it is
            // affordable, not skipped, interrupted or closing, and not yet past endTime.
            if (!finished && canAfford && !skipResult && !interrupted && !closePending && currentTime < endTime) {
                switch (activity) {
                    // These activities run at half the clock speed. speedFactor also sets the
                    // blink period in the paint phase.
                    case 6:
                    case 12:
                    case 18:
                    case 20:
                    case 25:
                        speedFactor = 1;
                        break;
                    default:
                        speedFactor = 2;
                        break;
                }
                // The duration is split per 80: the whole part scales the third argument and the
                // remainder scales the fourth by 60/80. With duration 200 and speedFactor 2 that
                // gives 2*(200/80) = 4 and 2*(40*60)/80 = 60. Multiplying before dividing by 80
                // keeps the remainder from truncating to 0.
                advanceTime(0, 0, speedFactor * (gameDurations[activity] / 80), speedFactor * (gameDurations[activity] % 80 * 60) / 80);
            }
            if (depth == stackTop) {
                if (!finished) {
                    activityRunning = true;
                    // Money is checked once per entry, because phase 2 clears affordChecked. A
                    // failed check sets finished, which routes later frames to the closing
                    // branches.
                    if (!affordChecked) {
                        canAfford = checkMoney();
                        affordChecked = true;
                    }
                    if (canAfford && !skipResult) {
                        switch (activity) {
                            case 0:
                                {
                                    // stageThresholds has four entries, so stage must be 0..3.
                                    byte threshold = stageThresholds[stage];
                                    byte stat = requiredStat[selectedItem];
                                    // The selected item is blocked only when it is the one this
                                    // activity points at, it is unlocked, and its required stat is
                                    // below the stage threshold.
                                    if (activityParams[2] == selectedItem && stockCounts[stat] < threshold && itemUnlocked[selectedItem] == 1) {
                                        // Text ids are offset by the stat index, so the messages
                                        // for each stat follow each other.
                                        showMessage(textStatTooLow + stat, 0);
                                        showPopup();
                                        return;
                                    }
                                    targetSlot = activityParams[2];
                                    pushScreen(12, args);
                                    return;
                                }
                            case 1:
                                nextScene = activityParams[3];
                                // The & 0xff turns signed bytes into coordinates 0..255.
                                nextSceneX = activityParams[4] & 0xff;
                                nextSceneY = activityParams[5] & 0xff;
                                sceneChangePending = true;
                                finished = true;
                                loaded = false;
                                return;
                            case 2:
                                {
                                    int animStart = 3;
                                    int animLoops = 1;
                                    if (withFriend) {
                                        animStart = 1;
                                        animLoops = 12;
                                    }
                                    if (!playAnimation(-1, animStart, animLoops)) {
                                        if (!restFinished) {
                                            timeAdvanced = true;
                                            if (withFriend && remainingTicks == 72) {
                                                screenDark = true;
                                            }
                                            // Each frame of rest skips time until the next 720
                                            // minutes (noon) is reached: the same day's when the
                                            // rest began before noon, else the next day's. 720 is
                                            // 12*60, matching the setTime(12, 0) that clamps an
                                            // overshoot.
                                            skipTime(0, 0, 9);
                                            if (currentTime < startTime) {
                                                currentTime += 24 * 60;
                                            }
                                            if (currentTime >= (startTime < 720 ? 720 : 24 * 60 + 720)) {
                                                setClockTime((short) 12, (short) 0);
                                                endActivity();
                                                message = "";
                                                dayEnded = true;
                                                screenDark = false;
                                                Fonts.passedDawn = false;
                                                autoSave = true;
                                                canGoOut = true;
                                                refreshStatus();
                                                // The day ends: daily records are replaced with
                                                // empty ones, one day is used up, and state 27
                                                // follows.
                                                flagTable = new byte[9][38];
                                                dayCount--;
                                                Fonts currentActor = Fonts.instances[Fonts.activeIndex];
                                                Fonts.morningFlag = false;
                                                pushScreen(27, new int[]{1, 0});
                                            }
                                            return;
                                        }
                                        if (withFriend && remainingTicks == 72) {
                                            screenDark = true;
                                        }
                                        if (currentTime >= endTime) {
                                            endActivity();
                                            screenDark = false;
                                            message = "";
                                            return;
                                        }
                                    }
                                    return;
                                }
                            case 3:
                            case 7:
                            case 9:
                            case 10:
                            case 11:
                            case 14:
                            case 16:
                            case 18:
                            case 20:
                            case 21:
                            case 25:
                                break;
                            case 4:
                            case 5:
                            case 15:
                            case 19:
                                {
                                    // These activities clear canGoOut and then fall through to the
                                    // shared end check below.
                                    canGoOut = false;
                                    Fonts currentActor = Fonts.instances[Fonts.activeIndex];
                                    Fonts.wantsToPlay = false;
                                    break;
                                }
                            case 6:
                                if (!isAnimating()) {
                                    // remainingTicks starts at 80 on entry, so as it falls the
                                    // partner animations run at 72, 64, 18 and 10.
                                    switch (remainingTicks) {
                                        case 10:
                                            {
                                                partnerSprite.setSequence(0);
                                                Fonts.instances[Fonts.activeIndex].sprite.setFlag(1, false);
                                                int animation = 1;
                                                if (!Fonts.instances[Fonts.activeIndex].hasFlag(16)) {
                                                    // The current actor uses animation 4 instead of 1
                                                    // when it lacks flag 16.
                                                    animation += 3;
                                                }
                                                Fonts.instances[Fonts.activeIndex].sprite.setSequence(animation);
                                                return;
                                            }
                                        case 18:
                                            partnerSprite.setSequence(3);
                                            return;
                                        case 64:
                                            partnerSprite.setSequence(2);
                                            return;
                                        case 72:
                                            partnerSprite.setSequence(1);
                                            Fonts.instances[Fonts.activeIndex].sprite.setFlag(1, true);
                                            return;
                                        default:
                                            if (remainingTicks <= 0) {
                                                endActivity();
                                            }
                                            return;
                                    }
                                }
                                return;
                            case 8:
                                if (isAnimating()) {
                                    if (activity == 8) {
                                        Fonts.instances[Fonts.activeIndex].sprite.setFlag(1, true);
                                    }
                                    started = true;
                                    message = "";
                                    cursorColumn = 0;
                                    cursorRow = 0;
                                    menuOpen = false;
                                    // Counted on the animation's first frame only, not on each.
                                    if (animTicks == activityAnimLoops[activity] * 8 - 1) playCounts[activity]++;
                                    miniGameSprite.posX = 50;
                                    miniGameSprite.posY = 137;
                                    miniGameSprite.setSequence(7);
                                }
                                return;
                            case 12:
                                if (!isAnimating()) {
                                    resultShown = true;
                                    // Reactions fire at 72 and 18, mirroring the milestones of
                                    // other activities.
                                    if (remainingTicks == 72) {
                                        showReaction(true);
                                    } else if (remainingTicks == 18) {
                                        showReaction(false);
                                    }
                                    if (currentTime >= endTime) {
                                        endActivity();
                                    }
                                    return;
                                }
                                if (!withFriend) {
                                    resultShown = true;
                                }
                                return;
                            case 13:
                                if (!eventTriggered(0) && eventAvailable()) {
                                    pushScreen(19, args);
                                }
                                return;
                            case 17:
                                if (!eventTriggered(1)) {
                                    int anyLow = 0;
                                    // All four stats must be at least 45. Each low stat queues its
                                    // own message before the single popup.
                                    for (int stat = 0; stat < 4; stat++) {
                                        if (stockCounts[stat] < 45) {
                                            showMessage(textStatBelowMinimum + stat, 0);
                                            anyLow = 1;
                                        }
                                    }
                                    if (anyLow != 0) {
                                        showPopup();
                                        return;
                                    }
                                    if (eventAvailable()) {
                                        pushScreen(20, args);
                                        return;
                                    }
                                }
                                return;
                            case 22:
                                if (!isAnimating()) {
                                    switch (remainingTicks) {
                                        case 8:
                                            partnerSprite.setSequence(0);
                                            Fonts.instances[Fonts.activeIndex].sprite.setFlag(1, false);
                                            return;
                                        case 72:
                                            partnerSprite.setSequence(1);
                                            Fonts.instances[Fonts.activeIndex].sprite.setFlag(1, true);
                                            return;
                                        default:
                                            if (remainingTicks <= 0) {
                                                endActivity();
                                            }
                                            return;
                                    }
                                }
                                return;
                            case 23:
                                if (!isAnimating() && remainingTicks == 44) {
                                    Fonts.instances[Fonts.activeIndex].sprite.setSequence(12);
                                    byte partnerAnimation = partnerAnims[activity];
                                    if (partnerAnimation != -1) {
                                        partnerSprite.setSequence(partnerAnimation);
                                    }
                                }
                                if (currentTime >= endTime) {
                                    endActivity();
                                }
                                return;
                            case 24:
                                if (!eventTriggered(2) && eventAvailable()) {
                                    pushScreen(21, args);
                                }
                                return;
                            case 26:
                            case 27:
                                if (!isAnimating()) {
                                    // Activity 27 uses partner animations 2 and 3, and activity 26
                                    // uses 0 and 1, switching at 72 and 50.
                                    if (remainingTicks == 72) {
                                        Fonts.instances[Fonts.activeIndex].sprite.setFlag(1, true);
                                        if (withFriend) {
                                            friendSprite.setFlag(1, true);
                                        }
                                        partnerSprite.setSequence(activity == 27 ? 2 : 0);
                                        return;
                                    }
                                    if (remainingTicks == 50) {
                                        partnerSprite.setSequence(activity == 27 ? 3 : 1);
                                        return;
                                    }
                                    if (currentTime >= endTime) {
                                        Fonts.instances[Fonts.activeIndex].sprite.setFlag(1, false);
                                        if (withFriend) {
                                            friendSprite.setFlag(1, false);
                                        }
                                        endActivity();
                                    }
                                    return;
                                }
                                resultShown = true;
                                return;
                            case 28:
                                exitRequested = true;
                                finished = true;
                                return;
                            default:
                                return;
                        }
                        // This is the shared end for activities that broke out of the switch. They
                        // finish only after their animation stops and the clock passes endTime.
                        if (!isAnimating() && currentTime >= endTime) {
                            endActivity();
                        }
                    }
                } else if (closePending) {
                    endActivity();
                    message = "";
                    closePending = false;
                } else if (!messageVisible) {
                    if (pendingEvent(0) != -1) {
                        targetSlot = 0;
                        pushScreen(12, args);
                        return;
                    }
                    leaveActivity(true);
                }
            }
        } else if (phase == 1) {
            dispatchOp(depth - 1, stateStack2[depth - 1], 1, args);
            if (screenDark) {
                // -16777216 is opaque black (0xFF000000), filling the whole 128x160 area.
                graphics.setColor(-16777216);
                graphics.fillRect(0, 0, 128, 160);
                bannerSprite.drawText(graphics, ". . .", 56, 80, 0, 20);
            } else if (started) {
                blinkTimer -= frameDelta;
                if (blinkTimer <= 0) {
                    // The blink period depends on speedFactor: 14000/(30*2) = 233 at factor 2, and
                    // 14000/30 = 466 at factor 1.
                    blinkTimer = (short) (14000 / (30 * speedFactor));
                    Fonts.instances[Fonts.activeIndex].sprite.tick();
                }
                if (withFriend) {
                    friendSprite.tick();
                    friendSprite.paint(graphics);
                    if (activity == 11) {
                        for (byte index = 0; index < actors2.length; index++) {
                            if (actors2[index].currentIndex == 23) {
                                actors2[index].paint(graphics);
                            }
                        }
                    }
                }
                if (activity == 3) {
                    for (byte index = 0; index < actors2.length; index++) {
                        if (actors2[index].currentIndex == 11) {
                            actors2[index].paint(graphics);
                            break;
                        }
                    }
                }
            }
            if (depth == stackTop) {
                switch (activity) {
                    case 8:
                        miniGameShown = true;
                        drawMiniGameScreen(menuOpen, !menuOpen);
                        drawMiniGame();
                        // keyState & ~lastKeyState: keys pressed since the last frame
                        if (!menuOpen) {
                            updateMiniGame();
                            // The menu opens on a new press in 0x8000 or 0x20. Bits 0x100380 open
                            // it only in column 2 with the cursor enabled. Otherwise a new press
                            // in 0x4000 triggers the mini game action.
                            if ((keyState & ~lastKeyState & 0x8000) == 0 && (keyState & ~lastKeyState & 0x20) == 0
                                    && ((keyState & ~lastKeyState & 0x100380) == 0 || cursorColumn != 2 || !cursorEnabled)) {
                                if ((keyState & ~lastKeyState & 0x4000) != 0) {
                                    miniGameAction();
                                }
                            } else {
                                menuOpen = true;
                            }
                        } else {
                            updateMenu();
                            if ((keyState & ~lastKeyState & 0x4000) != 0) {
                                menuOpen = false;
                            } else if ((keyState & ~lastKeyState & 0x208020) != 0) {
                                miniGameAction();
                            } else if ((keyState & ~lastKeyState & 0x8000) != 0 && menuOpen || (keyState & ~lastKeyState & 0x2000e) != 0 && cursorRow == 0 && cursorEnabled) {
                                menuOpen = false;
                            }
                        }
                        // The mini game sprite advances one frame each time 100 units of
                        // frameDelta have passed.
                        animTimer -= (long) frameDelta;
                        if (animTimer <= 0L) {
                            miniGameSprite.tick();
                            animTimer = 100L;
                        }
                        needsRepaint = true;
                        break;
                    default:
                        break;
                }
                if (messageVisible) {
                    // The panel starts sliding out only when both hold. First, a key was newly
                    // pressed, or there is no message, or the activity is free. Second, stat
                    // counting is done (statIndex 4), or there was nothing to count. message is
                    // compared with == against the "" literal, so it must be set to that literal
                    // to count as empty.
                    if (((keyState & ~lastKeyState) != 0 || message == "" || freeActivity) && (statIndex == 4 || !canAfford || skipResult || message == "" || freeActivity)) {
                        messageSliding = false;
                        slideTimer = 100;
                    }
                    // the message panel slides in, stays, then slides out
                    if (messageSliding) {
                        slideTimer -= frameDelta;
                        if (slideTimer <= 0) {
                            // The panel moves in steps of 14, capped at 27, so panelOffset goes 0,
                            // 14, 27. It is drawn at y = -27 + offset, which is -27, -13 and then
                            // 0. The text appears only once the panel is fully in.
                            panelOffset = (byte) Math.min(panelOffset + 14, 27);
                            slideTimer = 100;
                        }
                        drawMessagePanel(-27 + panelOffset);
                        if (panelOffset >= 27) {
                            drawMessage();
                        }
                    } else if (panelOffset > 0) {
                        slideTimer -= frameDelta;
                        if (slideTimer <= 0) {
                            // Sliding out goes 27, 13, -1. The branch stops once panelOffset is no
                            // longer above 0, and messageVisible is then cleared.
                            panelOffset -= 14;
                            slideTimer = 100;
                        }
                        drawMessagePanel(-27 + panelOffset);
                    } else {
                        messageVisible = false;
                    }
                }
            }
        } else if (phase == 2) {
            // Entry resets all per-activity flags and timers. Stale values from the last activity
            // would otherwise skip or repeat steps.
            countingEnabled = true;
            messageSliding = true;
            showHeader = true;
            finished = false;
            restFinished = false;
            gainSoundPlayed = false;
            affordChecked = false;
            skipResult = false;
            interrupted = false;
            closePending = false;
            cursorColumn = 0;
            cursorRow = 0;
            resultLine = 0;
            statIndex = 0;
            firstFrame = true;
            resultPending = true;
            remainingTicks = 80;
            animTimer = 100L;
            slideTimer = 100;
            statTimer = 100;
            endTime = 0L;
            statStep = 0;
            bonus = 0;
            message = "";
            // This uses the speedFactor left by the last update. That update only sets it while an
            // activity is running.
            blinkTimer = (short) (14000 / (30 * speedFactor));
            // Only the first four stats are snapshotted and counted, although stats holds five.
            statsBefore = new short[4];
            statDeltas = new short[4];
            for (byte stat = 0; stat < 4; stat++) {
                statsBefore[stat] = stockCounts[stat];
            }
            activity = activityParams[0];
            if (activity == 8) {
                miniGameSprite = new Sprite(968);
            }
            // A partner comes from activityParams[2] only when activityParams[1] is 1. Activity 3
            // instead uses the first sprite of type 11.
            if (activityParams[1] == 1) {
                partnerSprite = actors2[activityParams[2]];
            }
            if (activity == 3) {
                for (byte index = 0; index < actors2.length; index++) {
                    if (actors2[index].currentIndex == 11) {
                        partnerSprite = actors2[index];
                        break;
                    }
                }
            }
            if (activity == 3 || activity == 27) {
                // Math.abs of nextInt() % 2 is 0 or 1. The coin decides whether activities 3 and
                // 27 raise stat 3 or stat 2. It writes the shared gain tables, so the choice stays
                // until the next entry.
                if ((byte) Math.abs(random.nextInt() % 2) == 0) {
                    stat3Gain[3] = 5;
                    stat2Gain[3] = 0;
                    stat3Gain[27] = 9;
                    stat2Gain[27] = 0;
                } else {
                    stat3Gain[3] = 0;
                    stat2Gain[3] = 6;
                    stat3Gain[27] = 0;
                    stat2Gain[27] = 8;
                }
            }
            bonusShown = false;
            needsRepaint = true;
            redrawAll = true;
            repeatAllowed = false;
            startTime = currentMinutesOfDay();
            failSoundPlayed = false;
        } else if (phase == 3) {
            // Leaving before finishing cancels the activity, so partial runs are undone through
            // cancelActivity.
            if (!finished) {
                cancelActivity();
            }
            Fonts.instances[Fonts.activeIndex].setBusy(false);
            activityRunning = false;
            Fonts.instances[Fonts.activeIndex].sprite.setFlag(1, false);
            setActivityMode(false);
            partnerSprite = null;
            statsBefore = null;
            Fonts.instances[Fonts.activeIndex].refresh();
            needsRepaint = false;
            timeAdvanced = false;
            // The outing with a person ends with its activity.
            doubleMode = false;
            if (withFriend) {
                // The companion keeps flag 256 after a joint activity, except after activity 2
                // where it is cleared again. freeActivity is kept only for activity 0.
                companion.setFlag(256, true);
                withFriend = false;
                if (activity != 0) {
                    freeActivity = false;
                }
                if (activity == 2) {
                    companion.setFlag(256, false);
                }
                companion = null;
            }
            endTime = currentMinutesOfDay();
            // The dawn flag is set only when the activity started before minute 360 (6*60) and
            // ended at or after it. A start of 0 and activity 2 never count.
            if (endTime >= 360L && startTime < 360 && startTime != 0 && activity != 2) {
                Fonts.passedDawn = true;
            } else {
                Fonts.passedDawn = false;
            }
            saveState();
            activityFinished = true;
        }
    }

    /**
     * This runs every time the message is drawn, so resultLine is reset on each call. Returning
     * false stops drawMessage from counting stats.
     */
    public boolean prepareResults() {
        resultLine = 0;
        if (activity == 19 && playCounts[activity] >= 2) {
            Fonts currentActor = Fonts.instances[Fonts.activeIndex];
            Fonts.bored = true;
        }
        // A fourth or later play is refused unless repeatAllowed is set. statIndex 4 makes
        // countStats treat counting as already done.
        if (playCounts[activity] > 2 && !repeatAllowed) {
            message = getString(textPlayedTooOften);
            statIndex = 4;
            return false;
        }
        if (freeActivity) {
            return false;
        }
        int shownStat1 = 0;
        int shownStat0 = 0;
        int shownStat3 = 0;
        int shownStat2 = 0;
        // The deltaSteps order decides the display order. For each step the first matching stat
        // with a nonzero gain for this activity is shown, and the break limits it to one stat per
        // step. Each stat is shown at most once, checked in the order 1, 0, 3, 2.
        for (byte step = 0; step < 4; step++) {
            for (byte stat = 0; stat < 4; stat++) {
                if (statDeltas[stat] == deltaSteps[step]) {
                    if (stat1Gain[activity] != 0 && stat == 1 && shownStat1 == 0) {
                        showStatChange(nameTable[1], 1);
                        shownStat1 = 1;
                        break;
                    }
                    if (stat0Gain[activity] != 0 && stat == 0 && shownStat0 == 0) {
                        showStatChange(nameTable[0], 0);
                        shownStat0 = 1;
                        break;
                    }
                    if (stat3Gain[activity] != 0 && stat == 3 && shownStat3 == 0) {
                        showStatChange(nameTable[3], 3);
                        shownStat3 = 1;
                        break;
                    }
                    if (stat2Gain[activity] != 0 && stat == 2 && shownStat2 == 0) {
                        showStatChange(nameTable[2], 2);
                        shownStat2 = 1;
                        break;
                    }
                }
            }
        }
        return true;
    }

    public void drawMessage() {
        if (message == "") {
            return;
        }
        fillRoundBox(7, 60, 114, 36, 18568, 6724044);
        bannerSprite.drawTextWrapped(graphics, message, 64, 64, 110, 50, 9, 1);
        if (canAfford && !skipResult) {
            // Results are applied once per entry, although the message is drawn every frame.
            if (resultPending) {
                applyResults();
                resultPending = false;
            }
            if (prepareResults()) {
                countStats();
            }
            bannerSprite.drawText(graphics, buttonLabels[0], 126, 158, 0, 24);
            return;
        }
        // The failure sound plays only once per entry.
        if (!failSoundPlayed) {
            playSound(29, true);
            failSoundPlayed = true;
        }
    }

    // moves the shown stats one step at a time towards their new values
    public void countStats() {
        statTimer -= frameDelta;
        // -10 clears the highlight unless stepStat sets it again in this call.
        highlightedStat = -10;
        if (statIndex == 4) {
            return;
        }
        short target = statDeltas[statIndex];
        if (statTimer <= 0) {
            if (statStep < target && countingEnabled) {
                stepStat(1);
            } else if (statStep > target && countingEnabled) {
                stepStat(-1);
            } else if (statIndex < 4) {
                statIndex++;
                statStep = 0;
            }
            statTimer = 100;
        }
    }

    public void stepStat(int amount) {
        setStat(statIndex, stockCounts[statIndex] + amount);
        statStep += amount;
        highlightedStat = statIndex;
        // The gain sound plays once per activity, on the first upward step. Its id is the stat
        // index plus one.
        if (!gainSoundPlayed && amount > 0) {
            playSound(statIndex + 1, true);
            gainSoundPlayed = true;
        }
    }

    public boolean checkMoney() {
        if (freeActivity) {
            return true;
        }
        short cost = gameCosts[activity];
        // Costs are added, so a negative cost charges money. With money 50 and cost -80 the sum is
        // -30 and the activity is refused. The short values are added as int, so the sum cannot
        // wrap.
        if (funds + cost < 0) {
            message = getString(textNotEnoughMoney);
            finished = true;
            messageVisible = true;
            return false;
        }
        return true;
    }

    /**
     * True while the activity's own animation is still playing, using the per-activity start, loop
     * and animation tables.
     */
    public boolean isAnimating() {
        return playAnimation(activityAnims[activity], activityAnimStarts[activity], activityAnimLoops[activity]);
    }
    public static int textId393219 = 0x60003;
    public static int actionMenuId = 0x60011;
    public static int pointsIndex = 0x800ce;
    public static int mapIdV = 0x90011;
    public static int counter;
    private static Sprite playerSprite;
    public static byte actionCounts[];
    public static short entryCodes[];
    public static byte entryKinds[];
    public static byte entryFlagsA[];
    public static byte entryFlagsC[];
    public static short entryPointsA[][];
    public static short entryPointsB[][];
    private static boolean blinkActive;
    private static int blinkTimer2;
    private static int blinkRemaining;
    private static boolean busy2;
    private static boolean failed;
    private static boolean forcedExit;
    private static boolean actionPending;
    private static boolean rollback;
    private static boolean facingRight;
    public static byte currentAction;
    private static short actionTimer;
    private static short lineOffset;
    private static short deltas[];
    private static int minuteOfDay;
    private static int savedX2;
    private static int savedY2;
    private static Sprite actionPanel;
    private static long elapsedTicks2;
    private static Sprite secondaryActor;
    private static boolean initDone;
    public static boolean flagAo;
    public static boolean canNavigate;
    public static boolean active;
    public static short savedScore;
    private static byte nonZeroCount;
    private static Fonts focusActor;
    private static Stack stateStack = new Stack();
    private static String menuLabels2[];
    private static int stackPositions[] = new int[4];
    private static int targetSlot;
    private static int cooldown;
    public static boolean doubleMode;
    public static boolean flagI;
    public static boolean finishPending;
    public static int currentEvent;
    private static Sprite textPanel;
    private static short stockCounts[] = new short[5];
    private static short fundsPeak[] = new short[5];
    private static short funds;
    private static byte costMultiplier = 1;
    private static byte doneFlagsB[] = new byte[4];
    private static byte currentSlot;

    public boolean startAction(int key, int j, int k)
    {
        // An action starts only when actionTimer is exactly 80. Any other value just counts the
        // timer down and returns false, so later calls never restart it.
        if(actionTimer == 80)
        {
            // A key of -1 leaves the action panel untouched, which undoLastAction relies on.
            if(key != -1)
            {
                if(actionPanel.spriteData == null)
                    actionPanel.reload();
                if(currentAction == 27)
                    actionPanel.setFlag(32, true);
                actionPanel.setSequence(key);
            }
            Fonts.instances[Fonts.activeIndex].setFormat(j);
            Fonts.instances[Fonts.activeIndex].current.posX = entryPointsA[currentAction][0];
            Fonts.instances[Fonts.activeIndex].current.posY = entryPointsA[currentAction][1];
            // Every actor is placed 10 below its entry point, and 13 further when currentEvent is
            // 1; the three placements must stay in step.
            Fonts.instances[Fonts.activeIndex].current.posY += 10;
            if(currentEvent == 1)
                Fonts.instances[Fonts.activeIndex].current.posY += 13;
            // The base position is saved before it is overwritten with the entry point, and
            // refreshPanels restores it, so this save must come first.
            savedX2 = Fonts.instances[Fonts.activeIndex].baseX;
            savedY2 = Fonts.instances[Fonts.activeIndex].baseY;
            Fonts.instances[Fonts.activeIndex].baseX = entryPointsA[currentAction][0];
            Fonts.instances[Fonts.activeIndex].baseY = entryPointsA[currentAction][1];
            if(currentAction == 17)
                Fonts.instances[Fonts.activeIndex].current.setFlag(32, true);
            Fonts.instances[Fonts.activeIndex].baseY += 10;
            if(currentEvent == 1)
                Fonts.instances[Fonts.activeIndex].baseY += 13;
            if(currentAction == 14)
                notifyPanels(true);
            // When j is 2, sequences for actors without flag 16 sit 3 higher. This matches
            // applyOffset's choice of 1 or 4.
            if(!Fonts.instances[Fonts.activeIndex].hasFlag(16) && j == 2)
                k += 3;
            Fonts.instances[Fonts.activeIndex].current.setSequence(k);
            actionPending = true;
            elapsedTicks2 = offsetTime(0, 0, entryCodes[currentAction]);
            // The bounds are exclusive: 721 to 1438 trigger this, while 720 and 1439 do not.
            if(minuteOfDay < 1439 && minuteOfDay > 720 && currentAction == 2)
                forcedExit = true;
            // Moving the timer off 80 sends every later call into the countdown branch.
            actionTimer--;
            Fonts.instances[Fonts.activeIndex].current.setFlag(1, false);
            if(doubleMode)
            {
                if(Fonts.instances[Fonts.activeIndex].current == Fonts.instances[Fonts.activeIndex].primaryPose)
                {
                    secondaryActor = new Sprite();
                    secondaryActor.load(15588, null, null, null, focusActor.variant);
                } else
                if(Fonts.instances[Fonts.activeIndex].current == Fonts.instances[Fonts.activeIndex].secondaryPose)
                {
                    int colors[] = {
                        focusActor.hasFlag(16) ? 0x208388 : 0x208b4c, 0x407550, 0x205d14
                    };
                    secondaryActor = new Sprite();
                    secondaryActor.load(16300, colors, null, null, focusActor.variant);
                } else
                {
                    secondaryActor = focusActor.createSprite();
                }
                secondaryActor.setFlag(1, false);
                secondaryActor.posX = entryPointsB[currentAction][0];
                secondaryActor.posY = entryPointsB[currentAction][1];
                secondaryActor.posY += 10;
                if(currentEvent == 1)
                    secondaryActor.posY += 13;
                switch(currentAction)
                {
                case 4:
                case 5:
                case 11:
                case 15:
                case 16:
                case 18:
                    secondaryActor.setFlag(32, true);
                    break;
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 12:
                case 13:
                case 14:
                case 17:
                default:
                    break;
                }
                if(currentAction == 2)
                {
                    Fonts.instances[Fonts.activeIndex].current.posX += 2;
                    Fonts.instances[Fonts.activeIndex].current.posY -= 6;
                }
                // k already carries the +3 added for the primary actor; this removes or re-adds it
                // so the secondary's sequence follows its own flag 16. Example: primary without
                // the flag, focus with it, k goes 5 to 8 to 5.
                if(focusActor.hasFlag(16) && !Fonts.instances[Fonts.activeIndex].hasFlag(16) && j == 2)
                    k -= 3;
                else
                if(!focusActor.hasFlag(16) && Fonts.instances[Fonts.activeIndex].hasFlag(16) && j == 2)
                    k += 3;
                if(currentAction == 3)
                    secondaryActor.setSequence(7);
                else
                    secondaryActor.setSequence(k);
                if(focusActor.getEvent() == currentEvent)
                    focusActor.current.setFlag(1, true);
            }
            switch(currentAction)
            {
            case 2:
                playSound(28, true);
                break;

            case 3:
                playSound(5, true);
                break;

            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 19:
            case 21:
            case 22:
            case 23:
            case 24:
            default:
                break;

            case 18:
            case 20:
                // secondaryActor is only assigned in doubleMode, so it can be null here.
                if(secondaryActor != null)
                {
                    secondaryActor.setFlag(32, true);
                    secondaryActor.posX += 15;
                }
                playSound(6, true);
                break;

            case 25:
                playSound(27, true);
                break;
            }
            return true;
        } else
        {
            actionTimer--;
            return false;
        }
    }

    /**
     * Expects startAction to have started the action. In doubleMode secondaryActor is released
     * without a null check, so it must already be set.
     */
    public final void applyAction()
    {
        flagAo = true;
        refreshPanels();
        busy2 = true;
        actionPending = false;
        rollback = false;
        finishPending = false;
        messageText = " ";
        actionCounts[currentAction]++;
        if(!flagI && !facingRight)
        {
            // Scoring is skipped when flagI or facingRight is set. Otherwise the cost is doubled
            // in doubleMode and the total is capped at 9999; for example, a cost of 40 in
            // doubleMode adds 80.
            funds += (doubleMode ? 2 : 1) * costShorts[currentAction];
            if(funds > 9999)
                funds = 9999;
        }
        if(currentAction == 13 || currentAction == 17 || currentAction == 24)
        {
            if(!canNavigate)
            {
                messageText = getString(dateTextId);
                savedScore = 0;
            }
            initDone = true;
        }
        if(currentAction == 14)
            notifyPanels(false);
        blinkActive = true;
        blinkTimer2 = 50;
        blinkRemaining = 2000;
        if(doubleMode)
        {
            secondaryActor.release();
            secondaryActor = null;
            if(focusActor.getEvent() == currentEvent)
                focusActor.current.setFlag(1, false);
        }
    }

    /**
     * Returns true and sets the failure message only when doneFlagsB[i] is 0; i must be 0 to 3.
     */
    public boolean tryUnlock(int i)
    {
        if(doneFlagsB[i] == 0)
        {
            flagAo = true;
            busy2 = true;
            messageText = getString(failTextId);
            failed = true;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * The first call at timer 80 only consumes the start tick. Later calls credit savedScore,
     * which holds the last unscaled total left by gainScore.
     */
    public boolean skipAction()
    {
        if(actionTimer == 80)
        {
            actionTimer--;
            return true;
        }
        flagAo = true;
        busy2 = true;
        messageText = "";
        actionCounts[currentAction]++;
        funds += savedScore;
        if(funds > 9999)
            funds = 9999;
        if(active)
            setDate(0, entryCodes[currentAction] / 60, entryCodes[currentAction] % 60);
        busy2 = false;
        return false;
    }

    public void applyMove(boolean enabled)
    {
        Fonts.instances[Fonts.activeIndex].current.setFlag(1, enabled);
        if(doubleMode)
            secondaryActor.setFlag(1, enabled);
        if(enabled)
        {
            actionPanel.setSequence(2);
        } else
        {
            // Returning to idle picks sequence 1 or 4 by flag 16, for both actors.
            applyOffset(Fonts.instances[Fonts.activeIndex], Fonts.instances[Fonts.activeIndex].current);
            if(doubleMode)
                applyOffset(focusActor, secondaryActor);
            actionPanel.setSequence(1);
        }
    }

    public void applyOffset(Fonts fonts, Sprite sprite)
    {
        int j = 1;
        if(!fonts.hasFlag(16))
            j += 3;
        sprite.setSequence(j);
    }

    public void resetState()
    {
        // Zeroing actionTimer stops startAction from starting an action until the timer is set back
        // to 80.
        Fonts.instances[Fonts.activeIndex].current = Fonts.instances[Fonts.activeIndex].baseSprite = playerSprite;
        actionTimer = 0;
        flagAo = true;
        busy2 = true;
        Fonts.instances[Fonts.activeIndex].current.setFlag(1, false);
        Fonts.instances[Fonts.activeIndex].setFormat(0);
        exportSelection();
        Fonts.instances[Fonts.activeIndex].overlaySprite.load(13268, Fonts.overlayColors, null, Fonts.frameData, 0);
        refreshPanels();
    }

    public void loadDeltas()
    {
        // The calls run in slot order 1, 0, 3, 2, so savedScore ends up holding slot 2's unscaled
        // total.
        deltas[1] = gainScore(entryKinds[currentAction], 1);
        deltas[0] = gainScore(entryFlagsA[currentAction], 0);
        deltas[3] = gainScore(buffer[currentAction], 3);
        deltas[2] = gainScore(entryFlagsC[currentAction], 2);
        keyMap = new byte[4];
        nonZeroCount = 0;
        // copy the deltas and keep them sorted in descending order
        label0:
        for(byte slot = 0; slot < 4; slot++)
        {
            // Only the values are kept, narrowed to byte; after sorting, keyMap no longer tells
            // which stat a value came from.
            keyMap[slot] = (byte)deltas[slot];
            if(keyMap[slot] != 0)
                nonZeroCount++;
            byte idx = 0;
            do
            {
                if(idx >= slot)
                    continue label0;
                if(keyMap[idx] < keyMap[slot])
                {
                    byte tmp = keyMap[idx];
                    keyMap[idx] = keyMap[slot];
                    keyMap[slot] = tmp;
                }
                idx++;
            } while(true);
        }

    }

    /**
     * Each positive unit adds 2 while stockCounts[i] plus the running total is below fundsPeak[i],
     * then 1. Example: stock 8, peak 10, amount 3 gives 2 + 1 + 1 = 4. Negative amounts pass
     * through unchanged, and zero gives 0.
     */
    public short gainScore(byte amount, int i)
    {
        short total = 0;
        savedScore = total;
        if(amount > 0)
        {
            int idx = 0;
            do
            {
                if(idx >= amount)
                    break;
                int j = 2;
                if(stockCounts[i] + total >= fundsPeak[i])
                    j = 1;
                total += j;
                idx++;
                savedScore = total;
            } while(true);
        } else
        if(amount < 0)
            total += amount;
        savedScore = total;
        if(!flagI)
            total = (short)(savedScore * (doubleMode ? 2 : 1) * costMultiplier);
        else
            total = 0;
        return total;
    }

    public void drawStat(String s, int i)
    {
        iconRenderer.paintFrame(graphics, i + 2, 27, 77 + lineOffset, 0);
        if(!canNavigate)
            s = (new StringBuffer()).append(s).append(": + 0").toString();
        else
            s = (new StringBuffer()).append(s).append(deltas[i] <= 0 ? ": - " : ": + ").append(Math.abs(deltas[i])).toString();
        textPanel.drawText(graphics, s, 42, (77 + lineOffset) - 2, 12, 4);
        // Each call moves the next row down 15 pixels; lineOffset is only ever increased here.
        lineOffset += 15;
    }

    public void undoLastAction()
    {
        // startAction moves the actor to the entry point, so the position is saved and put back to
        // change only the pose.
        int i = Fonts.instances[Fonts.activeIndex].current.posX;
        int j = Fonts.instances[Fonts.activeIndex].current.posY;
        startAction(-1, 1, 22);
        Fonts.instances[Fonts.activeIndex].current.setPosition(i, j);
        targetSlot = 0;
        cooldown = currentSlot;
        instance.openScreen(12);
        facingRight = true;
    }

    public void refreshPanels()
    {
        // Skipped while 13 is on top of stateStack2; a hook of -1 means no panel sequence.
        if(stateStack2[stackTop] != 13)
        {
            byte hook = actionHooks[currentAction];
            if(hook != -1)
                actionPanel.setSequence(hook);
        }
        Fonts.instances[Fonts.activeIndex].current.setFlag(1, false);
        Fonts.instances[Fonts.activeIndex].current.setFlag(32, false);
        Fonts.instances[Fonts.activeIndex].setFormat(0);
        Fonts.instances[Fonts.activeIndex].baseSprite.load(16548, Fonts.baseColors, null, Fonts.frameData, 0);
        Fonts.instances[Fonts.activeIndex].baseSprite.setSequence(Fonts.defaultMode);
        Fonts.instances[Fonts.activeIndex].baseX = savedX2;
        Fonts.instances[Fonts.activeIndex].baseY = savedY2;
    }

    public static void notifyPanels(boolean enabled)
    {
        for(byte idx = 0; idx < actors2.length; idx++)
            if(actors2[idx].currentIndex == 52)
                actors2[idx].setFlag(1, enabled);

    }

    public void setMenuLabels(String labels[])
    {
        menuLabels2 = labels;
        // Clearing the stack leaves menuIndex and stackPositions as they are.
        stateStack.removeAllElements();
    }

    /**
     * stackPositions has four slots, so at most four pushes may be outstanding. Each push saves
     * menuIndex and starts the new level at 0.
     */
    public void pushStack(byte entries[])
    {
        stackPositions[stateStack.size()] = menuIndex;
        menuIndex = 0;
        stateStack.push(entries);
    }

    /**
     * Popping an empty stack does nothing; otherwise the parent level's menuIndex comes back.
     */
    public void popStack()
    {
        if(!stateStack.isEmpty())
        {
            menuIndex = stackPositions[stateStack.size() - 1];
            stateStack.pop();
        }
    }
    public static int actionBaseId = 524467;
    public static int actionRetreatId = 524470;
    public static int actionLeftId = 524496;
    public static int actionSkipId = 524503;
    public static int actionMaxId = 589872;
    private static String[] rankNames;
    private static byte[] handTypes;
    public static byte dayCount;
    private static boolean[] flagsSet = new boolean[8];
    private static byte[] cooldowns = new byte[8];
    private static Sprite cardRenderer;
    public static boolean banner;
    public static int actionCode;
    private static int pendingCard;
    private static byte[] menuOrder;
    private static byte[] startOrder;
    private static byte[] actionOrder;
    private static byte[] soldierOrder;
    private static byte[] spellOrder;
    private static byte[] buildingOrder;
    private static byte[] defenseOrder;
    private static byte[] healOrder;
    private static byte[][] stackStateBytes;
    private static Sprite panelSprite2;
    private static Sprite activeSession;
    private static int savedX;
    private static int savedY;
    private static byte[] currentOrder;
    private static int timer;
    private static int phaseTimer2;
    private static int flashTimer;
    private static boolean flashOn;
    private static boolean finishing;
    private static short selectedValue;
    private static byte[][] flagTable = new byte[9][38];
    private static String currentText;
    private static String labelText;
    private static int textOffset2;
    private static int hoverIndex;
    private static short[] historyStack;
    private static short historySize;
    private static boolean returnToMenu;
    private static boolean needsMenuRedraw;
    private static boolean hasBuffer;
    private static int lastPhase = 0;
    private static String displayText;
    private static boolean fullRedraw = true;
    private static byte[] hpTable;
    public static boolean endFlag;
    private static boolean hideHud = false;
    public static long baseMillis;
    private static int idleTicks = 0;
    private static byte[] rankBytes = new byte[9];
    private static byte[] idleCounts = new byte[9];
    private static byte[] slotDone = new byte[9];
    private static boolean allUnlocked;
    public static int entryTotal;

    /**
     * Talk screen. Phase 0 updates, 1 paints, 2 enters, 3 leaves and 4 resets the screen.
     */
    private final void talkScreen(int phase, int level, int[] args) {
        if (phase == 0) {
            // The screen below is updated first, so this screen runs on top of it. Only the
            // topmost level runs the logic below.
            dispatchOp(level - 1, stateStack2[level - 1], 0, args);
            if (level == stackTop) {
                if ((pressedKeys & ~heldKeys & 0x400) != 0 && stateStack2[stackTop] != 38) {}
                timer -= frameDelta;
                // States 1, 3 and 10 manage the redraw flag themselves. Every other state repaints
                // each frame.
                if (talkStep != 3 && talkStep != 1 && talkStep != 10) {
                    needsRedraw = true;
                }
                switch (talkStep) {
                    case 0:
                        animTimer = 40;
                        if (targetSlot != 0 && slotDone[targetSlot] != 1) {
                            // The event for a slot is queued only until that slot's slotDone entry
                            // becomes 1.
                            queueEvent(actionBaseId + targetSlot - 1, targetSlot);
                        }
                        currentText = Fonts.instances[targetSlot].getText();
                        if (currentText != null) {
                            // ">>>n" jumps straight to entry n
                            if (currentText.startsWith(">>>")) {
                                cursorIndex = Integer.parseInt(currentText.substring(3));
                                actionCode = currentEvent;
                                talkStep = 11;
                                break;
                            }
                            // "@" text closes the whole screen when dismissed instead of returning
                            // to the menu.
                            if (currentText.startsWith("@")) {
                                currentText = currentText.substring(1, currentText.length());
                                returnToMenu = true;
                            } else if (currentText.startsWith("#")) {
                                selectedItem = targetSlot - 1;
                                cooldowns[selectedItem] = 1;
                                needsRedraw = true;
                                pushScreen(16, args);
                                return;
                            }
                            updateStatusText();
                            historySize = 0;
                            textOffset2 = 0;
                            timer = 50;
                            talkStep = 1;
                            break;
                        }
                        // A slot with no text goes to the menu, except slot 0, which leaves.
                        if (targetSlot == 0) {
                            finished = true;
                            popScreen(true);
                            break;
                        }
                        talkStep = 3;
                        hasBuffer = true;
                        break;
                    case 1:
                        // Input is ignored until the 50-unit delay after a page change has run
                        // out.
                        if (timer <= 0) {
                            // Only bits set in pressedKeys but not in heldKeys count, so a key
                            // must be newly pressed rather than held.
                            if ((pressedKeys & ~heldKeys & 0x3883e8) != 0) {
                                animTimer = 40;
                                needsMenuRedraw = true;
                                // drawWrappedText returned -1 on the last paint, meaning the whole
                                // text fits. Advancing then leaves the text instead of paging.
                                if (hoverIndex == -1) {
                                    if (returnToMenu) {
                                        returnToMenu = false;
                                        finished = true;
                                        popScreen(true);
                                        exitRequested = false;
                                        return;
                                    }
                                    talkStep--;
                                } else {
                                    // The history holds 10 offsets. When it is full, historySize
                                    // is stepped back so the newest offset overwrites the last
                                    // slot and the nine oldest are kept.
                                    historyStack[historySize++] = (short) textOffset2;
                                    if (historySize == 10) {
                                        historySize--;
                                    }
                                    textOffset2 = hoverIndex;
                                    timer = 50;
                                }
                                needsRedraw = true;
                                break;
                            }
                            if ((pressedKeys & ~heldKeys & 0x44092) != 0) {
                                if (returnToMenu) {
                                    returnToMenu = false;
                                    finished = true;
                                    popScreen(true);
                                    exitRequested = false;
                                    return;
                                }
                                talkStep--;
                                break;
                            }
                            if ((pressedKeys & ~heldKeys & 0x2000e) != 0) {
                                animTimer = 40;
                                needsMenuRedraw = true;
                                // This goes back one page if any history is stored.
                                if (historySize - 1 >= 0) {
                                    textOffset2 = historyStack[--historySize];
                                    timer = 50;
                                }
                                needsRedraw = true;
                            }
                        }
                        break;
                    case 3:
                        {
                            // Calendar fields 11 and 12 are hour of day and minute. From 06:00
                            // (360) up to 12:00 (720) the screen is left, but the rest of this
                            // frame still runs.
                            int minutes = getCalendarField(0L, 11) * 60 + getCalendarField(0L, 12);
                            if (minutes >= 360 && minutes < 720) {
                                finished = true;
                                popScreen(true);
                            }
                            int previousIndex = menuIndex;
                            int selection = pollSelection(((byte[]) stateStack.peek()).length);
                            lastPhase = menuIndex;
                            if (previousIndex != menuIndex) {
                                needsRedraw = true;
                                animTimer = 40;
                            }
                            handled: {
                                if (selection >= 0) {
                                    animTimer = 40;
                                    if (!isBlocked(menuIndex)) {
                                        idleTicks = 0;
                                        // Root entries 58 to 64 show their own name and the 28 to
                                        // 33 submenus share entry 63's name. For entries 34 to 56,
                                        // displayText keeps its previous value.
                                        if (((byte[]) stateStack.peek())[menuIndex] >= 58 && ((byte[]) stateStack.peek())[menuIndex] <= 64) {
                                            displayText = cardNames[((byte[]) stateStack.peek())[menuIndex]];
                                        } else if (((byte[]) stateStack.peek())[menuIndex] >= 28 && ((byte[]) stateStack.peek())[menuIndex] <= 33) {
                                            displayText = cardNames[63];
                                        } else if (((byte[]) stateStack.peek())[menuIndex] < 0 || ((byte[]) stateStack.peek())[menuIndex] > 56) {
                                            displayText = "";
                                        }
                                        switch (((byte[]) stateStack.peek())[menuIndex]) {
                                            case 28:
                                            case 29:
                                            case 30:
                                            case 31:
                                            case 32:
                                            case 33:
                                                // Ids 28 to 33 index the six submenus in
                                                // stackStateBytes. talkStep++ moves to state 4,
                                                // which pushes currentOrder.
                                                currentOrder = stackStateBytes[((byte[]) stateStack.peek())[menuIndex] - 28];
                                                talkStep++;
                                                break handled;
                                            case 37:
                                                // When both rank and owner stock have reached the
                                                // 125 maximum shown in the header, entry 37 starts
                                                // the ending sequence instead of acting.
                                                if (rankBytes[targetSlot] >= 125 && stockCounts[cardOwner[targetSlot]] >= 125) {
                                                    talkStep = 9;
                                                    break handled;
                                                }
                                                break;
                                            case 57:
                                                // 57 is the back entry at the end of every order
                                                // array. A null order makes state 4 pop.
                                                currentOrder = null;
                                                talkStep++;
                                                break handled;
                                            case 58:
                                                currentOrder = startOrder;
                                                talkStep++;
                                                break handled;
                                            case 59:
                                                currentOrder = soldierOrder;
                                                talkStep++;
                                                break handled;
                                            case 60:
                                                currentOrder = actionOrder;
                                                talkStep++;
                                                break handled;
                                            case 61:
                                                currentOrder = spellOrder;
                                                talkStep++;
                                                break handled;
                                            case 62:
                                                currentOrder = buildingOrder;
                                                talkStep++;
                                                break handled;
                                            case 63:
                                                currentOrder = defenseOrder;
                                                talkStep++;
                                                break handled;
                                            case 64:
                                                currentOrder = healOrder;
                                                talkStep++;
                                                break handled;
                                            default:
                                                break;
                                        }
                                        // This is the action path. The card plays for 2000 units
                                        // before state 5 scores it.
                                        timer = 2000;
                                        pendingCard = ((byte[]) stateStack.peek())[menuIndex];
                                        cardRenderer.setSequence(cardFrames[((byte[]) stateStack.peek())[menuIndex]]);
                                        talkStep = 5;
                                        playSound(18, true);
                                    }
                                } else if ((pressedKeys & ~heldKeys & 0x4000) != 0) {
                                    animTimer = 40;
                                    currentOrder = null;
                                    displayText = "";
                                    hasBuffer = true;
                                    talkStep++;
                                }
                            }
                            cardRenderer.setSequence(cardFrames[((byte[]) stateStack.peek())[menuIndex]]);
                            cardRenderer.tick();
                            panelSprite2.tick();
                            needsRedraw = true;
                            break;
                        }
                    case 4:
                        if (currentOrder != null) {
                            pushStack(currentOrder);
                            talkStep = 3;
                        } else if (stateStack.size() > 1) {
                            popStack();
                            talkStep = 3;
                        } else {
                            finished = true;
                            popScreen(true);
                            exitRequested = false;
                        }
                        needsRedraw = true;
                        hasBuffer = true;
                        break;
                    case 5:
                        cardRenderer.tick();
                        if (timer <= 0) {
                            int score = scoreAction(targetSlot, pendingCard);
                            // The overlay image shows the outcome: 43 for a repeated action, 40
                            // for a gain, 41 for a loss, and 42 for no change.
                            if (score == -100) {
                                activeSession.setSequence(43);
                                playSound(21, true);
                            } else if (score > 0) {
                                activeSession.setSequence(40);
                                playSound(19, true);
                            } else if (score < 0) {
                                activeSession.setSequence(41);
                                playSound(20, true);
                            } else {
                                activeSession.setSequence(42);
                                playSound(21, true);
                            }
                            timer = 2000;
                            talkStep++;
                        }
                        break;
                    case 6:
                        activeSession.tick();
                        flashTimer -= frameDelta;
                        // The rank display blinks every 250 units while the pending value differs
                        // from the stored rank.
                        if (flashTimer <= 0 && selectedValue != rankBytes[targetSlot]) {
                            flashOn = !flashOn;
                            flashTimer = 250;
                        }
                        if (timer <= 0) {
                            int levelBefore = findStatLevel(targetSlot);
                            if (selectedValue > 94 && doneFlagsB[2] == 0) {
                                selectedValue = 94;
                                queueEvent(actionLeftId, targetSlot);
                            }
                            setStatValue(targetSlot, selectedValue);
                            updateStatusText();
                            flashOn = true;
                            // A gain on entries 38 to 56 leaves for screen 10 with the chosen
                            // entry. Everything else returns to state 0.
                            if (((byte[]) stateStack.peek())[menuIndex] >= 38 && ((byte[]) stateStack.peek())[menuIndex] < 57 && activeSession.sequenceIndex == 40) {
                                cursorIndex = ((byte[]) stateStack.peek())[menuIndex] - 38;
                                actionCode = currentLevel();
                                talkStep = 8;
                            } else {
                                talkStep = 0;
                            }
                            int levelAfter = findStatLevel(targetSlot);
                            short stock = stockCounts[cardOwner[targetSlot]];
                            // The threshold comes from the root-menu entry recorded for the
                            // current stack depth. Root entries 58 to 64 map to bonusTable indices
                            // 0 to 6.
                            byte threshold = bonusTable[menuOrder[stackPositions[stateStack.size() - 1]] - 58];
                            // falling below the current menu's requirement returns to the top menu
                            if (levelAfter < levelBefore && rankBytes[targetSlot] < threshold || stockCounts[cardOwner[targetSlot]] < threshold) {
                                stateStack.removeAllElements();
                                pushStack(menuOrder);
                                // The loop starts at length-2 to skip the trailing back entry and
                                // picks the last unblocked item. If every item is blocked,
                                // menuIndex keeps its old value.
                                for (int i = ((byte[]) stateStack.peek()).length - 2; i >= 0; i--) {
                                    if (!isBlocked(i)) {
                                        menuIndex = i;
                                        break;
                                    }
                                }
                                break;
                            }
                            // Rising a level with enough owner stock for the new level also resets
                            // to the root menu.
                            if (levelAfter > levelBefore && stock >= levelTable[levelAfter]) {
                                stateStack.removeAllElements();
                                pushStack(menuOrder);
                                for (int i = ((byte[]) stateStack.peek()).length - 2; i >= 0; i--) {
                                    if (!isBlocked(i)) {
                                        menuIndex = i;
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    case 8:
                    case 11:
                        releaseTiles();
                        finished = true;
                        popScreen(true);
                        replaceScreen(10, true, args);
                        doubleMode = true;
                        focusActor = Fonts.instances[targetSlot];
                        break;
                    case 9:
                        fullRedraw = true;
                        Fonts.instances[Fonts.activeIndex].icon.setPosition(64, 110);
                        Fonts.instances[Fonts.activeIndex].icon.setSequence(19);
                        // This saves the sprite position so state 10 can restore it after the
                        // ending.
                        savedX = Fonts.instances[targetSlot].sprite.posX;
                        savedY = Fonts.instances[targetSlot].sprite.posY;
                        Fonts.instances[targetSlot].sprite.setPosition(64, 108);
                        if (Fonts.instances[targetSlot].sprite.hasFlag(32)) {
                            Fonts.instances[targetSlot].sprite.setFlag(32, false);
                        }
                        Fonts.locked = true;
                        // The ending waits 20000 units before input is accepted, unless it has
                        // been seen before or endFlag is set. A timer of 0 lets the paint enable
                        // input on the next frame.
                        timer = !allUnlocked && !endFlag ? 20000 : 0;
                        resultShown = true;
                        labelText = formatMessage(stringAt(actionTargetId + targetSlot - 1), 0, null, 0);
                        phaseTimer2 = 300;
                        blinkTimer = 150;
                        showDialog(null, labelText);
                        talkStep++;
                        break;
                    case 10:
                        updateUndoStack();
                        phaseTimer2 -= frameDelta;
                        if (phaseTimer2 <= 0) {
                            // blinkTimer drops by 2 every 300 units. It reaches 144 on the third
                            // drop (150, 148, 146, 144), which plays the sound once.
                            blinkTimer -= 2;
                            phaseTimer2 = 300;
                            if (blinkTimer == 144) {
                                playSound(0, true);
                            }
                        }
                        if (finishing && (pressedKeys & ~heldKeys & 0xc020) != 0) {
                            animTimer = 40;
                            // The unlock, the schedule and the event are issued only the first
                            // time the ending is confirmed.
                            if (!allUnlocked && !endFlag) {
                                allUnlocked = true;
                                dayCount = 0;
                                addSchedule(actionSpecialId, currentSlot, actionEndId - 1, -1, new short[]{0});
                                pushEvent(48, baseMillis, new short[]{-2, -1, (short) (entryTotal - 1)});
                            }
                            Fonts.instances[targetSlot].sprite.posX = savedX;
                            Fonts.instances[targetSlot].sprite.posY = savedY;
                            Fonts.locked = false;
                            resultShown = false;
                            releaseTiles();
                            finished = true;
                            popScreen(true);
                            replaceScreen(10, true, args);
                        }
                        break;
                    default:
                        break;
                }
            }
        } else if (phase == 4) {
            needsRedraw = true;
            menuIndex = 0;
            fullRedraw = true;
        } else if (phase == 1) {
            // Without a pending change, painting is skipped, except in state 10, which animates
            // every frame.
            if (!needsRedraw && talkStep != 10) {
                return;
            }
            dispatchOp(level - 1, stateStack2[level - 1], 1, args);
            if (targetSlot != 0) {
                graphics.setColor(4812199);
                graphics.fillRect(1, 1, 127, 27);
                graphics.setColor(16777215);
                graphics.drawRect(0, 0, 127, 28);
                bannerSprite.drawText(graphics, menuLabels[targetSlot], 22, 9, 0, 4);
                cardRenderer.paintFrame(graphics, 88 + targetSlot - 1, 11, 13, 0);
                if (flashOn) {
                    graphics.setColor(16777215);
                    // Rank is shown out of a fixed maximum of 125.
                    drawProgress(rankBytes[targetSlot], 125, null, 22, 11);
                    bannerSprite.drawText(graphics, String.valueOf(rankBytes[targetSlot]) + "/" + 125 + " " + statusText, 22, 25, 0, 4);
                }
            }
            switch (talkStep) {
                case 0:
                case 8:
                case 11:
                    break;
                case 1:
                    {
                        needsMenuRedraw = false;
                        int width = 123;
                        int x = 0;
                        graphics.setColor(16777215);
                        graphics.fillRoundRect(x + 1, 102, width + 3, 46, 12, 12);
                        graphics.setColor(0);
                        graphics.drawRoundRect(x, 102, width + 5 - 0, 45, 12, 12);
                        if (cooldown > 0) {
                            cardRenderer.paintFrame(graphics, 88 + cooldown - 1, x + 14, 116, 0);
                            x += 22;
                            width -= 22;
                        }
                        hoverIndex = blackFont.wrapText(graphics, currentText, textOffset2, currentText.length(), x + 4, 104, width - 2, 41, 10, 0);
                        if (hoverIndex != -1) {
                            cardRenderer.paintFrame(graphics, 101, 49, 158, 0);
                        }
                        if (textOffset2 > 0) {
                            cardRenderer.paintFrame(graphics, 102, 61, 158, 0);
                        }
                        bannerSprite.drawText(graphics, buttonLabels[0], 126, 158, 0, 24);
                        break;
                    }
                case 5:
                case 6:
                    {
                        Fonts actor = talkStep == 5 ? Fonts.instances[Fonts.activeIndex] : Fonts.instances[targetSlot];
                        Sprite overlay = talkStep == 5 ? cardRenderer : activeSession;
                        int originalX = actor.sprite.posX;
                        // This clamps the actor's own position to 20..108, and the clamp persists
                        // after the paint.
                        actor.sprite.posX = Math.max(20, Math.min(actor.sprite.posX, 108));
                        // The bubble x is kept within 16..112 of the 128-wide screen. For example,
                        // x 5 becomes 16, and x 120 becomes 120-(120-128+16) = 112.
                        int shiftedX = originalX + (originalX < 16 ? 16 - originalX : 0);
                        int x = shiftedX - (shiftedX > 112 ? shiftedX - 128 + 16 : 0);
                        // The bubble frame sits 40 above the actor and the overlay sits 50 above
                        // it.
                        int y = actor.sprite.posY - 50 + 10;
                        if (currentOrder == actionOrder && talkStep == 5) {
                            y -= 2;
                        }
                        cardRenderer.paintFrame(graphics, 80, x, y, 0);
                        overlay.posX = x;
                        overlay.posY = actor.sprite.posY - 50;
                        overlay.paint(graphics);
                        break;
                    }
                case 10:
                    // Colors are packed 0xRRGGBB, and 16777215 is white.
                    graphics.setClip(0, 0, 128, 160);
                    graphics.setColor(3158064);
                    if (fullRedraw) {
                        graphics.fillRect(0, 0, 128, 160);
                        fullRedraw = false;
                        needsRedraw = true;
                    } else {
                        graphics.fillRect(53, 30, 29, 75);
                    }
                    // Text entry is drawn only until the ending has been unlocked.
                    if (!allUnlocked && !endFlag && needsRedraw) {
                        graphics.fillRect(0, 117, 128, 43);
                        drawTextEntry();
                    }
                    Fonts.instances[targetSlot].sprite.tick();
                    Fonts.instances[targetSlot].sprite.paint(graphics);
                    Fonts.instances[Fonts.activeIndex].icon.tick();
                    Fonts.instances[Fonts.activeIndex].icon.paint(graphics);
                    // The paint, not the update, switches the ending to accept input once its
                    // timer expires.
                    if (timer <= 0) {
                        finishing = true;
                        phaseTimer2 = 300;
                        blinkTimer = 150;
                        timer = 20000;
                    }
                    if (finishing) {
                        drawLabels(bannerSprite, 1, 0);
                    }
                    break;
                default:
                    {
                        // menu items laid out on a circle around the selection
                        byte[] items = (byte[]) stateStack.peek();
                        int step = 360 / items.length;
                        // Item i is drawn at 90 + (menuIndex - i) * step degrees, so the selected
                        // item always sits at the top. For example, with 8 items the step is 45
                        // degrees.
                        int angle = 90 + menuIndex * step;
                        int itemIndex = 0;
                        panelSprite2.paint(graphics);
                        try {
                            int drawn = 0;
                            while (drawn < items.length) {
                                Sprite itemSprite = cardRenderer;
                                if (isBlocked(itemIndex)) {
                                    // A blocked item is drawn with the alternate sprite on the
                                    // same image, so it looks different from selectable items.
                                    itemSprite = bgSprite;
                                    itemSprite.sequenceIndex = cardRenderer.sequenceIndex;
                                }
                                // The cosine and sine are fixed point scaled by 2^14, hence the
                                // >>14. Items sit on a radius-40 circle centred at (64,98). y is
                                // subtracted because screen y grows downward.
                                itemSprite.setPosition(64 + (40 * cosDegrees(angle) >> 14), 98 - (40 * sinDegrees(angle) >> 14));
                                itemSprite.sequenceIndex = cardFrames[items[itemIndex]];
                                // Only the selected item keeps animating. All other items are
                                // reset to frame 0 every paint.
                                if (drawn != menuIndex) {
                                    itemSprite.frameIndex = 0;
                                }
                                itemSprite.paint(graphics);
                                drawn++;
                                angle -= step;
                                itemIndex++;
                            }
                        } catch (Exception ignored) {}
                        // animTimer counts painted frames. Setting it to 40 elsewhere shows the
                        // tooltip for the next 40 repaints of the menu.
                        animTimer--;
                        if (animTimer > 0) {
                            drawTooltip(cardNames[items[menuIndex]], 30, -1, 15);
                        }
                        break;
                    }
            }
            needsRedraw = false;
        } else if (phase == 2) {
            talkStep = 0;
            lastPhase = 0;
            // The order arrays are built once and kept for later entries to the screen. Each one
            // ends in the back entry 57.
            if (menuOrder == null) {
                menuOrder = new byte[]{58, 59, 60, 61, 62, 63, 64, 57};
                startOrder = new byte[]{0, 1, 2, 3, 4, 5, 6, 57};
                soldierOrder = new byte[]{7, 8, 9, 57};
                actionOrder = new byte[]{10, 12, 16, 14, 13, 11, 17, 15, 57};
                spellOrder = new byte[]{18, 19, 20, 57};
                buildingOrder = new byte[]{21, 22, 23, 24, 25, 26, 27, 57};
                defenseOrder = new byte[]{28, 29, 30, 31, 33, 57};
                healOrder = new byte[]{34, 35, 36, 37, 57};
                // Submenu index 4 holds only the back entry.
                stackStateBytes = new byte[][]{{38, 39, 40, 41, 57}, {42, 43, 44, 57}, {45, 46, 47, 57}, {48, 49, 50, 57}, {57},
                        {54, 55, 56, 57}};
            }
            // The sprites are created only on the first entry.
            if (activeSession == null) {
                panelSprite2 = new Sprite(968);
                panelSprite2.setSequence(39);
                panelSprite2.setPosition(64, 64);
                activeSession = new Sprite(968);
                refreshAudio();
            }
            fillMenuTexts();
            setMenuLabels(cardNames);
            pushStack(menuOrder);
            menuIndex = 0;
            flashOn = true;
            flashOn = true;
            updateStatusText();
            if (targetSlot != 0) {
                Fonts.instances[Fonts.activeIndex].attach(Fonts.instances[targetSlot]);
            }
            canvasActive = true;
            hideHud = false;
            banner = true;
            displayText = "";
            fullRedraw = true;
            finishing = false;
            // Ten entries match the history cap applied while paging.
            historyStack = new short[10];
            needsRedraw = true;
            needsMenuRedraw = true;
            hasBuffer = true;
            idleTicks = 0;
        } else if (phase == 3) {
            statusText = null;
            Fonts.instances[Fonts.activeIndex].setFlag(128, false);
            canvasActive = false;
            banner = false;
            // The history is released on leaving, and a new one is made on entry.
            historyStack = null;
            cooldown = 0;
        }
    }

    /**
     * The status text names the rank level the slot currently has.
     */
    private static void updateStatusText() {
        statusText = formatMessage(labelNames[findStatLevel(targetSlot)], targetSlot, null, 0);
    }

    /**
     * Applies an action to a slot and returns the rank change, or -100 when a repeated action earns nothing.
     */
    private static int scoreAction(int slot, int action) {
        if (action >= 38 && action <= 56) {
            byte level = currentLevel();
            // Entries 38 to 56 all score as one action picked by the current level. For example,
            // level 0 gives 28 and level 3 gives 30.
            action = 28 + level + (level == 0 ? 0 : -1);
        } else {
            setDate(0, 0, 15);
        }
        // The action's cost is taken whatever the outcome.
        funds -= actionCosts[action];
        flagTable[slot][action]++;
        byte rank = rankBytes[slot];
        // recordData holds two bytes per action, 38 actions per slot, and slots start at 1. For
        // example, slot 2 and action 5 read indices 86 (required rank) and 87 (required stock).
        int requiredRank = recordData[(slot - 1) * 38 * 2 + action * 2 + 0];
        int requiredStock = recordData[(slot - 1) * 38 * 2 + action * 2 + 1];
        // 127 marks an unreachable requirement
        if (requiredRank == 127) {
            requiredRank = 999;
        }
        if (requiredStock == 127) {
            requiredStock = 999;
        }
        byte owner = cardOwner[slot];
        short stock = stockCounts[owner];
        int delta = 0;
        if (action == 20) {
            delta = -actionValues[action];
            // Action 20 always loses its value, whatever the requirements.
            idleCounts[targetSlot] = 0;
        } else if (rank >= requiredRank && stock >= requiredStock) {
            // This is the full gain when both requirements are met. For example, a value of 2 with
            // multiplier 1 gives (3*2-1)*1 = 5.
            delta = (3 * actionValues[action] - 1) * costMultiplier;
            byte typeBonus = bonusTable[actionTypes[action]];
            byte reachedBonus = 0;
            // reachedBonus ends as the last of the seven bonus tiers that both the rank and the
            // stock meet. An action whose own tier is below that earns only 2*costMultiplier.
            for (int i = 0; i < 7; i++) {
                if (rankBytes[targetSlot] >= bonusTable[i] && stock >= bonusTable[i]) {
                    reachedBonus = bonusTable[i];
                }
            }
            if (typeBonus < reachedBonus) {
                delta = 2 * costMultiplier;
            }
        } else if (rank < requiredRank && stock < requiredStock) {
            if (rank < requiredRank && stock < requiredStock) {
                byte type = actionTypes[action];
                // The penalty grows with the action type. Type 3 instead loses the action's own
                // value, and that loss is not multiplied.
                switch (type) {
                    case 0:
                        delta = -1;
                        break;
                    case 1:
                        delta = -2;
                        break;
                    case 2:
                        delta = -3;
                        break;
                    case 4:
                        delta = -4;
                        break;
                    case 5:
                        delta = -5;
                        break;
                    case 6:
                        delta = -5;
                        break;
                    default:
                        break;
                }
                delta *= costMultiplier;
                if (type == 3) {
                    delta = -actionValues[action];
                }
            }
        } else {
            delta = 0;
        }
        int repeated = 0;
        // flagTable has already been incremented for this use, so this checks the current use.
        // From the fourth use on, the action always costs 1. The third use of an action that would
        // have gained is flattened to 0 and reported as -100.
        if (flagTable[slot][action] >= 4) {
            delta = -1;
        } else if (flagTable[slot][action] >= 3 && delta > 0) {
            delta = 0;
            repeated = 1;
        }
        // The new rank is only stored here. State 6 applies it after its display delay, and caps
        // it at 94 first unless doneFlagsB[2] is set.
        selectedValue = (short) Math.max(rank + delta, 0);
        return repeated != 0 ? -100 : delta;
    }
    public static int titleLabelId = 20;
    public static int hintLabelId = 39;
    public static int titleTextId = 393216;
    public static int eventTrade = 524303;
    public static int eventVisit = 524330;
    public static int textBank9Item59 = 589883;
    public static int textId589887 = 589887;
    public static int textId589943 = 589943;
    public static int textId589964 = 589964;
    public static boolean hardMode2;
    private static int lastSelected;
    private static boolean dialogueShown;
    private static byte[] colorDials;
    private static int[] dataValues;
    public Sprite infoPanel;
    private static boolean busy3;
    private static byte[] visibleSlots;
    private static int frameCounter = 0;
    private static String[] visibleLabels;
    private static String codeInput;
    private static boolean inputChanged;
    private static int[] codeDigits;
    private static int codeStatus;
    private static long lastTickMillis;
    private static long prevTickMillis;
    private static int timeLimit;
    private static byte difficulty4;
    private static byte gameState2;
    private static String rewardText;
    private static short scoreTimer;
    public static Sprite bigSprite;
    private static boolean needsClear;
    public static boolean hintShown;
    private static String inputText;
    private static String[] menuTexts;
    private static boolean inputError;
    private static boolean roundFlag;
    private static int blinkTimer4;
    private static int lastNode;
    private static boolean dirtyName;
    public static boolean showBadge = false;

    // Whether the entry at the given index of the current list can not be afforded.
    private static boolean isBlocked(int index) {
      byte[] entry;
      notBlocked: {
         entry = (byte[])stateStack.peek();
         // An entry of '9' is never blocked.
         if(entry[index] != '9') {
            if(entry == menuOrder) {
               // menuOrder entries are characters counted from ':', so ':' reads bonusTable[0].
               // The entry is affordable only when both the rank of targetSlot and the stock of
               // its owner reach the cost.
               byte cost = bonusTable[entry[index] - ':'];
               if(rankBytes[targetSlot] >= cost && stockCounts[cardOwner[targetSlot]] >= cost) {
                  break notBlocked;
               }

               return true;
            }

            // Entries of defenseOrder itself are never blocked.
            if(entry != defenseOrder) {
               // While defenseOrder is anywhere on the stack, the cost is minus twice a costShorts
               // value, found through charTable offset by '&'. For example, a costShorts value of
               // -50 needs funds of at least 100.
               if(stateStack.contains(defenseOrder)) {
                  return funds < -2 * costShorts[charTable[((byte[])stateStack.peek())[index] - '&']];
               }

               if(entry == buildingOrder) {
                  return funds < actionCosts[buildingOrder[index]];
               }

               if(funds < actionCosts[entry[index]]) {
                  return true;
               }
               break notBlocked;
            }
         }

         return false;
      }

      return false;
   }

   /**
    * Fills cardNames slots 10–17 from menuLabels 1–8 in a fixed, non-sequential order. cardNames
    * needs at least 18 entries.
    */
   private static void fillMenuTexts() {
      cardNames[10] = menuLabels[1];
      cardNames[11] = menuLabels[6];
      cardNames[12] = menuLabels[2];
      cardNames[13] = menuLabels[5];
      cardNames[14] = menuLabels[4];
      cardNames[15] = menuLabels[8];
      cardNames[16] = menuLabels[3];
      cardNames[17] = menuLabels[7];
   }

   /**
    * Returns -1 when the top of the stack is not one of the first defenseOrder.length entries of
    * stackStateBytes. Nonzero levels are raised by one, so 0 stays 0 and 2 becomes 3.
    */
   private static byte currentLevel() {
      byte[] current = (byte[])stateStack.peek();

      for(int i = 0; i < defenseOrder.length; ++i) {
         if(stackStateBytes[i] == current) {
            return cardDataE[i] != 0?(byte)(cardDataE[i] + 1):cardDataE[i];
         }
      }

      return (byte)-1;
   }

   public void buildVisibleLabels() {
      // Slots 3 and 6 are left out. The slot values both index labelStrings and act as the cases
      // of gameMenuScreen's switch.
      visibleSlots = new byte[]{(byte)0, (byte)1, (byte)2, (byte)4, (byte)5, (byte)7, (byte)8};
      visibleLabels = new String[visibleSlots.length];

      for(int i = 0; i < visibleSlots.length; ++i) {
         visibleLabels[i] = labelStrings[visibleSlots[i]];
      }

      needsRedraw = true;
   }

   /**
    * Mode 0 handles input, and only while this screen is on top. Mode 1 draws, 2 sets up, 3 tears
    * down, and 4 restores the cursor saved by the last full draw.
    */
   private final void gameMenuScreen(int mode, int stackIndex, int[] args) {
      if(mode == 0) {
         if(stackIndex == stackTop) {
            stateTimer2 -= (long)frameDelta;
            stateTimer2 -= (long)frameDelta;
            int selection = pollSelection(visibleSlots.length);
            boolean confirmed;
            // The screen is left on selection -1, or when key bit 1024 is in pressedKeys but not
            // in heldKeys.
            if(selection == -1 || (pressedKeys & ~heldKeys & 1024) != 0) {
               lastNode = -1;
               // hasBuffer is set before popping, and only when the screen below is 12.
               if(stateStack2[stackTop - 1] == 12) {
                  hasBuffer = true;
               }

               popScreen(true);
               confirmed = false;
            } else {
               confirmed = selection >= 0;
            }

            frameCounter = menuIndex;
            if(confirmed) {
               // The switch uses the slot value, not the cursor position, so reordering
               // visibleSlots needs no change here.
               switch(visibleSlots[menuIndex]) {
               case 0:
                  pushScreen(14, new int[]{0});
                  return;
               case 1:
                  pushScreen(15, new int[]{1});
                  return;
               case 2:
                  pushScreen(16, args);
                  return;
               case 4:
                  // compactLayout is set before screen 3 is pushed.
                  compactLayout = true;
                  pushScreen(3, args);
                  return;
               case 5:
                  pushScreen(4, args);
                  return;
               case 7:
                  pushScreen(27, new int[]{1, 1});
                  return;
               case 8:
                  pushScreen(34, args);
                  return;
               default:
                  return;
               }
            }
         }
      } else if(mode == 4) {
         needsRedraw = true;
         menuIndex = lastSelected;
      } else {
         if(mode == 1) {
            drawTimeScreen();
            return;
         }

         if(mode == 2) {
            menuIndex = 0;
            this.buildVisibleLabels();
            drawnCursor = -1;
            stateTimer2 = 100L;
            return;
         }

         if(mode == 3) {
            visibleSlots = null;
            return;
         }
      }

   }

   private final void drawHeader(int kind, String title) {
      graphics.setClip(0, 0, 128, 160);
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, 128, 160);
      this.drawDialog("", (String[])null, -1, 0, 0, 160, 0, false);
      graphics.setColor(3368601);
      graphics.drawLine(10, 25, 118, 25);
      if(title != null) {
         textPanel.drawText(graphics, title, 64, 23, 0, 1);
      }

   }

   /**
    * Keeps the last four characters. 42 gives "0042", and 12345 gives "2345".
    */
   private String padFourDigits(int value) {
      String padded = new StringBuffer().append("0000").append(value).toString();
      return padded.substring(padded.length() - 4);
   }

   public void drawTimeScreen() {
      // A full redraw happens only when needsRedraw is set. Otherwise only the list is repainted,
      // and only after the cursor moves.
      if(needsRedraw) {
         graphics.setClip(0, 0, 128, 160);
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, 128, 160);

         this.drawDialog(getString(titleLabelId), visibleLabels, menuIndex, 0, 0, 160, 34, false);
         iconRenderer.paintFrame(graphics, 13, 93, 12, 0);
         bannerSprite.drawText(graphics, padFourDigits(funds), 125, 11, 0, 24);
         this.drawLabels(bannerSprite, 1, 0);
         int lineY = 49;
         textPanel.drawText(graphics, new StringBuffer().append(formatShortDate(0L)).append(" - ").append(formatTime(0L)).toString(), 64, lineY, 0, 1);
         if(showBadge) {
            iconRenderer.paintFrame(graphics, getCalendarField(0L, 9) == 0 ? 19 : 20, 108, lineY, 0);
         }

         graphics.setColor(18568);
         graphics.drawLine(8, 50, 117, 50);
         this.drawStatusBar(13);
         needsRedraw = false;
         drawnCursor = menuIndex;
         // Saved so that mode 4 of gameMenuScreen can put the cursor back.
         lastSelected = menuIndex;
      } else if(visibleLabels != null && menuIndex != drawnCursor) {
         drawListAt(visibleLabels, menuIndex);
         drawnCursor = menuIndex;
      }

   }

   private final void handleEntryInput(int mode, int stackIndex, int[] args) {
      if(mode == 0) {
         if(stackIndex == stackTop) {
            // Submitting clears the input, but codeStatus is kept, so "Valid" or "Invalid" stays
            // on screen until the next key.
            if((pressedKeys & ~heldKeys & 2129920) != 0) {
               this.applyCodeEntry();
               codeInput = "";
               inputChanged = true;
               return;
            }

            if((pressedKeys & ~heldKeys & 16384) != 0) {
               popScreen(true);
               return;
            }

            // At 12 characters every key is ignored. Typing appends only below 11 characters, so
            // typing never goes past 11.
            if((pressedKeys & ~heldKeys) != 0 && codeInput.length() < 12) {
               // Delete with an empty input falls through to the append branch.
               if((pressedKeys & ~heldKeys & 2359296) != 0 && codeInput.length() > 0) {
                  codeInput = codeInput.substring(0, codeInput.length() - 1);
               } else if(codeInput.length() < 11) {
                  if((pressedKeys & ~heldKeys & 1024) != 0) {
                     codeInput = new StringBuffer().append(codeInput).append("#").toString();
                  } else if((pressedKeys & ~heldKeys & 2048) != 0) {
                     codeInput = new StringBuffer().append(codeInput).append("*").toString();
                  } else if(findBitIndex() != -1) {
                     codeInput = new StringBuffer().append(codeInput).append(findBitIndex()).toString();
                  }
               }

               inputChanged = true;
               // Any other key resets the status, so the typed text is shown again.
               codeStatus = 0;
               return;
            }
         }
      } else {
         if(mode == 1) {
            if(inputChanged || needsRedraw) {
               // On a full redraw the screen below is painted first, and the entry box is drawn
               // over it.
               if(needsRedraw) {
                  dispatchOp(stackIndex - 1, stateStack2[stackIndex - 1], 1, args);
                  needsRedraw = false;
               }

               graphics.setClip(0, 0, 128, 160);
               String shown;
               switch(codeStatus) {
               case 1:
                  shown = "Valid";
                  break;
               case 2:
                  shown = "Invalid";
                  break;
               default:
                  shown = codeInput;
               }

               this.drawNameBox(getString(hintLabelId), shown, "");
               graphics.setColor(16777215);
               graphics.fillRect(0, 148, 128, 12);
               this.drawLabels(textPanel, 1, 6);
               inputChanged = false;
            }

            return;
         }

         if(mode == 2) {
            codeInput = "";
            inputChanged = true;
            initKeyLetters();
            caretVisible = false;
            codeStatus = 0;
            return;
         }

         if(mode == 3) {
            clearKeyLetters();
            return;
         }
      }

   }

   // Parses a "#*#...#" code and applies its effect; codeStatus ends as 1 (valid) or 2 (invalid).
   public void applyCodeEntry() {
      codeStatus = 1;
      if(codeInput.length() < 8) {
         codeStatus = 2;
      } else if(!codeInput.substring(0, 3).equals("#*#") || !codeInput.substring(codeInput.length() - 1, codeInput.length()).equals("#")) {
         codeStatus = 2;
      } else {
         // Holds the characters between the three-character prefix and the last character.
         // "#*#100150#" has 10 characters and gives the digits 1,0,0,1,5,0.
         codeDigits = new int[codeInput.length() - 4];

         for(byte pos = 3; pos < codeInput.length() - 1; ++pos) {
            // A '#' or '*' among the digits makes the code invalid.
            if(!Character.isDigit(codeInput.charAt(pos))) {
               codeStatus = 2;
               return;
            }
            codeDigits[pos - 3] = Integer.parseInt(codeInput.substring(pos, pos + 1));
         }

         // This exact code is matched before any digit dispatch.
         if(codeInput.equals("#*#1492#")) {
            pushEvent(3, baseMillis, new short[]{0, (short)currentSlot});
            pushEvent(2, baseMillis, new short[]{(short)eventReport, -1});
            pushEvent(2, baseMillis, new short[]{(short)eventDeliver, -1});
            pushEvent(2, baseMillis, new short[]{(short)eventOrder, -1});
            pushEvent(2, baseMillis, new short[]{(short)eventVisit, -1});
            pushEvent(2, baseMillis, new short[]{(short)eventNotice, -1});
            pushEvent(2, baseMillis, new short[]{(short)eventAlarm, -1});
            pushEvent(2, baseMillis, new short[]{(short)eventSeal, -1});
            pushEvent(5, baseMillis, new short[]{-1, -1});
         } else {
            // The first digit picks the kind; a kind with no case is invalid. isValidCodeStep also
            // requires digits 1 and 2 to be 0 and digit 3 to be positive.
            switch(codeDigits[0]) {
            case 1:
               if(this.isValidCodeStep(codeDigits[3] < 5 && codeInput.length() == 10)) {
                  // Digit 3 is a 1-based stock index from 1 to 4, and digits 4–5 are the amount.
                  // "#*#100237#" adds 37 to stockCounts[1].
                  setStat(codeDigits[3] - 1, stockCounts[codeDigits[3] - 1] + (codeDigits[4] * 10 + codeDigits[5]));
                  return;
               } else {
                  // Digits 1, 1, 1 add 125 to each of the first four stocks.
                  if(codeDigits[1] == 1 && codeDigits[2] == 1 && codeDigits[3] == 1) {
                     for(int i = 0; i < 4; ++i) {
                        setStat(i, stockCounts[i] + 125);
                     }

                     return;
                  }

                  codeStatus = 2;
                  return;
               }
            case 2:
               if(this.isValidCodeStep(codeDigits[3] < 9) && codeInput.length() == 10) {
                  // Digit 3 indexes rankBytes directly, from 1 to 8. Index 0 is excluded by the
                  // positive check.
                  setStatValue(codeDigits[3], rankBytes[codeDigits[3]] + (codeDigits[4] * 10 + codeDigits[5]));
                  return;
               } else {
                  if(codeDigits[1] == 2 && codeDigits[2] == 2 && codeDigits[3] == 2) {
                     for(int i = 1; i < 9; ++i) {
                        setStatValue(i, rankBytes[i] + 125);
                     }

                     return;
                  }

                  codeStatus = 2;
                  return;
               }
            case 4:
               if(this.isValidCodeStep(codeDigits[3] <= 4)) {
                  doneFlagsB[codeDigits[3] - 1] = 1;
                  return;
               }

               codeStatus = 2;
               return;
            case 5:
               if(this.isValidCodeStep(codeDigits[3] < 6)) {
                  costMultiplier = (byte)codeDigits[3];
                  return;
               }

               codeStatus = 2;
               return;
            case 6:
               if(this.isValidCodeStep(codeDigits[3] < 3) && codeInput.length() == 11) {
                  // Takes 11 characters. Digit 3 set to 1 adds the three-digit amount, and 2
                  // subtracts it. "#*#6002250#" subtracts 250, and the result is kept within
                  // 0–9999.
                  funds = (short)(funds + (byte)(codeDigits[3] == 1?1: -1) * (codeDigits[4] * 100 + codeDigits[5] * 10 + codeDigits[6]));
                  if(funds > 9999) {
                     funds = 9999;
                  }

                  if(funds < 0) {
                     funds = 0;
                  }

                  return;
               }

               codeStatus = 2;
               return;
            case 7:
               if(this.isValidCodeStep(codeDigits[3] < 4) && codeInput.length() == 10) {
                  if(codeDigits[3] == 1 && codeDigits[4] <= 5) {
                     // The two-digit value is at most 59, because digit 4 is at most 5.
                     setDate(0, 0, codeDigits[4] * 10 + codeDigits[5]);
                     return;
                  }

                  if(codeDigits[3] == 2 && codeDigits[4] * 10 + codeDigits[5] <= 23) {
                     int dayBefore = getCalendarField(0L, 5);
                     int minutesBefore = currentMinutesOfDay();
                     setDate(0, codeDigits[4] * 10 + codeDigits[5], 0);
                     // 720 minutes is twelve hours. dayCount drops when the new hour lands past
                     // 720 after crossing a day, or moves from before 720 to after it.
                     if(dayBefore != getCalendarField(0L, 5) && currentMinutesOfDay() > 720 || currentMinutesOfDay() > 720 && minutesBefore < 720) {
                        --dayCount;
                     }

                     return;
                  }

                  if(codeDigits[3] == 3) {
                     // Advances one step per unit and runs processEvents after each step. dayCount
                     // is then reduced by the whole count.
                     for(int i = 0; i < codeDigits[4] * 10 + codeDigits[5]; ++i) {
                        setDate(1, 0, 0);
                        processEvents();
                     }

                     dayCount = (byte)(dayCount - (codeDigits[4] * 10 + codeDigits[5]));
                     return;
                  }

                  return;
               }

               codeStatus = 2;
               return;
            case 8:
               if(this.isValidCodeStep(codeDigits[3] < 6)) {
                  difficulty = (byte)codeDigits[3];
                  return;
               }

               codeStatus = 2;
               return;
            case 9:
               // Kind 9 does not go through isValidCodeStep. It needs digits 9, 9, 9, and it
               // raises every stock, rank, flag and cooldown at once.
               if(codeDigits[1] == 9 && codeDigits[2] == 9 && codeDigits[3] == 9) {
                  for(int i = 0; i < 4; ++i) {
                     doneFlagsB[0 + i] = 1;
                  }

                  for(int i = 0; i < 4; ++i) {
                     setStat(i, stockCounts[i] + 125);
                  }

                  for(int i = 1; i < 9; ++i) {
                     setStatValue(i, rankBytes[i] + 125);
                     slotDone[i] = 1;
                     cooldowns[i - 1] = 1;
                  }

                  allUnlocked = true;
                  return;
               }

               codeStatus = 2;
               return;
            default:
               codeStatus = 2;
            }
         }

      }
   }

   public boolean isValidCodeStep(boolean condition) {
      return codeDigits[1] == 0 && codeDigits[2] == 0 && codeDigits[3] > 0 && condition;
   }

   // Index of the single set bit in lowestPressedBit() (0-9), or -1.
   public byte findBitIndex() {
      // 8 doubles to 16, which is the power reached at bit 3, so the result is 3. Zero, or values
      // above 512, give -1.
      int doubled = lowestPressedBit() << 1;
      int power = 1;
      byte index = -1;

      for(byte bit = 0; bit < 10; ++bit) {
         power *= 2;
         if(doubled == power) {
            index = bit;
            break;
         }
      }

      return index;
   }

   private final void drawPanel(int kind, Sprite panel) {
      switch(kind) {
      case 2:
         // A negative score is clamped to 0 before it is shown.
         if(score < 0) {
            score = 0;
         }

         drawDialogBox(getString(dialogTextId), 9, 42, 111, 77);
         panel.drawText(graphics, getString(promptTextId3), 64, 67, 10, 1);
         panel.drawText(graphics, new StringBuffer().append("").append(score).toString(), 64, 94, 10, 8);
         iconRenderer.paintFrame(graphics, 7, 72, 97, 0);
         this.drawLabels(bannerSprite, 1, 0);
         break;
      case 3:
         drawDialogBox(getString(dialogTextId), 9, 42, 111, 77);
         // The text depends on whether the top screen is 22.
         int textId = stateStack2[stackTop] == 22?prevTextId:dateTextId;
         panel.drawText(graphics, getString(textId), 64, 67, 10, 1);
         this.drawLabels(bannerSprite, 1, 0);
         break;
      case 5:
         drawDialogBox(getString(dialogTextId), 9, 42, 111, 99);
         panel.drawText(graphics, getString(promptTextId3), 64, 60, 10, 1);
         panel.drawText(graphics, new StringBuffer().append(getString(totalTextId)).append(rewardText).toString(), 64, 92, 10, 1);
      }

   }

   // Counts the shown score one step per tick towards the real score and draws it.
   private final void drawCounter(int x, int y, Sprite sprite) {
      scoreTimer -= frameDelta;
      if(scoreTimer <= 0) {
         if(bestScore < score) {
            ++bestScore;
         } else if(bestScore > score) {
            --bestScore;
            // Going below zero resets both the shown and the real score to 0.
            if(bestScore < 0) {
               bestScore = 0;
               score = 0;
            }
         }

         // Reset to 1, so the next step waits until frameDelta has drained it.
         scoreTimer = 1;
      }

      // Capped at 999 to fit the three drawn digits. For example, 7 becomes "0007", drawn from
      // index 1 as "007".
      if(bestScore > 999) {
         bestScore = 999;
      }

      String text = new StringBuffer().append("000").append(bestScore).toString();
      int start = text.length() - 3;
      sprite.drawTextLine(graphics, text, start, 3, x + 11, y - 1, 0, 0);
      iconRenderer.paintFrame(graphics, 13, x, y, 0);
   }

   private final void initSession() {
      acquire(textBank6);
      refresh();
      random2 = new Random(System.currentTimeMillis());
      score = 0;
      // -1 differs from score 0, and the timer is 0, so the counter steps on the very first tick.
      bestScore = -1;
      scoreTimer = 0;
      // The buffer is created last. endSession frees it, and freeBuffer needs bigSprite non-null,
      // so the two must stay paired.
      this.createBuffer();
   }

   private final void endSession() {
      random2 = null;
      imageCache = null;
      this.freeBuffer();
   }

   // Counts the time limit down by the real time passed; false once it has run out.
   public boolean tickTimer() {
      prevTickMillis = lastTickMillis;
      lastTickMillis = System.currentTimeMillis();
      long passed = lastTickMillis - prevTickMillis;
      // A single gap of a second or more counts as zero. This includes the first call, when
      // lastTickMillis is still 0.
      if(passed >= 1000L) {
         passed = 0L;
      }

      timeLimit = (int)((long)timeLimit - passed);
      if(timeLimit <= 0) {
         timeLimit = 0;
         return false;
      } else {
         return true;
      }
   }

   public void drawTimeRemaining(short x, short y, Sprite sprite) {
      // Only whole seconds follow "0:", with no minute split. 7500 ms shows "0:07", and 75000 ms
      // shows "0:75".
      short seconds = (short)(timeLimit / 1000);
      sprite.drawText(graphics, new StringBuffer().append("0:").append(seconds < 10?"0":"").append(seconds).toString(), x, y, 12, 20);
   }

   public void createBuffer() {
      bigSprite = new Sprite(16960);
   }

   public void freeBuffer() {
      bigSprite.release();
      bigSprite = null;
      System.gc();
   }

   private static byte platformKeyIndex() {
      // Without the dialogue the result is always 1. With it, bits 2, 4 and 8 map to 0, 1 and 2.
      if(!dialogueShown) {
         return 1;
      } else {
         switch(lowestPressedBit()) {
         case 2:
            return 0;
         case 4:
            return 1;
         case 8:
            return 2;
         default:
            return -1;
         }
      }
   }

   public void drawCenteredLabel(String text, int x, int y, int width, int height) {
      drawDialogBox(getString(dialogTextId), x, y, width, height);
      textPanel.drawTextWrapped(graphics, text, x, y, width - 20, 80, 10, 65537);
      textPanel.drawTextWrapped(graphics, text, 64, y + 15, width - 20, 80, 10, 1);
      this.drawLabels(bannerSprite, 1, 0);
   }

   private final void arithmeticScreen(int mode, int stackIdx, int[] context) {
      if(mode == 0) {
         boolean finished = this.updateGameState();
         // blinkOn flips once each time 50 units of frameDelta have passed.
         if(blinkTimer4 <= 0) {
            blinkOn = !blinkOn;
            blinkTimer4 = 50;
         } else {
            blinkTimer4 -= frameDelta;
         }

         if(stackIdx == stackTop) {
            if(finished) {
               // The score is saved before the screen is popped.
               savedScore = score;
               popScreen(true);
            } else if(forceRedraw) {
               forceRedraw = false;
               // selectedIndex must index enabledItems whenever forceRedraw is set.
               if(enabledItems[selectedIndex] && soundEnabled2) {
                  needsClear = true;
                  pushScreen(13, context);
                  return;
               }
            }
         }

      } else if(mode == 1) {
         if(needsClear) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 160);
         }

         // The screen is cleared to black on the next draw in every state except 3.
         needsClear = gameState2 != 3;
         this.drawLabels(bannerSprite, 1, -1);
         switch(gameState2) {
         case 0:
            this.drawCenteredLabel(getString(titleTextId), 3, 35, 122, 85);
            break;
         case 1:
            if(dialogueShown) {
               hintShown = true;
               this.drawCenteredLabel(getString(questionTextId), 3, 35, 122, 85);
            }
            break;
         case 3:
            this.drawKeypad2();
            inputError = false;
            if(inputText == "" && blinkOn) {
               bannerSprite.drawText(graphics, hintText, 52, 73, 12, 8);
            } else {
               this.drawAnswerField(1);
            }
            break;
         case 4:
            // A positive shown count gives the score panel, and otherwise panel 3.
            if(bestScore > 0) {
               this.drawPanel(2, textPanel);
            } else {
               this.drawPanel(3, textPanel);
            }
            break;
         case 5:
            this.drawKeypad2();
            this.drawAnswerField(0);
            bigSprite.paintFrame(graphics, 0, 80, 44, 0);
            break;
         case 6:
            this.drawKeypad2();
            this.drawAnswerField(0);
            bigSprite.paintFrame(graphics, 1, 80, 44, 0);
         }

      } else if(mode == 2) {
         this.initSession();
         menuTexts = new String[3];
         // The game starts in state 1 when the dialogue is shown, and in state 0 otherwise.
         gameState2 = (byte)(dialogueShown?1:0);
         blinkOn = true;
         needsClear = true;
         blinkTimer4 = 50;
         difficulty4 = -1;
         roundFlag = false;
         inputLength = 0;
         hintShown = false;
         deathShown = false;
      } else if(mode == 3) {
         this.endSession();
         menuTexts = null;
      }
   }
    public static int levelTextId = 524422;
    public static int scoreTextId = 524444;
    public static int bannerTextId = 589906;
    public static int promptTextId = 589918;
    public static int answerTextId = 589919;
    public static int textBank9Item135 = 589959;
    public static int idleTextId = 589980;
    public static int releasedKeys;
    private static long baseTime;
    private static byte visibleCount;
    private static short firstVisible;
    private static byte[][] itemTable2;
    private static short spawnTimer;
    private static short fallSpeed;
    private static short pauseTimer;
    private static short itemCount2;
    public static boolean deathShown;
    private static byte operandA;
    private static byte operandB;
    private static byte operatorIndex;
    private static short correctAnswer;
    private static byte answerLength;
    private static char keyChar;
    private static boolean newQuestion;
    private static boolean inputClear;
    private static boolean scoreAwarded;
    private static short animFrame;
    private static short flashFrame;
    private static Sprite background;
    private static boolean hitPending;
    private static boolean labelDrawn;
    private static byte spawnInterval;
    private static byte livesLeft;
    private static byte wave;
    private static int bonusTimer;

    public boolean updateGameState() {
        // A key counts as newly pressed when its bit is in pressedKeys but not in releasedKeys.
        // 0x4000 quits, and it clears active only before a round has started.
        if ((pressedKeys & ~releasedKeys & 0x4000) != 0) {
            if (gameState2 < 3) {
                active = false;
            }

            return true;
        } else {
            switch (gameState2) {
            case 0:
                if ((pressedKeys & ~releasedKeys) != 0) {
                    gameState2 = 1;
                }

                break;
            case 1:
                // Stays in this state until platformKeyIndex returns something other than -1,
                // which then becomes the difficulty.
                difficulty4 = platformKeyIndex();
                if (difficulty4 != -1) {
                    inputError = false;
                    inputClear = false;
                    newQuestion = true;
                    inputText = "";
                    score = 0;
                    bestScore = -1;
                    scoreTimer = 0;
                    timeLimit = 30000;
                    stateTimer = 1000;
                    gameState2 = 3;
                    resetKeys();
                }

                break;
            case 3:
                handleIdle();
                if ((pressedKeys & ~releasedKeys) != 0) {
                    // inputLength is counted up before the key is decoded. The branches below take
                    // it back when the key was not a digit or was a backspace.
                    ++inputLength;
                    appendKeyDigit();
                    if (inputError) {
                        --inputLength;
                    } else if (inputClear && inputText == "") {
                        inputLength = 0;
                        inputClear = false;
                    } else if (inputClear) {
                        if (inputText.length() == 1) {
                            inputText = "";
                            inputLength = 0;
                        } else if (inputText.length() == 2) {
                            inputText = new StringBuffer()
                                    .append("")
                                    .append(inputText.charAt(0))
                                    .toString();

                            inputLength = 1;
                        }

                        inputClear = false;
                    } else if (inputLength == answerLength) {
                        if (correctAnswer
                                == Integer.valueOf(inputText).intValue()) {

                            scoreAwarded = false;
                            gameState2 = 5;
                            playSound(23, true);
                        } else {
                            gameState2 = 6;
                            playSound(22, true);
                        }

                        inputLength = 0;
                    }
                }

                break;
            case 4:
                if (!deathShown) {
                    playSound(25, true);
                    deathShown = true;
                }

                pauseTimer =
                        (short) (pauseTimer - frameDelta);

                if ((pressedKeys & ~releasedKeys & 0x4000) != 0
                        || (pressedKeys & ~releasedKeys & 0x8000) != 0) {

                    resetKeys();
                    return true;
                }

                break;
            case 5:
                handleIdle();
                // scoreAwarded ensures the points for a correct answer are added once, even though
                // this state runs for every frame of the 1000 ms display.
                if (!scoreAwarded) {
                    switch (difficulty4) {
                    case 0:
                        score = (short) (score + 5);
                        break;
                    case 1:
                        score = (short) (score + 20);
                        break;
                    case 2:
                        score = (short) (score + 30);
                    }

                    scoreAwarded = true;
                }

                stateTimer = (short) (stateTimer
                        - frameDelta);

                if (stateTimer <= 0) {
                    resetKeys();
                    stateTimer = 1000;
                    gameState2 = 3;
                    inputText = "";
                    newQuestion = true;
                }

                break;
            case 6:
                handleIdle();
                stateTimer = (short) (stateTimer
                        - frameDelta);

                // Unlike the correct-answer path, newQuestion stays false, so the same question is
                // asked again.
                if (stateTimer <= 0) {
                    resetKeys();
                    stateTimer = 1000;
                    gameState2 = 3;
                    inputText = "";
                }
            }

            return false;
        }
    }

    public void drawKeypad2() {
        fillRoundBox(10, 16, 105, 118, 10074060, 10074060);
        graphics.setColor(0);
        graphics.fillRect(15, 21, 96, 65);
        graphics.setColor(4488366);

        // Digit keys 1-9 laid out in a 3x3 grid
        byte digit = 1;
        short row = 0;
        short rowOffset = 0;
        while (row < 3) {
            short col = 0;
            short colOffset = 0;
            while (col < 3) {
                graphics.fillRect(19 + colOffset, 89 + rowOffset, 11, 9);
                bannerSprite.drawText(graphics, "" + digit, 22 + colOffset, 97 + rowOffset, 12, 4);
                digit++;
                col++;
                colOffset += 18;
            }
            row++;
            rowOffset += 11;
        }

        graphics.fillRect(37, 123, 11, 9);
        bannerSprite.drawText(graphics, "0", 40, 131, 12, 4);
        graphics.fillRect(72, 89, 22, 42);
        graphics.setColor(16777215);
        graphics.drawLine(86, 102, 86, 124);
        graphics.drawLine(86, 124, 77, 124);
        graphics.drawLine(77, 124, 80, 121);
        graphics.drawLine(77, 124, 80, 127);
        graphics.setColor(4488366);

        // Operator keys column
        byte key = 0;
        byte keyOffset = 0;
        while (key < 4) {
            graphics.fillRect(97, 89 + keyOffset, 11, 9);
            key++;
            keyOffset += 11;
        }

        bannerSprite.drawText(graphics, "/", 100, 96, 12, 4);
        bannerSprite.drawText(graphics, "*", 100, 106, 12, 4);
        bannerSprite.drawText(graphics, "+", 101, 118, 12, 4);
        bannerSprite.drawText(graphics, "-", 101, 130, 12, 4);
        drawTimeRemaining((short) 88, (short) 30, bannerSprite);
        drawCounter(81, 84, bannerSprite);
        // The question is generated lazily on the first paint after newQuestion is set, so an
        // update that sets the flag must be followed by a draw before answers are checked.
        if (newQuestion) {
            this.generateQuestion();
            newQuestion = false;
        }

        inputError = false;
        bannerSprite.drawText(graphics, menuTexts[1], 23, 51, 12, 4);
        bannerSprite.drawText(graphics, menuTexts[0], 54, 40, 12, 8);
        bannerSprite.drawText(graphics, menuTexts[2], 54, 53, 12, 8);
        graphics.setColor(16777215);
        graphics.drawLine(32, 57, 54, 57);
        graphics.drawRect(32, 63, 22, 12);
    }

    /**
     * Also sets the placeholder shown for unanswered digits. For example, 45 gives 2 and "??".
     * Answers here stay between 1 and 202, so three digits is the maximum.
     */
    public int getAnswerLength(int value) {
        if (value < 10) {
            hintText = "?";
            return 1;
        } else if (value > 9 && value < 100) {
            hintText = "??";
            return 2;
        } else {
            hintText = "???";
            return 3;
        }
    }

    public void generateQuestion() {
        switch (difficulty4) {
        case 0:
            this.randomizeOperands(10);
            // Only the first two operators, + and -, are possible at this level.
            this.pickOperator(2);
            break;
        case 1:
            this.randomizeOperands(10);
            this.pickOperator(4);
            break;
        case 2:
            this.randomizeOperands(100);
            this.pickOperator(4);
        }

        switch (operatorIndex) {
        case 0:
            correctAnswer = (short) (operandA + operandB);
            keyChar = '+';
            break;
        case 1:
            // Operands are redrawn until A exceeds B, so the difference is at least 1 and never
            // negative.
            while (operandA <= operandB) {
                if (difficulty4 == 2) {
                    this.randomizeOperands(100);
                } else {
                    this.randomizeOperands(10);
                }
            }

            correctAnswer = (short) (operandA - operandB);
            keyChar = '-';
            break;
        case 2:
            // Redraws from 2..13 until both are at most 12, capping the product at 144 and the
            // answer at three digits.
            while (operandA > 12 || operandB > 12) {
                this.randomizeOperands(12);
            }

            correctAnswer = (short) (operandA * operandB);
            keyChar = '*';
            break;
        case 3:
            // operandB is at least 2, so the modulo never divides by zero. Requiring an exact
            // multiple other than B itself gives a whole quotient of at least 2, for example 8 / 4
            // = 2.
            while (operandA % operandB != 0 || operandA == operandB) {
                if (difficulty4 == 2) {
                    this.randomizeOperands(100);
                } else {
                    this.randomizeOperands(10);
                }
            }

            correctAnswer = (short) (operandA / operandB);
            keyChar = '/';
        }

        menuTexts[0] = new StringBuffer().append("").append(operandA).toString();
        menuTexts[1] = new StringBuffer().append(" ").append(keyChar).toString();
        menuTexts[2] = new StringBuffer().append("").append(operandB).toString();
        answerLength = (byte) this.getAnswerLength(correctAnswer);
    }

    public void randomizeOperands(int range) {
        // The mask keeps the value non-negative, so operands fall in 2 .. range + 1. For example,
        // range 10 gives 2..11 and range 100 gives 2..101, which still fits a byte.
        operandA = (byte) (2 + (random2.nextInt() & 0x7ffffff) % range);
        operandB = (byte) (2 + (random2.nextInt() & 0x7ffffff) % range);
    }

    public void pickOperator(int count) {
        operatorIndex = (byte) ((random2.nextInt() & Integer.MAX_VALUE) % count);
    }

    public void appendKeyDigit() {
        // Digit keys are bits 0 to 9 of the key mask, so a key of 1 << d appends digit d. For
        // example, key 8 is bit 3 and appends "3". The loop shifts bit before comparing, which is
        // why key is shifted once too.
        int key = lowestPressedBit();
        int shifted = key << 1;
        int bit = 1;
        inputClear = false;
        switch (key) {
        // This key resets the score instead of typing. The three keys below act as a one-character
        // backspace, handled by the caller.
        case 16384:
            score = 0;
            break;
        case 262144:
        case 4194304:
        case 8388608:
            inputClear = true;
            break;
        default:
            inputError = false;

            int digit;
            for (digit = 0; digit < 10; ++digit) {
                bit <<= 1;
                if (shifted == bit) {
                    inputText = new StringBuffer()
                            .append(inputText)
                            .append(digit)
                            .toString();

                    break;
                }
            }

            // The loop only runs out at 10 when no digit bit matched, so any other key sets
            // inputError and the caller undoes its inputLength increment.
            if (digit == 10) {
                inputError = true;
            }
        }
    }

    public void drawAnswerField(int mode) {
        switch (mode) {
        case 0:
            bannerSprite.drawText(graphics, inputText, 52, 73, 12, 8);
            break;
        case 1:
            // Blinks "?" placeholders for the digits still to be typed. The typed text shifts left
            // so that the last typed digit lines up with the placeholder.
            if (answerLength != 2 && (answerLength != 3 || inputLength != 2)) {
                if (answerLength == 3 && inputLength == 1) {
                    bannerSprite.drawText(graphics, inputText, 38, 73, 12, 8);
                    if (blinkOn) {
                        bannerSprite.drawText(graphics, "??", 52, 73, 12, 8);
                    }
                }
            } else {
                bannerSprite.drawText(graphics, inputText, 45, 73, 12, 8);
                if (blinkOn) {
                    bannerSprite.drawText(graphics, "?", 52, 73, 12, 8);
                }
            }
        }

    }

    public void handleIdle() {
        // When tickTimer reports the time is up, the game moves to the game-over state with a 4000
        // ms pause, whatever state it was in.
        if (!this.tickTimer()) {
            pauseTimer = 4000;
            gameState2 = 4;
        }
    }

    // Phase 0 updates, 1 paints, 2 sets up and 3 tears down the mini game
    private final void rhythmScreen(int phase, int depth, int[] params) {
        if (phase == 0) {
            boolean finished = this.updateLevel();
            // Updates only take effect while this screen is on top of the stack. A finished game
            // saves its score before popping.
            if (depth == stackTop) {
                if (finished) {
                    savedScore = score;
                    this.popScreen(true);
                }

                if (forceRedraw) {
                    forceRedraw = false;
                    // Opening screen 13 sets needsClear so the whole 128x160 screen is wiped on
                    // the next paint after returning.
                    if (enabledItems[selectedIndex] && soundEnabled2) {
                        needsClear = true;
                        this.pushScreen(13, params);
                        return;
                    }
                }
            }
        } else if (phase == 1) {
            if (needsClear) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 160);
            }

            // Every state except active play repaints over a freshly cleared screen on the
            // following frame.
            needsClear = gameState2 != 3;
            this.drawLabels(bannerSprite, gameState2 == 4 ? -1 : 1, gameState2 == 4 ? 0 : -1);
            switch (gameState2) {
            case 0:
                this.drawCenteredLabel(getString(rhythmIntroTextId), 3, 30, 122, 85);
                break;
            case 1:
                if (dialogueShown) {
                    hintShown = true;
                    this.drawCenteredLabel(getString(questionTextId), 3, 35, 122, 85);
                }
                break;
            case 2:
            default:
                break;
            case 3:
                this.drawRound();
                break;
            case 4:
                if (!dialogueShown) {
                    this.drawDialogBox(getString(dialogTextId), 9, 30, 113, 100);
                    textPanel.drawText(graphics, new StringBuffer().append("")
                            .append(wave).toString(), 58, 71, 12, 8);

                    graphics.setColor(16711680);
                    graphics.fillArc(64, 61, 12, 12, 0, 360);
                    graphics.setColor(255);
                    graphics.fillArc(79, 61, 12, 12, 0, 360);
                    textPanel.drawText(graphics, new StringBuffer().append("X  ")
                            .append(stockCounts[4]).toString(), 58, 91, 12, 8);

                    iconRenderer.paintFrame(graphics, 6, 69, 91, 0);
                    graphics.setColor(0);
                    graphics.drawLine(24, 96, 64, 96);
                    graphics.drawRect(24, 101, 40, 14);
                    textPanel.drawText(graphics,
                            new StringBuffer().append("").append(wave * stockCounts[4]).toString(),
                            56, 111, 12, 8);
                }
                break;
            case 5:
                this.drawRound();
                bigSprite.paintFrame(graphics, 0, 31, 62, 0);
                break;
            case 6:
                this.drawRound();
                bigSprite.paintFrame(graphics, 1, 31, 62, 0);
                break;
            case 7:
                if (!dialogueShown) {
                    // The result is computed only when dialogueShown is false. A positive value
                    // selects panel 2 and anything else selects panel 3.
                    bestScore = score = (short) (wave * stockCounts[4]);
                }

                if (bestScore > 0) {
                    this.drawPanel(2, textPanel);
                } else {
                    this.drawPanel(3, textPanel);
                }
            }
        } else if (phase == 2) {
            random2 = new Random(System.currentTimeMillis());
            score = 0;
            bestScore = -1;
            livesLeft = 3;
            animFrame = 0;
            flashFrame = 0;
            scoreTimer = 0;
            wave = 0;
            bonusTimer = 1000;
            stateTimer2 = 400L;
            this.createBuffer();
            background = new Sprite(11156);
            hitPending = false;
            labelDrawn = false;
            needsClear = true;
            difficulty4 = -1;
            // The font sprites are loaded once and shared; phase 3 only resets their format.
            if (Fonts.instances == null) {
                Fonts.load(102, textBank2);
            }

            Fonts.instances[Fonts.activeIndex].setFormat(1);
            Fonts.instances[Fonts.activeIndex].animation.posX = 80;
            Fonts.instances[Fonts.activeIndex].animation.posY = 75;
            Fonts.instances[Fonts.activeIndex].animation.setSequence(16);
            acquire(109);
            acquire(110);
            refresh();
            // When dialogueShown is set, the intro screen is skipped and play starts at difficulty
            // selection.
            gameState2 = dialogueShown ? (byte) 1 : 0;
            hintShown = false;
            deathShown = false;
        } else if (phase == 3) {
            random2 = null;
            imageCache = null;
            this.freeBuffer();
            background.release();
            background = null;
            itemTable2 = (byte[][]) null;
            Fonts.instances[Fonts.activeIndex].setFormat(0);
            release(109);
            release(110);
            refresh();
        }

    }

    public boolean updateLevel() {
        // The quit key is ignored on the game-over screen so it cannot skip past the results.
        // Before play starts (state below 3) it also clears active.
        if ((pressedKeys & ~releasedKeys & 0x4000) != 0
                && gameState2 != 4) {
            if (gameState2 < 3) {
                active = false;
            }

            return true;
        } else {
            switch (gameState2) {
            case 0:
                if ((pressedKeys & ~releasedKeys) != 0) {
                    gameState2 = 1;
                }
                break;
            case 1:
                difficulty4 = platformKeyIndex();
                if (difficulty4 != -1) {
                    gameState2 = 3;
                    firstVisible = 0;
                    timeLimit = 30000;
                    visibleCount = 1;
                    stateTimer = 200;
                    this.configureDifficulty();
                    this.loadLevelData();
                }
                break;
            case 2:
            default:
                break;
            case 3:
                handleIdle();
                this.scrollItems();
                if ((pressedKeys & ~releasedKeys) != 0 && visibleCount > 0) {
                    this.processHit();
                }
                break;
            case 4:
                if (!deathShown) {
                    playSound(25, true);
                    deathShown = true;
                }

                bonusTimer -= frameDelta;
                // && binds tighter than ||. Leaving the game-over screen needs the bonus timer to
                // have run out plus a press of one of the 0xc020 keys, unless dialogueShown skips
                // straight to results.
                if (bonusTimer <= 0
                        && (pressedKeys & ~releasedKeys & 0xc020) != 0
                        || dialogueShown) {

                    gameState2 = 7;
                }
                break;
            case 5:
                handleIdle();
                this.scrollItems();
                stateTimer = (short) (stateTimer - frameDelta);
                if (stateTimer <= 0) {
                    gameState2 = 3;
                    stateTimer = 200;
                    if (dialogueShown) {
                        // The bonus applies only when dialogueShown is set. For example,
                        // difficulty 2 adds (2 + 1) × 8 = 24.
                        score += (difficulty4 + 1) * 8;
                    }

                    ++wave;
                }
                break;
            case 6:
                handleIdle();
                this.scrollItems();
                stateTimer -= frameDelta;
                if (stateTimer <= 0) {
                    gameState2 = 3;
                    stateTimer = 200;
                    // Each miss costs a life once its 200 ms display ends. At zero lives the game
                    // switches to the game-over screen with a 4000 ms pause.
                    --livesLeft;
                    if (livesLeft == 0) {
                        pauseTimer = 4000;
                        gameState2 = 4;
                    }
                }
                break;
            case 7:
                pauseTimer -= frameDelta;
                if ((pressedKeys & ~releasedKeys & 0x4000) != 0
                        || (pressedKeys & ~releasedKeys & 0x8000) != 0) {

                    resetKeys();
                    itemTable2 = (byte[][]) null;
                    return true;
                }
            }

            return false;
        }
    }

    public void drawRound() {
        graphics.setColor(4812199);
        graphics.fillRect(9, 25, 108, 93);
        graphics.setColor(18568);
        graphics.fillRect(10, 26, 106, 89);
        graphics.setColor(12124160);
        graphics.fillRect(15, 36, 96, 16);
        graphics.setColor(15534848);
        graphics.fillRect(15, 52, 96, 6);
        graphics.setColor(3342848);
        graphics.fillRect(15, 58, 96, 24);
        graphics.setColor(5832960);
        graphics.fillRect(15, 82, 96, 14);
        graphics.setColor(11928832);
        graphics.fillRect(15, 96, 96, 1);
        graphics.setColor(8717056);
        graphics.fillRect(15, 97, 96, 3);
        graphics.setColor(4812199);
        graphics.drawRect(15, 35, 96, 65);
        bigSprite.paintFrame(graphics, 4, 5, 22, 0);
        graphics.setColor(5832960);
        graphics.fillArc(32, 63, 13, 12, 0, 360);
        graphics.setColor(15566592);
        graphics.drawArc(31, 62, 14, 13, 0, 360);
        drawTimeRemaining((short) 87, (short) 33, bannerSprite);
        if (dialogueShown) {
            drawCounter(85, 111, bannerSprite);
        }

        int end = firstVisible + visibleCount;
        short start = firstVisible;
        String redLabel = "5";
        // These labels name the keys that processHit accepts: bit 5 for red, and bit 6 or 8 for
        // blue depending on hardMode2.
        String blueLabel = hardMode2 ? "6" : "8";

        // Items live in a ring buffer; wrap around at the end of the table
        for (int i = start; i < end; ++i) {
            if (i == itemCount2) {
                i = 0;
                end = visibleCount - (itemCount2 - start);
            }

            // Items already hit (flag 1) are not drawn. Only the first unhit item's number is
            // printed, and labelDrawn is reset after the loop for the next frame.
            if (itemTable2[i][3] == 0) {
                String label;
                switch (itemTable2[i][1]) {
                case 0:
                    graphics.setColor(16711680);
                    label = redLabel;
                    break;
                case 1:
                    graphics.setColor(255);
                    label = blueLabel;
                    break;
                default:
                    graphics.setColor(16711680);
                    label = redLabel;
                }

                if (!labelDrawn) {
                    bannerSprite.drawText(graphics, label, 36, 73, 12, 4);
                    labelDrawn = true;
                }

                graphics.fillArc(15 + itemTable2[i][0], 63, 12, 12, 0, 360);
            }
        }

        labelDrawn = false;
        if (firstVisible == itemCount2) {
            firstVisible = 0;
        }

        background.paintFrame(graphics, 0, 65, 91, 0);
        if (hitPending) {
            Fonts.instances[Fonts.activeIndex].animation.frameIndex = 1;
            Fonts.instances[Fonts.activeIndex].animation.paint(graphics);
            Fonts.instances[Fonts.activeIndex].animation.setSequence(15 + flashFrame % 2);
            ++flashFrame;
            hitPending = false;
        } else {
            Fonts.instances[Fonts.activeIndex].animation.paint(graphics);
        }

        // The lives icons alternate between frames 2 and 3 every 400 ms.
        stateTimer2 -= (long) frameDelta;
        if (stateTimer2 <= 0L) {
            ++animFrame;
            stateTimer2 = 400L;
        }

        byte lifeOffset = 18;

        for (int life = 0; life < livesLeft; ++life) {
            bigSprite.paintFrame(graphics, 2 + animFrame % 2, 15 + lifeOffset, 100, 0);
            lifeOffset += 31;
        }

    }

    public void scrollItems() {
        short end = (short) (firstVisible + visibleCount);
        short start = firstVisible;
        // The spawn countdown shrinks by fallSpeed each frame. On expiry it restarts at
        // spawnInterval × (delay + 1) of the next item, for example 30 × (1 + 1) = 60, and one
        // more item becomes visible.
        spawnTimer -= fallSpeed;
        if (spawnTimer <= 0) {
            spawnTimer = (short) (spawnInterval * (itemTable2[end % itemCount2][2] + 1));
            ++visibleCount;
        }

        for (int i = start; i < end; ++i) {
            if (i == itemCount2) {
                i = 0;
                end = (short) (visibleCount - (itemCount2 - start));
            }

            // An item that reaches the left edge is rewound to x = 86 and dropped from the front
            // of the visible window.
            if (itemTable2[i][0] <= 0) {
                itemTable2[i][0] = 86;
                if (itemTable2[i][3] == 1) {
                    itemTable2[i][3] = 0;
                }

                --visibleCount;
                ++firstVisible;
            } else {
                itemTable2[i][0] -= fallSpeed;
            }
        }

    }

    public void loadLevelData() {
        int offset = 0;
        byte[] data = null;
        switch (difficulty4) {
        case 0:
            // Easy uses resource 110 and the other levels use 109. Both are acquired in phase 2
            // and released in phase 3.
            data = getBytes(110);
            break;
        case 1:
        case 2:
            data = getBytes(109);
        }

        // The level layout is one count byte followed by two bytes per item: its colour (0 red, 1
        // blue) and its spawn delay multiplier.
        itemCount2 = (short) (byte) readUnsignedByte(data, offset++);
        itemTable2 = new byte[itemCount2][];

        for (int i = 0; i < itemCount2; ++i) {
            itemTable2[i] = new byte[4];
            itemTable2[i][0] = 86;
            itemTable2[i][1] = (byte) readUnsignedByte(data, offset++);
            itemTable2[i][2] = (byte) readUnsignedByte(data, offset++);
            itemTable2[i][3] = 0;
        }

        spawnTimer = (short) (spawnInterval * (itemTable2[0][2] + 1));
    }

    public void processHit() {
        short end = (short) (firstVisible + visibleCount);
        short start = firstVisible;

        for (int i = start; i < end; ++i) {
            if (i == itemCount2) {
                i = 0;
                end = (short) (visibleCount - (itemCount2 - start));
            }

            // The hit window is x in 6..22. Only the first item inside it is judged, and a press
            // with no item in the window counts as a miss.
            if (itemTable2[i][0] <= 22 && itemTable2[i][0] >= 6) {
                if ((pressedKeys & ~releasedKeys & 0x20) != 0
                        && itemTable2[i][1] == 0) {
                    playSound(30, true);
                } else if ((pressedKeys & ~releasedKeys & (hardMode2 ? 64 : 256)) != 0
                        && itemTable2[i][1] == 1) {
                    playSound(33, true);
                } else {
                    playSound(22, true);
                    gameState2 = 6;
                    return;
                }

                // Marking the item as hit hides it until it scrolls off. scrollItems then clears
                // the flag so the slot can be reused.
                itemTable2[i][3] = 1;
                gameState2 = 5;
                hitPending = true;
                return;
            }
        }

        gameState2 = 6;
        playSound(22, true);
    }

    public void configureDifficulty() {
        switch (difficulty4) {
        case 0:
            spawnInterval = 30;
            fallSpeed = 2;
            break;
        case 1:
            spawnInterval = 20;
            fallSpeed = 3;
            break;
        case 2:
            spawnInterval = 12;
            fallSpeed = 4;
            break;
        // An unknown difficulty sets only fallSpeed and leaves spawnInterval at its previous
        // value.
        default:
            fallSpeed = 3;
        }

    }
    public static int textId3 = 3;
    public static int pausedTextId = 37;
    public static int textId65538 = 65538;
    public static int memoryIntroTextId = 393218;
    public static int memoryIntroAltTextId = 393219;
    public static int memoryLevelTextId = 393221;
    public static int memoryNextRoundTextId = 393222;
    public static int firstHintTextId = 393248;
    public static int secondHintTextId = 393249;
    public static int memoryWatchTextId = 393251;
    public static int memoryRepeatTextId = 393252;
    public static int timeSuffixTextId = 393253;
    public static int textId524303 = 524303;
    public static int textId524316 = 524316;
    public static int textId524419 = 524419;
    public static int textId524470 = 524470;
    public static int eventTextId = 524508;
    public static int textId589883 = 589883;
    public static int previousKeys;
    public static int keysDown;
    private static long lastFrameTime;
    public static boolean finished = false;
    private Graphics gfx;
    public static final boolean[] screenPausable = {false, false, false, false, false, false, true, false, false, true, false,
            true, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false, false, true, false, false, false};
    public static boolean pauseEnabled = false;
    public static final boolean[] secondaryScreenFlags = {true, false, true, false, false, false, true, false, false, false, false, true,
            true, false, false, false, false, false, false, true, true, true, true, false, false, false, false, false,
            false, true, false, false, false, false, false, true, false, false, false};
    public static long timerStart = 0L;
    public static final boolean[] tertiaryScreenFlags = {false, true, true, true, true, true, false, false, true, false, false, false,
            true, true, true, true, true, true, true, false, false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, true, false, false, true, true};
    public static String[] messagePrefixes;
    public static String[] actorNames;
    public static String[] sceneNames = new String[9];
    public static int[][][] animationTables;
    public static String[] textTable;
    private static byte[] savedState;
    public static byte[] pendingItems;
    public static long remainingTime;
    public static boolean altKeyLayout;
    private static String[] optionLabels;
    private static Image primaryImage;
    private static Image secondaryImage;
    private static boolean extendedGame;
    private static Sprite hudSprite;
    public static short[] messageTimes;
    public static short[] messageScores;
    public static byte energyLevel;
    private static boolean overlayActive;
    private static Sprite buttonSprite;
    public static int hintTimer;
    private static boolean sceneHidden;
    private static boolean hintVisible;
    public static boolean popupShowing;
    private static short volumeLevel;
    public static boolean gameInProgress;
    public static short lastScore;
    private static int itemCursor;
    private static short playerScore;
    private static short roundStartScore;
    public static Sprite feedbackSprite;
    private static boolean clearScreen;
    public static boolean levelPromptShown;
    public static boolean endSoundPlayed;
    private static int litPads;
    private static byte[] sequence;
    private static int sequenceLength;
    private static int sequencePos;
    private static int memoryState;
    private static long stateTimer;
    private static int flashDuration;
    private static int pointsPerRound;
    private static int level;
    private static int lives;
    private static Sprite padSprite;
    private static Sprite lifeSprite;
    public static boolean loaded;
    public static boolean introPending;
    public static boolean itemPending;
    public static boolean energyEventFired;
    public static boolean pauseTextHidden;
    private static boolean actorHighlighted = false;
    private static boolean eventPopup = false;
    private static String eventMessage;
    private static int alertTimer;
    private static boolean alertActive;
    private static boolean pauseSoundPending;
    private static boolean resetPending = false;
    public static boolean tutorialActive;
    private static int highlightedActor;
    private static boolean eventSoundPlayed;
    private static int selection;
    public static String timeText = " ";
    public static String scoreText = " ";
    public static byte[] messageData;
    private static Sprite digitFont;
    private static Sprite mainFont;
    private static int eventStep;
    private static byte eventArg;
    public static boolean pauseScreen;
    private static boolean energyEventBlocked;

    private final void memoryScreen(int i, int index, int[] forward) {
        if (i == 0) {
            boolean completed = updateMemoryGame();
            // Results apply only when this screen is on top of the stack. The score is copied to
            // savedScore before the pop discards the game.
            if (index == stackTop) {
                if (completed) {
                    savedScore = score;
                    popScreen(true);
                }
                if (forceRedraw) {
                    forceRedraw = false;
                    // selectedIndex must already hold a valid screen index when forceRedraw is
                    // raised, since its initial -1 would fail here. clearScreen forces a full
                    // redraw when the game shows again.
                    if (enabledItems[selectedIndex] && soundEnabled2) {
                        clearScreen = true;
                        pushScreen(13, forward);
                        return;
                    }
                }
            }
        } else if (i == 1) {
            // The clear uses the flag from the previous frame. The first keypad frame after a
            // panel state (1, 2, 8, 9, 10) is therefore still wiped before drawing.
            if (clearScreen) {
                gfx.setColor(0);
                gfx.fillRect(0, 0, 128, 160);
            }
            if (memoryState == 1 || memoryState == 2 || memoryState == 9 || memoryState == 10 || memoryState == 8) {
                clearScreen = true;
            } else {
                clearScreen = false;
            }
            drawLabels(textPanel, 1, -1);
            switch (memoryState) {
            case 1: {
                drawCenteredLabel(getString(altKeyLayout ? memoryIntroAltTextId : memoryIntroTextId), 3, 30, 122, 85);
                break;
            }
            case 2: {
                if (dialogueShown) {
                    levelPromptShown = true;
                    drawCenteredLabel(getString(memoryLevelTextId), 3, 35, 122, 85);
                }
                break;
            }
            case 3: case 4: {
                drawKeypad();
                textPanel.drawText(gfx, getString(memoryWatchTextId), 25, 31, 12, 4);
                break;
            }
            case 5: {
                drawKeypad();
                textPanel.drawText(gfx, getString(memoryRepeatTextId), 25, 31, 12, 4);
                break;
            }
            case 6: {
                drawKeypad();
                bigSprite.paintFrame(gfx, 0, 57, 63, 0);
                break;
            }
            case 7: {
                drawKeypad();
                bigSprite.paintFrame(gfx, 1, 57, 63, 0);
                break;
            }
            case 8: {
                drawCenteredLabel(getString(memoryNextRoundTextId), 4, 56, 121, 48);
                break;
            }
            case 9: {
                drawPanel(3, textPanel);
                break;
            }
            case 10: {
                drawPanel(2, textPanel);
                break;
            }
            default:
                break;
            }
        } else if (i == 2) {
            initSession();
            // The extended game skips the intro state and goes straight to the level choice.
            memoryState = (dialogueShown ? 2 : 1);
            padSprite = new Sprite();
            // Both sprites load the same resource and differ only in the frame painted.
            padSprite.setFormat(3408);
            lifeSprite = new Sprite();
            lifeSprite.setFormat(3408);
            clearScreen = true;
            endSoundPlayed = false;
            levelPromptShown = false;
        } else if (i == 3) {
            endSession();
            // The sequence is released on exit and rebuilt in state 2 of the next visit.
            sequence = null;
            padSprite = null;
            lifeSprite = null;
        }
    }

    private static void shuffleSequence() {
        byte last = -1;
        // sequence and random must both be non-null here. The array is refilled in place, so its
        // length never changes.
        for (int i = 0; i < sequence.length; i++) {
            // never repeat the same pad twice in a row
            do {
                // Values fall in 0..3, one per pad. Because last starts at -1, the first pick is
                // always kept.
                sequence[i] = (byte) ((random.nextInt() & 7) % 4);
            } while (sequence[i] == last);
            last = sequence[i];
        }
    }

    private final void drawKeypad() {
        gfx.setColor(16645605);
        gfx.fillRect(23, 21, 86, 100);

        gfx.setColor(13161727);
        // There are 15 ruled lines, 6 px apart, from y = 30 to y = 114.
        for (int i = 0, y = 0; i <= 14; i++, y += 6) {
            gfx.drawLine(26, 1 + 29 + y, 106, 1 + 29 + y);
        }

        // The labels follow altKeyLayout, the same switch that picks the key bits read in state 5.
        String topLeft = altKeyLayout ? "2" : "1";
        String topRight = altKeyLayout ? "9" : "3";
        String bottomLeft = altKeyLayout ? "4" : "7";
        String bottomRight = altKeyLayout ? "7" : "9";
        gfx.setColor(0);
        gfx.drawRect(30, 37, 25, 25);
        gfx.drawRect(75, 37, 25, 25);
        gfx.drawRect(30, 73, 25, 25);
        gfx.drawRect(75, 73, 25, 25);

        gfx.setColor((litPads & 1) != 0 ? 16711680 : 6356992);
        gfx.fillRect(31, 38, 24, 24);
        textPanel.drawText(gfx, topLeft, 42, 71, 12, 4);

        gfx.setColor((litPads & 2) != 0 ? 26367 : 10081);
        gfx.fillRect(76, 38, 24, 24);
        textPanel.drawText(gfx, topRight, 85, 71, 12, 4);

        gfx.setColor((litPads & 4) != 0 ? 16776960 : 6381824);
        gfx.fillRect(31, 74, 24, 24);
        textPanel.drawText(gfx, bottomLeft, 42, 107, 12, 4);

        gfx.setColor((litPads & 8) != 0 ? 65280 : 24832);
        gfx.fillRect(76, 74, 24, 24);
        textPanel.drawText(gfx, bottomRight, 85, 107, 12, 4);

        padSprite.paintFrame(gfx, 0, 35, 83, 0);

        // One icon is drawn per remaining life, so two lives show both and zero shows none.
        if (lives >= 2) {
            lifeSprite.paintFrame(gfx, 1, 93, 32, 0);
        }
        if (lives >= 1) {
            lifeSprite.paintFrame(gfx, 1, 101, 32, 0);
        }

        drawCounter(30, 118, textPanel);
    }

    /**
     * Pads 0..3 play sounds 30..33. Any other value is silent.
     */
    private final void flashPad(int i) {
        switch (i) {
        case 0:
            playSound(30, true);
            break;

        case 1:
            playSound(31, true);
            break;

        case 2:
            playSound(32, true);
            break;

        case 3:
            playSound(33, true);
            break;

        default:
            break;
        }
    }

    private boolean updateMemoryGame() {
        // keysDown & ~previousKeys: keys pressed since the last frame
        if ((keysDown & ~previousKeys & 0x4000) != 0) {
            if (memoryState < 3) {
                active = false;
            }
            return true;
        }
        // stateTimer can go below zero, so every state tests <= 0 rather than == 0.
        stateTimer -= (long) frameDelta;

        switch (memoryState) {
        case 1:
            if ((keysDown & ~previousKeys) != 0) {
                memoryState = 2;
            }
            break;
        case 2: {
            // A value of -1 means no level has been picked yet, so this state repeats. The normal
            // game starts at once with choice 0, which is level 1.
            byte choice = dialogueShown ? platformKeyIndex() : (byte) 0;
            if (choice != -1) {
                litPads = 0;
                // sequencePos starts at -1 because state 4 increments it before the first flash,
                // so playback begins at index 0.
                sequenceLength = 3;
                sequencePos = -1;
                score = 0;
                lives = 2;
                level = choice + 1;
                pointsPerRound = 25;
                // Level 3 starts with a faster flash: 200 ms instead of 300.
                flashDuration = (level == 3 ? 200 : 300);
                stateTimer = flashDuration;
                // The array length caps the round length: 6 in the normal game, 12 in the extended
                // one. sequenceLength grows from 3 until it passes this length.
                sequence = new byte[dialogueShown ? 12 : 6];
                shuffleSequence();
                memoryState = 4;
            }
            break;
        }
        // Playback alternates two states. State 3 keeps a pad lit for flashDuration, and state 4
        // darkens it for 2 * flashDuration before the next pad. At 300 ms that is 300 lit and 600
        // dark.
        case 3:
            if (stateTimer <= 0L) {
                stateTimer = flashDuration;
                memoryState = 4;
            }
            // sequencePos is in range here because state 4 enters state 3 only after checking
            // sequencePos < sequenceLength. litPads is still set on the frame the timer expires.
            litPads = 1 << sequence[sequencePos];
            break;
        case 4:
            if (stateTimer <= 0L) {
                stateTimer = 2 * flashDuration;
                sequencePos++;
                if (sequencePos >= sequenceLength) {
                    sequencePos = 0;
                    memoryState = 5;
                } else {
                    memoryState = 3;
                    flashPad(sequence[sequencePos]);
                }
            }
            litPads = 0;
            break;
        case 5: {
            litPads = 0;
            // litPads mirrors the held keys so drawKeypad lights them. Pads 0 to 3 map to bits 1,
            // 2, 4 and 8, the same bits drawKeypad tests for the top-left, top-right, bottom-left
            // and bottom-right squares.
            litPads |= (keysDown & (altKeyLayout ? 4 : 2)) != 0 ? 1 : 0;
            litPads |= (keysDown & (altKeyLayout ? 512 : 8)) != 0 ? 2 : 0;
            litPads |= (keysDown & (altKeyLayout ? 16 : 128)) != 0 ? 4 : 0;
            litPads |= (keysDown & (altKeyLayout ? 128 : 512)) != 0 ? 8 : 0;

            int pressed;
            // Only the first newly pressed pad in this order plays its sound. Scoring waits for
            // the release below, so a press never counts on its own.
            if ((keysDown & ~previousKeys & (altKeyLayout ? 4 : 2)) != 0) {
                pressed = 0;
            } else if ((keysDown & ~previousKeys & (altKeyLayout ? 512 : 8)) != 0) {
                pressed = 1;
            } else if ((keysDown & ~previousKeys & (altKeyLayout ? 16 : 128)) != 0) {
                pressed = 2;
            } else if ((keysDown & ~previousKeys & (altKeyLayout ? 128 : 512)) != 0) {
                pressed = 3;
            } else {
                pressed = -1;
            }
            if (pressed != -1) {
                flashPad(pressed);
            }

            // a pad counts once its key is released
            int released;
            // (keysDown | ~previousKeys) has a pad's bit clear only when the key was held last
            // frame and is up now, so this detects a release edge. Only the first released pad in
            // this order counts in a frame.
            if (((keysDown | ~previousKeys) & (altKeyLayout ? 4 : 2)) == 0) {
                released = 0;
            } else if (((keysDown | ~previousKeys) & (altKeyLayout ? 512 : 8)) == 0) {
                released = 1;
            } else if (((keysDown | ~previousKeys) & (altKeyLayout ? 16 : 128)) == 0) {
                released = 2;
            } else if (((keysDown | ~previousKeys) & (altKeyLayout ? 128 : 512)) == 0) {
                released = 3;
            } else {
                released = -1;
            }
            if (released != -1) {
                // A correct release advances the position. Finishing the whole sequence adds
                // pointsPerRound (25), replays from the start and makes the next round one pad
                // longer. With a length-6 array, lengths run 3..6, and finishing 6 makes it 7,
                // which raises the level.
                if (released == sequence[sequencePos]) {
                    sequencePos++;
                    if (sequencePos >= sequenceLength) {
                        playSound(23, true);
                        score += pointsPerRound;
                        sequencePos = -1;
                        sequenceLength++;
                        if (sequenceLength > sequence.length) {
                            level++;
                            playSound(26, true);
                            if (level == 2) {
                                // The flash shrinks only on reaching level 2, by integer math: 300
                                // becomes 200 and 200 becomes 133.
                                flashDuration = flashDuration * 2 / 3;
                            }
                            // The normal game gets one more round: level 2 restarts at length 3
                            // with a fresh sequence behind the next-round screen. Reaching level
                            // 3, or any level-up in the extended game, ends in state 10. The break
                            // skips the state-6 assignment below.
                            if (level <= 2 && !dialogueShown) {
                                sequenceLength = 3;
                                stateTimer = 3000L;
                                shuffleSequence();
                                memoryState = 8;
                                break;
                            }
                            stateTimer = 3000L;
                            memoryState = 10;
                            break;
                        }
                        stateTimer = 1000L;
                        memoryState = 6;
                    }
                    break;
                }
                // A wrong pad costs a life and replays the same sequence from its first pad. The
                // sequence is not reshuffled and its length stays the same.
                playSound(22, true);
                lives--;
                sequencePos = -1;
                stateTimer = 1000L;
                memoryState = 7;
            }
            break;
        }
        case 6:
            if (stateTimer <= 0L) {
                memoryState = 4;
            }
            break;
        case 7:
            if (stateTimer <= 0L) {
                // lives starts at 2, so the second mistake ends the game. Any score leads to state
                // 10, a zero score to state 9.
                if (lives == 0) {
                    if (score > 0) {
                        stateTimer = 3000L;
                        memoryState = 10;
                        break;
                    }
                    stateTimer = 3000L;
                    memoryState = 9;
                    break;
                }
                memoryState = 4;
            }
            break;
        case 8:
            // roundStartScore records the score as the next round begins, before playback restarts
            // in state 4.
            if ((keysDown & ~previousKeys & 0x208020) != 0) {
                roundStartScore = score;
                stateTimer = flashDuration;
                memoryState = 4;
            }
            break;
        case 9:
        case 10:
            if (!endSoundPlayed) {
                playSound(25, true);
                endSoundPlayed = true;
            }
            // States 9 and 10 wait for a new press of 0x4000 or 0x8000. The end sound plays once
            // per entry because phase 2 resets endSoundPlayed.
            if ((keysDown & ~previousKeys & 0x4000) == 0 && (keysDown & ~previousKeys & 0x8000) == 0) {
                break;
            }
            return true;
        default:
            break;
        }

        return false;
    }

    private final void sceneScreen(int type, int index, int[] forward) {
        if (type == 0) {
            remainingTime -= (long) frameDelta;

            // The same phase runs first for the entry one slot lower in screenStack, so this
            // screen's logic and drawing come after it.
            dispatchOp(index - 1, stateStack2[index - 1], 0, forward);

            if (loaded) {
                updateTurn();
            }

            Sprite.tickAll();

            // Only the first matching branch runs per frame, in priority order: loading, intro,
            // tutorial, pending item, event popup, pending alert, new alert, then the 0x4400 keys.
            if (index == stackTop) {
                if (!loaded) {
                    pushScreen(10, forward);
                } else if (introPending && !tutorialActive) {
                    introPending = false;
                    pushScreen(37, forward);
                } else if (tutorialActive && loaded) {
                    messageData = new byte[] { 2, 1, 0 };
                    Fonts.instances[Fonts.activeIndex].setState(3);
                } else if (itemPending) {
                    byte itemId = pendingItems[itemCursor];
                    byte actorIndex = 0;
                    // If no object's activity id (the first byte of its record) matches the item,
                    // the message targets object slot 0.
                    for (byte slot = 0; slot < actors2.length; slot++) {
                        if (actors2[slot].auxData != null && actors2[slot].auxData[0] == itemId) {
                            actorIndex = slot;
                            break;
                        }
                    }
                    messageData = new byte[] { pendingItems[itemCursor], 1, actorIndex };
                    Fonts.instances[Fonts.activeIndex].setState(3);
                } else if (hideHud) {
                    blockTimer -= frameDelta;

                    setActive(true);
                    Fonts.eventActive = true;
                    overlayActive = true;

                    if (!eventSoundPlayed) {
                        playSound(7, false);
                        eventSoundPlayed = true;
                    }

                    // The popup closes only once blockTimer has run out and a key is newly
                    // pressed, so it cannot be dismissed at once.
                    if ((keysDown & ~previousKeys) != 0 && blockTimer <= 0) {
                        hideHud = false;
                        banner = false;
                        eventSoundPlayed = false;
                        setActive(false);
                        Fonts.eventActive = false;
                        overlayActive = false;
                    }
                } else if (alertActive) {
                    alertTimer -= frameDelta;
                    // The alert fires after 5000 ms or on a 0x4000 press, but not while the scene
                    // is hidden. Screen 17 is pushed last and ends on top.
                    if ((alertTimer <= 0 || (keysDown & ~previousKeys & 0x4000) != 0) && !sceneHidden) {
                        pushScreen(13, forward);
                        pushScreen(14, new int[] { 0 });
                        pushScreen(17, forward);
                        alertActive = false;
                    }
                } else if (countPendingSchedules() != 0 && !alertActive) {
                    alertTimer = 5000;
                    alertActive = true;
                } else if ((keysDown & ~previousKeys & 0x4400) != 0) {
                    if (hintVisible) {
                        if (hintTimer <= 0) {
                            banner = false;
                            hintVisible = false;
                            overlayActive = false;
                            setActive(false);
                            // Fonts.eventActive is cleared only when getMinuteOfDay() is below 360
                            // or at least 720, the same test used when the hint closes in drawing.
                            if (currentMinutesOfDay() < 360 || currentMinutesOfDay() >= 720) {
                                Fonts.eventActive = false;
                            }
                        }
                    } else {
                        pushScreen(13, forward);
                    }
                }

                if ((keysDown & ~previousKeys & 0x800) != 0) {
                    messageData = new byte[] { 28, 1, 0 };
                    Fonts.instances[Fonts.activeIndex].setState(3);
                }

                // Pausing takes two frames. The first plays sound 0, and the next pushes screen
                // 29. Phase 2 re-arms pauseSoundPending.
                if (finished2 && !itemPending) {
                    if (pauseSoundPending) {
                        playSound(0, true);
                        pauseSoundPending = false;
                    } else {
                        pushScreen(29, forward);
                    }
                }

                // energyEventFired keeps this from firing again on every frame while energy stays
                // at or below zero.
                if (dayCount <= 0 && !energyEventFired && !energyEventBlocked) {
                    energyEventFired = true;
                    eventStep = 0;
                    addSchedule(eventTextId, eventArg, eventTextId - 1, -1, null);
                    pushEvent(48, baseMillis, new short[] { -2, -1, (short) (entryTotal - 1) });
                }

                // The reset is handled last and returns, because resetStack replaces the stack
                // this method is working on.
                if (exitRequested) {
                    exitRequested = false;
                    resetStack(1, true, forward);
                    return;
                }
            }
        } else if (type == 1) {
            // While paused without an overlay, only the black screen and pause text are drawn.
            // Everything else returns early.
            if (finished2 && !overlayActive) {
                gfx.setColor(-16777216);
                gfx.fillRect(0, 0, 128, 160);
                if (!pauseTextHidden) {
                    textPanel.drawText(gfx, getString(pausedTextId), 64, 80, 0, 1);
                }
                return;
            }
            dispatchOp(index - 1, stateStack2[index - 1], 1, forward);

            if (!sceneHidden) {
                Sprite.paintAll(gfx, 0);

                if (Fonts.instances[Fonts.activeIndex].bonusScene || Fonts.instances[Fonts.activeIndex].bonusTable || Fonts.instances[Fonts.activeIndex].levelData2) {
                    if (!Fonts.instances[Fonts.activeIndex].isLocked() && Fonts.instances[Fonts.activeIndex].highlightSprite != null) {
                        // + binds tighter than <<, so this is ((actors2.length + 1) << 6) + 65,
                        // above every object. With 3 objects it is 321.
                        Fonts.instances[Fonts.activeIndex].highlightSprite.priority = (actors2.length + 1 << 6) + 64 + 1;

                        Fonts.instances[Fonts.activeIndex].highlightSprite.tick();

                        Fonts.instances[Fonts.activeIndex].highlightSprite.paint(gfx);
                    }
                }
                // The hint is not drawn over the event popup or when screen 12 is on top.
                if (hintVisible && !hideHud && stateStack2[stackTop] != 12) {
                    banner = true;

                    textPanel.drawText(gfx, buttonLabels[0], 126, 158, 0, 24);
                    if (Fonts.instances[Fonts.activeIndex].bonusScene) {
                        drawHint(0, hintTexts[0], 1, getString(firstHintTextId));
                    } else if (Fonts.instances[Fonts.activeIndex].bonusTable) {
                        drawHint(1, hintTexts[1], 2, getString(secondHintTextId));
                    }

                    hintTimer -= frameDelta;

                    if ((keysDown & ~previousKeys) != 0 && hintTimer <= 0) {
                        hintVisible = false;
                        overlayActive = false;
                        setActive(false);

                        if (currentMinutesOfDay() < 360 || currentMinutesOfDay() >= 720) {
                            Fonts.eventActive = false;
                        }
                    }
                }
            }
            if (hudSprite != null && buttonSprite != null) {
                drawButtons(textPanel);
            }

            if (index == stackTop) {
                if (hideHud && !tutorialActive && !sceneHidden && message != null) {
                    int lineCount = textPanel.drawTextWrapped(gfx, message, 64, 60, 116, 80, 9, 65553);

                    // The first call's line count sizes the box, which then covers that text, so
                    // the text is drawn again 3 px lower on top. Each two lines beyond three lift
                    // the box by 10 px. For 5 lines it rises 10 px and is 55 px high.
                    fillRoundBox(3, 60 - (lineCount > 3 ? (lineCount - 3) / 2 * 10 : 0), 122, 10 + lineCount * 10 - 5, 18568, 6724044);

                    textPanel.drawTextWrapped(gfx, message, 64, 63 - (lineCount > 3 ? (lineCount - 3) / 2 * 10 : 0), 116, 80, 9, 17);

                    textPanel.drawText(gfx, buttonLabels[0], 126, 158, 0, 24);
                } else if (!hintVisible && messageData != null && !tutorialActive && !sceneHidden && !hintVisible) {
                    drawMessage(gfx, 0);
                }

                if (messageData != null && !hideHud && !hintVisible) {
                    pointerSprite.tick();

                    pointerSprite.paint(gfx);
                }
            }
        } else if (type == 2) {
            int mode = 1;
            Decompressor current = instance;
            loaded = false;
            introPending = false;
            tutorialActive = false;
            if (pointerSprite != null) {
                pointerSprite.setSequence(1);
            }
            volumeLevel = 100;
            pauseTextHidden = false;
            pauseSoundPending = true;
            hideHud = false;
            banner = false;
            setActive(false);
            Fonts.eventActive = false;
            overlayActive = false;
            selection = -1;
        } else if (type == 3) {
            releaseTiles();

            introPending = false;
            alertActive = false;
            selection = -1;
        }
    }

    /**
     * message holds [kind, target, index]. Target 0 points at a scene background, and any other
     * value points at an actor.
     */
    private final void drawMessage(Graphics g, int index) {
        byte actIndex = messageData[2];
        String msgText = "";

        if (messageData[1] == 0) {
            Fonts scene = Fonts.instances[actIndex];

            switch (messageData[0]) {
            case 0:
                msgText = menuLabels[messageData[2]];
                break;
            default:
                break;
            }
            pointerSprite.posX = scene.posX + 0;

            pointerSprite.posY = scene.posY - 30;
        } else {
            // An actor index past the array falls back to actor 0. Target 1 is one of the place's
            // objects (actors2), as prepareTileAction and handleActivity read the message.
            if (actIndex >= actors2.length) {
                actIndex = 0;
            }
            Sprite actor = actors2[actIndex];

            switch (messageData[0]) {
            case 1:
                msgText = itemNames2[messageData[3]];
                break;
            default:
                break;
            }

            // The pointer's offset is the pair of bytes after the object's type in its stage record.
            pointerSprite.posX = actor.posX + actor.scratch;
            pointerSprite.posY = actor.posY + actor.mapIndex;
        }
        pointerSprite.tick();

        pointerSprite.paint(g);
        // When the prefix and name are wider than 123 px, "|" joins them instead of a space.
        if (msgText.length() > 0) {
            int sw = bannerSprite.textWidth(labelNames[messageData[0]] + " " + msgText);
            msgText = (sw > 123 ? "|" : " ") + msgText;
        }
        fillRoundBox(0, 0, 127, 27, 18568, 6724044);

        Sprite.countSegments(labelNames[messageData[0]] + msgText);
        textPanel.drawText(gfx, labelNames[messageData[0]] + msgText, 64, 12, 0, 17);

        // A highlight left by an earlier kind-1 message is undone as soon as another kind is
        // shown.
        if (messageData[0] != 1 && actorHighlighted) {
            actors2[highlightedActor].setSequence(0);
            Fonts.instances[Fonts.activeIndex].setMode(0);
            actorHighlighted = false;
        }
        if (messageData[0] == 1) {
            if (actors2[messageData[2]].sequenceIndex == 0) {
                if (!actorHighlighted) {
                    actorHighlighted = true;
                    actors2[actIndex].setSequence(1);
                } else {
                    actors2[actIndex].setSequence(1);
                }
                highlightedActor = actIndex;
            }
        } else {
            drawTimeAndScore(messageTimes[messageData[0]], messageScores[messageData[0]]);
        }
    }

    public void drawTimeAndScore(short time, short score) {
        // time is in minutes and prints as hours and minutes with two-digit padding: 125 gives
        // "02h05". A zero time prints nothing.
        int hr = time / 60;
        int min = time % 60;
        if ((hr != 0) || (min != 0)) {
            timeText = hr < 10 && min < 10 ? ("0" + hr + "h0" + min) : (hr < 10 ? "0" + hr + "h" + min : (min < 10 ? hr + "h0" + min : hr + "h" + min));
            // Field 11 matches Calendar.HOUR_OF_DAY. Kind 2 hides the time before noon.
            timeText = (messageData[0] == 2) && (getCalendarField(0L, 11) < 12) ? "" : timeText;
            int textHorizontalAlignment = 12;
            int textInitialAlignmentFlags = 4;

            // Kind 0 appends the suffix text and centers at x 64. A zero score also centers.
            // Otherwise the text starts at x 12, beside the score.
            if (messageData[0] == 0) {
                timeText = timeText + " " + getString(timeSuffixTextId);
                textHorizontalAlignment = 64;
                textInitialAlignmentFlags = 1;
            } else if (score == 0) {
                textHorizontalAlignment = 64;
                textInitialAlignmentFlags = 1;
            }
            gfx.setColor(16777215);
            textPanel.drawText(gfx, timeText, textHorizontalAlignment, 23, 0, textInitialAlignmentFlags | 0x10);
        }
        if (score != 0) {
            if (score > 0) {
                scoreText = "???";
            } else {
                // A negative score shows its magnitude padded to three digits: -7 gives "007" and
                // -42 gives "042".
                scoreText = Math.abs(score) < 10 ? "00" + Math.abs(score) : (Math.abs(score) < 100 ? "0" + Math.abs(score) : "" + Math.abs(score));
            }

            hudSprite.paintFrame(gfx, 7, 111, 26, 0);
            gfx.setColor(16777215);
            textPanel.drawText(gfx, scoreText, 111, 23, 0, 24);
        }
    }
    public static int STR_3 = 3;
    public static int STR_SAVE_CHOICE_1 = 27;
    public static int STR_SAVE_CHOICE_2 = 28;
    public static int STR_SAVE_CHOICE_3 = 29;
    public static int STR_SAVING = 30;
    public static int STR_SAVE_FAILED = 31;
    public static int STR_DAY_PREFIX = 32;
    public static int STR_DAY_SUFFIX = 33;
    public static int STR_LOADING = 34;
    public static int STR_38 = 38;
    public static int STR_NAME_TITLE = 40;
    public static int STR_G1_05 = 65541;
    public static int RES_TEXT_PACK = 2;
    public static int STR_G6_01 = 393217;
    public static int STR_STATS_TITLE = 393235;
    public static int STR_G8_26 = 524326;
    public static int STR_G8_83 = 524419;
    public static int STR_G9_27 = 589863;
    public static int STR_G9_30 = 589872;
    public static int STR_G9_3A = 589882;
    public static int STR_G9_3C = 589884;
    public static int STR_G9_3F = 589887;
    public static int STR_G9_4A = 589898;
    public static int STR_G9_61 = 589921;
    public static int STR_G9_7F = 589951;
    public static int STR_G9_8C = 589964;

    public static short[] stageIds = new short[] {111, 112, 113, 114, 115, 116, 117};
    private static boolean dragging;
    private static boolean blinkVisible;

    public static boolean resetStats;
    public static boolean freshGame;
    public static boolean gameReady;

    public static boolean exitPending;
    public static boolean backRequested;

    private static boolean busy = false;

    private static int blockTimer;

    public static int selectedStage;
    public static int stepTimer;
    private static boolean cancelFlag;
    private static String[] menuItems2;
    public static boolean backFlag;

    private static Sprite boardSprite;
    private static Sprite panelSprite;

    private static String[] nodeNames;
    private static byte hoverNode;

    private static int travelMinutes;

    private static boolean moveFlag;
    private static int initStep;

    private static String nameText;
    private static String nameTitle;
    public static int clipY2;
    public static int clipW;
    public static int clipH2;

    public static Fonts[] actors;

    public static byte[][] occupancyMap;

    public static int baseX;
    public static int baseY;

    public static byte[] stageBytes;
    public static int readPos;

    public static boolean loadNeeded;

    public static boolean needsRedraw2;

    public static int dialogueIndex;

    public static int slotMask;

    private static boolean redrawPending;
    private static Image[] images = new Image[3];

    private static byte[] doneFlags = new byte[42];

    public static int pendingCount = 0;

    public static boolean finished2;

    /**
     * -1 means there is no message to show.
     */
    private static void displayMessage(int messageId) {
        if (messageId == -1) {
            return;
        }
        hideHud = true;
        banner = true;
        blockTimer = 2000;

        message = formatMessage(stringAt(messageId), 0, null, 0);

        canvasActive = true;
    }

    public void drawResultDialog(int iconIndex, String label, int amount, String caption) {
        fillRoundBox(7, 60, 114, 36, 18568, 6724044);
        bannerSprite.drawTextWrapped(graphics, caption, 64, 60, 110, 50, 12, 17);
        // Icon frames start at 2, as in the stats list.
        iconRenderer.paintFrame(graphics, iconIndex + 2, 27, 87, 0);
        textPanel.drawText(graphics, new StringBuffer().append(label).append(" : - ").append(amount).toString(), 42, 85, 12, 4);
    }

    // Returns the neighbouring map node for a newly pressed direction key, or the given node otherwise.
    public byte translateByte(byte code) {
        byte result = code;
        // Masking with ~heldKeys keeps only keys that went down this frame, so holding a direction
        // moves one node, not one node per frame. The masks are tested in order, so when two
        // groups are newly pressed together the earlier test wins.
        if ((pressedKeys & ~heldKeys) != 0) {
            if ((pressedKeys & ~heldKeys & 0x40092) != 0) {
                // Columns 2 to 5 of a mapRows entry hold neighbour node indexes; columns 0 and 1
                // are the node's x and y, as used when the map is painted.
                result = mapRows[code][2];
            } else if ((pressedKeys & ~heldKeys & 0x2000e) != 0) {
                result = mapRows[code][3];
            } else if ((pressedKeys & ~heldKeys & 0x80248) != 0) {
                result = mapRows[code][4];
            } else if ((pressedKeys & ~heldKeys & 0x100380) != 0) {
                result = mapRows[code][5];
            }
        }
        return result;
    }

    private final void saveScreen(int kind, int index, int[] args) {
        if (kind == 0) {
            if (index == stackTop) {

                // The timer only runs while this screen is on top.
                stepTimer -= frameDelta;
                switch (subState) {
                    case 0:
                        if (needsRedraw) {
                            dispatchOp(index - 1, stateStack2[index - 1], 0, args);
                        }

                        // -1 and choice 2 leave without saving. Choices 0 and 1 both go on to the
                        // save step, and menuIndex tells them apart once it is done.
                        switch (pollSelection(3)) {
                            case -1:
                            case 2:
                                popScreen(true);
                                break;
                            case 0:
                            case 1:
                                subState++;
                                break;
                        }
                        break;
                    case 1:
                        needsRedraw = true;

                        // Here the screen beneath receives the update only when it is not screen
                        // 13. State 0 passes it on whenever a redraw is pending.
                        if (stateStack2[stackTop - 1] != 13) {
                            dispatchOp(index - 1, stateStack2[index - 1], 0, args);
                        }

                        try {
                            saveGame(selectedStage);
                            RecordStore.listRecordStores();
                            playSound(0x0018, true);

                            subState++;
                        } catch (Exception e) {
                            System.out.println("recordstore save 1 exception");

                            // Any exception from saving lands here. State 3 paints the failure
                            // text instead of the saving box.
                            subState = 3;
                        }
                        // This is set on both paths, so the success and failure messages each stay
                        // up for 2500 units of frameDelta before case 2/3 acts.
                        stepTimer = 2500;
                        break;
                    case 2:
                    case 3:
                        if (stepTimer <= 0) {
                            if (menuIndex == 1) {
                                cancelFlag = true;
                                // cancelFlag stops the paint side of states 1 and 2 from drawing
                                // the saving box again once the next screen is pushed.
                                pushScreen(34, args);
                            } else {
                                popScreen(true);
                            }
                        }
                        break;
                }
            }
        } else if (kind == 4) {
            // The screen closes when backFlag is set, or once the save has finished or failed.
            if (backFlag || subState == 3 || subState == 2) {

                popScreen(true);
            }

        } else if (kind == 1) {
            switch (subState) {
                case 0:
                    if (needsRedraw) {
                        dispatchOp(index - 1, stateStack2[index - 1], 1, args);
                        // A negative dayCount is shown as the prefix followed by its magnitude, so
                        // -3 shows the prefix and " 3". Zero and positive values show the number
                        // followed by the suffix.
                        drawDialog(dayCount < 0
                                ? new StringBuffer().append(getString(STR_DAY_PREFIX)).append(" ").append(-dayCount).toString()
                                : new StringBuffer().append(dayCount).append(getString(STR_DAY_SUFFIX)).toString(),
                                menuItems2, menuIndex, -1, -1, -1, 0, false);

                        needsRedraw = false;
                        drawnCursor = menuIndex;
                        lastSelected = menuIndex;
                    } else if (menuIndex != drawnCursor) {
                        drawListAt(menuItems2, menuIndex);
                        drawnCursor = menuIndex;
                    }
                    break;
                case 1:
                case 2:
                    if (!cancelFlag && needsRedraw) {
                        if (stateStack2[stackTop - 1] != 13) {
                            dispatchOp(index - 1, stateStack2[index - 1], 1, args);
                        }
                        forceRedraw = false;
                        fillRoundBox(8, 64, 112, 33, 18568, 6724044);
                        bannerSprite.drawText(graphics, getString(STR_SAVING), 64, 76, 12, 1);
                        needsRedraw = false;
                        drawnCursor = menuIndex;
                        lastSelected = menuIndex;
                        break;
                    }
                    break;
                case 3:
                    if (needsRedraw) {
                        if (stateStack2[stackTop - 1] != 13) {
                            dispatchOp(index - 1, stateStack2[index - 1], 1, args);
                        }
                        drawCenteredLabel(getString(STR_SAVE_FAILED), 64, 112, 48);

                        needsRedraw = false;
                        drawnCursor = menuIndex;
                        lastSelected = menuIndex;
                        break;
                    }
                    break;
            }
        } else if (kind == 2) {
            soundEnabled2 = false;

            menuItems2 = new String[]{getString(STR_SAVE_CHOICE_1), getString(STR_SAVE_CHOICE_2), getString(STR_SAVE_CHOICE_3)};

            selectedStage = args[0];
            // The starting state comes from the caller, so args[1] = 1 goes straight to the save
            // step and skips the menu. args must hold at least two values.
            subState = args[1];
            menuIndex = 0;
            cancelFlag = false;
            backFlag = false;
            needsRedraw = true;
            drawnCursor = menuIndex;

            refreshAudio();
        } else if (kind == 3) {
            soundEnabled2 = true;
        }
    }

    private final void mapScreen(int kind, int index, int[] args) {
        if (kind == 0) {
            if (index == stackTop) {
                hoverNode = translateByte(hoverNode);
                if ((pressedKeys & ~heldKeys & 0x4400) != 0) {
                    pushScreen(13, args);
                } else if ((pressedKeys & ~heldKeys & 0x208020) != 0) {
                    // Confirming the node already occupied closes the map without moving or
                    // advancing the clock.
                    if (hoverNode == currentEvent) {
                        closeScreen();
                    } else {
                        // travelMinutes is the value worked out by the last full paint, so it
                        // belongs to the node that was drawn then.
                        setDate(0, 0, travelMinutes);
                        actionCode = hoverNode;
                        closeScreen();
                        replaceScreen(9, true, args);
                    }
                }
            }
        } else if (kind == 4) {
            moveFlag = true;
        } else if (kind == 1) {
            if (index == stackTop) {
                // With the node unchanged, only the 15x15 box around the cursor is repainted to
                // animate it, and the clip is then widened back to the whole 128x160 screen.
                if (hoverNode == lastNode && !needsRedraw) {
                    graphics.setClip(cursorSprite.posX - 6, cursorSprite.posY - 6, 15, 15);
                    boardSprite.tick();
                    boardSprite.paint(graphics);
                    graphics.setClip(0, 0, 128, 160);
                } else {
                    playSound(0x0022, true);
                    lastNode = hoverNode;
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 160);
                    boardSprite.tick();
                    boardSprite.paint(graphics);

                    cursorSprite.setPosition(mapRows[hoverNode][0] - 2, mapRows[hoverNode][1] + 12);
                    cursorSprite.tick();
                    cursorSprite.paint(graphics);

                    int dx = mapRows[hoverNode][0] - mapRows[currentEvent][0];
                    int dy = mapRows[hoverNode][1] - mapRows[currentEvent][1];
                    // Travel time is the Manhattan distance in pixels divided by 4, rounded down:
                    // dx = 10 and dy = -7 give (10 + 7) / 4 = 4.
                    travelMinutes = (Math.abs(dx) + Math.abs(dy)) / 4;

                    String text = new StringBuffer().append(", ").append(travelMinutes).append("min").toString();

                    panelSprite.paintFrame(graphics, 103, 3, 14, 4);
                    panelSprite.paintFrame(graphics, 104, 118, 14, 8);

                    bannerSprite.drawText(graphics, new StringBuffer().append(nodeNames[hoverNode]).append(text).toString(), 64, 11, 10, 1);
                    drawButtons(bannerSprite);
                    needsRedraw = false;
                }
                if (moveFlag) {
                    moveFlag = false;
                }
                cursorSprite.paint(graphics);
                cursorSprite.tick();
            }
        } else if (kind == 2) {
            soundEnabled2 = false;
            boardSprite = new Sprite(652);
            boardSprite.setSequence(0);
            boardSprite.setPosition(64, 80);

            cursorSprite = new Sprite(652);
            cursorSprite.setSequence(1);

            panelSprite = new Sprite(968);

            // Node 1 is handled as node 0 here, and currentEvent itself is changed, not just the
            // cursor start.
            if (currentEvent == 1) {
                currentEvent = 0;
            }
            // -1 never equals a node index, so the first paint always takes the full-redraw path.
            lastNode = -1;

            hoverNode = (byte) currentEvent;
            nodeNames = new String[7];
            for (byte b = 0; b < 7; b++) {
                nodeNames[b] = itemNames2[b];
            }

            moveFlag = false;

            refreshAudio();
        } else if (kind == 3) {
            // Each sprite is released and its reference dropped before the collection request, so
            // its memory can be reclaimed.
            boardSprite.release();
            boardSprite = null;
            System.gc();

            cursorSprite.release();
            cursorSprite = null;
            System.gc();

            panelSprite.release();
            panelSprite = null;
            System.gc();

            forceRedraw = false;

            soundEnabled2 = true;
        }
    }

    public void closeScreen() {
        exitPending = false;
        popScreen(true);
    }

    private final void loadScreen(int kind, int index, int[] args) {
        if (kind == 0) {
            // One step runs per update call, so the loading text can be painted between steps.
            switch (initStep) {
                case 0:
                    entryTotal = 0;
                    pendingCount = 0;

                    bonusActive = false;
                    counter = 0;
                    for (int j = 0; j < 42; j++) {
                        doneFlags[j] = 0;
                    }
                    flagTable = new byte[9][38];
                    initStep++;
                    break;
                case 1:
                    // -1 starts a new game; any other value is the slot to load.
                    if (dialogueIndex == -1) {
                        loadStrings();
                        initCalendarDefaults();
                        initSlots();
                        resetGame();
                        clearFlags();
                        actionCode = 0;
                        freshGame = true;
                        gameReady = true;
                    } else {
                        try {
                            loadGame(dialogueIndex);
                            initSlots();
                        } catch (Exception e) {
                            System.out.println(new StringBuffer().append("small shitty problem ").append(e).toString());
                            // initStep is not advanced, so this step, including the load, is tried
                            // again on the next call.
                            return;
                        }
                    }
                    initStep++;
                    break;
                case 2:
                    blinkVisible = true;
                    dragging = false;

                    Fonts.switchTo(102, RES_TEXT_PACK);

                    initStep++;
                    break;
                case 3:
                    // This runs one step after Fonts.switchTo, so the links use the entries that
                    // call set up.
                    if (Fonts.mode == 1) {
                        Fonts.instances[1].linkTo(Fonts.instances[6]);
                        Fonts.instances[4].linkTo(Fonts.instances[8]);
                        Fonts.instances[3].linkTo(Fonts.instances[7]);
                        Fonts.instances[2].linkTo(Fonts.instances[5]);
                    }
                    // The saved state is applied last, after the fonts and their links exist.
                    if (dialogueIndex != -1) {
                        applySavedGame();
                    }
                    initStep++;
                    break;
                case 4:
                    // initStep is not advanced, so this step repeats on every call until the
                    // screen is replaced.
                    replaceScreen(6, true, args);
                    break;
            }
        } else if (kind == 1) {
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 160);
            bannerSprite.drawText(graphics, getString(STR_LOADING), 64, 80, 0, 1);
        } else if (kind == 2) {
            // Entering always restarts the sequence from step 0.
            initStep = 0;
        }
    }

    private final void quitScreen(int kind, int index, int[] args) {
        if (kind == 2) {
            exitRequested3 = true;
            try {
                Midlet.instance.destroyApp(true);
            } catch (Exception e) {
            }
        }
    }

    private final void statusScreen(int kind, int index, int[] args) {
        if (kind == 0) {
            if (index == stackTop) {
                // This is set on every update while the screen is on top, and cleared on exit.
                backRequested = true;
                if ((pressedKeys & ~heldKeys & 0x8020) != 0) {
                    closePlayer();

                    popScreen(true);
                }
            }
        } else if (kind == 2) {
            // The current entry switches to format 1 for this screen and back to format 0 on exit.
            Fonts.instances[Fonts.activeIndex].setFormat(1);

            Fonts.instances[Fonts.activeIndex].frame.setPosition(23, 64);

            Fonts.instances[Fonts.activeIndex].frame.setSequence(20);

            needsRedraw = true;
        } else if (kind == 3) {
            Fonts.instances[Fonts.activeIndex].setFormat(0);
            finished2 = false;

            backRequested = false;
        } else if (kind == 1) {
            if (index == stackTop) {
                graphics.setClip(0, 0, 128, 160);

                graphics.setColor(4812199);
                // Between full redraws only the bands around the animated frame are refilled with
                // the background colour. This wipes its previous frame without touching the text.
                if (!needsRedraw) {
                    graphics.fillRect(0, 0, 128, 18);
                    graphics.fillRect(0, 127, 128, 33);
                    graphics.fillRect(20, 55, 26, 72);
                }
                // The animation is clipped to rows 0 to 148, leaving the bottom 11 rows untouched.
                graphics.setClip(0, 0, 128, 149);

                Fonts.instances[Fonts.activeIndex].frame.tick();
                Fonts.instances[Fonts.activeIndex].frame.paint(graphics);

                graphics.setClip(0, 0, 128, 160);
                if (needsRedraw) {
                    graphics.setColor(4812199);
                    graphics.fillRect(0, 0, 128, 160);

                    bannerSprite.drawText(graphics, getString(STR_STATS_TITLE), 64, 26, 9, 1);
                    // The line under the title is the string STR_STATS_TITLE + stockCounts[4] /
                    // 12. For example, 30 gives an offset of 2, which is id 393237.
                    bannerSprite.drawText(graphics, getString(STR_STATS_TITLE + stockCounts[4] / 12), 64, 53, 0, 1);
                    int j = 0, y = 67;
                    while (j < 4) {
                        bannerSprite.drawText(graphics, new StringBuffer().append(nameTable[0 + j]).append(":").toString(), 49, y, 0, 4);
                        iconRenderer.paintFrame(graphics, 2 + j, 94, y + 2, 0);

                        bannerSprite.drawText(graphics, new StringBuffer().append("").append(stockCounts[j]).toString(), 127, y, 0, 8);
                        j++;
                        // Rows are 17 pixels apart: 67, 84, 101, 118.
                        y += 17;
                    }
                    drawLabels(bannerSprite, -1, 0);
                    needsRedraw = false;
                }
                drawLabels(bannerSprite, -1, 0);
            }
        }
    }

    private final void renameScreen(int kind, int index, int[] args) {
        if (kind == 0) {
            // The screen beneath gets every update, even when another screen lies on top of this
            // one.
            dispatchOp(index - 1, stateStack2[index - 1], 0, args);

            if (index == stackTop) {
                if (updateTextInput()) {
                    nameText = getInputText();
                    dirtyName = true;
                } else if ((pressedKeys & ~heldKeys & 0x208000) != 0) {
                    // Confirming an empty input keeps the old label, so confirming never stores an
                    // empty label.
                    if (inputBuffer.length() == 0) {
                        nameText = menuLabels[selectedSlot];
                        setInputText(nameText);
                    }
                    menuLabels[selectedSlot] = nameText;
                    needsRedraw = true;
                    popScreen(true);
                } else if ((pressedKeys & ~heldKeys & 0x4000) != 0) {
                    needsRedraw = true;
                    popScreen(true);
                }
            }
        } else if (kind == 1) {
            if (needsRedraw) {
                dispatchOp(index - 1, stateStack2[index - 1], 1, args);

                dirtyName = true;
                needsRedraw = false;
            }
            if (dirtyName) {
                graphics.setClip(0, 0, 128, 160);
                drawNameBox(nameTitle, nameText, upperCase ? "#(ABC)" : "#(abc)");
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 148, 128, 12);

                drawLabels(textPanel, 1, 6);
                dirtyName = false;
            }
        } else if (kind == 2) {
            // This is paired with clearKeyLetters on exit.
            initKeyLetters();
            selectedSlot = args[0];

            // Slot 0 edits the player name. It is copied in here and written back to
            // Fonts.playerName on exit, even after a cancel, when it is unchanged.
            if (selectedSlot == 0) {
                menuLabels[0] = Fonts.playerName;
                nameTitle = getString(STR_NAME_TITLE);
            } else {
                nameTitle = buttonLabels[5];
            }
            nameText = menuLabels[selectedSlot];
            setInputText(nameText);
            dirtyName = true;
            upperCase = true;

        } else if (kind == 3) {
            if (selectedSlot == 0) {
                Fonts.playerName = menuLabels[0];
            }
            clearKeyLetters();
            needsRedraw = true;
        }
    }

    public void drawNameBox(String name, String text, String label) {
        // Titles longer than 13 characters are cut to 13 plus "...", so a 20-character title
        // becomes 16 characters.
        if (name.length() > 13) {
            name = new StringBuffer().append(name.substring(0, 13)).append("...").toString();
        }
        drawTitleBox(name, 11, 50, 106, 35);
        // -1 hides the caret; otherwise it sits after the last typed character.
        drawProgressBar(text, caretVisible ? inputBuffer.length() : -1, 16, 65, 68);
        bannerSprite.drawText(graphics, label, 114, 73, 0, 8);
    }

    /**
     * There is only one shared set of fields, so saves do not nest: a second saveClip overwrites
     * the first.
     */
    public static void saveClip(Graphics gfx) {
        clipX = gfx.getClipX();
        clipY2 = gfx.getClipY();
        clipW = gfx.getClipWidth();
        clipH2 = gfx.getClipHeight();
    }

    public static void restoreClip(Graphics gfx) {
        gfx.setClip(clipX, clipY2, clipW, clipH2);
    }

    /**
     * Claims the lowest free slot of the three in slotMask and returns its index, or -1 when all
     * three are taken. loadStage resets the mask to 0.
     */
    public static int allocSlot() {
        for (int i = 0; i < 3; i++) {
            if (((slotMask & 1 << i) != 0) == false) {
                slotMask |= 1 << i;
                return i;
            }
        }
        return -1;
    }

    /**
     * Freeing a slot that is already free has no effect.
     */
    public static void freeSlot(int slot) {
        slotMask &= ~(1 << slot);
    }

    public static void loadStrings() {
        acquire(RES_TEXT_PACK);
        refresh();
        byte[][] strings = (byte[][]) getObject(RES_TEXT_PACK);
        // The pack must hold no more than 9 strings, the size of menuLabels.
        for (int i = 0; i < strings.length; i++) {
            menuLabels[i] = new String(strings[i]);
        }
        release(RES_TEXT_PACK);
        refresh();
    }

    // Loads a stage one step per call; returns true once the last step is done.
    private boolean loadStage(int stage, int kind) {
        if (kind == 0) {
            currentEvent = stage;
            slotMask = 0;

            acquire(stageIds[stage]);
            refresh();

            stageBytes = (byte[]) getBytes(stageIds[stage]);
            release(stageIds[stage]);

            readPos = 0;
            // Header bytes are read as unsigned, so each is 0 to 255.
            mapHeight = stageBytes[readPos++] & 0xff;
            mapWidth = stageBytes[readPos++] & 0xff;

            baseX = stageBytes[readPos++] & 0xff;
            baseY = stageBytes[readPos++] & 0xff;

            // The same +10, plus 13 more on stage 1, is added to every actor's posY below, keeping
            // the actors aligned with the frame.
            baseY += 10;
            if (stage == 1) {
                baseY += 13;
            }

            // These two bytes are always consumed, because skipping them would shift every later
            // read. They only set bonusLevel and heightBorder when no reset, finish or pending
            // load applies. Only the reset path clears resetStats; finishPending stays set.
            if (!finishPending && !resetStats) {
                if (!loadNeeded) {
                    bonusLevel = stageBytes[readPos++] & 0xff;
                    heightBorder = stageBytes[readPos++] & 0xff;
                } else {
                    readPos += 2;
                }
                loadNeeded = false;
            } else {
                bonusLevel = 5;
                heightBorder = 5;
                readPos += 2;
                resetStats = false;
            }
        } else if (kind == 1) {
            // There are three records, each a flag byte and a 4-byte value. Flag 0 means a colour
            // for palette[j]; any other flag means an image to load. readPos moves by 4 either
            // way.
            for (int j = 0; j < 3; j++) {
                if ((byte) readUnsignedByte(stageBytes, readPos++) == 0) {
                    palette[j] = readInt(stageBytes, readPos);
                    images[j] = null;
                } else {
                    images[j] = loadImage(readInt(stageBytes, readPos));
                }
                readPos += 4;
            }

            occupancyMap = new byte[mapWidth][mapHeight];
            for (int row = 0; row < occupancyMap.length; row++) {
                for (int col = 0; col < occupancyMap[row].length; col++) {
                    // -1 marks a cell that no actor covers.
                    occupancyMap[row][col] = -1;
                }
            }
        } else if (kind == 2) {
            drawBeveledBox(backGraphics, baseX, baseY - 48 - 2 - 6, mapWidth, mapHeight);
            // The count byte decides how many later calls, kinds 3 up to 3 + count - 1, each read
            // one actor.
            actors2 = new Sprite[readUnsignedByte(stageBytes, readPos++)];
        } else if (kind >= 3 && kind < 3 + actors2.length) {
            int i1 = kind - 3;
            actors2[i1] = new Sprite();
            Sprite sprite = actors2[i1];
            try {
                readPos = sprite.readFromBytes(stageBytes, readPos);
                // Priority steps by 64 per actor, so actor 2 gets 192.
                sprite.priority = (i1 << 6) + 64;
                sprite.posY += 10;
                if (stage == 1) {
                    sprite.posY += 13;
                }
                byte byte0 = stageBytes[readPos++];
                sprite.setFlag(512, byte0 != 0);

                // A nonzero byte means the frame is drawn into the background buffer. The value 1
                // also sets flag 1 and releases the sprite after drawing.
                if (byte0 != 0) {
                    int sprIndex = stageBytes[readPos++] & 0xff;
                    // Flags 32 and 64 add 1 and 2 to the transform, so both together give 3.
                    sprite.paintFrame(backGraphics, sprIndex, sprite.posX, sprite.posY, (sprite.hasFlag(32) ? 1 : 0) + (sprite.hasFlag(64) ? 2 : 0));
                    if (byte0 == 1) {
                        sprite.setFlag(1, true);
                        sprite.release();
                    }
                }
            } catch (Exception e) {
                System.out.println(e);
            }
            sprite.currentIndex = stageBytes[readPos++];
            sprite.scratch = stageBytes[readPos++];
            sprite.mapIndex = stageBytes[readPos++];
            if (stageBytes[readPos++] != 0) {
                byte byte1 = stageBytes[readPos++];
                // The record holds 1 + levelData[id] bytes with the id first, so levelData[id] = 3
                // gives 4 bytes.
                byte abyte5[] = new byte[1 + levelData[byte1]];
                abyte5[0] = byte1;
                for (int p = 1; p < abyte5.length; p++) {
                    abyte5[p] = stageBytes[readPos++];
                }
                sprite.auxData = abyte5;
            }
            sprite.setFlag(256, readUnsignedByte(stageBytes, readPos++) != 0);
            sprite.extraData = new byte[4];
            sprite.extraData[0] = stageBytes[readPos++];
            sprite.extraData[1] = stageBytes[readPos++];
            sprite.extraData[2] = stageBytes[readPos++];
            sprite.extraData[3] = stageBytes[readPos++];

            int startX = sprite.extraData[0] & 0xff;
            int startY = sprite.extraData[1] & 0xff;
            int width = sprite.extraData[2] & 0xff;
            int height = sprite.extraData[3] & 0xff;
            // Cells in the actor's rectangle get its index, and a later actor overwrites an
            // earlier one where they overlap. The rectangle must lie inside the map.
            for (int dy = 0; dy < height; dy++) {
                for (int dx = 0; dx < width; dx++) {
                    occupancyMap[startX + dx][startY + dy] = (byte) i1;
                }
            }
        } else {
            int slotCount = 2;
            release(stageIds[stage]);

            refresh();
            actors = new Fonts[Fonts.instances.length];
            for (int idx = 0; idx < Fonts.instances.length; idx++) {
                Fonts lc = Fonts.instances[idx];
                // Every entry except the current one gets slot idx % 2.
                if (slotCount > 0 && Fonts.instances[Fonts.activeIndex] != lc) {
                    lc.setSlot(idx % slotCount);
                }
            }
            needsRedraw2 = true;
            redrawPending = false;
            busy = false;
            for (int idx = 0; idx < Fonts.instances.length; idx++) {
                Fonts.instances[idx].phase = 0;
                Fonts.instances[idx].setPhase(2);
            }
            if (doubleMode) {
                focusActor.setFlag(256, true);
                focusActor.refocus();
            }
            // The stage data is dropped once all steps are done, so another load has to start
            // again at kind 0.
            stageBytes = null;

            return true;
        }
        return false;
    }
	public static int textId589863 = 589863;
	private static final int FLAG_ACTIVE = 512;
	private static boolean autoPlay;
	private static long timestamp;
	private static int[] auxValues = new int[8];
	public static byte[][] levelBlocks;
	public static byte tmpBuffer[];
	public static byte av2;
	private static short avTypeTable[];
	private static String avName;
	private static Fonts activeCell;
	private static Stack label = new Stack();
	private static String statusText2;
	private static Image[] icons;
	public static int actorCount;
	public static byte[][] tileAttributes;
	public static byte[][] itemTable;
	public static Sprite[] entityPool;
	public static byte[] currentMessage;
	public static int originX;
	public static int originY;
	public static byte[] neighborOffsets = {0, -1, 1, -1, 1, 0, 1, 1, 0, 1, -1, 1, -1, 0, -1, -1};
	public static Calendar tmpCalendar = Calendar.getInstance();
	public static Date tmpDate = new Date();
	private static StringBuffer textBuffer = new StringBuffer();
	private short[] sineTable;
	private static Sprite textFont;
	private static Sprite titleFont;

	private final void releaseTiles() {
		if(actors2 != null) {
			for(int i = 0; i < actors2.length; i++) {
				if(actors2[i] != null) {
					actors2[i].release();
				}
				actors2[i] = null;
			}

		}
		actors2 = null;
		tileAttributes = (byte[][]) null;
		itemTable = (byte[][]) null;
		for(int j = 0; j < Fonts.instances.length; j++) {
			Fonts t = Fonts.instances[j];
			// The current cell is skipped so its data survives the release.
			if(t != Fonts.instances[Fonts.activeIndex]) {
				t.release();
			}
		}
		currentMessage = null;
	}

	private final void updateTurn() {
		processEvents();
		sortActorsByHeight();
		for(int i = 0; i < actors2.length; i++) {
			Sprite entity = actors2[i];
			if(entity != null && !entity.hasFlag(FLAG_ACTIVE)) {
				entity.insertIntoSlot(0);
			}
		}

		// This starts one above the value findAdjacentTile returns when nothing blocks, so the
		// first actor's priority always comes from its own probe limit.
		int maxG = 0x40 + 1 + 0x40 * (actors2.length + 1);
		int maxG2 = 0;
		for(int j = 0; j < actorCount; j++) {
			Fonts t = actors[j];
			// Subtracting the actor index gives actors that probe the same blocker distinct,
			// descending limits.
			int limit = findAdjacentTile(t.posX, t.posY + 4 - 2) - 1 - j;
			// Actors are visited from largest posY down, and each priority is kept no higher than
			// maxG, the previous actor's value. The adjustments below also move maxG, so later
			// actors are capped against the adjusted value. Case 11 is the exception and leaves
			// maxG unchanged.
			t.sprite.priority = ((maxG < limit) ? maxG - 1 : limit);
			maxG = t.sprite.priority;
			if(t == Fonts.instances[Fonts.activeIndex] && t.isMoving()) {
				switch(currentMessage[0]) {
				case 19: // '\023'
					t.sprite.priority += 80;
					maxG += 80;
					break;

				case 5: // '\005'
				case 14: // '\016'
				case 15: // '\017'
					t.sprite.priority += 25;
					maxG += 25;
					break;

				case 0: // '\0'
					if(facingRight) {
						t.sprite.priority++;
						maxG++;
					}
					break;

				case 3: // '\003'
					t.sprite.priority += doubleMode ? 5 : 1;
					maxG += doubleMode ? 5 : 1;
					break;

				case 20: // '\024'
				case 24: // '\030'
				case 25: // '\031'
					t.sprite.priority += 20;
					maxG += 20;
					break;

				case 11: // '\013'
					t.sprite.priority = 0;
					break;

				case 12: // '\f'
					if(doubleMode) {
						t.sprite.priority -= 115;

						maxG -= 115;
					}
					break;
				}
			}
			t.sprite.insertIntoSlot(0);
		}

		needsRedraw2 = false;
		if(!redrawPending) {
			redrawPending = true;
			// The cue plays at most once while redrawPending stays set. Sound is forced on just
			// for this call and turned back off if it was off.
			if(!doubleMode && autoPlay) {
				boolean restoreSound = false;
				if(!soundEnabled) {
					soundEnabled = (restoreSound = true);
				}
				switch(currentEvent) {
				case 0: // '\0'
					playSound(9, true);
					break;

				case 1: // '\001'
					playSound(8, true);
					break;

				case 2: // '\002'
					playSound(10, true);
					break;

				case 3: // '\003'
					playSound(11, true);
					break;

				case 4: // '\004'
					playSound(13, true);
					break;

				case 5: // '\005'
					playSound(12, true);
					break;

				case 6: // '\006'
					playSound(14, true);
					break;
				}
				if(restoreSound) {
					soundEnabled = false;
				}
			}
		}
	}

	public static void sortActorsByHeight() {
		actorCount = 0;
		for(int i = 0; i < Fonts.instances.length; i++) {
			Fonts.instances[i].refreshLayout();
		}

		// This is a selection sort by descending posY over the actorCount entries left after every
		// cell's refreshLayout has run. Actors with equal posY may swap order.
		for(int j = 0; j < actorCount; j++) {
			int k = j;
			for(int l = j + 1; l < actorCount; l++) {
				if(actors[l].posY > actors[k].posY) {
					k = l;
				}
			}

			Fonts t = actors[j];
			actors[j] = actors[k];
			actors[k] = t;
		}

	}

	// Converts screen coordinates into a map cell, packed as (high << 8 | low).
	public static int packCell(int col, int row) {
		col = (col - baseX) << 8;
		row = (row - baseY) << 8;
		// Shifting left by 8 first keeps 8 fractional bits, so the halving below stays exact until
		// the final >>8. Example: an offset of (16, 8) gives i = 512 and j = 512, so the high byte
		// is 0, the low byte is 2, and the result is 2.
		int i = col >> 3;
		int j = row >> 2;
		int k = (j - i) >> 1;
		int l = (i + j) >> 1;
		k >>= 8;
		l >>= 8;
		return k << 8 | l;
	}

	public static boolean isPassable(int col, int row) {
		if(col < 0 || col >= mapWidth || row < 0 || row >= mapHeight) {
			return false;
		}
		// -1 marks an empty cell. An occupied cell blocks only when its entity has flag 256.
		if(occupancyMap[col][row] == -1) {
			return true;
		} else {
			return !actors2[occupancyMap[col][row]].hasFlag(256);
		}
	}

	public static boolean isPassableAt(int col, int row) {
		// These are the 128x160 screen bounds; nothing outside them is passable.
		if(col >= 128 || row >= 160 || col < 0 || row < 0) {
			return false;
		}
		int packed = packCell(col, row);
		col = packed >> 8;
		row = packed & 255;
		return isPassable(col, row);
	}

	// Walks diagonally from the cell at (x, y) looking for a blocking entity and returns a draw priority.
	public static int findAdjacentTile(int x, int y) {
		int packed = packCell(x, y);
		int col = packed >> 8;
		int row = packed & 255;
		byte slot = -1;
		int dist = 0;
		// The walk steps at most four cells along the (+1, +1) diagonal. It stops at the first
		// step where one of the three cells ahead holds an entity that counts.
		for(int i = 0; i < 4 && slot == -1; i++) {
			int _col = col + 1;
			int _row = row + 1;
			byte bc;
			if(_col >= 0 && _col < mapWidth && _row >= 0 && _row < mapHeight) {
				bc = occupancyMap[_col][_row];
			} else {
				bc = -1;
			}
			// An entity counts only if it has flag 256 and lacks FLAG_ACTIVE; any other entity is
			// reset to -1 here.
			if(bc != -1
					&& (actors2[bc].hasFlag(FLAG_ACTIVE) || !actors2[bc]
					                                                       .hasFlag(256))) {
				bc = -1;

			}
			byte bc1;
			if(_col - 1 >= 0 && _col - 1 < mapWidth && _row >= 0
					&& _row < mapHeight) {
				bc1 = occupancyMap[_col - 1][_row];
			} else {
				bc1 = -1;
			}
			// Of the candidate cells, the one with the larger slot index wins.
			bc = bc >= bc1 ? bc : bc1;
			if(bc != -1
					&& (actors2[bc].hasFlag(FLAG_ACTIVE) || !actors2[bc]
					                                                       .hasFlag(256))) {
				bc = -1;
			}
			byte bc2;
			if(_col >= 0 && _col < mapWidth && _row - 1 >= 0
					&& _row - 1 < mapHeight) {
				bc2 = occupancyMap[_col][_row - 1];
			} else {
				bc2 = -1;
			}
			bc = bc >= bc2 ? bc : bc2;
			if(bc != -1
					&& (actors2[bc].hasFlag(FLAG_ACTIVE) || !actors2[bc]
					                                                       .hasFlag(256))) {
				bc = -1;
			}
			slot = bc;
			col++;
			row++;
		}

		if(slot == -1) {
			// With n pooled entities, slot s gives 64 + 64s and no blocker gives 64(n + 2). For n
			// = 10 that is 256 for slot 3 and 768 for none, so the no-blocker value is above every
			// slot value.
			return 0x40 + 0x40 * (actors2.length + 1);
		} else {
			return 0x40 + slot * 64;
		}
	}

	public static void prepareTileAction(int x, int y) {
		int packed = packCell(x, y);
		int col = packed >> 8;
		int row = packed & 255;
		x = col;
		y = row;
		// Here the packed high byte becomes row and the low byte becomes col. occupancyMap is then
		// read as [row][col], which matches the order isPassable uses.
		col = y;
		row = x;
		currentMessage = null;
		boolean force = false;
		for(int i = 0; i < Fonts.instances.length; i++) {
			Fonts t = Fonts.instances[i];
			// A nearby cell with flag 2, other than the current one, takes precedence. Its
			// three-byte message is set, and force blocks the entity messages below. Cells checked
			// before the match get flag 4 cleared; cells after it keep theirs. Only the people in
			// this place count (the others keep the position of the place they were last seen in).
			if(t != Fonts.instances[Fonts.activeIndex] && t.hasFlag(2) && t.getEvent() == currentEvent) {
				packed = packCell(t.posX, t.posY);
				int cur_r = packed >> 8;
				int cur_c = packed & 255;
				if(Math.abs(col - cur_c) <= 1 && Math.abs(row - cur_r) <= 1) {
					force = true;
					currentMessage = new byte[] {
							0, 0, (byte) t.auxByte
					};
					t.setFlag(4, true);

					t.setFlag(128, false);
					break;
				}
				t.setFlag(4, false);
			}
		}

		// neighborOffsets holds the eight (dx, dy) pairs around a cell and leaves out the centre.
		for(int i = 0; i < neighborOffsets.length; i += 2) {
			int _col = col + neighborOffsets[i];
			int _row = row + neighborOffsets[i + 1];
			if(_row >= 0 && _row < mapWidth && _col >= 0 && _col < mapHeight) {
				byte bc = occupancyMap[_row][_col];
				if(bc == -1) {
					continue;
				}
				Sprite entity = actors2[bc];
				if(entity.auxData != null && !force) {
					byte td[] = entity.auxData;
					// The message is a header of type id, 1 and slot, followed by levelData[td[0]]
					// bytes copied from td[1]. auxData must hold that many bytes after its first
					// one, or arraycopy throws.
					byte tmp[] = new byte[levelData[td[0]] + 3];
					tmp[0] = td[0];
					tmp[1] = 1;
					tmp[2] = bc;
					System.arraycopy(td, 1, tmp, 3, tmp.length - 3);
					currentMessage = tmp;
					return;
				}
			}
		}

	}

	public static void setActorsFlag(boolean flag) {
		for(int i = 0; i < Fonts.instances.length; i++) {
			if(Fonts.instances[i].hasFlag(2)) {
				Fonts.instances[i].setFlag(32, flag);
			}
		}

	}

	private static void fillVerticalBars(Graphics g, int color, int a,
			int x, int y, int b, boolean c, boolean flag1) {
		// The method draws b/2 columns, each 2 pixels wide and a pixels tall, moving y by one
		// pixel per column to form a slope. When c is set it draws right from x; otherwise it
		// draws leftward ending at x with the slope reversed. flag1 flips the slope.
		int col = flag1 ? -1 : 1;
		int diff = c ? x : x - b + 2;
		int t = c ? x + b : x + 2;
		if(!c) {
			y += (b >> 1) - 1;
			col = -col;
		}
		g.setColor(color);

		for(int i = diff; i < t; i += 2) {
			g.fillRect(i, y, 2, a);
			y += col;
		}

	}

	private static void drawTiledImageBars(Graphics g, Image image, int w, int x,
			int y, int width, boolean facingRight, boolean flag1) {
		int t = facingRight ? x : x - width + 2;
		int h = facingRight ? x + width : x + 2;
		int offset = image.getWidth();
		// The vertical step is the image height minus half its width plus one. Each column shifts
		// y by half the width.
		int scales = image.getHeight() - offset / 2 + 1;
		int col = (flag1 ? -offset : offset) / 2;
		if(!facingRight) {
			y += (width >> 1) - (offset >> 1);
			col = -col;
		}

		// The clip covers the bar's column span over the full 160-pixel height, so tiles at the
		// edge are cut off; restoreClip must follow.
		saveClip(g);
		g.setClip(t, 0, width, 160);
		for(int col_ = t; col_ < h; col_ += offset) {
			int limit_i1 = y + w;
			for(int i2 = y; i2 < limit_i1; i2 += scales) {
				g.drawImage(image, col_, i2, 0);
			}

			y += col;
		}

		restoreClip(g);
	}

	public static void tileImage(Graphics g, Image img, int x, int y, int w, int h) {
		int img_w = img.getWidth();
		int img_h = img.getHeight();
		for(int c = y; c < y + h; c += img_h) {
			for(int r = x; r < x + w; r += img_w) {
				g.drawImage(img, r, c, 0);
			}

		}

	}

	private static void drawBeveledBox(Graphics g, int a, int b, int c, int d) {
		// c and d are in 16-pixel units, halved, so c = 3 gives 24 pixels.
		int e = c * 16 / 2;
		int halfDepth = d * 16 / 2;
		g.setColor(0);
		// The whole 128x160 screen is cleared first. Each face falls back to a flat palette colour
		// when its image is null.
		g.fillRect(0, 0, 128, 160);
		if(images[0] != null) {
			tileImage(g, images[0], a - e, b + 6 + 48 + 2, e
					+ halfDepth, (e + halfDepth) / 2);
		} else {
			fillColorBlock(g, palette[0], a, b, e, halfDepth);
		}
		fillVerticalBars(g, 0, halfDepth, a - e - 6, b + 6 + 48 + e / 2, 6 + halfDepth,
				true, false);
		fillVerticalBars(g, 0, e, a + halfDepth + 6 - 2, b + 6 + 48 + halfDepth / 2, 6
				+ e, false, false);
		fillVerticalBars(g, palette[4], 6, a, b, halfDepth + 6, true, false);
		fillVerticalBars(g, palette[4], 6, a - 2, b, e + 6, false, false);
		if(images[2] != null) {
			drawTiledImageBars(g, images[2], 48, a, b + 6, halfDepth, true, false);
		} else {
			drawShadowBar(g, palette[2], a, b, halfDepth, true);
		}
		if(images[1] != null) {
			drawTiledImageBars(g, images[1], 48, a - 2, b + 6, e, false, false);
		} else {
			drawShadowBar(g, palette[1], a, b, e, false);
		}
		fillVerticalBars(g, 0x808080, 2, a, b + 6 + 48, halfDepth, true, false);
		fillVerticalBars(g, 0x404040, 2, a - 2, b + 6 + 48, e, false, false);
		fillVerticalBars(g, 0x808080, 6, a - e - 6, b + 6 + 48 + e / 2, 6 + halfDepth,
				true, false);
		fillVerticalBars(g, 0x404040, 6, a + halfDepth + 6 - 2,
				b + 6 + 48 + halfDepth / 2, 6 + e, false, false);
		fillVerticalBars(g, palette[4], 50, a - e - 6, b + 4 + e / 2, 6, true,
				false);
		fillVerticalBars(g, palette[4], 50, a + halfDepth, b + 6 + halfDepth / 2, 6, true,
				true);
	}

	private static void fillColorBlock(Graphics g, int color, int a, int b, int cx, int cy) {
		g.setColor(color);
		g.fillRect(a - cx, b + 48 + 8, cx + cy, (cx + cy) / 2);
	}

	private static void drawShadowBar(Graphics g, int color, int a, int b, int height, boolean _down) {
		fillVerticalBars(g, color, 48, a - 2, b + 6, height, _down, false);
	}

	public static void initCalendarDefaults() {
		calendar.set(1, 2004);
		calendar.set(2, 6);
		calendar.set(5, 1);
		setClockTime((short) 11, (short) 59);
	}

	public static void setDate(int i, int j, int k) {
		currentDate.setTime(offsetTime(i, j, k));
		calendar.setTime(currentDate);
		baseMillis = currentDate.getTime();
	}

	public static void advanceTime(int i, int j, int k, int l) {
		currentDate.setTime(baseMillis + (((i * 24 + j) * 60 + k) * 60 + l) * 1000L);
		calendar.setTime(currentDate);
		baseMillis = currentDate.getTime();
	}

	public static long toMillis(int i, int j, int k) {
		return ((i * 24L + j) * 60L + k) * 60L * 1000L;
	}

	public static long offsetTime(int i, int j, int k) {
		return baseMillis + toMillis(i, j, k);
	}

	// A time of 0 reads the field from the current game calendar.
	public static int getCalendarField(long l, int field) {
		if(l != 0L) {
			tmpDate.setTime(l);
			tmpCalendar.setTime(tmpDate);
			return tmpCalendar.get(field);
		} else {
			return calendar.get(field);
		}
	}

	public static String formatDate(long l, String s) {
		StringBuffer stringbuffer = new StringBuffer();
		int j = 0;
		int k = 0;
		int i = 0;
		do {
			if(i >= s.length()) {
				break;
			}
			// A format must not end in a lone '%', because the next charAt would throw. An unknown
			// letter after '%' prints nothing.
			if(s.charAt(i) == '%') {
				stringbuffer.append(s.substring(j, i));
				i++;
				switch(s.charAt(i)) {
				case 72: // 'H'
					// showBadge records whether the last formatted time used the 12-hour form.
					showBadge = false;
					stringbuffer.append(padNumber(getCalendarField(l, 11), 2));
					break;

				case 104: // 'h'
					showBadge = true;
					// Calendar HOUR runs 0 to 11, so hour 0 prints as "12", at noon and at midnight.
					if(getCalendarField(l, 10) == 0) {
						stringbuffer.append("12");
					} else {
						stringbuffer.append(padNumber(getCalendarField(l,
								10), 2));
					}
					break;

				case 110: // 'n'
					stringbuffer.append(padNumber(getCalendarField(l, 12), 2));
					break;

				case 109: // 'm'
					stringbuffer.append(padNumber(getCalendarField(l, 2) + 1, 2));
					break;

				case 100: // 'd'
					stringbuffer.append(getCalendarField(l, 5));
					break;

				case 68: // 'D'
					stringbuffer.append(padNumber(getCalendarField(l, 5), 2));
					break;

				case 119: // 'w'
					// DAY_OF_WEEK is 1-based starting from Sunday, so the weekday tables need
					// seven entries.
					stringbuffer.append(itemDescs[getCalendarField(l, 7) - 1]);
					break;

				case 87: // 'W'
					stringbuffer.append(itemNames[getCalendarField(l, 7) - 1]);
					break;

				case 77: // 'M'
					// MONTH is zero-based, so actionNames needs twelve entries.
					stringbuffer.append(actionNames[getCalendarField(l, 2)]);
					break;

				default:
					break;
				}
				j = i + 1;
			}
			i++;
		} while(true);
		stringbuffer.append(s.substring(j, s.length()));
		return stringbuffer.toString();
	}

	public static String formatLongDate(long l) {
		return formatDate(l, dayFormats[bank]);
	}

	public static String formatShortDate(long l) {
		return formatDate(l, dateFormats[bank]);
	}

	public static String formatTime(long l) {
		return formatDate(l, timeFormats[bank]);
	}

	public static String formatNumericDate(long l) {
		return formatDate(l, dateFormats[bank]);
	}

	public static long clockToMillis(int i, int j, int k) {
		// The result adds i days plus the difference between the target hour and minute and the
		// calendar's current ones. Example: at 11:59, clockToMillis(1, 8, 30) lands one day later
		// at 08:30, after applying -3 h and -29 min.
		return offsetTime(i, 0, 0)
				+ (long) toMillis(0, j - getCalendarField(0, 11), k - getCalendarField(0, 12));
	}

	public static int currentMinutesOfDay() {
		return getCalendarField(0, 11) * 60 + getCalendarField(0, 12);
	}

	private static String padNumber(int l, int i) {
		Decompressor.textBuffer.setLength(0);
		// This pads with twelve zeros and then keeps the last i characters, so padNumber(7, 2) is
		// "07" and padNumber(123, 2) is "23".
		Decompressor.textBuffer.append("000000000000");
		Decompressor.textBuffer.append(l);
		Decompressor.textBuffer.delete(0, textBuffer.length() - i);
		return Decompressor.textBuffer.toString();
	}

	public static int randomRange(int max) {
		// The result lies in 1..|max|; a max of 0 throws ArithmeticException.
		return 1 + Math.abs(random.nextInt() % max);
	}

	public static void setClockTime(short hour, short minsec) {
		calendar.set(11, hour);
		calendar.set(12, minsec);
		calendar.set(13, 0);
		calendar.set(14, 0);
		currentDate = calendar.getTime();
		baseMillis = currentDate.getTime();
	}

	public int sinDegrees(int j) {
		return lookupAngle(j);
	}

	public int cosDegrees(int j) {
		return lookupAngle(j + 90);
	}

	// The table only covers 0..90 degrees; other angles are folded into that range.
	private int lookupAngle(int degrees) {
		if(degrees >= 360) {
			return lookupAngle(degrees - 360);
		}
		if(degrees < 0) {
			return lookupAngle(degrees + 360);
		}
		if(degrees > 180) {
			// This uses the identity sin(d) = -sin(d - 180).
			return -lookupAngle(degrees - 180);
		}
		// This uses the identity sin(d) = sin(180 - d).
		if(degrees > 90) {
			return lookupAngle(180 - degrees);
		} else {
			// sineTable must have 91 entries, covering indexes 0 to 90.
			return sineTable[degrees];
		}
	}

	private final void drawTitleBox(String message, int x, int y, int w, int h) {
		graphics.setColor(0x4888);
		graphics.fillRoundRect(x, y, w, h, 19, 19);
		graphics.setColor(0x496da7);
		graphics.drawRoundRect(x + 1, y + 1, w - 3, h - 3, 17, 17);
		iconRenderer.paintFrame(graphics, 16, x + 6, y + 12, 0);
		if(message != null) {
			bannerSprite.drawText(graphics, message, x + 25, y + 11, 0, 0);
		}
	}

	private final void drawDialogBox(String message, int x, int y, int w, int h) {
		drawTitleBox(message, x, y, w, h);
		drawPanel(x + 7, y + 13, w - 14, h - 26, false);
	}

	private final void drawLabelTab(String text, boolean selected, int x, int y, int width) {
		if(width == 0) {
			width = bannerSprite.countSegments(text) + 9;
		}
		if(x == -1) {
			// An x of -1 centres the tab on the 128-pixel screen, and a width of 0 sizes it to the
			// text plus 9.
			x = (128 - width) / 2;
		}
		graphics.setColor(selected ? 0xf99f02 : 0x99b7cc);
		graphics.fillRect(x, y, width, 11);
		bannerSprite.drawText(graphics, text, x + (width >> 1), y + 9, 0, 1);
	}

	private final void drawRadioButton(String text, int x, int y, boolean checked, boolean selected) {
		graphics.setColor(0x4888);
		if(checked) {
			graphics.fillArc(x + 2, y + 2, 5, 5, 0, 360);
			if(selected) {
				graphics.setColor(0xf99f02);
			}
			graphics.drawRect(x, y, 8, 8);
		} else {
			graphics.drawArc(x + 2, y + 2, 3, 3, 0, 360);
		}
		textPanel.drawText(graphics, text, x + 8 + 5, y + 8, 0, 0);
	}

	private final void drawProgressBar(String text, int width, int x, int y, int max) {
		graphics.setColor(0x99b7cc);
		graphics.fillRect(x, y, max, 11);
		textPanel.drawText(graphics, text, x + 1, y + 9, 0, 0);
		if(width >= 0) {
			int w = x + textPanel.measureText(text, 0, width);
			graphics.setColor(0xf99f02);
			graphics.drawLine(w, (y + 11) - 2, w, y + 1);
		}
	}

	private final void drawHandle(boolean selected, int x, int y, int width) {
		y += 4;
		graphics.setColor(selected ? 0xf99f02 : 0x99b7cc);
		for(int i = 0; i < 5; i++) {
			graphics.drawLine(x, y - i, x, y + i);
			x++;
		}
		// The left triangle grows from 1 to 9 pixels tall over 5 columns. The right one starts at
		// the original x plus width and shrinks back to 1.
		int startx = x + (width - 5);
		for(int k = 5; --k >= 0; startx++) {
			graphics.drawLine(startx, y - k, startx, y + k);
		}
	}

	private final void drawCenteredLabel(String text, int y, int width, int max) {
		if(width == -1) {
			width = bannerSprite.countSegments(text) + 30;
		}
		fillRoundBox(64 - (width >> 1), y, width, max, 0x4888, 0x6699cc);
		// The text is centred on x = 64 and raised 5 pixels for each segment Sprite.countSegments
		// reports.
		bannerSprite.drawText(graphics, text, 64, y + max / 2 + 8 - Sprite.countSegments(text) * 10 / 2, 10, 1);
	}
    public static int startTextSlot2 = 524451;
    public static int startTextSlot7 = 524456;
    public static int eventSlotH = 524475;
    public static int paymentTextBase = 524484;
    public static int textId589884 = 589884;
    public static int eventTickA = 589958;
    private static int[] cursorPos;
    public static short[][] shortTable;
    public static byte difficulty2;
    private static String entryDate;
    private static Sprite headerPanel;
    public static boolean shopOpen;
    public static boolean cantAct;
    private static int lastSelected2 = -1;
    private static boolean flagAa;
    private static int topLabelIndex = -1;
    private static int bottomLabelIndex = -1;
    private static int listX;
    private static int listY;
    private static int listWidth;
    public static boolean[] enabledItems2;
    public static byte scrollOffset;
    public static byte listTextOffset;
    public static String[] lastItems = null;
    public static byte scrollDir = -1;
    public static long scrollStamp;
    private static Sprite grayFont;
    private static byte slotB;
    private static byte slotC;
    private static byte slotD;
    private static byte slotE;
    private static byte slotF;
    private static byte slotG;
    private static byte slotH;
    public static byte currentStage;
    public static byte currentLane;
    public static short[][][] stageTable = {{{0, 7, 1}, {6, 3, 2}, {1, 4, 7}, {3, 6, 5}},
            {{3, 2, 5}, {1, 4, 0}, {5, 6, 2}, {4, 0, 7}}, {{3, 2, 5}, {1, 4, 0}, {5, 6, 2}, {2, 0, 7}}};

    /**
     * Percent is truncated and each cell covers 5 percent plus one starter cell, so 3 of 10 gives
     * 30% and 7 filled cells. At 100% filled reaches 21, but only 20 cells are drawn. total must
     * be non-zero or the division throws.
     */
    public void drawProgress(int current, int total, String label, int x, int y) {
        int percent = current * 100 / total;
        int filled = 1 + percent / 5;
        // Leaves the bar fully empty when nothing is done, instead of showing the starter cell.
        if (filled == 1 && current == 0) {
            filled = 0;
        }
        for (int cell = 0; cell < 20; cell++) {
            if (filled != 0) {
                graphics.fillRect(x + cell * 5, y, 4, 4);
                filled--;
            } else {
                graphics.drawRect(x + cell * 5, y, 3, 3);
            }
        }
        // A null label draws no text, and an empty label draws the percentage alone.
        if (label != null) {
            if (label.length() == 0) {
                bannerSprite.drawText(graphics, new StringBuffer().append(percent).append("%").toString(), 64, y + 12, 12, 1);
            } else {
                bannerSprite.drawText(graphics, new StringBuffer().append(label).append(" : ").append(percent).append("%").toString(), 64, y + 12, 12, 1);
            }
        }
    }

    public void drawLabels(Sprite font, int first, int second) {
        // The two subtractions swap the arguments: the left label gets second and the right gets
        // first, so (3, 5) gives left 5 and right 3. Int wrap-around cancels, so any values work.
        int sum = first + second;
        int rightIndex = sum - second;
        int leftIndex = sum - rightIndex;
        topLabelIndex = leftIndex;
        bottomLabelIndex = rightIndex;
        // An index of -1 leaves that side blank.
        if (leftIndex != -1) {
            font.drawText(graphics, buttonLabels[leftIndex], 10, 159, 0, 20);
        }
        if (rightIndex != -1) {
            font.drawText(graphics, buttonLabels[rightIndex], 120, 159, 0, 24);
        }
    }

    public void fillRoundBox(int x, int y, int width, int height, int flags, int color) {
        graphics.setColor(color);
        graphics.fillRoundRect(x, y, width, height, 18, 18);
    }

    /**
     * The border is drawn one pixel smaller because drawRect covers width+1 by height+1 pixels,
     * which keeps it inside the filled area.
     */
    public void drawPanel(int x, int y, int width, int height, boolean highlighted) {
        graphics.setColor(16777215);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(highlighted ? 16359170 : 4812199);
        graphics.drawRect(x, y, width - 1, height - 1);
    }

    public void drawList(String[] items, int selection, int x, int y, int width, boolean sideArrows, boolean extra) {
        drawListFull(items, selection, x, y, width, true, sideArrows, extra);
    }

    // selection packs the number of visible rows in its high 16 bits and the selected row in its low 16 bits
    public void drawListFull(String[] items, int selection, int x, int y, int width, boolean bullets, boolean sideArrows, boolean extra) {
        // Scrolling resets only when the first item's text changes, so items must not be empty.
        if (lastItems == null || lastItems[0].compareTo(items[0]) != 0) {
            scrollOffset = (byte) 0;
            lastItems = items;
        }
        // For example, (4 << 16) | 2 shows 4 rows with row 2 selected. A row count of 0 shows
        // every item with no scrolling.
        int visibleRows = selection >> 16;
        selection &= 65535;
        int topY = y;
        // Each row is 9 pixels high, with 10 pixels added below the last one.
        int bottomY = y + items.length * 9 + 10;
        int end;
        if (visibleRows == 0) {
            end = items.length;
            scrollOffset = (byte) 0;
        } else {
            // Scrolls one row per call so the selection stays at least one row away from the top
            // or bottom edge while more items lie beyond it.
            if (scrollOffset > 0 && selection - scrollOffset < 1) {
                scrollOffset--;
            }
            if (scrollOffset < items.length - visibleRows && scrollOffset + visibleRows - selection < 2) {
                scrollOffset++;
            }
            end = scrollOffset + visibleRows;
            bottomY = y + visibleRows * 9 + 10;
        }
        if (end > items.length) {
            end = items.length;
        }
        if (cardRenderer == null) {
            cardRenderer = new Sprite(968);
        }
        if (visibleRows != 0) {
            if (scrollOffset + visibleRows < items.length) {
                cardRenderer.paintFrame(graphics, 101, 64, bottomY, 0);
            }
            if (scrollOffset != 0) {
                cardRenderer.paintFrame(graphics, 102, 64, topY, 0);
            }
        }
        int row = scrollOffset;
        // idleTicks holds the previous selection. When the selection changes, the marquee
        // restarts. The stamp is set 2000 ms back so the first step happens without waiting.
        if (idleTicks != selection) {
            listTextOffset = (byte) 0;
            scrollDir = (byte) -1;
            scrollStamp = System.currentTimeMillis() - 2000L;
        }
        for (/**/; row < end; row++) {
            if (row == selection) {
                graphics.setColor(16359170);
            } else {
                graphics.setColor(0);
            }
            if (sideArrows && row == selection) {
                cardRenderer.paintFrame(graphics, 103, x + 1, y + 11, 0);
                cardRenderer.paintFrame(graphics, 104, x + width - 4, y + 11, 0);
            } else if (bullets) {
                graphics.drawLine(x + 4, y + 3, x + 6, y + 5);
                graphics.drawLine(x + 6, y + 5, x + 4, y + 7);
            }
            int maxWidth = width - 13;
            if (row == selection) {
                graphics.drawRect(x + 9 - 1, y + 1, maxWidth, 8);
                idleTicks = row;
            } else {
                graphics.setColor(16777215);
                graphics.drawRect(x + 9 - 1, y + 1, maxWidth, 8);
            }
            Sprite font = textPanel;
            // When set, enabledItems2 must be at least as long as items. Disabled rows use the
            // gray font.
            if (enabledItems2 != null && !enabledItems2[row]) {
                font = grayFont;
            }
            // The clip keeps scrolled text inside its row. It is reset afterwards to the full
            // 128x160 screen.
            graphics.setClip(x + 9 - 1, y, width - 12, 12);
            int textWidth = font.textWidth(items[row]);
            if (row == selection && textWidth >= maxWidth) {
                // text too wide for the row: scroll it back and forth, pausing at each end
                if (System.currentTimeMillis() - scrollStamp >= 2000L) {
                    listTextOffset += scrollDir;
                    // The offset turns at the far end, where the text's right edge meets the row.
                    // With maxWidth 90 and text 120 wide, it reverses below -31, then pauses 2000
                    // ms at each end.
                    if (listTextOffset < maxWidth - textWidth - 1) {
                        scrollDir = (byte) 1;
                        scrollStamp = System.currentTimeMillis();
                    }
                    if (listTextOffset >= 0) {
                        scrollDir = (byte) -1;
                        scrollStamp = System.currentTimeMillis();
                    }
                }
                font.drawText(graphics, items[row], x + 9 + listTextOffset, y + 9, 0, 0);
            } else {
                font.drawText(graphics, items[row], x + 9, y + 9, 0, 0);
            }
            graphics.setClip(0, 0, 128, 160);
            y += 9;
        }
        idleTicks = selection;
    }

    public void drawListAt(String[] items, int selection) {
        drawList(items, selection, listX, listY, listWidth, false, false);
    }

    public void drawListOpts(String[] items, int selection, boolean sideArrows, boolean extra) {
        drawList(items, selection, listX, listY, listWidth, sideArrows, extra);
    }

    public int countChar(String string, int ch) {
        int count = 0;
        for (int i = 0; i < string.length(); i++) {
            if (string.charAt(i) == ch) {
                count++;
            }
        }
        return count;
    }

    public void drawDialog(String title, String[] items, int selection, int x, int y, int height, int listGap, boolean sideArrows) {
        // One title line per occurrence of char 124, plus one. Each line takes 8 pixels, plus 5,
        // so a one-line title is 13 high.
        int titleLines = title != null ? countChar(title, 124) + 1 : 0;
        int titleHeight = titleLines * 8 + 5;
        if (height < 0) {
            // Default height for a one-line title and 3 items is 3*8 + 13 + 27 = 64.
            height = items.length * 8 + titleHeight + 27;
        }
        if (x < 0) {
            x = 3;
        }
        if (y < 0) {
            // Shift binds looser than minus, so this centres the dialog: (160 - 64) >> 1 = 48.
            y = 160 - height >> 1;
        }
        drawTitleBox((String) null, x, y, 128 - 2 * x, height);
        int bottomMargin;
        // Long lists in state 12 get the smaller bottom margin.
        if (items != null && items.length >= 9 && stateStack2[stackTop] == 12) {
            bottomMargin = 8;
        } else {
            bottomMargin = 10;
        }
        drawPanel(x + 5, y + titleHeight, 128 - 2 * (x + 5), height - titleHeight - bottomMargin, false);
        y += 8;
        if (title != null) {
            bannerSprite.drawText(graphics, title, 69, y + 3, 8, 1);
            y += 9 * titleLines;
        }
        y += listGap;
        // These are stored so that drawListAt and drawListOpts later draw into the same dialog.
        listX = x + 6;
        listY = y;
        listWidth = 128 - 2 * (x + 8);
        if (items != null) {
            drawList(items, selection, listX, listY, listWidth, sideArrows, true);
        }
    }

    // returns the chosen index, -1 on cancel, -2 while nothing is chosen
    public int pollSelection(int count) {
        int upMask;
        if (stateStack2[stackTop] == 37 || stateStack2[stackTop] == 12) {
            upMask = 393374;
        } else {
            upMask = 131086;
        }
        int downMask;
        if (stateStack2[stackTop] == 37 || stateStack2[stackTop] == 12) {
            downMask = 1573832;
        } else {
            downMask = 1049472;
        }
        // pressedKeys and not heldKeys keeps only keys newly pressed. At most one action happens
        // per call: up, then down, then confirm, then cancel.
        if ((pressedKeys & (heldKeys ^ 0xffffffff) & upMask) != 0) {
            menuIndex--;
            // The index wraps at both ends of the count.
            if (menuIndex < 0) {
                menuIndex = count - 1;
            }
            playSound(16, true);
        } else if ((pressedKeys & (heldKeys ^ 0xffffffff) & downMask) != 0) {
            menuIndex++;
            if (menuIndex >= count) {
                menuIndex = 0;
            }
            playSound(16, true);
        } else {
            if ((pressedKeys & (heldKeys ^ 0xffffffff) & 0x208000) != 0) {
                // Confirming in state 12 is silent.
                if (stateStack2[stackTop] != 12) {
                    playSound(15, true);
                }
                return menuIndex;
            }
            if ((pressedKeys & (heldKeys ^ 0xffffffff) & 16384) != 0) {
                return -1;
            }
        }
        return -2;
    }

    private final void drawArrows(boolean showTop, boolean showBottom) {
        if (showTop) {
            cardRenderer.paintFrame(graphics, 102, 64, 35, 0);
        }
        if (showBottom) {
            cardRenderer.paintFrame(graphics, 101, 64, 148, 0);
        }
    }

    private final void drawButtons(Sprite font) {
        drawButtonsFull(font, true, true, true, true);
    }

    private final void drawButtonsFull(Sprite font, boolean drawHeader, boolean drawShop, boolean drawBanner, boolean drawHeadPanel) {
        if (drawHeader) {
            bannerSprite.drawText(graphics, formatTime(0L), 5, 158, 4, 20);
            if (showBadge) {
                int icon = 0;
                if (font == blackFont) {
                    if (getCalendarField(0L, 9) == 0) {
                        icon = 19;
                    } else {
                        icon = 20;
                    }
                } else if (font == bannerSprite) {
                    if (getCalendarField(0L, 9) == 0) {
                        icon = 17;
                    } else {
                        icon = 18;
                    }
                }
                iconRenderer.paintFrame(graphics, icon, 31, 156, 0);
            }
        }
        if (drawShop && !shopOpen) {
        }
        if (drawBanner && blinkVisible) {
            iconRenderer.paintFrame(graphics, 7, 71, 160, 0);
            bannerSprite.drawText(graphics, padFourDigits(funds), 83, 158, 4, 20);
        }
        if (drawHeadPanel && !banner && stateStack2[stackTop] != 3 && !hideHud) {
            // The header's sequence switches only on a transition, so the sound plays once when
            // pending schedules appear, not every frame.
            if (stateStack2[stackTop] != 8 && stateStack2[stackTop] != 37 && !hideHud) {
                if (countPendingSchedules() != 0 && headerPanel.sequenceIndex == 0 && !cantAct) {
                    headerPanel.setSequence(1);
                    playSound(17, true);
                } else if (countPendingSchedules() == 0 && headerPanel.sequenceIndex == 1) {
                    headerPanel.setSequence(0);
                }
            } else {
                headerPanel.setSequence(0);
            }

            headerPanel.paint(graphics);
            headerPanel.tick();
        }
    }

    private final void drawStatusBar(int y) {
        graphics.setColor(18568);
        graphics.drawRect(0, y, 127, 27);
        graphics.setColor(6724044);
        graphics.fillRect(1, y + 1, 126, 26);
        graphics.setColor(18568);
        graphics.drawLine(2, y + 1, 2, y + 27 - 1);
        graphics.drawLine(4, y + 1, 4, y + 27 - 1);
        graphics.drawLine(123, y + 1, 123, y + 27 - 1);
        graphics.drawLine(125, y + 1, 125, y + 27 - 1);
        int x = 11;
        for (int slot = 0; slot < 5; slot++) {
            // This is true only for the slot equal to lastSelected2, which draws its highlighted
            // frame instead.
            if (lastSelected2 + 8 == 8 + slot) {
                iconRenderer.paintFrame(graphics, lastSelected2 + 2, x, y + 14, 0);
            } else {
                iconRenderer.paintFrame(graphics, 8 + slot, x, y + 14, 0);
            }
            // The literal "999" is used when both the value and the peak have hit the cap.
            if (stockCounts[slot] == 999 && fundsPeak[slot] == 999) {
                bannerSprite.drawText(graphics, "999", x + 2, y + 23, 0, 4);
            } else {
                int shift = 0;
                // Two-digit values move 2 pixels left to stay centred. Slots sit 24 pixels apart,
                // starting at x = 11.
                if (stockCounts[slot] > 9) {
                    shift = 2;
                }
                bannerSprite.drawText(graphics, new StringBuffer().append("").append(stockCounts[slot]).toString(), x + 2 - shift, y + 23, 0, 4);
            }
            x += 24;
        }
    }

    private static void initFonts() {
        bannerSprite = new Sprite();
        bannerSprite.setLayerFlags(11636, 2);
        bannerSprite.sequenceIndex = 16777215;
        textPanel = new Sprite();
        textPanel.setLayerFlags(11636, 1);
        textPanel.sequenceIndex = 3229035;
        blackFont = new Sprite();
        blackFont.setLayerFlags(11636, 0);
        blackFont.sequenceIndex = 0;
        grayFont = new Sprite();
        grayFont.setLayerFlags(11636, 3);
        grayFont.sequenceIndex = 12367285;
    }

    public static void initSlots() {
        // Mode 0 and the other mode swap each pair (1/6, 4/8, 7/3, 2/5), so the eight fields
        // always cover slots 1 to 8 once each.
        currentSlot = (byte) (Fonts.mode == 0 ? 1 : 6);
        slotB = (byte) (Fonts.mode == 0 ? 6 : 1);
        slotC = (byte) (Fonts.mode == 0 ? 4 : 8);
        slotE = (byte) (Fonts.mode == 0 ? 8 : 4);
        slotD = (byte) (Fonts.mode == 0 ? 7 : 3);
        slotH = (byte) (Fonts.mode == 0 ? 3 : 7);
        slotF = (byte) (Fonts.mode == 0 ? 2 : 5);
        slotG = (byte) (Fonts.mode == 0 ? 5 : 2);
        // Resource 104 is acquired before its bytes are read and released afterwards.
        acquire(104);
        refresh();
        recordData = (byte[]) getBytes(104);
        release(104);
        refresh();
    }

    public static void playStage() {

        byte accessor = cardOwner[currentStage];
        // difficulty2 must be 1 to 3, cardOwner[currentStage] must be 0 to 3, and currentLane must
        // be 0 to 2, to index stageTable.
        short[] entry = entryPointsA[stageTable[difficulty2 - 1][accessor][currentLane]];

        short stringId1 = entry[0];
        short slot = entry[1];
        System.out.println("string_id=" + stringId1);

        // Each difficulty level above 1 shifts the script id by 8, so difficulty 2 adds 8.
        short scriptId = (short) (entry[2] + ((difficulty2 - 1) * 8));
        short duration = entry[3];
        short type = entry[4];
        short itemId = (short) (stockCounts[slot] + 10);

        scheduleEventAt(
                entry[0],
                currentStage,
                scriptId,
                new short[]{

                        (short) ((clockToMillis(1, 18, 0) >>> 48) & 0xFFFF),
                        (short) ((clockToMillis(1, 18, 0) >>> 32) & 0xFFFF),
                        (short) ((clockToMillis(1, 18, 0) >>> 16) & 0xFFFF),
                        (short) (clockToMillis(1, 18, 0) & 0xFFFF),
                        itemId,
                        tomorrowWeekday()
                });

        pushEvent(24, clockToMillis(1, 18, 0), new short[]{
                -1,
                -1,
                stringId1,
                slot,
                scriptId,
                duration,
                type,
                itemId
        });

        pushEvent(23, clockToMillis(1, 14, 0), new short[]{
                -1,
                -1,
                stringId1,
                slot,
                scriptId,
                duration,
                type,
                itemId
        });

        syncTimers();
    }

    public static void syncTimers() {
        Fonts.startTime = clockToMillis(1, 18, 0);
        Fonts.endTime = clockToMillis(1, 18, 0) + toMillis(0, 5, 0);
    }

    public static short tomorrowWeekday() {
        return (short) (getCalendarField(clockToMillis(1, 18, 0), 7) - 1);
    }

    public static long nextNoonPlus(int hours, int minutes) {
        // Hours 0 to 11 use first argument 0 and the rest use 1, with the hours and minutes offset
        // added to either.
        int hour = getCalendarField(0L, 11);
        long offset = toMillis(0, hours, minutes);
        if (hour >= 0 && hour < 12) {
            return clockToMillis(0, 12, 0) + offset;
        }
        return clockToMillis(1, 12, 0) + offset;
    }

    /**
     * Reads the slot fields, so initSlots must run first.
     */
    public static void resetGame() {
        dayCount = (byte) 40;
        resetStats = true;
        difficulty2 = (byte) 1;
        currentStage = (byte) 0;
        allUnlocked = false;
        Fonts.endTime = 0L;
        Fonts.startTime = 0L;
        // Slots are 1 to 8, and index 0 is never used. Each setStatValue call also recomputes the
        // average kept in stockCounts[4].
        for (byte i = 1; i < 9; i++) {
            idleCounts[i] = (byte) 0;
            setStatValue(i, 0);
        }
        for (byte i = 0; i < 8; i++) {
            cooldowns[i] = (byte) 0;
        }
        setStatValue(currentSlot, rankBytes[currentSlot] + 10);
        funds = (short) 0x96;
        // Every peak starts equal to its current value.
        System.arraycopy(stockCounts, 0, fundsPeak, 0, stockCounts.length);
        for (short i = 1; i < 9; i++) {
            pushEvent(0, baseMillis, new short[]{-2, i, 0});
        }
        pushEvent(8, baseMillis, new short[]{-2, -1, 12});
        pushEvent(7, clockToMillis(0, 12, 1), new short[]{(short) (firstNoonText & 0xffff), 0});
        pushEvent(32, clockToMillis(0, 12, 1), new short[]{-1, -1});
        pushEvent(39, baseMillis, new short[]{-1, -1});
        pushEvent(40, baseMillis, new short[]{-1, -1});
        pushEvent(41, baseMillis, new short[]{-1, -1});
        pushEvent(42, baseMillis, new short[]{-1, -1});
        pushEvent(43, baseMillis, new short[]{-1, -1});
        // Takes the first four bytes of bufferBytes, then always clears flag 0.
        System.arraycopy(bufferBytes, 0, doneFlagsB, 0, doneFlagsB.length);
        doneFlagsB[0] = (byte) 0;
        slotDone[slotB] = (byte) 0;
        slotDone[slotE] = (byte) 0;
        slotDone[slotD] = (byte) 0;
        slotDone[slotG] = (byte) 0;
        slotDone[currentSlot] = (byte) 1;
        slotDone[slotC] = (byte) 1;
        slotDone[slotH] = (byte) 1;
        slotDone[slotF] = (byte) 1;
        if (Fonts.mode == 0) {
            queueEvent(startTextSlot4, 4);
            queueEvent(startTextSlot3, 3);
            queueEvent(startTextSlot2, 2);
        } else {
            queueEvent(startTextSlot8, 8);
            queueEvent(startTextSlot7, 7);
            queueEvent(startTextSlot5, 5);
        }
        queueEvent(eventSlotH, slotC);
        queueEvent(eventSlotH, slotH);
        queueEvent(eventSlotH, slotF);
        // This holds one price per item and must keep 12 entries to match the loop below.
        short[] prices = new short[]{100, 50, 100, 100, 20, 500, 200, 75, 50, 25, 15, 30};
        short[] taken = new short[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        for (int i = 0; i < 12; i++) {
            // pick a random day not used by an earlier item
            int j;
            // Redraws until an unused day turns up, so the 12 items land on distinct days. The
            // random range must offer at least 12 days or this never ends.
            for (j = randomRange(0x27); taken[j] != 0; j = randomRange(0x27)) {
            }
            taken[j] = 1;
            pushEvent(44, offsetTime(j, randomRange(0x17), randomRange(0x3b)), new short[]{(short) ((paymentTextBase + i) & 0xffff), -1, prices[i]});
        }
        for (short i = 1; i < 9; i++) {
            pushEvent(45, baseMillis, new short[]{-1, i});
        }
    }

    public static void setStat(int index, int value) {
        // Clamped to 0 to 999, so 1200 becomes 999 and -5 becomes 0. The peak only rises.
        stockCounts[index] = (short) (Math.min(Math.max(value, 0), 999));
        fundsPeak[index] = (short) (Math.max(stockCounts[index], fundsPeak[index]));
    }

    public static void setStatValue(int slot, int value) {
        // Clamped to 0 to 125, and the peak only rises.
        rankBytes[slot] = (byte) (Math.min(Math.max(value, 0), 125));
        idleCounts[slot] = (byte) (Math.max(rankBytes[slot], idleCounts[slot]));
        // While doneFlagsB[2] is 0, a requested value above 94 forces both the value and its peak
        // to 94, even if the peak was higher.
        if (value > 94 && doneFlagsB[2] == 0) {
            rankBytes[slot] = (byte) (idleCounts[slot] = (byte) 94);
        }
        int total = 0;
        for (int i = 1; i < 9; i++) {
            total += rankBytes[i];
        }
        // Slot 4 holds the truncated average of slots 1 to 8, so a total of 403 gives 50.
        stockCounts[4] = (short) (total / 8);
        fundsPeak[4] = (short) (Math.max(stockCounts[4], fundsPeak[4]));
    }

    /**
     * Counts every threshold the rank reaches, minus one, so -1 means below all of them. With {0,
     * 20, 50} and rank 30, the result is 1. The table need not be sorted.
     */
    private static int findStatLevel(int slot) {
        int level = -1;
        for (int i = 0; i < levelTable.length; i++) {
            if (rankBytes[slot] >= levelTable[i]) {
                level++;
            }
        }
        return level;
    }

    private static short findSlot(int owner) {
        short count = 0;
        short slot;
        // Scans four slots from 5 when flag 16 is set, otherwise from 1. Returns 0 when no owner
        // matches.
        for (slot = (short) (Fonts.instances[Fonts.activeIndex].hasFlag(16) ? 5 : 1); count < 4; slot++) {
            if (cardOwner[slot] == owner) {
                return slot;
            }
            count++;
        }
        return (short) 0;
    }

    /**
     * Only true in state 12.
     */
    public static boolean isSelected(int slot) {
        return stateStack2[stackTop] == 12 && targetSlot == slot;
    }

    private static boolean isCurrentSelected() {
        return stateStack2[stackTop] == 12 && targetSlot == currentStage;
    }
    public static int scoreMax3 = 3;
    public static int countA = 38;
    public static int eventSignalA = 524325;
    public static int eventSlotB = 524410;
    public static int eventSlotC = 524418;
    public static int eventSlotD = 524426;
    public static int eventSlotF = 524442;
    public static int eventSlotG = 524450;
    public static byte[] stepOffsetsA = {0, 30, 65, 125};
    public static byte[] stepIndexB = {0, 3, 4, 5};
    public static boolean flagJ;
    private static int counterDh;
    private static boolean flagAv;
    private static boolean flagAg = false;
    /**
     * Each row is {type, arg, slot, extra...}, and the extra fields depend on the type. eventTimes
     * at the same index holds the time at which the row becomes due. There is room for 80 rows.
     */
    private static short pendingEvents[][] = new short[80][];
    private static long eventTimes[] = new long[80];
    /**
     * pendingSlots (the person), pendingTexts (a bank 8 text index) and pendingData are parallel
     * arrays that form one queue of at most 40 entries, and an entry uses the same index in all
     * three.
     */
    public static short pendingSlots[] = new short[40];
    public static short pendingTexts[] = new short[40];
    public static short pendingData[][] = new short[40][];
    public static byte attemptCount;
    /**
     * Column 2 stays -1 until a result is known. Types 10, 22 and 48 poll it and do nothing until
     * it changes.
     */
    public static short entryStats[][] = new short[30][4];

    // Runs the scheduled event at idx once its time has come.
    public static void processEvent(int idx) {
        // The row is read before the time check, so idx must index a filled row even when the
        // event is not due yet.
        if (counter == 0) return;
        short ev[] = pendingEvents[idx];
        short type = ev[0];
        short arg = ev[1];
        short slot = ev[2];
        if (baseMillis < eventTimes[idx]) return;

        // while the HUD is hidden only these event types are processed
        switch (type) {
        // Except for type 0, the always-allowed types 39 to 43 keep their row queued until their
        // condition holds. That lets them fire after the HUD returns.
        case 0: case 39: case 40: case 41: case 42: case 43: break;
        default: if (hideHud) return;
        }

        switch (type) {
        case 2:
            if (countPendingSchedules() == 0) {
                removeEventAt(idx);
                doneFlags[0] = 1;
                if (arg != -1) displayMessage(arg & 0xffff);
            }
            break;

        case 3:
            if (countPendingSchedules() == 0) {
                removeEventAt(idx);
                short[] arr = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
                // 92 is the character code of the backslash. Strings with two or more backslashes
                // go through scheduleAction instead.
                int pos = instance.countChar(stringAt(arg), 92);
                if (pos >= 2)
                    addSchedule(arg, currentSlot, arg, -1, arr);
                else
                    scheduleEventWithArgs(arg, currentSlot, arr);
                // This chains a new type-3 event with arg+1 until arg reaches the low id of
                // eventSlotI, which is 216.
                if (arg < (eventSlotI & 0xffff))
                    pushEvent(3, baseMillis, new short[]{(short)(arg+1), (short)currentSlot});
            }
            break;

        case 6:
            removeEventAt(idx);
            scheduleEvent(arg, slot);
            break;

        case 44:
            int points = ev[3];
            removeEventAt(idx);
            scheduleEvent(arg, currentSlot);
            // funds are capped at 9999. The amount comes from ev[3] of the row.
            if ((funds += points) > 9999) funds = 9999;
            break;

        case 9:
            removeEventAt(idx);
            addSchedule(eventCall + difficulty2 - 1, currentSlot, eventReturn - 1, -1, null);
            // ev[3] records entryTotal-1, the row the scheduling call just added, so type 10 can
            // wait for that row's result.
            pushEvent(10, baseMillis, new short[]{-2, -1, (short)(entryTotal-1)});
            break;

        case 10:
            short first = entryStats[ev[3]][2];
            if (first != -1) {
                removeEventAt(idx);
                pushEvent(11, baseMillis, new short[]{-1, -1, first});
            }
            break;

        case 17:
            removeEventAt(idx);
            scheduleEventAt(eventBuild, (int)slot, 6, (short[])null);
            pushEvent(18, baseMillis, new short[]{-1, -1});
            break;

        case 18:
            // Only stocks 0 to 3 are checked here; stock 4 does not count. difficulty2 then rises
            // by one.
            if (stockCounts[1] >= 45 && stockCounts[3] >= 45 && stockCounts[2] >= 45 && stockCounts[0] >= 45 && countPendingSchedules() == 0) {
                removeEventAt(idx);
                doneFlags[6] = 1;
                if (eventDeliver != -1) displayMessage(eventDeliver & 0xffff);
                // difficulty2 indexes stepOffsetsA, bytePalette, gridOffsets and stepIndexB, which
                // have 4 entries each, so it must stay within 0 to 3.
                doneFlagsB[1] = 1; difficulty2++;
                pushEvent(9, offsetTime(0,0,10), new short[]{-1, -1});
            }
            break;

        case 19:
            removeEventAt(idx);
            scheduleEventAt(eventInspect, (int)slot, 7, (short[])null);
            pushEvent(20, baseMillis, new short[]{-1, -1});
            break;

        case 20:
            boolean ok = true;
            // Rank 0 is skipped; only slots 1 to 8 must reach 0x30 (48).
            for (int s = 1; s < 9; s++)
                if (rankBytes[s] < 0x30) { ok = false; break; }
            if (ok && countPendingSchedules() == 0) {
                removeEventAt(idx);
                doneFlags[7] = 1;
                if (eventReport != -1) displayMessage(eventReport & 0xffff);
                doneFlagsB[2] = 1; difficulty2++;
                pushEvent(9, offsetTime(0,0,10), new short[]{-1, -1});
            }
            break;

        case 21:
            removeEventAt(idx);
            addSchedule((difficulty2 == 1 ? eventSlotA : eventSlotD) + currentStage - 1, currentStage, eventSlotB - 1, -1, null);
            pushEvent(22, baseMillis, new short[]{-2, -1, (short)(entryTotal-1)});
            break;

        case 22:
            int res = entryStats[ev[3]][2];
            if (res != -1) {
                removeEventAt(idx);
                int off = 0;
                switch(difficulty2) {
                    case 1: off = res==0 ? eventSlotB : eventSlotC; break;
                    default: off = res==0 ? eventSlotE : eventSlotF; break;
                }
                scheduleEvent(off + currentStage - 1, currentStage);
                // Answering this prompt lowers the rank of the current stage by 20.
                setStatValue(currentStage, rankBytes[currentStage] - 20);
                if (difficulty2 == 1) pushEvent(17, baseMillis, new short[]{-1, (short)currentStage});
                else if (difficulty2 == 2) pushEvent(19, baseMillis, new short[]{-1, (short)currentStage});
            }
            break;

        case 23:
            removeEventAt(idx);
            java.lang.System.out.println("trigger date");
            int gid = ev[3] + 1;
            scheduleEventWithArgs(gid, currentStage, new short[]{ev[8]});
            break;

        case 24:
            if (currentEvent == ev[6]) Fonts.instances[currentStage].setFlag(256, true);
            // The timeout checks run before the success check. Once 30 seconds have passed while
            // the slot is selected, the attempt is treated as missed even if the stock target is
            // met.
            if (baseMillis > eventTimes[idx] + toMillis(0,0,30) && isCurrentSelected()) {
                removeEventAt(idx);
                // After two misses the lane advances. Lane 2 never advances, so it retries without
                // limit.
                if (++attemptCount >= 2 && currentLane != 2) {
                    currentLane++; attemptCount = 0;
                    pushEvent(26, nextNoonPlus(0,1), new short[]{-1, -1});
                } else {
                    long when = clockToMillis(1,18,0);
                    enqueueAndTrack(ev[3] + 5, currentStage, ev[5],
                        new short[]{(short)(when>>>48), (short)(when>>>32), (short)(when>>>16), (short)when, (short)(stockCounts[ev[4]] + 10), tomorrowWeekday()});
                    // The type-25 row carries the stock target, current stock plus 10, in ev[8].
                    // That target becomes the success threshold of the next type-24 round.
                    pushEvent(25, baseMillis, new short[]{-1, -1, ev[3], ev[4], ev[5], ev[6], ev[7], (short)(stockCounts[ev[4]]+10)});
                }
            } else if (baseMillis > eventTimes[idx] + toMillis(0,5,0)) {
                removeEventAt(idx);
                if (++attemptCount >= 2 && currentLane != 2) {
                    currentLane++; attemptCount = 0;
                    pushEvent(26, nextNoonPlus(0,1), new short[]{-1, -1});
                } else {
                    long t1 = clockToMillis(1,18,0);
                    scheduleEventAt(ev[3]+4, currentStage, ev[5],
                        new short[]{(short)(t1>>>48), (short)(t1>>>32), (short)(t1>>>16), (short)t1, (short)(stockCounts[ev[4]]+10), tomorrowWeekday()});
                    pushEvent(25, baseMillis, new short[]{-1, -1, ev[3], ev[4], ev[5], ev[6], ev[7], (short)(stockCounts[ev[4]]+10)});
                }
            } else if (currentEvent == ev[6] && isCurrentSelected()) {
                removeEventAt(idx);
                if (stockCounts[ev[4]] >= ev[8]) {
                    doneFlags[ev[5]] = 1;
                    queueEvent(ev[3]+2, currentStage);
                    enqueue(eventDispatch, currentStage, new short[]{ev[7]});
                    pushEvent(27, offsetTime(0,0,15), new short[]{(short)(ev[3]+6), -1});
                    flagI = true;
                    if (difficulty2 == 1 && currentLane == 0)
                        pushEvent(6, nextNoonPlus(0,30), new short[]{(short)(eventSupply&0xffff), (short)currentStage});
                    // Lanes run 0 to 2. Success past lane 2 ends the series through type 21 and
                    // resets both Fonts timers.
                    if (++currentLane > 2) {
                        pushEvent(21, nextNoonPlus(0,30), new short[]{-1, -1});
                        Fonts.lastTimeA = 0L; Fonts.lastTimeB = 0L;
                    } else {
                        attemptCount = 0;
                        pushEvent(26, nextNoonPlus(0,1), new short[]{-1, -1});
                    }
                } else if (++attemptCount >= 2 && currentLane != 2) {
                    // Before moving on, this removes the newest entryStats row whose column 3 is
                    // set.
                    for (int k = entryTotal-1; k >= 0; k--)
                        if (entryStats[k][3] != -1) { removeSchedule(k); break; }
                    currentLane++; attemptCount = 0;
                    pushEvent(26, nextNoonPlus(0,1), new short[]{-1, -1});
                } else {
                    long t2 = clockToMillis(1,18,0);
                    enqueueAndTrack(ev[3]+3, currentStage, ev[5],
                        new short[]{(short)(t2>>>48), (short)(t2>>>32), (short)(t2>>>16), (short)t2, (short)(stockCounts[ev[4]]+10), tomorrowWeekday()});
                    pushEvent(25, baseMillis, new short[]{-1, -1, ev[3], ev[4], ev[5], ev[6], ev[7], (short)(stockCounts[ev[4]]+10)});
                }
            }
            break;

        case 25:
            removeEventAt(idx);
            // Type 23 is due at an earlier clock offset than type 24, so its message comes before
            // the next attempt window.
            pushEvent(24, clockToMillis(1,18,0), new short[]{-1, -1, ev[3], ev[4], ev[5], ev[6], ev[7], ev[8]});
            pushEvent(23, clockToMillis(1,14,0), new short[]{-1, -1, ev[3], ev[4], ev[5], ev[6], ev[7], ev[8]});
            syncTimers();
            break;

        case 26:
            removeEventAt(idx);
            playStage();
            break;

        case 27:
            if (isCurrentSelected()) {
                removeEventAt(idx);
                queueEvent(arg, currentStage);
                setStatValue(currentStage, rankBytes[currentStage] + 10);
            } else if (baseMillis > eventTimes[idx] + toMillis(0,2,0)) {
                removeEventAt(idx);
                scheduleEvent(arg, currentStage);
                setStatValue(currentStage, rankBytes[currentStage] + 10);
            }
            break;

        case 30:
            int key = ev[3];
            // While the top of stateStack2 is 12, the row is kept and retried on a later pass.
            if (stateStack2[stackTop] == 12) break;
            removeEventAt(idx);
            // The reminder is dropped if its doneFlags entry was set in the meantime. Fields from
            // ev[4] onward are passed through as arguments.
            if (doneFlags[key] == 0) {
                short[] sub = new short[ev.length - 4];
                System.arraycopy(ev, 4, sub, 0, sub.length);
                scheduleEventWithArgs(arg, currentSlot, sub);
            }
            break;

        case 31:
            int z = ev[3];
            removeEventAt(idx);
            if (doneFlags[z] == 0) flagJ = false;
            break;

        case 33:
            if (Fonts.instances[currentSlot].isReady(currentEvent)) {
                removeEventAt(idx);
                doneFlags[12] = 1;
                if (eventClaim != -1) displayMessage(eventClaim & 0xffff);
            }
            break;

        case 32:
            removeEventAt(idx);
            scheduleEventAt(eventOpenDoor, (int)currentSlot, 12, (short[])null);
            pushEvent(33, baseMillis, new short[]{-1, -1});
            pushEvent(30, clockToMillis(1,12,0), new short[]{(short)(eventTrade&0xffff), -1, 12});
            break;

        case 48:
            int res2 = entryStats[ev[3]][2];
            if (res2 != -1) {
                removeEventAt(idx);
                if (res2 == 1) flagAg = true;
                else banner = false;
                removeEventsOfType(30);
                removeEventsOfType(12);
                removeEventsOfType(14);
                int total = countActiveSchedules();
                // This walks the schedules from the highest menu index down to 0 and skips rows
                // whose column 0 is 2.
                for (int kk = total - 1; kk >= 0; kk--) {
                    int si = findActiveSchedule(kk);
                    if (entryStats[si][3] != -1 && entryStats[si][0] != 2)
                        removeSchedule(si);
                }
                // A failed save is only logged, and the event is already removed, so it is not
                // retried.
                try { saveGame(1); } catch (Exception ex) { java.lang.System.out.println("recordstore save 2 exception"); }
            }
            break;

        case 7:
            removeEventAt(idx);
            setActorsFlag(true);
            queueEvent(arg, slot);
            currentMessage = new byte[]{0,0,0};
            Fonts.instances[Fonts.activeIndex].insertIntoSlot(3);
            break;

        case 0:
            int target = ev[3];
            byte need = animData[target];
            // Rank and stock must both reach animData[target]. Each success queues the next
            // target, until the last index of animData.
            if (rankBytes[slot] >= need && stockCounts[cardOwner[slot]] >= need && isSelected(slot)) {
                removeEventAt(idx);
                queueEvent((short)((eventBase & 0xffff)+target), slot);
                if (target < animData.length - 1)
                    pushEvent(0, baseMillis, new short[]{-2, slot, (short)(target+1)});
            }
            break;

        case 45:
            if (stockCounts[cardOwner[slot]] >= 0x1e) {
                removeEventAt(idx);
                // slotDone keeps the slot messages from being queued a second time for the same
                // slot.
                if (slotDone[slot] != 1) {
                    slotDone[slot] = 1;
                    queueEvent((eventSlotG - 1) + slot, slot);
                    queueEvent(eventSlotH, slot);
                }
            }
            break;

        case 39:
            if (isSelected(currentSlot)) {
                removeEventAt(idx);
                queueEvent(dayCount == 40 ? eventPayA : eventPayB, currentSlot);
                queueEvent(eventSlotH, currentSlot);
            }
            break;

        case 40:
            if (funds < 50) {
                removeEventAt(idx);
                queueEvent(eventRestock, 0);
                if (rankBytes[currentSlot] <= 0x1c)
                    queueEvent(eventFee, 0);
            }
            break;

        case 41:
            if (isSelected(currentSlot) && talkStep==6 && activeSession.sequenceIndex==40) {
                removeEventAt(idx);
                enqueueAndTrack(eventGuard, (int)currentSlot, 13, (short[])null);
                pushEvent(34, baseMillis, new short[]{-1, -1});
            }
            break;

        case 42:
            if (talkStep==6 && activeSession.sequenceIndex==41) {
                removeEventAt(idx);
                queueEvent(eventRelease & 0xffff, targetSlot);
            }
            break;

        case 34:
            if (rankBytes[currentSlot] >= 0x1c) {
                removeEventAt(idx);
                queueEvent(eventMark & 0xffff, currentSlot);
                doneFlags[13] = 1;
                if (eventSeal != -1) displayMessage(eventSeal & 0xffff);
                doneFlagsB[0] = 1;
                pushEvent(35, baseMillis, new short[]{-1, -1});
            }
            break;

        case 35:
            if (stateStack2[stackTop] == 11 && activity == 13) {
                removeEventAt(idx);
                pushEvent(9, baseMillis, new short[]{-1, -1});
            }
            break;

        case 43:
            if (stateStack2[stackTop] != 11) break;
            short action = activity;
            // The reset fires only when the top state is 11, flagAo is set, and the current action
            // is not in this list.
            if (action==2 || action==28 || action==0 || action==13 || action==17 ||
                action==24 || action==7 || action==8 || action==1 || !flagAo) break;
            removeEventAt(idx);
            queueEvent(eventReset, 0);
            break;

        case 8:
            // raises the stored threshold in place until it exceeds the current stock
            if (stockCounts[4] >= ev[3]) {
                finished2 = true;
                // ev[3] is changed inside the queued row, and the row is never removed, so the
                // raised threshold applies to the next pass. For example, stock 100 with threshold
                // 96 gives 96 + 14 = 110. Stock 50 with threshold 40 gives 52.
                while (stockCounts[4] - ev[3] >= 0) {
                    if (stockCounts[4] >= 0x60 && stockCounts[4] < 0x6b) ev[3] += 0xe;
                    else if (stockCounts[4] >= 0x6e && stockCounts[4] < 0x7d) ev[3] = 0x7d;
                    else ev[3] += 0xc;
                }
            }
            break;

        case 11:
            int id = ev[3];
            findSlot(id);
            removeEventAt(idx);
            short slot2 = (short)gridOffsets[difficulty2];
            int entry2;
            // + binds tighter than &, so this is (eventStart + id) & 0xffff.
            if (difficulty2 == 3) entry2 = eventStart + id & 0xffff;
            else entry2 = eventReturn + id & 0xffff;
            scheduleEventAt(entry2, (int)currentSlot, slot2, new short[]{(short)stepOffsetsA[difficulty2]});
            flagAv = true;
            counterDh = 0;
            pushEvent(12, baseMillis, new short[]{-1, -1, (short)id});
            // Six type-30 reminders and one closing type-31 are spread over increasing offsets.
            // Each reminder is dropped if its doneFlags entry is already set when it comes due.
            pushEvent(30, offsetTime(0,12,0), new short[]{(short)(eventSignalA&0xffff), -1, slot2, (short)id, (short)stepOffsetsA[difficulty2]});
            pushEvent(30, offsetTime(1,0,0), new short[]{(short)(eventSignalA&0xffff), -1, slot2, (short)id, (short)stepOffsetsA[difficulty2]});
            pushEvent(30, offsetTime(1,12,0), new short[]{(short)(eventSignalB&0xffff), -1, slot2, (short)id, (short)stepOffsetsA[difficulty2]});
            pushEvent(30, offsetTime(2,0,0), new short[]{(short)(eventSignalB&0xffff), -1, slot2, (short)id, (short)stepOffsetsA[difficulty2]});
            pushEvent(30, offsetTime(2,12,0), new short[]{(short)(eventSignalC&0xffff), -1, slot2, (short)id, (short)stepOffsetsA[difficulty2]});
            pushEvent(30, offsetTime(3,0,0), new short[]{(short)(eventSignalC&0xffff), -1, slot2, (short)id, (short)stepOffsetsA[difficulty2]});
            pushEvent(31, offsetTime(4,0,0), new short[]{(short)(eventBeaconA&0xffff), -1, slot2});
            break;

        case 12:
            int el = ev[3];
            // The threshold depends on difficulty2. For example, with difficulty2 = 2 the stock
            // must reach bytePalette[2], which is 65.
            if (stockCounts[el] >= bytePalette[difficulty2]) {
                removeEventAt(idx);
                short slim = findSlot(el);
                currentStage = (byte)slim;
                doneFlags[gridOffsets[difficulty2]] = 1;
                if (eventAlarm + difficulty2 - 1 != -1)
                    displayMessage(eventAlarm + difficulty2 - 1 & 0xffff);
                if (slotDone[slim] != 1) {
                    slotDone[slim] = 1;
                    queueEvent(eventSlotG + slim - 1, currentStage);
                    queueEvent(eventSlotH, currentStage);
                }
                short off2 = (short)stepIndexB[difficulty2];
                scheduleEventAt(eventBeaconB + difficulty2 - 1, currentSlot, off2,
                    new short[]{slim, slim, slim, (short)bytePalette[difficulty2], slim});
                pushEvent(14, baseMillis, new short[]{-1, -1, slim});
                pushEvent(30, offsetTime(0,12,0), new short[]{(short)(eventRoute&0xffff), -1, off2, slim, (short)bytePalette[difficulty2]});
                pushEvent(30, offsetTime(1,0,0), new short[]{(short)(eventRoute&0xffff), -1, off2, slim, (short)bytePalette[difficulty2]});
                pushEvent(30, offsetTime(1,12,0), new short[]{(short)(eventHold&0xffff), -1, off2, slim, (short)bytePalette[difficulty2]});
                pushEvent(30, offsetTime(2,0,0), new short[]{(short)(eventHold&0xffff), -1, off2, slim, (short)bytePalette[difficulty2]});
                pushEvent(30, offsetTime(2,12,0), new short[]{(short)(eventLink&0xffff), -1, off2, slim, (short)bytePalette[difficulty2]});
                pushEvent(30, offsetTime(3,0,0), new short[]{(short)(eventLink&0xffff), -1, off2, slim, (short)bytePalette[difficulty2]});
                pushEvent(31, offsetTime(4,0,0), new short[]{(short)(eventNotice&0xffff), -1, off2});
            }
            break;

        case 14:
            int tr = ev[3];
            if (rankBytes[tr] >= bytePalette[difficulty2] && countPendingSchedules() == 0) {
                removeEventAt(idx);
                doneFlags[stepIndexB[difficulty2]] = 1;
                if (eventOrder != -1) displayMessage(eventOrder & 0xffff);
                attemptCount = 0; currentLane = 0;
                // At difficulty2 3 no new stage round is started.
                if (difficulty2 < 3)
                    pushEvent(26, offsetTime(0,0,2), new short[]{-1, -1});
            }
            break;

        case 5:
            // The row is never removed, so every pass with no pending schedules adds 1 to ranks 1
            // to 8 again.
            if (countPendingSchedules() == 0) {
                doneFlagsB[2] = 1;
                for (int w = 1; w < 9; w++) setStatValue(w, rankBytes[w] + 1);
            }
            break;
        }
    }

    /**
     * The loop counts down from the count taken at the start. If one event throws, it is logged
     * and the loop continues, and a row not yet removed is tried again on the next pass.
     */
    public static void processEvents() {
        int i = counter;
        while (--i >= 0) {
            try {
                processEvent(i);
            } catch (Exception e) {
                e.printStackTrace();
                java.lang.System.out.println("12 error description:" + e);
            }
        }
    }

    public static void queueEvent(int p1, int p2) {
        enqueue(p1, p2, (short[])null);
    }

    public static void enqueue(int p1, int p2, short[] p3) {
        // When 40 entries are queued, further entries are silently dropped.
        if (pendingCount >= 40) return;
        // p2 is cut to a byte before widening, so only values from -128 to 127 survive; 200 is
        // stored as -56. p1 keeps only its low 16 bits, so 524301 is stored as 13.
        pendingSlots[pendingCount] = (short)(byte)p2;
        pendingTexts[pendingCount] = (short)p1;
        pendingData[pendingCount] = p3;
        pendingCount++;
    }

    public static void enqueueAndTrack(int p1, int p2, int p3, short[] p4) {
        enqueue(p1, p2, p4);
        scheduleEventAt(p1, p2, p3, p4);
        // This reads the last entryStats row and relies on scheduleEventAt having just appended
        // it. The row's column 0 changes from 0 to 1, and other values are left as they are.
        if (entryStats[entryTotal-1][0] == 0) entryStats[entryTotal-1][0] = 1;
    }

    public static int findPendingCode(int id) {
        // This matches against the value stored from p2, not p1, and returns the first, oldest
        // match.
        for (int i = 0; i < pendingCount; i++)
            if (pendingSlots[i] == id) return i;
        return -1;
    }

    public static void removePending(int idx) {
        // Later entries shift down one place and keep their order. idx must be between 0 and
        // pendingCount-1, because pendingCount is decremented unconditionally.
        for (int i = idx+1; i < pendingCount; i++) {
            pendingSlots[i-1] = pendingSlots[i];
            pendingData[i-1] = pendingData[i];
            pendingTexts[i-1] = pendingTexts[i];
        }
        pendingCount--;
    }
    public static int baseCount = 3;
    public static int dateFormat = 11;
    public static int textBank2First = 131072;
    public static int textBank6Item34 = 393250;
    public static int textBank8Item115 = 524403;
    public static int flagOnText = 524505;
    public static int flagOffText = 524506;
    public static int groupOneText = 524509;
    public static int groupTwoText = 524510;
    public static int groupThreeText = 524511;
    public static int groupOtherText = 524512;
    public static int textBank9Item29 = 589853;

    public static byte[] stepThresholds = {0, 30, 65, 125};

    // Schedule queue: up to 30 entries
    public static short[][] entryData = new short[30][];
    /**
     * Stores baseMillis as it was when the entry was added.
     */
    public static long[] entryTimes = new long[30];

    /**
     * Stores the type in element 0, with any data after it. When all 80 slots are used, the event
     * is dropped silently.
     */
    public static void pushEvent(int eventType, long deliveryTime, short[] data) {
        if (counter >= 80) {
            return;
        }
        if (data != null) {
            pendingEvents[counter] = new short[data.length + 1];
            System.arraycopy(data, 0, pendingEvents[counter], 1, data.length);
        } else {
            pendingEvents[counter] = new short[1];
        }
        pendingEvents[counter][0] = (short)(eventType);
        eventTimes[counter] = deliveryTime;
        counter++;
    }

    public static void removeEventsOfType(int eventType) {
        int counter2 = counter;
        int i;
        // Walks downward, so the entry swapped in from the end has always been checked already.
        // Survivors are not kept in their original order.
        while ((i = --counter2) >= 0) {
            if (pendingEvents[i][0] == eventType) {
                pendingEvents[i] = pendingEvents[--counter];
                eventTimes[i] = eventTimes[counter];
            }
        }
    }

    /**
     * Moves the last event into the freed slot, so order is not kept. The slot must be below
     * counter.
     */
    public static void removeEventAt(int slot) {
        pendingEvents[slot] = pendingEvents[--counter];
        eventTimes[slot] = eventTimes[counter];
    }

    public static void scheduleEvent(int eventType, int baseTime) {
        addSchedule(eventType, baseTime, -1, -1, null);
    }

    public static void scheduleEventWithArgs(int eventType, int baseTime, short[] data) {
        // schedule with additional data
        addSchedule(eventType, baseTime, -1, -1, data);
    }

    public static void scheduleEventAt(int eventType, int itemId, int slot, short[] data) {
        // cancel existing schedules owned by the slot, then schedule one owned by it
        cancelSchedulesFor(slot);
        // itemId becomes record[1], and slot becomes the owner that cancelSchedulesFor matches.
        addSchedule(eventType, itemId, -1, slot, data);
    }

    public static void addSchedule(int type, int slotId, int subType, int itemId, short[] data) {
        // Evict the oldest entry when the queue is full
        if (entryTotal >= 30) {
            // Removal shifts entries and keeps their order, so index 0 always holds the oldest.
            removeSchedule(0);
        }

        int index = entryTotal;

        // Copy any provided data into the schedule record
        short[] record = new short[(data == null ? 0 : data.length) + 2];
        if (data != null) {
            System.arraycopy(data, 0, record, 2, data.length);
        }
        // Only 16 bits are kept; for example, 65537 is stored as 1.
        record[0] = (short) (type & 0xFFFF);
        record[1] = (short) slotId;

        entryData[index] = record;
        // State 0 means not yet ready and is what countPendingSchedules counts. An owner of -1
        // means the entry has no owner.
        entryStats[index][0] = 0;
        entryStats[index][1] = (short)(subType & 0xFFFF);
        entryStats[index][2] = -1;
        entryStats[index][3] = (short)itemId;
        entryTimes[index] = baseMillis;
        entryTotal++;
    }

    /**
     * Walks from the end so the shift in removeSchedule cannot skip an entry. Because of the -1
     * test, an id of -1 cancels nothing.
     */
    public static void cancelSchedulesFor(int id) {
        // remove any schedule whose owner id matches
        for (int i = entryTotal - 1; i >= 0; i--) {
            if (entryStats[i][3] != -1 && entryStats[i][3] == id) {
                removeSchedule(i);
            }
        }
    }

    public static void removeSchedule(int index) {
        for (int i = index + 1; i < entryTotal; i++) {
            entryData[i - 1] = entryData[i];
            entryStats[i - 1] = entryStats[i];
            entryTimes[i - 1] = entryTimes[i];
        }

        // Rows are shifted by reference, so after the loop the last two slots share one array. A
        // fresh row breaks that link, because addSchedule writes the stats into the row in place
        // and would otherwise overwrite the entry below it.
        entryStats[entryTotal - 1] = new short[4];
        entryTotal--;
    }

    /**
     * Returns the index of the count-th owned entry, counting from the newest. When there are
     * fewer, it returns how many were found instead of an index.
     */
    public static int findActiveSchedule(int count) {
        int found = 0;
        for (int i = entryTotal - 1; i >= 0; i--) {
            if (entryStats[i][3] != -1) {
                if (found == count) return i;
                found++;
            }
        }

        return found;
    }

    public static int countPendingSchedules() {
        int cnt = 0;
        for (int i = 0; i < entryTotal; i++) {
            if (entryStats[i][0] == 0) cnt++;
        }

        return cnt;
    }

    public static int countActiveSchedules() {
        int cnt = 0;
        for (int i = 0; i < entryTotal; i++) {
            if (entryStats[i][3] != -1) cnt++;
        }

        return cnt;
    }

    /**
     * The owner id indexes doneFlags, so this only works for entries with an owner from 0 to 41;
     * an entry with owner -1 throws. States 1 and 2 both mark the entry ready (state 2), and other
     * values leave it unchanged.
     */
    public static void markScheduleReady(int entryIndex) {
        switch (doneFlags[entryStats[entryIndex][3]]) {
            case 1:
                entryStats[entryIndex][0] = 2;
                break;

            case 2:
                entryStats[entryIndex][0] = 2;
                break;

            default:
                // ignore unknown states
        }
    }

    /**
     * Sprite 0 of the record is the template id, element 1 the character index, and the arguments
     * start at element 2.
     */
    public static final String getMessage(int index) {
        short[] data = entryData[index];
        String template = stringAt(entryData[index][0]);
        int charData = data[1];
        return formatMessage(template, charData, entryData[index], 2);
    }

    /**
     * Expands a template. "[A:B]" yields A when the active character has flag 16, otherwise B; ']'
     * closes the block. "<A:B>" yields A only when both the active character and the given
     * character have flag 16; '>' closes it. Blocks do not nest, because only one closing
     * character is held at a time.
     */
    public static String formatMessage(String s, int pCharacterIndex, short[] pFnArgs, int pFnArgIndex) {
        StringBuffer result = new StringBuffer();
        int sourceStartIndex = 0;

        int specialArgIndex = pFnArgIndex;
        int terminator = 0;
        boolean inBlock = false;

        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            String res;

            if (!(ch == '[')) {
                if (ch == '<') {
                    result.append(s.substring(sourceStartIndex, i));
                    i = Fonts.instances[Fonts.activeIndex].hasFlag(16) && Fonts.instances[pCharacterIndex].hasFlag(16) ? i : s.indexOf(':', i);
                    sourceStartIndex = i + 1;
                    inBlock = true;
                    terminator = 62;
                } else if ((ch == ':' && inBlock) || ch == terminator) {
                    result.append(s.substring(sourceStartIndex, i));
                    i = s.indexOf(terminator, i);
                    sourceStartIndex = i + 1;
                    inBlock = false;
                } else if (ch == '%') {
                    result.append(s.substring(sourceStartIndex, i));

                    // Reads the code character after '%', so a template must not end in a lone
                    // '%'.
                    ch = s.charAt(++i);

                    switch (ch) {
                        case 't':
                            try {
                                // Takes four arguments as one long, most significant first.
                                // Masking stops a negative short from filling the high bits; for
                                // example {0, 0, 1, 2} gives 65538.
                                long date = ((long)(pFnArgs[specialArgIndex++] & 0xFFFF) << 48) |
                                             ((long)(pFnArgs[specialArgIndex++] & 0xFFFF) << 32) |
                                             ((long)(pFnArgs[specialArgIndex++] & 0xFFFF) << 16) |
                                             ((long)(pFnArgs[specialArgIndex++] & 0xFFFF));
                                result.append(formatLongDate(date));
                            } catch (Exception e) {
                                result.append("???");
                            }
                            break;
                        case 'z':
                            // Uses one argument: 1 selects the on text and any other value the off
                            // text. The chosen text is expanded with no arguments, so it may only
                            // use codes that take none.
                            res = stringAt(pFnArgs[specialArgIndex++] == 1 ? flagOnText : flagOffText);
                            res = formatMessage(res, 0, null, 0);
                            result.append(res);
                            break;
                        case 'c':
                            try {
                                result.append(menuLabels[pCharacterIndex]);
                            } catch (Exception ex) {
                                System.out.println("character_id=" + pCharacterIndex);
                                System.out.println("pCharacterNames.length=" + menuLabels.length);
                                for (int j = 0; j < menuLabels.length; j++) {
                                    System.out.println(j + " pCharacterNames[l]=" + menuLabels[j]);
                                }
                                result.append("???");
                            }
                            break;
                        case 'f':
                        case 'g':
                        case 'h':
                        case 'i':
                        case 'j':
                            // 'f' through 'j' map to indices 2 through 6. These codes, like
                            // 'o'-'r', '1'-'8', 'm' and 'Q', are not guarded, so a missing entry
                            // throws to the caller.
                            result.append(itemNames2[ch - 100]);
                            break;
                        case 'n':
                            try {
                                int v = pFnArgs[specialArgIndex++];
                                int count = menuLabels.length;
                                int index = (int)(bank * count) + (v % count);
                                // A negative argument gives a negative remainder, which is caught
                                // and shown as "???".
                                index = v % count;
                                result.append(menuLabels[index]);
                            } catch (Exception ex) {
                                result.append("???");
                            }
                            break;
                        case 's':
                            try {
                                result.append(hintTexts[pFnArgs[specialArgIndex++]]);
                            } catch (Exception ex) {
                                result.append("???");
                            }
                            break;
                        case 'b':
                            try {
                                result.append(hintTexts[cardOwner[pCharacterIndex]]);
                            } catch (Exception ex) {
                                result.append("???");
                            }
                            break;
                        case 'q':
                        case 'o':
                        case 'p':
                        case 'r':
                            // 'o', 'p', 'q' and 'r' map to indices 0 to 3.
                            result.append(hintTexts[ch - 111]);
                            break;
                        case 'd':
                            try {
                                result.append(pFnArgs[specialArgIndex++]);
                            } catch (Exception ex) {
                                result.append("???");
                            }
                            break;
                        case 'D':
                            try {
                                result.append(itemNames[pFnArgs[specialArgIndex++]]);
                            } catch (Exception ex) {
                                result.append("???");
                            }
                            break;
                        case 'm':
                            result.append(PlayerProfile.playerName);
                            break;
                        case 'l':
                          try {
                              int i1 = pFnArgs[specialArgIndex++];
                              result.append(itemNames2[i1]);
                          } catch (Exception ex) {
                              result.append("???");
                          }
                          break;
                        case 'G':
                            res = "''";
                            result.append(res);
                            break;
                        case '-':
                            result.append("------------");
                            break;
                        case '1':
                        case '2':
                        case '3':
                        case '4':
                        case '5':
                        case '6':
                        case '7':
                        case '8':
                            // '1' through '8' map to labels 1 to 8. Label 0 is reached only
                            // through %c or %n.
                            result.append(menuLabels[ch - 48]);
                            break;
                        case 'Q':
                            result.append(getString(dateFormat));
                            break;
                        case 'L':
                            // 1 and 6, 2 and 5, and 3 and 7 each share a text; any other value
                            // uses the fallback text.
                            int l = pFnArgs[specialArgIndex++];
                            switch (l) {
                                case 1:
                                case 6:
                                    l = groupOneText;
                                    break;
                                case 2:
                                case 5:
                                    l = groupTwoText;
                                    break;
                                case 3:
                                case 7:
                                    l = groupThreeText;
                                    break;
                                default:
                                    l = groupOtherText;
                                    break;
                            }

                            try {
                                res = stringAt(l);
                                result.append(formatMessage(res, 0, null, 0));
                            } catch (Exception ex) {
                                result.append("???");
                            }
                        default:
                          break;
                    }

                    // Resumes copying after the code character, so an unrecognised code is dropped
                    // together with its '%'.
                    sourceStartIndex = i + 1;
                }
             } else {
                result.append(s.substring(sourceStartIndex, i));
                // A '[' with no ':' before its ']' keeps its text whether or not the flag is set.
                int endIndex = s.indexOf(':', i);
                if (endIndex == -1 || s.indexOf(']', i) != -1 && endIndex > s.indexOf(']', i)) {
                    endIndex = i;
                }

                i = Fonts.instances[Fonts.activeIndex].hasFlag(16) ? i : endIndex;
                sourceStartIndex = i + 1;
                inBlock = true;
                terminator = 93;
            }
        }

        result.append(s.substring(sourceStartIndex, s.length()));
        return result.toString();
    }

    /**
     * Returns null on failure. Callers that use the result without checking fall into their own
     * catch blocks.
     */
    public static final RecordStore openStore(String name, boolean create) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, create);
            return store;
        } catch (Exception ex) {
            System.out.println("recordstore exception " + ex);
        }

        return null;
    }

    /**
     * A null store is tolerated, because the resulting exception is caught and logged.
     */
    public static final void closeStore(RecordStore store) {
        try {
            store.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("close recordstore exception" + ex);
        }
    }

    /**
     * Reads only the first two fields of slot 1, the time and allUnlocked, which saveGame writes
     * first. Returns null when the slot is missing or unreadable.
     */
    public static long[] readSlotSummary() {
        try {
            RecordStore store = openStore("NYNights1", false);
            byte[] data = store.getRecord(1);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            long[] slotData = new long[2];
            slotData[0] = stream.readLong();
            slotData[1] = stream.readBoolean() ? 1L : 0L;
            closeStore(store);
            return slotData;
        } catch (Exception ex) {
            System.out.println("recordstore 1 exception" + ex);
            return null;
        }
    }

    /**
     * The reads must follow the exact order and sizes that saveGame writes. Any change to one
     * needs the same change to the other.
     */
    public static void loadGame(int slot) throws Exception {
        loading = false;

        RecordStore store = openStore("NYNights" + slot, false);
        byte[] data;
        try {
            data = store.getRecord(1);
        } finally {
            closeStore(store);
        }
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));

        baseMillis = stream.readLong();
        currentDate.setTime(baseMillis);
        calendar.setTime(currentDate);

        allUnlocked = stream.readBoolean();

        actionCode = stream.readInt();

        costMultiplier = stream.readByte();
        difficulty = stream.readByte();
        dayCount = stream.readByte();
        difficulty2 = stream.readByte();

        currentStage = stream.readByte();
        attemptCount = stream.readByte();
        currentLane = stream.readByte();

        gameReady = stream.readBoolean();
        hasEvent1 = stream.readBoolean();
        finished = stream.readBoolean();

        stream.read(cooldowns);

        // Runs before the names are read, so menuLabels[0] set below wins over anything it puts
        // there.
        loadStrings();
        // All stored names must be read to keep the stream in position, but only the first is
        // kept.
        for (int slotId1 = 0; slotId1 < menuLabels.length; slotId1++) {
            if (slotId1 == 0) {
                menuLabels[0] = stream.readUTF();
            } else {
                stream.readUTF();
            }
        }

        PlayerProfile.styleIndices = new byte[3];
        stream.read(PlayerProfile.styleIndices);
        PlayerProfile.primaryColors = new int[3];
        PlayerProfile.secondaryColors = new int[4];

        PlayerProfile.partColors = new byte[3];
        stream.read(PlayerProfile.partColors);
        PlayerProfile.skinColor = stream.readInt();
        PlayerProfile.groupData = characterGroups[PlayerProfile.skinColor];
        PlayerProfile.modelSet = stream.readInt();
        Fonts.mode = PlayerProfile.modelSet;
        PlayerProfile.playerName = stream.readUTF();

        // Only the palette and style indices are stored. The colours are rebuilt from boardGrid
        // and levelData2, which must already be filled, as must characterGroups above.
        PlayerProfile.primaryColors = new int[]{boardGrid[PlayerProfile.modelSet][0][PlayerProfile.styleIndices[0]], boardGrid[PlayerProfile.modelSet][1][PlayerProfile.styleIndices[1]], boardGrid[PlayerProfile.modelSet][2][PlayerProfile.styleIndices[2]]};
        PlayerProfile.secondaryColors = new int[]{levelData2[PlayerProfile.modelSet][0][PlayerProfile.styleIndices[0]], levelData2[PlayerProfile.modelSet][1][PlayerProfile.styleIndices[1]], levelData2[PlayerProfile.modelSet][2][PlayerProfile.styleIndices[2]], 4224336};

        PlayerProfile.firstTotal = stream.readLong();
        PlayerProfile.secondTotal = stream.readLong();

        readShorts(stream, stockCounts);
        readShorts(stream, fundsPeak);

        funds = stream.readShort();
        stream.read(doneFlagsB);
        stream.read(rankBytes);
        stream.read(idleCounts);
        stream.read(slotDone);
        // actionCounts must already be allocated with the length it had when saved, since read
        // fills exactly that many bytes.
        stream.read(actionCounts);

        for (int slotId1 = 0; slotId1 < flagTable.length; slotId1++) {
            stream.read(flagTable[slotId1]);
        }

        // All 80 slots are stored whatever the count, with empty slots stored as null.
        counter = stream.readInt();
        readLongs(stream, eventTimes);

        for (int slotId1 = 0; slotId1 < pendingEvents.length; slotId1++) {
            pendingEvents[slotId1] = readNullableShorts(stream);
        }

        stream.read(doneFlags);
        for (int slotId1 = 0; slotId1 < entryData.length; slotId1++) {
            entryData[slotId1] = readNullableShorts(stream);
        }

        for (int slotId1 = 0; slotId1 < entryStats.length; slotId1++) {
            readShorts(stream, entryStats[slotId1]);
        }

        readLongs(stream, entryTimes);
        entryTotal = stream.readInt();
        readShorts(stream, pendingSlots);
        readShorts(stream, pendingTexts);

        for (int slotId1 = 0; slotId1 < pendingData.length; slotId1++) {
            pendingData[slotId1] = readNullableShorts(stream);
        }

        pendingCount = stream.readInt();
    }

    public static void saveGame(int slot) throws Exception {
    boolean deleted = false;
        // Deletes repeatedly until deletion fails, so the store is always created fresh and its
        // single record gets id 1, which is the id loadGame and readSlotSummary read.
        do {
            deleted = false;

            try {
                RecordStore.deleteRecordStore("NYNights" + slot);
                deleted = true;
            } catch (Exception ex) { }
        } while (deleted);

        ByteArrayOutputStream baos = new ByteArrayOutputStream(5000);
        DataOutputStream stream = new DataOutputStream(baos);

        stream.writeLong(baseMillis);
        stream.writeBoolean(allUnlocked);

        stream.writeInt(actionCode);

        stream.writeByte(costMultiplier);
        stream.writeByte(difficulty);
        stream.writeByte(dayCount);
        stream.writeByte(difficulty2);

        stream.writeByte(currentStage);
        stream.writeByte(attemptCount);
        stream.writeByte(currentLane);

        stream.writeBoolean(gameReady);
        stream.writeBoolean(hasEvent1);
        stream.writeBoolean(finished);

        stream.write(cooldowns);

        for (int slotId1 = 0; slotId1 < menuLabels.length; slotId1++) {
            stream.writeUTF(menuLabels[slotId1]);
        }

        stream.write(PlayerProfile.styleIndices);
        stream.write(PlayerProfile.partColors);

        stream.writeInt(PlayerProfile.skinColor);
        stream.writeInt(PlayerProfile.modelSet);

        stream.writeUTF(PlayerProfile.playerName);

        stream.writeLong(PlayerProfile.firstTotal);
        stream.writeLong(PlayerProfile.secondTotal);

        writeShorts(stream, stockCounts);
        writeShorts(stream, fundsPeak);

        stream.writeShort(funds);

        stream.write(doneFlagsB);
        stream.write(rankBytes);
        stream.write(idleCounts);
        stream.write(slotDone);
        stream.write(actionCounts);

        for (int slotId1 = 0; slotId1 < flagTable.length; slotId1++) {
            stream.write(flagTable[slotId1]);
        }

        stream.writeInt(counter);
        writeLongs(stream, eventTimes);

        for (int slotId1 = 0; slotId1 < pendingEvents.length; slotId1++) {
            writeNullableShorts(stream, pendingEvents[slotId1]);
        }

        stream.write(doneFlags);
        for (int slotId1 = 0; slotId1 < entryData.length; slotId1++) {
            short[] dataCopy = null;
            if (entryData[slotId1] != null) {
                dataCopy = new short[entryData[slotId1].length];
                System.arraycopy(entryData[slotId1], 0, dataCopy, 0, entryData[slotId1].length);
            }

            writeNullableShorts(stream, dataCopy);
        }

        for (int slotId1 = 0; slotId1 < entryStats.length; slotId1++) {
            writeShorts(stream, entryStats[slotId1]);
        }

        writeLongs(stream, entryTimes);
        stream.writeInt(entryTotal);
        writeShorts(stream, pendingSlots);
        writeShorts(stream, pendingTexts);

        for (int slotId1 = 0; slotId1 < pendingData.length; slotId1++) {
            writeNullableShorts(stream, pendingData[slotId1]);
        }

        stream.writeInt(pendingCount);

        stream.flush();
        stream.close();

        byte[] data = baos.toByteArray();
        baos.close();

        RecordStore store = null;
        try {
            // Errors from here on are logged and passed on to the caller; the slot's earlier store
            // was already deleted above.
            store = openStore("NYNights" + slot, true);
            store.addRecord(data, 0, data.length);
        } catch (Exception ex) {
            System.out.println("ex=" + ex);
            throw ex;
        } finally {
            closeStore(store);
            baos = null;
            data = null;
            System.gc();
        }
    }

    public static void loadLanguage() {
        try {
            RecordStore store = openStore("NYNightsLangauge", false);
            byte[] data = store.getRecord(1);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            // An empty record gives -1, the same value used when no language store can be read.
            bank = stream.read();
            stream.close();
            closeStore(store);
            data = null;
            System.gc();
        } catch (Exception ex) {
            System.out.println("recordstore 4 exception" + ex);
            bank = -1;
        }
    }

    public static void saveLanguage() {
        try {
            RecordStore.deleteRecordStore("NYNightsLangauge");
        } catch (Exception ex) { }

        try {
            RecordStore store = openStore("NYNightsLangauge", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(baos);
            // Only the low 8 bits are written, so the stored range is 0 to 255. A bank of -1 would
            // come back as 255.
            stream.write(bank);
            stream.flush();
            stream.close();
            byte[] bytes = baos.toByteArray();
            store.addRecord(bytes, 0, bytes.length);
            closeStore(store);
            bytes = null;
            System.gc();
        } catch (Exception ex) {
            System.out.println("recordstore 5 exception" + ex);
        }
    }

    /**
     * Opening without create throws when the store is absent, which gives false here.
     */
    public static final boolean optionsStoreExists() {
        boolean result = false;

        try {
            closeStore(RecordStore.openRecordStore("NYNightsOptions", false));
            result = true;
        } catch (Exception ex) { }

        return result;
    }

    /**
     * If the store is missing, the current values are kept.
     */
    public static void loadOptions() {
        try {
            RecordStore store = openStore("NYNightsOptions", false);
            byte[] data = store.getRecord(1);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            soundEnabled = stream.readBoolean();
            autoPlay = stream.readBoolean();
            closeStore(store);
        } catch (Exception ex) {
            System.out.println("recordstore 3 exception" + ex);
        }
    }

    public static void saveOptions() {
        try {
            RecordStore.deleteRecordStore("NYNightsOptions");
        } catch (Exception ex) { }

        try {
            RecordStore store = openStore("NYNightsOptions", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(baos);
            stream.writeBoolean(soundEnabled);
            stream.writeBoolean(autoPlay);
            stream.flush();
            stream.close();
            byte[] bytes = baos.toByteArray();
            store.addRecord(bytes, 0, bytes.length);
            closeStore(store);
            bytes = null;
            System.gc();
        } catch (Exception ex) {
            System.out.println("recordstore 4 exception" + ex);
        }
    }

    public static void writeShorts(DataOutputStream stream, short[] array) throws Exception {
        for (int i = 0; i < array.length; i++) {
            stream.writeShort(array[i]);
        }
    }

    /**
     * The array's length sets how many values are read, so it must match the length that was
     * written.
     */
    public static void readShorts(DataInputStream stream, short[] array) throws Exception {
        for (int i = 0; i < array.length; i++) {
            array[i] = stream.readShort();
        }
    }

    public static void writeLongs(DataOutputStream stream, long[] array) throws Exception {
        for (int i = 0; i < array.length; i++) {
            stream.writeLong(array[i]);
        }
    }

    public static void readLongs(DataInputStream stream, long[] array) throws Exception {
        for (int i = 0; i < array.length; i++) {
            array[i] = stream.readLong();
        }
    }

    // A null array is written as length -1
    public static void writeNullableShorts(DataOutputStream stream, short[] array) throws Exception {
        if (array == null) {
            stream.writeInt(-1);
            return;
        }

        stream.writeInt(array.length);
        writeShorts(stream, array);
    }

    /**
     * A length of 0 gives an empty array, not null; only -1 gives null.
     */
    public static short[] readNullableShorts(DataInputStream stream) throws Exception {
        int length = stream.readInt();
        if (length == -1) {
            return null;
        }

        short[] array = new short[length];
        readShorts(stream, array);
        return array;
    }
    public static int BUTTONS = 3;

    private static Object getObject(int n)
    {
        // Ids below 50 (10 per language) are redirected to the current language's bank: with bank
        // 2, id 13 becomes 3 + 20 = 23.
        if (n < LANGUAGE_FIRST_BANK * languageNames.length && n < LANGUAGE_FIRST_BANK * languageNames.length)
            n = n % LANGUAGE_FIRST_BANK + bank * LANGUAGE_FIRST_BANK;
        return cache[n];
    }

    public static byte[] getBytes(int n)
    {
        if (n < LANGUAGE_FIRST_BANK * languageNames.length && n < LANGUAGE_FIRST_BANK * languageNames.length)
            n = n % LANGUAGE_FIRST_BANK + bank * LANGUAGE_FIRST_BANK;
        return(byte[])cache[n];
    }

    public static String getString(int n)
    {
        // The high 16 bits pick the string table and the low 16 bits the entry: (2 << 16) | 7 with
        // bank 1 reads cache[12][7].
        int translationIndex = (n >>> 16);
        n &= 0x0000FFFF;
        translationIndex %= LANGUAGE_FIRST_BANK;
        translationIndex += bank * LANGUAGE_FIRST_BANK;

        int itemPerLang = ((byte[][]) cache[translationIndex]).length / languageNames.length;
        return new String(((byte[][]) cache[translationIndex])[n]);
    }
    private static int findBlock(int n)
    {
        if (n < LANGUAGE_FIRST_BANK * languageNames.length)
            n = n % LANGUAGE_FIRST_BANK + bank * LANGUAGE_FIRST_BANK;
        int c = -1;
        // Subtracts block sizes until the id goes negative: id 55 passes 50 language entries,
        // leaving 5, so it falls in block 5.
        do
        {
            c++;
            n -= counts[c];
        } while (n >= 0);
        return c;
    }
    // Reads a number stored as 7-bit groups, most significant first; a set high bit means more follow.
    private static int readVarInt(InputStream is)
    {
        int x = 0;
        try
        {
            int y;
            do
            {
                y = (byte) is.read();
                // Bytes 0x81 0x05 give (1 << 7) | 5 = 133. A read failure returns whatever was
                // gathered so far.
                x = (x << 7) | (y & 127);
            } while (y < 0);
        }
        catch (Exception err) { }
        return x;
    }

    public static final int LANGUAGE_FIRST_BANK = 10;

    public static final int THREAD_IDLE = 1;
    public static final int THREAD_ACTIVATED = 2;
    public static final int THREAD_READY = 3;
    public static final int THREAD_LOADING = 4;
    public static int loadState;
    private static Object cache[];
    private static byte flags[];
    private static int counts[];
    public static final void refresh()
    {
        loadState = THREAD_READY;
        for (int index = 0, block = 0; block < 7; block++)
        {
            int n = counts[block];
            // Frees entries that are loaded but no longer armed, and stops once this block's
            // unload count reaches zero.
            while (counts[block + 14] > 0)
            {
                if ((flags[index] & (RESOURCE_ARMED | RESOURCE_LOADED)) == RESOURCE_LOADED)
                {
                    cache[index] = null;
                    flags[index] &= ~RESOURCE_LOADED;
                    counts[block + 14]--;
                }
                index++;
                n--;
            }
            // Skips the rest of the block so index stays aligned with the next block's first
            // entry.
            index += n;
        }
        System.gc();
        loadState = THREAD_LOADING;
        for (int block = 0, index = 0; block < 7; block++)
        {
            int n = counts[block];
            if (counts[block + 7] > 0)
            {
                DataInputStream is = null;
                try
                {
                    // Each block's data is the resource named by its number. Entries appear in
                    // index order, each prefixed by its length.
                    is = new DataInputStream(new Object().getClass().getResourceAsStream("/" + block));
                    while (counts[block + 7] > 0)
                    {
                        int bytes = readVarInt(is);
                        // Entries that are not waiting to load are skipped by their length prefix,
                        // so the stream stays in step with index.
                        if ((flags[index] & (RESOURCE_ARMED | RESOURCE_LOADED)) != RESOURCE_ARMED)
                        {
                            is.skipBytes(bytes);
                        }
                        else
                        {
                            int type = bytes;
                            // The length includes this type byte, so raw data is one byte shorter:
                            // a prefix of 5 holds 4 data bytes.
                            bytes = is.read();
                            type--;
                            switch (bytes)
                            {
                                case 3:
                                    // drop string tables of the languages other than the current one
                                    for (int i = 0; i < LANGUAGE_FIRST_BANK * languageNames.length; i++)
                                    {
                                        byte array[][] = cache[i] instanceof byte[][] ? (byte[][]) cache[i] : null;
                                        for (int j = 0; array != null && j < array.length && !(i >= LANGUAGE_FIRST_BANK * bank && i < LANGUAGE_FIRST_BANK * bank + LANGUAGE_FIRST_BANK); j++)
                                            array[j] = null;
                                    }
                                    // A string table holds a count, then each string with its own
                                    // length prefix.
                                    byte[][] loaded = new byte[readVarInt(is)][];
                                    for (int id = 0; id < loaded.length; id++)
                                    {
                                        loaded[id] = new byte[readVarInt(is)];
                                        is.readFully(loaded[id]);
                                    }
                                    cache[index] = loaded;
                                    break;
                                default:
                                    cache[index] = new byte[bytes = type];
                                    is.readFully((byte[])cache[index]);
                                    break;
                            }
                            flags[index] |= RESOURCE_LOADED | RESOURCE_PERMANENT;
                            counts[block + 7]--;
                            Thread.yield();
                        }
                        index++;
                        n--;
                    }
                    is.close();
                    Object closed = null;
                }
                catch (Exception err)
                {
                    // a missing or broken resource leaves the rest of its block unloaded
                    try { is.close(); } catch (Exception e) { }
                }
            }
            index += n;
        }
        System.gc();
        loadState = THREAD_IDLE;
    }

    public static void init()
    {
        loadState = THREAD_IDLE;
        cache = new Object[120];
        flags = new byte[120];
        // [0..6] resources per block, [7..13] pending loads, [14..20] pending unloads
        counts = new int[21];
        // Sizes must add up to the 120 cache slots. Blocks 0 to 4 hold the 50 language entries.
        counts[0] = 10;
        counts[1] = 10;
        counts[2] = 10;
        counts[3] = 10;
        counts[4] = 10;
        counts[5] = 51;
        counts[6] = 19;
    }

    public static void unload(int n)
    {
        if (n < LANGUAGE_FIRST_BANK * languageNames.length)
            n = n % LANGUAGE_FIRST_BANK + bank * LANGUAGE_FIRST_BANK;
        // A released entry still waiting to unload is reloaded instead, so its pending unload is
        // cancelled. Clearing both flags first lets acquire re-arm the entry and count it as a fresh
        // load.
        if ((flags[n] & (RESOURCE_ARMED | RESOURCE_LOADED)) == RESOURCE_LOADED)
            counts[findBlock(n) + 14]--;
        flags[n] &= ~RESOURCE_ARMED;
        flags[n] &= ~RESOURCE_LOADED;
        acquire(n);
    }
    static final int RESOURCE_ARMED = 1;
    static final int RESOURCE_LOADED = 2;
    static final int RESOURCE_PERMANENT = 4;
    public static void acquire(int n)
    {
        if (n < LANGUAGE_FIRST_BANK * languageNames.length)
            n = n % LANGUAGE_FIRST_BANK + bank * LANGUAGE_FIRST_BANK;
        if ((flags[n] & RESOURCE_ARMED) != 0)
            return;
        flags[n] |= RESOURCE_ARMED;

        int c = findBlock(n);
        // A loaded entry being re-armed was waiting to unload, so that pending unload is cancelled
        // instead.
        if ((flags[n] & RESOURCE_LOADED) == 0)
            counts[c + 7]++;
        else
            counts[c + 14]--;
        // Only an idle loader is flagged, so a running refresh is not disturbed.
        if (loadState == THREAD_IDLE)
        {
            loadState = THREAD_ACTIVATED;
        }
    }

    public static void release(int n)
    {
        if (n < LANGUAGE_FIRST_BANK * languageNames.length)
            n = n % LANGUAGE_FIRST_BANK + bank * LANGUAGE_FIRST_BANK;
        if ((flags[n] & RESOURCE_ARMED) == 0)
            return;
        flags[n] &= ~RESOURCE_ARMED;

        int c = findBlock(n);
        if ((flags[n] & RESOURCE_LOADED) != 0)
            counts[c + 14]++;
        else
            counts[c + 7]--;
        if (loadState == THREAD_IDLE)
        {
            loadState = THREAD_ACTIVATED;
        }
    }
  public static boolean editMode = false;
  private static int updateEvent = 0;
  private Graphics graphic;
  public Image screenBuffer;
  public static int startMode;
  private static Sprite textRenderer;
    private static int screenDepth = 0;
    private static int stateDepth = 0;
  public static boolean overwriteSave = false;
  public static int textOn = 0;
  public static int textOff = 1;
  public static int textBank0Id3 = 3;
  public static int pageTitleKey = 9;
  public static int textMainMenu = 10;
  public static int textSoundPrompt = 19;
  public static int textVersion = 24;
  public static int textFooter = 26;
  public static int textLoading = 37;
  /**
   * Text ids pack the bank in the upper 16 bits and the entry in the lower 16. For example, 65541
   * is 1 << 16 | 5, and 393231 is 6 << 16 | 15, which is in bank 6 (menuTextBank).
   */
  public static int textBank1Id5 = 65541;
  public static int menuTextBank = 6;
  public static int textNewGamePrompt = 393231;
  public static int textOverwritePrompt = 393232;
  public static int textYes = 393233;
  public static int textNo = 393234;
  public static int textPointsLeft = 393246;
  public static int creationTextBank = 7;
  public static int textCodeA = 458752;
  public static int textSettings = 458755;
  public static int textStatsTitle = 458756;
  public static int textOptionA = 458758;
  public static int textOptionB = 458759;
  public static int textBank8Id38 = 524326;
  public static int textBank8Id47 = 524335;
  public static int textBank8Id131 = 524419;
  public static int textBank8Id176 = 524464;
  public static int textBank8Id215 = 524503;
  public static int extraTextBank = 9;
  public static int textBank9Id17 = 589841;
  public static int textBank9Id19 = 589843;
  public static int textBank9Id48 = 589872;
  public static int textBank9Id53 = 589877;
  public static int textBank9Id63 = 589887;
  public static int textBank9Id74 = 589898;
  public static int textBank9Id127 = 589951;
  public static int textBest = 589953;
  public static int textBank9Id135 = 589959;
  public static int textScoreLabel = 589963;
  private Player musicPlayer = null;
  public static long tickTime = 0L;
  public static boolean cardRendererVisible = false;
  public static boolean gameRunning = false;
  private static String[] statNames;
  public static long lockTimer;
  private static String dialogueId;
  private static int lockState;
  private static byte[] menuActions;
  private static byte[] dialogueActions;
  private static byte[] menuActionsBase;
  private static byte[] menuActionsExtra;
  private static int fadeLevel;
  private static String version;
  private static String footerText;
  private static byte[] versionBytes;
  private static int nameLength;
  private static int lastMenuCursor;
  private static int creationStep;
  private static boolean optionASelected;
  private static boolean atEdgeRow;
  private static String nameB;
  private static boolean prevOptionASelected;
  private static String nameA;
  private static int partDial;
  private static int dialSelected;
  private static int lastMsgIndex;
  public static boolean startedFlag;
  private static int pointsLeft;
  private static boolean keyRepeating;
  private static int drawnIndex;
  private static short[] statValues = new short[5];

  private final void soundPromptScreen(int phase, int depth, int[] param) {
    switch (phase) {
      case 2:

        // bgImage is shared with the game-state screen and is loaded only when absent.
        if (bgImage == null) {
          bgImage = loadImage(1048580);
        }
        gameRunning = false;
        dialogueId = getString(textSoundPrompt);
        menuIndex = 0;
        drawnIndex = -1;
        menuReady = false;
        needsRedraw = true;

        break;

      case 3:

        saveOptions();

        return;

      case 0:

        if (depth != stackTop) {
          return;
        }

        int choice = pollSelection(choiceLabels.length);

        // menuReady is tested before this frame's choice is read, so the screen change comes one
        // update after the choice, and the paint in between shows the loading line.
        if (menuReady) {
          replaceScreen(1, true, param);
        }

        if (choice >= 0) {
          closePlayer();
          clearPlaying();
          // Entry 0 of the prompt turns sound on, and any other entry turns it off.
          soundEnabled = soundOn = (choice == 0);
          menuReady = true;
        }

        return;

      case 1:

        if (needsRedraw) {
          graphics.drawImage(bgImage, 0, 0, 20);
          backBuffer.getGraphics().drawImage(bgImage, 0, 0, 20);
          drawDialog(dialogueId, choiceLabels, menuIndex, -1, 54, -1, 0, false);
          drawLabels(bannerSprite, -1, 0);
          needsRedraw = false;
        } else {
          if (menuIndex != drawnIndex) {
            drawListAt(choiceLabels, menuIndex);
            drawnIndex = menuIndex;
          }
        }

        if (menuReady) {
          bannerSprite.drawText(graphics, new StringBuffer().append(getString(textLoading)).append("...").toString(), 0x40, 0x96, 0xc, 1);
        }

        return;

      default:

        return;
    }

  }

  private final void mainMenuScreen(int phase, int depth, int[] param) {

    switch (phase) {
      case 2:

        refresh();

        if (menuSprite == null) {
          menuSprite = new Sprite(968);
        }

        lockState = 1;
        lockTimer = 50L;

        if (bgImage == null) {
          bgImage = loadImage(1048580);
        }

        fadeLevel = 30;
        needsRedraw = true;
        drawnIndex = -1;
        version = getString(textVersion);

        versionBytes = new byte[version.length()];
        // For example, a 5-character version gives 17.
        nameLength = versionBytes.length + 12;
        footerText = getString(textFooter);
        acquire(menuTextBank);
        acquire(extraTextBank);
        refresh();

        long[] saveInfo = readSlotSummary();

        // Entries are action codes, which also index helpStrings when painted. Code 1 appears only
        // when a save exists, and code 2 only when saveInfo[1] is non-zero.
        if (saveInfo == null) {
          menuActionsBase = new byte[] { 0, 3, 4, 6 };
        } else {
          if (saveInfo[1] == 0L) {
            menuActionsBase = new byte[] { 1, 0, 3, 4, 6 };
          } else {
            menuActionsBase = new byte[] { 1, 0, 3, 2, 4, 6 };
          }

          // The label becomes the best text plus the date from saveInfo[0], and case 4 rebuilds it
          // the same way.
          helpStrings[1] = new StringBuffer().append(getString(textBest)).append(" ").append(formatNumericDate(saveInfo[0])).toString();
        }

        menuActionsExtra = new byte[] { 7, 8, 9 };
        dialogueShown = false;
        refreshAudio();
        refresh();
        playSound(0, true);
        totalTime = System.currentTimeMillis();
        break;

      case 3:

        bgImage = (backgroundImage = null);
        version = (footerText = null);
        versionBytes = null;
        menuActionsBase = (menuActions = (menuActionsExtra = null));
        // A game started from here plays its mini-games as activities, not as Extras.
        dialogueShown = false;
        release(menuTextBank);
        refresh();
        refreshAudio();
        break;

      case 0:

        if (depth != stackTop) {
          return;
        }

        boolean chosen = false;
        lockTimer -= (long) frameDelta;
        // lockState 1 fades in, 2 shows the list, 3 asks the new-game question, and 4 asks whether
        // to overwrite the save.
        switch (lockState) {
          case 1:

            // fadeLevel starts at 30 and drops 5 for every 50 ms of frame time, so the list opens
            // after six steps, about 300 ms.
            if (lockTimer <= 0L) {
              fadeLevel = Math.max(fadeLevel - 5, 0);
              lockTimer = 50L;
              if (fadeLevel <= 0) {
                setDialogue(menuActionsBase, null, getString(textMainMenu));
              }
            }

            break;

          case 2: {

            int pollResult = pollSelection(menuActions.length);
            // -1 means back: inside a submenu (dialogueActions set) it returns to the base list,
            // otherwise it acts like action 6. Any other negative result means nothing was chosen
            // this frame.
            if (pollResult == -1) {
              if (dialogueActions != null) {
                setDialogue(menuActionsBase, null, getString(textMainMenu));
                break;
              }

              pushScreen(34, param);
              break;
            }

            if (pollResult >= 0) {
              chosen = true;
              needsRedraw = true;
            }
            break;
          }

          case 3: {

            int pollResult = pollSelection(2);
            if (pollResult == -1) {
              lockState = 2;
              menuIndex = lastMenuCursor;
              needsRedraw = true;
              break;
            }

            if (pollResult >= 0) {
              // Both answers open the creation screen, but only the first sets startedFlag.
              // Without it, creationScreen jumps straight to its last page.
              startedFlag = pollResult == 0;
              pushScreen(2, param);
            }
            break;
          }

          case 4: {

            int pollResult = pollSelection(2);
            // Yes (0) sets overwriteSave and moves on to the new-game question. No (1) and back
            // (-1) return to the list at the saved cursor, and other values wait.
            if (pollResult != -1 && pollResult != 1) {
              if (pollResult == 0) {
                overwriteSave = true;
                needsRedraw = true;
                lockState = 3;
              }
              break;
            }

            lockState = 2;
            menuIndex = lastMenuCursor;
            needsRedraw = true;
            break;
          }

          default:
            break;
        }

        if (chosen) {
          lastMenuCursor = menuIndex;
          switch (menuActions[menuIndex]) {
            case 0:

              // With a save the overwrite question comes first, and its cursor starts on No (index
              // 1).
              menuIndex = (readSlotSummary() != null ? 1 : 0);
              lockState = (readSlotSummary() != null ? 4 : 3);
              break;

            case 1:

              dialogueIndex = 1;
              resetStack(30, true, param);
              break;

            case 2:

              // Passing the base list as dialogueActions marks this as a submenu, so back returns
              // to it. menuIndex is then reset to 0, because setDialogue restored lastMenuCursor.
              setDialogue(menuActionsExtra, menuActionsBase, helpStrings[2]);
              menuIndex = 0;
              break;

            case 3:

              editMode = false;
              pushScreen(3, param);
              break;

            case 4:

              pushScreen(4, param);
              break;

            case 6:

              pushScreen(34, param);
              break;

            case 7:

              dialogueShown = true;
              pushScreen(21, param);
              break;

            case 8:

              dialogueShown = true;
              pushScreen(20, param);
              break;

            case 9:

              dialogueShown = true;
              pushScreen(19, param);
              break;

            case 10:

              pushScreen(22, param);
              break;

            default:
              break;
          }
        }

        return;

      case 4:

        menuIndex = lastSelected;
        needsRedraw = true;
        drawnIndex = -1;
        cardRendererVisible = false;
        listTitle = dialogueActions != null ? helpStrings[2] : getString(textMainMenu);

        long[] info = readSlotSummary();

        if (info != null) {
          helpStrings[1] = new StringBuffer().append(getString(textBest)).append(" ").append(formatNumericDate(info[0])).toString();
        }

        return;

      case 1:

        graphics.setClip(0, 0, 128, 160);
        if (needsRedraw) {
          graphics.drawImage(backBuffer, 0, 0, 0);
        }

        if (needsRedraw) {
          graphics.drawImage(bgImage, 0, 0, 20);
          backBuffer.getGraphics().drawImage(bgImage, 0, 0, 20);
        }

        switch (lockState) {
          case 2: {

            String[] labels = new String[menuActions.length];
            for (int i = 0; i < menuActions.length; i++) {
              // Each action code is also the index of its label.
              labels[i] = helpStrings[menuActions[i]];
            }

            if (needsRedraw) {
              drawDialog(listTitle, labels, menuIndex, -1, 56, -1, 0, false);
              needsRedraw = false;
              drawnIndex = menuIndex;
              lastSelected = menuIndex;
            } else {
              if (drawnIndex != menuIndex) {
                drawListAt(labels, menuIndex);
                drawnIndex = menuIndex;
                lastSelected = menuIndex;
              }
            }

            drawLabels(bannerSprite, dialogueActions != null ? 1 : -1, 0);

            break;
          }

          case 3:
          case 4: {

            String text = lockState == 3 ? getString(textNewGamePrompt) : getString(textOverwritePrompt);
            String[] labels = new String[] { getString(textYes), getString(textNo) };

            if (needsRedraw) {
              drawDialog(text, labels, menuIndex, -1, 56, -1, 0, false);
              drawLabels(bannerSprite, 1, 0);
              needsRedraw = false;
              break;
            }

            if (drawnIndex != menuIndex) {
              drawListAt(labels, menuIndex);
              drawnIndex = menuIndex;
            }

            break;
          }

          default:
            break;
        }
        break;

      default:
        break;
    }

  }

  private static void setDialogue(byte[] menuList, byte[] dialogueList, String title) {
    // Every list change restarts from lockState 2 at lastMenuCursor, with the fade cleared.
    menuIndex = lastMenuCursor;
    listTitle = title;
    dialogueActions = dialogueList;
    menuActions = menuList;
    lockTimer = 50L;
    fadeLevel = 0;
    lockState = 2;
    needsRedraw = true;
  }

  private static String buildStatusText() {
    return new StringBuffer().append(getString(textScoreLabel)).append(" ").append(getString(soundEnabled ? textOn : textOff)).toString();
  }

  private final void creationScreen(int phase, int depth, int[] param) {

    switch (phase) {
      case 2:

        editMode = false;
        acquire(creationTextBank);
        refresh();
        prevOptionASelected = true;
        optionASelected = startedFlag;
        nameA = getString(textCodeA);
        nameB = getString(textCodeB);
        initKeyLetters();
        initPartDials();
        iconSprite = new Sprite(696);
        pointsLeft = 20;
        lastMsgIndex = -1;
        creationStep = 0;
        hintCount = 0;
        // The preview sprite first ticks after 500 ms and then every 100 ms.
        lockTimer = 500L;

        for (byte b = 0; b < 5; b++) {
          statValues[b] = 0;
        }

        return;

      case 0:

        if (depth != stackTop) {
          break;
        }

        lockTimer -= (long) frameDelta;
        if (lockTimer <= 0L) {
          playerSprite.tick();
          lockTimer = 100L;
        }

        // creationStep 0 and 1 last one update each, 2 picks option A or B, 3 edits the name, 4
        // picks parts, 5 picks colours, 6 spends stat points, and 7 shows the closing pages.
        // Without startedFlag the flow goes from 0 straight to 7.
        switch (creationStep) {
          case 0:

            creationStep++;
            needsRedraw = true;
            if (!startedFlag) {
              creationStep = 7;
            }
            break;

          case 1:

            creationStep++;
            needsRedraw = true;

            break;

          case 2:

            // A bit set in pressedKeys but not in heldKeys is a key newly down, so these masks
            // react to fresh presses rather than keys already held.
            if ((pressedKeys & ~heldKeys & 0x40092) != 0) {
              optionASelected = true;
              needsRedraw = true;
              // Rebuilding the dials only when the option changed keeps the part and colour picks
              // made for the same option.
              if (creationStep == 2 && prevOptionASelected != optionASelected) {
                initPartDials();
              }
              prevOptionASelected = optionASelected;
              break;
            }

            if ((pressedKeys & ~heldKeys & 0x80248) != 0) {
              optionASelected = false;
              needsRedraw = true;
              if (creationStep == 2 && prevOptionASelected != optionASelected) {
                initPartDials();
              }
              prevOptionASelected = optionASelected;
            }
            break;

          case 3:

            if (updateTextInput()) {
              if (optionASelected) {
                nameA = getInputText();
              } else {
                nameB = getInputText();
              }
              needsRedraw = true;
            }
            break;

          case 4:

            needsRedraw = true;
            updatePartDials();

            break;

          case 5:

            needsRedraw = true;
            handleEditorKeys();

            break;

          case 6:

            if (pressedKeys == 0) {
              keyRepeating = false;
              repeatDelay = 500;
              refresh();
            } else if ((pressedKeys & ~heldKeys & 0x2000e) != 0) {
              selectedRow = Math.max(selectedRow - 1, 0);
              repeatDelay = 500;
              needsRedraw = true;
            } else if ((pressedKeys & ~heldKeys & 0x100380) != 0) {
              selectedRow = Math.min(selectedRow + 1, 3);
              repeatDelay = 500;
              needsRedraw = true;
            }

            adjustSlot(524872, 1);
            adjustSlot(262290, -1);

            // Leaving the stat page needs all 20 points spent. Setting step 7 here also keeps the
            // shared advance test below from firing, since that test needs a step below 6.
            if (pointsLeft == 0 && (pressedKeys & ~heldKeys & 0x208020) != 0) {
              creationStep = 7;
              needsRedraw = true;
              transitionTimer = 150;
            }
            break;

          case 7:

            if ((pressedKeys & ~heldKeys & 0x208020) != 0) {
              // The first confirm turns to the second page (hintCount 1), and the second confirm
              // builds the character.
              if (hintCount < 1) {
                ++hintCount;
                needsRedraw = true;
                break;
              }

              if (!startedFlag) {
                // Skipped creation gives 5 to each of the four stats, the same 20 points the stat
                // page hands out.
                statValues[0] = 5;
                statValues[1] = 5;
                statValues[2] = 5;
                statValues[3] = 5;
                transitionTimer = 150;
                creationStep++;
              }

              applyAppearance();
              dialogueIndex = -1;
              resetStack(30, true, param);
            }

            break;

          default:
            break;
        }

        // move on to the next step
        if (((pressedKeys & ~heldKeys & 0x208020) != 0 && creationStep != 3 || (pressedKeys & ~heldKeys & 0x208000) != 0 && creationStep == 3
            || creationStep == 3 && (pressedKeys & ~heldKeys & 0x100000) != 0 || (pressedKeys & ~heldKeys & 0x100380) != 0
            && (creationStep == 2 || creationStep == 4 && partDial == 2 && atEdgeRow || creationStep == 5
                && dialSelected == 3 && atEdgeRow))
            && creationStep < 6 && creationStep > 1) {
          // Reached from steps 2 to 5 on confirm, but step 3 uses a narrower confirm mask without
          // 0x20 and also accepts 0x100000. The down mask advances from step 2, and from steps 4
          // and 5 only after a press on the last row has set atEdgeRow.
          needsRedraw = true;
          holdFlag = true;

          if (creationStep == 2 && prevOptionASelected != optionASelected) {
            initPartDials();
          }
          prevOptionASelected = optionASelected;

          ++creationStep;
          // Leaving the name step with an empty buffer restores the default name of the chosen
          // option. Entering the step loads the current name into the buffer.
          if (creationStep == 3 && inputBuffer.length() == 0 || creationStep == 4 && inputBuffer.length() == 0) {
            if (optionASelected) {
              nameA = getString(textCodeA);
              setInputText(nameA);
            } else {
              nameB = getString(textCodeB);
              setInputText(nameB);
            }
          } else {
            if (creationStep == 3) {
              setInputText(optionASelected ? nameA : nameB);
            }
          }
        // go back to the previous step
        } else if (((pressedKeys & ~heldKeys & 0x4000) != 0 || creationStep == 3 && (pressedKeys & ~heldKeys & 0x20000) != 0
            || (pressedKeys & ~heldKeys & 0x2000e) != 0 && (creationStep == 4 && partDial == 0 && atEdgeRow || creationStep == 5
                && dialSelected == 0 && atEdgeRow))
            && creationStep >= 2) {
          // This stepwise back only runs with startedFlag set. Without it only step 7 reacts,
          // first unwinding hint pages and then leaving the screen.
          if (startedFlag) {
            needsRedraw = true;
            holdFlag = true;

            if (creationStep <= 2) {
              --creationStep;
              popScreen(true);
            } else if (creationStep == 3) {
              --creationStep;
              setInputText(optionASelected ? nameA : nameB);
            } else if (creationStep == 4) {
              --creationStep;
            } else if (creationStep == 5) {
              --creationStep;
            } else if (creationStep == 6) {
              // From the stat page, back goes to step 5 with the row reset to 0.
              --creationStep;
              creationStep = 5;
              selectedRow = 0;
              if (hintCount > 0) {
                --hintCount;
                ++creationStep;
              }
            } else if (hintCount > 0) {
              --hintCount;
              needsRedraw = true;
            } else {
              --creationStep;
              needsRedraw = true;
            }
          } else {
            if (creationStep == 7) {
              if (hintCount > 0) {
                --hintCount;
                needsRedraw = true;
              } else {
                if (!startedFlag) {
                  popScreen(true);
                }
              }
            }
          }
        }

        break;

      case 4:

        // Keeps updatePartDials from clearing needsRedraw, so the form is painted in full.
        holdFlag = true;
        break;

      case 1:
        graphics.setClip(0, 0, 128, 160);

        switch (creationStep) {
          case 1:

            drawMainMenu();
            break;

          case 6:

            if (needsRedraw) {
              drawDialogBox(getString(textStatsTitle), 0, 0, 128, 160);
              textPanel.drawText(graphics, getString(textPointsLeft), 64, 0x19, 0, 1);

              graphics.setFont(largeFont);
              graphics.setColor(18568);
              graphics.drawString(new StringBuffer().append("").append(pointsLeft).toString(), 64, 28, 17);
              graphics.setFont(smallFont);

              // Four stat rows are drawn 20 px apart, and selectedRow is clamped to 0..3 to match.
              for (int i = 0; i < 4; i++) {
                textPanel.drawText(graphics, nameTable[0 + i], 18, 0x3c + i * 20, 0, 0);
                iconSprite.paintFrame(graphics, 8 + i, 62, 0x3e + i * 20, 0);
                drawHandle(selectedRow == i, 78, 0x33 + i * 20, 30);
                textPanel.drawText(graphics, new StringBuffer().append("").append(statValues[i]).toString(), 0x5f, 0x3b + i * 20, 0, 1);
              }

              // The tab shows as active only when no points are left, matching the confirm rule.
              drawLabelTab(getString(pageTitleKey), pointsLeft == 0, 0xa, 0x95, 38);
              drawLabels(bannerSprite, 1, -1);

              needsRedraw = false;
            }
            break;

          case 7:

            if (needsRedraw) {
              if (backBuffer != null) {
                graphics.drawImage(backBuffer, 0, 0, 0);
              }
              drawDialogBox(getString(textReset), 0, 0, 128, 160);

              // textAttempts + hintCount picks consecutive entries of bank 7, so hintCount 0 shows
              // entry 9 and hintCount 1 shows entry 10.
              textPanel.drawTextWrapped(graphics, getString(textAttempts + hintCount), 9, 20, 110, 160, 10, 0);

              drawLabelTab(getString(pageTitleKey), true, 0xa, 0x95, 38);
              drawLabels(bannerSprite, 1, -1);
              needsRedraw = false;
            }
            break;

          default:
            break;
        }

        // Steps below 6 share one form holding the option, name and dial panels, each highlighted
        // while its step is active.
        if (needsRedraw && creationStep < 6) {
          if (backBuffer != null) {
            graphics.drawImage(backBuffer, 0, 0, 0);
          }
          drawMainMenu();
          graphics.setColor(18568);
          graphics.fillRect(4, 4, 119, 145);
          bannerSprite.drawText(graphics, getString(textHelp), 0x78, 0xa, 0, 8);
          drawPanel(8, 13, 112, 22, creationStep == 2);
          drawRadioButton(getString(textOptionA), 14, 17, optionASelected, creationStep == 2);
          drawRadioButton(getString(textOptionB), 73, 17, !optionASelected, creationStep == 2);

          bannerSprite.drawText(graphics, new StringBuffer().append(getString(textCase)).append(upperCase ? " (#ABC)" : " (#abc)").toString(), 0x78, 0x2c, 0, 8);
          drawPanel(8, 47, 112, 22, creationStep == 3);
          // The caret sits at the end of the buffer and shows only while editing the name with
          // caretVisible set; -1 hides it.
          drawProgressBar(optionASelected ? nameA : nameB, ((creationStep == 3 && caretVisible) ? inputBuffer.length() : -1), 12, 51, 104);
          bannerSprite.drawText(graphics, getString(textSettings), 0x78, 0x4f, 0, 8);
          drawOptions(creationStep == 5, creationStep == 4);
        }

        if (creationStep < 6) {
          drawPreview();
        }
        needsRedraw = false;

        if (creationStep != 6) {
          drawLabelTab(getString(pageTitleKey), true, 0xa, 0x95, 38);
        }

        break;

      case 3:

        // Releases what case 2 loaded.
        clearKeyLetters();
        iconSprite.release();
        iconSprite = null;
        System.gc();
        release(creationTextBank);
        refresh();

        break;

      default:

    }
  }

  public void drawOptions(boolean colorsActive, boolean partsActive) {
    int k;
    int y;
    int n;
    int h;
    // These are the start y values of the colour and part rows. editMode moves both up by 40 px
    // and makes the panel 73 px tall instead of 63.
    int i = 93, i2 = 98;

    if (editMode) {
      drawPanel(8, 43, 112, 73, colorsActive || partsActive);
      drawLabelTab(getString(pageTitleKey), colorsActive, 10, 103, 38);
      i = 53;
      i2 = 58;
    } else {
      drawPanel(8, 83, 112, 63, colorsActive || partsActive);
    }
    y = i;
    k = 0;
    while (k < 4) {

      graphics.setColor(dataValues[k]);
      // drawRect(93, y, 8, 8) covers 9 by 9 pixels, so a 7 by 7 fill at +1 fills exactly its
      // inside.
      graphics.fillRect(93 + 1, y + 1, 12 - 5, 12 - 5);
      graphics.setColor(10074060);
      graphics.drawRect(93, y, 12 - 4, 12 - 4);

      graphics.drawLine(93 - 8, y + 4, 48, y + 4);

      drawHandle(colorsActive && k == dialSelected, 84, y, 22);
      k++;
      y += 11;
    }
    n = i2;
    h = 0;
    while (h < 3) {
      drawHandle(partsActive && h == partDial, 25, n, 39);
      h++;
      n += 11;
    }
  }

  public static void initPartDials() {
    int[][] dialWheelData;

    cursorPos = new int[3];
    // Both options start on entry 4 of the first two wheels. The third wheel starts on 1 for
    // option A and on 0 for option B.
    cursorPos[0] = (optionASelected ? 4 : 4);
    cursorPos[1] = (optionASelected ? 4 : 4);
    cursorPos[2] = (optionASelected ? 1 : 0);

    // boardGrid[option][wheel][index] gives the part id, with option 0 for A and 1 for B.
    dialWheelData = boardGrid[optionASelected ? 0 : 1];

    int[] tI;
    byte[] selected;

    // Index 1 is the base colour passed to setPart. Indices 0, 2 and 3 are the three colours
    // handed to assemble, in the order restorePartDials reads them from PlayerProfile.
    colorDials = new byte[] { 4, 1, 1, 2 };
    colorDials[2] = (byte) (optionASelected ? 7 : 1);
    colorDials[3] = (byte) (optionASelected ? 4 : 2);

    playerSprite = new Sprite();

    tI = new int[3];
    tI[0] = dialWheelData[0][cursorPos[0]];
    tI[1] = dialWheelData[1][cursorPos[1]];
    tI[2] = dialWheelData[2][cursorPos[2]];

    selected = new byte[3];
    selected[0] = colorDials[0];
    selected[1] = colorDials[2];
    selected[2] = colorDials[3];

    playerSprite.load(16548, tI, null, selected, 0);

    setupPartDials();
  }

  public static void restorePartDials() {
    // Gender 0 maps to option A.
    optionASelected = PlayerProfile.modelSet == 0;

    acquire(creationTextBank);

    refresh();

    if (optionASelected) {
      nameA = PlayerProfile.playerName;
      nameB = getString(textCodeB);
    } else {
      nameB = PlayerProfile.playerName;
      nameA = getString(textCodeA);
    }

    playerSprite = Fonts.instances[Fonts.activeIndex].sprite;

    cursorPos = new int[3];
    cursorPos[0] = PlayerProfile.styleIndices[0];
    cursorPos[1] = PlayerProfile.styleIndices[1];
    cursorPos[2] = PlayerProfile.styleIndices[2];

    colorDials = new byte[4];
    colorDials[0] = PlayerProfile.partColors[0];
    colorDials[1] = (byte) PlayerProfile.skinColor;
    colorDials[2] = PlayerProfile.partColors[1];
    colorDials[3] = PlayerProfile.partColors[2];

    setupPartDials();
  }

  public static void setupPartDials() {
    playerSprite.posX = 43;
    playerSprite.posY = 133;
    playerSprite.setSequence(7);
    // Holds one slot per colour swatch drawn by drawOptions.
    dataValues = new int[4];
    updatePartColor(0);
    updatePartColor(1);
    updatePartColor(2);
    updateSkinColor();
  }

  public void updatePartDials() {

    int[] dialWheel = boardGrid[optionASelected ? 0 : 1][partDial];
    boolean doWork = false;

    if ((pressedKeys & ~heldKeys & 0x2000e) != 0) {

      // atEdgeRow is true only when this press hit the top row, or below, the bottom row.
      // creationScreen reads it in the same update to leave the step.
      atEdgeRow = false;
      if (partDial == 0) {
        atEdgeRow = true;
      }
      partDial = Math.max(partDial - 1, 0);

    } else {
      if ((pressedKeys & ~heldKeys & 0x100380) != 0) {

        atEdgeRow = false;
        if (partDial == 2) {
          atEdgeRow = true;
        }
        partDial = Math.min(++partDial, 2);

      } else {
        if ((pressedKeys & ~heldKeys & 0x40092) != 0) {

          cursorPos[partDial]--;
          if (cursorPos[partDial] < 0) {
            // wrap to the last distinct entry of the wheel
            cursorPos[partDial] = dialWheel.length - 1;
            // Each repeat is compared with the entry before it. For example, a wheel {3, 5, 8, 8,
            // 8} wraps from index 0 to index 2.
            while (dialWheel[cursorPos[partDial]] == dialWheel[cursorPos[partDial] - 1]) {
              cursorPos[partDial]--;
            }
          }
          doWork = true;

        } else {
          if ((pressedKeys & ~heldKeys & 0x80248) != 0) {

            cursorPos[partDial]++;
            if (cursorPos[partDial] >= dialWheel.length) {
              cursorPos[partDial] = 0;
            }
            doWork = true;

          } else {
            // With nothing changed and holdFlag clear, this drops the redraw that creationScreen
            // requested this update.
            if ((pressedKeys & 0xc000) == 0 && !holdFlag) {
              needsRedraw = false;
            }
          }
        }
      }
    }

    if (!doWork) {
      return;
    }

    // Every part is coloured with the base colour colorDials[1].
    playerSprite.setLayerIndex(partDial, dialWheel[cursorPos[partDial]], colorDials[1]);
    updatePartColor(partDial);
  }

    private static boolean[] miniGameStarted = new boolean[3];
    private static String popupText = "";
    private static int stageStep;

    /**
     * Resource 106: the activity tables, each a u8 count then its items: gameDurations (u16,
     * minutes x 80 / 60 per activity), requiredStat, activityAnims, activityAnimStarts,
     * activityAnimLoops, partnerAnims (u8 each), then entryCodes (u16), the pop-up's minutes and
     * money (u16), and the gains of stats 0 to 3 (s8 each). The record table (101) is read first.
     */
    private static void loadLevelData2() {
        loadRecordTable();
        acquire(106);
        refresh();
        byte[] data = getBytes(106);
        int[] pos = new int[1];
        if (data != null && data.length > 0) {
            gameDurations = readShortArray(data, pos);
            requiredStat = readByteArray(data, pos);
            activityAnims = readByteArray(data, pos);
            activityAnimStarts = readByteArray(data, pos);
            activityAnimLoops = readByteArray(data, pos);
            partnerAnims = readByteArray(data, pos);
            entryCodes = readShortArray(data, pos);
            // How often each activity was done: the save keeps it as actionCounts.
            playCounts = actionCounts = new byte[gameDurations.length];
            // What the scene's pop-up shows for each activity: its minutes and its money (cost < 0);
            // the talk wheel prices its outings from the same costs (costShorts, twice each).
            messageTimes = readShortArray(data, pos);
            messageScores = gameCosts = costShorts = readShortArray(data, pos);
            // What each activity adds to the four stats (signed bytes).
            stat0Gain = readByteArray(data, pos);
            stat1Gain = readByteArray(data, pos);
            stat2Gain = readByteArray(data, pos);
            stat3Gain = readByteArray(data, pos);
        }
        release(106);
        refresh();
    }

    /**
     * State 6: the world beneath the scene. It opens the scene (9) on top and draws the place
     * loadStage drew into the back buffer. While the scene is on top and nothing is shown over it,
     * the direction keys (Fonts.directionKeys: right, up, left, down) walk the player one step a frame
     * along the map's diagonals, onto cells nothing blocks; what is near then shows in the pop-up,
     * and OK opens its activity (11; activity 0 talks, 12). Meanwhile the clock runs.
     */
    private final void runGameStage(int kind, int index, int[] args) {
        if (kind == 0) {
            if (index == stackTop) {
                pushScreen(9, args);
            } else if (loaded && stateStack2[stackTop] == 9 && !hideHud) {
                // The scene counts remainingTime down each frame: each second that runs out is a
                // minute of the game's clock.
                if (remainingTime <= 0) {
                    remainingTime = 1000;
                    advanceTime(0, 0, 1, 0);
                }
                Fonts player = Fonts.instances[Fonts.activeIndex];
                int walked = 0;
                for (int d = 0; d < 4; d++) {
                    if ((pressedKeys & Fonts.directionKeys[d]) != 0) {
                        int x = player.posX + (d < 2 ? 2 : -2);
                        int y = player.posY + (d == 0 || d == 3 ? 1 : -1);
                        if (isPassableAt(x, y)) {
                            player.posX = x;
                            player.posY = y;
                            walked++;
                        }
                    }
                }
                if (walked > 0) {
                    prepareTileAction(player.posX, player.posY);
                    messageData = currentMessage;
                } else if (messageData != null && (pressedKeys & ~heldKeys & 0x208020) != 0) {
                    activityParams = messageData;
                    pushScreen(11, args);
                }
            }
        } else if (kind == 1) {
            graphics.setClip(0, 0, 128, 160);
            graphics.drawImage(backBuffer, 0, 0, 20);
        } else if (kind == 2) {
            loaded = false;
            remainingTime = 1000;
            // The world's texts: bank 6 (hints, pop-up times) and bank 8 (story, dialogue).
            acquire(menuTextBank);
            acquire(tableResKey);
            refresh();
            hudSprite = iconRenderer;
            buttonSprite = headerPanel = new Sprite(968);
            headerPanel.setPosition(118, 152);
            pointerSprite = new Sprite(968);
        } else if (kind == 3) {
            release(menuTextBank);
            release(tableResKey);
            refresh();
        }
    }

    /**
     * State 10: loads the place actionCode one loadStage step per frame, then returns. After a
     * door (activity 1) it loads the door's place (nextScene) and then opens the town map once.
     */
    private final void runLoadStage(int kind, int index, int[] args) {
        if (kind == 0) {
            if (index == stackTop && loadStage(actionCode, stageStep++)) {
                Fonts player = Fonts.instances[Fonts.activeIndex];
                if (sceneChangePending) {
                    // At the position the door's record names, moved down as the place's objects are.
                    sceneChangePending = false;
                    introPending = true;
                    player.posX = nextSceneX;
                    player.posY = nextSceneY + (actionCode == 1 ? 23 : 10);
                } else {
                    // The player comes in at the middle of the place.
                    player.posX = baseX;
                    player.posY = baseY + (mapWidth + mapHeight) * 2 + 4;
                }
                player.refreshLayout();
                messageData = null;
                loaded = true;
                popScreen(true);
                if (doubleMode) {
                    // An outing bought on the talk wheel (entry 38 + cursorIndex) or named by a
                    // ">>>n" line: its activity starts at once, paid twice (applyResults).
                    activityParams = new byte[] { charTable[cursorIndex], 0, 0 };
                    pushScreen(11, args);
                }
            }
        } else if (kind == 1) {
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 160);
            bannerSprite.drawText(graphics, getString(STR_LOADING), 64, 80, 0, 1);
        } else if (kind == 2) {
            stageStep = 0;
            loaded = false;
            if (sceneChangePending) {
                releaseTiles();
                actionCode = nextScene;
            }
        }
    }

    /**
     * State 17: one message or task of the list below (state 14 or 15), read page by page. The
     * row chosen in the list is listSelection, newest first.
     */
    private final void runDetailStage(int kind, int index, int[] args) {
        if (kind == 0) {
            if (index == stackTop) {
                if (answers == null) {
                    scrollText();
                } else {
                    // A question (its entry's column 1 names the choices) is answered once: the
                    // choice goes into column 2, which the story's events 10, 22 and 48 wait for.
                    int shown = menuIndex;
                    int choice = pollSelection(answers.length);
                    if (choice >= 0) {
                        entryStats[answerRow][2] = (short) choice;
                        answers = null;
                    }
                    needsRedraw |= shown != menuIndex || choice >= 0;
                }
                if ((keysPressed & ~keysHeld & 0x4000) != 0) {
                    popScreen(true);
                }
            }
        } else if (kind == 1) {
            boolean redraw = needsRedraw;
            if (needsRedraw) {
                graphics.setClip(0, 0, 128, 160);
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, 128, 160);
            }
            drawInfo();
            if (redraw && answers != null) {
                drawDialog(null, answers, menuIndex, -1, 140 - answers.length * 8 - 32, -1, 0, false);
            }
        } else if (kind == 2) {
            // The same row-to-entry order as the list: newest first, tasks through the filter.
            int row = listFiltered ? findActiveSchedule(listSelection) : entryTotal - 1 - listSelection;
            openInfo(getString(textInfoTitle), getMessage(row));
            // The choices follow the question in their text, each after a backslash.
            answers = null;
            if (entryStats[row][1] != -1 && entryStats[row][2] == -1) {
                String text = stringAt(entryStats[row][1]);
                answers = new String[countChar(text, 92)];
                for (int i = 0, at = text.indexOf(92); i < answers.length; i++) {
                    int next = text.indexOf(92, at + 1);
                    answers[i] = text.substring(at + 1, next < 0 ? text.length() : next);
                    at = next;
                }
                answerRow = row;
                menuIndex = 0;
            }
            // Read: no longer counted as a new message (countPendingSchedules).
            if (entryStats[row][0] == 0) {
                entryStats[row][0] = 1;
            }
            if (uiSprite == null) {
                uiSprite = new Sprite(968);
            }
        } else if (kind == 4) {
            needsRedraw = true;
        }
    }

    private static String[] answers;
    private static int answerRow;

    /** State 3: sound on/off, the second option (autoPlay) and the language menu (31). */
    private final void runOptionsStage(int kind, int index, int[] args) {
        String[] items = new String[] { buildStatusText(),
                new StringBuffer().append(getString(STR_G9_8C)).append(" ").append(getString(autoPlay ? textOn : textOff)).toString(),
                languageNamesAccented[bank < 0 ? 0 : bank] };
        if (kind == 0) {
            if (index == stackTop) {
                int shown = menuIndex;
                int r = pollSelection(items.length);
                needsRedraw |= shown != menuIndex;
                if (r == 0) {
                    soundEnabled = !soundEnabled;
                    if (!soundEnabled) {
                        closePlayer();
                    }
                    needsRedraw = true;
                } else if (r == 1) {
                    autoPlay = !autoPlay;
                    needsRedraw = true;
                } else if (r == 2) {
                    exitRequested2 = true;
                    pushScreen(31, args);
                } else if (r == -1) {
                    popScreen(true);
                }
            }
        } else if (kind == 1) {
            if (needsRedraw) {
                graphics.setClip(0, 0, 128, 160);
                // From the in-game menu (compactLayout) in the frame of the in-game screens.
                if (!compactLayout) {
                    graphics.drawImage(bgImage, 0, 0, 20);
                } else {
                    drawHeader(-1, null);
                }
                drawDialog(getString(textSettings), items, menuIndex, -1, compactLayout ? 40 : 54, -1, 0, false);
                drawLabels(bannerSprite, 1, -1);
                needsRedraw = false;
            }
        } else if (kind == 2) {
            menuIndex = 0;
            needsRedraw = true;
            if (bgImage == null) {
                bgImage = loadImage(0x100004);
            }
            // Its title is in bank 7, which the character editor releases when it closes.
            acquire(creationTextBank);
            refresh();
        } else if (kind == 3) {
            exitRequested2 = false;
            saveOptions();
        } else if (kind == 4) {
            exitRequested2 = false;
            needsRedraw = true;
        }
    }

    /** The activity runs (true) or is left (false): the player's character is held meanwhile. */
    private static void setActivityMode(boolean on) {
        Fonts.instances[Fonts.activeIndex].setBusy(on);
        currentTime = currentMinutesOfDay();
        // Past midnight the minutes go on counting from the activity's start (startTime), so an
        // activity begun late in the evening still reaches its endTime.
        if (!firstFrame && currentTime < startTime) {
            currentTime += 24 * 60;
        }
        if (on && firstFrame) {
            // The activity lasts gameDurations[activity] * 60 / 80 game minutes from its start.
            firstFrame = false;
            endTime = currentTime + gameDurations[activity] * 60 / 80;
        }
        if (!on) {
            for (int i = 0; i < miniGameStarted.length; i++) {
                miniGameStarted[i] = false;
            }
        }
    }

    /** Queues the text id for the message panel of the activity. */
    private static void showMessage(int textId, int arg) {
        String text = getString(textId);
        message = message == null || message == "" ? text : new StringBuffer().append(message).append(" ").append(text).toString();
    }

    /** Shows the queued message and closes the activity once it is read. */
    private void showPopup() {
        messageVisible = true;
        canAfford = false;
        finished = true;
        playSound(29, false);
    }

    /**
     * Plays the player's animation anim (or the activity's own when -1) from sequence start,
     * loops times (8 frames each) once the activity begins (remainingTicks still 80); true while
     * it still plays. Afterwards each call counts remainingTicks down, the activity's own clock.
     */
    private boolean playAnimation(int anim, int start, int loops) {
        if (remainingTicks == 80 && animTicks == 0) {
            animTicks = (short) (loops * 8);
            Fonts.instances[Fonts.activeIndex].sprite.setSequence(anim >= 0 ? anim : start);
        }
        if (animTicks > 0 && --animTicks > 0) {
            return true;
        }
        remainingTicks--;
        return false;
    }

    private static short animTicks;

    private static void skipTime(int days, int hours, int minutes) {
        advanceTime(days, hours, minutes, 0);
        currentTime = currentMinutesOfDay();
    }

    /** The activity is done: its result panel is shown and the next key leaves it. */
    private void endActivity() {
        message = getString(textId0622);
        finished = true;
        resultPending = true;
        messageVisible = true;
        // Activity 8 counts itself when its animation starts.
        if (playCounts != null && activity < playCounts.length && activity != 8) {
            playCounts[activity]++;
        }
    }

    /** Redraws the HUD (time, money, stats) after the clock or the stats changed. */
    private static void refreshStatus() {
        needsRedraw = true;
        needsRepaint = true;
    }

    /** The partner's reaction half way through (good) and near the end (bad or neutral). */
    private void showReaction(boolean good) {
        playSound(good ? 19 : 21, false);
        if (partnerSprite != null && partnerAnims != null && activity < partnerAnims.length) {
            partnerSprite.setSequence(partnerAnims[activity] + (good ? 0 : 1));
        }
    }

    /**
     * Whether mini-game k (0 memory, 1 arithmetic, 2 rhythm) was already opened by this activity.
     * Once it has been played, its pay (savedScore) goes into the money and the activity ends.
     */
    private boolean eventTriggered(int k) {
        if (!miniGameStarted[k]) {
            miniGameStarted[k] = true;
            savedScore = 0;
            return false;
        }
        if (!finished) {
            funds = (short) Math.min(funds + savedScore, 9999);
            endActivity();
        }
        return true;
    }

    private static boolean eventAvailable() {
        return !finished && canAfford;
    }

    /** The event queued for the current person, or -1. */
    private static int pendingEvent(int slot) {
        return findPendingCode(slot);
    }

    private final void leaveActivity(boolean pop) {
        finished = true;
        if (pop) {
            popScreen(true);
        }
    }

    /** Leaving early refunds nothing but puts the stats back as they were before the activity. */
    private static void cancelActivity() {
        if (statsBefore != null) {
            System.arraycopy(statsBefore, 0, stockCounts, 0, statsBefore.length);
        }
    }

    /** Keeps the activity's outcome: the peaks follow the stats. */
    private static void saveState() {
        for (int i = 0; i < 4; i++) {
            if (fundsPeak[i] < stockCounts[i]) {
                fundsPeak[i] = stockCounts[i];
            }
        }
    }

    /** One line of the result panel: "<label> +n" for stat. */
    private void showStatChange(String label, int stat) {
        int delta = statsBefore == null ? 0 : stockCounts[stat] - statsBefore[stat];
        bannerSprite.drawText(graphics, new StringBuffer().append(label).append(delta < 0 ? " " : " +").append(delta).toString(), 64, 72 + resultLine * 10, 0, 1);
        resultLine++;
    }

    /**
     * Once per activity: charges its money (a cost is negative; twice on an outing with a person,
     * doubleMode, as the first commit's applyAction does) and sets the stat changes that
     * countStats then counts in one step at a time; deltaSteps holds them largest first, the
     * order the panel lists them in.
     */
    private void applyResults() {
        if (!freeActivity) {
            funds = (short) Math.min(funds + (doubleMode ? 2 : 1) * gameCosts[activity], 9999);
        }
        byte[][] gains = { stat0Gain, stat1Gain, stat2Gain, stat3Gain };
        deltaSteps = new byte[4];
        for (int i = 0; i < 4; i++) {
            statDeltas[i] = gains[i][activity];
            int j = i;
            for (; j > 0 && deltaSteps[j - 1] < statDeltas[i]; j--) {
                deltaSteps[j] = deltaSteps[j - 1];
            }
            deltaSteps[j] = (byte) statDeltas[i];
        }
        refreshStatus();
    }

    /** The overlay pose takes the player's chosen part colours. */
    private static void exportSelection() {
        Fonts.overlayColors = PlayerProfile.primaryColors;
        Fonts.baseColors = PlayerProfile.secondaryColors;
        Fonts.frameData = PlayerProfile.groupData;
    }

    /** Freezes (true) or releases the scene's characters while a pop-up is shown. */
    private static void setActive(boolean frozen) {
        for (int i = 0; i < Fonts.instances.length; i++) {
            Fonts.instances[i].sprite.setFlag(8, frozen);
        }
    }

    /** Hint box k: icon frame, title and text. */
    private final void drawHint(int k, String title, int icon, String text) {
        fillRoundBox(3, 40, 122, 80, 18568, 6724044);
        iconRenderer.paintFrame(graphics, icon, 10, 52, 0);
        bannerSprite.drawText(graphics, title, 64, 50, 0, 1);
        bannerSprite.drawTextWrapped(graphics, text, 64, 64, 110, 50, 9, 1);
    }

    /** The activity's message panel, slid in from the top by y. */
    private void drawMessagePanel(int y) {
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(18568);
        graphics.fillRect(0, y, 128, 27);
        graphics.setColor(6724044);
        graphics.drawRect(0, y, 127, 26);
    }

    /**
     * A new game starts with no action counted and no story record flag set. It runs after
     * resetGame, so the ranks and open slots that resetGame set are kept.
     */
    private static void clearFlags() {
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 38; j++) {
                flagTable[i][j] = 0;
            }
        }
        for (int i = 0; i < actionCounts.length; i++) {
            actionCounts[i] = 0;
        }
        clearProgressFlags();
    }

    /** After loading, the player's character takes the saved place and appearance. */
    private static void applySavedGame() {
        exportSelection();
        Fonts.playerName = PlayerProfile.playerName;
        menuLabels[0] = PlayerProfile.playerName;
        Fonts.instances[Fonts.activeIndex].setFlag(16, PlayerProfile.modelSet != 0);
    }

    /** Rank word of person item's relationship level: one label per level step (findStatLevel). */
    private static int itemLabelIndex(int item) {
        return findStatLevel(item);
    }

    private final void drawTooltip(String text, int x, int y, int height) {
        int w = bannerSprite.textWidth(text) + 8;
        if (x < 0) x = (128 - w) / 2;
        if (y < 0) y = 160 - height - 18;
        fillRoundBox(x, y, w, height, 18568, 6724044);
        bannerSprite.drawText(graphics, text, x + w / 2, y + 11, 0, 1);
    }

    /** The wheel's dialogue line at the bottom. */
    private final void showDialog(String title, String text) {
        openInfo(title, text);
    }

    /** The wheel's dialogue page: scrolls with up/down while it shows. */
    private final void updateUndoStack() {
        if (infoText != null) {
            scrollText();
        }
    }

    /** The dialogue text of the wheel, with its arrows. */
    private final void drawTextEntry() {
        if (infoText != null) {
            drawInfo();
        }
    }

    /** Character creation's background and the preview of the character. */
    private final void drawMainMenu() {
        graphics.setClip(0, 0, 128, 160);
        graphics.drawImage(bgImage, 0, 0, 20);
        if (playerSprite != null) {
            playerSprite.paint(graphics);
        }
    }

    /**
     * The cursor mini-game of activity 8: a bar of three columns (left and right move along it)
     * and, once opened, the menu of the chosen column (up and down move in it). The bar is lit
     * while it has the cursor, the menu while it is open.
     */
    private void drawMiniGameScreen(boolean menu, boolean bar) {
        graphics.setClip(0, 0, 128, 160);
        fillRoundBox(10, 16, 108, 118, 10074060, 10074060);
        for (int c = 0; c < 3; c++) {
            drawPanel(14 + c * 34, 22, 32, 14, bar && c == cursorColumn);
            textPanel.drawText(graphics, "" + (c + 1), 30 + c * 34, 33, 0, 1);
        }
        if (menu) {
            for (int r = 0; r < 3; r++) {
                drawPanel(14 + cursorColumn * 34, 40 + r * 16, 32, 14, r == cursorRow);
                textPanel.drawText(graphics, (cursorColumn + 1) + "." + (r + 1), 30 + cursorColumn * 34, 51 + r * 16, 0, 1);
            }
        }
    }

    private void drawMiniGame() {
        miniGameSprite.paint(graphics);
    }

    /** Left and right move along the bar; cursorEnabled is set when the keys did not move it. */
    private static void updateMiniGame() {
        int pressed = keyState & ~lastKeyState;
        int column = cursorColumn;
        if ((pressed & 0x40092) != 0 && cursorColumn > 0) cursorColumn--;
        if ((pressed & 0x80248) != 0 && cursorColumn < 2) cursorColumn++;
        cursorEnabled = column == cursorColumn;
        cursorRow = 0;
    }

    /** Up and down move in the open menu; cursorEnabled is set when the keys did not move it. */
    private static void updateMenu() {
        int pressed = keyState & ~lastKeyState;
        int row = cursorRow;
        if ((pressed & 0x2000e) != 0 && cursorRow > 0) cursorRow--;
        if ((pressed & 0x100380) != 0 && cursorRow < 2) cursorRow++;
        cursorEnabled = row == cursorRow;
    }

    /**
     * OK on an entry of the open menu plays it: the activity ends with its result. Back on the
     * bar leaves the activity without one.
     */
    private void miniGameAction() {
        if (finished) {
            return;
        }
        if (menuOpen) {
            menuOpen = false;
            playSound(15, false);
            endActivity();
        } else {
            finished = true;
        }
    }
}
