/**
 * The length is kept apart from the array and nothing here checks it against chars.length.
 */
final class TextBuffer {
  // Raw character data
  public char[] chars;
  
  // Text length
  public int length;
}
