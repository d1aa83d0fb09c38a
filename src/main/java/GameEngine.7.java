import java.io.DataInput;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine {

    private Image image;
    private static GameEngine instance;
    private static int[] buffer;
    static int frameCounter;
    private static int side;
    static int phase;
    private static int width = 640;
    private static int height = 1600;
    private static int repeatDelay = 64;
    private static int spacing = 2;
    static int speed = 1;
    private static int distance;
    private static int max = 1024;
    private static byte cycle;
    private static boolean boostActive = false;
    private static int pendingValue;
    static int level;
    private static GameEngine cachedScreen;
    private static GameEngine activeEngine;
    private static GameEngine buttonHover;
    private static Sprite cursorLayer = null;
    private static byte currentState;
    private static String label = null;
    private static Thread loopThread;
    private static int boostLevel;
    private static byte currentValue;
    private static byte bottomBlock;
    private static byte bossPhase;
    private static char[] leftLabel;
    static LevelState assets;
    private static LevelState opponentState;
    private static char[][] leftRows;
    private static int frameDelta;
    private static int activeFlashId;
    private static int activeKey;
    private static int progressFlag;
    private static short[] registers;
    private static int base;
    private static GameEngine bar;
    private static int barHeight;
    private static int barX;
    private static int seed;
    private static byte bannerMode;
    private static int counter;
    private static int shakeY;

    // Reads a script definition: [1] register defaults, [3] byte tables, [4] states.
    private static void readFrames(Object[] frame, DataInput input) throws IOException {
        // Counts are signed bytes. Zero or negative leaves the defaults null, so createFrame gives
        // the frame no local registers.
        short[] shorts;
        int i;
        if ((i = input.readByte()) > 0) {
            shorts = new short[i];
            for (i = 0; i < shorts.length; i++)
                shorts[i] = input.readShort();
        } else
            shorts = null;
        frame[1] = shorts;

        byte[][] bytes;
        if ((i = input.readByte()) > 0) {
            bytes = new byte[i][];
            for (i = 0; i < bytes.length; i++) {
                short j;
                bytes[i] = new byte[j = input.readByte()];
                for (int k = 0; k < j; k++)
                    bytes[i][k] = input.readByte();
            }
        } else
            bytes = null;
        frame[3] = bytes;

        // The state count has no null case: zero gives an empty array.
        Object[][] frames = new Object[i = input.readByte()][];
        for (i = 0; i < frames.length; i++) {
            Object[] object;
            frames[i] = object = new Object[5];
            // [0][0] is the parent state index and [0][1] the sprite frame. 0xFF reads back as -1
            // here, so users mask with 0xff and treat 255 as none.
            object[0] = new byte[2];

            byte[] array = (byte[])(byte[])object[0];
            Object[] arrays;
            array[0] = input.readByte();
            array[1] = input.readByte();

            byte b;
            // Flag bits: 0 enter node into [1], 1 update node into [2], 2 exit node into [3], 3
            // event handlers into [4].
            if (((b = input.readByte()) & 0x1) != 0) {
                object[1] = arrays = new Object[2];
                readNode(arrays, input);
            }
            if ((b & 0x2) != 0) {
                object[2] = arrays = new Object[2];
                readNode(arrays, input);
            }
            if ((b & 0x4) != 0) {
                object[3] = arrays = new Object[2];
                readNode(arrays, input);
            }
            Object[][] args;
            // Handlers are read only when bit 3 is set, and a zero count leaves object[4] null.
            // The count is a signed byte, so there are at most 127 handlers.
            if ((b & 0x8) != 0 && (b = input.readByte()) > 0) {
                object[4] = args = new Object[b][];
                for (b = 0; b < args.length; b++) {
                    args[b] = arrays = new Object[2];
                    arrays[0] = new Integer(input.readShort());
                    arrays[1] = arrays = new Object[2];
                    readNode(arrays, input);
                }
            }
            // Yields between states so other threads can run during a long load.
            Thread.yield();
        }
        frame[4] = frames;
    }

    // Reads a node: [0] instructions, [1] conditional child nodes.
    private static void readNode(Object[] node, DataInput input) throws IOException {
        int i;
        // Instructions and branches stay null when their count is zero or negative.
        if ((i = input.readByte()) > 0) {
            int[] ints = new int[i];
            for (i = 0; i < ints.length; i++)
                ints[i] = input.readInt();
            node[0] = ints;
        }
        if ((i = input.readByte()) > 0) {
            Object[][] animations = new Object[i][];
            for (i = 0; i < animations.length; i++) {
                int j;
                animations[i] = new Object[2];
                // A zero condition is stored as null, which applyRegisters treats as always taken.
                if ((j = input.readInt()) != 0)
                    animations[i][0] = new Integer(j);
                animations[i][1] = new Object[2];
                readNode((Object[])(Object[])animations[i][1], input);
            }
            node[1] = animations;
        }
    }

    /**
     * Runs a node's instructions in order, then at most one branch: the first whose condition is
     * absent or non-zero. Returns true only when a branch was taken. Child nodes use the same
     * register window.
     */
    private static boolean applyRegisters(Object[] frame, Object[] node) {
        int[] ints = (int[])(int[])node[0];
        int i;
        for (i = 0; i < (ints != null ? ints.length : 0); i++) {
            int j = ints[i];
            short k = execute(frame, j);
            int r;
            // Mode 1 instructions (bits 26-27 = 01, 0x4000000) are commands whose result is
            // dropped. All others store into the register in bits 21-25. Bit 4 of that field picks
            // the frame's locals; otherwise the shared window at base is used.
            if ((j & 0xc000000) != 67108864)
                if (((r = (j >> 21 & 0x1f)) & 0x10) == 0)
                    registers[(r & 15) + base] = k;
                else
                    ((short[])(short[])frame[2])[r & 15] = k;
        }
        Object[][] animations = (Object[][])(Object[][])node[1];
        boolean eventPending = false;
        for (i = 0; !eventPending && i < (animations != null ? animations.length : 0); i++) {
            Object[] animation = animations[i];
            if (animation[0] == null || execute(frame, ((Integer)animation[0]).intValue()) != 0) {
                applyRegisters(frame, (Object[])(Object[])animation[1]);
                eventPending = true;
            }
        }
        return eventPending;
    }

    // A running frame holds [0] its owner, [1] the script definition, [2] local registers.
    private static Object[] createFrame(Object[] parent, Object arg) {
        // Without register defaults frame[2] stays null and no state is entered. setPage, isDone
        // and runAt all need frame[2].
        Object[] array = new Object[3];
        array[0] = arg;
        array[1] = parent;
        short[] shorts = (short[])(short[])parent[1];
        if (shorts != null) {
            array[2] = new short[shorts.length];
            restoreFrame(array);
        } else
            array[2] = null;
        return array;
    }

    /**
     * Copies every default, slot 0 included, so the default in slot 0 counts as the previous
     * state. When it is 0 or more, that state's exit node runs before state 0 is entered.
     */
    static void restoreFrame(Object[] frame) {
        Object[] parent = (Object[])(Object[])frame[1];
        short[] shorts;
        if ((shorts = (short[])(short[])frame[2]) != null) {
            short[] array = (short[])(short[])parent[1];
            for (int i = 0; i < shorts.length; i++)
                shorts[i] = array[i];
        }
        setPage(frame, 0);
    }

    // Leaves the current state (running its exit node) and enters the given one.
    static final void setPage(Object[] frame, int index) {
        Object[] parent = (Object[])(Object[])frame[1];
        Object[][] frames = (Object[][])(Object[][])parent[4];
        int page;
        short[] shorts;
        // Local register 0 holds the current state index, with -1 for none. The exit node runs
        // before the index changes, so it still sees the old state.
        if ((shorts = (short[])(short[])frame[2])[0] > -1 && frames[shorts[0]][3] != null) {
            // Each state node runs in its own 16-register window below the caller's. Every
            // decrement must be matched by the increment after it.
            base -= 16;
            applyRegisters(frame, (Object[])(Object[])frames[shorts[0]][3]);
            base += 16;
        }
        shorts[0] = (short)index;
        // Index -1 only leaves the current state.
        if (index > -1) {
            // Frame 255 leaves the sprite as it is.
            if ((page = (((byte[])(byte[])frames[shorts[0]][0])[1] & 0xff)) != 255)
                ((LevelState)(LevelState)frame[0]).sprite.setFrame(page, true);
            if (frames[shorts[0]][1] != null) {
                base -= 16;
                applyRegisters(frame, (Object[])(Object[])frames[shorts[0]][1]);
                base += 16;
            }
        }
    }

    /**
     * Runs the current state's update node, then its ancestors' until one takes a branch, and
     * returns whether any did.
     */
    static boolean isDone(Object[] frame) {
        return runNode(frame, ((Object[][])((Object[])(Object[])frame[1])[4])[((short[])(short[])frame[2])[0]]);
    }

    /**
     * True when some state in the current state's parent chain has a handler for the event.
     */
    static final boolean runAt(Object[] frame, int index) {
        return runTree(frame, ((Object[][])((Object[])(Object[])frame[1])[4])[((short[])(short[])frame[2])[0]], index);
    }

    private static boolean runNode(Object[] frame, Object[] node) {
        boolean eventPending = false;
        int i;
        if (node[2] != null) {
            base -= 16;
            eventPending = applyRegisters(frame, (Object[])(Object[])node[2]);
            base += 16;
        }
        // 255 marks a state with no parent. Parent indices must not form a cycle, or the recursion
        // never ends.
        if (!eventPending && (i = ((byte[])(byte[])node[0])[0] & 0xff) != 255)
            eventPending = runNode(frame, ((Object[][])((Object[])(Object[])frame[1])[4])[i]);
        return eventPending;
    }

    // Runs the handler for the event in this state, falling back to the parent state.
    private static boolean runTree(Object[] frame, Object[] node, int event) {
        boolean eventPending = false;
        int i;
        base -= 16;
        for (i = 0; !eventPending && i < (((Object[][])(Object[][])node[4]) != null ? ((Object[][])(Object[][])node[4]).length : 0); i++) {
            Object[] object = (Object[])(Object[])((Object[][])(Object[][])node[4])[i];
            // Only the first matching handler runs. It counts as handled even if its node takes no
            // branch.
            if (((Integer)object[0]).intValue() == event) {
                applyRegisters(frame, (Object[])(Object[])object[1]);
                eventPending = true;
            }
        }
        base += 16;
        if (!eventPending && (i = ((byte[])(byte[])node[0])[0] & 0xff) != 255)
            eventPending = runTree(frame, ((Object[][])((Object[])(Object[])frame[1])[4])[i], event);
        return eventPending;
    }

    // Evaluates one packed script instruction; operands are immediates or shared/local registers.
    private static short execute(Object[] frame, int code) {
        short value = 0;
        short reg;
        short[] regs;
        int idx;

        // Top nibble 0 with bit 10 set: calls that read four consecutive registers, starting at
        // the one in bits 16-20, and return 0. The start index plus 3 must stay inside the chosen
        // register array.
        if ((code & 0xf0000400) == 1024) {
            switch (code & 0xfc0007ff) {
                case 67109891:
                    reg = (short)(code >> 16 & 0x1f);
                    regs = registers;
                    if ((reg & 0x10) == 0) {
                        idx = (reg & 0xf) + base;
                    } else {
                        regs = (short[])(short[])frame[2];
                        idx = reg & 0xf;
                    }
                    ((LevelState)frame[0]).process((byte)regs[idx], (byte)regs[idx + 1], (byte)regs[idx + 2], regs[idx + 3]);
                    break;

                case 67109904:
                    reg = (short)(code >> 16 & 0x1f);
                    regs = registers;
                    if ((reg & 0x10) == 0) {
                        idx = (reg & 0xf) + base;
                    } else {
                        regs = (short[])(short[])frame[2];
                        idx = reg & 0xf;
                    }
                    startRace(regs[idx + 3], regs[idx], regs[idx + 2], regs[idx + 1]);
                    break;

                default:
                    break;
            }
        } else {
            short operB1 = 0;
            short operB2;
            short swapVal;
            // Bits 26-27 give the operand mode. Mode 0 takes operB2 from the low 16 bits and
            // leaves operB1 at 0. Modes 1 and 2 read operB2 from the register in bits 16-20 and
            // take operB1 from the low 16 bits. Mode 3 reads both from registers, with B1 in bits
            // 11-15.
            if ((code & 0xc000000) >= 67108864) {
                if (((reg = (short)(code >> 16 & 0x1f)) & 0x10) == 0) {
                    operB2 = registers[(reg & 0xf) + base];
                } else {
                    operB2 = ((short[])(short[])frame[2])[reg & 0xf];
                }
                if ((code & 0xc000000) == 0xc000000) {
                    if (((reg = (short)(code >> 11 & 0x1f)) & 0x10) == 0) {
                        operB1 = registers[(reg & 0xf) + base];
                    } else {
                        operB1 = ((short[])(short[])frame[2])[reg & 0xf];
                    }
                } else
                    operB1 = (short)code;
            } else
                operB2 = (short)code;

            // Top nibble: 0 built-ins, 1 add, 2 subtract, 3 random, 8 not-equal, the rest
            // comparisons. Results are truncated to short, so 32767 + 1 gives -32768.
            switch (code & 0xf0000000) {
                case 0:
                    LevelState levelState = (LevelState)(LevelState)frame[0];
                    // This mask drops the register fields in bits 11-25, so the mode bits are part
                    // of each case value. 0x4000000 cases take operB2 from a register, and
                    // 0xC000000 cases take both operands from registers.
                    switch (code & 0xfc0007ff) {
                        case 2:
                            // Yields 1 when the owner is assets with side 1, or opponentState with
                            // side 0, and 0 otherwise.
                            if (levelState != assets || side != 1)
                                if (levelState != opponentState || side != 0) {
                                    break;
                                }

                            value = 1;
                            break;

                        case 5:
                            // 16 and unlisted ids give 1, 128 gives 2, and 256 gives 0.
                            switch (activeFlashId) {
                                case 16:
                                    value = 1;
                                    break;
                                case 128:
                                    value = 2;
                                    break;
                                case 256:
                                    value = 0;
                                    break;
                                default:
                                    value = 1;
                                    break;
                            }
                            break;

                        case 9:
                            if (levelState == assets && activeFlashId != 0) {
                                value = 1;
                            }
                            break;

                        case 10:
                            value = (short)activeKey;
                            break;

                        case 19:
                            value = 0;
                            break;

                        case 512:
                            value = (short)frameDelta;
                            break;

                        case 525:
                            break;

                        case 526:
                            value = (short)cycle;
                            break;

                        case 770:
                            value = (short)phase;
                            break;

                        case 771:
                            value = (short)max;
                            break;

                        case 772:
                            value = (short)distance;
                            break;

                        case 773:
                            // Percent of max: distance 512 with max 1024 gives 50. Max 0 would
                            // throw ArithmeticException.
                            value = (short)(distance * 100 / max);
                            break;

                        case 783:
                            value = (short)speed;
                            break;

                        case 784:
                            value = (short)level;
                            break;

                        case 67108864:
                            setPage(frame, operB2);
                            break;

                        case 67108865:
                            dispatchState(operB2);
                            break;

                        case 67108868:
                            levelState.handleMove(operB2);
                            break;

                        case 67108871:
                            levelState.speeds = LevelState.speedTable;
                            // -1 selects the shared LevelState.speedTable. Any other value must be
                            // a row index of the definition's byte tables, which is not checked
                            // here.
                            if (operB2 != -1) {
                                levelState.speeds = ((byte[][])(byte[][])((Object[])(Object[])frame[1])[3])[operB2];
                            }
                            break;

                        case 67108872:
                            levelState.sprite.setFrame(operB2, true);
                            break;

                        case 67108875:
                            // frameCounter 1 is what lets the pendingValue case record its
                            // operand, and the case that tests for 1 clears it.
                            frameCounter = 1;
                            startRace(operB2, 5, 0, 1);
                            break;

                        case 67108876:
                            progressFlag = operB2;
                            break;

                        case 67108877:
                            boostLevel = operB2;
                            break;

                        case 67108878:
                            boostLevel = operB2;
                            break;

                        case 67108882:
                            if (frameCounter == 1) {
                                frameCounter = 0;
                            }
                            break;

                        case 67109634:
                            phase = operB2;
                            break;

                        case 67109649:
                            height = operB2;
                            break;

                        case 67109650:
                            width = operB2;
                            break;

                        case 67109651:
                            repeatDelay = operB2;
                            break;

                        case 67109652:
                            spacing = operB2;
                            break;

                        case 67109653:
                            if (frameCounter == 1) {
                                pendingValue = operB2;
                                boostActive = true;
                            }
                            break;

                        case 134217734:
                            value = (short)levelState.findBand(operB2);
                            break;

                        case 201326607: {
                            // Both ids are register values plus the same fixed offset. B1 supplies
                            // the body and B2 the title.
                            int bodyId = operB1 + 570360289;
                            int titleId = operB2 + 570360289;
                            // Text is fetched only when currentState is 1, and each getText is
                            // paired with a releaseText after the message is shown.
                            if (currentState == 1) {
                                showMessage(getText(titleId), getText(bodyId), 3);
                                releaseText(titleId);
                                releaseText(bodyId);
                            }
                            break;
                        }

                        case 201326609: {
                            byte[][] tables;
                            // Indices past the end of the tables yield 0 instead of throwing.
                            if ((tables = (byte[][])(byte[][])((Object[])(Object[])frame[1])[3]).length > operB2
                                    && tables[operB2].length > operB1) {
                                value = (short)tables[operB2][operB1];
                            }
                            break;
                        }

                        default:
                            // Bit 9 selects per-side field access. Bits 7-8 equal to 01 redirect
                            // to the other side: assets goes to opponentState, and any other owner
                            // to assets.
                            if ((code & 0x200) != 0) {
                                if ((code & 0x180) == 128) {
                                    if (levelState == assets) {
                                        levelState = opponentState;
                                    } else
                                        levelState = assets;
                                }
                                // Reads use mode 0 and the low five bits. Writes use the same
                                // field numbers with mode 1, taking the value from a register.
                                switch (code & 0xc00001f) {
                                    case 1:
                                        value = (short)levelState.level;
                                        break;

                                    case 3:
                                        value = (short)levelState.bonus;
                                        break;

                                    case 4:
                                        value = (short)levelState.cooldown;
                                        break;

                                    case 6:
                                        value = (short)levelState.maxLevel;
                                        break;

                                    case 7:
                                        value = (short)levelState.combo;
                                        break;

                                    case 8:
                                        value = (short)levelState.bonus;
                                        break;

                                    case 10:
                                        if (levelState == assets) {
                                            value = (short)currentValue;
                                        } else
                                            value = (short)bottomBlock;
                                        break;

                                    case 11:
                                        value = (short)levelState.streak;
                                        break;

                                    case 12:
                                        value = (short)bossPhase;
                                        break;

                                    case 67108870:
                                        levelState.maxLevel = operB2;
                                        break;

                                    case 67108871:
                                        levelState.combo = operB2;
                                        // Only the sign is kept, so combo becomes -1, 0 or 1.
                                        if (operB2 < 0) {
                                            levelState.combo = -1;
                                        }
                                        if (operB2 > 0) {
                                            levelState.combo = 1;
                                        }
                                        break;

                                    case 67108872:
                                        // Scales by 1280/1024 = 1.25, so 100 gives 125. The shift
                                        // rounds down, so -1 gives -2.
                                        levelState.bonus = operB2 * 1280 >> 10;
                                        break;

                                    case 67108873:
                                        levelState.setPendingGauge(operB2);
                                        break;

                                    case 67108875:
                                        // The byte cast keeps the low 8 bits: 300 becomes 44.
                                        levelState.streak = (byte)operB2;
                                        break;

                                    case 67108876:
                                        bossPhase = (byte)operB2;
                                        break;

                                    case 67108886:
                                        levelState.mode = (byte)operB2;
                                        break;

                                    default:
                                        break;
                                }
                            }
                            break;
                    }
                    break;

                case 268435456:
                    value = (short)(operB2 + operB1);
                    break;

                case 805306368:
                    value = (short)randomRange(0, operB2);
                    break;

                default:
                    // Subtract in mode 2 swaps its operands, giving immediate minus register
                    // instead of register minus immediate.
                    if ((code & 0xfc000000) == 671088640) {
                        swapVal = operB2;
                        operB2 = operB1;
                        operB1 = swapVal;
                    }
                    switch (code & 0xf0000000) {
                        case -2147483648:
                            if (operB2 != operB1) {
                                value = 1;
                            }
                            break;

                        case 536870912:
                            value = (short)(operB2 - operB1);
                            break;

                        default:
                            // Comparison flags combine with OR. Bit 28 adds equality; bits 29-30 =
                            // 01 add less-than, and 11 adds greater-than. So top nibble 0xB tests
                            // operB2 <= operB1, 0x7 tests >=, and 0x4 and 0xC always give 0.
                            if ((code & 0x10000000) != 0 && operB2 == operB1) {
                                value = 1;
                            }
                            if ((code & 0x60000000) == 536870912 && operB2 < operB1) {
                                value |= 1;
                            }
                            if ((code & 0x60000000) == 1610612736 && operB2 > operB1) {
                                value |= 1;
                            }
                            break;
                    }
                    break;
            }
        }
        return value;
    }

    public static int decode(int packedArg, int encoded) {
        return encoded ^ (0 | 0 << (encoded >> 2) & 2 | 0 >> (encoded >> 2) & 1);
    }

    static void resetState() {
        bannerMode = 2;
        counter = 0;
        shakeY = 800;
    }

    static void reset() {
        shakeY = 0;
        counter = 0;
        bannerMode = -1;
        seed = 43776;
    }

    /**
     * Fills the bar from scoreX to scoreQ, both percentages of the bar frame's width. A scoreQ of
     * 0 draws nothing.
     */
    private static void drawBar(int scoreX, int scoreQ, int color, Graphics g) {
        if (scoreQ == 0) {
            return;
        }
        int ss = 65;
        int x = barX + scoreX * bar.getFrameWidth() / 100 + 1;
        // The flat part ends at 65%. With a 100-pixel frame and scoreQ 80, q = barX + 66.
        int q = (scoreQ >= ss ? ss : scoreQ) * bar.getFrameWidth() / 100 + barX + 1;
        int y = barHeight;
        g.setColor(color);
        // When the start is already past 65%, only the staircase is drawn.
        if (scoreX < ss) {
            g.fillRect(x, 7, q - x, y);
        }
        // The part beyond 65% is drawn as a widening staircase.
        int t = (scoreQ - ss) * bar.getFrameWidth() / scoreQ;
        // t is scaled by scoreQ, not 100. With width 100 and scoreQ 80, t = 18, giving 9 two-pixel
        // columns growing from barHeight to barHeight + 8. Below 65%, t is negative and nothing is
        // added.
        for (int i = 0; i < t; i += 2) {
            g.fillRect(q, 7, 2, y);
            ++y;
            q += 2;
        }
    }
}
