/*
 * Plays the three game modes through the running MIDlet: Shifty's cursor bounds and a swap that
 * completes a match, Sucker's magnet lifting and dropping a column's top gem, and Spring's
 * compress-and-shoot. A last test checks that SOFT1 leaves a game. Boards are frozen and stepped
 * with Phone.advance, so times and counts are exact. fillWithoutMatches and gemsIn write and count
 * GameBoard.grid cells directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class GamesTest {
  /** Rows 6 to 11 hold gems with no three alike; rows above are empty. */
  static void fillWithoutMatches(GameBoard board) {
    for (int x = 0; x < 10; x++) {
      for (int y = 0; y < 12; y++) {
        // (x + 2y) % 5 changes by 1 along a row and by 2 down a column, so no three neighbours
        // repeat. For example, column 0, rows 6 to 8 give 12, 14, 16 mod 5, which is 2, 4, 1. The
        // match flags are reset so that no earlier match carries over.
        board.grid[x][y].type = y < 6 ? -1 : (x + 2 * y) % 5;
        board.grid[x][y].marked = false;
        board.grid[x][y].matchTime = 0;
      }
    }
  }

  /**
   * Counts the non-empty cells in column x. After fillWithoutMatches this is 6.
   */
  static int gemsIn(GameBoard board, int x) {
    int n = 0;
    for (int y = 0; y < 12; y++)
      if (board.grid[x][y].type >= 0)
        n++;
    return n;
  }

  @Test
  public void shiftyCursorStaysOnTheBoardAndASwapMakesAMatchThatClears() {
    Phone phone = Phone.atMenu();
    phone.open(0, Phone.SHIFTY);
    phone.set("cursorColumn", Integer.valueOf(1));
    phone.set("cursorRow", Integer.valueOf(2));
    // Holding a key for 800 ms goes past each edge. The column stops at 0 and the row at 1. To the
    // right the column stops at 8, since a swap also takes column + 1. Downward the row stops at
    // 10, so the entering row 11 is never reached.
    phone.hold(Phone.LEFT, 800);
    phone.hold(Phone.UP, 800);
    assertEquals(0, phone.getInt("cursorColumn"));
    assertEquals(1, phone.getInt("cursorRow"));
    phone.set("cursorColumn", Integer.valueOf(7));
    phone.set("cursorRow", Integer.valueOf(9));
    phone.hold(Phone.RIGHT, 800);
    phone.hold(Phone.DOWN, 800);
    assertEquals(8, phone.getInt("cursorColumn"));
    assertEquals(10, phone.getInt("cursorRow"));

    // Row 10 reads 0 0 1 0: swapping columns 2 and 3 lines up three 0s
    phone.freeze();
    GameBoard board = phone.game.field;
    fillWithoutMatches(board);
    board.grid[0][10].type = 0;
    board.grid[1][10].type = 0;
    board.grid[2][10].type = 1;
    board.grid[3][10].type = 0;
    // Row 9 of columns 0 to 2 is saved; once the three 0s clear, these gems must drop into row 10.
    int[] above = {board.grid[0][9].type, board.grid[1][9].type, board.grid[2][9].type};
    phone.set("cursorColumn", Integer.valueOf(2));
    phone.tap(Phone.FIRE);
    // One 5 ms step is enough for the swap to put the 0 in column 2 and the 1 in column 3.
    phone.advance(5);
    assertEquals(0, board.grid[2][10].type);
    assertEquals(1, board.grid[3][10].type);

    // At 2900 ms the three 0s are marked, the 1 in column 3 is not, and no score has been given
    // yet.
    phone.advance(2900);
    assertTrue(board.grid[0][10].marked && board.grid[2][10].marked);
    assertFalse(board.grid[3][10].marked);
    assertEquals(0, board.getScore());
    // This brings matchTime to exactly 3000. At that point the match clears, scores 3 and adds one
    // SpriteEffect per gem.
    phone.advance(3000 - board.grid[0][10].matchTime);
    assertEquals(3, board.getScore());
    Vector effects = (Vector) phone.get("effects");
    assertEquals(3, effects.size());
    assertTrue(effects.elementAt(0) instanceof SpriteEffect);

    // After 500 ms of falling, each cleared column has row 9's gem in row 10 and holds 6 - 1 = 5
    // gems.
    phone.advance(500);
    for (int x = 0; x < 3; x++) {
      assertEquals(above[x], board.grid[x][10].type);
      assertEquals(5, gemsIn(board, x));
    }
    phone.close();
  }

  @Test
  public void suckerMagnetLiftsTheTopGemAndDropsItBack() {
    Phone phone = Phone.atMenu();
    phone.open(1, Phone.SUCKER);
    // Unlike Shifty's pair cursor, Sucker's cursor reaches column 9.
    phone.set("cursorColumn", Integer.valueOf(1));
    phone.hold(Phone.LEFT, 800);
    assertEquals(0, phone.getInt("cursorColumn"));
    phone.set("cursorColumn", Integer.valueOf(8));
    phone.hold(Phone.RIGHT, 800);
    assertEquals(9, phone.getInt("cursorColumn"));

    phone.freeze();
    GameBoard board = phone.game.field;
    // The starting board has column 9's top gem in row 7, with row 6 empty above it.
    int top = board.grid[9][7].type;
    assertTrue(top >= 0 && board.grid[9][6].type < 0);
    phone.press(Phone.UP);
    // After 400 ms of holding UP nothing is lifted yet. By 1500 ms the top gem is held and column
    // 9 is down to 4 gems.
    phone.advance(400);
    assertEquals(-1, phone.getInt("heldBlock"));
    phone.advance(1100);
    phone.release(Phone.UP);
    assertEquals(top, phone.getInt("heldBlock"));
    assertEquals(4, gemsIn(board, 9));
    phone.advance(5);

    // DOWN lets go at once. Within 1000 ms the gem falls back to row 7 and the column holds 5 gems
    // again.
    phone.tap(Phone.DOWN);
    phone.advance(5);
    assertEquals(-1, phone.getInt("heldBlock"));
    phone.advance(1000);
    assertEquals(top, board.grid[9][7].type);
    assertEquals(5, gemsIn(board, 9));
    phone.close();
  }

  @Test
  public void springShotCompressesShootsAndClearsAsManyGemsAsCompressed() {
    Phone phone = Phone.atMenu();
    phone.open(2, Phone.SPRING);
    phone.freeze();
    GameBoard board = phone.game.field;
    int held = phone.getInt("heldBlock");
    int next = phone.getInt("nextBlock");
    phone.press(Phone.UP);
    // Holding UP for 1200 ms gives a compression of 3 and uses 3 from compressionsLeft.
    phone.advance(1200);
    phone.release(Phone.UP);
    assertEquals(3, phone.getInt("springCompression"));
    assertEquals(22, phone.getInt("compressionsLeft"));
    phone.advance(5);

    // DOWN fires the held gem, takes the next gem as held and resets the compression.
    phone.tap(Phone.DOWN);
    phone.advance(5);
    assertEquals(next, phone.getInt("heldBlock"));
    assertEquals(0, phone.getInt("springCompression"));
    // A shot at compression 3 leaves the fired gem resting in row 9 of column 5, with three gems
    // in that column.
    phone.advance(1000);
    assertEquals(3, gemsIn(board, 5));
    assertEquals(held, board.grid[5][9].type);

    // Compressions come at least 300 ms apart
    phone.press(Phone.UP);
    // One compression comes within 250 ms and the next at 350 ms. That leaves 22 - 2 = 20
    // compressions.
    phone.advance(250);
    assertEquals(1, phone.getInt("springCompression"));
    phone.advance(100);
    assertEquals(2, phone.getInt("springCompression"));
    phone.release(Phone.UP);
    assertEquals(20, phone.getInt("compressionsLeft"));
    phone.close();
  }

  @Test
  public void softKeyOneLeavesAGameForTheMainMenu() {
    Phone phone = Phone.atMenu();
    phone.open(2, Phone.SPRING);
    phone.tap(Phone.SOFT1);
    phone.waitFor(Phone.MAINMENU);
    assertEquals("Play Shifty", phone.menuItem());
    phone.close();
  }
}
