import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules a player object keeps: lane moves and the speed bands. */
public class LevelStateTest {

    @Test
    public void movesOneLaneAtATimeWithinTheTableAndOnlyAfterTheCooldown() {
        LevelState player = new LevelState();
        player.reset();
        // Reset puts the player in lane 2; a move of 2 takes it one lane on, to 3, and starts the
        // cooldown.
        assertTrue(player.handleMove(2));
        assertEquals(3, player.lane);
        assertEquals(player.cooldownMax, player.cooldown);
        // refused while cooling down, but still consumed
        player.cooldown = 1;
        assertTrue(player.handleMove(1));
        assertEquals(3, player.lane);
        player.cooldown = 0;
        assertTrue(player.handleMove(2));
        assertEquals("lane 3 is the last one", 3, player.lane);
        player.handleMove(1);
        player.cooldown = 0;
        player.handleMove(1);
        assertEquals(1, player.lane);
        player.cooldown = 0;
        player.handleMove(1);
        assertEquals("lane 1 is the first one", 1, player.lane);
    }

    @Test
    public void findsTheSpeedBandOfAValue() {
        LevelState player = new LevelState();
        player.reset();
        // 49 lies below every band, which gives -1.
        assertEquals(-1, player.findBand(49));
        assertEquals(2, player.findBand(75));
        assertEquals(4, player.findBand(100));
    }
}
