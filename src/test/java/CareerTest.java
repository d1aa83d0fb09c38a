/*
 * Plays the trial's first tour as a chain of tests that share one running game, so each test
 * starts where the one before it left off. NAME_ASCENDING runs them a to e: a won stage saved in
 * two stores, the locked quick match and Continue, a lost match's retry, the trial's end, and
 * reset progress. The cheat keys, switched on by the extra JAD line, bring one side within a point
 * of the game so each match ends quickly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The tour in the shipped JAD's trial: progression, the saved career and settings, quick match
 * locked, Continue, a lost match, the trial's three matches, reset progress; with the cheat keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {

    @BeforeClass
    public static void startTheFirstTour() throws Exception {
        // The extra JAD line turns on the cheat keys that the tests below press through
        // Game.cheat.
        Game.toMainMenu("Glu-Cheats-Enable: true");
        assertTrue("the loader ends in the match", Game.enterTheFirstTour());
    }

    @Test
    public void a_aWonStageLeadsToTheNextAndIsSavedInTheCareerAndSettingsStores() throws Exception {
        // After this cheat, swinging at every ball in playTo wins the next point and with it the
        // game.
        Game.cheat('1');
        assertEquals(10, (int) (Byte) Game.get("playerScore"));
        Game.playTo(104, true);
        // The caption is compared with the game's own string for that id, not with fixed text, so
        // the check holds in any language.
        assertEquals(Game.call("getString", 0x21FF0217), Game.get("dialogCaption"));
        assertEquals("the next stage", (byte) 1, Game.get("stageIndex"));
        assertEquals("one stage reached", (byte) 1, Game.get("stagesReached"));
        // Reads record 1 of store 1 with GameEngine's own reader; only the first six bytes are
        // compared.
        byte[] career = (byte[]) Game.call("readStore", 1, 1);
        assertArrayEquals("marker, tour game, level 1, stage 1, no games yet", new byte[] {42, 0, 1, 1, 0, 0},
                new byte[] {career[0], career[1], career[2], career[3], career[4], career[5]});
        // Clearing each field first shows that the value checked next is read back from its store,
        // not left over in memory.
        Game.set("stageIndex", (byte) 0);
        assertTrue((Boolean) Game.call("checkSavedGame"));
        assertEquals("read back from store 1", (byte) 1, Game.get("stageIndex"));
        Game.set("stagesReached", (byte) 0);
        Game.call("loadSettings");
        assertEquals("read back from store 0", (byte) 1, Game.get("stagesReached"));
    }

    /**
     * Relies on test a leaving the game in state 104, the dialog after the won stage.
     */
    @Test
    public void b_quickMatchIsLockedInTheTrialAndContinueResumesTheCareer() throws Exception {
        // the quick match notice, then the dialog's cancel: the main menu
        for (int i = 0; i < 4 && Game.state() == 104; i++) Game.press(Game.RIGHT_SOFT);
        assertTrue(Game.waitFor(22));
        String[] items = (String[]) Game.get("mainMenuItems");
        assertEquals("quick match, after buy, play and more games", Game.call("getString", 0x21FF0233), items[3]);
        // Row 3 is the quick match item checked just above.
        Game.choose(3);
        assertEquals("locked", 48, Game.state());
        for (int i = 0; i < 5 && Game.state() != 22; i++) Game.press(Game.RIGHT_SOFT);
        // Row 1 is play; with the career that test a saved, it asks to continue or start anew, and
        // fire takes continue, which resumes stage 1 below.
        Game.choose(1);
        assertEquals("continue or new game", 45, Game.state());
        Game.press(Game.FIRE);
        assertTrue("the plays-left notice", Game.waitFor(34));
        Game.press(Game.FIRE);
        assertTrue(Game.waitFor(101));
        assertEquals((byte) 1, Game.get("stageIndex"));
        // Three plays at the first start, one used on entering the first tour and one by this
        // Continue, leaves 1.
        assertEquals(1, Game.get("demoPlaysLeft"));
    }

    @Test
    public void c_aLostMatchOffersTheRetryOnTheSameStage() throws Exception {
        // The opponent is brought within a point; not swinging in playTo hands the opponent that
        // point.
        Game.cheat('3');
        Game.playTo(104, false);
        assertEquals(Game.call("getString", 0x21FF021A), Game.get("dialogCaption"));
        Game.press(Game.FIRE);   // retry
        Thread.sleep(500);
        assertEquals(101, Game.state());
        assertEquals("the same stage", (byte) 1, Game.get("stageIndex"));
        // The retry starts the match over from zero, not only the last point.
        assertEquals(0, (int) (Byte) Game.get("opponentScore"));
    }

    @Test
    public void d_theTrialsThirdFinishedMatchEndsItsTour() throws Exception {
        Game.cheat('3');
        // playTo now waits for 36, the trial's end, instead of 104, the dialog that the lost match
        // in test c led to.
        Game.playTo(36, false);
        Game.endOfTheTrialAsksToBuy(0x21FF0255);
    }

    @Test
    public void e_resetProgressClearsTheCareerAndTheStages() throws Exception {
        // The stage reached in test a is still recorded after the trial's end, so the reset has
        // something to clear.
        assertEquals("the stage reached", (byte) 1, Game.get("stagesReached"));
        Game.call("resetProgress");
        assertEquals((byte) 0, Game.get("unlockedMask"));
        assertEquals((byte) 0, Game.get("stagesReached"));
        assertFalse("no saved career", (Boolean) Game.get("hasSave"));
        assertFalse("store 1 is gone", (Boolean) Game.call("hasStore", 1));
    }
}
