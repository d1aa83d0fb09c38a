import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏核心类：图像资源、地块表、图层加载、菜单与关卡数据
 */
public final class GameEngine {
    private Image img; // 图像
    private int cursor; // 位标志（第24位起标记已加载的变换）
    private static int originX;
    private static int originY;
    private static GameEngine activeImage;
    private static int[] params;
    static int gameState;
    private static int frameCount;
    private static int tickCount;
    private static int rangeLow = 640;
    private static int rangeHigh = 1600;
    private static GameEngine titleImage;
    private static GameEngine logoImage;
    private static GameEngine backgroundImage;
    private static GameEngine borderImage;
    private static GameEngine arrowImage;
    private static MainCanvas sprite;
    private static MainCanvas[] sprites;
    static int centerX;
    static int bottomY;
    private static int[][][] levels; // 关卡数据：[关卡][0]为头部，其余为各阶段
    private static byte totalStages;
    private static byte savedLevelCount = 0;
    private static byte stageState;
    private static byte unlockedMask;
    private static int score = 0;
    private static byte currentLevel;
    private static byte currentStage;
    private static int screenHeight;
    private static int screenWidth;
    private static String pendingText = null;
    private static long startTime;
    private static Thread mainThread;
    private static Thread loaderThread;
    private static String continueLabel;
    private static boolean canContinue;
    private static String[] trialLabels = {"Free Trial", "Test gratuit", "Gratis-Demo", "Prova gratuita",
            "Aval. Gr\u00c3\u00a1tis", "Prueba gratis"};
    private static String leftSoftLabel;
    private static String rightSoftLabel;
    private static String linkUrl;
    private static boolean linkEnabled;
    private static boolean menuOptionHidden;
    public static boolean gameActive;
    private static boolean soundEnabled; // 声音开关
    private static int scrollX;
    private static int scrollY;
    private static GameEngine[] markerImages;
    private static Font font;
    private static short[] textOffsets;
    private static Random random;
    private static boolean[] keyStates;
    private static Command backCommand;
    private static int elapsed;
    private static byte levelState;
    private static boolean loading;
    private static short[] imageGroupSizes;
    private static byte[][] palettes;
    private static short[] imageIds;
    private static GameEngine[] tileImages;
    private static byte[] paletteIndices;
    private static short[] tileImageIndex;
    /**
     * Bit 4 swaps width and height. The value plus 24 selects the cursor bit that marks this
     * transform as loaded.
     */
    static byte[] tileTransforms;
    private static byte[] tileMarkers;
    static int[] extraTileIds;
    private static short[] extraWidths;
    private static short[] extraHeights;
    private static byte[] extraMarkers;
    private static short[] rectCounts;
    static short[][] rectX;
    static short[][] rectY;
    static short[][] rectW;
    static short[][] rectH;
    private static boolean[] layerLoaded;
    private static short[] frameCounts;
    static byte[][] framePartCounts;
    static short[][][] framePartIds;
    static int[][][] framePartPositions;
    private static short[] animationCounts;
    private static short[][] animationLengths;
    static short[][][] animationFrames;
    static int[][][] animationDurations;
    private static byte[] sectionCounts;
    private static boolean[][] sectionActive;
    private static int[][][] sectionTileSets; // 每个区段所用地块的位集
    static byte[][] sectionFlags;
    public static int positionX;
    private static Vector menuItems;
    private static int[] positionHistory;
    private static int historyCount;
    private static String[] mainMenu;
    private static String[] levelMenu;
    private static String[] savedMenu;
    private static GameEngine[] loadedImages;
    private static int loadedImageCount;
    private static boolean hasSave;
    private static String linkLabel;
    private static int linkIndex;
    private static GameEngine buttonImage;
    private static GameEngine buttonImageAlt;
    private static GameEngine smallButtonImage;
    private static GameEngine smallButtonImageAlt;
    private static int buttonWidth;
    private static int loadProgress;
    private static boolean levelDone;
    private static int positionY;

