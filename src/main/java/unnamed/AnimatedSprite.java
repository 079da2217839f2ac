/*
 * Loads one image per path and draws the current frame centred at a position divided by scale,
 * after any Drifter has moved it. playAnimation sets a frame range that animate steps through on a
 * timer, and stopOnFrame freezes one frame; frame indices must lie within the loaded array.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite
{
  public int posX;
  public int posY;
  public int scale;
  public Drifter mover;
  public long timestamp;
  public int kind;
  private int frame;
  private int startFrame;
  private int endFrame;
  private int frameDuration;
  public boolean animating;
  private Image[] frames;
  private long lastFrameTime;

  public AnimatedSprite(String[] paths, int framePerSecond)
  {
    this.posX = 0;
    this.posY = 0;
    this.scale = 1;
    this.mover = null;
    this.timestamp = 0L;
    this.kind = 0;
    this.frame = (this.startFrame = this.endFrame = 0);
    this.animating = false;
    this.lastFrameTime = 0L;

    // At 10 frames per second each frame lasts 100 ms; a rate of zero or less freezes frame 0 and
    // leaves the duration at 0.
    if (framePerSecond > 0)
      this.frameDuration = (1000 / framePerSecond);
    else {
      stopOnFrame(0);
    }

    this.frames = new Image[paths.length];
    for (int i = 0; i < paths.length; i++)
    {
      // A path that fails to load leaves its slot null while the remaining paths still load.
      try {
        this.frames[i] = Image.createImage(paths[i]);
      } catch (Exception e) {
        e.printStackTrace();
        System.out.println("Error: Could not load image: " + paths[i]);
      }
    }
  }

  public final int getPosX()
  {
    // Stored coordinates are divided by scale, so posX 300 at scale 3 gives 100.
    return this.posX / this.scale;
  }

  public final int getPosY() {
    return this.posY / this.scale;
  }

  public final void paint(Graphics g) {
    // The mover shifts the position before drawing, so each paint also advances the motion.
    if (this.mover != null) this.mover.moveSprite(this);

    if (this.scale == 1) {
      // The position marks the image centre.
      g.drawImage(this.frames[this.frame], this.posX, this.posY, Graphics.HCENTER | Graphics.VCENTER);
    }
    else g.drawImage(this.frames[this.frame], this.posX / this.scale, this.posY / this.scale, Graphics.HCENTER | Graphics.VCENTER); 
}

  public final void animate()
  {
    if (!this.animating) {
      return;
    }
    // lastFrameTime starts at 0, so the very first call steps the frame immediately.
    if (System.currentTimeMillis() > this.lastFrameTime + this.frameDuration)
    {
      this.frame += 1;
      // Past endFrame the frame wraps to startFrame: range 2 to 4 plays 2, 3, 4, 2.
      if (this.frame > this.endFrame) this.frame = this.startFrame;
      this.lastFrameTime = System.currentTimeMillis();
    }
  }

  public final void playAnimation(int first, int last)
  {
    this.startFrame = first;
    this.endFrame = last;
    this.frame = this.startFrame;
    this.animating = true;
  }

  public final void stopOnFrame(int frame)
  {
    this.frame = frame;
    this.animating = false;
  }

  public final int getFrameWidth(int frame)
  {
    return this.frames[frame].getWidth();
  }
  public final int getFrameHeight(int frame) {
    return this.frames[frame].getHeight();
  }
}
