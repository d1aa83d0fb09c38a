import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The full game's tour: progression, the saved career and settings, quick match, a lost match, cheats. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {

    @BeforeClass
    public static void startTheFirstTour() throws Exception {
        Game.toMainMenu("Glu-Demo-Enabled: false", "Glu-Cheats-Enable: true");
        assertTrue("the loader ends in the match", Game.enterTheFirstTour());
    }

    /** Plays on until the match's dialog, the player swinging at every ball or at none. */
    private static void playToTheDialog(boolean swing) throws Exception {
        for (long end = System.currentTimeMillis() + 90000; Game.state() != 104 && System.currentTimeMillis() < end; Thread.sleep(20)) {
            int phase = (Integer) Game.get("matchPhase");
            if (Game.state() == 101 && phase != 5) Game.press(Game.FIRE);
            else if (Game.fight() == 3 || Game.fight() == 4) Game.press(Game.FIRE);
            else if (Game.fight() == 5) GameEngine.handleKey(Game.FIRE, swing && (Integer) Game.get("side") == 1);
        }
        GameEngine.handleKey(Game.FIRE, false);
        assertEquals(104, Game.state());
    }

    @Test
    public void a_aWonStageLeadsToTheNextAndIsSavedInTheCareerAndSettingsStores() throws Exception {
        while ((Integer) Game.get("matchPhase") != 5 || Game.fight() != 3 && Game.fight() != 4) Game.press(Game.FIRE);
        Game.press('1');         // cheat: the player is one point from the game
        assertEquals(10, (int) (Byte) Game.get("playerScore"));
        playToTheDialog(true);
        assertEquals(Game.call("getString", 0x21FF0217), Game.get("dialogText"));
        assertEquals("the next stage", (byte) 1, Game.get("stageIndex"));
        assertEquals("one stage reached", (byte) 1, Game.get("savedLevelCount"));
        byte[] career = (byte[]) Game.call("readStore", 1, 1);
        assertArrayEquals("marker, tour game, level 1, stage 1, no games yet", new byte[] {42, 0, 1, 1, 0, 0},
                new byte[] {career[0], career[1], career[2], career[3], career[4], career[5]});
        Game.set("stageIndex", (byte) 0);
        assertTrue((Boolean) Game.call("checkSavedGame"));
        assertEquals("read back from store 1", (byte) 1, Game.get("stageIndex"));
        Game.set("savedLevelCount", (byte) 0);
        Game.call("loadSettings");
        assertEquals("read back from store 0", (byte) 1, Game.get("savedLevelCount"));
    }

    @Test
    public void b_aLostMatchOffersTheRetryOnTheSameStage() throws Exception {
        for (int i = 0; i < 4 && Game.state() == 104; i++) Game.press(Game.FIRE);
        while ((Integer) Game.get("matchPhase") != 5 || Game.fight() != 3 && Game.fight() != 4) Game.press(Game.FIRE);
        Game.press('3');         // cheat: the opponent is one point from the game
        playToTheDialog(false);
        assertEquals(Game.call("getString", 0x21FF021A), Game.get("dialogText"));
        Game.press(Game.FIRE);   // retry
        Thread.sleep(500);
        assertEquals(101, Game.state());
        assertEquals("the same stage", (byte) 1, Game.get("stageIndex"));
        assertEquals(0, (int) (Byte) Game.get("opponentScore"));
    }

    @Test
    public void c_quickMatchListsTheOpponentsReachedAndContinueResumesTheCareer() throws Exception {
        Game.press(Game.RIGHT_SOFT);
        Game.choose(3);          // main menu, asked first
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertTrue(Game.waitFor(22));
        assertArrayEquals(new String[] {"Ken"}, (String[]) Game.get("difficultyMenuItems"));
        Game.choose(0);
        assertEquals("continue or new game", 45, Game.state());
        Game.press(Game.FIRE);
        assertTrue(Game.waitFor(101));
        assertEquals((byte) 1, Game.get("stageIndex"));
    }

    @Test
    public void d_aChallengeIsWonByThreeReturnsAndMarksItsLevel() throws Exception {
        Game.press(Game.RIGHT_SOFT);
        Game.choose(3);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertTrue(Game.waitFor(22));
        Game.set("unlockedMask", (byte) 0);
        Game.choose(3);          // challenges, now after quick match
        assertEquals(53, Game.state());
        Game.press(Game.FIRE);
        assertTrue(Game.waitFor(101));
        boolean messageShown = false;
        for (long end = System.currentTimeMillis() + 90000; Game.state() != 22 && System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (Game.state() == 103) {
                messageShown = true;
                Game.press(Game.FIRE);
            } else if (Game.state() == 101 && (Integer) Game.get("matchPhase") != 5) Game.press(Game.FIRE);
            else if (Game.fight() == 3) Game.press(Game.FIRE);
            else if (Game.fight() == 5) GameEngine.handleKey(Game.FIRE, (Integer) Game.get("side") == 1);
        }
        GameEngine.handleKey(Game.FIRE, false);
        assertTrue("the challenge's message", messageShown);
        assertEquals(22, Game.state());
        assertEquals("the challenge's level is marked", (byte) 1, Game.get("unlockedMask"));
    }
}
