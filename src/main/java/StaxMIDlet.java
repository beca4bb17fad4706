import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet class for Stax
 */
public class StaxMIDlet
  extends MIDlet {
  private StaxGame canvas;
  
  /**
   * Starts the MIDlet.
   */
  public void startApp() {
    // startApp runs again after every pause, so the canvas is built only on the first call.
    if (canvas == null) {
      // Create the canvas
      try {
        canvas = new StaxGame();
        canvas.start(this);
      }
      catch (IOException exc) {
        System.out.println(exc);
        quit();
        return;
      }
    }
    // Resume runs on every start, including the first.
    canvas.resume();
    
    Display.getDisplay(this).setCurrent(canvas);
  }

  /**
   * Pauses the MIDlet.
   */
  public void pauseApp() {
    canvas.pause();
  }

  /**
   * Destroys the MIDlet.
   */
  public void destroyApp(boolean unconditional) {
    if (canvas != null) {
      // Scores are saved before the canvas is stopped.
      canvas.saveScores();
      
      // Shut down the canvas
      canvas.stop();
    }
  }

  /**
   * Causes this MIDlet to exit.
   */
  public final void quit() {
    destroyApp(true);
    notifyDestroyed();
  }
}
