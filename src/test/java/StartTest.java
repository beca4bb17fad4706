/*
 * Each of the four answers to the music prompt leads to the main menu's first item. RIGHT and
 * SOFT2 turn music on; LEFT and SOFT1 leave it off.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
  @Test
  public void eachAnswerToTheMusicPromptBringsTheMainMenu() {
    int[] keys = {Phone.RIGHT, Phone.SOFT2, Phone.LEFT, Phone.SOFT1};
    for (int i = 0; i < keys.length; i++) {
      Phone phone = new Phone();
      phone.tap(keys[i]);
      phone.waitFor(Phone.MAINMENU);
      assertEquals("key " + keys[i], Boolean.valueOf(i < 2), phone.get("musicOn"));
      assertEquals("Play Shifty", phone.menuItem());
      phone.close();
    }
  }
}
