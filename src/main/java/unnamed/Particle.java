/*
 * Holds one particle's image, position, velocity and size; Emitter fills every field.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Particle
{
  public Image image;
  public int x;
  public int y;
  public int velocityX;
  public int velocityY;
  public int size;
}
