/**
 * A high-score entry: the three letters of a name and its score.
 */
final class TextBuffer {
  // Raw character data
  public char[] chars;
  
  // The score
  public int score;
}
