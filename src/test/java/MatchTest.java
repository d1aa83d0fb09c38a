/*
 * Drives one tour match in the trial through tests a to g, run in name order on a single game that
 * enterAMatch starts. Tests that need exact control pause the MIDlet so the game loop stops. They
 * then set GameEngine's fields directly and move the ball themselves with updateBall. Afterwards
 * they restore what they changed, resume, and wait for the next serve, so the following test
 * starts from a known point. The other tests play through key presses in real time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A tour match in the shipped JAD's trial: the ball's flight, the pause menu, a rally, a late
 * swing, the intro, the score digits, and leaving it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest {

    /**
     * Kept so tests can pause and resume the game loop around steps that must not race with it.
     */
    private static Game_SuperPP_1P midlet;

    @BeforeClass
    public static void enterAMatch() throws Exception {
        Game.toMainMenu();
        midlet = (Game_SuperPP_1P) Game.get("midlet");
        assertTrue("the loader ends in the match", Game.enterTheFirstTour());
        waitForServe();
    }

    /**
     * Returns once a serve is awaited, which is matchPhase 5 with rallyState 3 or 4. Before that,
     * in state 101, fire skips the screens ahead of play. It fails after 30 seconds.
     */
    private static void waitForServe() throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            if ((Integer) Game.get("matchPhase") == 5 && (Game.rallyState() == 3 || Game.rallyState() == 4)) return;
            if ((Integer) Game.get("matchPhase") != 5 && Game.state() == 101) Game.press(Game.FIRE);
        }
        throw new AssertionError("no serve");
    }

    @Test
    public void a_theBallFliesToTheFarEndBouncingOnceOnTheWayAndRunsOutForAPoint() throws Exception {
        // With the loop stopped, only this test moves the ball; the sleep lets a frame already
        // running finish.
        midlet.pauseApp();
        Thread.sleep(200);
        LevelState player = (LevelState) Game.get("player");
        LevelState opponent = (LevelState) Game.get("opponent");
        // the opponent gets the player's script, which does not return a ball that reaches the far end
        Object[] script = opponent.script;
        opponent.script = (Object[]) Game.call("createFrame", player.script[1], opponent);
        Game.call("resetBall");
        // Side 1 before the flight; startFlight then sends the ball to the other side, 0, as the
        // next assertion checks.
        Game.set("side", 1);
        int points = (Byte) Game.get("playerScore");
        GameEngine.startFlight(2, 3, 0, 1);
        assertEquals("away from the player", 0, Game.get("side"));
        int runLength = (Integer) Game.get("runLength");
        // 1920 * 1600 is 3072000, and shifting right by 10 divides by 1024, giving 3000.
        assertEquals("the drive's run", 1920 * 1600 >> 10, runLength);
        int lowest = Integer.MAX_VALUE;
        int lowestAt = 0;
        // Steps the ball 10 units at a time and reads the distance back after each step; the
        // lowest height and the distance where it occurred locate the bounce.
        for (int distance = 0; distance < runLength; distance = (Integer) Game.get("distance")) {
            Game.call("updateBall", 10);
            int height = (Integer) Game.get("ballHeight");
            assertTrue("above the table at " + distance, height >= 0);
            if (height < lowest) {
                lowest = height;
                lowestAt = (Integer) Game.get("distance");
            }
        }
        assertEquals("the bounce", 0, lowest);
        // 3000 * 750 / 1024 is 2197 in integer arithmetic, allowed 20 either way because the
        // 10-unit steps may land beside it.
        assertEquals("at three quarters of the run", runLength * 750 / 1024, lowestAt, 20);
        assertEquals("one bounce", 1, (int) (Integer) Game.get("bounceCount"));
        assertTrue("the ball rises again after it", (Integer) Game.get("ballHeight") > 0);
        while (Game.rallyState() != 6) Game.call("updateBall", 10);
        assertEquals("run out past the opponent: the player's point", points + 1, (int) (Byte) Game.get("playerScore"));
        // Puts back the opponent's own script before resuming, so the later tests play the normal
        // opponent.
        opponent.script = script;
        midlet.startApp();
        waitForServe();
    }

    @Test
    public void b_theRightSoftKeyPausesTheMatchAndResumeGoesOn() throws Exception {
        Game.press(Game.RIGHT_SOFT);
        // The sleep gives the running loop time to act on the key before the state is read.
        Thread.sleep(300);
        assertEquals(32, Game.state());
        Game.press(Game.FIRE); // resume
        assertTrue(Game.waitFor(101));
    }

    @Test
    public void c_theScriptsPlayARallyWhenThePlayerSwings() throws Exception {
        // Counts the changes of side in one rally; the first change is the serve itself, since
        // side starts at -1.
        int crossings = 0;
        int points = (Byte) Game.get("playerScore") + (Byte) Game.get("opponentScore");
        // Retries rallies for up to a minute until one crosses three times; each new serve resets
        // the count to zero.
        for (long end = System.currentTimeMillis() + 60000; crossings < 3 && System.currentTimeMillis() < end; ) {
            waitForServe();
            Game.press(Game.FIRE); // serve, the player's or the opponent's
            crossings = 0;
            int side = -1;
            while (Game.rallyState() == 5 && System.currentTimeMillis() < end) {
                int now = (Integer) Game.get("side");
                if (now != side) {
                    crossings++;
                    side = now;
                    // Fire goes down when the ball turns toward the player, side 1, and comes up
                    // when it turns away, so each return is a fresh swing.
                    GameEngine.handleKey(Game.FIRE, side == 1); // swing while the ball comes
                }
                Thread.sleep(10);
            }
            // Releases fire after the rally so no held key carries into the next serve.
            GameEngine.handleKey(Game.FIRE, false);
        }
        assertTrue("a rally: served, returned by the opponent and by the player", crossings >= 3);
        assertTrue("points were scored", (Byte) Game.get("playerScore") + (Byte) Game.get("opponentScore") > points);
    }

    @Test
    public void d_aSwingAnUpdateAfterTheBallReachesThePlayerIsTooLate() throws Exception {
        waitForServe();
        midlet.pauseApp();
        Thread.sleep(200);
        Game.call("resetBall");
        // Side 0, so startFlight sends the ball toward the player, side 1.
        Game.set("side", 0);
        int points = (Byte) Game.get("opponentScore");
        Game.set("swingKey", 0); // no swing held as the ball lands
        GameEngine.startFlight(2, 3, 0, 1);
        assertEquals("towards the player", 1, Game.get("side"));
        int runLength = (Integer) Game.get("runLength");
        for (int distance = 0; distance < runLength; distance = (Integer) Game.get("distance")) {
            // The last step is shortened so the distance stops exactly at runLength, which the
            // next assertion needs; for example, at 2995 the step is 5.
            Game.call("updateBall", Math.min(10, runLength - distance));
        }
        assertEquals("the ball lands on the player's end", runLength, Game.get("distance"));
        Game.set("swingKey", 16); // fire held, as the next tick latches it: the player swings
        // At most 200 steps, so a point that is never decided fails the assertion instead of
        // hanging the test.
        for (int i = 0; i < 200 && Game.rallyState() != 6; i++) Game.call("updateBall", 10);
        Game.set("swingKey", 0);
        assertEquals("not returned: the opponent's point", points + 1, (int) (Byte) Game.get("opponentScore"));
        midlet.startApp();
        waitForServe();
    }

    @Test
    public void e_theIntroOfAMatchOfThreeGamesNamesTheGamesAndThePoints() throws Exception {
        midlet.pauseApp();
        Thread.sleep(200);
        Object rounds = Game.get("totalRounds");
        Object phase = Game.get("matchPhase");
        // Forces a three-game match so the intro has a count to format; the old values were saved
        // just above and are put back before resuming.
        Game.set("totalRounds", 3);
        Game.call("setMatchPhase", 4);
        // Only the first message row is kept, and both formatted texts must appear in it.
        String text = new String(((char[][]) Game.get("messageRows"))[0]);
        Game.set("totalRounds", rounds);
        Game.set("matchPhase", phase);
        midlet.startApp();
        String points = String.valueOf(Game.get("winningScore"));
        // The expected texts come from the game's own string table and formatter, so the check
        // holds whatever the wording.
        assertTrue(text, text.contains((String) Game.call("formatMessage", Game.call("getString", 570360352), new String[] {"3"})));
        assertTrue(text, text.contains((String) Game.call("formatMessage", Game.call("getString", 570360355), new String[] {points})));
    }

    @Test
    public void f_eachPointLoadsItsScoreDigitsAfresh() throws Exception {
        midlet.pauseApp();
        Thread.sleep(200);
        Object score = Game.get("playerScore");
        Game.set("playerScore", (byte) 1);
        // Setting rallyState 0 here loads the digit images for the current score, so the second
        // call, at score 2, must give a new object at index 1 rather than the one loaded for score
        // 1.
        Game.call("setRallyState", 0);
        Object one = ((Object[]) Game.get("digitImages"))[1];
        Game.set("playerScore", (byte) 2);
        Game.call("setRallyState", 0);
        Object two = ((Object[]) Game.get("digitImages"))[1];
        Game.set("playerScore", score);
        midlet.startApp();
        assertNotSame("the digit 2, not the 1 before it", one, two);
        waitForServe();
    }

    @Test
    public void g_leavingATrialMatchFromThePauseMenuEndsTheTrialInTheBuyQuestion() throws Exception {
        // During the match, the right soft key opens the pause menu; row 3 of that menu is the
        // main menu entry.
        Game.press(Game.RIGHT_SOFT);
        Game.choose(3);          // the pause menu's main menu, asked first
        // Down, then fire, picks the second answer of the question, the one that leaves the match.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.endOfTheTrialAsksToBuy(0x21FF0255);
    }
}
