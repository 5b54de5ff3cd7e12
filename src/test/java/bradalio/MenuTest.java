/*
 * Drives the main menu through Phone, each test from a fresh start. It checks the five menu
 * entries and that Exit is an EXIT command. It checks the exit question, where No returns to the
 * menu and Yes ends the MIDlet. It checks that each of the five help topics opens a distinct,
 * non-trivial text with a way back, and that About shows four lines and returns to the menu.
 */
package bradalio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** Jobs 2 to 5: the main menu, the exit question, help and about. */
public class MenuTest {

    @Test
    public void mainMenu() throws Exception {
        Phone.start();
        List menu = Phone.toMenu();
        assertArrayEquals(new String[] {"Play", "Statistics", "Settings", "Help", "About"}, Phone.entries(menu));
        assertEquals(Command.EXIT, Phone.command(menu, "Exit").getCommandType());
    }

    @Test
    public void exitAsksNoGoesBackYesEnds() throws Exception {
        Phone.start();
        Phone.toMenu();
        Phone.press("Exit");
        // answer waits for the "Confirm" form, presses No and hands back the form, so its text can
        // still be read after the menu is back.
        assertEquals("Do you want to exit the game?", Phone.text(Phone.answer("No")));
        Phone.waitFor(List.class, "Menu");
        // After No the MIDlet must still be running, which is checked before trying Exit again.
        assertFalse(Phone.ended());
        Phone.press("Exit");
        Phone.answer("Yes");
        Phone.waitFor("the end", Phone::ended);
    }

    @Test
    public void helpTopicsOpenTheirOwnText() throws Exception {
        Phone.start();
        Phone.toMenu();
        Phone.select("Help");
        List help = Phone.waitFor(List.class, "Help");
        String[] topics = Phone.entries(help);
        assertEquals(5, topics.length);
        // A set of all topic texts, so that two topics sharing one text would leave fewer than
        // five entries.
        HashSet<String> texts = new HashSet<>();
        for (String topic : topics) {
            Phone.select(topic);
            String text = Phone.text(Phone.waitFor(Form.class, topic));
            // The failure message carries the topic and its text. The limit of 40 characters only
            // shows that the form holds real help and not a title or placeholder.
            assertTrue(topic + ": " + text, text.length() > 40);
            texts.add(text);
            Phone.press("Back");
            // Back must land on the help list every time, or the next select would not find its
            // topic.
            Phone.waitFor(List.class, "Help");
        }
        assertEquals(5, texts.size());
        Phone.press("Back");
        Phone.waitFor(List.class, "Menu");
    }

    @Test
    public void aboutShowsFourLines() throws Exception {
        Phone.start();
        Phone.toMenu();
        Phone.select("About");
        Form about = Phone.waitFor(Form.class, "About");
        // split drops trailing empty strings, so a final newline after the fourth line does not
        // count as a fifth.
        assertEquals(4, Phone.text(about).split("\n").length);
        assertNotNull(Phone.command(about, "Back"));
        Phone.press("Back");
        Phone.waitFor(List.class, "Menu");
    }
}
