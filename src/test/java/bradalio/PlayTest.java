/*
 * Plays single rounds through Player and reads the GameCanvas's private fields to check movement,
 * turning, eating, marks, holes, the enemy and each way a round ends. The end box is checked to
 * move with the arrows and to lead to the results. Some tests move the bug or the enemy by writing
 * its fields directly so that they meet the snake at will. One test calls spawnTarget by
 * reflection.
 */
package bradalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Random;

import javax.microedition.lcdui.List;

import org.junit.Test;

/** Job 8: a round, from the board to its end box. */
public class PlayTest {

    /**
     * The popupResult values for a round ended by the border, by the snake itself and by the
     * enemy.
     */
    private static final int BORDER = 4, ITSELF = 8, ENEMY = 16;

    @Test
    public void snakeMovesTurnsAndEndsAtTheBorder() throws Exception {
        Player round = Player.start();
        int x = round.get("playerX");
        int y = round.get("playerY");
        Phone.waitFor("the snake moving", () -> round.get("playerX") != x || round.get("playerY") != y);
        // A turn at right angles to the current way: up when moving sideways, left when moving
        // vertically.
        int turn = round.get("dirX") != 0 ? Phone.UP : Phone.LEFT;
        Phone.key(turn);
        Phone.waitFor("the turn", () -> turn == Phone.UP ? round.get("dirY") == -1 : round.get("dirX") == -1);
        // Without steering the snake runs on into the border.
        assertEquals(BORDER, round.end(false));
        int box = round.get("popupState");
        Phone.key(Phone.LEFT);
        // popupState packs the box's x in its low 9 bits and its y in the next 9. LEFT takes 2
        // from x, so an x of 40 becomes 38.
        Phone.waitFor("the box moved left", () -> (round.get("popupState") & 0x1ff) == (box & 0x1ff) - 2);
        Phone.key(Phone.DOWN);
        // DOWN adds 2 to the y held in bits 9 to 17.
        Phone.waitFor("the box moved down", () -> (round.get("popupState") >>> 9 & 0x1ff) == (box >>> 9 & 0x1ff) + 2);
        Phone.key(Phone.KEY_5);
        Phone.waitFor(StatusForm.class, "Results");
    }

    @Test
    public void bugsEatenScoreAndMarksFlash() throws Exception {
        Player round = Player.start();
        round.eat(6);
        // Element 0 of scoreBuffer counts the bugs eaten this round.
        assertEquals(6, round.score()[0]);
        // a bug touched off its line runs away, leaving marks that flash later
        Phone.waitFor("a mark", () -> {
            round.steer();
            round.bugAhead(8);
            // Each try moves the bug 8 pixels off the head's line and gives the game 100 ms to
            // react.
            Thread.sleep(100);
            return round.marks() > 0;
        });
        // The flash may not come before the round ends, so either outcome ends the wait.
        Phone.waitFor("a mark flashing", () -> !round.playing() || round.get("flashPhase") != 0);
        round.finish();
    }

    @Test
    public void holeThenEnemyThatCatchesTheSnake() throws Exception {
        Player round = Player.start();
        boolean[] hole = {false};
        // the fourth kind of bug, touched off its line, opens a hole; the first, second and fifth
        // call the enemy out; a bug of another kind is eaten, and the next comes
        Phone.waitFor("the hole, then the enemy on the snake", () -> {
            round.steer();
            if (round.flag("roundPending")) {
                int kind = round.get("currentPath");
                // Before the hole, kind 3 is put off the line and the others are eaten. After it,
                // kinds other than 2 and 3 are put off the line to call the enemy.
                round.bugAhead((hole[0] ? kind != 2 && kind != 3 : kind == 3) ? 8 : 0);
                Thread.sleep(300);
            } else if (!hole[0] || round.get("targetVisible") == 0) {
                // A pending round with no visible target is taken as the hole having opened.
                hole[0] |= round.get("targetVisible") == 0;
                // off the board it goes
                round.set("targetDrawX", -100);
            } else {
                // The enemy is moved onto the head so it catches the snake at once.
                round.set("targetDrawX", round.get("playerX"));
                round.set("targetDrawY", round.get("playerY"));
            }
            return !round.playing();
        });
        assertTrue("the hole", hole[0]);
        assertEquals(ENEMY, round.get("popupResult"));
        round.finish();
    }

    @Test
    public void roundEndsWhenTheSnakeBitesItself() throws Exception {
        Player round = Player.start();
        // Fourteen bugs make the body long enough for a three-turn loop to meet it.
        round.eat(14);
        // a tight loop, clear of the obstacle: the head comes back onto the body behind it
        Phone.waitFor("room for a loop", () -> {
            round.steer();
            int x = round.get("playerX");
            int y = round.get("playerY");
            // Moving vertically in the middle band, the snake turns sideways, away from the x of
            // 88, to reach open ground.
            if (round.get("dirY") != 0 && y > 75 && y < 140) {
                Phone.key(x > 88 ? Phone.LEFT : Phone.RIGHT);
            }
            // two tiles straight behind the head, for the loop to come back onto
            return round.get("dirX") != 0 && round.get("stepCount") > 3 * round.get("tileSize")
                    && x > 40 && x < 120 && y > 65 && y < 150 || !round.playing();
        });
        // The loop turns to one side, then against the original way, then back, so the head lands
        // on the body behind it.
        int way = round.get("dirX");
        int side = round.get("playerY") > 105 ? Phone.UP : Phone.DOWN;
        Phone.key(side);
        Phone.waitFor("the first turn", () -> round.get("dirY") != 0 || !round.playing());
        Phone.key(way > 0 ? Phone.LEFT : Phone.RIGHT);
        Phone.waitFor("the second turn", () -> round.get("dirX") == -way || !round.playing());
        Phone.key(side == Phone.UP ? Phone.DOWN : Phone.UP);
        // The last key comes without steering, and the round must end by the snake biting itself.
        assertEquals(ITSELF, round.end(false));
        round.finish();
    }

    @Test
    public void enemyComingOutJustAheadOfTheHead() throws Exception {
        Player round = Player.start();
        // The round is paused so the head stays put while the bug's place is worked out.
        Phone.key(Phone.KEY_5);
        Phone.waitFor(List.class, "Paused");
        // a bug stuck two pixels ahead of the head's front, on its line: the enemy has no way to go
        int tile = round.get("tileSize");
        int dx = round.get("dirX");
        int dy = round.get("dirY");
        // Along the way of motion the bug sits 2 pixels past the head's front edge: tile + 2
        // ahead, or -2 behind. Across it, the bug is centred on the tile. With tile 8 and dirX 1,
        // x is playerX + 10 - targetWidth / 2.
        int x = round.get("playerX") + (dx == 0 ? tile / 2 : dx > 0 ? tile + 2 : -2) - round.get("targetWidth") / 2;
        int y = round.get("playerY") + (dy == 0 ? tile / 2 : dy > 0 ? tile + 2 : -2) - round.get("targetHeight") / 2;
        Method spawn = GameCanvas.class.getDeclaredMethod("spawnTarget", Random.class, int.class, int.class, boolean.class);
        spawn.setAccessible(true);
        // spawnTarget must succeed and leave a visible target. The round stays paused, and the
        // next Phone.start ends it.
        assertTrue((Boolean) spawn.invoke(round.game, new Random(), x, y, true));
        assertTrue(round.get("targetVisible") > 0);
    }
}
