/*
 * Drives the globe screen in one emulator session started in English, reading private fields by
 * reflection through Clock and Emulator to see what each key or command changed. The View command
 * steps from globe (state 1) to list (2) to pointer (3) and back, and each test returns to state 1
 * so the next one can start from the globe. The checks compare texture bytes, screen pixels and
 * the catalog's city fields against what the screen shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import harness.Emulator;

/** The globe, zoom, the three views, the city list and the pointer. Each test starts and ends on the globe. */
public class GlobeTest {

    /**
     * Row 0 of the first-run list gives English; state 1, the globe, is what every test expects to
     * start from.
     */
    @BeforeClass
    public static void startInEnglish() throws Exception {
        Clock.startAndPick(0);
        assertEquals(1, Clock.state());
    }

    /** Bytes of the tinted textures that differ from the loaded maps. */
    private static int tinted() throws Exception {
        // Counts the bytes, over both halves, where the working copy dayMapBuffers differs from
        // dayMaps. Zero means no band is tinted. Both arrays must have two halves of equal length.
        byte[][] loaded = (byte[][]) Clock.get("dayMaps");
        byte[][] tinted = (byte[][]) Clock.get("dayMapBuffers");
        int count = 0;
        for (int half = 0; half < 2; half++) {
            for (int i = 0; i < loaded[half].length; i++) {
                if (loaded[half][i] != tinted[half][i]) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void w03ArrowsTurnTheGlobeToAnotherTintedBandWithItsNameAndTime() throws Exception {
        // A few ticks first, so the starting zone's band has been tinted before the texture is
        // copied.
        Clock.ticks();
        Object zone = Clock.get("activeZone");
        // Half 0 is cloned so the later comparison sees the buffer as it was, not the same array
        // after more ticks.
        byte[] texture = ((byte[][]) Clock.get("dayMapBuffers"))[0].clone();
        assertTrue("the band is tinted", tinted() > 0);
        // 400 ms of LEFT spans several 50 ms ticks, enough for the globe to turn into another
        // zone.
        Clock.hold(Clock.LEFT, 400);
        Clock.ticks();
        Object other = Clock.get("activeZone");
        assertTrue(other != zone);
        // The tint must still be there and half 0 must differ from the copy, so the band moved
        // rather than vanished.
        assertTrue("the tint moved", tinted() > 0 && !Arrays.equals(texture, ((byte[][]) Clock.get("dayMapBuffers"))[0]));
        assertFalse(Emulator.get(zone, "name").equals(Emulator.get(other, "name")));
        // An equal hold of RIGHT turns back toward the starting zone for the tests that follow.
        Clock.hold(Clock.RIGHT, 400);
    }

    @Test
    public void w04GameKeysCAndDZoomInAndOut() throws Exception {
        // Read first, so the zoom-in check is relative to whatever level earlier tests left.
        int zoom = ((Integer) Clock.get("zoomLevel")).intValue();
        Clock.hold('7', 400); // the emulator's game key C
        assertTrue(((Integer) Clock.get("zoomLevel")).intValue() > zoom);
        // The longer hold of D zooms out until it stops at 580, so this result does not depend on
        // the starting level.
        Clock.hold('9', 1200); // game key D
        assertEquals(580, ((Integer) Clock.get("zoomLevel")).intValue());
    }

    @Test
    public void w05ViewCyclesGlobeListPointer() throws Exception {
        // View opens the list, SELECT in the list opens the pointer, and View from the pointer
        // returns to the globe.
        Emulator.command("View");
        assertEquals(2, Clock.state());
        Emulator.key(Clock.SELECT);
        assertEquals(3, Clock.state());
        Emulator.command("View");
        assertEquals(1, Clock.state());
    }

    @Test
    public void w06CityListScrollsShowsTheTimeWithDstAndTheGlobeFollows() throws Exception {
        // Two steps down and one up leave the selection on a city other than the one seen before
        // the UP, and the ticks let the label and globe follow it.
        Emulator.command("View");
        Emulator.key(Clock.DOWN);
        Emulator.key(Clock.DOWN);
        Clock.ticks();
        String name = Clock.selectedCity();
        Emulator.key(Clock.UP);
        Clock.ticks();
        Object city = Clock.city(((Integer) Clock.get("selectedIndex")).intValue());
        assertFalse(name.equals(Clock.selectedCity()));
        // The label shows the selected city's name, and yaw is set to 4096 minus its posX; for
        // example, posX 1000 gives yaw 3096.
        assertEquals(Emulator.get(city, "name"), Clock.get("zoneLabel"));
        assertEquals("the globe turned to the city", 4096 - ((Integer) Emulator.get(city, "posX")).intValue(),
                ((Integer) Clock.get("yaw")).intValue());
        // With DST not forced, no pure yellow pixel is drawn. Forcing DST on the city must draw
        // its time in yellow after a tick.
        assertEquals("no DST: white", 0, Clock.pixels(0xFFFF00));
        Emulator.set(city, "forcedDst", Boolean.TRUE);
        Clock.ticks();
        assertTrue("DST: yellow", Clock.pixels(0xFFFF00) > 0);
        // Reset so later tests see the city without forced DST; SELECT and View then go from list
        // to pointer and back to the globe.
        Emulator.set(city, "forcedDst", Boolean.FALSE);
        Emulator.key(Clock.SELECT);
        Emulator.command("View");
    }

    @Test
    public void w07KeysTwoToNineJumpByInitialLetter() throws Exception {
        // Key 7 jumps to the first city on P. Pressed again it moves to the next initial, and with
        // no city on Q it lands on R. Key 2 starts over at A.
        Emulator.command("View");
        Emulator.key('7');
        assertTrue(Clock.selectedCity(), Clock.selectedCity().startsWith("P"));
        Emulator.key('7');
        assertTrue("no Q: on to R", Clock.selectedCity().startsWith("R"));
        Emulator.key('2');
        assertEquals("Algiers", Clock.selectedCity());
        Emulator.key(Clock.SELECT);
        Emulator.command("View");
    }

    @Test
    public void w08PointerSnapsToTheNearestCity() throws Exception {
        // Two View commands go from the globe through the list to the pointer.
        Emulator.command("View");
        Emulator.command("View");
        assertEquals(3, Clock.state());
        String before = Clock.selectedCity();
        // Holding LEFT, then UP, moves the pointer off the selected city; after the ticks it must
        // have snapped to another one.
        Clock.hold(Clock.LEFT, 500);
        Clock.hold(Clock.UP, 300);
        Clock.ticks();
        assertFalse(before.equals(Clock.selectedCity()));
        assertEquals(Clock.selectedCity(), Clock.get("zoneLabel"));
        int yaw = ((Integer) Clock.get("yawAngle")).intValue();
        int pitch = ((Integer) Clock.get("pitchAngle")).intValue();
        Vector cities = (Vector) Emulator.get(Clock.catalog(), "cities");
        // Recomputes the nearest city from yawAngle and pitchAngle. The longitude difference wraps
        // at 4096, so posX 4000 against yaw 100 counts as 196, not 3900. Latitude is a plain
        // difference.
        double nearest = Double.MAX_VALUE;
        Object city = null;
        for (int i = 0; i < cities.size(); i++) {
            int dLon = Math.abs(yaw - ((Integer) Emulator.get(cities.elementAt(i), "posX")).intValue());
            dLon = Math.min(dLon, Math.abs(dLon - 4096));
            int dLat = pitch - ((Integer) Emulator.get(cities.elementAt(i), "posY")).intValue();
            // Strict less-than keeps the first of equally near cities, in list order.
            if (Math.sqrt(dLon * dLon + dLat * dLat) < nearest) {
                nearest = Math.sqrt(dLon * dLon + dLat * dLat);
                city = cities.elementAt(i);
            }
        }
        assertEquals(Emulator.get(city, "name"), Clock.selectedCity());
        Emulator.command("View");
    }

    @Test
    public void w17TheClockTicks() throws Exception {
        // Two screenshots taken more than a second apart; any changed pixel counts as the clock
        // having ticked.
        BufferedImage before = Emulator.screen();
        Thread.sleep(1100);
        BufferedImage after = Emulator.screen();
        boolean changed = false;
        for (int y = 0; y < before.getHeight() && !changed; y++) {
            for (int x = 0; x < before.getWidth() && !changed; x++) {
                changed = before.getRGB(x, y) != after.getRGB(x, y);
            }
        }
        assertTrue("the seconds moved on", changed);
    }
}