    /**
     * 推进动画：anim[0]为状态数组，anim[1]为各关键帧时长
     */
    public static void advanceAnimation(int[][] anim, int delta) {
        if (isAnimationPaused(anim)) {
            return;
        }
        int[] state = anim[0];
        int direction = state[3];
        // state[0] scales the step and state[3] gives its sign. A zero product leaves the position
        // and frame values untouched.
        int step = delta * (direction * state[0]);
        if (step == 0) {
            return;
        }
        state[4] += step;
        // Each pass crosses one keyframe boundary, so a large step can advance several keyframes
        // in one call. state[6] is the next boundary in the direction of travel, and state[5] is
        // the one just left.
        while (direction > 0 && state[4] >= state[6] || direction < 0 && state[4] <= state[6]) {
            // Only the last keyframe going forward, or the first going backward, ends the pass.
            // Otherwise the loop moves to the neighbouring keyframe and pushes the boundary out by
            // that keyframe's duration.
            if (state[8] != (direction > 0 ? state[7] - 1 : 0)) {
                state[8] += direction;
                state[5] = state[6];
                state[6] += direction * anim[1][state[8]];
                continue;
            }
            // 非循环动画停在端点
            if (state[1] != 1) {
                // The position is clamped to 0 or to the total, so a finished one-shot animation
                // keeps its end position.
                state[4] = direction > 0 ? state[11] : 0;
                break;
            }
            // A looping animation wraps by the total length in state[11]. With durations 30 and 20
            // (total 50), position 45 and a step of 10, the position becomes 5 and the rewind puts
            // the boundary back at 30.
            state[4] -= direction * state[11];
            rewindAnimation(anim, direction);
        }
        updateAnimationFrame(anim);
    }

    private static void rewindAnimation(int[][] anim, int direction) {
        int[] state = anim[0];
        if (direction == 1) {
            state[8] = 0;
            state[5] = 0;
            state[6] = anim[1][0];
            return;
        }
        // Going backward starts at the last keyframe, with the upper edge at the total length and
        // the lower edge one duration below it.
        state[8] = state[7] - 1;
        state[5] = state[11];
        state[6] = state[11] - anim[1][state[7] - 1];
    }

    private static void updateAnimationFrame(int[][] anim) {
        int[] state = anim[0];
        // The offset is always measured from the lower edge of the keyframe. That edge is state[5]
        // going forward and state[6] going backward, because rewindAnimation puts state[5] at the
        // top when reversing.
        state[9] = state[3] > 0 ? state[4] - state[5] : state[4] - state[6];
        state[10] = anim[1][state[8]];
    }

