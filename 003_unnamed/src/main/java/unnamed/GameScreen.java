/*
 * Full-screen game canvas that sets layout flags and the font from the display height, turns
 * platform key codes into the game's small action codes, renders through the shared QuadraPop
 * state, and loads resources and sounds. Key events pass through getGameAction, then toGameAction,
 * and go to QuadraPop.handleGameKey while inGame, otherwise to the game instance. initSounds
 * builds the players from one packed resource; queueSound only marks a player as pending, and
 * startPendingSound later starts it and records it as current. All this state is static and
 * shared, so the constructor must run before render, and initSounds before any sound call.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import eltanor.QuadraPop;

/*
Tela do jogo: desenho, leitura de teclas, recursos e sons.
*/
public final class GameScreen extends GameCanvas implements CommandListener
{
    /**
     * Static, yet assigned by each constructor call; hideNotify and showNotify act on whichever
     * instance was stored last.
     */
    private static QuadraPop game = null;
    /**
     * The canvas's off-screen buffer; render draws into it and then flushes it to the display.
     */
    public static Graphics graphics;

    public static boolean soundEnabled = true;
    public static Player sounds[];
    public static Player currentSound;
    /**
     * Set by queueSound and consumed by startPendingSound; a second queue before the start
     * replaces the first.
     */
    public static Player pendingSound;
    public static Thread soundThread;

    /** Creates a new instance of GameScreen */
    public GameScreen(QuadraPop game)
    {
        // Passing false keeps key events flowing to keyPressed and keyRepeated instead of
        // suppressing them.
        super(false);

        setFullScreenMode(true);

        graphics = getGraphics();
        this.game=game;

        QuadraPop.width=getWidth();
        QuadraPop.height=getHeight();
        
        // Height alone picks a size flag and font, e.g. a 220-pixel-high screen sets largeScreen
        // with smallFont, while an unlisted height such as 320 takes boldFont and sets largeFonts.
        if(QuadraPop.height == 128)
        {
            QuadraPop.tinyScreen = true;
            QuadraPop.font = QuadraPop.smallFont;
        }
        else if(QuadraPop.height == 160)
        {
            QuadraPop.smallScreen = true;
            QuadraPop.font = QuadraPop.smallFont;
        }
        else if(QuadraPop.height == 220)
        {
            QuadraPop.largeScreen = true;
            QuadraPop.font = QuadraPop.smallFont;
        }
        else if(QuadraPop.height == 256)
        {
            QuadraPop.mediumScreen = true;
            QuadraPop.font = QuadraPop.boldFont;
        }
        else
        {
            QuadraPop.font = QuadraPop.boldFont;
            QuadraPop.largeFonts = true;
        }

        // Derived from whichever font the branch above chose.
        QuadraPop.lineHeight = QuadraPop.font.getHeight();

        graphics.setFont(QuadraPop.font);

        QuadraPop.originX=0;
        QuadraPop.originY=0;
    }

    /* Converte uma tecla real da plataforma em uma tecla especial do jogo */
    public static final int toGameAction(int key, int action)
    {
        /* soft esquerda e botão central selecionam */
        if (key != -6 && key != -5) {
            // These codes are tested before the action lookup, so they map to 1, 6 and 7 whatever
            // getGameAction returned.
            if (key == -7)
                return 1;
            if (key == -11)
                return 6;
            if (key == -8)
                return 7;

            // Action 0 means no game action was found, or the lookup threw; then the digit keys 2,
            // 4, 5, 6 and 8 (codes 50 to 56) give the same results as up, left, fire, right and
            // down, e.g. code 52 returns 4 like LEFT.
            switch (action) {
                case 0: {
                    /* deixa as setas numéricas funcionarem */
                    switch (key) {
                        case(50): {
                            return 2;
                        }
                        case(52): {
                            return 4;
                        }
                        case(53): {
                            return 0;
                        }
                        case(54): {
                            return 5;
                        }
                        case(56): {
                            return 3;
                        }
                        default: {
                            return -1;
                        }
                    }
                }
                case (UP): {
                    return 2;
                }
                case (LEFT): {
                    return 4;
                }
                case (RIGHT): {
                    return 5;
                }
                case (DOWN): {
                    return 3;
                }
                case (FIRE): {
                    return 0;
                }
            }

            // Any other game action, such as GAME_A, gives -1; callers still forward it.
            return -1;
        }

        // Codes -6 and -5 return 0, the same value as FIRE.
        return 0;
    }

    /* Called when the game must pause (screen saver, phone call, ...) */
    public final void hideNotify() {
        game.pauseGame();
    }
    /* Called when we get back in full screen */
    public final void showNotify() {
        // The repaint flag is set before resuming.
        QuadraPop.repaint = true;
        game.resumeGame();
    }

    /* Rendering is done here */
    // startApp and the game thread both render, so drawing into the one buffer is serialised;
    // two threads drawing at once can keep the emulator from starting the MIDlet.
    public synchronized final void render() {
        // Resets the clip to the whole screen so a clip left by earlier drawing cannot cut off
        // this frame.
        graphics.setClip(0, 0, QuadraPop.width, QuadraPop.height);

        /* Render the game */
        if (QuadraPop.inGame)
            QuadraPop.paintGame(graphics);
        else
            QuadraPop.paint(graphics);

        // Copies the buffer to the display; without it nothing drawn this frame appears.
        flushGraphics();
    }

    /* Called when a "soft" button is pressed or when the "tools/option" is clicked */
    public synchronized final void commandAction(Command c, Displayable d) {
    }

