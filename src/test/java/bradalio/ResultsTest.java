/*
 * Plays rounds through Player and checks what follows: the Results page and its stats, the records
 * saved in the "BugsA" store, the Progress page and the Statistics totals. One test first feeds
 * five made-up games through SettingsForm.computeStats so that a real round beats the level's
 * records. That round must show a "New record" page, which an alert keeps in front until it is
 * read.
 */
package bradalio;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 9: the pages after a round, and the scores saved. */
public class ResultsTest {

    /**
     * The private stats array of a StatusForm, read by reflection.
     */
    private static short[] stats(StatusForm form) throws Exception {
        return (short[]) Phone.field(form, "stats");
    }

    @Test
    public void fiveBugsSavedAndShownInStatistics() throws Exception {
        Player round = Player.start();
        round.eat(5);
        round.finish();
        StatusForm results = Phone.waitFor(StatusForm.class, "Results");
        // Element 12 of the results' stats is the bugs eaten in this round.
        assertEquals(5, stats(results)[12]);
        assertEquals("You hit a wall. Round over.", results.getTicker().getString());

        RecordStore store = RecordStore.openRecordStore("BugsA", false);
        long saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readLong();
        // Record 1 starts with a long equal to the low 48 bits of AMBugs.state.
        assertEquals(AMBugs.state & 0xffffffffffffL, saved);
        // Record numbers start at 1, so a next number of 3 means two records exist. The second
        // starts with the byte 2.
        assertEquals("the level's record", 3, store.getNumRecords() + 1);
        assertEquals(2, store.getRecord(2)[0]);
        store.closeRecordStore();

        Phone.press("OK");
        Phone.waitFor("the menu", () -> {
            // A Progress page may come before the menu; its OK is pressed while waiting.
            if (Phone.current() instanceof StatusForm && "Progress".equals(Phone.current().getTitle())) {
                Phone.press("OK");
            }
            return Phone.current() instanceof List;
        });
        Phone.select("Statistics");
        StatusForm statistics = Phone.waitFor(StatusForm.class, "Statistics");
        assertEquals("games", 1, stats(statistics)[0]);
        assertEquals("bugs", 5, stats(statistics)[1]);
    }

    @Test
    public void warningsWhenARoundBeatsTheLevelRecords() throws Throwable {
        Phone.start();
        Phone.toMenu();
        // Each made-up game sets only elements 12 to 15 before going through computeStats, so that
        // the level's records exist before a real round is played.
        for (int i = 0; i < 5; i++) {
            short[] game = new short[16];
            game[12] = 5;
            game[13] = -32768 + 50;
            game[14] = 8;
            game[15] = 12;
            SettingsForm.computeStats(game);
        }
        Player round = Player.play();
        round.eat(6);
        round.finish();
        Phone.waitFor(StatusForm.class, "New record");
        Phone.press("OK");
        // OK on the "New record" page without reading it brings up this alert, and the page comes
        // back afterwards.
        assertEquals("Read the news first.", Phone.waitFor(Alert.class, null).getString());
        Phone.press("OK");
        // The wait is a little over four seconds so the alert can close by itself before the page
        // is checked again.
        Thread.sleep(4200);
        Phone.waitFor(StatusForm.class, "New record");
        Phone.press("OK");
        // After the record page, the Results page shows the six bugs of this round.
        assertEquals(6, stats(Phone.waitFor(StatusForm.class, "Results"))[12]);
    }

    @Test
    public void progressPageAfterARoundWithoutBugs() throws Exception {
        // A round started and ended at the border without eating.
        Player.start().finish();
        Phone.waitFor(StatusForm.class, "Results");
        Phone.press("OK");
        assertEquals("No bug was eaten this round.", Phone.text(Phone.waitFor(Form.class, "Progress")));
        Phone.press("OK");
        Phone.waitFor(List.class, "Menu");
    }
}
