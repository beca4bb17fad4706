/*
 * Checks that scores are saved. Choosing Exit (menu item 6) writes one 150-byte record to the
 * SCORES store, and a new StaxGame reads it back. If the write fails, the error is shown and any
 * key quits. quits polls running for up to 5 s. entry copies one 10-byte entry out of the record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ScoresTest {
  static boolean quits(Phone phone) {
    for (int i = 0; i < 100 && Boolean.TRUE.equals(phone.get("running")); i++)
      Phone.sleep(50);
    return Boolean.FALSE.equals(phone.get("running"));
  }

  static byte[] entry(byte[] record, int start) {
    byte[] entry = new byte[10];
    System.arraycopy(record, start, entry, 0, 10);
    return entry;
  }

  @Test
  public void exitWritesTheScoreRecordThatANewGameReadsBack() throws Exception {
    Phone phone = Phone.atMenu();
    TextBuffer entry = new TextBuffer();
    entry.chars = new char[] {'A', 'B', 'C'};
    entry.score = 1234;
    phone.game.scoreEntries[1][0] = entry;
    phone.open(6, Phone.MAINMENU);
    assertTrue(quits(phone));

    RecordStore store = RecordStore.openRecordStore("SCORES", false);
    assertEquals(1, store.getNumRecords());
    byte[] record = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
    store.closeRecordStore();
    // Each entry is three chars stored as 2 bytes each, then a 4-byte score, where 1234 is 0x04D2.
    // So [1][0] is at 1 × 50 = 50 and [2][4] is at 2 × 50 + 4 × 10 = 140.
    assertEquals(150, record.length);
    assertArrayEquals(new byte[] {0, 'A', 0, 'B', 0, 'C', 0, 0, 4, (byte) 0xD2}, entry(record, 50));
    assertArrayEquals(new byte[] {0, 'S', 0, 'T', 0, 'X', 0, 0, 0, 0}, entry(record, 140));

    StaxGame again = new StaxGame();
    assertEquals("ABC", new String(again.scoreEntries[1][0].chars));
    assertEquals(1234, again.scoreEntries[1][0].score);
    assertEquals("STX", new String(again.scoreEntries[2][4].chars));
    assertEquals(0, again.scoreEntries[2][4].score);
  }

  @Test
  public void aFailedWriteShowsTheErrorAndAnyKeyQuits() throws Exception {
    Phone phone = Phone.atMenu();
    // With the game's store closed, the write on Exit fails and the game goes to GAMEOVER.
    phone.game.recordStore.closeRecordStore();
    phone.open(6, Phone.GAMEOVER);
    assertEquals("Error writing high scores!", phone.get("message"));
    phone.tap(Phone.SOFT2);
    assertTrue(quits(phone));
  }
}
