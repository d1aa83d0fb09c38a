// Writes the game's binary data files into src/main/resources/r, one file a resource id.
// Run from the project root: java tools/MakeData.java
// Each file is made by one method below, named after what it holds, in the format its parser in
// GameEngine or LevelState reads (big-endian DataInputStream). Images are blank placeholders,
// except the font sheet and the score digits, which are drawn from the JDK's font.
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

public class MakeData {
    static final Path OUT = Paths.get("src/main/resources/r");

    public static void main(String[] args) throws Exception {
        Files.createDirectories(OUT);
        index();
        font();
        levels();
        levelStateTables();
        tileTables();
        // One file per layer, 0x23140272 to 0x2314027D.
        for (int layer = 0; layer < 12; layer++) layer(layer);
        lists();
        scripts();
        images();
        sounds();
        write(0x0400022B, new byte[0]); // palette patch for the buttons: empty, so they keep their colours
    }

    interface Body { void to(DataOutputStream out) throws IOException; }

    static void write(int id, Body body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        body.to(out);
        write(id, bytes.toByteArray());
    }

    static void write(int id, byte[] data) throws IOException {
        // The file name is the id as eight upper-case hex digits, so 0x03000219 becomes 03000219.
        Files.write(OUT.resolve(String.format("%08X", id)), data);
    }

    /** 0x20150208: no resource offsets, then the locales with the byte offset of their texts in the string table 0x25150209. */
    static void index() throws IOException {
        // The string table is read back from the output folder and is not written by this tool, so
        // it must exist before the run.
        byte[] table = Files.readAllBytes(OUT.resolve("25150209"));
        String text = new String(table, StandardCharsets.UTF_8);
        String[][] locales = {{"en", "English"}, {"fr", "Fran\u00e7ais"}, {"de", "Deutsch"}};
        write(0x20150208, out -> {
            out.writeInt(0);
            out.writeByte(locales.length);
            for (String[] locale : locales) {
                int header = text.indexOf("[" + locale[0] + "]\n");
                out.writeUTF(locale[0]);
                out.writeUTF(locale[1]);
                // The offset counts the UTF-8 bytes before the header, not chars, so a ç earlier
                // in the table adds one. If a locale's header is missing, indexOf gives -1 and
                // substring throws, so the string table must carry all three sections.
                out.writeInt(text.substring(0, header).getBytes(StandardCharsets.UTF_8).length);
            }
        });
    }

    static final String GLYPHS;
    static {
        StringBuilder chars = new StringBuilder();
        for (char c = 33; c < 127; c++) chars.append(c);
        for (char c : "\u00c0\u00c4\u00d6\u00dc\u00df\u00e0\u00e2\u00e4\u00e7\u00e8\u00e9\u00ea\u00eb\u00ee\u00ef\u00f4\u00f6\u00f9\u00fb\u00fc".toCharArray()) chars.append(c);
        GLYPHS = chars.toString();
    }
    static final Font FACE = new Font(Font.SANS_SERIF, Font.BOLD, 11);
    static final int CELL_W = 12, CELL_H = 14, COLUMNS = 16;

