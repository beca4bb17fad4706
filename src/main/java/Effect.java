/*
 * Timed overlay: update advances it by dt and reports when finished; draw paints it.
 */
import javax.microedition.lcdui.Graphics;

interface Effect {
  public boolean update(int dt);
  public void draw(Graphics g);
}
