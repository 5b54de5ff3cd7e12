/*
 * Plays a round of the GameCanvas by reading and writing its private fields through reflection and
 * by sending arrow keys through Phone. A Player exists only once the round is playing, with state
 * 0. Steering keeps the snake away from the border and an obstacle; bugAhead and eat put the bug
 * in the head's way; end and finish wait for state 10, the end box, and go on to the results.
 * Tests call these repeatedly from waitFor loops, so each call acts once and returns quickly.
 */
package bradalio;

import java.lang.reflect.Field;

/** Test helper: plays a round of the running GameCanvas with the arrow keys, as a player does. */
final class Player {

    final GameCanvas game;

    Player(GameCanvas game) throws Exception {
        this.game = game;
        // State 0 is play; the canvas may still show its start while the round is being set up.
        Phone.waitFor("the round", () -> get("state") == 0);
    }

    /** Starts the MIDlet afresh and plays: the menu, Play, then the board. */
    static Player start() throws Exception {
        Phone.start();
        Phone.toMenu();
        return play();
    }

    /** Plays from the main menu: Play, then the board. */
    static Player play() throws Exception {
        Phone.select("Play");
        return new Player(Phone.waitFor(GameCanvas.class, null));
    }

    int get(String name) throws Exception {
        // Going through Number lets byte, short and int fields all be read the same way.
        return ((Number) Phone.field(game, name)).intValue();
    }

    boolean flag(String name) throws Exception {
        return (Boolean) Phone.field(game, name);
    }

    /**
     * setInt only fits fields that accept an int value.
     */
    void set(String name, int value) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        field.setInt(game, value);
    }

    short[] score() throws Exception {
        return (short[]) Phone.field(game, "scoreBuffer");
    }

    int marks() throws Exception {
        // recordBuffer holds three characters per mark.
        return ((StringBuffer) Phone.field(game, "recordBuffer")).length() / 3;
    }

    boolean playing() throws Exception {
        return get("state") == 0;
    }

    /** Turns away from the border ahead, and early near the obstacle (x 24 to 54, y 30 to 54). */
    void steer() throws Exception {
        int x = get("playerX");
        int y = get("playerY");
        // Right of x 120, or left of x 40 (80 in the upper rows near the obstacle), the snake
        // turns: up in the lower part of the board, down otherwise.
        if (get("dirX") > 0 && x > 120 || get("dirX") < 0 && x < (y < 64 ? 80 : 40)) {
            Phone.key(y > 110 ? Phone.UP : Phone.DOWN);
        }
        // The same rule on the other axis: past y 160 going down, or above y 40 (80 in the left
        // columns) going up, it turns away from the side it is on.
        if (get("dirY") > 0 && y > 160 || get("dirY") < 0 && y < (x < 64 ? 80 : 40)) {
            Phone.key(x > 88 ? Phone.LEFT : Phone.RIGHT);
        }
    }

    /** Puts the bug just in front of the head, off its line by that many pixels. */
    void bugAhead(int off) throws Exception {
        int x = get("playerX");
        int y = get("playerY");
        int dx = get("dirX");
        // Along the way of motion the bug sits one pixel ahead of the head; across it, it sits one
        // pixel back plus off. Moving right from (50, 70) with off 8 gives (51, 77).
        int bugX = dx != 0 ? x + dx : x - 1 + off;
        int bugY = dx != 0 ? y - 1 + off : y + get("dirY");
        set("targetStartX", bugX);
        set("targetStartY", bugY);
        set("targetX", bugX);
        set("targetY", bugY);
    }

    /** Eats bugs put in the snake's way until that many are eaten. */
    void eat(int bugs) throws Exception {
        // Each pass steers, places a bug and waits 80 ms, until element 0 of the score reaches the
        // target.
        while (score()[0] < bugs) {
            if (!playing()) {
                // The failure message names the popupResult and how many bugs were eaten.
                throw new AssertionError("the round ended (" + get("popupResult") + ") with " + score()[0] + " bugs eaten");
            }
            steer();
            bugAhead(0);
            Thread.sleep(80);
        }
    }

    /** Waits for the end of the round, steering away from the border meanwhile if asked. */
    int end(boolean steering) throws Exception {
        Phone.waitFor("the end of the round", () -> {
            if (steering) {
                steer();
            }
            // State 10 is the end box, and popupResult then says why the round ended.
            return get("state") == 10;
        });
        return get("popupResult");
    }

    /** Lets the round end at the border if it still runs, and goes on to its results. */
    void finish() throws Exception {
        end(false);
        // Key 5 on the end box leads to the results.
        Phone.key(Phone.KEY_5);
        Phone.waitFor("the results", () -> Phone.current() instanceof StatusForm);
    }
}
