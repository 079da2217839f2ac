package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Emitter
{
  public int originX;
  public int originY;
  private Random random;
  private int particleLife;
  private int particleSpeed;
  public int time;
  public int spread;
  public int scale;
  public Vector particles;

  public Emitter(int rate, int speed, int life, int w, int h, int x, int y)
  {
    this.random = new Random(System.currentTimeMillis());
    this.particles = new Vector(20);
    this.scale = 100;
    this.particleSpeed = speed;
    this.particleLife = life;
    this.time = 0;
    this.spread = 40;
    // The origin is kept in hundredths: x=3 is stored as 300.
    this.originX = (x * 100);
    this.originY = (y * 100);
  }

  public final void emit(Image image, int count, int x, int y, int xdrift, int ydrift)
  {
    // A count of zero or less adds no particles.
    for (int i = 0; i < count; i++)
    {
      Particle p = new Particle();
      p.image = image;
      p.speed = this.particleSpeed;
      p.life = this.particleLife;
      // nextInt() may be negative, so the offset lies strictly between -xdrift and xdrift. The
      // offsets carry over, so each particle starts from the previous one's position.
      if (xdrift != 0) x += this.random.nextInt() % xdrift;
      if (ydrift != 0) y += this.random.nextInt() % ydrift;
      p.posX = x;
      p.posY = y;
      // Scale times half the larger side: a 16x10 image at scale 100 gives 800.
      p.size = (this.scale * (p.image.getWidth() > p.image.getHeight() ? p.image.getWidth() / 2 : p.image.getHeight() / 2));
      this.particles.addElement(p);
    }
  }
}
