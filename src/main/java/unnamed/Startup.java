package unnamed;

import app.AppUtil;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// MIDLET
public class Startup extends MIDlet {

	/**
	 * Shows the game canvas on this MIDlet's display.
	 */
	public void showStartScreen() {
		Display display = Display.getDisplay(this);
		
		AppUtil.show(display, new GameCanvas(this));
	}

	/**
	 * destroyApp
	 *
	 * @param unconditional boolean
	 */
	public void destroyApp(boolean unconditional) {
		AppUtil.shutdown();
	}

	/**
	 * pauseApp
	 */
	public void pauseApp() {
	}

	/**
	 * startApp
	 */
	public void startApp() {
		// Needs AppUtil.canvas already assigned; the platform calls startApp at launch and again
		// after each resume.
		AppUtil.canvas.start();
	}

	/**
	 * Startup
	 */
	public Startup() {
		// Stores this instance in AppUtil.midlet before the platform calls startApp.
		AppUtil.midlet = this;
	}
}
