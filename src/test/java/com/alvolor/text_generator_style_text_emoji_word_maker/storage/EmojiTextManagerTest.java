/*
 * Tests of EmojiTextManager, which turns text into emoji art from per-letter configs. Each test
 * starts from a new singleton that a fresh install loads from the bundled asset, and useLetters
 * replaces that with a small one-language config. layoutText returns one string per input
 * character: the rendered letter, BLANK for a space or an unknown character, newlineMarker for a
 * line break, or null for a bypassed letter that is left out or folded into the letter before it.
 */
package com.alvolor.text_generator_style_text_emoji_word_maker.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alvolor.text_generator_style_text_emoji_word_maker.FreshProcess;
import com.alvolor.text_generator_style_text_emoji_word_maker.trending.EmojiWord;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/**
 * The letter layouts behind the Emoji Words tab.
 */
@RunWith(RobolectricTestRunner.class)
public class EmojiTextManagerTest {

    /**
     * What a space or a character without a config lays out as: an empty row followed by a row of
     * four spaces.
     */
    static final String BLANK = "\n    \n";
    static final List<String> AB = Arrays.asList("a", "b");

    /**
     * Rebuilt before each test, so a config saved by one test does not carry into the next.
     */
    EmojiTextManager manager;

    @BeforeClass
    public static void pointApiAtThisMachine() {
        FreshProcess.pointApiAtDiscardPort();
    }

