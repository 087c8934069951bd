package harness;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Runs one MIDlet suite in headless MicroEmulator, as a phone runs it: from its JAD and JAR,
 * through the MIDlet class loader. Keys and commands go in through the display, as the device's
 * buttons send them; the screen comes out as a picture. One suite per JVM.
 */
public final class Emulator {

    private Emulator() {
    }

    /** Starts the suite of the JAD that the build names in the system property suite.jad. */
    public static MIDlet startSuite(String... options) throws Exception {
        return start(System.getProperty("suite.jad"), options);
    }

    /** Starts the first MIDlet of the JAD with record stores in memory, and waits until it runs. */
    public static MIDlet start(final String jad, String... options) throws Exception {
        final String[] args = new String[options.length + 3];
        args[0] = "--rms";
        args[1] = "memory";
        System.arraycopy(options, 0, args, 2, options.length);
        args[args.length - 1] = jad;
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(args);
            }
        }, "emulator");
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null && !midlet.getClass().getName().startsWith("org.microemu")
                    && display() != null && display().getCurrent() != null) {
                return midlet;
            }
            Thread.sleep(50);
        }
        throw new IllegalStateException("the MIDlet did not start: " + jad);
    }

    /** The current MIDlet's display. */
    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** The displayable on the screen. */
    public static Displayable current() {
        return display().getCurrent();
    }

    /** Presses and releases a key, as the device's button does, then lets the MIDlet react. */
    public static void key(int keyCode) throws InterruptedException {
        press(keyCode);
        release(keyCode);
    }

    public static void press(int keyCode) throws InterruptedException {
        display().keyPressed(keyCode);
        settle();
    }

    public static void release(int keyCode) throws InterruptedException {
        display().keyReleased(keyCode);
        settle();
    }

    /** Waits until the display's event queue has handled what was put in before. */
    public static void settle() throws InterruptedException {
        final Object done = new Object();
        final boolean[] ran = new boolean[1];
        display().getDisplay().callSerially(new Runnable() {
            public void run() {
                synchronized (done) {
                    ran[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + 5000;
            while (!ran[0] && System.currentTimeMillis() < end) {
                done.wait(50);
            }
        }
    }

    /**
     * Fires the command with this label on the current displayable, as its soft key does. A screen
     * may add its commands a moment after it shows, so this waits up to 5 s for the command.
     */
    public static void command(String label) throws Exception {
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            Displayable shown = current();
            Vector commands = (Vector) getCommands.invoke(shown);
            for (int i = 0; i < commands.size(); i++) {
                Command command = (Command) commands.elementAt(i);
                if (label.equals(command.getLabel())) {
                    display().commandAction(command, shown);
                    settle();
                    return;
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new IllegalArgumentException("no command " + label + " on " + shown);
            }
            Thread.sleep(20);
        }
    }

    /** What the screen shows now. */
    public static BufferedImage screen() {
        J2SEDeviceDisplay device = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        int width = device.getFullWidth();
        int height = device.getFullHeight();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        device.paintDisplayable(g, 0, 0, width, height);
        g.dispose();
        return image;
    }

    /** Waits until the condition holds, or fails after the timeout. */
    public static void waitFor(String what, long millis, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Reads a field of an object of the MIDlet's classes (or a static one, given a Class). */
    public static Object get(Object target, String name) throws Exception {
        Field field = field(target, name);
        return field.get(target instanceof Class ? null : target);
    }

    /** Sets a field of an object of the MIDlet's classes (or a static one, given a Class). */
    public static void set(Object target, String name, Object value) throws Exception {
        Field field = field(target, name);
        field.set(target instanceof Class ? null : target, value);
    }

    /** Calls a method by name and argument count on an object of the MIDlet's classes. */
    public static Object call(Object target, String name, Object... args) throws Exception {
        Class type = target instanceof Class ? (Class) target : target.getClass();
        for (Class c = type; c != null; c = c.getSuperclass()) {
            Method[] methods = c.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                    methods[i].setAccessible(true);
                    return methods[i].invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }

    /** A class of the running MIDlet's suite, by name. */
    public static Class type(MIDlet midlet, String name) throws ClassNotFoundException {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        Class type = target instanceof Class ? (Class) target : target.getClass();
        for (Class c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(type.getName() + "." + name);
    }
}
