/*
 * Checks a Shifty game run through the live MIDlet by Phone. The first test covers scrolling: the
 * scroll interval shortens, a new bottom row enters, and a gem in the top row ends the game. The
 * second test covers what follows a game: a score that qualifies goes through name entry, and each
 * key that answers the prompt either starts a new game or returns to the main menu. The loop is
 * frozen and stepped with advance, so that fields are read between frames. RulesTest also uses
 * noTripleInRow11.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BoardTest {
  /**
   * Row 11 must be full (every type is 0 or more). No gem may match the two above it in its
   * column, or the two to its left in the row.
   */
  static void noTripleInRow11(GameBoard board) {
    for (int x = 0; x < 10; x++) {
      int t = board.grid[x][11].type;
      assertTrue(t >= 0);
      // The || allows one equal neighbour; the check fails only when all three are equal.
      assertTrue("column " + x, t != board.grid[x][10].type || t != board.grid[x][9].type);
      if (x >= 2)
        assertTrue("row at " + x, t != board.grid[x - 1][11].type || t != board.grid[x - 2][11].type);
    }
  }

  @Test
  public void boardScrollsFasterTakesANewRowAndATopRowGemEndsTheGame() {
    Phone phone = Phone.atMenu();
    phone.open(0, Phone.SHIFTY);
    phone.freeze();
    GameBoard board = phone.game.field;
    int offset = board.getScrollOffset();
    phone.advance(8000);
    int moved = board.getScrollOffset() - offset;
    // 8000 ms of game time must move the scroll offset by 2 or 3 steps, depending on how the
    // interval fell during the run.
    assertTrue("moved " + moved, moved == 2 || moved == 3);
    int interval = phone.getInt("scrollInterval");
    // After 8000 ms the interval must be at most 4000 - 8000/80 = 3900 ms. The game's copy and the
    // board's copy must agree.
    assertTrue(interval <= 4000 - 8000 / 80);
    assertEquals(interval, board.scrollInterval);

    int[] bottom = new int[10];
    for (int x = 0; x < 10; x++)
      bottom[x] = board.grid[x][11].type;
    int row = phone.getInt("cursorRow");
    // After twelve intervals, the saved bottom row must sit one row higher, in row 10. The cursor
    // row must have moved up with it.
    phone.advance(12 * interval);
    for (int x = 0; x < 10; x++)
      assertEquals(bottom[x], board.grid[x][10].type);
    noTripleInRow11(board);
    assertEquals(row - 1, phone.getInt("cursorRow"));

    // LEFT held to move as the game ends does not answer the prompt at once
    phone.press(Phone.LEFT);
    phone.endGame();
    phone.thaw();
    // This pause gives the thawed loop a frame to reach RESULTS while LEFT is still down. The
    // later 400 ms covers the delivery of the release, so a still-RESULTS state shows that the
    // release alone did not answer.
    Phone.sleep(50);
    assertEquals(Phone.RESULTS, phone.state());
    phone.release(Phone.LEFT);
    Phone.sleep(400);
    assertEquals(Phone.RESULTS, phone.state());
    phone.close();
  }

  @Test
  public void aScoreThatEntersTakesANameThenPlayAgainOrMenu() {
    Phone phone = Phone.atMenu();
    phone.open(0, Phone.SHIFTY);
    phone.freeze();
    // A score of 40 is set by hand so that the end of the game leads to NAME instead of straight
    // to RESULTS.
    phone.game.field.score = 40;
    phone.endGame();
    phone.waitFor(Phone.NAME);
    assertEquals("...", new String(phone.game.scoreEntries[0][0].chars));
    phone.thaw();
    Phone.sleep(100);
    phone.tap(Phone.RIGHT);
    phone.tap(Phone.FIRE);
    phone.tap(Phone.FIRE);
    phone.tap(Phone.LEFT);
    phone.tap(Phone.FIRE);
    phone.waitFor(Phone.RESULTS);
    // The new entry goes in slot [0][0] with its score of 40, and slot [0][1] still holds 0.
    TextBuffer entry = phone.game.scoreEntries[0][0];
    assertEquals("BBA", new String(entry.chars));
    assertEquals(40, entry.score);
    assertEquals(0, phone.game.scoreEntries[0][1].score);

    // Games that score nothing go straight to the prompt; each key answers it
    int[] keys = {Phone.RIGHT, Phone.SOFT2, Phone.LEFT, Phone.SOFT1};
    // RIGHT and SOFT2 go straight into a new Shifty game. LEFT and SOFT1 go to the main menu; for
    // LEFT the test reopens Shifty, and for SOFT1 it stops. Each new game must have its own
    // GameBoard and a score of 0. Ending a game with 0 skips NAME.
    for (int i = 0; i < keys.length; i++) {
      GameBoard old = phone.game.field;
      phone.thaw();
      Phone.sleep(100);
      phone.tap(keys[i]);
      if (i >= 2) {
        phone.waitFor(Phone.MAINMENU);
        if (i == 3)
          break;
        phone.open(0, Phone.SHIFTY);
      }
      phone.waitFor(Phone.SHIFTY);
      assertNotSame(old, phone.game.field);
      assertEquals(0, phone.game.field.getScore());
      phone.freeze();
      phone.endGame();
      phone.waitFor(Phone.RESULTS);
    }
    phone.close();
  }
}
