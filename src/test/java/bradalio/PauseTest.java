/*
 * Covers pausing during a round. Key 5 opens the "Paused" list with Settings and Quit and a ticker
 * with the bug count. Continue returns to the running round. Discarding in-game settings leaves
 * the stored state alone, while saving them changes it and reaches the round once it resumes. Quit
 * has a confirm question. The tests also call pauseApp and startApp through MicroEmulator, as the
 * phone would, and check by reflection that music, sounds, vibration, flashing lights and the key
 * light stop and that music comes back. Each round is driven through Player and ended with finish.
 */
package bradalio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import com.nokia.mid.ui.DeviceControl;

/** Jobs 10 and 11: the pause menu during a round, and pause and resume by the phone. */
public class PauseTest {

    /**
     * Key 5 during a round pauses it and shows the "Paused" list.
     */
    private static List pause() throws Exception {
        Phone.key(Phone.KEY_5);
        return Phone.waitFor(List.class, "Paused");
    }

    /** Moves the speed gauge of the in-game settings one step up and asks to save. */
    private static void speedUpAndSave() throws Exception {
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        Phone.press("Save");
    }

    /**
     * Waiting only for the canvas is not enough: the round must be playing, and the head must
     * actually move.
     */
    private static void resumes(Player round) throws Exception {
        Phone.press("Continue");
        Phone.waitFor("the round again", () -> Phone.current() == round.game && round.playing());
        // The sum of x and y changes whichever axis the snake moves along, so one value covers
        // both directions.
        int at = round.get("playerX") + round.get("playerY");
        Phone.waitFor("the snake moving", () -> round.get("playerX") + round.get("playerY") != at);
    }

    @Test
    public void keyPausesAndContinueResumes() throws Exception {
        Player round = Player.start();
        round.eat(2);
        List menu = pause();
        assertArrayEquals(new String[] {"Settings", "Quit"}, Phone.entries(menu));
        // The ticker reports the count that eat brought the round to.
        assertEquals("2 bugs eaten so far", menu.getTicker().getString());
        resumes(round);
        round.finish();
    }

    @Test
    public void inGameSettingsDiscardedOrSavedReachTheRound() throws Exception {
        Player round = Player.start();
        // AMBugs.state holds the stored settings, so it is compared before and after a discarded
        // change.
        long before = AMBugs.state;
        pause();
        Phone.select("Settings");
        Form form = Phone.waitFor(Form.class, "Settings");
        assertEquals("Speed", form.get(0).getLabel());
        assertEquals("Volume", form.get(1).getLabel());
        assertEquals("Sound", form.get(2).getLabel());
        assertEquals("Vibration", ((ChoiceGroup) form.get(3)).getString(0));
        speedUpAndSave();
        Phone.answer("Discard");
        Phone.waitFor(List.class, "Paused");
        // Discard must leave the stored settings untouched.
        assertEquals(before, AMBugs.state);

        Phone.select("Settings");
        Phone.waitFor(Form.class, "Settings");
        speedUpAndSave();
        Phone.answer("Save");
        assertEquals("Settings saved", Phone.waitFor(Alert.class, "Settings").getString());
        Phone.press("OK");
        Phone.waitFor(List.class, "Paused");
        int delay = round.get("frameDelay");
        // While paused, the saved speed in the low 8 bits of AMBugs.state already differs from the
        // round's frameDelay. The round has not picked it up yet.
        assertNotEquals(delay, AMBugs.state & 255);
        resumes(round);
        // The new speed reaches the round only on resume.
        assertEquals(AMBugs.state & 255, round.get("frameDelay"));
        round.finish();
    }

    @Test
    public void quitAsksNoGoesBackYesEnds() throws Exception {
        Player.start();
        pause();
        Phone.select("Quit");
        assertEquals("Do you want to quit the game?", Phone.text(Phone.answer("No")));
        Phone.waitFor(List.class, "Paused");
        Phone.select("Quit");
        Phone.answer("Yes");
        Phone.waitFor("the end", Phone::ended);
    }

    @Test
    public void phonePausesAndResumesTheRound() throws Exception {
        Player round = Player.start();
        // music on, from the in-game settings
        pause();
        Phone.select("Settings");
        Form form = Phone.waitFor(Form.class, "Settings");
        ((ChoiceGroup) form.get(2)).setSelectedIndex(0, true);
        ((ItemStateListener) form).itemStateChanged(form.get(2));
        Phone.press("Save");
        Phone.answer("Save");
        Phone.press("OK");
        resumes(round);
        // The music player is read from the game's sound field, and its playing flag is checked
        // before and after the phone's pause.
        Object music = Phone.field(round.game, "sound");
        assertTrue((Boolean) Phone.field(music, "playing"));

        MIDletAccess phone = MIDletBridge.getMIDletAccess(AMBugs.midlet);
        // pauseApp is called directly through MicroEmulator's access, as an incoming call would
        // trigger it on a phone.
        phone.pauseApp();
        assertFalse("the music", (Boolean) Phone.field(music, "playing"));
        assertFalse("the sounds", (Boolean) Phone.field(Phone.field(round.game, "bgSound"), "playing"));
        assertEquals("the vibra", 0L, Phone.field(DeviceControl.class, "vibraDuration"));
        assertEquals("the flashing lights", 0L, Phone.field(DeviceControl.class, "flashDuration"));
        // Index 1 of DeviceControl's lights array is the one the test checks for the key light.
        assertEquals("the keys' light", 0, ((int[]) Phone.field(DeviceControl.class, "lights"))[1]);
        // A phone pause must leave the game on its own pause list, not back in the round.
        Phone.waitFor(List.class, "Paused");
        phone.startApp();
        // After startApp the stored state must not be negative.
        assertTrue(AMBugs.state >= 0);
        resumes(round);
        assertTrue("the music again", (Boolean) Phone.field(music, "playing"));
        round.finish();
    }
}
