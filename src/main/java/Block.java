/**
 * One gem: a cell of the grid, or a gem moving down its column. type -1 is empty, 0 to 4 are gems.
 */
final class Block {
  // Gem type
  public int type;
  
  // Part of a match, and how long it has been matched
  public boolean marked;
  public int matchTime;
  
  // Gems a shot still clears below it
  public int bounces;
  
  // Pixel position in its column, clamped at -12 when rising
  public int posY;
  
  // Movement: a pixel each time fallTimer reaches fallDelay; a negative speed rises
  public int fallTimer;
  public int fallSpeed;
  public int fallDelay;
  
  // Set on release
  public boolean settled;
  public int row;
  public int offsetX;
  public int direction;
}