    private static void loadTileTables() {
        // The tables are read once; later calls return at once.
        if (layerLoaded != null) {
            return;
        }
        try {
            DataInputStream stream = openResource(588513905);
            palettes = new byte[54][];
            for (int index = 0; index < 54; index++) {
                palettes[index] = new byte[stream.readShort()];
                stream.read(palettes[index]);
            }
            imageGroupSizes = new short[13];
            for (int index = 0; index < 13; index++) {
                imageGroupSizes[index] = stream.readShort();
            }
            imageIds = new short[715];
            paletteIndices = new byte[715];
            tileImages = new GameEngine[715];
            for (int index = 0; index < 715; index++) {
                imageIds[index] = stream.readShort();
                paletteIndices[index] = stream.readByte();
            }
            tileImageIndex = new short[1368];
            tileTransforms = new byte[1368];
            tileMarkers = new byte[1368];
            for (int index = 0; index < 1368; index++) {
                tileImageIndex[index] = stream.readShort();
                tileTransforms[index] = stream.readByte();
                tileMarkers[index] = stream.readByte();
            }
            extraTileIds = new int[14];
            extraWidths = new short[14];
            extraHeights = new short[14];
            extraMarkers = new byte[14];
            for (int index = 0; index < 14; index++) {
                extraTileIds[index] = stream.readInt();
                extraWidths[index] = stream.readShort();
                extraHeights[index] = stream.readShort();
                extraMarkers[index] = stream.readByte();
            }
            rectCounts = new short[4];
            rectX = new short[4][];
            rectY = new short[4][];
            rectW = new short[4][];
            rectH = new short[4][];
            for (short group = 0; group < 4; group++) {
                short count = stream.readShort();
                rectCounts[group] = count;
                rectX[group] = new short[count];
                rectY[group] = new short[count];
                rectW[group] = new short[count];
                rectH[group] = new short[count];
                for (int index = 0; index < count; index++) {
                    rectX[group][index] = stream.readShort();
                    rectY[group][index] = stream.readShort();
                    rectW[group][index] = stream.readShort();
                    rectH[group][index] = stream.readShort();
                }
            }
            // layerLoaded is created only after every table has been read. A failed read leaves it
            // null, so the next call reads the file again.
            layerLoaded = new boolean[12];
            frameCounts = new short[12];
            framePartCounts = new byte[12][];
            framePartIds = new short[12][][];
            framePartPositions = new int[12][][];
            animationCounts = new short[12];
            animationLengths = new short[12][];
            animationFrames = new short[12][][];
            animationDurations = new int[12][][];
            sectionCounts = new byte[12];
            sectionActive = new boolean[12][];
            sectionTileSets = new int[12][][];
            sectionFlags = new byte[12][];
            stream.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void loadLayer(int layer, int section) {
        System.gc();
        try {
            if (!layerLoaded[layer]) {
                layerLoaded[layer] = true;
                DataInputStream stream = new DataInputStream(openResource(layer + 588513906));
                short count = stream.readShort();
                frameCounts[layer] = count;
                framePartCounts[layer] = new byte[count];
                framePartIds[layer] = new short[count][];
                framePartPositions[layer] = new int[count][];
                for (int frame = 0; frame < count; frame++) {
                    byte partCount = stream.readByte();
                    framePartCounts[layer][frame] = partCount;
                    framePartIds[layer][frame] = new short[partCount];
                    framePartPositions[layer][frame] = new int[partCount];
                    for (int part = 0; part < partCount; part++) {
                        framePartIds[layer][frame][part] = stream.readShort();
                        // 坐标打包：高16位为x，低16位为y
                        framePartPositions[layer][frame][part] = stream.readShort() << 16 | 0xffff & stream.readShort();
                    }
                }
                short animCount = stream.readShort();
                animationCounts[layer] = animCount;
                animationLengths[layer] = new short[animCount];
                animationFrames[layer] = new short[animCount][];
                animationDurations[layer] = new int[animCount][];
                for (int anim = 0; anim < animCount; anim++) {
                    byte length = stream.readByte();
                    animationLengths[layer][anim] = (short) length;
                    animationFrames[layer][anim] = new short[length];
                    animationDurations[layer][anim] = new int[length];
                    for (int step = 0; step < length; step++) {
                        animationFrames[layer][anim][step] = stream.readShort();
                        // Durations are stored ten times larger than in the file, so 5 becomes 50.
                        animationDurations[layer][anim][step] = 10 * stream.readShort();
                    }
                }
                byte sections = stream.readByte();
                sectionCounts[layer] = sections;
                sectionActive[layer] = new boolean[sections];
                sectionTileSets[layer] = new int[sections][];
                sectionFlags[layer] = new byte[sections];
                for (int index = 0; index < sections; index++) {
                    // 1368 tiles need 43 32-bit words (1376 bits), which is exactly what is read
                    // for each section.
                    int[] bits = newBitSet(1368);
                    for (int word = 0; word < 43; word++) {
                        bits[word] = stream.readInt();
                    }
                    sectionTileSets[layer][index] = bits;
                    sectionFlags[layer][index] = stream.readByte();
                }
                stream.close();
            }
        } catch (Exception e) {}
        Thread.yield();
        System.gc();
        // This runs on every call, so a layer already in memory still gets the requested section
        // activated.
        activateLayer(layer, section);
    }

    private static void unloadLayer(int layer, int section) {
        if (layerLoaded[layer]) {
            boolean released;
            if (sectionActive[layer][section]) {
                sectionActive[layer][section] = false;
                for (int tile = 0; tile < 1368; tile++) {
                    GameEngine image = getOrCreateTileImage(tile, false);
                    if (image != null) {
                        // 检查其他活动区段是否仍在使用该地块
                        boolean stillUsed = false;
                        // The section being released was marked inactive just above. Only other
                        // sections, in any loaded layer, can keep a tile alive.
                        for (int other = 0; other < 12 && !stillUsed; other++) {
                            if (layerLoaded[other]) {
                                for (int index = 0; index < sectionCounts[other]; index++) {
                                    if (sectionActive[other][index] && testBit(sectionTileSets[other][index], tile)) {
                                        stillUsed = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (!stillUsed) {
                            byte transform = tileTransforms[tile];
                            // Only this tile's transform bit is cleared. The bitmap and the table
                            // slot are dropped only when no transform frame remains.
                            image.cursor &= ~(1 << transform + 24);
                            if (!image.hasLoadedFrames()) {
                                image.img = null;
                            }
                            if (!image.hasLoadedFrames()) {
                                setTileImage(tile, null);
                            }
                        }
                    }
                }
                released = true;
            } else {
                released = false;
            }
            if (released) {
                boolean anyActive = false;
                for (int index = 0; index < sectionCounts[layer]; index++) {
                    if (sectionActive[layer][index]) {
                        anyActive = true;
                        break;
                    }
                }
                // Layer tables are dropped only once no section of the layer is active.
                // frameCounts and animationCounts keep their old values.
                if (!anyActive && layerLoaded[layer]) {
                    layerLoaded[layer] = false;
                    framePartCounts[layer] = null;
                    framePartIds[layer] = null;
                    framePartPositions[layer] = null;
                    animationLengths[layer] = null;
                    animationFrames[layer] = null;
                    animationDurations[layer] = null;
                    sectionActive[layer] = null;
                    sectionTileSets[layer] = null;
                    sectionFlags[layer] = null;
                }
            }
        }
    }

    /**
     * 激活区段：第一遍收集所需图像资源，第二遍载入地块图像
     */
    private static void activateLayer(int layer, int section) {
        // The section is marked active before anything loads, so activating an active section
        // again does nothing.
        if (!sectionActive[layer][section]) {
            sectionActive[layer][section] = true;
            // Image ids index a 369-bit set here, so every imageIds entry used by a section must
            // be below 369.
            int[] needed = newBitSet(369);
            int neededCount = 0;
            int[] resourceIds = null;
            // Pass 0 collects each missing bitmap once, even when many tiles share it, and builds
            // frames at once for bitmaps already present. Pass 1 decodes the rest, and the
            // collected resources are then released.
            for (int pass = 0; pass < 2; pass++) {
                for (int tile = 0; tile < 1368; tile++) {
                    if (testBit(sectionTileSets[layer][section], tile)) {
                        short imageId = imageIds[tileImageIndex[tile]];
                        GameEngine image = getOrCreateTileImage(tile, true);
                        byte transform = tileTransforms[tile];
                        // Bit 24 + transform of cursor records which transforms of a shared image
                        // already have a frame. Tiles that share an image and a transform
                        // therefore load it once.
                        if ((image.cursor & 1 << transform + 24) == 0) {
                            if (pass == 0) {
                                if (image.img == null) {
                                    if (!testBit(needed, imageId)) {
                                        neededCount++;
                                        needed[imageId / 32] |= 1 << imageId % 32;
                                    }
                                } else {
                                    image.loadFrame(null, transform);
                                }
                            } else {
                                byte[] data = loadResource(imageResourceId(imageId));
                                if (paletteIndices[tileImageIndex[tile]] != -1) {
                                    applyPalette(data, palettes[paletteIndices[tileImageIndex[tile]]]);
                                }
                                image.loadFrame(data, transform);
                                if (paletteIndices[tileImageIndex[tile]] != -1) {
                                    applyPalette(data, palettes[paletteIndices[tileImageIndex[tile]]]);
                                }
                                Thread.yield();
                            }
                        }
                    }
                }
                if (pass == 0) {
                    resourceIds = new int[neededCount];
                    int next = 0;
                    for (int id = 0; id < 369; id++) {
                        if (testBit(needed, id)) {
                            resourceIds[next++] = imageResourceId(id);
                        }
                    }
                    // Fewer than five resources go through the batch preload. Larger sets load one
                    // by one, yielding every fifth load so other threads keep running.
                    if (neededCount < 5) {
                        preloadResources(resourceIds);
                    } else {
                        for (int index = 0; index < resourceIds.length; index++) {
                            loadResource(resourceIds[index]);
                            if (index % 5 == 0) {
                                Thread.yield();
                            }
                        }
                    }
                } else {
                    releaseResources(resourceIds);
                }
            }
        }
    }

    // 由图像序号求其所在分组，得到资源编号
    private static int imageResourceId(int index) {
        int group = 0;
        // The group is found by subtracting group sizes, but the value added is the global index,
        // not the offset within the group. With sizes 100 and 50, index 120 gives group 1 and base
        // + 65536 + 120. An index at or past the sum of all 13 sizes runs off the size table.
        for (int rest = index; rest >= imageGroupSizes[group]; rest -= imageGroupSizes[group], group++) {}
        return 570884734 + (group << 16) + index;
    }

    // 返回地块尺寸：高16位为宽，低16位为高
    static int getPackedSize(int tile) {
        int width;
        int height;
        if (tile < 1368) {
            GameEngine image = getOrCreateTileImage(tile, false);
            // Transform bit 4 swaps width and height, so a 20 by 30 image reports 30 wide and 20
            // high. The tile's image must already exist, because it is not created here.
            if ((tileTransforms[tile] & 4) == 0) {
                width = image.getWidth();
                height = image.getHeight();
            } else {
                width = image.getHeight();
                height = image.getWidth();
            }
        } else {
            // Ids from 1368 onwards use the 14 extra entries, so valid ids run up to 1381.
            int extra = tile - 1368;
            width = extraWidths[extra];
            height = extraHeights[extra];
        }
        return width << 16 | height;
    }

    private static void setTileImage(int tile, GameEngine image) {
        tileImages[tileImageIndex[tile]] = image;
    }

    static GameEngine getTileImage(int tile) {
        return getOrCreateTileImage(tile, false);
    }

    private static GameEngine getOrCreateTileImage(int tile, boolean create) {
        GameEngine image = tileImages[tileImageIndex[tile]];
        if (create && image == null) {
            image = new GameEngine();
            setTileImage(tile, image);
        }
        return image;
    }

    public static boolean drawMarker(MainCanvas canvas, int tile, int x, int y) {
        byte marker = tile < 1368 ? tileMarkers[tile] : extraMarkers[tile - 1368];
        // Only markers 1 and 2 draw; any other value returns false. True is returned even when
        // neither image of the pair exists.
        if (marker != 0 && (marker == 1 || marker == 2)) {
            Graphics graphics = MainCanvas.graphics;
            // Marker 1 uses images 0 and 1, and marker 2 uses images 2 and 3.
            int first = marker == 1 ? 0 : 2;
            if (markerImages[first] != null) {
                // This is the sum of the two half widths, so widths 10 and 6 give 8. Marker 1
                // shifts the first image left by it, and marker 2 shifts the second image right.
                int offset = (markerImages[first].getWidth() >> 1) + (markerImages[first + 1].getWidth() >> 1);
                if (marker == 1) {
                    markerImages[first].draw(graphics, x - offset, y);
                    markerImages[first + 1].draw(graphics, x, y);
                } else {
                    markerImages[first].draw(graphics, x, y);
                    markerImages[first + 1].draw(graphics, x + offset, y);
                }
            } else if (markerImages[first + 1] != null) {
                markerImages[first + 1].draw(graphics, x, y);
            }
            return true;
        }
        return false;
    }

    private static void recordPosition() {
        // Here x takes the low 16 bits and y the high ones, the reverse of frame part positions.
        // positionX must stay within 0..65535 or it spills into the y half.
        positionHistory[historyCount++] = positionX | positionY << 16;
    }

    private static void setSound(int mode) {
        // Mode 0 turns sound on and plays a sound. Any other value turns it off and stops
        // playback.
        if (mode == 0) {
            soundEnabled = true;
        } else {
            soundEnabled = false;
            stopSound();
        }
        if (soundEnabled) {
            playSound(184549980, false);
        }
    }

    private static String[] buildSoundMenu(boolean withExtra) {
        menuItems.removeAllElements();
        if (soundEnabled) {
            menuItems.addElement(getText(570360425));
        } else {
            menuItems.addElement(getText(570360359));
        }
        // The third entry is offered only when withExtra is set and no game can be continued.
        if (withExtra && !canContinue) {
            menuItems.addElement(getText(570360335));
        }
        return toStringArray(menuItems);
    }

    private static void buildMenus() {
        hasSave = checkSavedGame();
        menuItems.removeAllElements();
        if (canContinue) {
            continueLabel = getText(570360350);
            menuItems.addElement(continueLabel);
        }
        menuItems.addElement(getText(570360379));
        if (linkUrl != null && linkEnabled) {
            menuItems.addElement(getText(570360348));
            linkLabel = getText(570360348);
            // linkIndex is the entry's position in the main menu, which shifts by one when the
            // continue entry is present.
            linkIndex = menuItems.lastIndexOf(linkLabel);
        }
        // The saved-levels entry appears only while savedLevelCount is above 0.
        if (savedLevelCount > 0) {
            menuItems.addElement(getText(570360371));
        }
        menuItems.addElement(getText(570360401));
        if (!menuOptionHidden) {
            menuItems.addElement(getText(570360368));
        }
        menuItems.addElement(getText(570360339));
        menuItems.addElement(getText(570360390));
        menuItems.addElement(getText(570360097));
        mainMenu = toStringArray(menuItems);
        menuItems.removeAllElements();
        for (int level = 0; level < levels.length; level++) {
            int[] header = levels[level][0];
            // 头部：[0]名称序号，[1]解锁位（<0 表示无需解锁），[2]类型
            if (header[2] == 0 && (header[1] < 0 || (unlockedMask & 1 << header[1]) != 0)) {
                menuItems.addElement(getText(header[0] + 570360111));
            }
        }
        levelMenu = toStringArray(menuItems);
        menuItems.removeAllElements();
        // Each slot is selected in turn, so currentLevel and currentStage are left pointing at the
        // last saved slot. Stage data sits at 1 + stage because entry 0 is the header, and stage
        // entry 10 holds the name index.
        for (int slot = 0; slot < savedLevelCount; slot++) {
            selectLevel(slot, false);
            if (levels[currentLevel][0][2] == 0) {
                menuItems.addElement(getText(levels[currentLevel][1 + currentStage][10] + 570360111));
            }
        }
        savedMenu = toStringArray(menuItems);
        menuItems.removeAllElements();
    }

    public static void loadGame() {
        int[] preload = readInts(622133770);
        int[] imageResources = readInts(622133773);
        preloadResources(preload);
        // Progress steps of 33, 66 and 100 mark the three loading phases.
        loadProgress = 33;
        Thread.yield();
        // loading is true only while the image objects are being created.
        loading = true;
        loadedImages = new GameEngine[imageResources.length];
        for (int index = 0; index < imageResources.length; index++) {
            loadedImages[index] = new GameEngine(loadImageBytes(imageResources[index]));
            loadedImageCount++;
        }
        loadProgress = 66;
        Thread.yield();
        buttonImage = new GameEngine(loadImageBytes(33555045), 15);
        buttonImageAlt = new GameEngine(loadRecoloredImageBytes(33555045, 67109419), 15);
        buttonWidth = buttonImage.getWidth();
        smallButtonImage = new GameEngine(loadImageBytes(33554991), 5);
        smallButtonImageAlt = new GameEngine(loadRecoloredImageBytes(33554991, 67109419), 5);
        loading = false;
        leftSoftLabel = getText(570360079);
        rightSoftLabel = getText(570360392);
        Loader.init();
        try {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(loadResource(50332185)));
            byte levelCount = stream.readByte();
            levels = new int[levelCount][][];
            for (int level = 0; level < levelCount; level++) {
                byte stageCount = stream.readByte();
                // totalStages skips level 0, and as a byte it holds at most 127.
                if (level > 0) {
                    totalStages += stageCount;
                }
                int[][] levelData = new int[stageCount + 1][];
                levels[level] = levelData;
                int[] header = new int[3];
                levelData[0] = header;
                header[0] = stream.readUnsignedByte();
                header[1] = stream.readByte();
                header[2] = stream.readByte();
                for (int stage = 0; stage < stageCount; stage++) {
                    int len0 = stream.readUnsignedByte();
                    int len1 = stream.readUnsignedByte();
                    int len2 = stream.readUnsignedByte();
                    int len3 = stream.readUnsignedByte();
                    // Each stage holds 13 fixed values plus four variable blocks whose lengths
                    // head the record, so lengths 2, 3, 0 and 1 give 19 ints. Entries 0 to 3 keep
                    // those lengths, entry 4 is read signed and the rest unsigned.
                    int length = len0 + 13 + len1 + len2 + len3;
                    int[] stageData = new int[length];
                    levelData[stage + 1] = stageData;
                    stageData[0] = len0;
                    stageData[1] = len1;
                    stageData[2] = len2;
                    stageData[3] = len3;
                    stageData[4] = stream.readByte();
                    for (int index = 5; index < length; index++) {
                        stageData[index] = stream.readUnsignedByte();
                    }
                }
            }
            stream.close();
            releaseResource(50332185);
        } catch (IOException e) {}
        System.gc();
        postLoad();
        loadProgress = 100;
        Thread.yield();
        loadTileTables();
        centerX = screenWidth >> 1;
        bottomY = screenHeight - 5;
    }

    private static int enterLevel(byte index, boolean special) {
        levelDone = false;
        levelState = 0;
        stageState = 0;
        setMode(1);
        scrollX = 0;
        scrollY = 0;
        elapsed = 0;
        score = 0;
        byte position = 0;
        byte matched = -1;
        int type = special ? 1 : 0;
        // 找出同类型关卡中的第 index 个
        while (matched != index && position < levels.length) {
            byte current = position;
            position++;
            if (levels[current][0][2] == type) {
                matched++;
            }
        }
        setLevel((byte) (position - 1), (byte) 0);
        setStage((byte) 0, (byte) 0);
        startLevel();
        // The screen is refreshed only if startLevel left levelState at 0.
        if (levelState == 0) {
            refresh(true);
        }
        return 30;
    }

    private static void resetProgress() {
        for (int slot = 0; slot < 4; slot++) {
            // Slots 2 and 3 are kept; only slots 0 and 1 are cleared.
            if (slot != 2 && slot != 3) {
                clearSlot(slot);
            }
        }
        clearState();
        savedLevelCount = 0;
        // The menus are rebuilt so the saved-level entry disappears now that savedLevelCount is 0.
        buildMenus();
    }
}
