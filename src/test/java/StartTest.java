import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
  @Test
  public void musicPromptAnsweredBringsTheMainMenu() {
    Phone phone = new Phone();
    assertEquals(Phone.MUSICPROMPT, phone.state());
    phone.tap(Phone.RIGHT);
    phone.waitFor(Phone.MAINMENU);
    assertEquals(Boolean.TRUE, phone.get("musicOn"));
    assertEquals("Play Shifty", ((String[]) phone.get("currentMenu"))[phone.getInt("menuIndex")]);
    phone.close();
  }
}
