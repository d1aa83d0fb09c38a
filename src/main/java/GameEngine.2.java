import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Each instance is one sprite, built from loaded bytes and asked for its width and height. The
 * static fields hold all game, menu and match state driven by gameLoop.
 */
public final class GameEngine {
    private Image image;
    private int spriteId;
    private static int originX;
    private static int originY;
    private static GameEngine instance;
    private static int[] pixelData;
    static int specialMode;
    private static int chargeMode;
    private static int chargeBonus;
    private static int[][] sizeTable = {{640, 640}, {640, 640}, {1920, 960}, {1920, 960}, {2560, 2560}, {1280, 960},
            {1920, 1920}, {1280, 960}, {1920, 1920}};
    private static int baseSize = 640;
    private static int maxSize = 1600;
    static int scaleStep = 1;
    private static int chargeTime;
    private static int chargeLimit = 1024;
    private static byte screenProfile;
    static int timerSlot;
    private static GameEngine backgroundSprite;
    private static GameEngine foregroundSprite;
    private static GameEngine overlaySprite;
    private static EffectLayer backgroundLayer;
    private static int[] keyStates;
    private static int[][][] levelData;
    private static byte matchState;
    private static byte currentLevel;
    private static byte stageIndex;
    private static byte completedLevels;
    private static byte pendingOutcome = 0;
    private static int introTimer = 0;
    private static byte savedLevel;
    private static byte savedStage;
    private static GameCanvas canvas;
    public static Game_SuperPP_1P midlet;
    private static int idleThreshold = 0;
    public static Thread[] workers = new Thread[5];
    private static boolean repaintPending = true;
    private static boolean paused = true;
    public static Display display;
    private static int screenHeight;
    private static int screenWidth;
    private static String pendingUrl = null;
    private static long lastTickTime;
    private static long lastDelta;
    private static long totalTime;
    public static int frameDelayMode = 0;
    private static Thread mainThread;
    private static Thread runningThread;
    private static boolean demoExpired = false;
    private static String demoUrl;
    private static String demoBuyText;
    private static String demoPromptText;
    private static String demoLockedText;
    private static String demoBuyItem;
    private static String demoPlaysText;
    private static String demoOverText;
    private static String demoLimitText;
    private static int demoPlayLimit;
    private static int demoPlaysLeft;
    private static int demoLevelLimit;
    private static int demoLevelsPlayed;
    private static boolean demoMode;
    private static String[] freeTrialLabels = {"Free Trial", "Test gratuit", "Gratis-Demo", "Prova gratuita",
            "Aval. Gr\u00c3\u00a1tis", "Prueba gratis"};
    private static String upsellUrl;
    private static String wapType;
    private static boolean upsellEnabled;
    private static boolean cheatsEnabled;
    private static boolean noSettings;
    public static boolean ignoreNotify;
    private static String midletVersion;
    private static boolean fullRedraw;
    private static int redrawMask;
    private static boolean soundEnabled;
    private static int timeScale;
    private static int slowMotionTimer;
    private static int fightState;
    private static int fightTimer;
    private static byte playerScore;
    private static byte opponentScore;
    private static byte winningScore;
    private static EffectLayer fightEffects;
    private static GameEngine[] roundSprites;
    private static int[] effectIds;
    private static byte challengeStep;
    private static String fightMessage;
    private static Font font;
    private static int fontHeight;
    private static int[] settingValues;
    private static String[] settingNames;
    private static int[] timerValues;
    private static int pressedKeys;
    private static int pendingKeys;
    private static int heldKeys;
    private static int leftSoftKeyCode;
    private static int rightSoftKeyCode;
    private static int backKeyCode;
    private static boolean softkeysReversed;
    private static Command plusCommand;
    private static Command minusCommand;
    private static char[] selectLabel;
    private static char[] backLabel;
    private static char[] cancelLabel;
    private static char[] okLabel;
    private static GameEngine softkeySprite;
    private static int leftSoftPriority;
    private static int rightSoftPriority;
    private static int timeRemaining;
    private static int totalRounds;
    private static byte[] playerRoundScores;
    private static byte[] opponentRoundScores;
    private static byte playerRoundsWon;
    private static byte opponentRoundsWon;
    private static byte roundIndex;
    private static int matchPhase;
    private static int phaseTimer;
    static Fighter player;
    private static Fighter opponent;
    private static String[] quotes;
    private static char[][] playerQuoteLines;
    private static char[][] opponentQuoteLines;
    private static int[] quoteCounts;
    private static char[][] messageLines;
    private static int keysPressed;
    private static int keysHeld;
    private static int frameDelta;
    private static boolean inputLocked;
    private static byte gameType;
    private static int loadBase;
    private static int loadIncrement;
    private static int loadElapsed;
    private static int exitKey;
    private static String dialogTitle;
    private static String dialogText;
    private static int queuedState;
    static boolean loading;
    private static boolean skipSoftkeys;
    private static Object[] cachedObjects;
    private static int heldDirection;
    private static int repeatAction;
    private static GameEngine hintSprite;
    private static int hintY;
    private static int hintTimer;
    private static int hintFrame;
    private static boolean testLocalisation;
    private static Hashtable resourceCache;
    private static String[] localeCodes;
    private static String[] localeNames;
    private static int[] localeOffsets;
    private static int[] resourceOffsets;
    private static int localeIndex;
    private static GameEngine resultSprite;
    private static int visibleRows;
    private static boolean scrollable;
    private static int scrollOffset;
    private static int roundsPlayed;
    private static int resultMode;
    public static int gameState;
    private static boolean inGameMenu;
    private static boolean lastAnswerYes;
    private static int yesState;
    private static int noState;
    private static String promptText;
    private static int returnState;
    private static String demoMessage;
    private static String launchUrl;
    private static Vector menuItems;
    private static int[] stateStack;
    private static int stackSize;
    private static String[] mainMenuItems;
    private static String[] modeMenuItems;
    private static String[] continueMenuItems;
    private static String[] difficultyMenuItems;
    private static String[] challengeMenuItems;
    private static String[] yesNoItems;
    private static String[] pauseMenuItems;
    private static int clockAccumulator;
    private static int logoX;
    private static int logoY;
    private static int logoTravel;
    private static int logoBounce;
    private static int splashTimer;
    private static int logoRestX;
    private static int logoRestY;
    private static GameEngine logoSprite;
    private static GameEngine splashSprite;
    private static GameEngine[] splashFrames;
    private static boolean menuIconsLoaded;
    private static GameEngine[] menuIcons;
    private static GameEngine headerSprite;
    private static int headerHeight;
    private static GameEngine itemSprite;
    private static GameEngine scrollUpSprite;
    private static GameEngine scrollDownSprite;
    private static int promptTimer;
    private static int splashIndex;
    private static int introStepTimer;

