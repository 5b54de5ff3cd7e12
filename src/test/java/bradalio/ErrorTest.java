/*
 * Checks that showError puts up an "Error" form whose text depends on the kind of throwable:
 * out-of-memory and full-storage errors get their own advice, and anything else gets a general
 * message. Each case starts the MIDlet afresh, goes to the main menu and then calls showError
 * directly. It checks that Exit is a STOP command and that pressing it ends the MIDlet.
 */
package bradalio;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStoreFullException;

import org.junit.Test;

/** Job 12: the error form, in its own words for each kind of error, and its Exit command. */
public class ErrorTest {

    /**
     * The menu is reached first, so the error form replaces a settled screen rather than the logo.
     */
    private static void fails(Throwable error, String message) throws Exception {
        Phone.start();
        Phone.toMenu();
        AMBugs.midlet.showError(error);
        Form form = Phone.waitFor(Form.class, "Error");
        assertEquals(message, Phone.text(form));
        assertEquals(Command.STOP, Phone.command(form, "Exit").getCommandType());
        Phone.press("Exit");
        Phone.waitFor("the end", Phone::ended);
    }

    @Test
    public void ordinaryError() throws Exception {
        // Any throwable with no message of its own falls under the general text, as a
        // NullPointerException shows here.
        fails(new NullPointerException(), "Something went wrong. The game will close.");
    }

    @Test
    public void outOfMemory() throws Exception {
        fails(new OutOfMemoryError(),
                "Out of memory. Free some memory by closing other programs. The game will close now.");
    }

    @Test
    public void recordStoreFull() throws Exception {
        fails(new RecordStoreFullException(),
                "The storage is full. Free some space by deleting other data. The game will close now.");
    }
}
