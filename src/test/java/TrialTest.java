import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The shipped JAD's free trial: three plays kept in store 2, locked items, the end and the buy offer. */
public class TrialTest {

    @Test
    public void eachMatchUsesAPlayThatARestartDoesNotGiveBackAndLeavingEndsInTheBuyOffer() throws Exception {
        Game.toMainMenu();
        assertEquals(3, Game.get("demoPlaysLeft"));
        Game.choose(3);          // challenges: only the first is in the trial
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Thread.sleep(300);
        assertEquals("locked", 48, Game.state());
        for (int i = 0; i < 5 && Game.state() != 22; i++) Game.press(Game.RIGHT_SOFT);

        Game.choose(1);          // play
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);   // no training: the tours, of which the trial lists one
        Game.press(Game.FIRE);
        Thread.sleep(300);
        assertEquals(1, ((String[]) Game.get("modeMenuItems")).length);
        Game.press(Game.FIRE);
        Thread.sleep(300);
        assertEquals("the plays-left notice", 34, Game.state());
        Game.press(Game.FIRE);
        Thread.sleep(300);
        assertEquals(2, Game.get("demoPlaysLeft"));
        assertArrayEquals("store 2 keeps the count", new byte[] {2}, (byte[]) Game.call("readStore", 2, 1));
        Game.set("demoPlaysLeft", 3);
        Game.call("loadSettings");
        assertEquals("read back as the next start does", 2, Game.get("demoPlaysLeft"));

        Game.waitFor(101);
        Game.press(Game.RIGHT_SOFT);
        Game.choose(3);          // the pause menu's main menu item, asked first
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Thread.sleep(300);
        assertEquals("the trial's end", 36, Game.state());
        Game.press(Game.FIRE);
        Thread.sleep(300);
        assertEquals("buy?", 33, Game.state());
        Game.press(Game.FIRE);   // yes
        Thread.sleep(300);
        assertEquals("the buy page goes to the platform", "http://localhost/buy", Game.get("launchUrl"));
        assertEquals(39, Game.state());
    }
}
