package unnamed;

public final class Drifter
{
  public static int timeScale;
  private int offsetX = 0;
  private int offsetY = 0;

  public Drifter(int x, int y)
  {
    // Integer division truncates: x=5 with timeScale 200 gives an offset of 1 per move.
    this.offsetX = (x * timeScale / 1000);// time scaling
    this.offsetY = (y * timeScale / 1000);
  }

  public final void accelerate(int value)
  {
    // Each call adds value * timeScale / 1000, so 8000 at timeScale 50 adds 400.
    this.offsetX += (value * timeScale / 1000);
  }

  public final void moveSprite(AnimatedSprite spr)
  {
    // Offsets are added on every call, so movement builds up once per paint.
    spr.posX += this.offsetX;
    spr.posY += this.offsetY;
  }
}
