package app;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import unnamed.Startup;

/**
 * Holds the running MIDlet and its screen, so that startApp can show the game at launch and show
 * the same screen again after a resume.
 */
public final class AppUtil
{
  public static Startup midlet;
  // Set before the first startApp, which calls canvas.start().
  public static AppUtil canvas = new AppUtil();

  private Display display;
  private Displayable screen;

  public static void show(Display display, Displayable screen)
  {
    canvas.display = display;
    canvas.screen = screen;
    display.setCurrent(screen);
  }

  public final void start()
  {
    // The first start builds the game; a resume shows the screen kept by show.
    if (this.screen == null) midlet.showStartScreen();
    else this.display.setCurrent(this.screen);
  }

  public static void shutdown()
  {
    midlet = null;
    canvas = new AppUtil();
  }

  public static void quit()
  {
    Startup m = midlet;
    m.destroyApp(true);
    m.notifyDestroyed();
  }
}
