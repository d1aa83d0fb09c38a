/*
 * Boots once to the main menu and, on the way, picks the third language from the list. It then
 * checks values that the game's parsers read from the data files by reading GameEngine's static
 * fields and calling its methods through Game. All tests share that one boot. The first test
 * switches the locale to French, which stays set for any test run after it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The data files under src/main/resources/r, read by the game's own parsers as the boot reads
 * them: the index in state 3, the strings, the font, the background loader's level table and
 * lists, LevelState's tables, the tile tables and a layer. The last value of each file is checked,
 * so a parser that stops early or runs over shows.
 */
public class DataFilesTest {

    @BeforeClass
    public static void bootToTheMainMenu() throws Exception {
        Game.start();
        assertTrue("the language list", Game.waitFor(4));
        // Two presses of down select the third entry of the language list, Deutsch, which the
        // German text checked below depends on.
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertTrue("the sound question", Game.waitFor(33));
        Game.press(Game.FIRE);
        // Fire answers each boot screen, for at most 60 presses of about a quarter of a second
        // each, about 15 seconds in all.
        for (int i = 0; i < 60 && Game.state() != 22; i++) {
            Game.press(Game.FIRE);
        }
        assertEquals("the main menu", 22, Game.state());
    }

    @Test
    public void theIndexNamesTheLanguagesAndTheTextsFollowTheChoice() throws Exception {
        assertArrayEquals(new String[] {"en", "fr", "de"}, (String[]) Game.get("localeCodes"));
        assertArrayEquals(new String[] {"English", "Fran\u00e7ais", "Deutsch"}, (String[]) Game.get("localeNames"));
        // German, from the language chosen during the boot.
        assertEquals("Zur\u00fcck", Game.call("getString", 0x21FF0120));
        Game.call("setLocale", "fr");
        assertEquals("Aide", Game.call("getString", 0x21FF0213));
        assertEquals("an id without a text", "", Game.call("getString", 0));
    }

    @Test
    public void theFontHasItsGlyphsAndTheSpace() throws Exception {
        assertEquals(14, Game.get("fontHeight"));
        assertEquals(4, Game.call("charWidth", ' '));
        assertTrue((Integer) Game.call("findGlyph", '\u00fc') > 0);
        assertEquals("94 ASCII glyphs, 20 accented ones and the space", 115, Game.get("glyphCount"));
    }

    @Test
    public void theBackgroundLoaderReadsTheLevelsListsAndTables() throws Exception {
        int[][][] levels = (int[][][]) Game.get("levelData");
        assertEquals(4, levels.length);
        assertArrayEquals(new int[] {8, -1, 0}, levels[1][0]);
        assertArrayEquals(new int[] {3, 3, 0, 0, -1, 1, 0, 1, 1, 7, 7, 0, 0, 10, 11, 12, 5, 14, 15}, levels[3][1]);
        assertEquals((byte) 6, Game.get("totalStages"));
        assertEquals(14, ((Object[]) Game.get("loadedImages")).length);
        // LevelState's tables are static and are filled by the same boot, so they are read without
        // an instance.
        assertArrayEquals(new byte[] {1, 1, 1, 1}, LevelState.dataA);
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0, 0}, LevelState.dataB);
        int[] fills = (int[]) Game.get("extraColors");
        assertEquals(0xD02020, fills[0]);
        // Index 13 is the last colour of the list, so a list read short or long fails here.
        assertEquals(-1, fills[13]);
        assertEquals(369, ((short[]) Game.get("imageGroupSizes"))[0]);
        // All four counts must be zero, equal to an array of four default shorts.
        assertArrayEquals(new short[4], (short[]) Game.get("remapCounts"));
    }

    @Test
    public void aLayerHasItsFramesAnimationsAndSections() throws Exception {
        // The arrays below are then read at index 1, the layer just loaded.
        Game.call("loadLayer", 1, 0);
        assertEquals(7, ((short[]) Game.get("frameCounts"))[1]);
        assertEquals(1370, ((short[][][]) Game.get("framePartIds"))[1][3][0]);
        assertEquals("the trail dot", 3, ((short[][][]) Game.get("animationFrames"))[1][4][0]);
        assertEquals("nothing", 0, ((short[][][]) Game.get("animationFrames"))[1][31][0]);
        assertEquals(100, ((int[][][]) Game.get("animationDurations"))[1][31][0]);
        assertArrayEquals(new byte[] {-1, -1, -1, -1}, ((byte[][]) Game.get("sectionFlags"))[1]);
        assertTrue(((boolean[][]) Game.get("sectionActive"))[1][0]);
    }
}
