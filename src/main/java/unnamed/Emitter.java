package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Emitter
{
  public int maxX;
  public int maxY;
  private Random random;
  private int startY;
  private int startX;
  public int accelerationX;
  public int accelerationY;
  public int scale;
  public Vector particles;

  public Emitter(int rate, int startX, int startY, int accelerationX, int accelerationY, int width, int height)
  {
    this.random = new Random(System.currentTimeMillis());
    this.particles = new Vector(20);
    this.scale = 100;
    this.startX = startX;
    this.startY = startY;
    this.accelerationX = 0;
    this.accelerationY = 40;
    // The bounds are kept in hundredths: a width of 3 is stored as 300.
    this.maxX = (width * 100);
    this.maxY = (height * 100);
  }

  public final void emit(Image image, int count, int velocityX, int velocityY, int xdrift, int ydrift)
  {
    // A count of zero or less adds no particles.
    for (int i = 0; i < count; i++)
    {
      Particle p = new Particle();
      p.image = image;
      p.x = this.startX;
      p.y = this.startY;
      // nextInt() may be negative, so the offset lies strictly between -xdrift and xdrift. The
      // offsets carry over, so each particle starts from the previous one's velocity.
      if (xdrift != 0) velocityX += this.random.nextInt() % xdrift;
      if (ydrift != 0) velocityY += this.random.nextInt() % ydrift;
      p.velocityX = velocityX;
      p.velocityY = velocityY;
      // Scale times half the larger side: a 16x10 image at scale 100 gives 800.
      p.size = (this.scale * (p.image.getWidth() > p.image.getHeight() ? p.image.getWidth() / 2 : p.image.getHeight() / 2));
      this.particles.addElement(p);
    }
  }
}
