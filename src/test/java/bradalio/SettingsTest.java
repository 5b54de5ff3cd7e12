/*
 * Drives the settings screens through the Phone helper as a player would, reading the stored level
 * from AMBugs.state to check what each step really kept. The first test raises the Level gauge
 * twice: after Discard the stored level must not move, and after Save it must be one higher, still
 * after an exit and a restart. It then restores the defaults: No keeps the four entries, while Yes
 * resets the low 48 bits of the state. The second test only checks the labels and the choices
 * shown on the Sound and Device pages.
 */
package bradalio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** Job 7: the settings pages, saving and discarding a change, and restoring the defaults. */
public class SettingsTest {

    private static final String[] DEFAULT_PAGES = {"Game", "Sound", "Device"};

    private static List settings() throws Exception {
        return Phone.waitFor(List.class, "Settings");
    }

    private static int level() {
        // The level is the 4-bit field at bits 16 to 19 of the state, since >>> binds before &; a
        // state of 0x30000 gives 3.
        return (int) (AMBugs.state >>> 16 & 15);
    }

    /** Moves the level gauge one step up with the keys, as a player does. */
    private static void raiseLevel() throws Exception {
        Phone.select("Game");
        Form game = Phone.waitFor(Form.class, "Game");
        assertEquals("Speed", game.get(0).getLabel());
        assertEquals("Level", game.get(1).getLabel());
        // The keys go in this order so the step up lands on the Level gauge, item 1, and not on
        // Speed; the wait below checks item 1.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        // level() reads the stored state, so this passes only while the raised value is on the
        // gauge and not yet saved.
        Phone.waitFor("the level gauge one up", () -> ((Gauge) game.get(1)).getValue() == level() + 1);
        Phone.press("Save");
        // Ends on the confirmation form, so every caller must answer it next, with Discard or
        // Save.
        assertEquals("Save the changed settings?", Phone.text(Phone.waitFor(Form.class, "Confirm")));
    }

    @Test
    public void changeDiscardedThenSavedAndReadAtNextStart() throws Exception {
        Phone.start();
        Phone.toMenu();
        Phone.select("Settings");
        assertArrayEquals(DEFAULT_PAGES, Phone.entries(settings()));
        int level = level();
        raiseLevel();
        Phone.press("Discard");
        assertArrayEquals(DEFAULT_PAGES, Phone.entries(settings()));
        assertEquals(level, level());
        raiseLevel();
        Phone.press("Save");
        assertEquals("Settings saved", Phone.waitFor(Alert.class, "Game").getString());
        Phone.press("OK");
        // A saved change adds a fourth entry at index 3, which DEFAULT_PAGES lacks; after a
        // restore the list is back to the three pages.
        assertEquals("Restore defaults", settings().getString(3));

        Phone.press("Back");
        Phone.waitFor(List.class, "Menu");
        Phone.press("Exit");
        Phone.answer("Yes");
        Phone.waitFor("the end", Phone::ended);
        // The restart makes the check below read the level as it is loaded at start, not the value
        // still held from before the exit.
        Phone.restart();
        Phone.toMenu();
        assertEquals(level + 1, level());

        Phone.select("Settings");
        Phone.select("Restore defaults");
        Phone.answer("No");
        assertEquals(4, settings().size());
        Phone.select("Restore defaults");
        Phone.answer("Yes");
        assertEquals("Default settings restored", Phone.waitFor(Alert.class, null).getString());
        // Only the low 48 bits are compared, so whatever the state holds above them is left out of
        // the check.
        assertEquals(AMBugs.defaultState, AMBugs.state & 0xffffffffffffL);
        Phone.press("OK");
        assertArrayEquals(DEFAULT_PAGES, Phone.entries(settings()));
    }

    @Test
    public void soundAndDevicePages() throws Exception {
        Phone.start();
        Phone.toMenu();
        Phone.select("Settings");
        settings();
        Phone.select("Sound");
        Form sound = Phone.waitFor(Form.class, "Sound");
        assertEquals("Volume", sound.get(0).getLabel());
        ChoiceGroup playing = (ChoiceGroup) sound.get(1);
        assertEquals("Effects", playing.getString(playing.getSelectedIndex()));
        Phone.press("Back");
        settings();
        Phone.select("Device");
        ChoiceGroup device = (ChoiceGroup) Phone.waitFor(Form.class, "Device").get(0);
        assertEquals("Vibration", device.getString(0));
        assertEquals("Lights", device.getString(1));
        assertNotNull(Phone.command(Phone.current(), "Back"));
    }
}
