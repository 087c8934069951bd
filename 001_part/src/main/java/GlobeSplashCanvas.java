/*
 * Shows a splash screen: a static globe picture, a spinning textured 3D globe drawn over it, a
 * clock picture on top and a loading bar along the bottom. The constructor loads the two
 * half-sphere figures, their textures and the pictures, builds the light and sets the figure
 * layout and camera. run() then calls repaint roughly every 60 ms and advances the bar until
 * stop() clears the running flag. Each paint call turns the globe a fixed step and draws the whole
 * frame again.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GlobeSplashCanvas extends GameCanvas implements Runnable {

	public Image globeImage = null, clockImage = null;

	boolean tallScreen;

	// Cleared by stop() on another thread, so run() must see the write.
	volatile boolean running;

	Graphics graphics;

	int width, height;

	public Figure eastFigure, westFigure;

	private AffineTrans viewTrans;

	private FigureLayout layout;

	private Effect3D effect;

	private Graphics3D renderer = new Graphics3D();

	AffineTrans baseRotation = new AffineTrans();

	AffineTrans spinRotation = new AffineTrans();

	AffineTrans combinedTrans = new AffineTrans();

	/**
	 * The figure layout is built with this scale on both axes.
	 */
	private int baseAngle, spinAngle, scale = 195;

	public int progress;

	public GlobeSplashCanvas(WorldClock3D m3dapp) {
		super(false);

		graphics = getGraphics();
		width = getWidth();
		height = getHeight();

		if (height > 200) {
			tallScreen = true;
		} else {
			tallScreen = false;
		}

		progress = 0;
		running = true;

		// A load failure is printed but does not stop construction, so the figures or effect can
		// stay null; paint swallows the resulting render errors.
		try {
			loadAssets();
			initLighting();
		} catch (Exception e) {
			System.out.println(e);
		}

		setupLayout();

		viewTrans = new AffineTrans();
		viewTrans.lookAt(new Vector3D(0, 0, 2048), new Vector3D(0, 0, -2048),
				new Vector3D(0, 4096, 0));

	}

	public void run() {
		while (running) {
			long startTime = System.currentTimeMillis();
			this.repaint();
			// This sleeps for whatever is left of a 60 ms frame, with a floor of 5 ms. If repaint
			// returns after 10 ms, the thread sleeps 50 ms; if it takes 58 ms, it still sleeps 5.
			int dt = 60 - (int) (System.currentTimeMillis() - startTime);
			if (dt < 5) {
				dt = 5;
			}
			try {
				Thread.sleep(dt);
			} catch (Exception e) {
				e.printStackTrace();
			}
			progress++;
			// The bar is clamped at width-40, so on a 240-pixel screen it stops at 200 pixels.
			if (progress > width-40) {
				progress = width-40;
			}
		}
	}

	public void paint(Graphics g) {

		g.setColor(2, 32, 55);
		g.fillRect(0, 0, width, height);

		g.drawImage(globeImage, width / 2, height / 2, Graphics.VCENTER
				| Graphics.HCENTER);

		Font f = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
				Font.SIZE_LARGE);

		g.setFont(f);
		g.setColor(2, 32, 155);
		int fh = f.getHeight();
		
		int prX = 30;
		int prY = height-20;
		
		g.setColor(0x000000);
		// This black box sits behind the bar. The eight bar rows are shaded from darkest at the
		// edges (rows 0 and 7) to brightest in the middle (rows 3 and 4).
		g.fillRect(prX - 1, prY - 1, width - 58, 10);
		g.setColor(2, 32, 85);
		g.drawLine(prX, prY + 7, prX + progress, prY + 7);
		g.drawLine(prX, prY, prX + progress, prY);
		
		g.setColor(2, 32, 115);
		g.drawLine(prX, prY + 6, prX + progress, prY + 6);
		g.drawLine(prX, prY + 1, prX + progress, prY + 1);
		
		g.setColor(2, 32, 135);
		g.drawLine(prX, prY + 5, prX + progress, prY + 5);
		g.drawLine(prX, prY + 2, prX + progress, prY + 2);

		g.setColor(2, 32, 145);
		g.drawLine(prX, prY + 4, prX + progress, prY + 4);
		g.drawLine(prX, prY + 3, prX + progress, prY + 3);
		
		// The spin advances once per paint call, not once per run loop.
		spinAngle += 50;
		spinRotation.setRotationY(spinAngle);

		baseRotation.setRotationY(baseAngle);

		combinedTrans.mul(baseRotation, spinRotation);

		baseRotation.mul(viewTrans, combinedTrans);
		layout.setAffineTrans(baseRotation);
		// Render errors are swallowed so the 2D overlay still draws. The release in finally pairs
		// every bind with a release.
		try {
			renderer.bind(g);
			renderer.renderFigure(eastFigure, 0, 0, layout, effect);
			renderer.renderFigure(westFigure, 0, 0, layout, effect);
			renderer.flush();
		} catch (Exception e) {
		} finally {
			renderer.release(g);
		}
		// The clock is drawn after the 3D pass, so it appears on top of the globe.
		g.drawImage(clockImage, width / 2 + 12, height / 2 - 12, Graphics.VCENTER
				| Graphics.HCENTER);

	}

	private void loadAssets() throws IOException {
		eastFigure = new Figure("/041220_hSphereEast.mbac");
		Texture eastFigureTex = new Texture("/h2globe1.bmp", true);
		eastFigure.setTexture(eastFigureTex);

		westFigure = new Figure("/041220_hSphereWest.mbac");

		Texture westFigureTex = new Texture("/h2globe2.bmp", true);
		westFigure.setTexture(westFigureTex);

		try {
			globeImage = Image.createImage("/splash_globe.png");
			clockImage = Image.createImage("/splash_clock.png");
		} catch (IOException e) {
		}

	}

	private void initLighting() throws IOException {
		Light light = new Light(new Vector3D(2, 3, 7), 3276, 819);
		effect = new Effect3D(light, Effect3D.NORMAL_SHADING, false, null);
	}

	void setupLayout() {

		// The layout centre is set slightly up and left of the screen centre.
		int x = width / 2 - 9;
		int y = height / 2 - 7;

		baseAngle = 0;

		spinAngle = 3000;

		layout = new FigureLayout();
		layout.setCenter(x, y);
		layout.setScale(scale, scale);
	}

	public void stop() {
		running = false;
	}

}
