/*
 * Checks main-menu navigation and the scrolling text screen. LEFT and RIGHT clamp at both ends of
 * the menu, and FIRE opens an item. The score pages slide in on a 1000 ms timer, are paged with
 * LEFT and RIGHT, and are left with FIRE.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
  @Test
  public void leftAndRightStopAtBothEndsAndFireOpensTheItem() {
    Phone phone = Phone.atMenu();
    phone.tap(Phone.LEFT);
    assertEquals("Play Shifty", phone.menuItem());
    // Seven RIGHTs from item 0 stop at Exit (item 6), so the extra tap is ignored rather than
    // wrapping.
    for (int i = 0; i < 7; i++)
      phone.tap(Phone.RIGHT);
    assertEquals("Exit", phone.menuItem());
    phone.tap(Phone.LEFT);
    assertEquals("Credits", phone.menuItem());
    phone.tap(Phone.FIRE);
    phone.waitFor(Phone.SCROLLTEXT);
    assertSame(phone.get("creditsTexts"), phone.get("currentTexts"));
    phone.close();
  }

  @Test
  public void pagesSlideInTurnWithLeftAndRightAndFireReturnsToTheMenu() {
    Phone phone = Phone.atMenu();
    // Item 3 shows scoreTexts. Its first page lists a default STX entry with a score of 0.
    phone.open(3, Phone.SCROLLTEXT);
    String[][] pages = (String[][]) phone.get("currentTexts");
    assertSame(phone.get("scoreTexts"), pages);
    assertEquals("STX    0", pages[0][2]);
    assertTrue(((Long) phone.get("scrollElapsed")).longValue() < 1000);
    Phone.sleep(1200);
    // scrollElapsed stops at 1000. Each page turn restarts it, as the value back under 1000 shows.
    assertEquals(Long.valueOf(1000), phone.get("scrollElapsed"));
    phone.tap(Phone.RIGHT);
    assertEquals(1, phone.getInt("menuIndex"));
    assertTrue(((Long) phone.get("scrollElapsed")).longValue() < 1000);
    phone.tap(Phone.RIGHT);
    // menuIndex serves as the page index here. It stops at 2 and steps back with LEFT.
    phone.tap(Phone.RIGHT);
    assertEquals(2, phone.getInt("menuIndex"));
    phone.tap(Phone.LEFT);
    assertEquals(1, phone.getInt("menuIndex"));
    phone.tap(Phone.FIRE);
    phone.waitFor(Phone.MAINMENU);
    assertEquals("Play Shifty", phone.menuItem());
    phone.close();
  }
}
