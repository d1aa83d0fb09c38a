/*
 * Sets both scores as bytes and reads the state that nextServeState returns, taking winningScore
 * 11 and gameType 0 as the base case. The other fields each case depends on are set before it.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The serve and game rules of nextServeState: 3 the player serves, 4 the opponent, 7 the game is over. */
public class ScoringTest {

    private static int next(int player, int opponent) throws Exception {
        Game.set("playerScore", (byte) player);
        Game.set("opponentScore", (byte) opponent);
        return (Integer) Game.call("nextServeState");
    }

    @Test
    public void theServeChangesEveryTwoPointsThenEveryPointAtDeuceAndAGameIsWonTwoClearOrAtFifty() throws Exception {
        Game.set("winningScore", (byte) 11);
        Game.set("gameType", (byte) 0);
        Game.set("playerServesFirst", true);
        assertEquals(3, next(0, 0));
        assertEquals(3, next(1, 0));
        // With the player serving first, the total of points picks the server: totals 0 and 1 the
        // player, 2 and 3 the opponent, and 4 the player again.
        assertEquals(4, next(1, 1));
        assertEquals(4, next(3, 0));
        assertEquals(3, next(2, 2));
        assertEquals("not over at 10:10", 3, next(10, 10));
        // From 10:10 the serve changes every point: 11:10 (21 points) goes to the opponent, 11:11
        // (22) to the player, and 12:11 (23) to the opponent.
        assertEquals("one clear is not enough", 4, next(11, 10));
        assertEquals(3, next(11, 11));
        assertEquals(4, next(12, 11));
        // 12:10 and 9:11 each leave a side at 11 or more and two clear, so the game is over.
        assertEquals(7, next(12, 10));
        assertEquals(7, next(9, 11));
        // 50:49 is only one clear, yet the game still ends.
        assertEquals("the cap", 7, next(50, 49));
        Game.set("playerServesFirst", false);
        assertEquals(4, next(0, 0));
        Game.set("gameType", (byte) 3);
        assertEquals("a challenge: the player always serves", 3, next(1, 1));
    }
}
