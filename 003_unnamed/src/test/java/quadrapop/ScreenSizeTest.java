/*
 * Starts the suite on a device profile 120 pixels high and waits for the wrong-size page. It scans
 * a screenshot for non-white pixels to find the top and bottom of the text. The text's middle must
 * lie nearer half the height than half the width, and SELECT must then end the MIDlet.
 */
package quadrapop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static quadrapop.Game.*;

import java.awt.image.BufferedImage;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

import harness.Emulator;

/** On a screen the images do not fit, a page says so, and any key ends the game. */
public class ScreenSizeTest {

    @Test
    public void q12TheWrongScreenSizePageCentresItsTextAndAKeyExits() throws Exception {
        start(System.getProperty("suite.jad"), "-d", "org/microemu/device/default/short.xml");
        assertEquals(120, num("height"));
        waitScreen(WRONG_SIZE);
        BufferedImage screen = Emulator.screen();
        int top = -1, bottom = -1;
        for (int y = 0; y < 120; y++) {
            for (int x = 0; x < 176; x++) {
                // Any pixel that is not white counts as text; top keeps the first such row and
                // bottom the last.
                if ((screen.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF) {
                    top = top < 0 ? y : top;
                    bottom = y;
                }
            }
        }
        assertTrue("text on the page", top >= 0);
        int middle = (top + bottom) / 2;
        assertTrue("text centred on the height (60), not the width (88): " + middle,
                Math.abs(middle - 60) < Math.abs(middle - 88));

        final MIDlet game = midlet;
        keys(SELECT);
        // A different current MIDlet means the game has exited.
        Emulator.waitFor("the end", 5000, () -> MIDletBridge.getCurrentMIDlet() != game);
    }
}
