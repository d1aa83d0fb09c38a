/*
 * Boots once to the main menu and, with the tests run in name order on that one game, checks each
 * item's screen, the quit question, the sound option and its saved record, the help text's layout
 * and scrolling, and the first challenge. Each test leaves the game on the main menu, state 22,
 * for the next one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main menu of the shipped JAD's trial (buy, play, more games, challenges, options, help,
 * about, exit), the options, the prompts and the first challenge, driven with key codes as
 * GameCanvas hands them on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the challenge last: once won, play skips the training offer
public class MenusTest {

    @BeforeClass
    public static void boot() throws Exception {
        Game.toMainMenu();
        assertEquals(22, Game.state());
    }

    private static void back() throws Exception {
        // Up to ten presses, because some screens lie more than one level deep; the sleep lets the
        // last key take effect before the check.
        for (int i = 0; i < 10 && Game.state() != 22; i++) Game.press(Game.RIGHT_SOFT);
        Thread.sleep(300);
        assertEquals(22, Game.state());
    }

    @Test
    public void eachMainMenuItemLeadsToItsScreenAndBackReturns() throws Exception {
        // Pairs of a row and the state it opens; rows 0, 2 and 7 (buy, more games and exit) all
        // open the question screen, 33.
        int[][] itemToState = {{0, 33}, {1, 44}, {2, 33}, {3, 53}, {4, 27}, {5, 28}, {6, 29}, {7, 33}};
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
        Game.choose(4);
        // The starting value is read rather than assumed, so the test works whichever way the
        // sound starts.
        boolean before = (Boolean) Game.get("soundEnabled");
        Game.press(Game.FIRE);
        assertEquals(!before, Game.get("soundEnabled"));
        back();
        // Store 0, record 1 is read only after leaving the options, the point at which the setting
        // is saved.
        byte[] settings = (byte[]) Game.call("readStore", 0, 1);
        assertEquals("the first byte of the settings record", !before, settings[0] != 0);
    }

    @Test
    public void helpScrollsWithTheKeysWhenLongerThanTheScreen() throws Exception {
        Game.choose(5);
        assertEquals(28, Game.state());
        assertTrue("the help text is longer than the box", (Boolean) Game.get("hasHeader"));
        char[][] rows = (char[][]) Game.get("detailRows");
        // Rows 1 and 2 give each line's offset and length into row 0, as passed to charsWidth, and
        // row 3 holds the width stored for that line; each stored width must match the width
        // measured again.
        for (int line = 0; line < rows[1].length; line++) {
            assertEquals("the width of line " + line + ", which centres it", Game.call("charsWidth", rows[0], (int) rows[1][line], (int) rows[2][line]), (int) rows[3][line]);
        }
        Game.press(Game.DOWN);
        int scrolled = (Integer) Game.get("firstLine");
        assertTrue("down scrolls", scrolled > 0);
        Game.press(Game.UP);
        assertTrue("up scrolls back", (Integer) Game.get("firstLine") < scrolled);
        back();
    }

    @Test
    public void theFirstChallengeIsWonByThreeReturnsAndMarksItsLevel() throws Exception {
        Game.choose(3);
        assertEquals(53, Game.state());
        Game.press(Game.FIRE);
        assertTrue("the plays-left notice", Game.waitFor(34));
        Game.press(Game.FIRE);
        assertTrue(Game.waitFor(101));
        boolean messageShown = false;
        // For up to 90 seconds: state 103, the challenge's message, is dismissed with fire; before
        // play, fire skips the screens; at the player's serve, fire serves; during a rally, fire
        // is held while the ball comes to the player.
        for (long end = System.currentTimeMillis() + 90000; Game.state() != 22 && System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (Game.state() == 103) {
                messageShown = true;
                Game.press(Game.FIRE);
            } else if (Game.state() == 101 && (Integer) Game.get("matchPhase") != 5) Game.press(Game.FIRE);
            else if (Game.rallyState() == 3) Game.press(Game.FIRE);
            else if (Game.rallyState() == 5) GameEngine.handleKey(Game.FIRE, (Integer) Game.get("side") == 1);
        }
        // Releases a fire that may still be held from the last rally.
        GameEngine.handleKey(Game.FIRE, false);
        assertTrue("the challenge's message", messageShown);
        assertEquals(22, Game.state());
        // A mask of 1 has only its lowest bit set.
        assertEquals("the challenge's level is marked", (byte) 1, Game.get("unlockedMask"));
    }
}
