import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A tour match in the shipped JAD's trial: the ball's flight, the pause menu, a rally, and leaving it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest {

    private static Game_SuperPP_1P midlet;

    @BeforeClass
    public static void enterAMatch() throws Exception {
        Game.toMainMenu();
        midlet = (Game_SuperPP_1P) Game.get("midlet");
        assertTrue("the loader ends in the match", Game.enterTheFirstTour());
        waitForServe();
    }

    private static void waitForServe() throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            if ((Integer) Game.get("matchPhase") == 5 && (Game.fight() == 3 || Game.fight() == 4)) return;
            if ((Integer) Game.get("matchPhase") != 5 && Game.state() == 101) Game.press(Game.FIRE);
        }
        throw new AssertionError("no serve");
    }

    @Test
    public void a_theBallFliesToTheFarEndBouncingOnceOnTheWayAndRunsOutForAPoint() throws Exception {
        midlet.pauseApp();
        Thread.sleep(200);
        LevelState player = (LevelState) Game.get("player");
        LevelState opponent = (LevelState) Game.get("opponent");
        // the opponent gets the player's script, which does not return a ball that reaches the far end
        Object[] script = opponent.sprites;
        opponent.sprites = (Object[]) Game.call("createFrame", player.sprites[1], opponent);
        Game.call("reset2");
        Game.set("side", 1);
        int points = (Byte) Game.get("playerScore");
        GameEngine.startRace(2, 3, 0, 1);
        assertEquals("away from the player", 0, Game.get("side"));
        int max = (Integer) Game.get("max");
        assertEquals("the drive's run", 1920 * 1600 >> 10, max);
        int lowest = Integer.MAX_VALUE;
        int lowestAt = 0;
        for (int distance = 0; distance < max; distance = (Integer) Game.get("distance")) {
            Game.call("update", 10);
            int height = (Integer) Game.get("hopHeight");
            assertTrue("above the table at " + distance, height >= 0);
            if (height < lowest) {
                lowest = height;
                lowestAt = (Integer) Game.get("distance");
            }
        }
        assertEquals("the bounce", 0, lowest);
        assertEquals("at three quarters of the run", max * 750 / 1024, lowestAt, 20);
        assertEquals("one bounce", 1, (int) (Integer) Game.get("stage"));
        assertTrue("the ball rises again after it", (Integer) Game.get("hopHeight") > 0);
        while (Game.fight() != 6) Game.call("update", 10);
        assertEquals("run out past the opponent: the player's point", points + 1, (int) (Byte) Game.get("playerScore"));
        opponent.sprites = script;
        midlet.startApp();
        waitForServe();
    }

    @Test
    public void b_theRightSoftKeyPausesTheMatchAndResumeGoesOn() throws Exception {
        Game.press(Game.RIGHT_SOFT);
        Thread.sleep(300);
        assertEquals(32, Game.state());
        Game.press(Game.FIRE); // resume
        assertTrue(Game.waitFor(101));
    }

    @Test
    public void c_theScriptsPlayARallyWhenThePlayerSwings() throws Exception {
        int crossings = 0;
        int points = (Byte) Game.get("playerScore") + (Byte) Game.get("opponentScore");
        for (long end = System.currentTimeMillis() + 60000; crossings < 3 && System.currentTimeMillis() < end; ) {
            waitForServe();
            Game.press(Game.FIRE); // serve, the player's or the opponent's
            crossings = 0;
            int side = -1;
            while (Game.fight() == 5 && System.currentTimeMillis() < end) {
                int now = (Integer) Game.get("side");
                if (now != side) {
                    crossings++;
                    side = now;
                    GameEngine.handleKey(Game.FIRE, side == 1); // swing while the ball comes
                }
                Thread.sleep(10);
            }
            GameEngine.handleKey(Game.FIRE, false);
        }
        assertTrue("a rally: served, returned by the opponent and by the player", crossings >= 3);
        assertTrue("points were scored", (Byte) Game.get("playerScore") + (Byte) Game.get("opponentScore") > points);
    }

    @Test
    public void d_leavingATrialMatchFromThePauseMenuEndsTheTrialInTheBuyQuestion() throws Exception {
        Game.press(Game.RIGHT_SOFT);
        Game.choose(3);          // the pause menu's main menu, asked first
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.endOfTheTrialAsksToBuy(0x21FF0255);
    }
}
