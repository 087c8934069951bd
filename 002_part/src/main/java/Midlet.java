/*
 * Runs the MIDlet lifecycle. On start it creates and initialises the shared Decompressor canvas
 * once, then shows it. On destroy it clears the display, stops the running flag and exits.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {
	
	public long magicNumber = 305419896L;
	
	public static Midlet instance;
	
	public void startApp() {
		instance=this;
		if(Decompressor.instance==null) {
			new Decompressor();
			Decompressor.instance.initDisplay();
		}
		Display.getDisplay(this).setCurrent(Decompressor.instance);
	}

	public void destroyApp(boolean unconditional) {
		Display.getDisplay(this).setCurrent(null);
		Decompressor.running=false;
		notifyDestroyed();
	}

	public void pauseApp() {
	}
}
