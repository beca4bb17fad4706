/*
 * Plays a sprite's frames once at (x, y), advancing one frame each time elapsed dt passes
 * frameTime; update returns true once the frame index runs past the last frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

final class SpriteEffect implements Effect {
  int x, y;
  int elapsed, frameTime;
  int frame;
  Sprite sprite;
  
  public final void draw(Graphics g) {
    sprite.setFrame(frame);
    
    // Translate and draw
    int tx = g.getTranslateX();
    int ty = g.getTranslateY();
    g.translate(x, y);
    sprite.paint(g);
    // Moves back by the difference so the caller's translation is restored exactly.
    g.translate(tx - g.getTranslateX(), ty - g.getTranslateY());
  }
  
  public final boolean update(int dt) {
    elapsed += dt;
    if (elapsed > frameTime) {
      elapsed -= frameTime;
      frame += 1;
      if (frame >= sprite.getRawFrameCount())
        return true;
    }
    
    return false;
  }
}
