import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static drawing state and the per-frame renderer. Nearly every field is shared, and render()
 * reads them under the lock on game.
 */
public final class GameEngine
{
    private Image image;

    private static int[] buffer;

    private static int[][] screenSizes = { { 640, 640 }, { 640, 640 }, { 1920, 960 }, { 1920, 960 }, { 2560, 2560 }, { 1280, 960 }, { 1920, 1920 }, { 1280, 960 }, { 1920, 1920 } };
    private static Sprite altTrack;
    private static byte currentState;
    private static String levelName;
    public static Game_SuperPP_1P game;

    /**
     * Starts true so the first call to render paints.
     */
    private static boolean canRender = true;
    private static int screenHeight;
    private static int screenWidth;
    private static boolean doubleBuffer;
    private static Image bufferImage = null;
    private static String label = null;

    private static Thread loaderThread;
    private static boolean demoEnabled;
    /**
     * Indexed through trialLabelIndex, which is copied from archiveIndex before drawing.
     */
    private static String[] trialLabels = { "Free Trial", "Test gratuit", "Gratis-Demo", "Prova gratuita", "Aval. Gr\u00c3\u00a1tis", "Prueba gratis" };
    private static int trialLabelIndex;

    private static String helpText2;
    private static boolean hasResume;
    private static boolean needsRedraw2;
    private static int menuTimer;
    private static int lastMode;
    private static Sprite boardLayout;
    private static int digitOffset;
    private static String hintText;
    private static int fontHeight;
    private static boolean flipArrows;
    private static GameEngine keyMapper;
    private static int leftIndex;
    private static int rightIndex;
    private static int keyMapSize;
    private static int levelLength;

    private static byte[] blockTypes;

    private static byte[] blockColors;

    private static byte gridWidth;
    private static byte gridHeight;
    private static int modeIndex;
    private static String[] hints;
    private static char[][] leftRows;
    private static char[][] rightRows;
    private static char[][] bottomRows;
    private static byte phase2;
    private static int dialogY;
    private static int archiveIndex;
    private static GameEngine bossSprite;
    private static int animFrame;
    private static boolean gameOver;
    private static int firstPage;
    private static int columns;
    public static int gameState;
    private static String[] logLines;
    private static int layoutX;
    private static int layoutY;
    private static int scrollIndex;
    private static int menuX;
    private static int menuY;
    private static GameEngine logoSprite;
    private static GameEngine currentSprite;
    private static GameEngine cursorSprite;
    private static GameEngine itemIcon2;
    private static GameEngine cursorIcon;
    private static GameEngine cursorSprite2;
    private static int blinkTicks;
    private static String backLabel;
    private static int backIndex;
    private static GameEngine frameCornerA;
    private static GameEngine frameEdgeB;
    private static GameEngine frameCornerC;
    private static GameEngine frameEdgeD;
    private static int borderWidth;
    private static Sprite footerBar;
    private static Sprite footerLayer;
    private static byte mode;
    private static int frameCounter2;
    private static Image gradientImage;
    private static char[][] activeRows;
    private static GameEngine activeMenu;
    private static int screenType;
    private static int itemIndex;
    private static boolean hasHeader;
    private static char[][] headerRows;
    private static int charWidth;
    private static int anchorX;
    private static int anchorY;
    private static int anchorX2;
    private static int anchorY2;
    private static int alignFlags;
    private static int blockWidth;
    private static int blockHeight;
    private static int boxType;
    private static int visibleLines;
    private static int firstLine;
    private static int headerBlockHeight;
    private static int highlightR;
    private static int green;
    private static int blue;
    private static char[][] detailRows;
    private static char[][] itemChars;
    private static int animTick;
    private static boolean needsRedraw;
    private static int cursorRow;
    private static boolean needsUpdate;