    /**
     * Runs the whole game on the calling thread: one pass per tick reads input, advances the
     * current state, switches state when asked to, then repaints and sleeps. Only one thread runs
     * the loop at a time. Setting mainThread to anything other than the running thread makes the
     * loop exit at the top of the next pass, and runningThread is then cleared so another caller
     * can take over.
     */
    public static void gameLoop() {
        Thread thread = Thread.currentThread();
        // The handover check runs while holding the canvas monitor, so a second caller of gameLoop
        // blocks here until the first one has either claimed runningThread or given up. The 50 ms
        // sleeps below happen while this monitor is still held.
        synchronized (canvas) {
            // wait until a previous loop thread has left, unless this thread was replaced meanwhile
            while (runningThread != null) {
                if (mainThread != thread) {
                    return;
                }
                long waitMillis = 50L;
                try {
                    Thread.sleep(waitMillis);
                } catch (InterruptedException ignored) {}
            }
            runningThread = thread;
        }
        // The loop condition is checked only between ticks. Clearing mainThread (exit state 39, or
        // any exception) therefore always lets the current tick finish before the loop ends.
        while (mainThread == runningThread) {
            try {
                long now;
                long elapsed;
                // spin until at least 10 ms have passed since the last tick
                while ((elapsed = (now = System.currentTimeMillis()) - lastTickTime) < 10L) {}
                lastTickTime = now;
                // An idleThreshold of 0, the default, turns this check off. Otherwise a tick gap
                // longer than the threshold puts the game to sleep before the gap is clamped
                // below.
                if (idleThreshold > 0 && elapsed > idleThreshold) {
                    setAwake(false);
                }
                // A gap over one second, for example after the device suspended the thread, is
                // replaced by the previous tick's length. Without this, timers and fighters would
                // jump forward by the whole gap. lastDelta only ever stores gaps of 1000 ms or
                // less.
                if (elapsed > 1000L) {
                    elapsed = lastDelta;
                } else {
                    lastDelta = elapsed;
                }
                if (paused) {
                    long pauseMillis = 50L;
                    try {
                        Thread.sleep(pauseMillis);
                    } catch (InterruptedException ignored) {}
                } else {
                    synchronized (midlet) {
                        // The pending key bits are copied and cleared together inside the midlet
                        // monitor. A press recorded before this point is therefore handled by one
                        // tick only, and presses arriving during the tick wait for the next one.
                        pressedKeys = pendingKeys;
                        pendingKeys = 0;
                        int delta = (int) elapsed;
                        int anyKey = pressedKeys != 0 ? 1 : 0;
                        int currentPopupType = popupType;
                        boolean backPressed = isKeyPressed(8388608);
                        boolean selectPressed = isKeyPressed(16777216);
                        int nextState = 0;
                        logoX = logoRestX;
                        logoY = logoRestY;
                        if (gameState >= 100) {
                            int clockRunning = matchPhase >= 3 && matchPhase <= 5 ? 1 : 0;
                            // The match clock only runs in phases 3 to 5 and never goes below
                            // zero. It loses one unit per 500 ms of accumulated tick time, and the
                            // remainder is carried over. For example, ticks of 30 ms reach 510
                            // after 17 ticks, decrement once, and keep 10.
                            if (gameState == 101 && clockRunning != 0 && timeRemaining > 0
                                    && (clockAccumulator += delta) > 500) {
                                clockAccumulator -= 500;
                                timeRemaining--;
                            }
                            // In demo mode the in-game update is skipped once the demo level limit
                            // is reached or play has gone past level 1. Progress past level 1 is
                            // wiped first. The forced state 36 then bypasses the normal state
                            // switch below through the nextState != 36 check.
                            if (demoMode && demoLevelLimit > 0 && (demoLevelsPlayed >= demoLevelLimit || currentLevel > 1)) {
                                if (currentLevel > 1) {
                                    resetProgress();
                                }
                                demoExpired = true;
                                demoMessage = demoLimitText;
                                nextState = 36;
                            }
                            if (nextState != 36) {
                                int stepDelta = delta;
                                frameDelta = delta;
                                boolean menuPressed = isKeyPressed(2097152);
                                // A state queued from elsewhere is taken exactly once. When one is
                                // present, the per-state update below is skipped for this tick and
                                // the queued state wins.
                                int targetState = queuedState;
                                queuedState = 0;
                                if (targetState == 0) {
                                    stateSwitch: switch (gameState) {
                                        case 100:
                                            targetState = 102;
                                            break;
                                        case 101:
                                            if (!menuPressed && !inputLocked) {
                                                keysPressed = pressedKeys;
                                                keysHeld = heldKeys;
                                                if (cheatsEnabled) {
                                                    if ((keysPressed & 0x80000) != 0) {
                                                        // With cheats enabled, one key puts the player one
                                                        // point short of winningScore with the opponent at
                                                        // zero. Another key does the reverse. Both the live
                                                        // score and the per-round slot are written so the
                                                        // two stay equal.
                                                        playerScore = playerRoundScores[roundIndex] = (byte) (winningScore - 1);
                                                        opponentRoundScores[roundIndex] = 0;
                                                        opponentScore = 0;
                                                    }
                                                    if ((keysPressed & 0x20000) != 0) {
                                                        playerRoundScores[roundIndex] = 0;
                                                        playerScore = 0;
                                                        opponentScore = opponentRoundScores[roundIndex] = (byte) (winningScore - 1);
                                                    }
                                                }
                                                switch (gameType) {
                                                    case 0:
                                                    case 1:
                                                    case 3:
                                                    case 4:
                                                        {
                                                            int fightDelta = stepDelta;
                                                            targetState = 0;
                                                            // exitChoice starts as the key the last dialog was
                                                            // closed with (4194304 for confirm, 2097152 for the
                                                            // other choice; see states 103/104). State 8 may
                                                            // rewrite it below before it is tested.
                                                            int skipPressed = (keysPressed & 0x10) != 0 ? 1 : 0;
                                                            int exitChoice = exitKey;
                                                            switch (matchState) {
                                                                case 0:
                                                                    // The match intro runs for 2000 ms. The skip key
                                                                    // jumps the timer straight to the end, and the state
                                                                    // then moves on within the same tick.
                                                                    introTimer += fightDelta;
                                                                    if (skipPressed != 0) {
                                                                        introTimer = 2000;
                                                                    }
                                                                    if (introTimer >= 2000) {
                                                                        matchState = 1;
                                                                    }
                                                                    break stateSwitch;
                                                                case 1:
                                                                    {
                                                                        if (matchPhase != 8 && matchPhase != 9) {
                                                                            int step = fightDelta;
                                                                            phaseTimer += step;
                                                                            int firePressed = (keysPressed & 0x10) != 0 ? 1 : 0;
                                                                            switch (matchPhase) {
                                                                                case 0:
                                                                                    {
                                                                                        int skip = (keysPressed & 0x10) != 0 ? 1 : 0;
                                                                                        introStepTimer += step;
                                                                                        // Each intro step has a fixed length: 1500, 5000,
                                                                                        // 5500, 5500 and 500 ms. The skip key jumps to the
                                                                                        // end of the current step, except step 4, which
                                                                                        // cannot be skipped. Step 0 goes to step 1 only when
                                                                                        // introSkippable is set and otherwise goes straight
                                                                                        // to step 2.
                                                                                        switch (introStep) {
                                                                                            case 0:
                                                                                                if (skip != 0) {
                                                                                                    introStepTimer = 1500;
                                                                                                }
                                                                                                if (introStepTimer >= 1500) {
                                                                                                    setIntroStep(introSkippable ? (byte) 1 : (byte) 2);
                                                                                                }
                                                                                                break;
                                                                                            case 1:
                                                                                                if (skip != 0) {
                                                                                                    introStepTimer = 5000;
                                                                                                }
                                                                                                if (introStepTimer >= 5000) {
                                                                                                    // The player's quote is wrapped to the space left
                                                                                                    // beside the title box, minus four text margins. The
                                                                                                    // opponent's quote uses a fixed 54-pixel allowance
                                                                                                    // instead.
                                                                                                    int titleWidth = titleBox.bounds[2] - titleBox.bounds[0];
                                                                                                    // quotes holds quoteCounts[0] player lines followed
                                                                                                    // by quoteCounts[1] opponent lines. The opponent
                                                                                                    // pick is therefore offset by quoteCounts[0].
                                                                                                    playerQuoteLines = wrapText(quotes[random(0, quoteCounts[0])],
                                                                                                            screenWidth - titleWidth - (textMargin << 2));
                                                                                                    opponentQuoteLines = wrapText(quotes[quoteCounts[0] + random(0, quoteCounts[1])],
                                                                                                            screenWidth - 54 - (textMargin << 2));
                                                                                                    setIntroStep((byte) (introStep + 1));
                                                                                                }
                                                                                                break;
                                                                                            case 2:
                                                                                            case 3:
                                                                                                if (skip != 0) {
                                                                                                    introStepTimer = 5500;
                                                                                                }
                                                                                                if (introStepTimer >= 5500) {
                                                                                                    setIntroStep((byte) (introStep + 1));
                                                                                                }
                                                                                                break;
                                                                                            case 4:
                                                                                                if (introStepTimer >= 500) {
                                                                                                    setIntroStep((byte) 5);
                                                                                                }
                                                                                                break;
                                                                                            default:
                                                                                                break;
                                                                                        }
                                                                                        // Once step 5 is reached, challenge-style game types
                                                                                        // (3 and above) go to phase 5, and the others to
                                                                                        // phase 4.
                                                                                        if (introStep == 5) {
                                                                                            setPhase(gameType >= 3 ? 5 : 4);
                                                                                        }
                                                                                        break;
                                                                                    }
                                                                                case 3:
                                                                                    updateScene(step);
                                                                                    player.update(step);
                                                                                    opponent.update(step);
                                                                                    // Phase 3 lasts at most 10 seconds. A quoteCounts[4]
                                                                                    // of -1 ends it on the first tick.
                                                                                    if (phaseTimer <= 10000 && quoteCounts[4] != -1) {
                                                                                        break;
                                                                                    }
                                                                                    setPhase(5);
                                                                                    break;
                                                                                case 4:
                                                                                    updateScene(step);
                                                                                    // A round break ends on the fire key or after 2
                                                                                    // seconds. The match ends once either side has won
                                                                                    // more than half of totalRounds (2 of 3, for
                                                                                    // example). Otherwise both scores for the current
                                                                                    // round slot are zeroed and play resumes in phase 3.
                                                                                    if ((firePressed | (phaseTimer > 2000 ? 1 : 0)) != 0) {
                                                                                        messageLines = null;
                                                                                        if (playerRoundsWon > totalRounds >> 1) {
                                                                                            setPhase(7);
                                                                                        } else if (opponentRoundsWon > totalRounds >> 1) {
                                                                                            setPhase(7);
                                                                                        } else {
                                                                                            byte[] playerScores = playerRoundScores;
                                                                                            byte playerSlot = roundIndex;
                                                                                            byte[] opponentScores = opponentRoundScores;
                                                                                            byte opponentSlot = roundIndex;
                                                                                            opponentScore = 0;
                                                                                            opponentScores[opponentSlot] = 0;
                                                                                            playerScore = 0;
                                                                                            playerScores[playerSlot] = 0;
                                                                                            setPhase(3);
                                                                                        }
                                                                                    }
                                                                                    break;
                                                                                case 5:
                                                                                    {
                                                                                        if (cheatsEnabled && (fightState == 3 || fightState == 4 || fightState == 5)
                                                                                                && (keysPressed & 0x100000) != 0) {
                                                                                            player.power = 100;
                                                                                        }
                                                                                        fightTimer += step;
                                                                                        updateScene(step);
                                                                                        // Slow motion ends on the tick its timer crosses
                                                                                        // zero, and speed returns to exactly 1024. A timer
                                                                                        // already at 0 or below is left alone.
                                                                                        if (slowMotionTimer > 0 && (slowMotionTimer -= step) <= 0) {
                                                                                            timeScale = 1024;
                                                                                        }
                                                                                        switch (fightState) {
                                                                                            case 0:
                                                                                            case 2:
                                                                                                fightEffects.update(step);
                                                                                                player.update(step);
                                                                                                opponent.update(step);
                                                                                                updateCamera(step);
                                                                                                // Two seconds into a fight state 0 or 2, the round
                                                                                                // banners and effects are cleared and the current
                                                                                                // scores are stored into this round's slots. This
                                                                                                // must happen before nextFightState() is consulted.
                                                                                                if (fightTimer > 2000) {
                                                                                                    fightMessage = null;
                                                                                                    GameEngine[] firstRef = roundSprites;
                                                                                                    GameEngine[] secondRef = roundSprites;
                                                                                                    GameEngine[] thirdRef = roundSprites;
                                                                                                    roundSprites[3] = null;
                                                                                                    thirdRef[2] = null;
                                                                                                    secondRef[1] = null;
                                                                                                    firstRef[0] = null;
                                                                                                    fightEffects.clear();
                                                                                                    for (int slot = 0; slot < 4; slot++) {
                                                                                                        if (effectIds[slot] != -1) {
                                                                                                            effectIds[slot] = -1;
                                                                                                        }
                                                                                                    }
                                                                                                    playerRoundScores[roundIndex] = playerScore;
                                                                                                    opponentRoundScores[roundIndex] = opponentScore;
                                                                                                    setFightState(nextFightState());
                                                                                                }
                                                                                                break;
                                                                                            case 5:
                                                                                                {
                                                                                                    // When several direction keys are pressed in the
                                                                                                    // same tick, the last one tested wins. The order of
                                                                                                    // precedence is 0x80, then 0x10, then 0x100.
                                                                                                    int direction = 0;
                                                                                                    if ((keysPressed & 0x100) != 0) {
                                                                                                        direction = 256;
                                                                                                    }
                                                                                                    if ((keysPressed & 0x10) != 0) {
                                                                                                        direction = 16;
                                                                                                    }
                                                                                                    if ((keysPressed & 0x80) != 0) {
                                                                                                        direction = 128;
                                                                                                    }
                                                                                                    // The special move needs all of the following:
                                                                                                    // specialMode 1; a normal match, or step 5 of a
                                                                                                    // challenge; either charge mode off, or chargeTime
                                                                                                    // below chargeLimit plus an eighth; full power; and
                                                                                                    // perform(262) accepting it. With chargeLimit 1024
                                                                                                    // that threshold is 1024 + 128 = 1152. perform is
                                                                                                    // called last, so it only runs once every other
                                                                                                    // condition holds.
                                                                                                    if ((keysPressed & 0x200) != 0 && specialMode == 1
                                                                                                            && (gameType < 3 || challengeStep == 5)
                                                                                                            && (chargeMode == 0 || chargeTime < chargeLimit + (chargeLimit >> 3))
                                                                                                            && player.power >= 100 && player.perform(262)) {
                                                                                                        soundPlayer.play(23, true);
                                                                                                        if (chargeMode == 1) {
                                                                                                            // The charge time left sets the slow-motion speed on
                                                                                                            // the 1024-equals-normal scale. For example, with
                                                                                                            // chargeLimit 1024 and chargeTime 374: (650 << 10) /
                                                                                                            // 1300 = 512, which is half speed. A result under
                                                                                                            // 100 becomes a full stop (0). That includes any
                                                                                                            // negative value, when chargeTime is past
                                                                                                            // chargeLimit. The result is capped at 1024.
                                                                                                            if ((timeScale = ((timeScale = chargeLimit - chargeTime) << 10) / 1300) < 100) {
                                                                                                                timeScale = 0;
                                                                                                            }
                                                                                                            if (timeScale > 1024) {
                                                                                                                timeScale = 1024;
                                                                                                            }
                                                                                                        }
                                                                                                        playSound(0, false);
                                                                                                    }
                                                                                                    // A direction is latched only when none is held. It
                                                                                                    // is released by perform(260) once its bit is no
                                                                                                    // longer held, so a second direction pressed while
                                                                                                    // the first is still held is ignored.
                                                                                                    if (direction != 0 && heldDirection == 0) {
                                                                                                        heldDirection = direction;
                                                                                                        player.perform(259);
                                                                                                    }
                                                                                                    if (heldDirection != 0 && (keysHeld & heldDirection) == 0) {
                                                                                                        player.perform(260);
                                                                                                        hintFrame = 0;
                                                                                                        hintTimer = 0;
                                                                                                        heldDirection = 0;
                                                                                                    }
                                                                                                    // repeatAction is cleared at the start of every tick
                                                                                                    // and set again only while the key stays held
                                                                                                    // without a new press. A fresh press fires perform
                                                                                                    // directly instead.
                                                                                                    if (repeatAction == 257) {
                                                                                                        repeatAction = -1;
                                                                                                    }
                                                                                                    if ((keysPressed & 0x40) != 0) {
                                                                                                        player.perform(257);
                                                                                                    } else if ((keysHeld & 0x40) != 0) {
                                                                                                        repeatAction = 257;
                                                                                                    }
                                                                                                    if (repeatAction == 258) {
                                                                                                        repeatAction = -1;
                                                                                                    }
                                                                                                    if ((keysPressed & 0x20) != 0) {
                                                                                                        player.perform(258);
                                                                                                    } else if ((keysHeld & 0x20) != 0) {
                                                                                                        repeatAction = 258;
                                                                                                    }
                                                                                                    Object none = null;
                                                                                                }
                                                                                                // falls through into the time-scaled update
                                                                                            case 1:
                                                                                                {
                                                                                                    updateHint(step);
                                                                                                    // The fighters and camera advance on scaled time
                                                                                                    // while the hint keeps real time. timeScale 1024 is
                                                                                                    // normal speed. For example, step 40 at timeScale
                                                                                                    // 512 gives 40 * 512 >> 10 = 20.
                                                                                                    int scaledDelta = step * timeScale >> 10;
                                                                                                    player.update(scaledDelta);
                                                                                                    opponent.update(scaledDelta);
                                                                                                    updateCamera(scaledDelta);
                                                                                                    break;
                                                                                                }
                                                                                            case 3:
                                                                                            case 4:
                                                                                                // States 3 and 4 run at real time. The fire key
                                                                                                // makes the player (state 3) or the opponent (state
                                                                                                // 4) perform 261, then play returns to state 5.
                                                                                                player.update(step);
                                                                                                opponent.update(step);
                                                                                                updateHint(step);
                                                                                                syncFighters();
                                                                                                if ((keysPressed & 0x10) != 0) {
                                                                                                    if (fightState == 3) {
                                                                                                        player.perform(261);
                                                                                                    } else {
                                                                                                        opponent.perform(261);
                                                                                                    }
                                                                                                    setFightState(5);
                                                                                                }
                                                                                                break;
                                                                                            case 6:
                                                                                                // Challenge game types (3 and above) go on to the
                                                                                                // next scripted fight state. Other game types
                                                                                                // restart at state 0.
                                                                                                if (gameType >= 3) {
                                                                                                    setFightState(nextFightState());
                                                                                                    break;
                                                                                                }
                                                                                                setFightState(0);
                                                                                                break;
                                                                                            case 7:
                                                                                                player.update(step);
                                                                                                opponent.update(step);
                                                                                                // After 6 seconds, a side that leads by at least two
                                                                                                // points, or that has reached 50, wins the round.
                                                                                                // The player is checked first, so the player wins if
                                                                                                // both qualify in the same tick.
                                                                                                if (fightTimer > 6000) {
                                                                                                    if (playerScore <= opponentScore + 1 && playerScore < 50) {
                                                                                                        if (opponentScore <= playerScore + 1 && opponentScore < 50) {
                                                                                                            break;
                                                                                                        }
                                                                                                        setFightState(9);
                                                                                                        break;
                                                                                                    }
                                                                                                    setFightState(8);
                                                                                                }
                                                                                                break;
                                                                                            default:
                                                                                                break;
                                                                                        }
                                                                                        int nextPhase = 6;
                                                                                        if (fightState == 8) {
                                                                                            roundsPlayed++;
                                                                                            roundIndex++;
                                                                                            // Winning the round is recorded before the majority
                                                                                            // test. For example, with 3 rounds, a second win
                                                                                            // gives 2 << 1 = 4 > 3, which ends the match (phase
                                                                                            // 7). Otherwise new quotes are prepared, and game
                                                                                            // type 0 saves progress.
                                                                                            if (++playerRoundsWon << 1 > totalRounds) {
                                                                                                nextPhase = 7;
                                                                                            } else {
                                                                                                playerQuoteLines = wrapText(quotes[random(0, quoteCounts[0])], screenWidth - 54 - 20);
                                                                                                opponentQuoteLines = wrapText(quotes[quoteCounts[0] + random(0, quoteCounts[1])],
                                                                                                        screenWidth - 54 - 20);
                                                                                                if (gameType == 0) {
                                                                                                    saveGame(false);
                                                                                                }
                                                                                            }
                                                                                            // Challenge game types (3 and above) always go to
                                                                                            // phase 8 after a player round win, regardless of
                                                                                            // the round count.
                                                                                            setPhase(gameType < 3 ? nextPhase : 8);
                                                                                            break;
                                                                                        }
                                                                                        if (fightState == 9) {
                                                                                            roundsPlayed++;
                                                                                            roundIndex++;
                                                                                            if (++opponentRoundsWon << 1 > totalRounds) {
                                                                                                nextPhase = 7;
                                                                                            } else {
                                                                                                playerQuoteLines = wrapText(quotes[random(0, quoteCounts[0])], screenWidth - 54 - 20);
                                                                                                opponentQuoteLines = wrapText(quotes[quoteCounts[0] + random(0, quoteCounts[1])],
                                                                                                        screenWidth - 54 - 20);
                                                                                                if (gameType == 0) {
                                                                                                    saveGame(false);
                                                                                                }
                                                                                            }
                                                                                            setPhase(nextPhase);
                                                                                        }
                                                                                        break;
                                                                                    }
                                                                                case 6:
                                                                                    updateScene(step);
                                                                                    player.update(step);
                                                                                    opponent.update(step);
                                                                                    if ((firePressed | (phaseTimer > 2000 ? 1 : 0)) != 0) {
                                                                                        messageLines = null;
                                                                                        setPhase(2);
                                                                                    }
                                                                                    break;
                                                                                case 7:
                                                                                    {
                                                                                        int confirm = firePressed | ((keysPressed & 0x400000) != 0 ? 1 : 0);
                                                                                        if (scrollable) {
                                                                                            // Up and down scroll the round results only within 0
                                                                                            // .. totalRounds - visibleRows.
                                                                                            if ((keysPressed & 0x100) != 0 && scrollOffset > 0) {
                                                                                                scrollOffset--;
                                                                                            }
                                                                                            if ((keysPressed & 0x80) != 0 && scrollOffset + visibleRows < totalRounds) {
                                                                                                scrollOffset++;
                                                                                            }
                                                                                        }
                                                                                        // Confirming the results picks phase 8 for a player
                                                                                        // majority and phase 9 otherwise. It also drops the
                                                                                        // result layout and its resources. resultMode is 3
                                                                                        // for multi-round matches and 2 for a single round.
                                                                                        if (confirm != 0) {
                                                                                            if (playerRoundsWon > totalRounds >> 1) {
                                                                                                setPhase(8);
                                                                                            } else {
                                                                                                setPhase(9);
                                                                                            }
                                                                                            scrollable = false;
                                                                                            visibleRows = 0;
                                                                                            scrollOffset = 0;
                                                                                            resultSprite = null;
                                                                                            releaseResource(570360338);
                                                                                            releaseResource(570360417);
                                                                                            releaseResource(570360381);
                                                                                            releaseResource(570360356);
                                                                                            if (totalRounds > 1) {
                                                                                                resultMode = 3;
                                                                                            } else {
                                                                                                resultMode = 2;
                                                                                            }
                                                                                        }
                                                                                        break;
                                                                                    }
                                                                                default:
                                                                                    break;
                                                                            }
                                                                            break stateSwitch;
                                                                        }
                                                                        // Each finished match counts against the demo level
                                                                        // limit. Game type 4 skips ahead to match state 5,
                                                                        // which ends the game.
                                                                        if (demoMode && demoLevelLimit > 0) {
                                                                            demoLevelsPlayed++;
                                                                        }
                                                                        int nextMatchState = 2;
                                                                        if (gameType == 4) {
                                                                            nextMatchState = 5;
                                                                        }
                                                                        setMatchState((byte) nextMatchState);
                                                                        break stateSwitch;
                                                                    }
                                                                case 2:
                                                                case 7:
                                                                    break;
                                                                case 5:
                                                                    targetState = 43;
                                                                    endGame();
                                                                    playMusic(2);
                                                                    break stateSwitch;
                                                                case 8:
                                                                    // Choosing the second option in state 8 marks this
                                                                    // level's bit in completedLevels (records are saved
                                                                    // only the first time), advances to the next level
                                                                    // and saves. It then continues as if confirm had
                                                                    // been pressed.
                                                                    if (exitChoice == 2097152) {
                                                                        if ((completedLevels & 1 << currentLevel) == 0) {
                                                                            completedLevels |= 1 << currentLevel;
                                                                            saveRecords();
                                                                        }
                                                                        gameType = 0;
                                                                        setLevel((byte) (currentLevel + 1), (byte) 0);
                                                                        saveGame(false);
                                                                        exitChoice = 4194304;
                                                                    }
                                                                    break;
                                                                default:
                                                                    break stateSwitch;
                                                            }
                                                            // A pending outcome of 1 always takes precedence. An
                                                            // outcome of 2 applies only after confirm.
                                                            if (pendingOutcome == 1) {
                                                                setMatchState((byte) 7);
                                                                break;
                                                            }
                                                            if (pendingOutcome == 2 && exitChoice == 4194304) {
                                                                setMatchState((byte) 8);
                                                                break;
                                                            }
                                                            // Confirm resets the round and continues. For game
                                                            // types 0 and 3, phase 8 advances while levels
                                                            // remain, showing the match intro again only at
                                                            // stage 0. Running out of levels ends the game.
                                                            // Phase 9 reloads level 0. Game type 1 always
                                                            // reloads level 0.
                                                            if (exitChoice == 4194304) {
                                                                matchState = 1;
                                                                syncFighters();
                                                                resetRound();
                                                                clearHints();
                                                                switch (gameType) {
                                                                    case 0:
                                                                    case 3:
                                                                        if (matchPhase == 8) {
                                                                            if (currentLevel < levelData.length) {
                                                                                targetState = 102;
                                                                                setPhase(1);
                                                                                introTimer = 0;
                                                                                if (stageIndex == 0) {
                                                                                    matchState = 0;
                                                                                }
                                                                                break;
                                                                            }
                                                                            playMusic(2);
                                                                            targetState = 43;
                                                                            endGame();
                                                                            break;
                                                                        }
                                                                        if (matchPhase == 9) {
                                                                            loadLevel((byte) 0, (byte) 0);
                                                                            startMatch();
                                                                        }
                                                                        break;
                                                                    case 1:
                                                                        loadLevel((byte) 0, (byte) 0);
                                                                        startMatch();
                                                                        break;
                                                                    default:
                                                                        break;
                                                                }
                                                            } else {
                                                                playMusic(2);
                                                                targetState = 43;
                                                                endGame();
                                                            }
                                                            // Every path out of the match states restarts the
                                                            // phase at 1 with all match timers cleared.
                                                            setPhase(1);
                                                            fightState = 0;
                                                            fightTimer = 0;
                                                            phaseTimer = 0;
                                                            introTimer = 0;
                                                            break;
                                                        }
                                                    default:
                                                        break;
                                                }
                                                break;
                                            }
                                            // Reached when the menu key is pressed or input is
                                            // locked. The match state is pushed so the pause menu
                                            // can return to it.
                                            pushState();
                                            targetState = 32;
                                            break;
                                        case 102:
                                            if (loading) {
                                                switch (gameType) {
                                                    case 0:
                                                    case 1:
                                                    case 3:
                                                    case 4:
                                                        {
                                                            int progress = loadBase;
                                                            if (loadIncrement != 0) {
                                                                // The load bar fills over loadIncrement/10 seconds,
                                                                // expressed on a 1024 ms scale. For example,
                                                                // loadIncrement 50 gives span 5 << 10 = 5120. At
                                                                // loadElapsed 2560: (2560 << 10) / 5120 = 512, and
                                                                // 512 * 50 >> 10 = 25, so 25 is added to loadBase.
                                                                // loadElapsed is clamped to span, so the increment
                                                                // never exceeds loadIncrement.
                                                                int span = loadIncrement / 10 << 10;
                                                                if ((loadElapsed += stepDelta) > span) {
                                                                    loadElapsed = span;
                                                                }
                                                                progress += (loadElapsed << 10) / span * loadIncrement >> 10;
                                                            }
                                                            int percent;
                                                            // Progress is measured out of 430. A value that
                                                            // would show over 100 percent leaves loadPercent at
                                                            // its previous value instead of overshooting.
                                                            if ((percent = progress * 100 / 430) <= 100) {
                                                                loadPercent = percent;
                                                            }
                                                            break;
                                                        }
                                                    default:
                                                        break;
                                                }
                                                fullRedraw = true;
                                                redrawMask = 30635;
                                                break;
                                            }
                                            targetState = 101;
                                            break;
                                        case 103:
                                        case 104:
                                            // The menu key opens the pause menu from a dialog only
                                            // while the fight phase (5) is running. In other
                                            // phases the dialog handles the key itself.
                                            if (!inputLocked && (!menuPressed || matchPhase != 5)) {
                                                keysPressed = pressedKeys;
                                                keysHeld = heldKeys;
                                                int confirm;
                                                // Two key masks count as confirm and one as cancel.
                                                // Any other key leaves the dialog open.
                                                if ((confirm = (keysPressed & 0x8010) == 0 && (keysPressed & 0x400000) == 0 ? 0 : 1) == 0
                                                        && (keysPressed & 0x200000) == 0) {
                                                    break;
                                                }
                                                // The key used to close the dialog is stored for the
                                                // match logic above to read on the next in-game
                                                // tick.
                                                exitKey = confirm != 0 ? 4194304 : 2097152;
                                                dialogText = null;
                                                dialogTitle = null;
                                                if (gameType >= 3) {
                                                    // Closing the dialog at challenge step 6 or 12
                                                    // awards the round to the player and ends the
                                                    // challenge sequence.
                                                    if (challengeStep == 6 || challengeStep == 12) {
                                                        setFightState(8);
                                                        challengeStep = 0;
                                                    }
                                                    if (hintTimer > 0) {
                                                        clearHints();
                                                    }
                                                }
                                                targetState = 101;
                                                break;
                                            }
                                            pushState();
                                            targetState = 32;
                                            break;
                                        default:
                                            break;
                                    }
                                    // Every in-game state other than 101 and 102 redraws the whole
                                    // screen each tick.
                                    if (gameState != 101 && gameState != 102) {
                                        fullRedraw = true;
                                        redrawMask = 30635;
                                    }
                                }
                                nextState = targetState;
                            }
                        } else {
                            // Back asks before quitting from the main menu (22). From state 35 it
                            // returns to the main menu, unless the demo has expired. Elsewhere it
                            // pops the state stack, and only when there is something to pop.
                            if (backPressed) {
                                if (gameState == 22) {
                                    pushState();
                                    promptText = getString(570360394);
                                    yesState = 39;
                                    nextState = 33;
                                } else if (gameState == 35 && !demoExpired) {
                                    nextState = 22;
                                } else if (stackSize > 0) {
                                    nextState = 1;
                                }
                            }
                            if (selectPressed) {
                                String selection = getSelectedItem();
                                switch (gameState) {
                                    case 22:
                                        // The main menu matches the chosen item by its localized
                                        // text, so each branch depends on getString returning the
                                        // same text that was used to build the menu.
                                        if (selection.equals(getString(570360379))) {
                                            // In career mode, an entry flag of 1 in the current
                                            // level's data shows the intro text (44) before the
                                            // continue menu (45). Outside career mode, the intro
                                            // is shown until level bit 0 is set in
                                            // completedLevels.
                                            if (careerMode) {
                                                if (levelData[currentLevel][0][2] == 1) {
                                                    nextState = 44;
                                                    break;
                                                }
                                                nextState = 45;
                                                break;
                                            }
                                            if ((completedLevels & 1) == 0) {
                                                nextState = 44;
                                                break;
                                            }
                                            nextState = 46;
                                            break;
                                        }
                                        if (selection.equals(getString(570360371))) {
                                            if (demoMode) {
                                                nextState = 48;
                                                break;
                                            }
                                            nextState = 42;
                                            break;
                                        }
                                        if (selection.equals(getString(570360401))) {
                                            nextState = 53;
                                            break;
                                        }
                                        if (selection.equals(getString(570360395))) {
                                            nextState = 24;
                                            break;
                                        }
                                        if (selection.equals(getString(570360368))) {
                                            nextState = 27;
                                            break;
                                        }
                                        if (selection.equals(getString(570360339))) {
                                            nextState = 28;
                                            break;
                                        }
                                        if (selection.equals(getString(570360390))) {
                                            nextState = 29;
                                            break;
                                        }
                                        if (selection.equals(getString(570360348))) {
                                            nextState = 37;
                                            break;
                                        }
                                        if (demoMode && selection.equals(demoBuyItem)) {
                                            returnState = 1;
                                            nextState = 35;
                                            break;
                                        }
                                        if (demoMode && selection.equals("")) {
                                            nextState = 37;
                                            break;
                                        }
                                        promptText = getString(570360394);
                                        yesState = 39;
                                        nextState = 33;
                                        break;
                                    case 27:
                                        if (selectedIndex == 1) {
                                            nextState = 47;
                                        }
                                        break;
                                    case 32:
                                        {
                                            int nextMenuState;
                                            if (selection.equals(getString(570360385))) {
                                                nextMenuState = 100;
                                            } else if (selection.equals(getString(570360339))) {
                                                nextMenuState = 28;
                                            } else if (selection.equals(getString(570360368))) {
                                                nextMenuState = 27;
                                            } else if (selection.equals(getString(570360378))) {
                                                // Quitting from the pause menu ends the demo
                                                // outright. A full game instead goes to state 43.
                                                promptText = getString(570360342);
                                                if (demoMode) {
                                                    demoExpired = true;
                                                    demoMessage = demoLimitText;
                                                    yesState = 36;
                                                } else {
                                                    yesState = 43;
                                                }
                                                nextMenuState = 33;
                                            } else {
                                                // Any other pause menu item resumes: it returns to
                                                // the pushed state if there is one, and otherwise
                                                // goes straight back to play (101).
                                                inGameMenu = false;
                                                nextMenuState = stackSize > 0 ? 1 : 101;
                                            }
                                            nextState = nextMenuState;
                                            // Keys held while the pause menu was open are dropped,
                                            // so they do not act as held input when play resumes.
                                            heldKeys = 0;
                                            break;
                                        }
                                    case 45:
                                        if (selection.equals(getString(570360349))) {
                                            nextState = 30;
                                            matchState = 0;
                                            // Resuming a match that already has round wins goes to
                                            // the round break (phase 4) instead of the match
                                            // intro.
                                            if (playerRoundsWon + opponentRoundsWon > 0) {
                                                setPhase(4);
                                            } else {
                                                setPhase(1);
                                            }
                                            fightState = 0;
                                            fightTimer = 0;
                                            phaseTimer = 0;
                                            introTimer = 0;
                                            break;
                                        }
                                        if (selection.equals(getString(570360360))) {
                                            nextState = 40;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // Only states chosen by the first switch are pushed here. The
                                // second switch below can still change nextState without pushing.
                                if (nextState != 0 && nextState != 1) {
                                    pushState();
                                }
                                switch (gameState) {
                                    case 4:
                                        setLocale(localeCodes[selectedIndex]);
                                        nextState = 5;
                                        break;
                                    case 24:
                                        nextState = 22;
                                        break;
                                    case 27:
                                        if (selectedIndex == 0) {
                                            if (soundEnabled) {
                                                setSoundMode(2);
                                            } else {
                                                setSoundMode(0);
                                            }
                                            setMenuItems(buildOptionsMenu(!inGameMenu));
                                        }
                                        break;
                                    case 33:
                                        // The answer is yes when the selected item equals the yes
                                        // string. That answer picks yesState or noState, and going
                                        // to state 43 restarts music.
                                        if ((nextState = (lastAnswerYes = getString(570360092).equals(getSelectedItem())) ? yesState : noState) == 43) {
                                            playMusic(2);
                                        }
                                        break;
                                    case 34:
                                        nextState = 30;
                                        break;
                                    case 35:
                                        if (demoExpired) {
                                            nextState = 39;
                                            demoExpired = false;
                                        }
                                        break;
                                    case 36:
                                        returnState = 39;
                                        nextState = 35;
                                        break;
                                    case 40:
                                        nextState = 1;
                                        if (selection.equals(getString(570360092))) {
                                            nextState = 46;
                                        }
                                        break;
                                    case 41:
                                        // Because of the swap done when state 41 is shown, index 0
                                        // here is the entry that state 33 treats as yes.
                                        if (selectedIndex == 0) {
                                            // Outside career mode, the first choice starts a
                                            // challenge. It goes through startGameType, then
                                            // forces game type 3.
                                            if (!careerMode) {
                                                nextState = startGameType((byte) 0, true);
                                                gameType = 3;
                                                break;
                                            }
                                            nextState = 30;
                                            matchState = 0;
                                            if (playerRoundsWon + opponentRoundsWon > 0) {
                                                setPhase(4);
                                            } else {
                                                setPhase(1);
                                            }
                                            fightState = 0;
                                            fightTimer = 0;
                                            phaseTimer = 0;
                                            introTimer = 0;
                                            break;
                                        }
                                        if (selectedIndex == 1) {
                                            if (careerMode) {
                                                // Skipping in career mode marks the level as
                                                // completed (saving records only the first time),
                                                // advances and saves. Outside career mode it sets
                                                // level bit 0 and goes to the mode menu.
                                                if ((completedLevels & 1 << currentLevel) == 0) {
                                                    completedLevels |= 1 << currentLevel;
                                                    saveRecords();
                                                }
                                                gameType = 0;
                                                setLevel((byte) (currentLevel + 1), (byte) 0);
                                                saveGame(false);
                                                nextState = 45;
                                                break;
                                            }
                                            nextState = 46;
                                            completedLevels |= 1;
                                            saveRecords();
                                        }
                                        break;
                                    case 42:
                                        // Quick play loads level 0 with a single round at the
                                        // chosen difficulty, starting from the saved level and
                                        // stage.
                                        selectDifficulty(selectedIndex, true);
                                        nextState = 30;
                                        gameType = 1;
                                        matchState = 1;
                                        setPhase(1);
                                        fightState = 0;
                                        fightTimer = 0;
                                        phaseTimer = 0;
                                        introTimer = 0;
                                        setLevel(savedLevel, savedStage);
                                        totalRounds = 1;
                                        loadLevel((byte) 0, (byte) 0);
                                        startMatch();
                                        break;
                                    case 44:
                                        {
                                            // The popup can be closed only when it cannot scroll
                                            // any further and one of the three listed keys is
                                            // pressed.
                                            int canClose = (popupScrollable && popupScroll < popupLines[1].length - popupVisibleLines ? 1 : 0) == 0
                                                    && (isKeyPressed(16) || isKeyPressed(32768) || isKeyPressed(4194304)) ? 1 : 0;
                                            int offset = 0;
                                            if (canClose != 0) {
                                                nextState = 41;
                                            }
                                            break;
                                        }
                                    case 46:
                                        // In demo mode only the one mode whose label matches this
                                        // string can be started. Every other item shows the locked
                                        // message.
                                        if (demoMode && !getSelectedItem().equals(getString(570360119))) {
                                            nextState = 48;
                                            break;
                                        }
                                        nextState = startGameType((byte) selectedIndex, false);
                                        break;
                                    case 47:
                                        nextState = 1;
                                        if (selection.equals(getString(570360092))) {
                                            resetProgress();
                                        }
                                        break;
                                    case 53:
                                        if (demoMode) {
                                            // In demo mode only the first challenge entry is
                                            // playable.
                                            nextState = selectedIndex > 0 ? 48 : startGameType((byte) selectedIndex, true);
                                        } else {
                                            nextState = startGameType((byte) selectedIndex, true);
                                        }
                                        gameType = 4;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            switch (gameState) {
                                case 2:
                                    gameState = 3;
                                    break;
                                case 3:
                                    {
                                        try {
                                            DataInputStream stream;
                                            // The index stream starts with a count and that many
                                            // int offsets. Next come an unsigned-byte locale count
                                            // and, for each locale, a code (UTF), a name (UTF) and
                                            // an int offset. An IOException leaves whatever was
                                            // read so far, with any remaining entries null or
                                            // zero.
                                            resourceOffsets = new int[(stream = openStream(538247688)).readInt()];
                                            for (int index = 0; index < resourceOffsets.length; index++) {
                                                resourceOffsets[index] = stream.readInt();
                                            }
                                            int count;
                                            localeCodes = new String[count = stream.readUnsignedByte()];
                                            localeNames = new String[count];
                                            localeOffsets = new int[count];
                                            for (int index = 0; index < count; index++) {
                                                localeCodes[index] = stream.readUTF();
                                                localeNames[index] = stream.readUTF();
                                                localeOffsets[index] = stream.readInt();
                                            }
                                            stream.close();
                                        } catch (IOException ignored) {}
                                        midletVersion = midlet.getProperty("MIDlet-Version", "0.0.0");
                                        // The soft key and back key codes come from application
                                        // properties and default to -6, -7 and -8. A non-numeric
                                        // value throws, which stops the loop.
                                        leftSoftKeyCode = Integer.parseInt(midlet.getProperty("Glu-Left-Key-Code", String.valueOf(-6)));
                                        rightSoftKeyCode = Integer.parseInt(midlet.getProperty("Glu-Right-Key-Code", String.valueOf(-7)));
                                        backKeyCode = Integer.parseInt(midlet.getProperty("Glu-Back-Key-Code", String.valueOf(-8)));
                                        // A reversed softkey layout swaps the command priorities,
                                        // so "+" and "-" appear on the opposite keys.
                                        if (softkeysReversed = parseFlag(midlet.getProperty("Glu-Softkey-Reverse", null))) {
                                            leftSoftPriority = 2;
                                            rightSoftPriority = 1;
                                        } else {
                                            leftSoftPriority = 1;
                                            rightSoftPriority = 2;
                                        }
                                        softkeySprite = new GameEngine(readData(33554722));
                                        okLabel = "OK".toCharArray();
                                        plusCommand = new Command("+", 1, leftSoftPriority);
                                        minusCommand = new Command("-", 1, rightSoftPriority);
                                        // Enabling demo mode fixes both the play limit and the
                                        // level limit at 3.
                                        if (demoMode = parseFlag(midlet.getProperty("Glu-Demo-Enabled", null))) {
                                            if (wapType == null) {
                                                wapType = midlet.getProperty("Glu-Wap-Type", null);
                                            }
                                            demoUrl = midlet.getProperty("Glu-Demo-Url", null);
                                            demoPlayLimit = 3;
                                            demoLevelLimit = 3;
                                        }
                                        ignoreNotify = parseFlag(midlet.getProperty("Glu-Ignore-Notify", null));
                                        upsellEnabled = parseFlag(midlet.getProperty("Glu-Upsell-Enabled", null));
                                        wapType = midlet.getProperty("Glu-Wap-Type", null);
                                        upsellUrl = midlet.getProperty("Glu-Upsell-Url", null);
                                        noSettings = parseFlag(midlet.getProperty("Glu-No-Settings", null));
                                        cheatsEnabled = parseFlag(midlet.getProperty("Glu-Cheats-Enable", null));
                                        testLocalisation = parseFlag(midlet.getProperty("Glu-Test-Localisation", null));
                                        // The idle threshold is in milliseconds of tick gap. The
                                        // default of 0 disables the idle check.
                                        idleThreshold = Integer.parseInt(midlet.getProperty("Glu-Idle-Threshold", "0"));
                                        setLocale(midlet.getProperty("Glu-Locale", null));
                                        setScreenSize(((Displayable) canvas).getWidth(), ((Displayable) canvas).getHeight());
                                        initGraphics();
                                        popupType = 0;
                                        showOverlay = false;
                                        setTextArea(screenWidth >> 1, screenHeight >> 1, screenWidth - 6, screenHeight, 3);
                                        Font defaultFont;
                                        font = defaultFont = Font.getDefaultFont();
                                        fontHeight = defaultFont.getHeight();
                                        defaultFont.getBaselinePosition();
                                        int height = fontHeight;
                                        int padding = 0;
                                        lineHeight = height;
                                        // no locale chosen yet: show the language menu first
                                        if (localeIndex == -1) {
                                            nextState = 4;
                                            break;
                                        }
                                        nextState = 5;
                                        break;
                                    }
                                case 5:
                                    {
                                        if (demoMode) {
                                            getString(570360411);
                                            demoBuyItem = getString(570360350);
                                            demoPlaysText = getString(570360347);
                                            demoOverText = getString(570360362);
                                            demoLimitText = getString(570360405);
                                            getString(570360416);
                                            demoPromptText = getString(570360398);
                                            demoBuyText = getString(570360400);
                                            demoLockedText = getString(570360358);
                                        }
                                        // The string table must be loaded before the menu labels
                                        // below are read through getString.
                                        setStrings(loadResource(622133769));
                                        yesNoItems = new String[]{getString(570360093), getString(570360092)};
                                        okLabel = getString(570360094).toCharArray();
                                        backLabel = getString(570360096).toCharArray();
                                        selectLabel = getString(570360095).toCharArray();
                                        cancelLabel = getString(570360097).toCharArray();
                                        logoSprite = new GameEngine(loadBytes(33555015));
                                        loadResource(622133772);
                                        loadFonts(33554724, 50331939);
                                        // Menu line height is the item sprite's height plus 6
                                        // pixels of spacing. This replaces the font-based value
                                        // set at startup.
                                        lineHeight = (itemSprite = new GameEngine(loadBytes(33554705))).getHeight() + 6;
                                        (menuIcons = new GameEngine[8])[0] = new GameEngine(loadBytes(33554706));
                                        menuIcons[1] = new GameEngine(loadBytes(33554707));
                                        menuIcons[2] = new GameEngine(loadBytes(33554708));
                                        menuIcons[3] = new GameEngine(loadBytes(33554709));
                                        menuIcons[4] = new GameEngine(loadBytes(33554710));
                                        menuIcons[5] = new GameEngine(loadBytes(33554711));
                                        menuIcons[6] = new GameEngine(loadBytes(33554712));
                                        menuIcons[7] = new GameEngine(loadBytes(33554713));
                                        menuIconsLoaded = true;
                                        scrollUpSprite = new GameEngine(loadBytes(33554714));
                                        scrollDownSprite = new GameEngine(loadBytes(33554715));
                                        // The loader cache is emptied once all menu graphics have
                                        // been built from it, so those resource bytes can be
                                        // collected.
                                        resourceCache.clear();
                                        System.gc();
                                        nextState = 6;
                                        break;
                                    }
                                case 7:
                                case 8:
                                    soundEnabled = lastAnswerYes;
                                    nextState = 9;
                                    break;
                                case 9:
                                    {
                                        // Each tick adds at most 200 ms, so a slow frame cannot
                                        // skip most of the 1500 ms slide-in.
                                        splashTimer += Math.min(delta, 200);
                                        if (anyKey != 0) {
                                            nextState = 12;
                                            break;
                                        }
                                        if (splashTimer > 1500) {
                                            nextState = 10;
                                            break;
                                        }
                                        // logo slides in while bouncing
                                        int phase = splashTimer % 500 - 250;
                                        // The bounce height follows a parabola every 500 ms. phase
                                        // runs from -250 to 249, so phase² / 62500 goes from 1
                                        // down to 0 and back up. The logo therefore reaches the
                                        // top (0) mid-cycle and returns to logoBounce, its resting
                                        // height.
                                        logoY = logoBounce * (phase * phase) / 62500;
                                        // The logo slides from x = screenWidth to screenWidth -
                                        // logoTravel. For example, with width 240 and a logo width
                                        // of 100, logoTravel is 170 and the slide ends at 70,
                                        // which equals logoRestX.
                                        logoX = screenWidth - logoTravel + logoTravel * (1500 - splashTimer) / 1500;
                                        splashSprite = splashFrames[0];
                                        break;
                                    }
                                case 10:
                                    if (anyKey != 0) {
                                        nextState = 12;
                                        break;
                                    }
                                    // The splash advances one frame per timer expiry. It moves on
                                    // once every frame has been shown, or earlier on any key.
                                    if (timerExpired(1, delta)) {
                                        splashTimer++;
                                    }
                                    if (splashTimer < splashFrames.length) {
                                        splashSprite = splashFrames[splashTimer];
                                        break;
                                    }
                                    nextState = 11;
                                    break;
                                case 11:
                                    if (anyKey == 0 && !timerExpired(1, delta)) {
                                        break;
                                    }
                                    nextState = 12;
                                    break;
                                case 12:
                                    // Waits until the background load thread has finished and
                                    // cleared its slot.
                                    if (workers[0] == null) {
                                        nextState = 13;
                                    }
                                    break;
                                case 13:
                                    if (anyKey == 0 && !timerExpired(1, delta)) {
                                        splashTimer += delta;
                                        break;
                                    }
                                    logoSprite = null;
                                    nextState = 14;
                                    break;
                                case 14:
                                    // While the splash popup type is 5, re-entering state 14 shows
                                    // the next splash frame. The transition code below moves to 21
                                    // once the frames run out.
                                    if (currentPopupType == 5) {
                                        nextState = 14;
                                    }
                                    break;
                                case 21:
                                    nextState = 43;
                                    break;
                                case 30:
                                    nextState = 100;
                                    break;
                                case 31:
                                    storeSetting(0, (String) null);
                                    saveRecords();
                                    nextState = 24;
                                    break;
                                case 38:
                                    pendingUrl = launchUrl;
                                    nextState = 39;
                                    break;
                                case 43:
                                    nextState = 22;
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (nextState != 0) {
                            int target = nextState;
                            redrawMask = 30635;
                            // Leaving the options screen saves settings. Leaving a prompt resets
                            // it, so the next prompt starts with yesState 0 and noState 1.
                            switch (gameState) {
                                case 27:
                                    saveRecords();
                                    break;
                                case 33:
                                    promptText = null;
                                    yesState = 0;
                                    noState = 1;
                                    break;
                                default:
                                    break;
                            }
                            int softkeyMode = 0;
                            int selection = 0;
                            switch (target) {
                                case 1:
                                    {
                                        // pop the previous state; the high half holds its menu selection
                                        int entry;
                                        // Popping the stack restores both the state and the
                                        // selection index that pushState stored with it. It
                                        // assumes stackSize > 0.
                                        target = (entry = stateStack[--stackSize]) & 0xffff;
                                        selection = entry >>> 16;
                                        break;
                                    }
                                case 6:
                                    // With settings disabled, sound stays off and the sound
                                    // question is skipped.
                                    if (noSettings) {
                                        soundEnabled = false;
                                        target = 9;
                                        break;
                                    }
                                    yesState = 7;
                                    noState = 8;
                                    promptText = getString(570360080);
                                    setTextArea(screenWidth >> 1, 8, screenWidth - 6, screenHeight - 32, 1);
                                    target = 33;
                                    break;
                                case 14:
                                    redrawMask = 30635;
                                    // On locale 2, a separate image is loaded and shown instead of
                                    // the current splash frame.
                                    if (splashIndex < splashFrames.length) {
                                        splashSprite = splashFrames[splashIndex];
                                        splashIndex++;
                                        if (localeIndex == 2) {
                                            splashSprite = new GameEngine(loadBytes(33555004));
                                        }
                                        break;
                                    }
                                    splashFrames = null;
                                    splashIndex = 0;
                                    splashSprite = null;
                                    target = 21;
                                    break;
                                case 30:
                                    // In demo mode with a play limit, starting a game with no
                                    // plays left shows the over message. Otherwise the
                                    // remaining-plays notice (34) is shown first, and state 34
                                    // then leads back here.
                                    if (demoMode) {
                                        if (demoPlayLimit != 0 && demoPlaysLeft <= 0) {
                                            demoMessage = demoOverText;
                                            target = 36;
                                            break;
                                        }
                                        if (gameState != 34) {
                                            target = 34;
                                        }
                                    }
                                    break;
                                case 35:
                                    // Only WAP type "2" turns the buy and upsell screens into a
                                    // yes/no prompt that opens a URL (state 38). Any other type
                                    // shows the plain message.
                                    if ("2".equals(wapType)) {
                                        launchUrl = demoUrl;
                                        promptText = demoPromptText;
                                        yesState = 38;
                                        noState = returnState;
                                        target = 33;
                                    }
                                    break;
                                case 37:
                                    if ("2".equals(wapType)) {
                                        launchUrl = upsellUrl;
                                        promptText = getString(570360422);
                                        yesState = 38;
                                        target = 33;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // Entering any in-game state (100 and above) empties the menu
                            // back-stack and unlocks input.
                            if (target >= 100) {
                                stackSize = 0;
                                gameState = target;
                                int newState = target;
                                inputLocked = false;
                                showOverlay = false;
                                switch (newState) {
                                    case 101:
                                        if (skipSoftkeys) {
                                            setSoftkeys(0);
                                            break;
                                        }
                                        if (matchPhase == 7) {
                                            setSoftkeys(3);
                                            break;
                                        }
                                        // The softkeys stay hidden when returning to match state 2
                                        // with the menu key down.
                                        if (2 == matchState && isKeyPressed(2097152)) {
                                            setSoftkeys(0);
                                            break;
                                        }
                                        setSoftkeys(2);
                                        break;
                                    case 102:
                                        loading = true;
                                        skipSoftkeys = false;
                                        loadBase = 0;
                                        showOverlay = true;
                                        // Locales 1 and 5 get a wider loading box. At a screen
                                        // width of 240, the box is 233 pixels wide for these
                                        // locales and 180 for the others.
                                        if (localeIndex != 1 && localeIndex != 5) {
                                            setStatusText(getString(570360406), screenWidth >> 1, screenHeight >> 1, screenWidth - (screenWidth >> 2), screenHeight >> 5, 3);
                                        } else {
                                            setStatusText(getString(570360406), screenWidth >> 1, screenHeight >> 1, screenWidth - (screenWidth >> 5), screenHeight >> 5, 3);
                                        }
                                        beginLoad(4);
                                        setSoftkeys(0);
                                        fullRedraw = true;
                                        redrawMask = 30635;
                                        break;
                                    case 103:
                                        // The dialog area is centred at 3/8 of the screen height
                                        // and is 3/4 of the screen tall. On a 320-pixel-high
                                        // screen that is a centre of 120 and a height of 240.
                                        setTextArea(screenWidth >> 1, (screenHeight >> 2) + (screenHeight >> 3), screenWidth - 6, (screenHeight >> 1) + (screenHeight >> 2), 3);
                                        showMessage(dialogTitle, dialogText, 3, (byte) 2);
                                        showOverlay = true;
                                        if (gameType >= 3 && hintTimer > 0) {
                                            // During a challenge hint, the hint is moved to just
                                            // above the bottom eighth of the screen so it stays
                                            // clear of the dialog.
                                            hintY = screenHeight - (screenHeight >> 3) - hintSprite.getHeight();
                                        }
                                        break;
                                    case 104:
                                        setSoftkeys(matchState != 7 && matchState != 2 && matchState != 8 ? 1 : 3);
                                        setTextArea(screenWidth >> 1, (screenHeight >> 1) - 8, screenWidth - 6, screenHeight - 32, 3);
                                        showMessage(dialogTitle, dialogText, 3, (byte) 2);
                                        showOverlay = true;
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                switch (target) {
                                    case 4:
                                        showMenu(localeNames, (String) null);
                                        setTextArea(screenWidth >> 1, headerHeight, screenWidth - 6, screenHeight - headerHeight, 17);
                                        softkeyMode = 1;
                                        break;
                                    case 7:
                                    case 8:
                                        showOverlay = false;
                                        break;
                                    case 9:
                                        {
                                            redrawMask = 0;
                                            showOverlay = false;
                                            int logoHeight = logoSprite.getHeight();
                                            (splashFrames = new GameEngine[3])[0] = new GameEngine(logoSprite, 60, logoHeight);
                                            splashFrames[1] = new GameEngine(logoSprite, 79, logoHeight);
                                            splashFrames[2] = logoSprite;
                                            splashTimer = 0;
                                            // logoTravel is half of screenWidth plus the logo
                                            // width, which makes the slide in state 9 end exactly
                                            // at logoRestX.
                                            logoTravel = screenWidth + logoSprite.getWidth() >> 1;
                                            logoBounce = (screenHeight - logoHeight) / 2;
                                            logoRestX = (screenWidth - logoSprite.getWidth()) / 2;
                                            logoRestY = logoBounce;
                                            playSound(184549982, false);
                                            break;
                                        }
                                    case 10:
                                        redrawMask = 0;
                                        splashTimer = 0;
                                        logoX = logoRestX;
                                        logoY = logoRestY;
                                        startTimer(1, 250);
                                        // The first splash frame change comes after 250 ms.
                                        timerValues[1] = 250;
                                        break;
                                    case 11:
                                        redrawMask = 0;
                                        splashSprite = logoSprite;
                                        startTimer(1, 800);
                                        break;
                                    case 12:
                                        redrawMask = 0;
                                        if (localeIndex == 1) {
                                            setStatusText(getString(570360406), screenWidth >> 1, logoRestY + logoSprite.getHeight() + 5, screenWidth - (screenWidth >> 3), screenHeight >> 5, 17);
                                        } else {
                                            setStatusText(getString(570360406), screenWidth >> 1, logoRestY + logoSprite.getHeight() + 5, screenWidth - (screenWidth >> 2), screenHeight >> 5, 17);
                                        }
                                        promptTimer = 0;
                                        beginLoad(0);
                                        break;
                                    case 13:
                                        redrawMask = 0;
                                        splashTimer = 0;
                                        showOverlay = false;
                                        startTimer(1, 1000);
                                        break;
                                    case 14:
                                        redrawMask = 30635;
                                        if (splashSprite != null) {
                                            GameEngine frame = splashSprite;
                                            popupType = 4;
                                            popupScrollable = false;
                                            popupOptions = null;
                                            popupTitle = null;
                                            popupLines = null;
                                            popupText = null;
                                            popupSprite = frame;
                                            setTextArea(screenWidth >> 1, screenHeight >> 1, popupSprite.getWidth(), popupSprite.getHeight(), 3);
                                            popupDuration = 3000;
                                            showOverlay = true;
                                        }
                                        break;
                                    case 21:
                                        {
                                            stopAudio();
                                            menuItems.removeAllElements();
                                            menuItems.addElement(getString(570360349));
                                            menuItems.addElement(getString(570360360));
                                            // The continue menu, pause menu and challenge menu are
                                            // built once, after the strings have loaded. The
                                            // options item appears in the pause menu only when
                                            // settings are enabled.
                                            continueMenuItems = toStringArray(menuItems);
                                            menuItems.removeAllElements();
                                            menuItems.addElement(getString(570360426));
                                            if (!noSettings) {
                                                menuItems.addElement(getString(570360368));
                                            }
                                            menuItems.addElement(getString(570360339));
                                            menuItems.addElement(getString(570360378));
                                            pauseMenuItems = toStringArray(menuItems);
                                            menuItems.removeAllElements();
                                            String[] placeholders = {getString(0), getString(0)};
                                            (new String[1])[0] = "Scores";
                                            challengeMenuItems = new String[]{getString(570360283), getString(570360284)};
                                            break;
                                        }
                                    case 22:
                                        inGameMenu = false;
                                        setTextArea(screenWidth >> 1, headerHeight, screenWidth - 6, screenHeight - headerHeight, 17);
                                        showMenu(mainMenuItems, getString(570360378));
                                        launchUrl = null;
                                        softkeyMode = 9;
                                        stackSize = 0;
                                        break;
                                    case 24:
                                        showSettings(settingNames, settingValues, null);
                                        // Coming from the reset screen (31), the settings screen
                                        // becomes the root, with no back entry.
                                        if (gameState == 31) {
                                            stackSize = 0;
                                            softkeyMode = 1;
                                        }
                                        break;
                                    case 27:
                                        showMenu(buildOptionsMenu(!inGameMenu), (String) null);
                                        softkeyMode = 4;
                                        break;
                                    case 28:
                                        showMessage(getString(570360353), null, 3, (byte) 0);
                                        break;
                                    case 29:
                                        showMessage(new StringBuffer().append(getString(570360386)).append("\n\nv").append(midletVersion)
                                                .append("\n\nPINEWOOD GAMES\n\n").append(getString(570360407)).append("\n")
                                                .append(getString(570360419)).append("\n").append(getString(570360364)).toString(),
                                                null, 3, (byte) 0);
                                        break;
                                    case 30:
                                        headerSprite = null;
                                        if (demoMode && demoPlayLimit > 0) {
                                            // One demo play is used up each time state 30 is
                                            // entered. This happens before the game actually
                                            // starts.
                                            demoPlaysLeft--;
                                        }
                                        // Entering play keeps the menu's current selection index.
                                        selection = selectedIndex;
                                        stackSize = 0;
                                        heldKeys = 0;
                                        break;
                                    case 32:
                                        inGameMenu = true;
                                        setTextArea(screenWidth >> 1, 8, screenWidth - 6, screenHeight - 32, 1);
                                        showMenu(pauseMenuItems, getString(570360374));
                                        softkeyMode = 1;
                                        stopAudio();
                                        break;
                                    case 33:
                                        showMenu(yesNoItems, promptText);
                                        softkeyMode = 1;
                                        break;
                                    case 34:
                                        {
                                            String[] args = {String.valueOf(demoPlaysLeft), String.valueOf(0)};
                                            String text = formatText(replaceText(demoPlaysText, "|", "\n"), args);
                                            Object none = null;
                                            showMessage(text, null, 3, (byte) 0);
                                            softkeyMode = 1;
                                            break;
                                        }
                                    case 35:
                                        {
                                            String text = replaceText(demoBuyText, "|", "\n");
                                            Object none = null;
                                            showMessage(formatText(text, new String[]{demoUrl}), null, 3, (byte) 0);
                                            // Once the demo has expired, the buy screen cannot be
                                            // left with back.
                                            if (demoExpired) {
                                                stackSize = 0;
                                                softkeyMode = 1;
                                                break;
                                            }
                                            softkeyMode = 2;
                                            break;
                                        }
                                    case 36:
                                        {
                                            // The header graphic is loaded only if it is missing.
                                            // Its source bytes are released right away because
                                            // only the sprite is kept.
                                            if (headerSprite == null) {
                                                headerSprite = new GameEngine(loadBytes(33554993));
                                                releaseResource(33554993);
                                                headerHeight = headerSprite.getHeight();
                                            }
                                            String text = replaceText(demoMessage, "|", "\n");
                                            setTextArea(screenWidth >> 1, headerHeight, screenWidth - 6, screenHeight - headerHeight, 17);
                                            showMessage(text, null, 3, (byte) 0);
                                            stackSize = 0;
                                            softkeyMode = 1;
                                            break;
                                        }
                                    case 37:
                                        {
                                            String text = replaceText(getString(570360431), "|", "\n");
                                            Object none = null;
                                            showMessage(replaceText(text, "%0s", launchUrl), null, 3, (byte) 0);
                                            break;
                                        }
                                    case 38:
                                    case 39:
                                        showOverlay = false;
                                        stackSize = 0;
                                        break;
                                    case 40:
                                        showMenu(yesNoItems, getString(570360382));
                                        softkeyMode = 3;
                                        break;
                                    case 41:
                                        {
                                            // show the yes/no choices in reverse order for this prompt only
                                            String swap = yesNoItems[1];
                                            yesNoItems[1] = yesNoItems[0];
                                            yesNoItems[0] = swap;
                                            showMenu(yesNoItems, getString(570360430));
                                            String swapBack = yesNoItems[1];
                                            yesNoItems[1] = yesNoItems[0];
                                            yesNoItems[0] = swapBack;
                                            softkeyMode = 3;
                                            break;
                                        }
                                    case 42:
                                        showMenu(difficultyMenuItems, getString(570360371));
                                        softkeyMode = 3;
                                        break;
                                    case 43:
                                        headerSprite = new GameEngine(loadBytes(33554993));
                                        releaseResource(33554993);
                                        headerHeight = headerSprite.getHeight();
                                        endGame();
                                        break;
                                    case 44:
                                        if (careerMode) {
                                            showMessage(getString(570360287), null, 3, (byte) 0);
                                        } else {
                                            showMessage(getString(570360336), null, 3, (byte) 0);
                                        }
                                        softkeyMode = 3;
                                        break;
                                    case 45:
                                        showMenu(continueMenuItems, (String) null);
                                        softkeyMode = 3;
                                        break;
                                    case 46:
                                        showMenu(modeMenuItems, (String) null);
                                        softkeyMode = 3;
                                        break;
                                    case 47:
                                        showMenu(yesNoItems, getString(570360372));
                                        softkeyMode = 3;
                                        break;
                                    case 48:
                                        showMessage(demoLockedText, null, 3, (byte) 0);
                                        break;
                                    case 53:
                                        showMenu(challengeMenuItems, (String) null);
                                        softkeyMode = 3;
                                        break;
                                    default:
                                        break;
                                }
                                // A selection of -1 leaves the menu's selection unchanged.
                                if (selection != -1) {
                                    setMenuSelection(selection);
                                }
                                // Any screen with a state to return to gets bit 2 added to its
                                // softkey mode.
                                if (stackSize > 0) {
                                    softkeyMode |= 2;
                                }
                                setSoftkeys(softkeyMode);
                                menuDirty = true;
                                fullRedraw = true;
                            }
                            // menuItems is only scratch space for building lists, so it is emptied
                            // after every state change.
                            menuItems.removeAllElements();
                            gameState = target;
                        }
                        updateAnimations(delta);
                    }
                    // The exit check runs outside the midlet monitor and after the tick's state
                    // change, so state 39 takes effect on the tick in which it was entered. A
                    // pending URL is handed to the platform before the app destroys itself. If the
                    // request throws, notifyDestroyed is skipped, but mainThread is already null
                    // so the loop still stops.
                    if (gameState == 39) {
                        mainThread = null;
                        if (pendingUrl != null) {
                            MIDlet app = midlet;
                            String url = pendingUrl;
                            MIDlet target = app;
                            try {
                                target.platformRequest(url);
                                target.notifyDestroyed();
                            } catch (Exception ignored) {}
                            pendingUrl = null;
                        } else {
                            stopAudio();
                            ((MIDlet) midlet).notifyDestroyed();
                        }
                    }
                }
                // serviceRepaints blocks until the requested paint has finished. Painting
                // therefore never overlaps the next tick's state update.
                if (!paused) {
                    repaintPending = true;
                    ((Canvas) canvas).repaint();
                    ((Canvas) canvas).serviceRepaints();
                }
                long sleepMillis = 100L;
                if (frameDelayMode == 0) {
                    // With frameDelayMode 0 the sleep is the larger of -elapsed and 20 ms. Since
                    // elapsed is at least 10, that is always 20 ms. Any other mode sleeps 100 ms
                    // per tick.
                    sleepMillis = Math.max(0L - elapsed, 20L);
                }
                totalTime += elapsed;
                if (sleepMillis > 0L) {
                    long sleepTime = sleepMillis;
                    try {
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException ignored) {}
                }
            } catch (Exception e) {
                mainThread = null;
            }
        }
        runningThread = null;
    }
}
