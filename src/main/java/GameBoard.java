/*
 * Runs a rising-gem puzzle board: a 10-by-12 grid of settled gems, plus one Vector per column of
 * loose gems that fall pixel by pixel. tick moves falling gems and sticks them onto the grid, and
 * scrolls the grid up one pixel per scroll interval. When a full row has scrolled in, it shifts
 * the rows up. It then clears lines of three or more equal gems that stay matched long enough and
 * lets what was above them fall. spawnGem, addGem and swapGems let the caller pull gems out of the
 * grid and move them, and draw renders both layers through the StaxGame view.
 */
import java.util.Random;
import java.util.Vector;

public final class GameBoard {     
  /**
   * Indexed [column][row], 10 by 12, with row 0 at the top; type -1 marks an empty cell, and row
   * 11 is the incoming row that scrolls into view and is never cleared by tick's matching.
   */
  Block[][] grid;    
  
  // One Vector of falling gems per column
  Vector columns;
  /**
   * Screen position of the board; falling gems draw at originY + posY, so posY shares the grid's
   * pixel space, where row y sits at y*12 - scrollOffset.
   */
  int originX, originY;
  
  /**
   * Draws from nonNegativeRandom so the remainder, and thus the gem type, is always 0 to 4.
   */
  public final int randomType() {
    return nonNegativeRandom() % 5;
  }
  
  /**
   * Pixels (0 to 12) the grid has risen since the last row shift; tick resets it to 0 when it
   * reaches 12.
   */
  int scrollOffset;
  /**
   * scrollTimer accumulates dt until it reaches scrollInterval (4000 by default), then one pixel
   * of scroll is taken.
   */
  int scrollTimer, scrollInterval;
  
  int score;

  StaxGame view;
  
  private Random random;
  
  /**
   * Redraws Random.nextInt until it is non-negative, so the % in randomType can't yield a negative
   * type.
   */
  private int nonNegativeRandom() {
    int rnd = random.nextInt();
    while (rnd < 0) {
      rnd = random.nextInt();
    }
    
    return rnd;
  }
  
  /**
   * Gives all 10 cells of row y a fresh random type and clears their match state and bounces.
   */
  private void fillRow(int y, Block[][] grid) {
    for (int x = 0; x < 10; x++) {
      int type = randomType();
      grid[x][y].type = type;
      grid[x][y].marked = false;
      grid[x][y].matchTime = 0;
      grid[x][y].bounces = 0;
    }
  }
  
  /**
   * Out-of-range triples count as no match. On a match, all three cells take the smallest
   * matchTime of the group, so a gem joining an older line restarts that line's timer and the line
   * counts down together.
   */
  private static boolean checkRowMatch(int x0, int x1, int x2, int y, Block[][] grid) {
    if (x0 < 0 || x2 >= 10 || y < 0 || y > 11)
      return false;
    
    boolean match = grid[x0][y].type == grid[x1][y].type && grid[x1][y].type == grid[x2][y].type;
    
    if (match) {
      int matchTime = Math.min(Math.min(grid[x0][y].matchTime, grid[x1][y].matchTime), grid[x2][y].matchTime);
      grid[x0][y].matchTime = matchTime;
      grid[x1][y].matchTime = matchTime;
      grid[x2][y].matchTime = matchTime;
    }
    
    return match;
  }
  
  /**
   * Like checkRowMatch, but a triple reaching below row height is rejected; markMatches passes its
   * last row here, so tick's markMatches(0, 10) never counts the incoming row 11.
   */
  private static boolean checkColumnMatch(int x, int y0, int y1, int y2, int height, Block[][] grid) {
    if (y0 < 0 || y2 > height || x < 0 || x >= 10)
      return false;
    
    boolean match = grid[x][y0].type == grid[x][y1].type && grid[x][y1].type == grid[x][y2].type;
    
    if (match) {
      int matchTime = Math.min(Math.min(grid[x][y0].matchTime, grid[x][y1].matchTime), grid[x][y2].matchTime);
      grid[x][y0].matchTime = matchTime;
      grid[x][y1].matchTime = matchTime;
      grid[x][y2].matchTime = matchTime;
    }
    
    return match;
  }
  
