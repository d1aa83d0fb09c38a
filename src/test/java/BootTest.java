/*
 * Boots the game headless through Game and, in one test, checks the screens the boot passes, that
 * a "no" to the sound question outlasts a saved "yes", that the keys move the menu cursor, and
 * that pausing stops the game loop. A daemon watcher thread samples GameEngine's state every few
 * milliseconds and records each change, so screens shown only briefly are still seen. Meanwhile
 * the main thread answers the prompts with key presses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The MIDlet started in MicroEmulator goes through its boot screens to the main menu. */
public class BootTest {

    @Test
    public void bootsToTheMainMenuKeepingTheSoundAnswerWhereTheKeysMoveTheSelectionAndPausingStopsTheLoop() throws Exception {
        // Appended to only by the watcher thread; the main thread reads it after interrupting the
        // watcher.
        final List<Integer> states = new ArrayList<>();
        Thread watcher = new Thread(() -> {
            while (true) {
                int state = Game.state();
                // A value is added only when it differs from the last one recorded, so a run such
                // as 3, 3, 4, 4 is kept as 3, 4, while a state revisited later is added again.
                if (states.isEmpty() || states.get(states.size() - 1) != state) states.add(state);
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // As a daemon, the watcher cannot keep the JVM alive if an assertion fails before the
        // interrupt is reached.
        watcher.setDaemon(true);
        watcher.start();
        Game.start();
        assertTrue("the language list, as Glu-Locale is not set", Game.waitFor(4));
        // Storing the sound as on first lets the later check show that answering no overrides the
        // stored setting.
        Game.set("soundEnabled", true);  // settings kept by an earlier start with the sound on
        Game.call("saveSettings");
        Game.press(Game.FIRE);
        assertTrue("the sound question", Game.waitFor(33));
        Game.press(Game.FIRE);           // no
        // Up to 200 polls of 100 ms, about 20 seconds, for the main menu, state 22.
        for (int i = 0; i < 200 && Game.state() != 22; i++) {
            Thread.sleep(100);
            if (Game.state() == 11) Game.press(Game.FIRE); // a key skips the logo
        }
        watcher.interrupt();
        assertEquals(22, Game.state());
        assertEquals("the answer stands after the loader", false, Game.get("soundEnabled"));
        for (int state : new int[] {3, 4, 5, 33, 9, 12, 13, 14, 21, 43}) {
            assertTrue("went through state " + state + ": " + states, states.contains(state));
        }
        String[] items = (String[]) Game.get("mainMenuItems");
        assertEquals("the buy item of the trial, play, more games, challenges, options, help, about, exit", 8, items.length);
        assertEquals(0, Game.get("cursorRow"));
        Game.press(Game.DOWN);
        assertEquals(1, Game.get("cursorRow"));
        Game.press(Game.UP);
        assertEquals(0, Game.get("cursorRow"));

        Game_SuperPP_1P midlet = (Game_SuperPP_1P) Game.get("midlet");
        // The lifecycle methods are called directly, and each sleep gives the loop time to act
        // before the running thread is checked.
        midlet.pauseApp();
        Thread.sleep(300);
        assertNull("the loop has stopped", Game.get("runningThread"));
        midlet.startApp();
        Thread.sleep(300);
        assertNotNull("the loop runs again", Game.get("runningThread"));
        // A key press after resuming still moves the cursor, so input reaches the restarted loop.
        Game.press(Game.DOWN);
        assertEquals(1, Game.get("cursorRow"));
    }
}
