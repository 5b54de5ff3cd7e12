/*
 * Checks the Statistics page from the menu, a StatusForm whose last item is always an image. One
 * test opens it with no games saved and walks the Exit question, answering No to stay and Yes to
 * end. Another saves two games straight through SettingsForm.computeStats and reads the totals
 * from the form's stats array, then steps from the totals page (mode -1) to the level page (mode
 * -2) and back to the menu. The last calls the private drawWrappedText by reflection on a word
 * wider than the screen.
 */
package bradalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** Job 6: the statistics from the menu, before and after games were saved. */
public class StatisticsTest {

    private static StatusForm open() throws Exception {
        Phone.select("Statistics");
        StatusForm form = Phone.waitFor(StatusForm.class, "Statistics");
        assertTrue(form.get(form.size() - 1) instanceof ImageItem);
        return form;
    }

    /** Saves a game of that many bugs at that level, as a round's end does. */
    private static void saveGame(int level, int bugs, int seconds) throws Throwable {
        // Clears bits 16 to 19 and ORs in the level, so the level must be 0 to 15 to stay in its
        // field.
        AMBugs.state = AMBugs.state & ~(15L << 16) | (long) level << 16;
        short[] game = new short[16];
        game[12] = (short) bugs;
        // Seconds are stored offset by -32768, so 3000 seconds is kept as -29768 and 0 seconds as
        // -32768.
        game[13] = (short) (-32768 + seconds);
        game[14] = 1;
        game[15] = 9;
        SettingsForm.computeStats(game);
    }

    @Test
    public void noGamesYetThenExitQuestion() throws Exception {
        Phone.start();
        Phone.toMenu();
        StatusForm form = open();
        // stats[0] counts the games, 0 on a fresh start.
        assertEquals(0, ((short[]) Phone.field(form, "stats"))[0]);
        Phone.press("Exit");
        // Answering No must lead back to the Statistics form, not to the menu.
        Phone.answer("No");
        Phone.waitFor(StatusForm.class, "Statistics");
        Phone.press("OK");
        Phone.waitFor(List.class, "Menu");
        open();
        Phone.press("Exit");
        Phone.answer("Yes");
        Phone.waitFor("the end", Phone::ended);
    }

    @Test
    public void savedGamesTotalsThenLevelPage() throws Throwable {
        Phone.start();
        Phone.toMenu();
        // 500 seconds a bug: a figure of two bytes among figures of one
        saveGame(1, 6, 3000);
        saveGame(0, 8, 16);
        StatusForm form = open();
        short[] stats = (short[]) Phone.field(form, "stats");
        // The two games add up to 2 games and 6 + 8 = 14 bugs; the most in one game is 8.
        assertEquals("games", 2, stats[0]);
        assertEquals("bugs", 14, stats[1]);
        assertEquals("most bugs in a game", 8, stats[3]);
        // The best time per bug is 16 / 8 = 2 seconds, against 3000 / 6 = 500 for the other game.
        assertEquals("best time per bug", 2, stats[4]);
        assertEquals("games at level 0", 1, stats[6]);
        assertEquals(-1, ((Byte) Phone.field(form, "mode")).intValue());
        Phone.press("OK");
        Phone.waitFor("the level page", () -> (Byte) Phone.field(form, "mode") == -2);
        assertTrue(form.get(form.size() - 1) instanceof ImageItem);
        Phone.press("OK");
        Phone.waitFor(List.class, "Menu");
        assertFalse(Phone.ended());
    }

    /**
     * The timeout ends the test if the wrapping never finishes.
     */
    @Test(timeout = 30000)
    public void aWordWiderThanTheScreenIsCut() throws Throwable {
        Phone.start();
        Phone.toMenu();
        StatusForm form = open();
        Field font = StatusForm.class.getDeclaredField("font");
        font.setAccessible(true);
        // The font is set by reflection so the wrapping has a font to measure with.
        font.set(form, Font.getDefaultFont());
        Method wrap = StatusForm.class.getDeclaredMethod("drawWrappedText", String.class, int.class);
        wrap.setAccessible(true);
        // the line after the first break starts at the space before the long word
        String word = "0123456789012345678901234567890123456789";
        assertTrue((Integer) wrap.invoke(form, "a " + word + word, 0) > 0);
    }
}