  /**
   * Tests the three row triples and three column triples that contain (x, y); the
   * non-short-circuit | runs every check so each matching triple syncs its matchTime. Each triple
   * includes (x, y), which markMatches only passes when non-empty, so three empty cells never
   * match.
   */
  private boolean findMatchesAt(int x, int y, int height, Block[][] grid) {
    return  checkRowMatch(x - 2, x - 1, x, y, grid) | 
            checkRowMatch(x - 1, x, x + 1, y, grid) | 
            checkRowMatch(x, x + 1, x + 2, y, grid) |
            checkColumnMatch(x, y - 2, y - 1, y, height, grid) |
            checkColumnMatch(x, y - 1, y, y + 1, height, grid) |
            checkColumnMatch(x, y, y + 1, y + 2, height, grid);
  }

  /**
   * Cells not in a line are unmarked and their matchTime reset, so a gem must stay matched
   * continuously to clear. Returns whether any cell was marked.
   */
  private boolean markMatches(int y0, int y1, Block[][] grid) {
    boolean anyMatches = false;
  
    for (int y = y0; y <= y1; y++) {
      for (int x = 0; x < 10; x++) {
        if (grid[x][y].type < 0)
          continue;
        
        if (findMatchesAt(x, y, y1, grid)) {
          grid[x][y].marked = true;
          anyMatches = true;
        }
        else {
          grid[x][y].marked = false;
          grid[x][y].matchTime = 0;
        }
      }
    }
    
    return anyMatches;
  }
  
  /**
   * Rerolls each marked cell; callers repeat markMatches and this until no match remains, giving a
   * board or row with no ready-made lines.
   */
  private void refillMarked(int y0, int y1, Block[][] grid) {
    for (int y = y0; y <= y1; y++) {
      for (int x = 0; x < 10; x++) {
        if (grid[x][y].marked) {
          grid[x][y].type = randomType();
          grid[x][y].marked = false;
        }
      }
    }
  }
  
  /**
   * True when any gem sits in row 0, the overflow that tick reports.
   */
  private static boolean topRowFilled(Block[][] grid) {
    for (int x = 0; x < 10; x++) {
      if (grid[x][0].type >= 0)
        return true;
    }
    
    return false;
  }
  
  /**
   * Copies only the type from the falling gem; the grid cell keeps its own Block object.
   */
  private static void setGem(Block[][] grid, int x, int y, Block gem) {
    grid[x][y].type = gem.type;
    grid[x][y].marked = false;
    grid[x][y].matchTime = 0;
  }
  
  public final void setScrollInterval(int interval) {
    scrollInterval = interval;
  }
  
  public final int getScrollOffset() {
    return scrollOffset;
  }

  /**
   * Picks the gem with the smallest posY, which is the highest on screen since tick increases posY
   * as gems fall; ties keep the earliest in the Vector, and an empty column gives null.
   */
  public final Block findLowestGem(int col) {
    if (((Vector) columns.elementAt(col)).size() == 0)
      return null;
      
    int low = 0;
    // Find the gem with the smallest offset
    for (int i = 0; i < ((Vector) columns.elementAt(col)).size(); i++) {
      if (((Block) ((Vector) columns.elementAt(col)).elementAt(i)).posY < ((Block) ((Vector) columns.elementAt(col)).elementAt(low)).posY)
        low = i;
    }
  
    return (Block) ((Vector) columns.elementAt(col)).elementAt(low);
  }
  
