/*
 * Builds a fresh GameBoard before each test and calls tick directly with game time in ms, so no
 * keys or frame timing are involved. column writes gem types down from a cell and row writes them
 * across; count tallies the effects of one class. The tests cover match marking, clearing and
 * scoring, bonus text, falling after a swap, shots, new bottom rows and the game-over check.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** GameBoard's rules, on boards of its own beside a game waiting in the main menu. */
public class RulesTest {
  static Phone phone;
  GameBoard board;
  Vector effects;

  @BeforeClass
  public static void start() {
    phone = Phone.atMenu();
  }

  @AfterClass
  public static void stop() {
    phone.close();
  }

  /** Only row 11, the row still entering, holds gems. */
  @Before
  public void emptyBoard() {
    // The board is given phone.game, so its effects go into the game's Vector. That Vector is
    // emptied here for each test.
    board = new GameBoard(29, 53, 0, phone.game);
    effects = (Vector) phone.get("effects");
    effects.removeAllElements();
  }

  void column(int x, int y, int[] types) {
    for (int i = 0; i < types.length; i++)
      board.grid[x][y + i].type = types[i];
  }

  void row(int x, int y, int[] types) {
    for (int i = 0; i < types.length; i++)
      board.grid[x + i][y].type = types[i];
  }

  int count(Class kind) {
    int n = 0;
    for (int i = 0; i < effects.size(); i++)
      if (kind.isInstance(effects.elementAt(i)))
        n++;
    return n;
  }

  @Test
  public void threeAlikeInARowOrColumnAboveTheEnteringRowAreMarked() {
    // Three 1s in row 10 and three 3s down column 7 must be marked. The pair of 2s must not be.
    // The three 4s in column 9 must not be either, because one of them is in the entering row 11.
    row(0, 10, new int[] {1, 1, 1, -1, 2, 2});
    column(7, 8, new int[] {3, 3, 3});
    column(9, 9, new int[] {4, 4});
    board.grid[9][11].type = 4;
    board.tick(5);
    for (int x = 0; x < 3; x++)
      assertTrue(board.grid[x][10].marked);
    for (int y = 8; y < 11; y++)
      assertTrue(board.grid[7][y].marked);
    assertFalse(board.grid[3][10].marked || board.grid[4][10].marked || board.grid[5][10].marked);
    assertFalse(board.grid[9][9].marked || board.grid[9][10].marked || board.grid[9][11].marked);
  }

  @Test
  public void aMatchClearsAfter3000msScoresThreeAndTheGemsAboveFall() {
    row(0, 10, new int[] {1, 1, 1});
    column(0, 8, new int[] {2, 3});
    // 2995 ms leaves the match in place, and 5 ms more clears it. Then, over 500 ms, column 0's 3
    // and 2 each drop one row into rows 10 and 9, leaving row 8 empty.
    board.tick(2995);
    assertEquals(0, board.getScore());
    assertEquals(1, board.grid[1][10].type);
    board.tick(5);
    assertEquals(3, board.getScore());
    assertEquals(3, count(SpriteEffect.class));
    assertEquals(0, count(TextEffect.class));
    for (int i = 0; i < 50; i++)
      board.tick(10);
    assertEquals(3, board.grid[0][10].type);
    assertEquals(2, board.grid[0][9].type);
    assertEquals(-1, board.grid[0][8].type);
    assertEquals(-1, board.grid[1][10].type);
  }

  @Test
  public void fourInOneBatchScoreFiveAndShowABonusText() {
    // Four in one batch score 5. The text sits at the mean of columns 3 to 6 (4.5) times 12, which
    // is 54, plus 29 + 6, giving 89. Its colour is 0x00FFFF.
    row(3, 10, new int[] {2, 2, 2, 2});
    board.tick(3000);
    assertEquals(5, board.getScore());
    assertEquals(4, count(SpriteEffect.class));
    TextEffect text = (TextEffect) effects.lastElement();
    assertEquals("BONUS x 1", text.text);
    assertEquals(29 + 6 + (3 + 4 + 5 + 6) * 12 / 4, text.x);
    assertEquals(0x00FFFF, text.colorR << 16 | text.colorG << 8 | text.colorB);
  }

  @Test
  public void aGemSwappedOffItsStackFallsOntoTheNextColumn() {
    column(3, 6, new int[] {0, 1, 0, 1, 0});
    column(4, 8, new int[] {2, 3, 2});
    // Column 3's row-6 gem, a 0, moves to column 4, where rows 6 and 7 are empty. It must fall
    // onto column 4's stack at row 7.
    board.swapGems(3, 6, 4, 6);
    for (int i = 0; i < 30; i++)
      board.tick(10);
    assertEquals(-1, board.grid[3][6].type);
    assertEquals(-1, board.grid[4][6].type);
    assertEquals(0, board.grid[4][7].type);
  }

  @Test
  public void aShotClearsTheGemsBelowItButNeverTheBottomRow() {
    // A shot of type 3 with 3 bounces, dropped for 1000 ms, must clear the gems in rows 9 and 10.
    // It then rests in row 10 and leaves row 11 untouched.
    column(0, 9, new int[] {1, 2});
    int bottom = board.grid[0][11].type;
    Block shot = new Block();
    shot.type = 3;
    shot.posY = -12;
    shot.fallSpeed = 5;
    shot.bounces = 3;
    board.addGem(0, shot, true, true);
    for (int i = 0; i < 200; i++)
      board.tick(5);
    assertEquals(-1, board.grid[0][9].type);
    assertEquals(3, board.grid[0][10].type);
    assertEquals(bottom, board.grid[0][11].type);
  }

  @Test
  public void eachNewBottomRowComesWithoutATriple() {
    // This repeats 20 times because each new row varies. With scrollOffset at 11, a 4000 ms tick
    // finishes the scroll: the offset goes to 0 and row 10's pattern moves up into row 9.
    for (int n = 0; n < 20; n++) {
      emptyBoard();
      for (int x = 0; x < 10; x++) {
        board.grid[x][10].type = x % 5;
        board.grid[x][11].type = x % 5;
      }
      board.scrollOffset = 11;
      assertFalse(board.tick(4000));
      assertEquals(0, board.getScrollOffset());
      for (int x = 0; x < 10; x++)
        assertEquals(x % 5, board.grid[x][9].type);
      BoardTest.noTripleInRow11(board);
    }
  }

  @Test
  public void onlyAGemInTheTopRowEndsTheGame() {
    // A gem in row 1 does not end the game; tick returns true only once row 0 holds a gem.
    board.grid[5][1].type = 1;
    assertFalse(board.tick(5));
    board.grid[5][0].type = 1;
    assertTrue(board.tick(5));
  }
}