    /* A key is pressed */
    public final void keyPressed(int keyCode) {

        int key = 0;

        try {
            // getGameAction can throw for an invalid key code; 0 is used instead so the raw code
            // still reaches toGameAction.
            key = getGameAction(keyCode);
        } catch (Exception e) {
            key = 0;
        }

        key = toGameAction(keyCode, key);

        if (QuadraPop.inGame)
            QuadraPop.handleGameKey(key);
        else
            game.keyPressed(key);
    }

    /* A key is repeated */
    public final void keyRepeated(int keyCode) {

        int key = 0;

        try {
            key = getGameAction(keyCode);
        } catch (Exception e) {
            key = 0;
        }

        // Holding the key repeats every result except 0, 1 and 6; directions, 7 and -1 are
        // forwarded on each repeat.
        switch (key = toGameAction(keyCode, key)) {
            //do nothing on select, soft right and back keys if pressed and hold
            case 0:
            case 1:
            case 6:
                return;
        }

        if (QuadraPop.inGame)
            QuadraPop.handleGameKey(key);
        else
            game.keyPressed(key);
    }

    /* A key is released */
    public final void keyReleased(int keyCode) {
    }

    public static final byte[] readStream(InputStream in) throws Exception {
        // Returns null for a null stream; otherwise copies at most 512 bytes per read until end of
        // stream and returns all bytes read.
        byte buffer[] = new byte[512];

        if (in == null) {
            return null;
        }

        int nread = -1;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataInputStream din = new DataInputStream(in);

        for (;;) {

            nread = din.read(buffer, 0, buffer.length);

            if (nread == -1) {
                break;
            }

            stream.write(buffer, 0, nread);
        }

        // The bytes are taken before closing, so a failure while closing is ignored and the data
        // is still returned.
        byte[] data = stream.toByteArray();
        try
        {
            stream.close();
            din.close();
        }
        catch (IOException e)
        {
        }

        return data;
    }

    public static final byte[] readResource(String name) throws Exception {
        // name.getClass() is String.class, so names are given as absolute paths such as
        // "/sound.bin"; a missing resource prints a warning and readStream then returns null.
        InputStream in = name.getClass().getResourceAsStream(name);
        if (in == null) {
            System.err.println("WARNING:" + name + " is null");
        }

        byte[] data = readStream(in);
        return data;
    }

    public static final DataInputStream openResourceStream(String name) {
        try {
            byte[] data = readResource(name);
            // With null data this constructor fails, and the catch turns a missing or unreadable
            // resource into a null result.
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            DataInputStream din = new DataInputStream(in);
            return din;
        }
        catch (Exception e) {
            return null;
        }
    }

    public static final void initSounds() {
        try {
            sounds = new Player[6];
            // The resource holds six entries, each an unsigned 16-bit length followed by that many
            // bytes; a length of 0 leaves that slot null. A null stream here throws on the first
            // read and ends in the outer catch.
            DataInputStream dis = openResourceStream("/sound.bin");

            for (int soundIndex = 0; soundIndex < 6; soundIndex++) {
                System.out.println("loading sound:" + soundIndex);
                int size = dis.readUnsignedShort();
                if (size != 0) {
                    System.out.println("size:" + size);
                    byte soundData[] = new byte[size];
                    dis.readFully(soundData);

                    String type;
                    int loop;
                    // Slots 4 and 5 are MIDI set to loop forever (-1); the others are WAV played
                    // once.
                    if (soundIndex != 4 && soundIndex != 5) {
                        type = "audio/x-wav";
                        loop = 1;
                    } else {
                        type = "audio/midi";
                        loop = -1;
                    }

                    try {
                        Player player = Manager.createPlayer(new ByteArrayInputStream(soundData), type);
                        sounds[soundIndex] = player;
                        player.setLoopCount(loop);
                        // Realizing at load time leaves less work when the sound is later started.
                        player.realize();
                    } catch (MediaException e) {
                        System.out.println("error loading sound " + soundIndex + ": " + e);
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("DEBUG: sound_init" + e);
            e.printStackTrace();
        }
    }

    public static final void startPendingSound() {
        if (soundEnabled) {
            // The current player is not stopped first; the pending one starts alongside it and
            // becomes current.
            if (pendingSound != null) {
                playSound(pendingSound);
                currentSound = pendingSound;
                pendingSound = null;
            }
        }
    }

    public static final void queueSound(int index) {
        if (soundEnabled == false) {
            return;
        }

        // index must be 0 to 5 and initSounds must have run; a slot that failed to load is
        // skipped, leaving any earlier pending sound in place.
        Player sound = sounds[index];
        if (sound != null) {
            pendingSound = sound;
            return;
        }
    }

    public static final void playSound(Player sound) {
        if (soundEnabled == false) {
            return;
        }

        // Preparation errors are ignored and start is still attempted; a start failure is only
        // printed.
        try {
            sound.prefetch();
            sound.realize();
        } catch (Exception e) {
        }
        try {
            sound.start();
        } catch (Exception e) {
            System.out.println("sound_start() Error: " + sound);
        }
    }

    public static final void stopSound(Player p) {
        // While soundEnabled is false this returns without stopping the player.
        if (soundEnabled == false) {
            return;
        }

        if (p == null) {
            return;
        }

        try {
            p.stop();
        } catch (Exception e) {
            System.out.println("error in method sound_stop(Player p)");
            e.printStackTrace();
        }

        // currentSound is cleared only when it is the player just stopped.
        if (currentSound == p) {
            currentSound = null;
        }
    }

    public static final void stopAllSounds() {
        if (soundEnabled == false) {
            return;
        }
        // Stops each loaded player through stopSound, which also clears currentSound; pendingSound
        // is left as it is.
        for (int i = 0; i < sounds.length; i++) {
            if (sounds[i] != null) {
                stopSound(sounds[i]);
            }
        }
    }
 }