  /**
   * Removes by identity the gem findLowestGem picks, and does nothing for an empty column.
   */
  public final void removeLowestGem(int col) {
    Block block = findLowestGem(col);
    
    if (block == null)
      return;
      
    int i;
    for (i = 0; i < ((Vector) columns.elementAt(col)).size(); i++) {
      if (block == ((Vector) columns.elementAt(col)).elementAt(i))
        break;
    }
    ((Vector) columns.elementAt(col)).removeElementAt(i);
  }
  
  /**
   * Scans up from row 10 to the first empty cell, then steps back to the top gem of the bottom
   * stack and lifts it into the falling list. Example: rows 8 to 10 filled and row 7 empty: y
   * stops at 7, and the gem at row 8 is lifted with posY 95 - scrollOffset, one pixel above its
   * cell. If row 10 is empty, y becomes 11 and nothing is lifted.
   */
  public final void spawnGem(int col) {
    int y = 10;
    
    while (grid[col][y].type != -1)
      y -= 1;
      
    y += 1;
    
    if (y >= 11)
      return;
      
    Block gem = new Block();
    gem.type = grid[col][y].type;
    gem.marked = false;
    gem.matchTime = 0;
    gem.posY = -1 + y * 12 - scrollOffset;
    gem.fallTimer = 0;
    gem.fallSpeed = 1;
    gem.fallDelay = 10;
    gem.bounces = 0;
    // Forced, so addGem's overlap and top-row checks are skipped.
    addGem(col, gem, true, false);
    
    grid[col][y].type = -1;
  }
  
  /**
   * Unless forceAdd is set, refuses the gem when it would come within 12 pixels of a gem already
   * falling in the column, when tryMoveUp is set and any gem there is above posY 12, when row 0 is
   * filled, or when the board has scrolled and row 1 is filled. Example: gems at posY 30 and 20
   * overlap since 8 < 30 < 32. Returns true only when the gem was added.
   */
  public final boolean addGem(int col, Block gem, boolean forceAdd, boolean tryMoveUp) {
    if (!forceAdd) {
      for (int i = 0; i < ((Vector) columns.elementAt(col)).size(); i++) {
        if (tryMoveUp && ((Block) ((Vector) columns.elementAt(col)).elementAt(i)).posY < 12)
          return false;
      
        // It overlaps another gem
        if ( ((Block) ((Vector) columns.elementAt(col)).elementAt(i)).posY < gem.posY + 12 && ((Block) ((Vector) columns.elementAt(col)).elementAt(i)).posY > gem.posY - 12)
          return false;
      }

      // Check above the board
      if (grid[col][0].type >= 0)
        return false;
      
      if (scrollOffset != 0 && grid[col][1].type >= 0)
        return false;
    }
    
    ((Vector) columns.elementAt(col)).addElement(gem);
    return true;
  }
  
  public final int getScore() {
    return score;
  }
  
  /**
   * For each column, finds the first empty cell scanning up from row 10, then the first gem above
   * it. Every cell from there up to row 0 becomes a falling gem aligned to its cell and is cleared
   * from the grid. Row 11 is never moved, and a column with no gap, or a gap only in row 0, is
   * left alone.
   */
  private void settleGems() {
    // Run vertical gravity
    for (int x = 0; x < 10; x++) {
      // Find the first free tile
      int y = 10;
      while (y >= 0 && grid[x][y].type >= 0)
        y -= 1;
        
      if (y <= 0)
        continue;
        
      // Find the next filled tile and "fall"
      while (y >= 0 && grid[x][y].type < 0)
        y -= 1;
      
      if (y < 0)
        continue;
        
      // Handle the "falling"
      while (y >= 0) {
        // Make a block
        Block gem = new Block();
        gem.type = grid[x][y].type;
        gem.marked = false;
        gem.matchTime = 0;
        gem.posY = y * 12 - scrollOffset;
        gem.fallTimer = 0;
        gem.fallSpeed = 1;
        gem.fallDelay = 10;
        gem.bounces = 0;
        addGem(x, gem, true, false);
        
        // Clear its grid position
        grid[x][y].type = -1;
        
        y -= 1;
      }
    }
  }
  
