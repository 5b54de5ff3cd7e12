/*
 * Checks the start-up: the IntroCanvas logo frames, the main menu after them either by time or at
 * once after a key, and an arrow key on the last frame starting a round that Player plays through.
 */
package bradalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import javax.microedition.lcdui.List;

import org.junit.Test;

/** Job 1: the start, the logo frames and the main menu after them. */
public class StartTest {

    @Test
    public void logoFramesThenMenuByTime() throws Exception {
        Phone.start();
        ArrayList<Object> widths = new ArrayList<>();
        // Polls every 50 ms and records each width once, and only while pixels exist, so the list
        // holds the distinct drawn frames in order.
        while (Phone.current() instanceof IntroCanvas) {
            Object width = Phone.field(Phone.current(), "width");
            if (Phone.field(Phone.current(), "pixels") != null && !widths.contains(width)) {
                widths.add(width);
            }
            Thread.sleep(50);
        }
        assertEquals("[96, 112, 128]", widths.toString());
        assertEquals("Menu", Phone.waitFor(List.class, "Menu").getTitle());
    }

    @Test
    public void keyAfterLogoShowsMenuAtOnce() throws Exception {
        Phone.start();
        long start = System.currentTimeMillis();
        Phone.toMenu();
        // The menu must come within 4.5 seconds when a key skips the wait.
        assertTrue(System.currentTimeMillis() - start < 4500);
    }

    @Test
    public void arrowKeyAfterLogoStartsARound() throws Exception {
        Phone.start();
        Phone.waitFor("the last logo frame", () -> Phone.current() instanceof IntroCanvas
                && (Integer) Phone.field(Phone.current(), "phase") == 2);
        Phone.key(Phone.RIGHT);
        new Player(Phone.waitFor(GameCanvas.class, null)).finish();
    }
}