    @Before
    public void freshInstall() {
        // Dropping the singleton makes getInstance load as on a fresh install.
        EmojiTextManager.instance = null;
        manager = EmojiTextManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /** K has the bypassed letter i as a sub-letter, L has not; i draws side lines in the editor. */
    private void useLetters() throws Exception {
        // Config rows are split by '|', each Z is an emoji cell and a digit n is n spaces, so with
        // emojis a, b the K config "Z1Z|ZZ|Z1Z" renders as "a a\naa\na a\n".
        manager.saveConfigJson(new JSONObject("{\"version\":2,\"languages\":[{\"language\":\"xx\",\"bypassedLetters\":[\"i\"],"
                + "\"typeNormal\":{\"maxWidth\":3,\"characters\":{"
                + "\"K\":{\"letter\":\"K\",\"config\":\"Z1Z|ZZ|Z1Z\",\"subLetters\":{\"i\":\"ZZZ|Z\"}},"
                + "\"L\":{\"letter\":\"L\",\"config\":\"Z|Z|ZZ\"},"
                + "\"E\":{\"letter\":\"E\",\"config\":\"_|4|3|2|Z\"},"
                + "\"i\":{\"letter\":\"i\",\"config\":\"Z\",\"isBypassed\":true,\"hasLineOnLeft\":true}}}}]}"));
    }

    @Test
    public void aFreshInstallLoadsTheLettersFromTheAsset() {
        // The bundled asset has the single language "en", version 1, and holds letters of both
        // cases.
        assertEquals(Arrays.asList("en"), manager.getLanguages());
        assertNotNull(manager.findLetter("A"));
        assertNotNull(manager.findLetter("z"));
        assertEquals(1, manager.getVersion());
    }

    @Test
    public void oneEmojiPerLetterCyclesTheEmojisOverLettersAndLines() throws Exception {
        useLetters();
        String[] out = manager.layoutText("KL\nK L?", AB, "oneEmojiPerLetter");
        // With two emojis the letters K, L, K, L take a, b, a, b; the space and the unsupported
        // '?' each give BLANK.
        assertArrayEquals(new String[]{"a a\naa\na a\n", "b\nb\nbb\n", EmojiTextManager.newlineMarker,
                "a a\naa\na a\n", BLANK, "b\nb\nbb\n", BLANK}, out);
        // an unknown strategy name lays out one emoji per letter
        assertArrayEquals(out, manager.layoutText("KL\nK L?", AB, "other"));
    }

    @Test
    public void oneEmojiPerWordChangesTheEmojiAfterEachWord() throws Exception {
        useLetters();
        // "KL" is drawn in a, the next word "K" in b, and "L" after the line break in a again; the
        // two spaces give two BLANKs but only one change of emoji.
        assertArrayEquals(new String[]{"a a\naa\na a\n", "a\na\naa\n", BLANK, BLANK, "b b\nbb\nb b\n",
                        EmojiTextManager.newlineMarker, "a\na\naa\n"},
                manager.layoutText("KL  K\nL", AB, "oneEmojiPerWord"));
    }

    @Test
    public void allEmojiPerLetterAndRandomFillEachCellFromTheList() throws Exception {
        useLetters();
        // Within one letter the cells alternate through the list: K's six cells give a, b, a, b,
        // a, b.
        assertArrayEquals(new String[]{"a b\nab\na b\n", BLANK, "a\nb\nab\n"},
                manager.layoutText("K L", AB, "allEmojiPerLetter"));
        String[] random = manager.layoutText("KK", Arrays.asList("a", "b", "c"), "random");
        for (String letter : random) {
            // The emoji chosen for each cell is random, so only the shape is checked: every cell
            // holds one of the three.
            assertTrue(letter, letter.matches("[abc] [abc]\n[abc][abc]\n[abc] [abc]\n"));
        }
    }

    @Test
    public void aBypassedLetterRedrawsThePreviousLetterOrIsLeftOut() throws Exception {
        useLetters();
        String[] out = manager.layoutText("KiLi", AB, "oneEmojiPerLetter");
        // K has a sub-letter for i, so the pair "Ki" is drawn from K's sub-letter config "ZZZ|Z"
        // and the i slot is null.
        assertEquals("aaa\na\n", out[0]);
        assertNull(out[1]);
        // L has no sub-letter for i, so L is drawn as usual and the following i is simply dropped.
        assertEquals("b\nb\nbb\n", out[2]);
        assertNull(out[3]);
        assertEquals("bbb\nb\n", manager.layoutText("Ki", Arrays.asList("b"), "allEmojiPerLetter")[0]);

        // the letter editor draws a bypassed letter that is no sub-letter as lines beside its letter
        out = manager.layoutText("Ei", AB, "oneEmojiPerLetter_editor");
        // Compared with E's config "_|4|3|2|Z", the last two rows gain a cell on the left for the
        // i, and the final row has no trailing newline.
        assertEquals("     \n    \n   \na  \naa", out[0]);
        assertNull(out[1]);

        // with no letter just before it, at the start or after a space, a bypassed letter is left out
        for (String strategy : new String[]{"oneEmojiPerLetter", "oneEmojiPerWord", "allEmojiPerLetter", "random", "oneEmojiPerLetter_editor"}) {
            // Position 0 is an i with no letter before it, position 2 a space, and position 3 an i
            // after that space.
            out = manager.layoutText("iK i", AB, strategy);
            assertNull(strategy, out[0]);
            assertEquals(strategy, BLANK, out[2]);
            assertNull(strategy, out[3]);
        }
    }

    @Test
    public void letterConfigDecodesSpacesHairSpacesAndEmojiCells() throws Exception {
        EmojiWord word = EmojiWord.fromJson("en", 0, new JSONObject("{\"letter\":\"X\",\"config\":\"Z_Z|4.3|2Z1\"}"));
        // "_" becomes five spaces, "." a hair space (U+200A), and digits become spaces, so "4.3"
        // is four spaces, a hair space and three spaces.
        assertEquals("e     e\n    \u200A   \n  e \n", word.render("e", 0));
        // with several values the digits inside a value stay as they are
        assertEquals("1     2\n    \u200A   \n  1 \n", word.renderWithValues(Arrays.asList("1", "2"), 0, false));
        // Passing 1 instead of 0 puts one extra space before every row; the values still start
        // from the first one.
        assertEquals(" 1     2\n     \u200A   \n   1 \n", word.renderWithValues(Arrays.asList("1", "2"), 1, false));
        word.setConfig("Z|Z");
        assertEquals("e\ne\n", word.render("e", 0));
        // reloadConfig undoes setConfig and restores the config parsed from the JSON.
        word.reloadConfig();
        assertEquals("e     e\n    \u200A   \n  e \n", word.render("e", 0));
        // values go in literally, even when they hold a 'Z', '$' or '\\'
        assertEquals("Z$     \\\n    \u200A   \n  Z$ \n", word.renderWithValues(Arrays.asList("Z$", "\\"), 0, false));
        // a keycap emoji keeps its digit
        String one = "1\uFE0F\u20E3";
        // The keycap emoji starts with the digit 1, which is kept and not turned into a space.
        assertEquals(one + "     " + one + "\n    \u200A   \n  " + one + " \n", word.render(one, 0));
    }
}
