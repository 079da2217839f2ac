package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Plain data filled by Emitter.emit. size is scale times half the larger image side.
 */
public final class Particle
{
  public Image image;
  public int speed;
  public int life;
  public int posX;
  public int posY;
  public int size;
}
