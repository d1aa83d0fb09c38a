/*
 * Per-player rally state: the lane (1 to 3) and the cooldown that throttles lane changes, a 0..100
 * gauge fed through a pending change, a hit streak and the sprite drawn at the lane. handleMove
 * changes the lane, and process grades a return against the ball's lane and the current stroke
 * type before starting the flight through GameEngine. updateTimer, run each step, counts down the
 * cooldown, advances the sprite, runs the script and applies the pending gauge change. reset or
 * resetForLevel must run before process, since they install the shot table, and loadTables fills
 * two static byte tables from a packed resource.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class LevelState {
	/**
	 * Speed thresholds read by findBand: the first five entries raise the band and the last four
	 * lower it; an entry of -1 ends the scan.
	 */
	public static final byte[] speedLevels = new byte[]{50, 60, 70, 80, 100, 115, 115, 115, 115};
	/**
	 * Starts as the shared speedLevels array itself, and both resets point it back there.
	 */
	public byte[] speedTable = speedLevels;
    public int lane;
    /**
     * -1 until the first lane change; handleMove stores the lane being left so render can slide
     * from it.
     */
    private int lastLane = -1;
    public int laneOffset = 0;
    public int cooldown;
    /**
     * Full cooldown set by each lane change; render divides by it, so it must not be zero while
     * cooldown is positive.
     */
    public int cooldownMax = 200;
    /**
     * lastDir and step are never reassigned in this class; process uses them to forgive a one-lane
     * distance on either side.
     */
    private int lastDir = -1;
    private int step = 1;
    int gauge;
    private int pendingGauge;
    private static byte[][] defaultShotTable;
    /**
     * Rows by grade 1..4, columns by bounce count 0..5; null until reset or resetForLevel runs, so
     * process must not be called before one of them.
     */
    private byte[][] shotTable = null;
    Sprite sprite;
    public int maxLevel = 4;
    public int depth = 0;
    public byte bonus = 0;
    public Object[] script = null;
    /** Serve role set at each serve (1 receives, 3 serves) and script field 22. */
    byte mode;
    /** Side of the table the player faces: -1 or 1. */
    int direction;

    /**
     * Counts the entries 0..4 that value reaches, starting from -1, then subtracts one for each of
     * entries 5..8 it reaches; entries are read unsigned. With speedLevels, 90 passes 50, 60, 70
     * and 80 for band 3, while 120 passes all five for 4 and then all four 115s for 0.
     */
    final byte findBand(int value) {
        byte band = -1;
        for (int idx = 0; idx < 5; idx++) {
            if (this.speedTable[idx] == -1) {
                return band;
            }
            if (value >= (this.speedTable[idx] & 0xFF)) {
                band++;
                continue;
            }
        }
        int idx = 5;
        while (idx < 9) {
            if (idx == 9) {
                return -1;
            }
            if (this.speedTable[idx] == -1) {
                return band;
            }
            if (value >= (this.speedTable[idx] & 0xFF)) {
                band--;
            }
            ++idx;
        }
        return band;
    }

    /**
     * Full reset for a new game: gauge, lane offset, bonus and the cooldown length are restored, and
     * the script is cleared.
     */
    public final void reset() {
        this.streak = 0;
        this.lane = 2;
        this.lastLane = -1;
        this.laneOffset = 0;
        this.cooldown = 0;
        this.cooldownMax = 200;
        this.maxLevel = 4;
        this.shotTable = defaultShotTable;
        this.speedTable = speedLevels;
        this.gauge = 0;
        this.pendingGauge = 0;
        this.bonus = 0;
        if (this.script != null) {
            GameEngine.restoreFrame(this.script);
        }
    }

    /**
     * Per-level reset keeps gauge, lane offset, bonus and cooldownMax, and reinitialises the script
     * instead of clearing it.
     */
    public final void resetForLevel() {
        this.streak = 0;
        this.lane = 2;
        this.lastLane = -1;
        this.cooldown = 0;
        this.shotTable = defaultShotTable;
        this.speedTable = speedLevels;
        if (this.script != null) {
            GameEngine.enterState(this.script, 1);
        }
    }

    /**
     * Cooldown is floored at 0, and while the sprite animates, script slot 5 is raised if
     * frameData[0][4] did not increase across the advance. The script runs before the pending
     * change is applied, so changes it requests now still land; the gauge is then clamped to
     * 0..100 and the pending value cleared.
     */
    public final void updateTimer(int delta) {
        this.cooldown -= delta;
        if (this.cooldown < 0) {
            this.cooldown = 0;
        }
        if (this.sprite.frame > -1 && delta > 0) {
        	int before = this.sprite.frameData[0][4];
            this.sprite.advance(delta);
            if (before >= this.sprite.frameData[0][4]) {
                this.checkSlot(5);
            }
        }
        GameEngine.runUpdate(this.script);
        this.gauge += this.pendingGauge;
        if (this.gauge < 0) {
            this.gauge = 0;
        }
        if (this.gauge > 100) {
            this.gauge = 100;
        }
        this.pendingGauge = 0;
    }

    public final void render(Graphics g) {
    	// Positions are 8.8 fixed point relative to lane 2, e.g. lane 3 gives 256.
    	int pos = (this.lane - 2) * 256;
        // interpolate between the previous and the current lane while the move cools down
        if (this.cooldown > 0) {
            // Example: moving from 3 to 2 with cooldown 100 of 200 adds (1*100<<8)/200 = 128, half
            // a lane.
            pos += ((this.lastLane - this.lane) * this.cooldown << 8) / this.cooldownMax;
        }
    	// laneOffset << 8 >> 1 adds half a lane per unit of offset, e.g. 2 gives 256; the point is
    	// projected at depth, made camera-relative and shifted to the screen centre.
    	int x = GameEngine.cameraRelative(GameEngine.project(pos + (this.laneOffset << 8 >> 1), this.depth), this.depth) + GameEngine.centerX;
        int baseY = this.depth;
        // At depth 0 the sprite is drawn 5 pixels below bottomY instead of on it.
        if (baseY == 0) {
            baseY -= 5;
        }
        this.sprite.setOrigin(x, GameEngine.bottomY - baseY);
        this.sprite.paint(g);
    }

    public final boolean checkSlot(int slot) {
        return GameEngine.handleEvent(this.script, slot);
    }

    /**
     * Keeps only the largest-magnitude change requested before the next updateTimer, so -20 then
     * +10 leaves -20; nothing is recorded while the gauge is full at 100, losses included.
     */
    public final void setPendingGauge(int value) {
        if (this.gauge != 100 && Math.abs(value) > Math.abs(this.pendingGauge)) {
            this.pendingGauge = value;
        }
    }

    /**
     * Actions 1 and 2 step the lane down or up within 1..3, only once the cooldown has run out,
     * and are reported as consumed even when refused. Action 4 snaps the lane to the ball's lane
     * clamped to 1..3 and is not reported as consumed.
     */
    protected final boolean handleMove(int action) {
        boolean consumed = false;
        switch (action) {
            case 1: {
                if (this.cooldown <= 0 && this.lane > 1) {
                    // Post-decrement stores the old lane in lastLane, which render interpolates
                    // from.
                    this.lastLane = this.lane--;
                    this.cooldown = this.cooldownMax;
                }
                consumed = true;
                break;
            }
            case 2: {
                if (this.cooldown <= 0 && this.lane < 3) {
                    this.lastLane = this.lane++;
                    this.cooldown = this.cooldownMax;
                }
                consumed = true;
                break;
            }
            case 4: {
                // Ball lanes 0 and 4 lie outside the paddle's range and are pulled in, and
                // ballLane is updated too.
                if (GameEngine.ballLane == 4) {
                    GameEngine.ballLane = 3;
                    this.lane = 3;
                } else {
                    if (GameEngine.ballLane == 0) {
                        GameEngine.ballLane = 1;
                        this.lane = 1;
                    } else {
                        this.lane = GameEngine.ballLane;
                    }
                }
                GameEngine.resetCamera();
                GameEngine.holdFrame = 0;
                GameEngine.endMove();
            }
        }
        return consumed;
    }

    protected final void process(byte grade, byte inputType, byte hitResult, int targetLane) {
        // Bounce counts above 5 are ignored, since the shot table has 6 bounce columns.
        if (GameEngine.bounceCount > 5) {
            return;
        }
        // Grade 5 zeroes the gauge, starts slow motion and a flight with strength 0, and skips all
        // grading below.
        if (grade == 5) {
            this.gauge = 0;
            GameEngine.slowMotionTimer = 125;
            GameEngine.resetState();
            GameEngine.startFlight(targetLane, 0, 1, 1);
            GameEngine.playSound(184549980, false);
            return;
        } else {
            // One lane of distance is forgiven, two cost a grade and 20 gauge and turn the input
            // into type 1, three or more drop the grade to 0. With ballLane 3 and lane 1, delta 2
            // less step 1 gives 1, the penalty case.
            int delta = GameEngine.ballLane - this.lane;
            if (delta > 0) {
                delta -= this.step;
                if (delta == 1) {
                    --grade;
                    inputType = 1;
                    hitResult = 0;
                    this.setPendingGauge(-20);
                } else if (delta > 1) {
                    grade = 0;
                }
            } else if (delta < 0) {
                delta -= this.lastDir;
                if (delta == -1) {
                    --grade;
                    inputType = 1;
                    hitResult = 0;
                    this.setPendingGauge(-20);
                } else if (delta < -1) {
                    grade = 0;
                }
            }
        }
        if (grade > 0) {
            // Matching the stroke type, or a stroke type of 1, lifts the grade by one up to 4 and
            // adds 5; a mismatch sets it to 1 under bonus, or lowers it by one otherwise, and
            // costs 10. Input type 1 is never lifted, and is lowered only under bonus.
            if (inputType == GameEngine.strokeType || GameEngine.strokeType == 1) {
                if (inputType != 1) {
                    if (grade < 4) {
                        ++grade;
                    }
                    this.setPendingGauge(5);
                }
            } else if (this.bonus > 0) {
                grade = 1;
                this.setPendingGauge(-10);
            } else if (inputType != 1) {
                --grade;
                this.setPendingGauge(-10);
            }
        }
        if (this == GameEngine.player) {
            GameEngine.updateHud(grade);
        }
        // Only grade 4 extends the streak; any other grade resets it. Because setPendingGauge
        // keeps the largest magnitude, an earlier -20 outweighs these smaller changes.
        if (grade == 4) {
            this.setPendingGauge(10);
            ++this.streak;
        } else {
            this.streak = 0;
        }
        if (grade == 2) {
            this.setPendingGauge(-5);
        }
        // A table entry of 1 marks a special hit: 10 more gauge, hitResult forced to 1 and sound
        // 0. With the default table only column 4 of grades 3 and 4 holds 1. The entry goes to
        // startFlight either way; grade 0 starts no flight.
        if (grade > 0) {
            if (this.shotTable[grade][GameEngine.bounceCount] == 1) {
                this.setPendingGauge(10);
                hitResult = 1;
                GameEngine.playSound(0, false);
            }
            GameEngine.startFlight(targetLane, this.shotTable[grade][GameEngine.bounceCount], hitResult, inputType);
        }
    }

    static {
        // Row 0 is null, which process never reads because it indexes rows only for grades above
        // 0.
        LevelState.defaultShotTable = new byte[][]{null, {6, 6, 6, 4, 4, 4}, {6, 4, 4, 3, 2, 3}, {4, 3, 2, 2, 1, 2}, {4, 2, 2, 2, 1, 2}};
    }

    /**
     * Consecutive grade-4 returns, set back to 0 by both resets and by any other grade.
     */
    byte streak;
    static byte[] dataA = null;
    static byte[] dataB = null;

    /**
     * The resource starts with a count byte followed by twice that many bytes for dataA, then a
     * second count and three times that many for dataB, e.g. a count of 4 gives 8 bytes. On
     * IOException the method returns keeping whatever was assigned, and the resource is released
     * only after both reads.
     */
    static void loadTables() {
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(GameEngine.loadResource(50332248)));
            dataA = new byte[dis.readByte() << 1];
            for (int idx = 0; idx < dataA.length; ++idx) {
                LevelState.dataA[idx] = dis.readByte();
            }
            dataB = new byte[dis.readByte() * 3];
            for (int idx = 0; idx < dataB.length; ++idx) {
                LevelState.dataB[idx] = dis.readByte();
            }
            dis.close();
            GameEngine.releaseResource(50332248);
        } catch (IOException ex) {
            return;
        }
    }

}
