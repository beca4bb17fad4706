/*
 * Draws a text label centred at (x, y) in its RGB colour over a one-pixel black outline, and
 * update reports true once accumulated dt exceeds lifetime.
 */
import javax.microedition.lcdui.Graphics;

final class TextEffect implements Effect {
  int x, y;
  String text;
  int colorR, colorG, colorB;
  int elapsed, lifetime;
  
  public final void draw(Graphics g) {
    // Outline
    g.setColor(0, 0, 0);
    g.drawString(text, x - 1, y - 1, Graphics.TOP | Graphics.HCENTER);
    g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
    g.drawString(text, x, y + 1, Graphics.TOP | Graphics.HCENTER);
    g.drawString(text, x + 1, y, Graphics.TOP | Graphics.HCENTER);
    g.drawString(text, x - 1, y, Graphics.TOP | Graphics.HCENTER);
    g.drawString(text, x, y - 1, Graphics.TOP | Graphics.HCENTER);
    
    // Text
    g.setColor(colorR, colorG, colorB);
    g.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
  }
  
  public final boolean update(int dt) {
    elapsed += dt;
    // The comparison is strict, so an effect with lifetime 500 is still alive when elapsed reaches
    // exactly 500.
    if (elapsed > lifetime)
      return true;
      
    return false;
  }
}