    /**
     * Draws one frame of the current gameState into the back buffer or straight onto graphics. It
     * does nothing until canRender is set.
     */
    public static void render(final Graphics graphics) {
        if (!GameEngine.canRender) {
            return;
        }
        try {
            Graphics graphics2;
            // The back buffer is used only when both the flag and the image are present. Otherwise
            // drawing goes straight to the caller's Graphics, and the copy at the end is skipped.
            if (GameEngine.doubleBuffer && GameEngine.bufferImage != null) {
                graphics2 = GameEngine.bufferImage.getGraphics();
            }
            else {
                graphics2 = graphics;
            }
            // This one-shot full repaint of the background happens before any state drawing.
            // States 9 to 13 re-arm it every frame, so each of their frames starts from a freshly
            // filled screen.
            if (GameEngine.needsRedraw2) {
                setClipToScreen(graphics2);
                fillBackground(graphics2, GameEngine.menuTimer);
                if (GameEngine.helpText2 != null && GameEngine.gameState >= 100) {
                    drawText(graphics2, GameEngine.helpText2, GameEngine.screenWidth >> 1, (GameEngine.screenHeight >> 1) - 4, 17);
                }
                GameEngine.needsRedraw2 = false;
            }
            // The whole frame is drawn while holding the lock on game, so code that changes these
            // fields under the same lock cannot interleave with a frame. A null game throws here
            // and ends up in the catch below.
            synchronized (GameEngine.game) {
                if (GameEngine.gameState >= 100) {
                    // With dialogY at 103 nothing state-specific is drawn, but the overlays below
                    // still are.
                    if (GameEngine.dialogY != 103) {
                        stateSwitch:
                        switch (GameEngine.gameState) {
                            case 32:
                            case 101:
                            case 104: {
                                // Any other phase2 value draws nothing for these states.
                                switch (GameEngine.phase2) {
                                    case 0:
                                    case 1:
                                    case 3:
                                    case 4: {
                                        switch (GameEngine.currentState) {
                                            case 0: {
                                                fillBackground(graphics2, 30635);
                                                drawText(graphics2, GameEngine.levelName, GameEngine.screenWidth >> 1, GameEngine.screenHeight >> 1, 17);
                                                break;
                                            }
                                            case 1: {
                                                switch (GameEngine.modeIndex) {
                                                    case 0: {
                                                        int slideOffset = 0;
                                                        // A slide position from 0 to 500 maps linearly onto
                                                        // 0..screenWidth. Mode 0 runs it backwards and mode
                                                        // 4 forwards. For example, screenWidth 240 and
                                                        // frameCounter2 125 give slideOffset 180 in mode 0
                                                        // and 60 in mode 4. All other modes keep 0.
                                                        int progress = GameEngine.frameCounter2;
                                                        final int lineHeight = GameEngine.fontHeight;
                                                        switch (GameEngine.mode) {
                                                            case 0: {
                                                                progress = 500 - GameEngine.frameCounter2;
                                                            }
                                                            // falls through: both modes clamp the progress to 0..500
                                                            case 4: {
                                                                if (progress < 0) {
                                                                    progress = 0;
                                                                }
                                                                if (progress > 500) {
                                                                    progress = 500;
                                                                }
                                                                slideOffset = GameEngine.screenWidth * progress / 500;
                                                                break;
                                                            }
                                                        }
                                                        final int width = GameEngine.gradientImage.getWidth();
                                                        final int height = GameEngine.gradientImage.getHeight();
                                                        // Four strips are stacked upward from the bottom
                                                        // edge, each one gradient image tall. Each strip is
                                                        // filled with 30635 left of stripX, shows the image
                                                        // at stripX, and is filled with 16084224 right of
                                                        // the image. Because stripX is clamped to
                                                        // screenWidth, the left fill never runs past the
                                                        // screen and the image is skipped once it would
                                                        // start off-screen.
                                                        for (int i = 0; i < 4; ++i) {
                                                            int stripX = i * width + slideOffset;
                                                            if (stripX > GameEngine.screenWidth) {
                                                                stripX = GameEngine.screenWidth;
                                                            }
                                                            if (stripX > 0) {
                                                                graphics2.setColor(30635);
                                                                graphics2.fillRect(0, GameEngine.screenHeight - (i + 1) * height, stripX, height);
                                                            }
                                                            if (stripX < GameEngine.screenWidth) {
                                                                graphics2.drawImage(GameEngine.gradientImage, stripX, GameEngine.screenHeight - (i + 1) * height, 20);
                                                            }
                                                            if (stripX + width < GameEngine.screenWidth) {
                                                                graphics2.setColor(16084224);
                                                                graphics2.fillRect(stripX + width, GameEngine.screenHeight - (i + 1) * height, GameEngine.screenWidth - (stripX + width), height);
                                                            }
                                                        }
                                                        // The box starts at the horizontal span of
                                                        // footerLayer's clipBounds, entry 2 minus entry 0.
                                                        final int boxLeft = GameEngine.footerLayer.clipBounds[2] - GameEngine.footerLayer.clipBounds[0];
                                                        GameEngine.activeRows = null;
                                                        int boxShift = 0;
                                                        int boxTop = 0;
                                                        // Mode 1 writes the hint strings directly. Mode 2
                                                        // picks leftRows for a top box shifted right, and
                                                        // mode 3 picks rightRows for a bottom box shifted
                                                        // left. Other modes draw no box.
                                                        switch (GameEngine.mode) {
                                                            case 1: {
                                                                drawText(graphics2, GameEngine.hints[3], boxLeft + 5, 5, 20);
                                                                final String s = GameEngine.hints[4];
                                                                // A hints[4] longer than 16 characters is split
                                                                // after its first comma. The character right after
                                                                // the comma is dropped, and the continuation line is
                                                                // indented 20 pixels further. hints[5] then moves
                                                                // down one line.
                                                                if (s.length() > 16) {
                                                                    final int splitAt = s.indexOf(",") + 1;
                                                                    drawText(graphics2, s.substring(0, splitAt), boxLeft + 5, lineHeight + 5, 20);
                                                                    drawText(graphics2, s.substring(splitAt + 1), boxLeft + 25, 5 + (lineHeight << 1), 20);
                                                                    drawText(graphics2, GameEngine.hints[5], boxLeft + 5, 5 + lineHeight * 3, 20);
                                                                }
                                                                else {
                                                                    drawText(graphics2, GameEngine.hints[4], boxLeft + 5, lineHeight + 5, 20);
                                                                    drawText(graphics2, GameEngine.hints[5], boxLeft + 5, 5 + (lineHeight << 1), 20);
                                                                }
                                                                drawText(graphics2, getString(570360365), GameEngine.screenWidth >> 1, (GameEngine.screenHeight >> 1) - 15, 17);
                                                                // 54 is the same width that footerBar is placed in
                                                                // from the right edge, so this text stays clear of
                                                                // it.
                                                                drawText(graphics2, GameEngine.hints[0], GameEngine.screenWidth - 54 - 5, GameEngine.screenHeight - 5 - lineHeight * 3, 24);
                                                                drawText(graphics2, GameEngine.hints[1], GameEngine.screenWidth - 54 - 5, GameEngine.screenHeight - 5 - (lineHeight << 1), 24);
                                                                break;
                                                            }
                                                            case 2: {
                                                                boxShift = GameEngine.borderWidth << 1;
                                                                boxTop = 0;
                                                                GameEngine.activeRows = GameEngine.leftRows;
                                                                break;
                                                            }
                                                            case 3: {
                                                                boxShift = -GameEngine.borderWidth;
                                                                boxTop = GameEngine.screenHeight;
                                                                GameEngine.activeRows = GameEngine.rightRows;
                                                                break;
                                                            }
                                                        }
                                                        if (GameEngine.activeRows != null) {
                                                            // Every row table keeps its line count in the length
                                                            // of entry 1, and drawLines is given that same
                                                            // count. Each table therefore needs at least two
                                                            // entries.
                                                            final int textHeight = GameEngine.activeRows[1].length * GameEngine.fontHeight;
                                                            // boxTop is above 0 only in mode 3, where the box is
                                                            // anchored to the bottom. For example, screenHeight
                                                            // 320, 3 lines of 15 (45), borderWidth 4 (16) and a
                                                            // corner frame height of 10 give 320 - 61 - 10 =
                                                            // 249.
                                                            if (boxTop > 0) {
                                                                boxTop = boxTop - (textHeight + (GameEngine.borderWidth << 2)) - GameEngine.frameCornerC.getFrameHeight();
                                                            }
                                                            graphics2.setColor(5131853);
                                                            final int cornerWidth = GameEngine.frameCornerC.getFrameWidth() << 1;
                                                            // Mode 2 draws the frame from boxLeft rightward with
                                                            // the corner pieces on the left, using transforms 0
                                                            // and 1. Mode 3 mirrors it with transforms 2 and 3,
                                                            // with the right edge held at screenWidth - 54.
                                                            if (boxShift > 0) {
                                                                graphics2.fillRect(boxShift + (GameEngine.borderWidth << 1) + boxLeft, boxTop + textHeight + (GameEngine.borderWidth << 1), GameEngine.screenWidth - GameEngine.borderWidth * 3, GameEngine.borderWidth);
                                                                graphics2.setColor(16777215);
                                                                graphics2.fillRect(boxShift + GameEngine.borderWidth + boxLeft, boxTop, GameEngine.screenWidth - (GameEngine.borderWidth << 1), GameEngine.borderWidth);
                                                                graphics2.fillRect(boxShift + GameEngine.borderWidth + boxLeft, boxTop + textHeight + GameEngine.borderWidth, GameEngine.screenWidth - (GameEngine.borderWidth << 1), GameEngine.borderWidth);
                                                                GameEngine.frameEdgeB.drawTransformed(graphics2, boxShift + GameEngine.borderWidth + boxLeft, boxTop + textHeight + (GameEngine.borderWidth << 1), 1);
                                                                GameEngine.frameEdgeD.drawAnchored(graphics2, cornerWidth + boxLeft + GameEngine.borderWidth, boxTop + textHeight + GameEngine.borderWidth * 3, 24, 0);
                                                                GameEngine.frameCornerA.drawTransformed(graphics2, boxShift + boxLeft, boxTop, 0);
                                                                GameEngine.frameCornerA.drawTransformed(graphics2, boxShift + boxLeft, boxTop + textHeight + GameEngine.borderWidth, 1);
                                                                GameEngine.frameCornerC.drawAnchored(graphics2, cornerWidth + boxLeft + (GameEngine.borderWidth << 1), boxTop + textHeight + (GameEngine.borderWidth << 1), 24, 0);
                                                                graphics2.fillRect(boxShift + boxLeft, boxTop + GameEngine.borderWidth, GameEngine.screenWidth - GameEngine.borderWidth, textHeight);
                                                            }
                                                            else {
                                                                graphics2.fillRect(boxShift + GameEngine.borderWidth - 54, boxTop + textHeight + (GameEngine.borderWidth << 1), GameEngine.screenWidth - (GameEngine.borderWidth << 1), GameEngine.borderWidth);
                                                                graphics2.fillRect(boxShift + GameEngine.screenWidth - (GameEngine.borderWidth << 1) - 54, boxTop + (GameEngine.borderWidth << 1), GameEngine.borderWidth << 1, textHeight);
                                                                graphics2.setColor(16777215);
                                                                graphics2.fillRect(0, boxTop, GameEngine.screenWidth - GameEngine.borderWidth * 3 - 54, GameEngine.borderWidth);
                                                                graphics2.fillRect(0, boxTop + textHeight + GameEngine.borderWidth, GameEngine.screenWidth - GameEngine.borderWidth * 3 - 54, GameEngine.borderWidth);
                                                                GameEngine.frameEdgeB.drawTransformed(graphics2, GameEngine.screenWidth - (GameEngine.borderWidth << 1) - 54, boxTop + GameEngine.borderWidth, 2);
                                                                GameEngine.frameEdgeB.drawTransformed(graphics2, GameEngine.screenWidth - (GameEngine.borderWidth << 1) - 54, boxTop + textHeight + (GameEngine.borderWidth << 1), 3);
                                                                GameEngine.frameEdgeD.drawAnchored(graphics2, GameEngine.screenWidth - cornerWidth - 54 - (GameEngine.borderWidth << 1), boxTop + textHeight + GameEngine.borderWidth * 3, 20, 2);
                                                                GameEngine.frameCornerA.drawTransformed(graphics2, GameEngine.screenWidth - GameEngine.borderWidth * 3 - 54, boxTop, 2);
                                                                GameEngine.frameCornerA.drawTransformed(graphics2, GameEngine.screenWidth - GameEngine.borderWidth * 3 - 54, boxTop + textHeight + GameEngine.borderWidth, 3);
                                                                GameEngine.frameCornerC.drawAnchored(graphics2, GameEngine.screenWidth - cornerWidth - 54 - GameEngine.borderWidth, boxTop + textHeight + (GameEngine.borderWidth << 1), 20, 2);
                                                                graphics2.fillRect(boxShift, boxTop + GameEngine.borderWidth, GameEngine.screenWidth - GameEngine.borderWidth - 54, textHeight);
                                                            }
                                                            int textCenterX;
                                                            if (boxTop > 0) {
                                                                textCenterX = GameEngine.screenWidth - 54 - (GameEngine.borderWidth << 1) >> 1;
                                                            }
                                                            else {
                                                                textCenterX = boxLeft + (GameEngine.screenWidth + (GameEngine.borderWidth << 1)) >> 1;
                                                            }
                                                            drawLines(GameEngine.activeRows, graphics2, 0, GameEngine.activeRows[1].length, textCenterX, boxTop + GameEngine.borderWidth, 17);
                                                        }
                                                        GameEngine.activeRows = null;
                                                        // The footer layers move at a quarter of the slide
                                                        // speed and in opposite directions. For example,
                                                        // slideOffset 180 shifts footerLayer 45 left and
                                                        // footerBar 45 right.
                                                        final int parallax = slideOffset >> 2;
                                                        GameEngine.footerLayer.setOrigin(-parallax, 0);
                                                        GameEngine.footerLayer.paint(graphics2);
                                                        // footerBar sits 59 pixels plus one keyMapper frame
                                                        // height above the bottom edge.
                                                        GameEngine.footerBar.setOrigin(GameEngine.screenWidth - 54 + parallax, GameEngine.screenHeight - 59 - GameEngine.keyMapper.getFrameHeight());
                                                        GameEngine.footerBar.paint(graphics2);
                                                        break;
                                                    }
                                                    case 3:
                                                    case 5: {
                                                        paintScene(graphics2);
                                                        // Only lastMode 0 and 2 go on to paint boardLayout
                                                        // over the scene. Modes 3 and 4 draw a message bar
                                                        // and, like any other value, leave the whole state
                                                        // switch without painting the board.
                                                        switch (GameEngine.lastMode) {
                                                            case 0: {
                                                                // The hint bar is shown only while phase2 is 0 or 1.
                                                                if (GameEngine.phase2 < 3) {
                                                                    graphics2.setColor(30635);
                                                                    graphics2.fillRect(0, GameEngine.digitOffset + 5, GameEngine.screenWidth, GameEngine.fontHeight);
                                                                    drawText(graphics2, GameEngine.hintText, GameEngine.screenWidth >> 1, GameEngine.digitOffset + 5, 17);
                                                                }
                                                                break;
                                                            }
                                                            case 2: {
                                                                break;
                                                            }
                                                            case 3: {
                                                                final int barY = GameEngine.screenHeight - (GameEngine.screenHeight >> 3);
                                                                graphics2.setColor(30635);
                                                                graphics2.fillRect(0, barY, GameEngine.screenWidth, GameEngine.fontHeight);
                                                                drawText(graphics2, getString(570360375), GameEngine.screenWidth >> 1, barY, 17);
                                                                break stateSwitch;
                                                            }
                                                            case 4: {
                                                                final int barY = GameEngine.screenHeight - (GameEngine.screenHeight >> 3);
                                                                graphics2.setColor(30635);
                                                                graphics2.fillRect(0, barY, GameEngine.screenWidth, GameEngine.fontHeight);
                                                                drawText(graphics2, getString(570360393), GameEngine.screenWidth >> 1, barY, 17);
                                                                break stateSwitch;
                                                            }
                                                            default: {
                                                                break stateSwitch;
                                                            }
                                                        }
                                                        GameEngine.boardLayout.paint(graphics2);
                                                        break;
                                                    }
                                                    case 4: {
                                                        fillBackground(graphics2, 30635);
                                                        drawText(graphics2, GameEngine.hints[3], GameEngine.screenWidth >> 1, 5, 17);
                                                        drawLines(GameEngine.bottomRows, graphics2, 0, GameEngine.bottomRows[1].length, GameEngine.screenWidth >> 1, 5 + GameEngine.fontHeight, 17);
                                                        break;
                                                    }
                                                    case 6: {
                                                        fillBackground(graphics2, 30635);
                                                        drawLines(GameEngine.bottomRows, graphics2, 0, GameEngine.bottomRows[1].length, GameEngine.screenWidth >> 1, GameEngine.screenHeight >> 1, 3);
                                                        break;
                                                    }
                                                    case 7: {
                                                        // The header is 2.5 boss frame heights tall, for
                                                        // example 50 for a 20-pixel frame. The boss sprite
                                                        // is centred one frame height down.
                                                        final int headerHeight = (GameEngine.bossSprite.getFrameHeight() << 1) + (GameEngine.bossSprite.getFrameHeight() >> 1);
                                                        graphics2.setColor(30635);
                                                        graphics2.fillRect(0, 0, GameEngine.screenWidth, headerHeight);
                                                        GameEngine.bossSprite.drawAt(graphics2, GameEngine.screenWidth >> 1, GameEngine.bossSprite.getFrameHeight(), 3);
                                                        drawText(graphics2, getString(570360338), GameEngine.screenWidth >> 1, GameEngine.bossSprite.getFrameHeight() - (GameEngine.fontHeight >> 1), 17);
                                                        // columns must be non-zero. The header labels assume
                                                        // three columns when levelLength > 1 and two
                                                        // otherwise.
                                                        final int columnWidth = GameEngine.screenWidth / GameEngine.columns;
                                                        final int rowHeight = GameEngine.fontHeight;
                                                        int cellColor = 2798551;
                                                        final int thickBar = rowHeight >> 1;
                                                        final int thinBar = thickBar >> 1;
                                                        final int arrowLeft = (GameEngine.screenWidth >> 1) - 5;
                                                        final int arrowRight = (GameEngine.screenWidth >> 1) + 10;
                                                        if (GameEngine.levelLength > 1) {
                                                            drawText(graphics2, getString(570360417), columnWidth >> 1, headerHeight - GameEngine.fontHeight, 17);
                                                            drawText(graphics2, getString(570360381), GameEngine.screenWidth >> 1, headerHeight - GameEngine.fontHeight, 17);
                                                            drawText(graphics2, getString(570360356), GameEngine.screenWidth - (columnWidth >> 1), headerHeight - GameEngine.fontHeight, 17);
                                                        }
                                                        else {
                                                            drawText(graphics2, getString(570360381), columnWidth >> 1, headerHeight - GameEngine.fontHeight, 17);
                                                            drawText(graphics2, getString(570360356), GameEngine.screenWidth - (columnWidth >> 1), headerHeight - GameEngine.fontHeight, 17);
                                                        }
                                                        // The up arrow is drawn only when scrolling is
                                                        // active and rows are hidden above firstPage.
                                                        if (GameEngine.gameOver && GameEngine.firstPage > 0) {
                                                            graphics2.setColor(16758840);
                                                            drawSkewedLines(graphics2, (arrowLeft + arrowRight >> 1) - 5, (arrowLeft + arrowRight >> 1) - 5, headerHeight - 10 - GameEngine.fontHeight - thickBar, (arrowLeft + arrowRight >> 1) - 10, arrowLeft + arrowRight >> 1, headerHeight - GameEngine.fontHeight - thickBar);
                                                        }
                                                        graphics2.setColor(16758840);
                                                        graphics2.fillRect(0, headerHeight, GameEngine.screenWidth, thickBar);
                                                        final int barBottom = headerHeight + thickBar;
                                                        graphics2.setColor(30635);
                                                        graphics2.fillRect(0, barBottom, GameEngine.screenWidth, thinBar);
                                                        int rowY = barBottom + thinBar;
                                                        // Rows that fit on screen; enable scrolling when not all do
                                                        if ((GameEngine.animFrame = (GameEngine.screenHeight - (rowY + thickBar + thinBar + 10)) / rowHeight) >= GameEngine.levelLength) {
                                                            GameEngine.animFrame = GameEngine.levelLength;
                                                        }
                                                        else {
                                                            GameEngine.gameOver = true;
                                                        }
                                                        for (int row = GameEngine.firstPage; row < GameEngine.firstPage + GameEngine.animFrame; ++row) {
                                                            int cellX = 0;
                                                            // Rows at or past gridWidth + gridHeight show "-"
                                                            // instead of reading blockTypes and blockColors.
                                                            // Those arrays must hold at least that many entries.
                                                            final boolean hasScore = GameEngine.gridWidth + GameEngine.gridHeight > row;
                                                            for (int column = 0; column < GameEngine.columns; ++column) {
                                                                graphics2.setColor(cellColor);
                                                                graphics2.fillRect(cellX, rowY, columnWidth + GameEngine.columns, rowHeight);
                                                                // In the three-column layout, column 0 shows the
                                                                // 1-based row number and the values shift one column
                                                                // right.
                                                                switch (column) {
                                                                    case 0: {
                                                                        if (GameEngine.levelLength > 1) {
                                                                            drawText(graphics2, (row + 1) + "", cellX + (columnWidth >> 1), rowY, 17);
                                                                            break;
                                                                        }
                                                                        drawText(graphics2, hasScore ? (GameEngine.blockTypes[row] + "") : "-", cellX + (columnWidth >> 1), rowY, 17);
                                                                        break;
                                                                    }
                                                                    case 1: {
                                                                        if (GameEngine.levelLength > 1) {
                                                                            drawText(graphics2, hasScore ? (GameEngine.blockTypes[row] + "") : "-", cellX + (columnWidth >> 1), rowY, 17);
                                                                            break;
                                                                        }
                                                                        drawText(graphics2, hasScore ? (GameEngine.blockColors[row] + "") : "-", cellX + (columnWidth >> 1), rowY, 17);
                                                                        break;
                                                                    }
                                                                    case 2: {
                                                                        drawText(graphics2, hasScore ? (GameEngine.blockColors[row] + "") : "-", cellX + (columnWidth >> 1), rowY, 17);
                                                                        break;
                                                                    }
                                                                }
                                                                // The cell colour toggles after every cell and is
                                                                // not reset per row. With an odd column count each
                                                                // row starts on the opposite colour, giving a
                                                                // checkerboard. With an even count the colours form
                                                                // vertical stripes.
                                                                if (cellColor == 2798551) {
                                                                    cellColor = 631240;
                                                                }
                                                                else {
                                                                    cellColor = 2798551;
                                                                }
                                                                cellX += columnWidth;
                                                            }
                                                            final int rowBottom = rowY + rowHeight;
                                                            graphics2.setColor(30635);
                                                            graphics2.fillRect(0, rowBottom, GameEngine.screenWidth, thinBar);
                                                            rowY = rowBottom + thinBar;
                                                        }
                                                        graphics2.setColor(16758840);
                                                        graphics2.fillRect(0, rowY, GameEngine.screenWidth, thickBar);
                                                        final int footerY = rowY + thickBar;
                                                        graphics2.setColor(30635);
                                                        graphics2.fillRect(0, footerY, GameEngine.screenWidth, GameEngine.screenHeight - footerY);
                                                        final int arrowY = footerY + thickBar;
                                                        // The down arrow is drawn only when scrolling is
                                                        // active and rows remain below the visible page.
                                                        if (GameEngine.gameOver && GameEngine.firstPage + GameEngine.animFrame < GameEngine.levelLength) {
                                                            graphics2.setColor(16758840);
                                                            drawSkewedLines(graphics2, (arrowLeft + arrowRight >> 1) - 10, arrowLeft + arrowRight >> 1, arrowY, (arrowLeft + arrowRight >> 1) - 5, (arrowLeft + arrowRight >> 1) - 5, arrowY + 10);
                                                        }
                                                        break;
                                                    }
                                                }
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                }
                                break;
                            }
                            case 103: {
                                paintScene(graphics2);
                                break;
                            }
                        }
                    }
                }
                else {
                    switch (GameEngine.gameState) {
                        case 2:
                        case 3:
                        case 5: {
                            setClipToScreen(graphics2);
                            fillBackground(graphics2, 0);
                            graphics2.setColor(16777215);
                            // States 2, 3 and 5 show only a centred "..." on black.
                            graphics2.drawString("...", GameEngine.screenWidth / 2, GameEngine.screenHeight / 2, 17);
                            break;
                        }
                        case 9:
                        case 10:
                        case 11: {
                            GameEngine.needsRedraw2 = true;
                            if (GameEngine.currentSprite != null) {
                                GameEngine.currentSprite.draw(graphics2, GameEngine.layoutX, GameEngine.layoutY);
                            }
                            break;
                        }
                        case 12: {
                            GameEngine.needsRedraw2 = true;
                            GameEngine.logoSprite.draw(graphics2, GameEngine.menuX, GameEngine.menuY);
                            break;
                        }
                        case 13: {
                            GameEngine.needsRedraw2 = true;
                            graphics2.setColor(0);
                            GameEngine.logoSprite.draw(graphics2, GameEngine.menuX, GameEngine.menuY);
                            // Stripe thickness grows with scrollIndex
                            final int stripeThickness = (GameEngine.logoSprite.getFrameHeight() * GameEngine.scrollIndex << 2) / 1000 / 10 / 3 + 1;
                            for (int stripe = 0; stripe < 10; ++stripe) {
                                final int frameWidth = GameEngine.logoSprite.getFrameWidth();
                                final int stripeY = GameEngine.layoutY + GameEngine.logoSprite.getFrameHeight() * stripe / 10;
                                for (int line = 0; line < stripeThickness; ++line) {
                                    graphics2.drawLine(GameEngine.layoutX, stripeY + line, GameEngine.layoutX + frameWidth, stripeY + line);
                                }
                            }
                            break;
                        }
                        default: {
                            fillBackground(graphics2, 30635);
                            if (GameEngine.helpText2 != null) {
                                // helpText2 goes at the top in state 30 and 20 pixels above the
                                // bottom in state 14. Other states show none here.
                                if (GameEngine.gameState != 30 && GameEngine.gameState != 104) {
                                    if (GameEngine.gameState == 14) {
                                        drawText(graphics2, GameEngine.helpText2, GameEngine.screenWidth >> 1, GameEngine.screenHeight - 20, 17);
                                    }
                                    break;
                                }
                                drawText(graphics2, GameEngine.helpText2, GameEngine.screenWidth >> 1, 0, 17);
                            }
                            break;
                        }
                    }
                }
                // cursorSprite is drawn top-centre over every state.
                if (GameEngine.cursorSprite != null) {
                    GameEngine.cursorSprite.drawAt(graphics2, GameEngine.screenWidth >> 1, 0, 17);
                }
                // While needsUpdate is false the dialog box is not drawn and the frame sleeps 85
                // ms instead. The sleep happens inside the lock on game, so any code synchronizing
                // on game waits for it as well.
                if (GameEngine.needsRedraw) {
                    if (!GameEngine.needsUpdate) {
                        long delay = 85L;
                        try {
                            Thread.sleep(delay);
                        }
                        catch (InterruptedException ex) {}
                    }
                    else {
                        // alignX receives only the horizontal anchor bits (LEFT | RIGHT | HCENTER
                        // = 0xD) for x, and only the vertical bits (TOP | BOTTOM | VCENTER = 0x32)
                        // for y.
                        final int boxX = alignX(GameEngine.anchorX, GameEngine.anchorX2, GameEngine.alignFlags & 0xD);
                        final int boxRight = boxX + GameEngine.anchorX2;
                        int boxY = alignX(GameEngine.anchorY, GameEngine.anchorY2, GameEngine.alignFlags & 0x32);
                        int boxBottom = boxY + GameEngine.anchorY2;
                        int hasMore = 0;
                        if (GameEngine.hasHeader) {
                            // With hasHeader, the bottom of the box is reserved for the scroll
                            // arrows: 28 pixels when there is no item list, 12 with one.
                            boxBottom -= ((GameEngine.itemChars == null) ? 28 : 12);
                        }
                        int headerX = GameEngine.anchorX;
                        int headerY = boxY;
                        // When detail rows follow, the header frame is stretched to enclose both
                        // blocks.
                        if (GameEngine.headerRows != null) {
                            if (GameEngine.detailRows != null) {
                                drawFrame(graphics2, boxX, headerY, GameEngine.anchorX2, GameEngine.headerBlockHeight + GameEngine.blockHeight);
                            }
                            else {
                                drawFrame(graphics2, boxX, headerY, GameEngine.anchorX2, GameEngine.headerBlockHeight);
                            }
                            // Left- or right-anchored header text is inset 8 pixels from the frame
                            // edge. Centred text has no inset.
                            switch (GameEngine.alignFlags & 0xD) {
                                case 4: {
                                    headerX += 8;
                                    break;
                                }
                                case 8: {
                                    headerX -= 8;
                                    break;
                                }
                            }
                            headerY += 8;
                            drawLines(GameEngine.headerRows, graphics2, 0, GameEngine.headerRows[1].length, headerX, headerY, (GameEngine.alignFlags & 0xD) | 0x10);
                            boxY += GameEngine.headerBlockHeight;
                        }
                        int bodyX = GameEngine.anchorX;
                        // The body is centred between boxY and boxBottom for VCENTER, or
                        // bottom-aligned for BOTTOM. For example, boxY 40, boxBottom 200 and
                        // blockHeight 60 give (40 + 200 - 60) >> 1 = 90.
                        switch (GameEngine.alignFlags & 0x32) {
                            case 2: {
                                boxY = boxY + boxBottom - GameEngine.blockHeight >> 1;
                                break;
                            }
                            case 32: {
                                boxY = boxBottom - GameEngine.blockHeight;
                                break;
                            }
                        }
                        if (GameEngine.detailRows != null) {
                            if (GameEngine.headerRows == null) {
                                drawFrame(graphics2, boxX, boxY, GameEngine.blockWidth, GameEngine.blockHeight);
                            }
                            switch (GameEngine.boxType & 0xD) {
                                case 4: {
                                    bodyX += 8;
                                    break;
                                }
                                case 8: {
                                    bodyX -= 8;
                                    break;
                                }
                            }
                            // Detail text is placed vertically by boxType: at the middle, 8 pixels
                            // from the top, or 8 pixels from the bottom.
                            switch (GameEngine.boxType & 0x32) {
                                case 2: {
                                    boxY += GameEngine.blockHeight >> 1;
                                    break;
                                }
                                case 16: {
                                    boxY += 8;
                                    break;
                                }
                                case 32: {
                                    boxY += GameEngine.blockHeight - 8;
                                    break;
                                }
                            }
                            drawLines(GameEngine.detailRows, graphics2, GameEngine.firstLine, GameEngine.visibleLines, bodyX, boxY, GameEngine.boxType);
                            // hasMore marks lines left below the visible window, which enables the
                            // down arrow.
                            if (GameEngine.firstLine < GameEngine.detailRows[1].length - GameEngine.visibleLines) {
                                hasMore = 1;
                            }
                        }
                        else if (GameEngine.itemChars != null) {
                            int length = GameEngine.itemChars.length;
                            // At most visibleLines entries are laid out. Each entry is charWidth
                            // pixels tall.
                            if (length > GameEngine.visibleLines) {
                                length = GameEngine.visibleLines;
                            }
                            final int listHeight = length * GameEngine.charWidth;
                            switch (GameEngine.boxType & 0x32) {
                                case 2: {
                                    boxY += GameEngine.blockHeight - listHeight >> 1;
                                    break;
                                }
                                case 32: {
                                    boxY += GameEngine.blockHeight - listHeight;
                                    break;
                                }
                            }
                            // Bouncing offset for the selected entry's cursor
                            final int tickOffset = GameEngine.animTick - 250;
                            final int bounce = (62500 - tickOffset * tickOffset) * 5 / 62500;
                            for (int entry = 0; entry < GameEngine.visibleLines && entry + GameEngine.firstLine < GameEngine.itemChars.length; ++entry) {
                                if (GameEngine.itemIcon2 != null) {
                                    GameEngine.itemIcon2.drawAt(graphics2, bodyX, boxY + (GameEngine.charWidth - GameEngine.itemIcon2.getFrameHeight() >> 1), (GameEngine.boxType & 0xD) | 0x10);
                                }
                                if (entry + GameEngine.firstLine == GameEngine.cursorRow && GameEngine.cursorSprite2 != null) {
                                    // This cursor swings left by half the bounce, while cursorIcon
                                    // below rises by the full bounce.
                                    GameEngine.cursorSprite2.drawAt(graphics2, boxX + 15 - (bounce >> 1), boxY + 18, 3);
                                }
                                final char[] entryChars = GameEngine.itemChars[entry + GameEngine.firstLine];
                                final int textY = boxY + (GameEngine.charWidth - GameEngine.fontHeight >> 1);
                                final int textAnchor = (GameEngine.boxType & 0xD) | 0x10;
                                drawGlyphs(graphics2, entryChars, 0, entryChars.length, bodyX, textY, graphics2.getClipX(), graphics2.getClipY(), graphics2.getClipWidth(), graphics2.getClipHeight(), textAnchor);
                                // cursorIcon is loaded on first use and then kept. State 5 never
                                // shows it.
                                if (GameEngine.gameState != 5) {
                                    if (GameEngine.cursorIcon == null) {
                                        GameEngine.cursorIcon = new GameEngine(loadResource2(33554714));
                                    }
                                    if (entry + GameEngine.firstLine == GameEngine.cursorRow) {
                                        GameEngine.cursorIcon.drawAt(graphics2, boxX + 15, boxY + 18 - bounce, 33);
                                    }
                                }
                                if (GameEngine.firstLine < GameEngine.itemChars.length - GameEngine.visibleLines) {
                                    hasMore = 1;
                                }
                                boxY += GameEngine.charWidth;
                            }
                        }
                        else {
                            switch (GameEngine.screenType) {
                                case 3: {
                                    graphics2.setColor(15906560);
                                    graphics2.drawRect(boxX, boxY + 1, GameEngine.blockWidth - 1, GameEngine.blockHeight - 2);
                                    // Progress bar: itemIndex is a percentage of the inner width.
                                    // For example, blockWidth 104 gives an inner width of 100, so
                                    // itemIndex 37 fills 37 pixels. needsUpdate is set so the box
                                    // keeps being drawn on later frames.
                                    graphics2.fillRect(boxX + 2, boxY + 3, (GameEngine.blockWidth - 4) * GameEngine.itemIndex / 100, GameEngine.blockHeight - 5);
                                    GameEngine.needsUpdate = true;
                                    break;
                                }
                                case 4: {
                                    GameEngine.activeMenu.drawAt(graphics2, GameEngine.anchorX, GameEngine.anchorY, GameEngine.alignFlags);
                                    // Outlined label: the text is drawn at all nine offsets of a
                                    // 3x3 block in colour 0, then once more at the centre offset
                                    // (+1, +1) in 16777215. archiveIndex must be 0..5, because
                                    // trialLabels holds six entries.
                                    if (GameEngine.demoEnabled) {
                                        GameEngine.trialLabelIndex = GameEngine.archiveIndex;
                                        graphics2.setColor(16777215);
                                        graphics2.setColor(0);
                                        graphics2.drawString(GameEngine.trialLabels[GameEngine.trialLabelIndex], GameEngine.screenWidth / 2, GameEngine.screenHeight / 3 - GameEngine.fontHeight, 17);
                                        graphics2.drawString(GameEngine.trialLabels[GameEngine.trialLabelIndex], GameEngine.screenWidth / 2 + 1, GameEngine.screenHeight / 3 - GameEngine.fontHeight, 17);
                                        graphics2.drawString(GameEngine.trialLabels[GameEngine.trialLabelIndex], GameEngine.screenWidth / 2 + 2, GameEngine.screenHeight / 3 - GameEngine.fontHeight, 17);
                                        graphics2.drawString(GameEngine.trialLabels[GameEngine.trialLabelIndex], GameEngine.screenWidth / 2, GameEngine.screenHeight / 3 - GameEngine.fontHeight + 1, 17);
                                        graphics2.drawString(GameEngine.trialLabels[GameEngine.trialLabelIndex], GameEngine.screenWidth / 2 + 1, GameEngine.screenHeight / 3 - GameEngine.fontHeight + 1, 17);
                                        graphics2.drawString(GameEngine.trialLabels[GameEngine.trialLabelIndex], GameEngine.screenWidth / 2 + 2, GameEngine.screenHeight / 3 - GameEngine.fontHeight + 1, 17);
                                        graphics2.drawString(GameEngine.trialLabels[GameEngine.trialLabelIndex], GameEngine.screenWidth / 2, GameEngine.screenHeight / 3 - GameEngine.fontHeight + 2, 17);
                                        graphics2.drawString(GameEngine.trialLabels[GameEngine.trialLabelIndex], GameEngine.screenWidth / 2 + 1, GameEngine.screenHeight / 3 - GameEngine.fontHeight + 2, 17);
                                        graphics2.drawString(GameEngine.trialLabels[GameEngine.trialLabelIndex], GameEngine.screenWidth / 2 + 2, GameEngine.screenHeight / 3 - GameEngine.fontHeight + 2, 17);
                                        graphics2.setColor(16777215);
                                        graphics2.drawString(GameEngine.trialLabels[GameEngine.trialLabelIndex], GameEngine.screenWidth / 2 + 1, GameEngine.screenHeight / 3 - GameEngine.fontHeight + 1, 17);
                                    }
                                    break;
                                }
                            }
                        }
                        if (GameEngine.hasHeader) {
                            graphics2.setColor(16764485);
                            graphics2.setColor(GameEngine.highlightR, GameEngine.green, GameEngine.blue);
                            // The up arrow shows in screenType 1 or once the list is scrolled. The
                            // down arrow shows in screenType 1 or when hasMore is set. Both are
                            // centred on the box and drawn in the highlightR, green, blue colour.
                            if (GameEngine.screenType == 1 || GameEngine.firstLine > 0) {
                                drawSkewedLines(graphics2, (boxX + boxRight >> 1) - 5, (boxX + boxRight >> 1) - 5, boxBottom + 1, (boxX + boxRight >> 1) - 10, boxX + boxRight >> 1, boxBottom + 10);
                            }
                            if (GameEngine.screenType == 1 || hasMore != 0) {
                                drawSkewedLines(graphics2, boxX + boxRight >> 1, (boxX + boxRight >> 1) + 10, boxBottom + 1, (boxX + boxRight >> 1) + 5, (boxX + boxRight >> 1) + 5, boxBottom + 10);
                            }
                        }
                    }
                }
                // Blink cycle for the back entry. On ticks 1..9 the entry is blanked, and on ticks
                // 10..30 it shows backLabel. Tick 30 resets to 0, so the label is hidden 9 frames
                // out of every 30. setItems runs only when the stored entry actually changes.
                if (GameEngine.hasResume && GameEngine.gameState == 22) {
                    if (++GameEngine.blinkTicks > 0 && GameEngine.blinkTicks < 10) {
                        if (GameEngine.logLines[GameEngine.backIndex] != "") {
                            GameEngine.logLines[GameEngine.backIndex] = "";
                            setItems(GameEngine.logLines);
                        }
                    }
                    else if (GameEngine.logLines[GameEngine.backIndex] != GameEngine.backLabel) {
                        GameEngine.logLines[GameEngine.backIndex] = GameEngine.backLabel;
                        setItems(GameEngine.logLines);
                    }
                    if (GameEngine.blinkTicks == 30) {
                        GameEngine.blinkTicks = 0;
                    }
                }
                // The side-key hints are drawn only when keyMapSize > 0. Each index steps the
                // source by halfWidth, -1 hides that side, and flipArrows swaps the left and right
                // indices.
                if (GameEngine.keyMapSize > 0) {
                    setClipToScreen(graphics2);
                    final int halfWidth = GameEngine.keyMapper.getFrameWidth() / 2;
                    int arrowIndex = GameEngine.flipArrows ? GameEngine.rightIndex : GameEngine.leftIndex;
                    if (arrowIndex != -1) {
                        GameEngine.keyMapper.drawRegion(graphics2, halfWidth * arrowIndex, halfWidth, GameEngine.keyMapSize, 1, GameEngine.screenHeight - GameEngine.keyMapSize - 1);
                    }
                    arrowIndex = (GameEngine.flipArrows ? GameEngine.leftIndex : GameEngine.rightIndex);
                    if (arrowIndex != -1) {
                        GameEngine.keyMapper.drawRegion(graphics2, halfWidth * arrowIndex, halfWidth, GameEngine.keyMapSize, GameEngine.screenWidth - halfWidth - 1, GameEngine.screenHeight - GameEngine.keyMapSize - 1);
                    }
                }
            }
            // The back buffer is copied once all drawing is done, outside the lock.
            if (GameEngine.doubleBuffer && GameEngine.bufferImage != null) {
                graphics.drawImage(GameEngine.bufferImage, 0, 0, 0);
            }
            // canRender is cleared only after a complete frame, so each request paints exactly
            // once. If an exception is thrown before this point, the flag stays true and the next
            // call tries again.
            GameEngine.canRender = false;
        }
        catch (Exception ex2) {
            // A failed frame drops the loaderThread reference. The partly drawn buffer is not
            // copied to the screen.
            GameEngine.loaderThread = null;
        }
    }
}
