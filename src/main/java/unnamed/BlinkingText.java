/*
 * Draws one string in a fixed font and colour, flipping it between shown and hidden whenever more
 * than blinkInterval ms pass between render calls. An optional deadline from showFor switches the
 * text off at the first render after it has passed.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BlinkingText
{
  public BlinkingText(String _text, int _blinkInterval, Font _font, int _color, int _x, int _y, int _anchor)
  {
    this.enabled = true;
    this.expiry = 0L;
    this.text = _text;
    this.font = _font;
    this.color = _color;
    this.textX = _x;
    this.textY = _y;
    // The anchor makes textX the horizontal centre.
    this.anchor = Graphics.HCENTER | Graphics.BASELINE;
    this.blinkInterval = 500;
    reset();
  }

  private int color;
  private int textX;
  public int textY;
  private int anchor;
  private int blinkInterval;
  private boolean visible;
  private long lastToggle;
  private String text;
  private Font font;
  public boolean enabled;
  private long expiry;

  public final void render(Graphics g)
  {
    if (!this.enabled) return;

    // An expiry of 0 means no deadline, and reset leaves any deadline in place.
    if ((this.expiry > 0L) && (System.currentTimeMillis() > this.expiry))
    {
      this.expiry = 0L;
      this.enabled = false;
      return;
    }
    if (System.currentTimeMillis() > this.lastToggle + this.blinkInterval)
    {
      this.lastToggle = System.currentTimeMillis();
      this.visible = (!this.visible);
    }
    if (this.visible)
    {
      g.setFont(this.font);
      g.setColor(this.color);
      g.drawString(this.text, this.textX, this.textY, this.anchor);
    }
  }

  public final void reset()
  {
    // With lastToggle at 0 the next render toggles at once, so the text appears immediately.
    this.lastToggle = 0L;
    this.visible = false;
    this.enabled = true;
  }

  public final void showFor(int ms)
  {
    this.expiry = System.currentTimeMillis() + ms;
  }
}
