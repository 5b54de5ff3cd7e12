/*
 * Drives the MIDlet under MicroEmulator for the tests. It reads the current screen from the
 * display access, sends key presses and command actions to it, and reads private fields by
 * reflection. The MIDlet changes screens on its own threads, so every step waits by polling, with
 * a 20-second limit, until the expected screen or condition appears. start must come first in each
 * test: it boots the headless host once, and on later calls it ends any running round and the
 * MIDlet, empties the record store and restarts in the same host.
 */
package bradalio;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Test helper: starts the MIDlet in MicroEmulator's headless host, as the phone does, and drives it. */
final class Phone {

    /**
     * The arrows and fire are the negative game-key codes the canvas receives. KEY_5 is the
     * character code of '5'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, KEY_5 = '5';

    private Phone() {
    }

    /** Starts the MIDlet afresh, with an empty record store. */
    static void start() throws Exception {
        // Only the first test boots the host, with an in-memory record store and the system class
        // loader, so test code and MIDlet share the same classes and statics.
        if (MIDletBridge.getMicroEmulator() == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "bradalio.AMBugs"});
            waitFor("the MIDlet", () -> AMBugs.midlet != null && current() != null);
        } else {
            if (current() instanceof GameCanvas) {
                // a round left on (a test that failed): end it as a player does, or its threads outlive the MIDlet
                boolean over = (Integer) field(current(), "state") == 10;
                key(KEY_5);
                if (!over) {
                    select("Quit");
                    answer("Yes");
                }
                waitFor("the round's end", () -> !(current() instanceof GameCanvas));
            }
            // A test may already have ended the MIDlet, so exitApp runs only when it has not.
            if (!ended()) {
                AMBugs.exitApp();
            }
            // Deleting every store gives the next MIDlet the empty storage of a fresh install.
            MIDletBridge.getRecordStoreManager().deleteStores();
            // what a new virtual machine starts with
            AMBugs.bestRoute = 0;
            restart();
        }
    }

    /** Starts the MIDlet again in the same host, with the same record store, after it ended. */
    static void restart() throws Exception {
        // The old instance is kept so the wait can tell when a new one has taken its place.
        AMBugs old = AMBugs.midlet;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor("the MIDlet again", () -> AMBugs.midlet != old && current() != null);
    }

    /** Waits for the end of the logo and skips to the main menu with a key. */
    static List toMenu() throws Exception {
        // Phase 2 is the last logo frame; key 5 before that may not reach the menu.
        waitFor("the last logo frame", () -> current() instanceof IntroCanvas && (Integer) field(current(), "phase") == 2);
        key(KEY_5);
        return waitFor(List.class, "Menu");
    }

    /** Whether the MIDlet has ended: destroyApp ran and the host took the screen back. */
    static boolean ended() {
        // Both must hold: routeTimes is cleared when destroyApp runs, and the host no longer
        // reports this MIDlet as current.
        return AMBugs.routeTimes == null && MIDletBridge.getCurrentMIDlet() != AMBugs.midlet;
    }

    static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
    }

    static Displayable current() {
        // Any runtime failure while reading the display, such as between two MIDlet instances,
        // counts as no screen.
        try {
            return access().getCurrent();
        } catch (RuntimeException e) {
            return null;
        }
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Check check) throws Exception {
        // The deadline is 20 seconds with a poll every 20 ms. The error message describes whatever
        // screen is showing then.
        long end = System.currentTimeMillis() + 20000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited in vain for " + what + "; the screen is " + describe(current()));
            }
            Thread.sleep(20);
        }
    }

    static <T> T waitFor(Class<T> type, String title) throws Exception {
        // A null title accepts any screen of that type.
        waitFor(type.getSimpleName() + " " + title, () -> type.isInstance(current())
                && (title == null || title.equals(current().getTitle())));
        return type.cast(current());
    }

    static void key(int code) {
        access().keyPressed(code);
        access().keyReleased(code);
    }

    static Vector<?> commands(Displayable d) throws Exception {
        // Displayable keeps its commands behind a method that is not public, so it is called by
        // reflection.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (Vector<?>) m.invoke(d);
    }

    static Command command(Displayable d, String label) throws Exception {
        for (Object c : commands(d)) {
            // The first command with that label wins, and null means none, which press relies on
            // while it waits.
            if (((Command) c).getLabel().equals(label)) {
                return (Command) c;
            }
        }
        return null;
    }

    /** Presses the command of that label on the current screen. */
    static void press(String label) throws Exception {
        // Commands can be added just after a screen appears, so the wait is for the command and
        // not just the screen.
        waitFor("the command " + label, () -> command(current(), label) != null);
        // The screen is read once so the command and the displayable passed with it belong
        // together.
        Displayable d = current();
        access().commandAction(command(d, label), d);
    }

    /** Answers the question that shows with the command of that label; returns the question. */
    static Form answer(String label) throws Exception {
        Form question = waitFor(Form.class, "Confirm");
        press(label);
        return question;
    }

    /** Selects an entry of the current list. */
    static void select(String entry) throws Exception {
        waitFor("a list with " + entry, () -> current() instanceof List
                && java.util.Arrays.asList(entries((List) current())).contains(entry));
        List list = (List) current();
        // The entry is selected first, and then SELECT_COMMAND is sent, which is how an implicit
        // List reports a click.
        list.setSelectedIndex(java.util.Arrays.asList(entries(list)).indexOf(entry), true);
        access().commandAction(List.SELECT_COMMAND, list);
    }

    static String[] entries(List list) {
        String[] entries = new String[list.size()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = list.getString(i);
        }
        return entries;
    }

    /**
     * The texts of StringItems are joined with no separator, and other items are skipped.
     */
    static String text(Form form) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            if (item instanceof StringItem) {
                text.append(((StringItem) item).getText());
            }
        }
        return text.toString();
    }

    static Object field(Object owner, String name) throws Exception {
        // Passing a Class reads a static field of that class; any other object reads its own
        // instance field.
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    /**
     * Used only in timeout messages, to show what was on the screen instead.
     */
    static String describe(Displayable d) {
        if (d == null) {
            return "none";
        }
        String s = d.getClass().getSimpleName() + " '" + d.getTitle() + "'";
        if (d instanceof List) {
            s += " " + java.util.Arrays.toString(entries((List) d));
        } else if (d instanceof Form) {
            s += " " + text((Form) d);
        }
        return s;
    }
}