    /** 0x02000124 sheet of white glyphs with a dark edge in 12 by 14 cells, and 0x03000123 their metrics (loadFont). */
    static void font() throws IOException {
        // This rounds up: 114 glyphs (94 ASCII plus 20 accented letters) over 16 columns give 8
        // rows, a 192 by 112 sheet.
        int rows = (GLYPHS.length() + COLUMNS - 1) / COLUMNS;
        BufferedImage sheet = new BufferedImage(COLUMNS * CELL_W, rows * CELL_H, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = sheet.createGraphics();
        g.setFont(FACE);
        FontMetrics metrics = g.getFontMetrics();
        int[] advance = new int[GLYPHS.length()];
        for (int i = 0; i < GLYPHS.length(); i++) {
            char c = GLYPHS.charAt(i);
            // The +1 leaves a pixel on the cell's left for the dark edge at x - 1. Glyph 17, for
            // example, sits in column 1, row 1, drawn at x 13 in a cell starting at 12.
            int x = i % COLUMNS * CELL_W + 1, y = i / COLUMNS * CELL_H + metrics.getAscent();
            // the dark edge keeps the glyph readable on the white text boxes as on the coloured screens
            g.setClip(x - 1, i / COLUMNS * CELL_H, CELL_W, CELL_H);
            g.setColor(Color.BLACK);
            // The nine offsets smear the black copy one pixel each way. The clip keeps it out of
            // the neighbouring cells.
            for (int dx = -1; dx <= 1; dx++) for (int dy = -1; dy <= 1; dy++) g.drawString(String.valueOf(c), x + dx, y + dy);
            g.setColor(Color.WHITE);
            g.drawString(String.valueOf(c), x, y);
            // The two extra pixels cover the one-pixel edge on each side.
            advance[i] = metrics.charWidth(c) + 2;
        }
        g.dispose();
        write(0x02000124, png(sheet));
        write(0x03000123, out -> {
            for (int i = 0; i < 5; i++) out.writeByte(0);
            out.writeByte(CELL_H);       // line height
            out.writeByte(0);            // spacing after each glyph
            out.writeByte(0);
            out.writeShort(GLYPHS.length());
            out.writeShort(1);           // one blank: the space
            // The accented letters take two bytes each in modified UTF-8, so this string is 134
            // bytes after its length prefix.
            out.writeUTF(GLYPHS);
            for (int i = 0; i < GLYPHS.length(); i++) {
                // These must match the cell origins used when drawing. The +1 draw offset stays
                // inside the cell.
                out.writeShort(i % COLUMNS * CELL_W);
                out.writeShort(i / COLUMNS * CELL_H);
                out.writeByte(CELL_W);
                out.writeByte(CELL_H);
                out.writeByte(0);
                out.writeByte(0);
                out.writeByte(advance[i]);
                out.writeByte(0);
            }
            out.writeUTF(" ");
            out.writeByte(0);
            out.writeByte(4);            // width of a space
        });
    }

    /** The player's texts for every stage: name and two remarks (string 0x21FF012F + n). */
    static final int[] PLAYER_TEXTS = {10, 11, 12};

    /**
     * One stage: no stage music (-1: the game starts at once), theme, dataA pair, [7], games a
     * match, points a game, the stage's name, [11], [12], then two blocks of text indices: the
     * player's, then the opponent's (name and two remarks).
     */
    static int[] stage(int theme, int games, int points, int name, int opponent) {
        return new int[] {-1, theme, 0, 1, games, points, name, 0, 0,
            PLAYER_TEXTS[0], PLAYER_TEXTS[1], PLAYER_TEXTS[2], opponent, 13 + theme, 14 + theme};
    }

    /**
     * 0x03000219, the levels: header (name, unlock bit or -1, type 0 tour / 1 special) and stages.
     * Level 0, the tutorial, is the first special level and counts in no tour; the demo plays only
     * the tour named 8.
     */
    static void levels() throws IOException {
        Object[][] levels = {
            {new int[] {0, -1, 1}, stage(1, 1, 5, 0, 1)},
            {new int[] {8, -1, 0}, stage(0, 1, 11, 1, 1), stage(0, 1, 11, 2, 2), stage(0, 3, 11, 3, 3)},
            {new int[] {9, 1, 0}, stage(0, 3, 11, 4, 4), stage(0, 3, 11, 5, 5)},
            {new int[] {6, -1, 1}, stage(1, 1, 7, 7, 5)},
        };
        write(0x03000219, out -> {
            out.writeByte(levels.length);
            for (Object[] level : levels) {
                int[] header = (int[]) level[0];
                // The stage count is the array length minus the header slot. Every value goes out
                // as one byte, so -1 is stored as 0xFF.
                out.writeByte(level.length - 1);
                for (int value : header) out.writeByte(value);
                for (int s = 1; s < level.length; s++) {
                    // These lengths match the three player and three opponent text indices that
                    // stage() appends. Change one and the other must follow.
                    out.write(new byte[] {3, 3, 0, 0}); // the lengths of the four text blocks
                    for (int value : (int[]) level[s]) out.writeByte(value);
                }
            }
        });
    }

    /** 0x03000258, LevelState.dataA pairs and dataB triples, one a theme (0 the tour, 1 the challenges). */
    static void levelStateTables() throws IOException {
        write(0x03000258, out -> {
            out.writeByte(2);
            out.write(new byte[] {1, 1, 1, 1});
            out.writeByte(2);
            out.write(new byte[] {0, 0, 0, 1, 0, 0});
        });
    }

    /** Solid fill parts 1368..1381: colour (-1 draws nothing), width, height. */
    static final int[][] FILLS = {
        {0xD02020, 10, 28}, // 1368 the player
        {0x2050E0, 10, 28}, // 1369 the opponent
        {0xFFFFFF, 4, 4},   // 1370 the ball's trail
        {0xFFE000, 12, 12}, // 1371 the special shot's mark
        {-1, 1, 1, 1},      // 1372 where the player's score digits go (marker 1)
        {-1, 1, 1, 2},      // 1373 where the opponent's go (marker 2)
        {0xFFFFFF, 80, 2},  // 1374 the net
    };

    /** 0x23140271: no palettes or tile images, the fill parts, no part replacements (loadTileTables). */
    static void tileTables() throws IOException {
        write(0x23140271, out -> {
            for (int i = 0; i < 54; i++) out.writeShort(0);
            out.writeShort(369);
            for (int i = 1; i < 13; i++) out.writeShort(0);
            for (int i = 0; i < 715; i++) { out.writeShort(0); out.writeByte(-1); }
            // 1368 entries come before the fills, which is why the fill parts are numbered from
            // 1368.
            for (int i = 0; i < 1368; i++) { out.writeShort(0); out.writeByte(0); out.writeByte(0); }
            for (int i = 0; i < 14; i++) {
                // Slots past the listed fills get colour -1, so all 14 parts 1368..1381 exist and
                // the extra ones draw nothing.
                int[] fill = i < FILLS.length ? FILLS[i] : new int[] {-1, 1, 1};
                out.writeInt(fill[0]);
                out.writeShort(fill[1]);
                out.writeShort(fill[2]);
                out.writeByte(fill.length > 3 ? fill[3] : 0);
            }
            for (int i = 0; i < 4; i++) out.writeShort(0);
        });
    }

    /** Frames of every layer, each standing on the origin: 0 empty, the player, the opponent, a trail dot, the special's mark, the score, the net. */
    static final int[][][] FRAMES = {
        {},
        {{1368, -5, -28}},
        {{1369, -5, -28}},
        {{1370, -2, -2}},
        {{1371, -6, -12}},
        {{1372, -4, 0}, {1373, 4, 0}},
        {{1374, -40, -1}},
    };
    /**
     * The frame each animation of a layer shows, by layer: 0 the player, 1 the ball's trail (4
     * and 5) and track marks, 2 the opponent, 3 the score banner (1), 4 the net, 5 the special's
     * mark. An animation not listed shows nothing.
     */
    static int frameOf(int layer, int animation) {
        // The result indexes FRAMES, where 0 is the empty frame, so layers 6 to 11 show nothing.
        switch (layer) {
            case 0: return 1;
            case 1: return animation == 4 || animation == 5 ? 3 : 0;
            case 2: return 2;
            case 3: return animation == 1 ? 5 : 0;
            case 4: return 6;
            case 5: return 4;
            default: return 0;
        }
    }

    /** 0x23140272 + L: the frames, 32 animations of one key frame, 4 sections without tiles (loadLayer). */
    static void layer(int layer) throws IOException {
        write(0x23140272 + layer, out -> {
            out.writeShort(FRAMES.length);
            for (int[][] frame : FRAMES) {
                out.writeByte(frame.length);
                for (int[] part : frame) {
                    // Each part is an id and an x, y offset. Most put the part's bottom centre on
                    // the origin: the 10 by 28 player at (-5, -28) spans -5..5 and ends at 0. The
                    // trail dot and the net are centred.
                    out.writeShort(part[0]);
                    out.writeShort(part[1]);
                    out.writeShort(part[2]);
                }
            }
            out.writeShort(32);
            for (int a = 0; a < 32; a++) {
                out.writeByte(1);
                out.writeShort(frameOf(layer, a));
                out.writeShort(10);
            }
            out.writeByte(4);
            for (int s = 0; s < 4; s++) {
                for (int w = 0; w < 43; w++) out.writeInt(0);
                out.writeByte(-1);
            }
        });
    }

    // The players' scripts, in the format parseScript reads; an instruction word is built by the
    // helpers below (GameEngine.execute): L(n) is local register n.
    static int L(int n) { return 0x10 | n; }
    /** dst = value */
    static int load(int dst, int value) { return 0x10000000 | dst << 21 | value & 0xFFFF; }
    /** dst = a built-in read (2 ball coming my way, 5 the swing's direction, 9 swinging, 0x302 the ball's lane) */
    static int read(int dst, int builtIn) { return dst << 21 | builtIn; }
    /** dst = my field (1 lane) */
    static int field(int dst, int number) { return dst << 21 | 0x200 | number; }
    /** dst = randomRange(0, n) */
    static int random(int dst, int n) { return 0x30000000 | dst << 21 | n; }
    /** dst = reg + value */
    static int add(int dst, int reg, int value) { return 0x18000000 | dst << 21 | reg << 16 | value & 0xFFFF; }
    /** a command on a register: 0x04000004 move (1 down, 2 up), 0x0400000B serve to a lane */
    static int command(int key, int reg) { return key | reg << 16; }
    /** a command on four registers from reg on: 0x04000403 process(grade, input, result, lane) */
    static final int MOVE = 0x04000004, SERVE = 0x0400000B, PROCESS = 0x04000403, STEP = 0x0400000C;
    /** show message 0x21FF01E1 + title register, body 0x21FF01E1 + body register */
    static int message(int title, int body) { return 0x0C00000F | title << 16 | body << 11; }
    /** conditions: reg == value, a < b, a > b */
    static int equals(int reg, int value) { return 0x98000000 | reg << 16 | value & 0xFFFF; }
    /**
     * Register a sits in bits 16 to 20 and b in bits 11 to 15, the same places message uses for
     * title and body.
     */
    static int less(int a, int b) { return 0xAC000000 | a << 16 | b << 11; }
    static int greater(int a, int b) { return 0xEC000000 | a << 16 | b << 11; }

    /** A node: instructions, then branches of {condition (0 always), node}. */
    static Object[] node(int[] instructions, Object... branches) { return new Object[] {instructions, branches}; }

    static void node(DataOutputStream out, Object[] node) throws IOException {
        int[] instructions = (int[]) node[0];
        Object[] branches = (Object[]) node[1];
        // Counts are single bytes, so a node holds at most 255 instructions or branches.
        out.writeByte(instructions.length);
        for (int instruction : instructions) out.writeInt(instruction);
        out.writeByte(branches.length / 2);
        for (int b = 0; b < branches.length; b += 2) {
            out.writeInt((Integer) branches[b]);
            node(out, (Object[]) branches[b + 1]);
        }
    }

    /** A script of 9 locals (local 0 the state, -1 at first) and two states: 0 idle, 1 playing, with an update node and event handlers. */
    static void script(int id, Object[] update, Object... handlers) throws IOException {
        write(id, out -> {
            out.writeByte(9);
            // Local 0, the state, starts at -1. Locals 1 to 8 start at 0, which the return counter
            // in L(8) relies on.
            out.writeShort(-1);
            for (int i = 1; i < 9; i++) out.writeShort(0);
            out.writeByte(0);
            out.writeByte(2);
            out.write(new byte[] {-1, 0, 0});
            // Flag 2 is set exactly when an update node follows, so the flag and the node must
            // change together.
            out.write(new byte[] {-1, 0, (byte) ((update != null ? 2 : 0) | 8)});
            if (update != null) node(out, update);
            // Handlers alternate event id and node, so the count is half the list.
            out.writeByte(handlers.length / 2);
            for (int h = 0; h < handlers.length; h += 2) {
                out.writeShort((Integer) handlers[h]);
                node(out, (Object[]) handlers[h + 1]);
            }
        });
    }

    /**
     * The player's script of each theme, 0x03000310 + theme: 4/6 (events 257, 258) step a lane,
     * fire serves (261) from the player's lane, * (262) arms the special shot; when the ball
     * reaches the player (event 3) a held 2, 5 or 8 returns it to a random lane, graded by
     * process, or the armed special does. In a challenge (theme 1) the third return sets the
     * challenge's step to 6 and shows the message that wins it. 0x03000312 the opponent's: it
     * walks to the ball's lane while the ball comes, returns it (event 2) with a random grade, 0
     * being a miss, and serves (261) to a random lane.
     */
    static void scripts() throws IOException {
        // This fills the four registers PROCESS reads from L(4). The caller sets the grade in
        // L(4), L(5) gets the swing's direction, L(6) the result 0, and L(7) a random lane plus
        // one.
        int[] returnTo = {read(L(5), 5), load(L(6), 0), random(L(7), 3), add(L(7), L(7), 1), command(PROCESS, L(4))};
        // The special sets grade 5 instead of 3, then clears L(2), so one * arms one special
        // return.
        Object[] special = node(concat(new int[] {load(L(4), 5)}, returnTo, new int[] {load(L(2), 0)}));
        // With L(5) = 1 and L(6) = 0, the title is message 0x21FF01E2 and the body 0x21FF01E1.
        Object[] won = node(new int[] {load(L(1), 6), command(STEP, L(1)), load(L(5), 1), load(L(6), 0), message(L(5), L(6))});
        // The special branch is listed before the plain return. Theme 1 also counts returns in
        // L(8), which starts at 0 from the script header, and wins on the third.
        Object[][] strokes = {
            node(new int[0], equals(L(2), 1), special, 9, node(concat(new int[] {load(L(4), 3)}, returnTo))),
            node(new int[0], equals(L(2), 1), special,
                9, node(concat(new int[] {add(L(8), L(8), 1), load(L(4), 3)}, returnTo), equals(L(8), 3), won)),
        };
        for (int theme = 0; theme < 2; theme++) {
            script(0x03000310 + theme, null,
                257, node(new int[] {load(L(1), 1), command(MOVE, L(1))}),
                258, node(new int[] {load(L(1), 2), command(MOVE, L(1))}),
                261, node(new int[] {field(L(1), 1), command(SERVE, L(1))}),
                262, node(new int[] {load(L(2), 1)}),
                3, strokes[theme]);
        }
        // Only the opponent has an update node. While the ball comes its way it moves 2 (up) when
        // its lane is below the ball's, 1 (down) when above, and stays put when they match.
        script(0x03000312,
            node(new int[] {read(L(1), 2), field(L(2), 1), read(L(3), 0x302)},
                equals(L(1), 1), node(new int[0],
                    less(L(2), L(3)), node(new int[] {load(L(4), 2), command(MOVE, L(4))}),
                    greater(L(2), L(3)), node(new int[] {load(L(4), 1), command(MOVE, L(4))}))),
            2, node(concat(new int[] {random(L(4), 4)}, returnTo)),
            261, node(new int[] {random(L(1), 3), add(L(1), L(1), 1), command(SERVE, L(1))}));
    }

    static int[] concat(int[]... parts) {
        int length = 0;
        for (int[] part : parts) length += part.length;
        int[] all = new int[length];
        int at = 0;
        for (int[] part : parts) {
            System.arraycopy(part, 0, all, at, part.length);
            at += part.length;
        }
        return all;
    }

    /** The in-game images, in the order postLoad hands them out: ball, ball overlay, shadow, net post, frame pieces, power bar, hint. */
    static final int[][] GAME_IMAGES = {
        {0x02000300, 8, 8, 0xFFFFFF}, {0x02000301, 8, 8, 0xFFFFFF}, {0x02000302, 8, 8, 0xFFFFFF},
        {0x02000303, 8, 8, -1}, {0x02000304, 8, 8, -1}, {0x02000305, 8, 8, -1},
        {0x02000306, 8, 4, 0x202020},
        {0x02000307, 4, 16, 0xFFFFFF},
        {0x02000308, 4, 4, -1}, {0x02000309, 4, 4, -1}, {0x0200030A, 4, 4, -1}, {0x0200030B, 4, 4, -1},
        {0x0200030C, 40, 6, 0xFFE000},
        {0x0200030D, 16, 16, -1},
    };

    /** 0x2515020A preload ids and 0x2515020C links: none; 0x2515020D the in-game images. */
    static void lists() throws IOException {
        write(0x2515020A, out -> out.writeInt(0));
        write(0x2515020C, out -> out.writeInt(0));
        write(0x2515020D, out -> {
            out.writeInt(GAME_IMAGES.length);
            // The order is the one postLoad hands images out in, so entries must not be reordered.
            for (int[] image : GAME_IMAGES) out.writeInt(image[0]);
        });
    }

    /** Blank placeholders for the art, sized for their use; the cursor, the ball and the bar are plain solid. */
    static void images() throws IOException {
        int[][] blanks = {
            {0x02000111, 100, 12}, {0x02000122, 32, 12},
            {0x0200022F, 30, 16}, {0x02000231, 120, 20}, {0x0200023C, 120, 60}, {0x02000247, 100, 40},
            {0x02000265, 60, 20},
        };
        for (int[] blank : blanks) write(blank[0], png(solid(blank[1], blank[2], -1)));
        write(0x0200011A, png(solid(6, 6, 0xF56D00))); // the list cursor and scroll marks: plain squares
        write(0x0200011B, png(solid(6, 6, 0xF56D00)));
        for (int i = 0; i < 8; i++) write(0x02000112 + i, png(solid(6, 6, -1)));
        // Images with colour -1 stay fully transparent.
        for (int[] image : GAME_IMAGES) write(image[0], png(solid(image[1], image[2], image[3])));
        for (int d = 0; d < 10; d++) {
            BufferedImage digit = new BufferedImage(CELL_W, CELL_H, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = digit.createGraphics();
            g.setFont(FACE);
            g.setColor(Color.WHITE);
            g.drawString(String.valueOf(d), 1, g.getFontMetrics().getAscent());
            g.dispose();
            // The digits take ids 0x02000125 to 0x0200012E, right after the font sheet's
            // 0x02000124.
            write(0x02000125 + d, png(digit));
        }
    }

    static BufferedImage solid(int width, int height, int colour) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        // Skipping the fill leaves the new ARGB image all zero, which is fully transparent.
        if (colour != -1) {
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(colour));
            g.fillRect(0, 0, width, height);
            g.dispose();
        }
        return image;
    }

