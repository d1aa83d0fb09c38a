import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The shipped JAD's free trial: three plays kept in store 2, locked items, the end and the buy offer. */
public class TrialTest {

    @Test
    public void eachMatchUsesAPlayThatARestartDoesNotGiveBackAndNoPlayLeftEndsInTheBuyOffer() throws Exception {
        Game.toMainMenu("Glu-Cheats-Enable: true");
        assertEquals(3, Game.get("demoPlaysLeft"));
        Game.choose(3);          // challenges: only the first is in the trial
        // The second challenge is not in the trial.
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
        // Taking the notice uses a play: 3 becomes 2, and store 2 is written at once.
        assertEquals(2, Game.get("demoPlaysLeft"));
        assertArrayEquals("store 2 keeps the count", new byte[] {2}, (byte[]) Game.call("readStore", 2, 1));
        // Set to 3 first, so the 2 read afterwards can only come from the store.
        Game.set("demoPlaysLeft", 3);
        Game.call("loadSettings");
        assertEquals("read back as the next start does", 2, Game.get("demoPlaysLeft"));

        // a lost match, and its dialog's cancel goes back to the main menu
        assertTrue(Game.waitFor(101));
        // The opponent is one point from the game, so the match is lost quickly.
        Game.cheat('3');
        Game.playTo(104, false);
        Game.press(Game.RIGHT_SOFT);
        assertTrue(Game.waitFor(22));

        // store 2 as a later start finds it once the last play is used
        Game.call("writeStore", 2, 1, new byte[] {0});
        Game.call("loadSettings");
        Game.choose(1);
        // The lost match may have left a saved career, which brings up the continue-or-new-game
        // screen.
        if (Game.state() == 45) Game.press(Game.DOWN); // a new game rather than the saved one
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        // With no play left, entering the tour leads to the trial's end, with a different text
        // than after the third match.
        Game.endOfTheTrialAsksToBuy(0x21FF022A);
        Game.press(Game.FIRE);   // yes
        assertTrue(Game.waitFor(39));
        assertEquals("the buy page goes to the platform", "http://localhost/buy", Game.get("launchUrl"));
    }
}
