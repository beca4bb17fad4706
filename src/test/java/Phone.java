import java.lang.reflect.Field;
import java.util.Enumeration;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts StaxMIDlet the way the phone does, in MicroEmulator headless, and presses its keys.
 */
final class Phone {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
  static final int MUSICPROMPT = 1, MAINMENU = 2, SHIFTY = 3, SUCKER = 4, SPRING = 5, SCROLLTEXT = 6,
      GAMEOVER = 7, RESULTS = 8, NAME = 9;

  final StaxMIDlet midlet;
  final StaxGame game;

  Phone() {
    System.setProperty("java.awt.headless", "true");
    Headless.main(new String[] {"--appclassloader", "system", "StaxMIDlet"});
    midlet = (StaxMIDlet) MIDletBridge.getCurrentMIDlet();
    game = (StaxGame) get(midlet, "canvas");
    waitFor(MUSICPROMPT);
    for (int i = 0; i < 100 && Display.getDisplay(midlet).getCurrent() != game; i++)
      sleep(50);
  }

  /** Answers the music prompt with No and waits for the main menu. */
  static Phone atMenu() {
    Phone phone = new Phone();
    phone.tap(LEFT);
    phone.waitFor(MAINMENU);
    return phone;
  }

  /** Ends this MIDlet's game loop so that the next test starts alone. */
  void close() {
    game.stop();
  }

  static J2SEButton button(int keyCode) {
    for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
      J2SEButton button = (J2SEButton) e.nextElement();
      if (button.getKeyCode() == keyCode)
        return button;
    }
    throw new AssertionError("no button " + keyCode);
  }

  void press(int keyCode) {
    input().buttonPressed(button(keyCode), '\0');
  }

  /** Releases a key; the emulator passes the release on 50 ms later. */
  void release(int keyCode) {
    input().buttonReleased(button(keyCode), '\0');
    sleep(100);
  }

  /** Presses and releases a key, then lets the game loop read it. */
  void tap(int keyCode) {
    press(keyCode);
    release(keyCode);
    sleep(150);
  }

  private static J2SEInputMethod input() {
    return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
  }

  int state() {
    return ((Integer) get(game, "state")).intValue();
  }

  String menuItem() {
    return ((String[]) get("currentMenu"))[getInt("menuIndex")];
  }

  void waitFor(int state) {
    for (int i = 0; i < 100 && state() != state; i++)
      sleep(50);
    if (state() != state)
      throw new AssertionError("state " + state() + ", expected " + state);
  }

  Object get(String name) {
    return get(game, name);
  }

  int getInt(String name) {
    return ((Integer) get(game, name)).intValue();
  }

  void set(String name, Object value) {
    try {
      field(game, name).set(game, value);
    } catch (IllegalAccessException e) {
      throw new AssertionError(e);
    }
  }

  /** Holds a key down for ms of real time. */
  void hold(int keyCode, long ms) {
    press(keyCode);
    sleep(ms);
    release(keyCode);
    sleep(150);
  }

  /** From the main menu's first item, opens item i and waits for the state it leads to. */
  void open(int item, int state) {
    for (int i = 0; i < item; i++)
      tap(RIGHT);
    tap(FIRE);
    waitFor(state);
  }

  /** Stops the game loop at its next frame, so that its fields hold still. */
  void thaw() {
    set("paused", Boolean.FALSE);
  }

  void freeze() {
    set("paused", Boolean.TRUE);
    sleep(150);
  }

  /**
   * Lets one frame of the frozen loop run ms of game time, as the loop does after a slow frame,
   * then freezes it again.
   */
  void advance(long ms) {
    long now = System.currentTimeMillis();
    set("lastUpdateTime", Long.valueOf(now - ms));
    thaw();
    for (int i = 0; i < 1000 && ((Long) get("lastUpdateTime")).longValue() < now; i++)
      sleep(2);
    freeze();
  }

  /** Puts a gem in the top row of the frozen game; its next step ends the game. */
  void endGame() {
    int playing = state();
    game.field.grid[0][0].type = 1;
    set("lastUpdateTime", Long.valueOf(System.currentTimeMillis() - 5));
    thaw();
    for (int i = 0; i < 1000 && state() == playing; i++)
      sleep(2);
    freeze();
  }

  static Object get(Object target, String name) {
    try {
      return field(target, name).get(target);
    } catch (IllegalAccessException e) {
      throw new AssertionError(e);
    }
  }

  private static Field field(Object target, String name) {
    try {
      Field field = target.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return field;
    } catch (NoSuchFieldException e) {
      throw new AssertionError(e);
    }
  }

  static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }
}