  /**
   * Returns true when a gem has reached row 0, otherwise false. Steps run in order: move falling
   * gems, scroll, check overflow, shift rows, then time and clear matches and settle.
   */
  final boolean tick(int dt) {
    // Update the "blocks"
    for (int x = 0; x < 10; x++) {
      for (int i = 0; i < ((Vector) columns.elementAt(x)).size(); i++) {
        Block block = (Block) ((Vector) columns.elementAt(x)).elementAt(i);
        
        // Each tick moves a gem at most one pixel. With fallDelay 10 and speed 1, a dt of 30 moves
        // it one pixel and leaves 20 banked.
        block.fallTimer += dt * block.fallSpeed;
        if (block.fallTimer >= block.fallDelay) {
          block.fallTimer -= block.fallDelay;
          block.posY += 1;
          
          // (posY + scrollOffset) / 12 is the row the gem occupies. It stops on a filled cell
          // below unless it still has bounces, which knock that cell out; a filled row 11 below
          // always makes it stick. Example: posY 96 with scrollOffset 0 is row 8, so row 9 is
          // checked.
          if (block.posY >= -12 && grid[x][(block.posY + scrollOffset) / 12 + 1].type >= 0) {
            // See if we should stop here or not
            if ((block.posY + scrollOffset) / 12 + 1 < 11 && block.bounces != 0) {
              // Clear the one below and keep falling
              grid[x][(block.posY + scrollOffset) / 12 + 1].type = -1;
              block.bounces -= 1;
            }
            else {
              // Stick
              setGem(grid, x, (block.posY + scrollOffset) / 12, block);
              ((Vector) columns.elementAt(x)).removeElementAt(i);
              // Steps back so the gem that shifted into slot i is not skipped.
              i -= 1;
            }
          }
        }
        else if (block.fallTimer <= -8) {
          // A negative fallSpeed drives the timer down instead, lifting the gem one pixel but
          // never above posY -12, one cell above the board.
          block.fallTimer = 0;
          block.posY -= 1;
          if (block.posY < -12)
            block.posY = -12;
        }
        
        // A negative speed lasts a single tick before being restored to 1.
        if (block.fallSpeed < 0)
          block.fallSpeed = 1;
      }
    }
    
    // With the default interval of 4000 this is one pixel per 4000 dt, so a full row takes 48000.
    scrollTimer += dt;
    if (scrollTimer >= scrollInterval) {
      scrollOffset += 1;
      scrollTimer -= scrollInterval;
    }
    
    // Check for gem overflow
    if (topRowFilled(grid))
      return true;
    
    // See if we need to rotate the grid
    if (scrollOffset == 12) {
      // Rotate
      for (int y = 0; y < 11; y++) {
        // Row 0 is empty here because topRowFilled returned false, so moving each type up one row
        // loses nothing. scrollOffset drops from 12 to 0 at the same time. A row drawn at y*12 -
        // 12 is therefore redrawn at (y-1)*12, and each falling gem's (posY + scrollOffset) / 12
        // drops by one, so both layers stay aligned.
        for (int x = 0; x < 10; x++)
          grid[x][y].type = grid[x][y + 1].type;
      }
      
      // Fill up the last row
      fillRow(11, grid);
      // Rerolls the new row until it forms no line, including columns with rows 9 and 10 above it.
      while (markMatches(11, 11, grid))
        refillMarked(11, 11, grid);
      
      scrollOffset = 0;
    }
    
    // Find matches
    if (!markMatches(0, 10, grid))
      return false;
    
    // Total dt a marked gem must stay matched before it clears.
    final int requiredMatch = 3000;
    
    // Delete the matches
    int scoreInBatch = 0;
    int avgX = 0, avgY = 0;
    int lastType = -1;
    for (int y = 0; y < 11; y++) {
      for (int x = 0; x < 10; x++) {
        if (grid[x][y].type >= 0 && grid[x][y].marked) {
          grid[x][y].matchTime += dt;
          
          if (grid[x][y].matchTime >= requiredMatch) {
            int px = 29 + x * 12 - 10;
            int py = view.boardTop + y * 12 - 10 - scrollOffset;
            view.addEffect(px, py, grid[x][y].type);
            lastType = grid[x][y].type;
            grid[x][y].type = -1;
            scoreInBatch += 1;
            // Pixel sums in board space, later averaged for the bonus text position.
            avgX += x * 12;
            avgY += y * 12;
          }
        }
      }
    }
    
    if (scoreInBatch > 0) {
      // A batch of n adds 2n - 3: three gems give 3, four give 5 and five give 7.
      score += scoreInBatch + (scoreInBatch - 3);
      if (scoreInBatch > 3) {
        avgX /= scoreInBatch;
        avgY /= scoreInBatch;
        
        // lastType is the last cleared type in scan order, top row first and left to right.
        view.addBonusText(scoreInBatch - 3, avgX, avgY, lastType);
      }
    }
    
    // Lets gems above the cleared cells drop as falling gems.
    settleGems();
    
    // Not a full board
    return false;
  }
  
