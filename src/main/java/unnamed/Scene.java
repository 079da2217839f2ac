/*
 * Pairs a background image and position with an optional sprite list and sprite, starting
 * inactive.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Scene
{
  public Scene()
  {
    this.sprites = null;
    this.active = false;
    this.sprite = null;
  }

  public int posX;
  public int posY;
  public boolean active;
  public Image image;
  public Vector sprites;
  public AnimatedSprite sprite;
}
