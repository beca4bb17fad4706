/*
 * Drives the MIDlet's lifecycle through MicroEmulator's MIDletAccess. pauseApp must stop the game
 * tune and the update clock. startApp must restart both and keep the same canvas current. A
 * players array of nulls must not break the menu, a game, pausing, resuming or leaving.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class HostTest {
  @Test
  public void pauseStopsTheLoopAndTheTuneAndStartResumesTheSameCanvas() throws Exception {
    Phone phone = new Phone();
    // RIGHT answers the music prompt with music on, so tune 0 plays in the menu and tune 1 in a
    // game.
    phone.tap(Phone.RIGHT);
    phone.waitFor(Phone.MAINMENU);
    Player[] players = (Player[]) phone.get("players");
    assertEquals(Player.STARTED, players[0].getState());
    phone.open(0, Phone.SHIFTY);
    assertEquals(Player.STARTED, players[1].getState());

    MIDletAccess host = MIDletBridge.getMIDletAccess(phone.midlet);
    host.pauseApp();
    assertEquals(Player.PREFETCHED, players[1].getState());
    Phone.sleep(100);
    // An unchanged lastUpdateTime over 300 ms shows that the loop has stopped.
    Object last = phone.get("lastUpdateTime");
    Phone.sleep(300);
    assertEquals(last, phone.get("lastUpdateTime"));

    host.startApp();
    assertEquals(Player.STARTED, players[1].getState());
    Phone.sleep(300);
    assertTrue(((Long) phone.get("lastUpdateTime")).longValue() > ((Long) last).longValue());
    // The MIDlet's canvas field and the Display's current screen must both still be the original
    // StaxGame.
    assertSame(phone.game, Phone.get(phone.midlet, "canvas"));
    assertSame(phone.game, Display.getDisplay(phone.midlet).getCurrent());
    phone.close();
  }

  @Test
  public void tunesThatFailedToLoadAreSkipped() throws Exception {
    Phone phone = new Phone();
    // The players are replaced before the music starts with an array of nulls, as if every tune
    // had failed to load.
    phone.set("players", new Player[2]);
    phone.tap(Phone.RIGHT);
    phone.waitFor(Phone.MAINMENU);
    phone.open(0, Phone.SHIFTY);
    MIDletAccess host = MIDletBridge.getMIDletAccess(phone.midlet);
    host.pauseApp();
    host.startApp();
    phone.tap(Phone.SOFT1);
    phone.waitFor(Phone.MAINMENU);
    phone.close();
  }
}
