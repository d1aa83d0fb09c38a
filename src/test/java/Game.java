import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test helper: starts the MIDlet in MicroEmulator without a window, in this JVM and through the
 * system class loader, so a test sees GameEngine's static fields and plays with key codes the way
 * GameCanvas hands them on. The record stores live in memory.
 */
final class Game {
    /**
     * Game keys are negative, so a char such as '1' passed to press keeps its positive code and
     * cannot clash with them.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private Game() {
    }

    /** Starts the game with the shipped JAD, its lines replaced or added by the given "Key: value" lines. */
    static void start(String... properties) throws Exception {
        List<String> lines = new ArrayList<>(java.nio.file.Files.readAllLines(new File("table-tennis.jad").toPath()));
        for (String property : properties) {
            // The colon is part of the key, so only lines with exactly this key are replaced, not
            // lines whose key merely begins the same way.
            String key = property.substring(0, property.indexOf(':') + 1);
            lines.removeIf(line -> line.startsWith(key));
            lines.add(property);
        }
        // A fresh temporary JAD for each start, removed when the JVM exits.
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        try (FileWriter out = new FileWriter(jad)) {
            for (String line : lines) out.write(line + "\n");
        }
        Headless headless = new Headless();
        // The emulator inside Headless is private; reflection reaches it so the test's own
        // parameters can be passed in.
        Field emulator = Headless.class.getDeclaredField("emulator");
        emulator.setAccessible(true);
        Common common = (Common) emulator.get(headless);
        // Record stores kept in memory, and the system class loader, so GameEngine's statics are
        // the ones get and set reach.
        common.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--usesystemclassloader",
                "--propertiesjad", jad.getPath(), "Game_SuperPP_1P")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        common.initMIDlet(true);
    }

    /** Starts the game in English and answers the boot's questions until the main menu. */
    static void toMainMenu(String... properties) throws Exception {
        // Glu-Locale comes first, so a caller's own Glu-Locale, added later, removes it in start
        // and wins.
        String[] all = new String[properties.length + 1];
        all[0] = "Glu-Locale: en";
        System.arraycopy(properties, 0, all, 1, properties.length);
        start(all);
        // Up to 20 seconds, answering the sound question (33) and skipping the logo (11) with
        // fire.
        for (long end = System.currentTimeMillis() + 20000; state() != 22 && System.currentTimeMillis() < end; Thread.sleep(100)) {
            if (state() == 33 || state() == 11) press(FIRE);
        }
    }

    /** From the main menu, the item at this row. */
    static void choose(int row) throws Exception {
        // Moves up and then down, so the starting row does not matter; each loop stops after 20
        // presses, and fire is pressed even if the row was never reached.
        for (int i = 0; i < 20 && (Integer) get("cursorRow") > row; i++) press(UP);
        for (int i = 0; i < 20 && (Integer) get("cursorRow") < row; i++) press(DOWN);
        press(FIRE);
        // Gives the chosen screen time to open before the caller checks the state.
        Thread.sleep(300);
    }

    /** From the trial's main menu of a new player: play, no training, the first tour, the plays-left notice; true once the match is on. */
    static boolean enterTheFirstTour() throws Exception {
        choose(1);          // play: the training offer
        press(FIRE);
        press(DOWN);        // no: the tour list
        press(FIRE);
        press(FIRE);        // the first tour
        // False if the plays-left notice does not come within ten seconds.
        if (!waitFor(34)) return false;
        press(FIRE);
        return waitFor(101);
    }

    /** Plays on until the state, the player swinging at every ball or at none. */
    static void playTo(int state, boolean swing) throws Exception {
        // Up to 90 seconds, polling every 20 ms.
        for (long end = System.currentTimeMillis() + 90000; state() != state && System.currentTimeMillis() < end; Thread.sleep(20)) {
            int phase = (Integer) get("matchPhase");
            // Outside phase 5, fire moves the match on; in rally states 3 and 4 it serves; in 5
            // fire is held only while the ball comes towards the player (side 1) and swing is set.
            if (state() == 101 && phase != 5) press(FIRE);
            else if (rallyState() == 3 || rallyState() == 4) press(FIRE);
            else if (rallyState() == 5) GameEngine.handleKey(FIRE, swing && (Integer) get("side") == 1);
        }
        // Releases the fire that may still be held from the loop, so no key stays down into the
        // next step.
        GameEngine.handleKey(FIRE, false);
        // Fails if the 90 seconds ran out before the state came.
        assertEquals(state, state());
    }

    /** Waits for the serve, then the cheat key: '1' the player is one point from the game, '3' the opponent. */
    static void cheat(char key) throws Exception {
        while ((Integer) get("matchPhase") != 5 || rallyState() != 3 && rallyState() != 4) press(FIRE);
        press(key);
    }

    /** The trial's end (36) shows the text, and fire leads to the buy question. */
    static void endOfTheTrialAsksToBuy(int textId) throws Exception {
        assertTrue("the trial's end", waitFor(36));
        assertEquals(call("getString", textId), get("demoMessage"));
        press(FIRE);
        assertTrue("buy?", waitFor(33));
    }

    static int rallyState() throws Exception {
        return (Integer) get("rallyState");
    }

    static Object get(String name) throws Exception {
        // getDeclaredField finds only fields declared in GameEngine itself; the null receiver
        // works because they are static.
        Field field = GameEngine.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static void set(String name, Object value) throws Exception {
        Field field = GameEngine.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static Object call(String name, Object... args) throws Exception {
        for (Method method : GameEngine.class.getDeclaredMethods()) {
            // Matched by name and argument count only, so the first overload with that count wins.
            // Arguments must box the exact primitive type; invoke refuses an Integer for a byte
            // parameter.
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static int state() {
        return GameEngine.gameState;
    }

    /** Waits until the game is in the state, at most ten seconds; returns whether it got there. */
    static boolean waitFor(int state) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (GameEngine.gameState == state) return true;
        }
        return false;
    }

    /** Presses and releases a key, with a few ticks between, as a player does. */
    static void press(int keyCode) throws InterruptedException {
        // Each press is held 120 ms and followed by 120 ms, so the game loop sees both the key
        // down and the key up on separate ticks.
        GameEngine.handleKey(keyCode, true);
        Thread.sleep(120);
        GameEngine.handleKey(keyCode, false);
        Thread.sleep(120);
    }
}