    /** An indexed PNG whose PLTE follows IHDR (palette patches write from byte 41): transparent, then the image's colours. */
    static byte[] png(BufferedImage image) throws IOException {
        java.util.List<Integer> colours = new ArrayList<>();
        colours.add(0);
        int w = image.getWidth(), h = image.getHeight();
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            // Every scanline begins with filter type 0 (None).
            raw.write(0);
            for (int x = 0; x < w; x++) {
                int argb = image.getRGB(x, y);
                // Alpha above 100 counts as fully opaque and keeps its RGB. Anything else becomes
                // the one transparent colour 0, so anti-aliased edges turn hard and every shade
                // seen adds a palette entry.
                int colour = (argb >>> 24) > 100 ? argb | 0xFF000000 : 0;
                if (!colours.contains(colour)) colours.add(colour);
                // Each index is one byte, so an image may hold at most 256 colours, counting the
                // transparent one.
                raw.write(colours.indexOf(colour));
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        // Palette patches write from byte 41: 8 signature bytes, then IHDR's 25 (length, type, 13
        // data bytes, CRC), then PLTE's length and type. So IHDR must stay first and PLTE second.
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream hdr = new DataOutputStream(header);
        // Bit depth 8 and colour type 3 (palette), then deflate compression, adaptive filtering
        // and no interlace, all 0.
        hdr.writeInt(w); hdr.writeInt(h); hdr.write(new byte[] {8, 3, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        byte[] palette = new byte[colours.size() * 3], alpha = new byte[colours.size()];
        for (int i = 0; i < colours.size(); i++) {
            int c = colours.get(i);
            palette[3 * i] = (byte) (c >> 16); palette[3 * i + 1] = (byte) (c >> 8); palette[3 * i + 2] = (byte) c;
            alpha[i] = (byte) (c >>> 24);
        }
        chunk(out, "PLTE", palette);
        chunk(out, "tRNS", alpha);
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        // Closing the stream in the try finishes the zlib data, with the zlib wrapper PNG expects,
        // before packed is read.
        try (DeflaterOutputStream z = new DeflaterOutputStream(packed)) { raw.writeTo(z); }
        chunk(out, "IDAT", packed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return png.toByteArray();
    }

    static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        // The CRC covers type and data but not the length, as PNG requires.
        crc.update(name); crc.update(data);
        out.writeInt(data.length); out.write(name); out.write(data); out.writeInt((int) crc.getValue());
    }

    /** Short MIDI files: the stage music 0..6, the sound-on beep, the logo jingle; each a few notes. */
    static void sounds() throws IOException {
        // Stage n plays an arpeggio on 60 + n, 64 + n, 67 + n and 72 + n, so stage 6 plays 66, 70,
        // 73, 78.
        for (int n = 0; n < 7; n++) write(0x0B0001D4 + n, midi(new int[] {60 + n, 64 + n, 67 + n, 72 + n}, 240));
        write(0x0B00025C, midi(new int[] {84}, 120));
        write(0x0B00025E, midi(new int[] {60, 67, 72}, 160));
    }

    static byte[] midi(int[] notes, int ticks) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        for (int note : notes) {
            // Each note starts at delta 0, right after the previous note's end.
            track.write(new byte[] {0, (byte) 0x90, (byte) note, 100});
            // Delta-times are MIDI variable-length numbers, so 240 becomes 0x81 0x70 (1 * 128 +
            // 112). This covers up to 16383 ticks.
            if (ticks > 127) track.write(0x80 | ticks >> 7);
            track.write(new byte[] {(byte) (ticks & 0x7F), (byte) 0x80, (byte) note, 0});
        }
        // The end-of-track meta event closes the track chunk.
        track.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        // Format 0, one track, 480 ticks a quarter note, so 240 ticks is an eighth.
        out.writeBytes("MThd"); out.writeInt(6); out.writeShort(0); out.writeShort(1); out.writeShort(480);
        out.writeBytes("MTrk"); out.writeInt(track.size()); track.writeTo(out);
        return file.toByteArray();
    }
}