  /**
   * Falling gems use sprite frame 1 and settled gems frame 0, while marked gems alternate with
   * frame 2 every 200 ms of system time.
   */
  final void draw() {
    // Switch to the wide clip
    view.setWideClip();
    
    // Render the active blocks
    for (int x = 0; x < 10; x++) {
      for (int i = 0; i < ((Vector) columns.elementAt(x)).size(); i++) {
        Block block = (Block) ((Vector) columns.elementAt(x)).elementAt(i);
        view.drawSprite(originX + x * 12, originY + block.posY, block.type,
        1);
      }
    }
    
    // Render the stuff already on the board
    for (int y = 0; y < 12; y++) {
      for (int x = 0; x < 10; x += 1) {
        int frame;
        if (grid[x][y].marked) {
          long remain = System.currentTimeMillis() % 400L;
          if (remain < 200)
            frame = 2;
          else
            frame = 0;
        }
        else
          frame = 0;
        
        view.drawSprite(originX + x * 12, originY + y * 12 - scrollOffset, grid[x][y].type, frame);
      }
    }
    
    // Restore the regular clip
    view.setGameClip();
  }
  
  /**
   * Swaps the Block objects, so match state and bounces travel with the gems, then settles so a
   * gem moved over a gap starts falling.
   */
  final void swapGems(int ax, int ay, int bx, int by) {
    Block c = grid[ax][ay];
    grid[ax][ay] = grid[bx][by];
    grid[bx][by] = c;
    
    settleGems();
  }
  
  /**
   * rows of 11 or more become 10, and rows + 1 rows are filled from the bottom, so row 0 starts
   * empty; for example, rows 4 fills rows 7 to 11. The board is then rerolled until it holds no
   * line, and one empty falling list is made per column.
   */
  GameBoard(int x, int y, int rows, StaxGame view) {
    this.view = view;
    
    random = new Random(System.currentTimeMillis());

    // Set it all up
    grid = new Block[10][12];
    columns = new Vector(10);
    
    originX = x;
    originY = y;
    scrollOffset = 0;
    scrollTimer = 0;
    score = 0;
    scrollInterval = 4000;
    
    for (y = 0; y < 12; y++) {
      for (x = 0; x < 10; x++) {
        grid[x][y] = new Block();
        grid[x][y].type = -1;
        grid[x][y].marked = false;
      }
    }
    
    // Fill the starting rows
    if (rows >= 11)
      rows = 10;
      
    for (y = 0; y < rows + 1; y++)
      fillRow(11 - y, grid);
      
    while (markMatches(0, 11, grid))
      refillMarked(0, 11, grid);
      
    // Create the columns
    for (x = 0; x < 10; x++) {
      columns.addElement(new Vector(10));
    }
  }
}
