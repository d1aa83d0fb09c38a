import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main menu of the full game (play, more games, challenges, options, help, about, exit), the
 * options and the prompts, driven with key codes as GameCanvas hands them on.
 */
public class MenusTest {

    @BeforeClass
    public static void boot() throws Exception {
        Game.toMainMenu("Glu-Demo-Enabled: false");
        assertEquals(22, Game.state());
    }

    private static void back() throws Exception {
        for (int i = 0; i < 10 && Game.state() != 22; i++) Game.press(Game.RIGHT_SOFT);
        Thread.sleep(300);
        assertEquals(22, Game.state());
    }

    @Test
    public void eachMainMenuItemLeadsToItsScreenAndBackReturns() throws Exception {
        int[][] itemToState = {{0, 44}, {1, 33}, {2, 53}, {3, 27}, {4, 28}, {5, 29}, {6, 33}};
        for (int[] item : itemToState) {
            Game.choose(item[0]);
            assertEquals("item " + item[0], item[1], Game.state());
            back();
        }
    }

    @Test
    public void backOnTheMainMenuAsksBeforeQuittingAndNoStays() throws Exception {
        Game.press(Game.RIGHT_SOFT);
        Thread.sleep(300);
        assertEquals(33, Game.state());
        assertEquals(0, Game.get("cursorRow"));
        Game.press(Game.FIRE); // the first answer is no
        Thread.sleep(300);
        assertEquals(22, Game.state());
    }

    @Test
    public void optionsToggleTheSoundAndSaveItOnLeaving() throws Exception {
        Game.choose(3);
        boolean before = (Boolean) Game.get("soundEnabled");
        Game.press(Game.FIRE);
        assertEquals(!before, Game.get("soundEnabled"));
        back();
        byte[] settings = (byte[]) Game.call("readStore", 0, 1);
        assertEquals("the first byte of the settings record", !before, settings[0] != 0);
    }

    @Test
    public void resetProgressAsksAndYesClearsTheProgress() throws Exception {
        Game.set("unlockedMask", (byte) 3);
        Game.set("savedLevelCount", (byte) 2);
        Game.choose(3);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Thread.sleep(300);
        assertEquals(47, Game.state());
        Game.press(Game.DOWN); // yes
        Game.press(Game.FIRE);
        Thread.sleep(300);
        assertEquals((byte) 0, Game.get("unlockedMask"));
        assertEquals((byte) 0, Game.get("savedLevelCount"));
        assertFalse("no saved career", (Boolean) Game.get("hasSave"));
        back();
    }

    @Test
    public void helpScrollsWithTheKeysWhenLongerThanTheScreen() throws Exception {
        Game.choose(4);
        assertEquals(28, Game.state());
        assertTrue("the help text is longer than the box", (Boolean) Game.get("hasHeader"));
        Game.press(Game.DOWN);
        int scrolled = (Integer) Game.get("firstLine");
        assertTrue("down scrolls", scrolled > 0);
        Game.press(Game.UP);
        assertTrue("up scrolls back", (Integer) Game.get("firstLine") < scrolled);
        back();
    }
}
