/*
 * Runs the game screen on two threads that share this object's fields. The loader thread reads the
 * level's traits, sounds, cell transforms and board layout. It decodes the run-length coded
 * sprites and draws the tiled board into an off-screen buffer, then meets the game thread in a
 * wait/notify handshake on the state field. After that it stays on as the decoder for enemy
 * animation frames. The game thread, started by the first showNotify, moves the head a pixel per
 * tick, lays a striped trail that the tail erases by replaying queued turn records, moves the
 * target and detects hits by copying the area around the head into a small image and matching
 * pixel colours. A hit opens a movable result box, and a key there sets state 30 so releaseAndNext
 * frees everything and opens the status form; the int constructor instead decodes one sprite for
 * getSprite and loadFrame.
 */
package bradalio;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Ticker;

class GameCanvas extends FullCanvas implements CommandListener, Runnable {
    /**
     * Clearance in pixels that showResultBox keeps between the result box and the point at the
     * front of the head.
     */
    static final int MARGIN = 5;
    /**
     * Width of the black frame around the board, read from the level stream; boardRight and
     * boardBottom are the canvas size minus it.
     */
    private int border;
    /**
     * First entry number from header entry 0. Preview mode adds the sprite index to it, and the
     * full load adds counter * 2 to it to find the level stream.
     */
    private short logoStart;
    /**
     * Colour keys in 12-bit RGB that sampled pixels are compared with. Keys 0 and 1 are the
     * current path sprite's body and edge colours. Key 2 is never set and stays zero, which
     * matches black such as the border. Key 3 is the marker colour, and keys 4 to 6 are the three
     * outer trail colours.
     */
    private short[] scratch = {};
    private Random random;
    private Thread gameThread;
    /**
     * Cleared by showResultBox, the cancel command or a key in the result box to end the current
     * loop in run; run sets it again before the result-box loop.
     */
    private volatile boolean running = true;
    /**
     * Set in hideNotify and cleared in showNotify; both loops in run park on this object's monitor
     * while it is set.
     */
    private volatile boolean paused = false;
    /**
     * Pause handshake between the game and loader threads. 1 asks the loader to drop its frame
     * buffers and wait on loaderThread, 2 asks it to reallocate them and signal back, and 0 means
     * both run. paint draws nothing unless it is 0.
     */
    private byte threadState;
    /**
     * Screen phase shared by all threads: -2 before loading, -10 and below for the single-sprite
     * preview, -1 while one thread waits at a start handshake, 0 playing, 1 menu requested, 2
     * leaving the menu, 10 result box, 12 back from settings, 20 quit, 30 go on to the status
     * form. The loader's decode loop ends once it reaches 20.
     */
    private volatile int state = -2;
    private List menuList;
    private Sound sound;
    private Sound bgSound;
    /**
     * Six clips read from consecutive entries. The first five belong to the five paths and are
     * loaded into bgSound when a round starts; the last is loaded by startMusic as the halt effect
     * when music is off.
     */
    private byte[][] soundData;
    /**
     * Copied from bit 46 of AMBugs.state, and cleared whenever DeviceControl throws an
     * IllegalStateException.
     */
    private boolean vibrateEnabled;
    private Image backBuffer;
    private Graphics backGraphics;
    private DirectGraphics backDirect;
    /**
     * Pixels of one board cell in 12-bit RGB, drawn once per cell with that cell's transform from
     * tileColors.
     */
    private short[] boardPixels;
    private int cellWidth;
    private int cellHeight;
    private int gridColumns;
    /**
     * One DirectGraphics rotation or flip value per board cell, looked up in palette from the
     * level's byte table.
     */
    private int[] tileColors;
    /**
     * Holds the board layout shorts while loading. From run on, it holds pixels read back from the
     * sprite image for collision tests, and its size is the sprite image's area.
     */
    private short[] pixelBuffer;
    private Image spriteImage;
    private Graphics spriteGraphics;
    private DirectGraphics spriteDirect;
    private byte[] audioBuffer;
    /**
     * False while the head is inside the target but not yet lined up with it, which makes each
     * tick start from hitCode 1. It is also false during loading and in the result phase.
     */
    private boolean roundStarted;
    private int tileSize;
    private int halfTile;
    private short[] playerPixels;
    /**
     * For each row of the head sprite, the number of transparent pixels before its outline within
     * the front half. indexMap uses it to sample one outline pixel per row or column.
     */
    private byte[] hitIndices = {};
    private Image turnImage;
    /**
     * Direction last asked for by a key, coded -1 left, 1 right, -2 up, 2 down. run applies it
     * only on the first tick of a frame batch and only when the turning rules allow.
     */
    private volatile int pendingDir;
    private int turnDirX;
    private int turnDirY;
    /**
     * True if the direction before the last turn pointed right or down; the trail-collision rule
     * uses it near a fresh corner.
     */
    private boolean wasRight;
    /**
     * Top-left of the head sprite. It advances by dirX and dirY each tick and steps back one pixel
     * on ticks where the head is halted.
     */
    private volatile int playerX;
    private volatile int playerY;
    /**
     * Pixels the head has travelled since its last turn; a turn resets it to one tile. Tail steps
     * taken while no turn is queued subtract from it, and it gates turns and the trail-hit rule.
     */
    private int stepCount;
    private int dirX;
    private int dirY;
    /**
     * History of the trail's jagged edges: entries 0 to 3 for one edge and 4 to 7 for the other,
     * newest first. run shifts the whole array one place after each stripe and clears it at every
     * turn.
     */
    private int[] recentMoves = new int[8];
    /**
     * Phase counter for nextRandomWalk. Positive values count down a phase that keeps an edge near
     * lastMove; negative values count up a freer phase whose bias follows moveFlip.
     */
    private int moveCooldown = -3;
    private int lastMove;
    private int moveFlip = -1;
    private byte lastDirX;
    private byte lastDirY;
    /**
     * speedCounter counts tail steps since the tail's last turn, and speedSaved keeps the count of
     * the segment before. While speedCounter is at most speedMin, the tail's erase line is
     * shortened.
     */
    private short speedMin = 3;
    private short speedCounter = 15;
    private short speedSaved = speedCounter;
    /**
     * Top-left of the one-pixel stripe where the trail is drawn each tick. computeBounds places it
     * near the middle of the head, and it moves with the head.
     */
    private int edgeX;
    private int edgeY;
    private int colWidth;
    private int colHeight;
    /**
     * Offset and size of the front half of the head inside the sprite image, read back with
     * getPixels for collision sampling; computeBounds sets them for the current direction.
     */
    private int originA;
    private int originB;
    private int rowLength;
    private int rowCount;
    /**
     * Sprite drawn at the tail's position; the loader recolours its opaque pixels on every pass.
     */
    private short[] tailPixels;
    private int tailSize;
    /**
     * While loading, the width and height of the image just read. From run on, the tail sprite's
     * top-left.
     */
    private volatile int startX;
    private volatile int startY;
    /**
     * While loading, the reference step number that asset entries are matched against. In play,
     * the tail steps left before it reaches the next turn record, where -1 means no turn is
     * queued.
     */
    private int pendingSteps;
    private int tailDirX;
    private int tailDirY;
    /**
     * One-pixel line at the tail's rear where the board is restored as the tail advances;
     * updateOffsets places it for tailDirX and tailDirY.
     */
    private int tailEraseX;
    private int tailEraseY;
    private int eraseWidth;
    private int eraseHeight;
    /**
     * The low byte and the next byte give the minimum width and height of the sprite image, 12 by
     * 12.
     */
    private int minSpriteSize = 3084;
    /**
     * Per path. The level stream first stores a 16-bit flags word here. loadLevel then packs the
     * edge colour into bits 48 to 63, the body colour into 32 to 47, the flags into 16 to 31, the
     * sprite height into 8 to 15 and the width into 0 to 7.
     */
    private long[] bugTraits = new long[5];
    /**
     * Committed top-left of the target sprite. targetStartX and targetStartY hold the proposed
     * next spot, copied here on the next tick only when the check left moveStep at 0.
     */
    private volatile int targetX;
    private volatile int targetY;
    /**
     * Set when the target has taken a proposed step; the next paint, or the tick itself when no
     * paint follows, checks that spot and clears the flag.
     */
    private volatile boolean targetHit;
    /**
     * Read from the level header to find the level stream, then reused as a tick count. It
     * advances only while a marker is pending and no explosion runs, and marker due times are
     * expressed in these ticks.
     */
    private int counter;
    /**
     * Carries the trail colours from loadLevel to run. In play it is the due tick of the earliest
     * marker, or 0 when none is pending; in the result phase it is the time of the next light
     * flash.
     */
    private long timeRecord;
    /**
     * maxMarks allows one marker per 625 square pixels of board. markLimit is raised by one
     * whenever the catch count divided by three exceeds it, and it caps the number of pending
     * markers.
     */
    private byte maxMarks;
    private byte markLimit;
    private short[] markerPixels;
    private byte hitMarkWidth;
    private byte hitMarkHeight;
    /**
     * Pending markers as three chars each: x, y and due tick. They are kept in ascending due
     * order, so the first record detonates next.
     */
    private StringBuffer recordBuffer;
    private short[] flashPixels;
    private int flashX = -100;
    private int flashY;
    private int flashWidth;
    private int flashHeight;
    private int flashColor;
    /**
     * Negative values are a marker's fuse, counted from -1 down to -20 on frame ticks. 1 to 5 are
     * explosion frames, advanced by paint, and 0 means idle.
     */
    private volatile int flashPhase;
    /**
     * Command to the loader's decode loop: 10 while loading assets, 2 start the intro image, 1 go
     * on decoding, 4 switch to the loop image, 0 idle. The loader negates 2, 4 and 10 once it has
     * acted on them.
     */
    private volatile int decodeRequest;
    /**
     * Buffer handshake with paint: 3 restart into enemyFrameMain, 0 decoding, 1 a frame is ready,
     * 2 paint has taken it, so the loader may copy it into the other buffer and decode the next
     * frame.
     */
    private volatile int frameMode;
    private short[] enemyFrameMain;
    private short[] enemyFrameAlt;
    private short[] enemyFrameCurrent;
    private volatile short[] enemyFrame;
    /**
     * Every enemy frame decoded in advance when memory allows; when set, paint steps through it
     * instead of the two-buffer handshake.
     */
    short[][] frameSequence;
    /**
     * While loading, it holds a level-stream byte negated. With frameSequence it packs the loop
     * start frame in bits 16 to 23, the frame count in bits 8 to 15 and the current frame in bits
     * 0 to 7.
     */
    int levelIndex;
    /**
     * The eight DirectGraphics transforms: four rotations and four flipped versions. They are
     * picked at random for enemies and explosions and by index for board cells.
     */
    private int[] palette = {0, 90, 180, 270, DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.FLIP_VERTICAL, DirectGraphics.FLIP_HORIZONTAL | 90, DirectGraphics.FLIP_HORIZONTAL | 270};
    Thread loaderThread;
    /**
     * First seven header bytes of the enemy loop image as one number: background colour in bits 40
     * to 55, width in 32 to 39, height in 24 to 31, frame count in 16 to 23, and the offset of the
     * colour codes in 0 to 15. enemyIntroHeader has the same layout.
     */
    private long enemyLoopHeader;
    /**
     * True while no enemy is on the board; spawnTarget clears it, and paint sets it once the enemy
     * has left the board.
     */
    private boolean roundPending = true;
    private int scoreLimit;
    private int frameRate = 220;
    /**
     * Bits 8 and up hold the number of paints per animation step; bits 0 to 7 count down to the
     * next step, and paint reloads them from the high part.
     */
    private volatile int animCounter;
    private volatile int targetDrawX;
    private volatile int targetDrawY;
    private volatile int enemyTransform;
    private volatile int targetDrawWidth;
    private volatile int targetDrawHeight;
    /**
     * How paint draws the enemy: 0 as a growing black disc, 1 as an animated frame, 2 as an
     * animated frame that homes on the head.
     */
    private volatile byte targetVisible;
    private long enemyIntroHeader;
    /**
     * Set per path in resetRound. bounceMode makes a glancing touch spawn a growing disc, stuck
     * lets an enemy appear after the target's third flight, and zigzag makes a charge home on the
     * head.
     */
    private boolean stuck;
    private boolean bounceMode;
    /**
     * A third of the board's width plus height, less four borders, rounded up to even; spawnTarget
     * scales the disc size from it.
     */
    private int boardWidth;
    private byte moveKind;
    /**
     * Unit step of a charging enemy, each -1, 0 or 1, chosen by computeSegment; moveTarget adds it
     * once or twice per step.
     */
    private int stepDX;
    private int stepDY;
    /**
     * Remaining steps of the current enemy charge; 0 means the enemy drifts or grows in place.
     */
    private int bounceSteps;
    private boolean zigzag;
    private short zigzagAmp;
    /**
     * Final size of the growing disc. computeSegment also keeps a third of it clear of the board
     * edges.
     */
    private int targetSize;
    private int minSteps;
    private int stepRange;
    private final int canvasWidth = getWidth();
    private final int canvasHeight = getHeight();
    private int boardRight;
    private int boardBottom;
    /**
     * Zero while playing. Otherwise it holds the result box packed as laid out in showResultBox,
     * and its non-zero value tells keyPressed, paint and the light helpers that the box is up.
     */
    private volatile int popupState;
    /**
     * Milliseconds per displayed frame, from the low byte of AMBugs.state; raised when frames
     * overrun.
     */
    private long frameDelay;
    private long lastTickTime;
    /**
     * Running sums and counts of how far each sleep overshot its request, kept apart for frames
     * that spent time computing (A) and frames that did not (B). The matching average is
     * subtracted from the next sleep.
     */
    private int frameTimeA = 1;
    private int frameCountA = 1;
    private int frameTimeB = 1;
    private int frameCountB = 1;
    private int idleCount;
    private Font popupFont;
    private String popupText;
    /**
     * Hit code that ended the game, passed on to the status form.
     */
    private byte popupResult = 0;
    /**
     * When the current halt against an obstacle began, or 0; the grace period is measured from it.
     * In the result phase it is reused as the time of the enemy's last move.
     */
    private long dragStartTime;
    /**
     * False while the head is halted, which also freezes the trail stripe and the tail.
     */
    private boolean advancing = true;
    /**
     * Catch statistics: [0] count, [1] total seconds offset by Short.MIN_VALUE, [2] fastest round,
     * [3] slowest round, both in seconds.
     */
    private short[] scoreBuffer;
    /**
     * Sprites of the five paths; the current one is also held in targetPixels.
     */
    private short[][] pathFrames = new short[5][];
    private short[] targetPixels;
    /**
     * Index of the current path into pathFrames, bugTraits, soundData and the route tables; -1
     * before the first round, so any pick differs from it.
     */
    private byte currentPath = -1;
    /**
     * Seconds spent on the current round, summed by accumulateTime while the screen is shown.
     */
    private short scoreBonus;
    private long startMillis;
    private int targetStartX;
    private int targetStartY;
    private byte targetWidth;
    private byte targetHeight;
    /**
     * Countdowns to the next pattern change on the x and y channels; -1 disables a channel and 0
     * fires on the next move.
     */
    private int pathXCounter;
    /**
     * Pattern words that steer the target. Bit 0 enables the channel, bits 1 to 4 pick the x and y
     * delta modes, bit 5 swaps deltas, bits 6 and 7 re-sign x and y, and bits 8 to 9 pick the sign
     * mode. Bits 10 to 19 give the countdown base and spread, 20 to 35 the delta bases and
     * spreads, and, used from timeB, 36 to 43 the move interval.
     */
    private long timeA;
    private long timeB;
    private int pathYCounter;
    /**
     * Set when the deltas changed; the next move restarts stepsLeftX and stepsLeftY from them.
     */
    private boolean needRedraw;
    /**
     * Ticks skipped between target moves, derived from the path's flags; pathStep counts them
     * down.
     */
    private int basePathStep;
    private int pathStep;
    private int pathOffsetX;
    private int pathOffsetY;
    private boolean paintOnly;
    /**
     * Pixels the target moves per step, 1 to 5 after resetRound; signX and signY are plus or minus
     * this value.
     */
    private int startDirection;
    private int signX;
    private int signY;
    /**
     * Steps the target takes on each axis before its step counts restart; stepsLeftX and
     * stepsLeftY count them down.
     */
    private int deltaX;
    private int deltaY;
    private int stepsLeftX;
    private int stepsLeftY;
    /**
     * Result of checking the target's proposed spot: 0 free, 3 blocked. 1 and 2 are used briefly
     * while choosing which axis to reverse.
     */
    private int moveStep;
    private int idleFlag;
    private int retryCount;
    private long bounceDeadline;
    private boolean forceBounce;
    private boolean noBounce;
    /**
     * Shared with AMBugs: five chars per path naming pattern slots in ranked order, plus a last
     * char holding one flag bit per path.
     */
    private StringBuffer routeBuffer;
    /**
     * Per path and slot, the stored pattern words; routeStats keeps the high bits of timeB in [0]
     * and the seconds the round lasted in [1].
     */
    private long[][] routeTimes;
    private short[][][] routeStats;
    /**
     * Index into routeBuffer of the replayed pattern's rank, or -1 when the pattern was random.
     */
    private byte directionLock = -1;
    /**
     * One char per pattern stored this session: the path times eight plus the slot.
     */
    private StringBuffer roundRoutes;
    /**
     * Ticks since an enemy appeared, counted while it is not charging. 0 allows a new enemy, and
     * run resets it to 0 after scoreLimit ticks once the enemy is gone.
     */
    private int roundTicks;
    /**
     * Drift of a resting enemy, moving it one pixel on each axis every driftDelay + 1 ticks;
     * rerollTimers changes it.
     */
    private int driftX;
    private int driftY;
    private int driftDelay;
    private int delayFrames;
    /**
     * Cleared once DeviceControl rejects a light level; after that no light changes are made.
     */
    private boolean lightsOn = true;
    private boolean soundOn;
    /**
     * Sixteen 4-bit light levels; setLightsFor reads the one starting at the bit offset it is
     * given.
     */
    private long lightBits = -3320375060912201279L;

    /**
     * Preview mode: stores the entry as a state of -10 or less, so loadLevel decodes just that one
     * sprite on the calling thread and returns.
     */
    GameCanvas(int entry) throws Throwable {
        this.state = -10 - entry;
        loadLevel();
    }

    /**
     * Returns the decoded preview sprite, or null outside preview mode.
     */
    short[] getSprite() {
        if (this.state <= -10) {
            return this.targetPixels;
        }
        return null;
    }

    /**
     * In preview mode, the second byte of header entry 0 as read by loadLevel.
     */
    int getCounter() {
        return this.counter;
    }

    /**
     * In preview mode, decodes the sprite for a positive input and returns its size packed as
     * height << 16 | width; for example, 24 by 16 gives 0x00100018. An input of 0 or less returns
     * the current sprite's size, and outside preview mode the result is -1.
     */
    int loadFrame(int input) throws Throwable {
        if (this.state <= -10) {
            if (input > 0) {
                this.state = -10 - input;
                loadLevel();
            }
            return this.startY << 16 | this.startX;
        }
        return -1;
    }

    /**
     * Builds the loading screen in the back buffer and starts the loader thread at top priority;
     * the game thread starts later, from showNotify.
     */
    GameCanvas() throws Throwable {
        this.random = new Random(System.currentTimeMillis());
        // Three strings: [0] becomes the result box text, and [1] and [2] are drawn on the loading
        // screen.
        String[] texts = AMBugs.loadStrings("\116\117\120");
        this.loaderThread = new Thread(this);
        this.loaderThread.setPriority(Thread.MAX_PRIORITY);
        this.popupText = texts[0];
        this.backBuffer = Image.createImage(this.canvasWidth, this.canvasHeight);
        this.backGraphics = this.backBuffer.getGraphics();
        this.backDirect = DirectUtils.getDirectGraphics(this.backGraphics);
        this.backGraphics.setGrayScale(230);
        this.backGraphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
        Font font = Font.getDefaultFont();
        int textHeight = font.getHeight();
        // Both lines are bottom-anchored two font heights apart, so they sit with one blank line
        // between them around the middle of the screen.
        int yCenter = (this.canvasHeight - textHeight * 2) / 2;
        this.backGraphics.setGrayScale(0);
        this.backGraphics.drawString(texts[1], (this.canvasWidth - font.stringWidth(texts[1])) / 2, yCenter, Graphics.BOTTOM | Graphics.LEFT);
        this.backGraphics.drawString(texts[2], (this.canvasWidth - font.stringWidth(texts[2])) / 2, yCenter + 2 * textHeight, Graphics.BOTTOM | Graphics.LEFT);
        // the loader draws the board on the back buffer: it starts once that is there
        this.loaderThread.start();
    }

    /**
     * Handles the pause menu built in run and the dialog that menu can open.
     */
    public synchronized void commandAction(Command cmd, Displayable displayable) {
        // Another screen is meant to be current: show it again and ignore the command.
        if (AMBugs.currentScreen != null && !AMBugs.currentScreen.equals(displayable)) {
            AMBugs.setScreen(AMBugs.currentScreen);
            return;
        }
        try {
            if (displayable.equals(this.menuList)) {
                if (cmd.equals(List.SELECT_COMMAND)) {
                    // First item opens the settings form; state 12 tells the game thread to reread
                    // the settings once the menu closes.
                    if (this.menuList.getSelectedIndex() == 0) {
                        AMBugs.pendingScreen = this.menuList;
                        this.state = 12;
                        new SettingsForm(-2, AMBugs.state, null);
                    } else if (this.menuList.getSelectedIndex() == 1) {
                        String[] labels = AMBugs.loadStrings("\121\122\123\124");
                        AMBugs.createDialog(null, labels[2] + labels[3], this, labels[0], labels[1], true, null);
                    }
                } else {
                    // Any other menu command, such as the Back command added in run, returns to
                    // the game; state 2 ends the game thread's wait loop.
                    System.gc();
                    if (this.state == 1) {
                        this.state = 2;
                    }
                    AMBugs.setScreen(this);
                }
            } else if (cmd.getCommandType() == Command.CANCEL) {
                this.running = false;
                accumulateTime();
                recordRoute(true);
                System.gc();
                this.state = 20;
                AMBugs.setScreen(this);
            } else {
                AMBugs.setScreen(this.menuList);
            }
        } catch (Throwable t) {
            AMBugs.midlet.showError(t);
        }
    }

    /**
     * Resumes after the canvas becomes visible again, or starts the game thread the first time.
     */
    public synchronized void showNotify() {
        // If showError reports true for a null argument, nothing is resumed.
        if (AMBugs.midlet.showError(null)) {
            return;
        }
        // Restarts the seconds and frame clocks, so time spent hidden is not counted.
        this.startMillis = System.currentTimeMillis();
        this.lastTickTime = this.startMillis;
        if (this.gameThread != null) {
            if (this.state != 20) {
                if (this.popupState == 0) {
                    if ((AMBugs.state >>> 44 & 1) == 1 && this.sound != null) {
                        this.sound.resume();
                    }
                } else if (this.state == 10) {
                    DeviceControl.setLights(0, 0);
                }
                if (this.lightsOn) {
                    updateLights(-2);
                }
            }
            // Wakes the loops in run that wait on this object while paused.
            this.paused = false;
            notifyAll();
        } else {
            try {
                this.gameThread = new Thread(this);
                this.gameThread.start();
            } catch (Throwable t) {
                AMBugs.midlet.showError(t);
            }
        }
    }

    public synchronized void hideNotify() {
        // While playing, banks the seconds and stops both sounds; showResultBox has already
        // released them in the result phase.
        if (this.popupState == 0) {
            accumulateTime();
            if (this.bgSound != null) {
                this.bgSound.stop();
            }
            if (this.sound != null) {
                this.sound.stop();
            }
        }
        // An IllegalStateException from the vibrator turns vibration off for the rest of the game.
        try {
            DeviceControl.stopVibra();
        } catch (IllegalStateException e) {
            this.vibrateEnabled = false;
        }
        // Stops light flashing and sets light 0 to level 100 while the canvas is hidden.
        DeviceControl.flashLights(0L);
        DeviceControl.setLights(0, 100);
        if (this.lightsOn) {
            setLightsFor(-2);
        }
        this.paused = true;
    }

    /**
     * Ends play: frees both sounds, banks the seconds and ranks the pattern, then places the
     * result box at the board centre or beside the head.
     */
    private synchronized void showResultBox() {
        this.sound.release();
        this.bgSound.release();
        accumulateTime();
        recordRoute(true);
        this.popupFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        // Box size is the text plus padding; it has to fit 8 bits for the width and 6 for the
        // height when packed.
        short width = (short) (this.popupFont.stringWidth(this.popupText) + 7);
        byte height = (byte) (this.popupFont.getBaselinePosition() + 8);
        int cx = this.border + this.boardRight / 2;
        int cy = this.border + this.boardBottom / 2;
        // px, py is the front of the head: the leading edge on the axis of travel and the middle
        // on the other. For example, moving right from x 40 with a 9-pixel tile gives px 49.
        int px = this.playerX + (this.dirX < 0 ? 0 : this.dirX == 0 ? this.tileSize / 2 : this.tileSize);
        int py = this.playerY + (this.dirY < 0 ? 0 : this.dirY == 0 ? this.tileSize / 2 : this.tileSize);
        int left = cx - width / 2;
        int top = cy - height / 2;
        // Move the box away from the player's head when they overlap.
        if (left - 1 <= px + MARGIN && left + 3 + width >= px - MARGIN && top - 1 <= py + MARGIN && top + 3 + height >= py - MARGIN) {
            // The box goes to the far side of the head on each axis, clamped at 0. Only the axis
            // needing the smaller move is used, and the horizontal move only if the box still
            // starts right of the border.
            int dx = px - cx;
            int dy = py - cy;
            int altLeft;
            if (dx > 0) {
                altLeft = Math.max(px - width - 3 - MARGIN, 0);
            } else {
                altLeft = px + MARGIN + 1;
            }
            int altTop;
            if (dy > 0) {
                altTop = Math.max(py - height - 3 - MARGIN, 0);
            } else {
                altTop = py + MARGIN + 1;
            }
            if (Math.abs(left - altLeft) < Math.abs(top - altTop) && altLeft > this.border) {
                left = altLeft;
            } else {
                top = altTop;
            }
        }
        // Packed as height(6) | width(8) | top(9) | left(9).
        this.popupState = height;
        this.popupState = (this.popupState << 8) + (width & 0xff);
        this.popupState = (this.popupState << 9) + top;
        this.popupState = (this.popupState << 9) + left;
        // Stops the play loop. With state 0, the game thread stamps the final sprites into the
        // board and enters the result phase.
        this.running = false;
        this.state = 0;
        if (this.lightsOn) {
            setLightsFor(60);
        }
    }

    /**
     * Runs on the game thread after the result phase or a quit. It waits for the loader, drops
     * every large buffer and condenses the catch statistics. It then either updates the route
     * summary and shows the status form (state 30) or exits.
     */
    private void releaseAndNext() throws Throwable {
        this.roundPending = true;
        try {
            // Waits for the loader thread to end before the buffers it uses are released.
            this.loaderThread.join();
        } catch (InterruptedException e) {
        }
        this.pathFrames = null;
        this.targetPixels = null;
        this.palette = null;
        this.bugTraits = null;
        this.tailPixels = null;
        this.recentMoves = null;
        this.playerPixels = null;
        this.hitIndices = null;
        this.pixelBuffer = null;
        this.tileColors = null;
        this.soundData = null;
        this.pathFrames = null;
        this.targetPixels = null;
        this.scratch = null;
        this.backBuffer = null;
        this.backGraphics = null;
        this.backDirect = null;
        this.boardPixels = null;
        this.markerPixels = null;
        this.frameSequence = null;
        this.enemyFrameMain = null;
        this.enemyFrameAlt = null;
        this.enemyFrameCurrent = null;
        this.enemyFrame = null;
        this.random = null;
        this.gameThread = null;
        this.sound = null;
        this.bgSound = null;
        this.spriteImage = null;
        this.spriteGraphics = null;
        this.spriteDirect = null;
        this.turnImage = null;
        this.recordBuffer = null;
        // Copies the four catch statistics into slots 12 to 15 of a fresh 16-slot array for
        // computeStats.
        short[] saved = new short[16];
        System.arraycopy(this.scoreBuffer, 0, saved, 12, 4);
        this.scoreBuffer = null;
        System.gc();
        int bestRoute = SettingsForm.computeStats(saved);
        if (this.state == 30) {
            // bestRoute keeps a 6-bit route in bits 16 to 21 and a value in bits 0 to 15. When the
            // value changes, bits 22 and up record the change: a kind (2 route stored this
            // session, 1 route differs, 0 same route) and the value difference clamped to 511 each
            // way. For example, 100 rising to 700 on the same route stores 0 + 511 * 4.
            if (bestRoute != AMBugs.bestRoute) {
                if (AMBugs.bestRoute > 0) {
                    short route = (short) (bestRoute >>> 16 & 0x3f);
                    int kind = 0;
                    if (this.roundRoutes.toString().indexOf((char) route) != -1) {
                        kind = 2;
                    } else if (route != (AMBugs.bestRoute >>> 16 & 0x3f)) {
                        kind = 1;
                    }
                    short swing = (short) ((bestRoute & 0xffff) - (AMBugs.bestRoute & 0xffff));
                    if (Math.abs(swing) > 511) {
                        swing = (short) ((swing < 0 ? -1 : 1) * 511);
                    }
                    AMBugs.bestRoute = ((short) (kind + (swing << 2)) << 22) + bestRoute;
                } else {
                    AMBugs.bestRoute = bestRoute;
                }
            }
            AMBugs.setScreen(new StatusForm(this.popupResult, saved, (byte) 0, getWidth(), getHeight()));
        } else {
            // Any state other than 30, such as 20 after a quit, ends the application.
            AMBugs.exitApp();
        }
    }

    /**
     * Adds the whole seconds since startMillis to scoreBonus and clears startMillis, so a second
     * call before the clock restarts adds nothing; for example, 12.5 s on top of 40 gives 52. The
     * sum is left unchanged when it would reach Short.MAX_VALUE.
     */
    private void accumulateTime() {
        if (this.startMillis > 0) {
            long seconds = (System.currentTimeMillis() - this.startMillis) / 1000;
            if (seconds + this.scoreBonus < Short.MAX_VALUE) {
                this.scoreBonus = (short) (this.scoreBonus + seconds);
            }
            this.startMillis = 0L;
        }
    }

    /**
     * Plans an enemy charge toward a point ahead of the head. Coordinates arrive as (across,
     * along) for the head's axis of travel. It compares moving diagonally, only across or only
     * along, keeps the end a third of targetSize inside the board, sets stepDX and stepDY in
     * screen axes and returns half the distance, because a plain charge moves two pixels per step.
     */
    private int computeSegment(int pX, int pY, int tx, int ty, int facing, int crossDir, int boardEnd, int orient) {
        int cx = pX + this.tileSize / 2;
        int diff = cx - tx;
        int sign = diff > 0 ? 1 : -1;
        // Leading edge of the head along its axis: the near side when moving toward smaller
        // values, the far side otherwise. mid is |diff| / orient beyond it.
        int base = pY + (crossDir < 0 ? 0 : this.tileSize);
        int mid = base + crossDir * Math.abs(diff) / orient;
        int midSign = mid > ty ? 1 : -1;
        int travel = Math.abs(diff);
        int end = ty + travel * midSign;
        int pad = this.targetSize / 3;
        // Shortens the diagonal so it stops pad pixels short of either board end.
        if (end > boardEnd - pad) {
            travel -= end - boardEnd + pad;
        } else if (end < pad) {
            travel = travel + end - pad;
        }
        // If moving only across leaves the enemy nearer the aim point than the diagonal does, the
        // along component is dropped.
        if (Math.abs(ty - mid) < Math.abs(tx + sign * travel - cx) + Math.abs(ty + midSign * travel - (base + crossDir * travel / orient))) {
            midSign = 0;
        } else if (orient == 1) {
            diff = travel;
        } else {
            // With orient 2, also tries a move purely along the axis, aimed at the head's leading
            // edge, and keeps whichever option ends nearer.
            int alt = base - ty;
            if (alt < 0 ? crossDir == -1 : crossDir == 1) {
                diff = alt * orient;
                int reach = ty + diff;
                if (reach > boardEnd - pad) {
                    diff -= reach - boardEnd + pad;
                } else if (reach < pad) {
                    diff = diff - reach + pad;
                }
            } else {
                diff = alt / orient;
            }
            int midAlt = base + crossDir * Math.abs(diff / orient);
            if (Math.abs(tx - cx) + Math.abs(ty + diff - midAlt)
                    < Math.abs(tx + sign * travel - cx) + Math.abs(ty + midSign * travel - mid)) {
                sign = 0;
            } else {
                diff = travel;
            }
        }
        // When moving vertically, the caller passes dirX as facing and the axes are already screen
        // x and y. When moving horizontally it passes dirY, which differs from dirX, so the
        // components are swapped back.
        if (facing == this.dirX) {
            this.stepDX = sign;
            this.stepDY = midSign;
        } else {
            this.stepDX = midSign;
            this.stepDY = sign;
        }
        // For example, a 40-pixel path gives 20 steps of two pixels.
        return Math.abs(diff / 2);
    }

    /**
     * Launches an enemy at the given spot. With arm true it plans a charge toward the head through
     * computeSegment; with arm false it starts a 12-pixel disc that grows to a random targetSize.
     * Called from moveTarget with a null rng, it only re-aims a homing enemy and reports whether
     * it has reached the head.
     */
    private boolean spawnTarget(Random rng, int tx, int ty, boolean arm) {
        int centerX;
        int centerY;
        // A real spawn centres on the path sprite; a homing check centres on the enemy's current
        // draw box.
        if (rng != null) {
            centerX = tx + this.targetWidth / 2;
            centerY = ty + this.targetHeight / 2;
        } else {
            centerX = tx + this.targetDrawWidth / 2;
            centerY = ty + this.targetDrawHeight / 2;
        }
        if (arm) {
            int orient = 2;
            if (rng == null) {
                orient = 1;
            }
            int travel;
            if (this.dirX == 0) {
                travel = computeSegment(this.playerX, this.playerY, centerX, centerY, this.dirX, this.dirY, this.canvasHeight, orient);
            } else {
                travel = computeSegment(this.playerY, this.playerX, centerY, centerX, this.dirY, this.dirX, this.canvasWidth, orient);
            }
            // Homing check: true when the head, offset by half a tile, lies within (width +
            // height) / 8 of the enemy's centre, for example 5 pixels for a 20 by 20 enemy. stepDX
            // and stepDY have been re-aimed either way.
            if (rng == null) {
                int dx = this.playerX - this.tileSize / 2 - centerX;
                int dy = this.playerY - this.tileSize / 2 - centerY;
                int radius = (this.targetDrawWidth + this.targetDrawHeight) / 8;
                return dx * dx + dy * dy < radius * radius;
            }
            // Shortens the charge by a random amount below a third of it, so 30 steps become 21 to
            // 30.
            int steps = travel - Math.abs(rng.nextInt()) % Math.max(travel / 3, 1);
            // Path flag value 2 picks homing at random on each spawn.
            if (this.moveKind == 2) {
                this.zigzag = rng.nextInt() % 2 != 0;
            }
            this.targetVisible = 1;
            // A homing charge lasts two or three times as long, plus zigzagAmp. Unless zigzagAmp
            // is -1, it becomes the larger of two random values below a third of the board's
            // smaller inner side. moveTarget then moves every second tick until fewer steps than
            // zigzagAmp remain, and every tick after that.
            if (this.zigzag) {
                this.targetVisible = 2;
                if (this.zigzagAmp > -1) {
                    this.zigzagAmp = (short) ((Math.min(this.canvasWidth, this.canvasHeight) - this.border * 2) / 3);
                    this.zigzagAmp = (short) Math.max(Math.abs(rng.nextInt()) % this.zigzagAmp, Math.abs(rng.nextInt()) % this.zigzagAmp);
                }
                steps = steps * (2 + Math.abs(rng.nextInt() % 2)) + this.zigzagAmp;
            }
            // Animated enemies take the loop image's size.
            this.targetDrawWidth = (int) (this.enemyLoopHeader >>> 32 & 255);
            this.targetDrawHeight = (int) (this.enemyLoopHeader >>> 24 & 255);
            this.bounceSteps = steps;
        } else {
            this.bounceSteps = 0;
            this.targetVisible = 0;
            // Disc size: for example, boardWidth 100, minSteps 10 and a random 2 below stepRange
            // give 100 * 12 / 20 = 60.
            this.targetSize = this.boardWidth * (this.minSteps + Math.abs(rng.nextInt()) % this.stepRange) / 20;
            this.targetDrawWidth = 12;
            this.targetDrawHeight = 12;
            this.roundPending = false;
        }
        if (this.lightsOn) {
            setLightsFor(arm ? this.zigzag ? 16 : 12 : 28);
        }
        // Centres the draw box on the spawn point; a disc grows outward from there in moveTarget.
        this.targetDrawX = centerX - this.targetDrawWidth / 2;
        this.targetDrawY = centerY - this.targetDrawHeight / 2;
        // May change the drift; delayFrames starts a full delay, and roundTicks 1 blocks another
        // spawn until run resets it.
        rerollTimers(false);
        this.delayFrames = this.driftDelay;
        this.roundTicks = 1;
        return true;
    }

    /**
     * Re-rolls the resting drift. About one call in three sets the delay to 0 to 9 ticks, and
     * about one in ten sets the direction to -1, 0 or 1 per axis, with (0, 0) replaced by (-1, -1)
     * so the drift never stops. force re-rolls both.
     */
    private void rerollTimers(boolean force) {
        if (this.random.nextInt() % 3 == 0 || force) {
            this.driftDelay = 9 - Math.abs(this.random.nextInt() % 10);
        }
        if (this.random.nextInt() % 10 == 0 || force) {
            this.driftX = this.random.nextInt() % 2;
            this.driftY = this.random.nextInt() % 2;
            if (this.driftX == 0 && this.driftY == 0) {
                this.driftX = -1;
                this.driftY = -1;
            }
        }
    }

    /**
     * Places the target for a new round (event 0) or after it flees (event 1, or event 2 with a
     * wider clearance). For event 0 it also picks a different path, loads that path's colour keys,
     * flags, speed and size, and picks a movement pattern.
     */
    private void resetRound(Random rng, int event) {
        rng.setSeed(System.currentTimeMillis());
        this.moveStep = 0;
        if (event == 0) {
            this.roundTicks = 0;
            this.retryCount = 0;
            // Picks a path other than the current one; a repeat is bumped to the next index,
            // wrapping to 0.
            int pick = Math.abs(rng.nextInt()) % this.pathFrames.length;
            int path;
            if (this.currentPath != pick) {
                path = pick;
            } else {
                pick++;
                path = pick != this.pathFrames.length ? pick : 0;
            }
            this.currentPath = (byte) path;
            if (this.lightsOn) {
                setLightsFor(36 + this.currentPath * 4);
            }
            if ((AMBugs.state >>> 45 & 1) == 1) {
                this.bgSound.init(this.soundData[this.currentPath], 1);
                this.bgSound.setGain((int) (AMBugs.state >>> 36 & 255));
            }
            this.scratch[0] = (short) (this.bugTraits[this.currentPath] >>> 32);
            this.scratch[1] = (short) (this.bugTraits[this.currentPath] >>> 48);
            // Flags word: bits 0 to 2 speed, bit 3 clear sets noBounce, bit 4 forceBounce, bits 5
            // to 6 moveKind, bits 8 to 10 minSteps, bits 11 to 13 stepRange, bits 14 to 15 the
            // stuck kind.
            int flags = (int) (this.bugTraits[this.currentPath] >>> 16);
            this.startDirection = (flags & 7) - 3;
            this.noBounce = (flags >>> 3 & 1) == 0;
            this.forceBounce = (flags >>> 4 & 1) == 1;
            this.moveKind = (byte) (flags >>> 5 & 3);
            this.minSteps = ((flags >>> 8 & 7) + 3) * 2;
            this.stepRange = ((flags >>> 11 & 7) + 1) * 2;
            int stuckKind = flags >>> 14 & 3;
            this.bounceMode = false;
            this.stuck = false;
            this.zigzag = false;
            this.zigzagAmp = -1;
            // Only when minSteps is over 6 does the path get an enemy: stuck kinds 1 to 3 set
            // stuck, 2 and 3 also zigzag, 3 also lets spawnTarget choose a zigzag amplitude, and
            // kind 0 sets bounceMode.
            if (this.minSteps > 6) {
                if (stuckKind > 0) {
                    this.stuck = true;
                    this.zigzag = stuckKind > 1;
                    if (stuckKind > 2) {
                        this.zigzagAmp = 0;
                    }
                } else {
                    this.bounceMode = true;
                }
            }
            this.directionLock = -1;
            // Rolls 0 to 4 pick rank 4, 5 to 14 rank 3, 15 to 29 rank 2, 30 to 49 rank 1 and 50 to
            // 79 rank 0. Rank 0 is the slot with the most stored seconds.
            int pathRoll = Math.abs(rng.nextInt()) % 100;
            if (pathRoll < 80) {
                int rank;
                if (pathRoll < 30) {
                    rank = pathRoll < 5 ? 4 : pathRoll < 15 ? 3 : 2;
                } else {
                    rank = pathRoll < 50 ? 1 : 0;
                }
                // Replay one of the recorded movement patterns of this path.
                this.directionLock = (byte) (this.currentPath * 5 + rank);
                // pathRoll is reused for the slot number the rank points at; a slot without
                // recorded seconds falls back to a random pattern.
                pathRoll = this.routeBuffer.charAt(this.directionLock);
                if (this.routeStats[this.currentPath][pathRoll][1] > 0) {
                    // Rebuilds the two words from storage, the reverse of recordRoute: timeA is
                    // the long's low 36 bits, and timeB is its high 28 bits plus routeStats[..][0]
                    // placed from bit 28 up.
                    this.timeA = this.routeTimes[this.currentPath][pathRoll] & 0xfffffffffL;
                    this.timeB = this.routeTimes[this.currentPath][pathRoll] >>> 36 | ((long) this.routeStats[this.currentPath][pathRoll][0] & 65535) << 28;
                } else {
                    this.directionLock = -1;
                    pathRoll = 80;
                }
            }
            if (pathRoll > 70) {
                this.timeA = Math.abs(rng.nextLong());
                this.timeB = Math.abs(rng.nextLong());
                // When both random words are even and the path's flag bit in the last routeBuffer
                // char is set, both are made odd, so both change counters are active.
                if ((this.timeA & 1) == 0 && (this.timeB & 1) == 0 && (this.routeBuffer.charAt(this.routeBuffer.length() - 1) & 1 << this.currentPath) != 0) {
                    this.timeA |= 1;
                    this.timeB |= 1;
                }
            }
            // An even word gives -1, which disables that counter; an odd word gives 0, which fires
            // on the first move.
            this.pathXCounter = (int) ((this.timeA & 1) - 1);
            this.pathYCounter = (int) ((this.timeB & 1) - 1);
            this.targetPixels = this.pathFrames[this.currentPath];
            if (this.forceBounce) {
                this.bounceDeadline = 10L;
            } else {
                this.bounceDeadline = 0L;
            }
            // Turns the speed field into pixels per move and ticks between moves. Fields -3 to -1
            // move 1 pixel every 4 to 2 ticks; fields 0 to 4 move 1 to 5 pixels every tick.
            if (this.startDirection + 1 <= 0) {
                this.basePathStep = -this.startDirection;
                this.startDirection = 1;
            } else {
                this.startDirection++;
                this.basePathStep = 0;
            }
            this.pathStep = this.basePathStep;
            this.scoreBonus = 0;
            this.targetWidth = (byte) (this.bugTraits[this.currentPath] & 255);
            this.targetHeight = (byte) (this.bugTraits[this.currentPath] >> 8 & 255);
            // Minimum depth the head must reach inside the target, across its motion, to count as
            // a catch.
            this.pathOffsetX = (short) computeOffset(this.targetWidth, this.tileSize);
            this.pathOffsetY = (short) computeOffset(this.targetHeight, this.tileSize);
            this.startMillis = System.currentTimeMillis();
        }
        // Retries random spots until the target is more than 35 pixels (50 for event 2) from the
        // head and checkCollision finds no black, marker or trail colour under it.
        do {
            this.targetX = this.border + 1 + Math.abs(rng.nextInt() % (this.canvasWidth - this.border * 2 - this.targetWidth - 1));
            this.targetY = this.border + 1 + Math.abs(rng.nextInt() % (this.canvasHeight - this.border * 2 - this.targetHeight - 1));
            this.deltaX = Math.abs(this.playerX - this.targetX + (this.tileSize - this.targetWidth) / 2);
            this.deltaY = Math.abs(this.playerY - this.targetY + (this.tileSize - this.targetHeight) / 2);
        } while (this.deltaX * this.deltaX + this.deltaY * this.deltaY <= (event == 2 ? 2500 : 1225) || checkCollision(null, this.targetX, this.targetY) != 0);
        // Starting step counts of 0 to 9 per axis with random signs, never both 0; each sign times
        // startDirection gives the signed step per move.
        this.deltaX = rng.nextInt() % 10;
        this.deltaY = rng.nextInt() % 10;
        if (this.deltaX == 0 && this.deltaY == 0) {
            this.deltaX = 1;
            this.deltaY = 1;
        }
        if (this.deltaX >= 0) {
            this.signX = this.startDirection;
        } else {
            this.deltaX = -this.deltaX;
            this.signX = -this.startDirection;
        }
        if (this.deltaY >= 0) {
            this.signY = this.startDirection;
        } else {
            this.deltaY = -this.deltaY;
            this.signY = -this.startDirection;
        }
        this.stepsLeftX = this.deltaX;
        this.stepsLeftY = this.deltaY;
        this.targetStartX = this.targetX;
        this.targetStartY = this.targetY;
    }

    /**
     * Half the size difference between sprite and tile, minus one for tiles over 4 pixels. Unless
     * the sizes differ by exactly 1, one more pixel is adjusted when paintOnly is set and the
     * sprite is larger, or when the two are equal. For example, sprite 15 and tile 9 give 3 - 1 =
     * 2.
     */
    private int computeOffset(int spriteSize, int tileSize) {
        int offset = (short) ((spriteSize - tileSize) / 2);
        if (tileSize > 4) {
            offset--;
        }
        if (spriteSize - tileSize != 1) {
            if (this.paintOnly) {
                if (spriteSize > tileSize) {
                    offset++;
                }
            } else if (spriteSize == tileSize) {
                offset--;
            }
        }
        return offset;
    }

    /**
     * Ranks the current pattern among the path's five slots in routeBuffer, kept in descending
     * order of stored seconds. A random pattern that lasted at least as long as the last slot
     * takes over that slot and moves up; a replayed pattern moves to its new place with the new
     * seconds. With justPassed, a replayed pattern whose stored seconds already reach the current
     * ones is left alone.
     */
    private void recordRoute(boolean justPassed) {
        int slotA = this.currentPath * 5 + 4;
        if (justPassed && this.directionLock != -1 && this.routeStats[this.currentPath][this.routeBuffer.charAt(this.directionLock)][1] >= this.scoreBonus) {
            return;
        }
        int best;
        // Walks up from the last slot past every slot whose seconds are at most the current count;
        // best stops on the first slot that beats it, or one before the path's first slot.
        for (best = slotA; best >= this.currentPath * 5 && this.routeStats[this.currentPath][this.routeBuffer.charAt(best)][1] <= this.scoreBonus; best--) {
        }
        // For example, slots with 50, 40, 30, 20 and 10 seconds and a count of 25 stop best on the
        // 30 slot, so the pattern lands just after it.
        if (best < slotA) {
            if (this.directionLock > -1) {
                slotA = this.directionLock;
                if (best <= this.directionLock) {
                    best++;
                }
            } else {
                best++;
            }
            // The evicted or replayed slot's char is moved to its new rank.
            char saved = this.routeBuffer.charAt(slotA);
            this.routeBuffer.deleteCharAt(slotA);
            this.routeBuffer.insert(best, saved);
            if (this.directionLock == -1) {
                // New pattern: it is logged in roundRoutes, and the path's flag is cleared if the
                // old slot held one with both counters off. Its words are split into routeTimes
                // and routeStats[..][0], and the flag is set again when this pattern has both
                // counters off.
                this.roundRoutes.append((char) ((this.currentPath << 3) + saved));
                if (this.routeStats[this.currentPath][saved][1] > -1 && (this.routeTimes[this.currentPath][saved] & 1) == 0 && (this.routeTimes[this.currentPath][saved] >>> 36 & 1) == 0) {
                    int flagsIndex = this.routeBuffer.length() - 1;
                    this.routeBuffer.setCharAt(flagsIndex, (char) (this.routeBuffer.charAt(flagsIndex) & (0x1f ^ 1 << this.currentPath)));
                }
                this.routeTimes[this.currentPath][saved] = (this.timeA & 0xfffffffffL) + (this.timeB << 36);
                this.routeStats[this.currentPath][saved][0] = (short) (this.timeB >>> 28);
                if (this.pathXCounter == -1 && this.pathYCounter == -1) {
                    int flagsIndex = this.routeBuffer.length() - 1;
                    this.routeBuffer.setCharAt(flagsIndex, (char) (this.routeBuffer.charAt(flagsIndex) | 1 << this.currentPath));
                }
            }
            this.routeStats[this.currentPath][saved][1] = this.scoreBonus;
        } else if (this.directionLock > -1) {
            char kept = this.routeBuffer.charAt(this.directionLock);
            this.routeStats[this.currentPath][kept][1] = this.scoreBonus;
            if (this.directionLock < slotA) {
                this.routeBuffer.deleteCharAt(this.directionLock);
                this.routeBuffer.insert(slotA, kept);
            }
        }
    }

    /**
     * Draws the back buffer, then during play the target, head and tail, the marker explosion, the
     * enemy and the result box. It also advances the explosion phase and the enemy animation, so
     * both run at the repaint rate.
     */
    public void paint(Graphics g) {
        // Returns during the pause handshake, while the loader may have dropped the frame buffers.
        if (this.threadState != 0) {
            return;
        }
        DirectGraphics direct = DirectUtils.getDirectGraphics(g);
        // The back buffer already holds the board and every stamped sprite.
        if (this.state <= 10) {
            g.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (this.state == 0) {
            if (!this.targetHit) {
                direct.drawPixels(this.targetPixels, true, 0, this.targetWidth, this.targetX, this.targetY, this.targetWidth, this.targetHeight, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
            direct.drawPixels(this.playerPixels, true, 0, this.tileSize, this.playerX, this.playerY, this.tileSize, this.tileSize, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            direct.drawPixels(this.tailPixels, true, 0, this.tailSize, this.startX, this.startY, this.tailSize, this.tailSize, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            // The target took a step this tick: its new spot is checked against the frame just
            // drawn, setting moveStep to 3 if black, marker or trail colour lies there. The target
            // is then drawn at its committed position.
            if (this.targetHit) {
                this.moveStep = checkCollision(direct, this.targetStartX, this.targetStartY);
                this.targetHit = false;
                direct.drawPixels(this.targetPixels, true, 0, this.targetWidth, this.targetX, this.targetY, this.targetWidth, this.targetHeight, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
        }
        // Explosion frames 1 to 5: rings 100, 18, 12 and 6 pixels wider than the shape show on
        // different frames, and the shape itself, drawn with flashColor as its transform, only on
        // frames 1 and 2. Frame 5 stops vibration and moves the explosion off the board to x -100.
        if (this.flashPhase > 0) {
            if (this.flashPhase > 1 && this.flashPhase < 4) {
                direct.setARGBColor(-1426063361);
                g.fillArc(this.flashX - 50, this.flashY - 50, this.flashWidth + 100, this.flashHeight + 100, 0, 360);
            }
            if (this.flashPhase > 1 && this.flashPhase < 5) {
                direct.setARGBColor(-1140850689);
                g.fillArc(this.flashX - 9, this.flashY - 9, this.flashWidth + 18, this.flashHeight + 18, 0, 360);
            }
            direct.setARGBColor(-16777217);
            g.fillArc(this.flashX - 6, this.flashY - 6, this.flashWidth + 12, this.flashHeight + 12, 0, 360);
            if (this.flashPhase < 5) {
                direct.setARGBColor(-1);
                g.fillArc(this.flashX - 3, this.flashY - 3, this.flashWidth + 6, this.flashHeight + 6, 0, 360);
            }
            if (this.flashPhase < 3) {
                direct.drawPixels(this.flashPixels, true, 0, this.flashWidth, this.flashX, this.flashY, this.flashWidth, this.flashHeight, this.flashColor, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
            if (this.flashPhase == 5) {
                if (this.vibrateEnabled) {
                    try {
                        DeviceControl.stopVibra();
                    } catch (IllegalStateException e) {
                        this.vibrateEnabled = false;
                    }
                }
                this.flashPhase = 0;
                this.flashX = -100;
                if (this.lightsOn) {
                    updateLights(4);
                }
            } else {
                this.flashPhase++;
            }
        }
        if (!this.roundPending) {
            // The enemy is drawn only while its box overlaps the board; once it is wholly outside,
            // the enemy ends and the loader is told to restart.
            if (this.targetDrawX <= this.boardRight && this.targetDrawX + this.targetDrawWidth >= this.border && this.targetDrawY <= this.boardBottom && this.targetDrawY + this.targetDrawHeight >= this.border) {
                if (this.targetVisible > 0) {
                    this.enemyFrameCurrent = this.enemyFrame;
                    if (this.enemyFrameCurrent != null) {
                        direct.drawPixels(this.enemyFrameCurrent, true, 0, this.targetDrawWidth, this.targetDrawX, this.targetDrawY, this.targetDrawWidth, this.targetDrawHeight, this.enemyTransform, DirectGraphics.TYPE_USHORT_4444_ARGB);
                    }
                    // Low byte reached 0: advance one animation step, then copy the reload count
                    // from the high part into the low byte. For example, 0x400 becomes 0x404 and
                    // counts down four paints.
                    if ((this.animCounter & 0xff) == 0) {
                        if (this.frameSequence == null) {
                            // Two-buffer mode: when the loader has a frame ready, show the buffer
                            // not currently shown and let the loader go on; otherwise only pick a
                            // new random transform.
                            if (this.frameMode == 1) {
                                this.enemyFrame = this.enemyFrame != null && !this.enemyFrame.equals(this.enemyFrameAlt) ? this.enemyFrameAlt : this.enemyFrameMain;
                                this.frameMode = 2;
                            } else {
                                this.enemyTransform = this.palette[Math.abs(this.random.nextInt()) % this.palette.length];
                            }
                        } else if (this.decodeRequest != 0 && this.decodeRequest != 2) {
                            this.enemyFrame = this.frameSequence[this.levelIndex & 0xff];
                            this.levelIndex++;
                            if ((this.levelIndex >> 8 & 0xff) == (this.levelIndex & 0xff)) {
                                this.levelIndex = this.levelIndex & 0xffff00 | this.levelIndex >>> 16;
                                this.enemyTransform = this.palette[Math.abs(this.random.nextInt()) % this.palette.length];
                            }
                        } else {
                            this.enemyFrame = this.frameSequence[0];
                            this.decodeRequest = 0;
                            this.levelIndex = (this.levelIndex & 0xffff00) + 1;
                        }
                        this.animCounter |= this.animCounter >>> 8;
                    } else {
                        this.animCounter--;
                    }
                } else {
                    // A resting enemy is a black disc.
                    g.setGrayScale(0);
                    g.fillArc(this.targetDrawX, this.targetDrawY, this.targetDrawWidth, this.targetDrawHeight, 0, 360);
                }
            } else {
                // The enemy left the board: mark it gone, drop its frame and set frameMode 3 so
                // the loader restarts into enemyFrameMain.
                this.roundPending = true;
                this.enemyFrame = null;
                this.decodeRequest = 0;
                this.frameMode = 3;
                if (this.lightsOn) {
                    updateLights(24);
                }
            }
        }
        if (this.popupState != 0) {
            drawHud(g);
        }
    }

    /**
     * Advances the enemy one tick. At rest it grows a disc 2 pixels a tick around its centre up to
     * targetSize, then drifts as rerollTimers set. While charging it moves two pixels per step,
     * or, when homing, one pixel on the ticks chosen in spawnTarget, re-aiming each tick and
     * stopping once it reaches the head.
     */
    private void moveTarget() {
        if (this.bounceSteps == 0) {
            if (this.targetVisible == 0 && this.targetDrawWidth < this.targetSize) {
                this.targetDrawWidth += 2;
                this.targetDrawHeight += 2;
                if (this.targetDrawWidth >= this.targetSize) {
                    if (this.lightsOn) {
                        setLightsFor(32);
                    }
                    this.targetDrawWidth = this.targetSize;
                    this.targetDrawHeight = this.targetSize;
                } else {
                    this.targetDrawX--;
                    this.targetDrawY--;
                }
            }
            if (this.delayFrames == 0) {
                this.delayFrames = this.driftDelay;
                this.targetDrawX += this.driftX;
                this.targetDrawY += this.driftY;
            } else {
                this.delayFrames--;
            }
        } else {
            this.bounceSteps--;
            if (this.zigzag) {
                if (spawnTarget(null, this.targetDrawX, this.targetDrawY, true)) {
                    this.bounceSteps = 0;
                } else if (this.bounceSteps % 2 == 0 || this.bounceSteps < this.zigzagAmp) {
                    this.targetDrawX += this.stepDX;
                    this.targetDrawY += this.stepDY;
                }
            } else {
                this.targetDrawX += this.stepDX * 2;
                this.targetDrawY += this.stepDY * 2;
            }
            // Charge over: decodeRequest 1 lets the loader go on decoding the animation past its
            // first frame.
            if (this.bounceSteps == 0) {
                if (this.lightsOn) {
                    setLightsFor(20);
                }
                this.decodeRequest = 1;
            }
            this.enemyTransform = Math.abs(this.random.nextInt()) % 3;
            this.enemyTransform += this.enemyTransform != 0 ? 3 : 0;
            // Each charging tick shows the frame with a random transform from palette.
            this.enemyTransform = this.palette[Math.abs(this.random.nextInt()) % this.palette.length];
        }
    }

    /**
     * Paints the board into the back buffer: every cell from the shared cell image with its own
     * transform, the black frame of width border, then the obstacles in patterns. The first six
     * shorts of patterns are three colours, each split into a high and a low half.
     */
    private void drawBoard(short[] patterns) {
        DirectGraphics direct = DirectUtils.getDirectGraphics(this.backGraphics);
        int cells = this.tileColors.length;
        for (int i = 0; i < cells; i++) {
            direct.drawPixels(this.boardPixels, false, 0, this.cellWidth, this.border + i % this.gridColumns * this.cellWidth, this.border + i / this.gridColumns * this.cellHeight, this.cellWidth, this.cellHeight, this.tileColors[i], DirectGraphics.TYPE_USHORT_444_RGB);
        }
        this.backGraphics.setColor(0);
        this.backGraphics.fillRect(0, 0, this.border, getHeight());
        this.backGraphics.fillRect(0, 0, getWidth(), this.border);
        this.backGraphics.fillRect(this.boardRight, 0, this.border, this.canvasHeight);
        this.backGraphics.fillRect(0, this.boardBottom, this.canvasWidth, this.border);
        int len = patterns.length;
        // Each obstacle takes 9 entries after the three colour pairs at the start.
        for (int j = 6; j < len; j += 9) {
            // Word 8 of an obstacle: bits 0 to 3 corner radius, bit 4 a round knob at the groove
            // start, bits 8 to 15 the groove count. Words 0 to 3 are the rectangle and words 4 to
            // 7 the groove line's end points.
            int radius = patterns[j + 8] & 0xf;
            this.backGraphics.setColor(patterns[0] << 16 | patterns[1] & 0xffff);
            // Outer rounded body in the first colour, a 3-pixel inset in the second, a rounded
            // face inset 2 pixels in the third, then a black outline.
            this.backGraphics.fillRoundRect(patterns[j], patterns[j + 1], patterns[j + 2], patterns[j + 3], radius, radius);
            this.backGraphics.setColor(patterns[2] << 16 | patterns[3] & 0xffff);
            this.backGraphics.fillRect(patterns[j] + 3, patterns[j + 1] + 3, patterns[j + 2] - 3, patterns[j + 3] - 3);
            this.backGraphics.setColor(patterns[4] << 16 | patterns[5] & 0xffff);
            this.backGraphics.fillRoundRect(patterns[j] + 2, patterns[j + 1] + 2, patterns[j + 2] - 3, patterns[j + 3] - 3, radius, radius);
            this.backGraphics.setGrayScale(0);
            this.backGraphics.drawRoundRect(patterns[j], patterns[j + 1], patterns[j + 2], patterns[j + 3], radius, radius);
            int grooves = patterns[j + 8] >>> 8 & 0xff;
            if (grooves != 0) {
                if ((patterns[j + 8] >>> 4 & 1) != 0) {
                    int shift = grooves + 2;
                    this.backGraphics.setColor(16183033);
                    this.backGraphics.fillArc(patterns[j + 4] - shift + (patterns[j + 4] < patterns[j + 6] ? 0 : 1), patterns[j + 5] - shift + 1, shift * 2, shift * 2, 0, 360);
                    shift--;
                    this.backGraphics.setColor(10723243);
                    this.backGraphics.fillArc(patterns[j + 4] - shift + (patterns[j + 4] < patterns[j + 6] ? 0 : 1), patterns[j + 5] - shift + 1, shift * 2, shift * 2, 0, 360);
                }
                // Draws two lines per groove, each one pixel below the last; each 4-bit field of
                // layout selects the index in patterns of that line's colour pair.
                int layout = grooves > 1 ? 6422598 : 102;
                patterns[6] = 0;
                for (int slot = 0; slot < grooves * 2; slot++) {
                    int rank = layout >>> slot * 4 & 0xf;
                    int color = patterns[rank] << 16 | patterns[rank + 1] & 0xffff;
                    this.backGraphics.setColor(0xff000000 | color & 0xffffff);
                    this.backGraphics.drawLine(patterns[j + 4], patterns[j + 5] + slot, patterns[j + 6], patterns[j + 7] + slot);
                }
            }
        }
    }

    /**
     * Sets up, for the current direction, where the trail stripe goes and which half of the sprite
     * image is sampled for collisions. Moving right with a 9-pixel tile (halfTile 5) puts the
     * stripe at playerX + 4, 1 pixel wide and 9 high, and samples the right 5 columns starting at
     * x 5.
     */
    private void computeBounds() {
        this.edgeX = this.halfTile - (this.dirX + this.dirY > 0 ? 1 : 0);
        if (this.dirX != 0) {
            this.edgeX = this.playerX + this.edgeX;
            this.edgeY = this.playerY;
            this.colWidth = 1;
            this.colHeight = this.tileSize;
            this.originA = this.dirX > 0 ? this.halfTile : 0;
            this.originB = 0;
            this.rowLength = this.halfTile;
            this.rowCount = this.tileSize;
        } else {
            this.edgeY = this.playerY + this.edgeX;
            this.edgeX = this.playerX;
            this.colWidth = this.tileSize;
            this.colHeight = 1;
            this.originA = 0;
            this.originB = this.dirY > 0 ? this.halfTile : 0;
            this.rowLength = this.tileSize;
            this.rowCount = this.halfTile;
        }
    }

    /**
     * Places the tail's one-pixel erase line for the tail's direction: 2 pixels into the sprite
     * when moving right or down, tileSize - 3 otherwise, spanning the tile across the motion.
     */
    private void updateOffsets() {
        this.tailEraseX = this.tailDirX + this.tailDirY > 0 ? 2 : this.tileSize - 3;
        if (this.tailDirX != 0) {
            this.tailEraseX = this.startX + this.tailEraseX;
            this.tailEraseY = this.startY;
            this.eraseWidth = 1;
            this.eraseHeight = this.tileSize;
        } else {
            this.tailEraseY = this.startY + this.tailEraseX;
            this.tailEraseX = this.startX;
            this.eraseWidth = this.tileSize;
            this.eraseHeight = 1;
        }
    }

    /**
     * Draws into the sprite image the part of the board cell under point (ax + sx - 1, ay + sy -
     * 1) that lies in the marker rectangle at (ax, ay). It skips the work for the same cell as
     * lastCell and returns the cell index, so four corner calls cover a mark spanning up to four
     * cells.
     */
    private int findCell(int ax, int ay, int sx, int sy, int lastCell) {
        int col = (ax + sx - this.border - 1) / this.cellWidth;
        int row = (ay + sy - this.border - 1) / this.cellHeight;
        int cell = col + row * this.gridColumns;
        if (lastCell != cell) {
            blitSprite(this.boardPixels, this.tileColors[cell], this.spriteDirect, col * this.cellWidth + this.border, row * this.cellHeight + this.border, this.cellWidth, this.cellHeight, ax, ay, this.hitMarkWidth, this.hitMarkHeight, true);
        }
        return cell;
    }

    /**
     * Turns 4444 ARGB pixels into an immutable Image by way of a transparent mutable one; run
     * draws the result rotated at each turn.
     */
    private Image buildImage(short[] patterns, int width, int height) {
        Image src = DirectUtils.createImage(width, height, 0);
        DirectUtils.getDirectGraphics(src.getGraphics()).drawPixels(patterns, true, 0, width, 0, 0, width, height, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        return Image.createImage(src);
    }

    /**
     * With music on (bit 44 of AMBugs.state), loads the music clip into sound and starts it with
     * loop count 0. Otherwise it loads the last soundData clip as the halt effect that run plays
     * once. Gains come from bits 28 to 35 for music and 36 to 43 for effects.
     */
    private void startMusic() {
        this.soundOn = (AMBugs.state >>> 44 & 1) == 1;
        byte[] data;
        if (this.soundOn) {
            data = this.audioBuffer;
        } else {
            data = this.soundData[this.soundData.length - 1];
        }
        if (this.sound == null) {
            this.sound = new Sound(data, 1);
        } else {
            this.sound.init(data, 1);
        }
        this.bgSound.setGain((int) (AMBugs.state >>> 36 & 255));
        this.sound.setGain((int) (AMBugs.state >>> (this.soundOn ? 28 : 36) & 255));
        if (this.soundOn) {
            this.sound.play(0);
            if (this.lightsOn) {
                setLightsFor(-1);
            }
        }
    }

    /**
     * Loader body. It reads the level header and stream, then walks image entries two at a time,
     * header then codes, from step -12 downward. Two enemy headers are kept, and then the five
     * path sprites, marker, head, turn corner, tail and board cell are decoded. After drawing the
     * board it meets the game thread and stays on as the enemy decoder until state reaches 20;
     * preview mode decodes one image and returns.
     */
    private void loadLevel() throws Throwable {
        short[] fileBuffer = null;
        byte[] headerBytes = null;
        short[] frameBufferB = null;
        byte[] headerBytesB = null;
        short[] loadBuffer = null;
        long readValue = 0L;
        byte step = -1;
        int level = 0;
        int lineCount = 0;
        this.pendingSteps = -34;
        byte[] header = new byte[5];
        // Header entry 0: byte 0 logoStart, byte 1 counter, bytes 2 to 4 a 24-bit value stored in
        // AMBugs.statusStyle shifted left by 4.
        AMBugs.readEntry(0, header, 0, 0);
        this.logoStart = header[0];
        this.counter = header[1];
        AMBugs.statusStyle = ((header[2] << 8 | header[3] & 0xff) << 8 | header[4] & 0xff) << 4;
        short headTint = 0;
        long bodyColors = 0L;
        if (this.state > -10) {
            try {
                // Positions the shared stream at the level, then reads one of several 10-byte
                // trait sets chosen by bits 16 to 19 of AMBugs.state and skips the rest of a
                // 100-byte block. Set 2, for example, skips 20 bytes, reads 10 and skips 70.
                AMBugs.readEntry(this.logoStart + this.counter * 2, null, -this.pendingSteps, 0);
                DataInputStream stream = AMBugs.dataStream;
                int skipLen = (int) ((AMBugs.state >>> 16 & 15) * 5 * 2);
                stream.skip(skipLen);
                for (int i = 0; i < 5; i++) {
                    this.bugTraits[i] = stream.readShort();
                }
                stream.skip(100 - skipLen - 10);
                step--;
                this.scratch = new short[7];
                AMBugs.statusStyle |= stream.readByte() & 1;
                // Four 12-bit trail colours at bits 36, 24, 12 and 0; the upper three also become
                // collision keys 4 to 6.
                bodyColors = stream.readLong();
                this.timeRecord = bodyColors;
                this.scratch[4] = (short) (bodyColors >> 36 & 4095);
                this.scratch[5] = (short) (bodyColors >> 24 & 4095);
                this.scratch[6] = (short) (bodyColors >> 12 & 4095);
                // Stored negated; run passes it to nextRandomWalk as one edge's limit, where a
                // limit of 0 or less takes the trend-following branch with its magnitude.
                this.levelIndex = -stream.readByte();
                headTint = stream.readShort();
                step--;
                // Sound clips are entries -3 to -8. A readEntry call with a null buffer returns
                // the size, and a second call fills the buffer.
                this.soundData = new byte[6][];
                for (int i = 0; i <= 5; i++) {
                    int size = AMBugs.readEntry(step, null, 0, 0);
                    this.soundData[i] = new byte[size];
                    AMBugs.readEntry(step--, this.soundData[i], 0, 0);
                }
                this.audioBuffer = new byte[AMBugs.readEntry(step, null, 0, 0)];
                AMBugs.readEntry(step--, this.audioBuffer, 0, 0);
                this.bgSound = new Sound(1, 1L);
                startMusic();
                int cellCount = AMBugs.readEntry(step, null, 0, 0);
                byte[] cellTransforms = new byte[cellCount];
                AMBugs.readEntry(step--, cellTransforms, 0, 0);
                this.tileColors = new int[cellCount];
                // Each cell's byte indexes palette, giving that cell's transform.
                for (int i = 0; i < cellCount; i++) {
                    this.tileColors[i] = this.palette[cellTransforms[i]];
                }
                // The layout entry holds (size - 1) / 2 shorts, read after two single bytes: the
                // border width and the cell column count.
                int layoutLength = (AMBugs.readEntry(step--, null, 0, 0) - 1) / 2;
                this.pixelBuffer = new short[layoutLength];
                this.border = stream.read();
                this.boardRight = this.canvasWidth - this.border;
                this.boardBottom = this.canvasHeight - this.border;
                this.gridColumns = stream.read();
                for (int i = 0; i < layoutLength; i++) {
                    this.pixelBuffer[i] = stream.readShort();
                }
            } catch (IOException e) {
            }
        } else {
            // Preview mode positions the stream at the requested sprite. step stays -1, so the
            // loop below decodes entries -1 and -2 and returns at step -3.
            AMBugs.readEntry(-10 - this.state + this.logoStart, null, 1, 1);
        }
        int slotA = 0;
        int slotB = 0;
        int spawnDirX = 0;
        int slotC = 0;
        int highNibble = 0;
        int slotE = 0;
        int pixel = 0;
        short background = 0;
        byte[] flashIndices = {};
        while (true) {
            if (this.state <= -10 && step == -3) {
                this.targetPixels = loadBuffer;
                return;
            }
            byte[] data;
            short[] colors;
            // Board cell image: it becomes boardPixels, the board is drawn and the layout freed;
            // decoding then switches to the enemy buffers.
            if (step == this.pendingSteps - 2) {
                this.cellWidth = this.startX;
                this.cellHeight = this.startY;
                loadBuffer[loadBuffer.length - 1] = loadBuffer[loadBuffer.length - 2];
                this.boardPixels = loadBuffer;
                loadBuffer = this.enemyFrameMain;
                data = null;
                colors = null;
                drawBoard(this.pixelBuffer);
                this.pixelBuffer = null;
                // Start handshake with run: whichever thread arrives first sets state -1 and
                // waits, and the other notifies it. The game thread therefore never plays before
                // the board and sprites exist.
                synchronized (this) {
                    if (this.state != -1) {
                        this.state = -1;
                        try {
                            wait();
                        } catch (InterruptedException e) {
                        }
                    } else {
                        notifyAll();
                    }
                }
            } else {
                if (step == this.pendingSteps) {
                    // Tail sprite: pixels of value -1 become 0, fully transparent.
                    this.tailSize = this.startX;
                    int length = loadBuffer.length;
                    for (int i = 0; i < length; i++) {
                        if (loadBuffer[i] == -1) {
                            loadBuffer[i] = 0;
                        }
                    }
                    this.tailPixels = loadBuffer;
                } else if (step == this.pendingSteps + 2) {
                    // Turn corner: kept as an Image so it can be drawn rotated.
                    this.turnImage = buildImage(loadBuffer, this.startX, this.startY);
                } else if (step == this.pendingSteps + 4) {
                    // Head sprite: its size sets tileSize for the whole game.
                    this.tileSize = this.startX;
                    this.playerPixels = loadBuffer;
                    this.hitIndices = new byte[this.tileSize];
                    for (int i = 0; i < this.tileSize; i++) {
                        // how many pixels behind the front edge the head begins on row i
                        while (this.hitIndices[i] < this.tileSize / 2 && loadBuffer[i * this.tileSize + this.hitIndices[i]] == 0) {
                            this.hitIndices[i]++;
                        }
                    }
                } else if (step == this.pendingSteps + 6) {
                    // scratch[3] becomes the RGB of the marker's first opaque pixel, the key for
                    // running into a marker.
                    this.hitMarkWidth = (byte) this.startX;
                    this.hitMarkHeight = (byte) this.startY;
                    this.markerPixels = loadBuffer;
                    int i;
                    for (i = 0; loadBuffer[i] == 0; i++) {
                    }
                    this.scratch[3] = (short) (loadBuffer[i] & 0xfff);
                } else if (step <= this.pendingSteps + 16) {
                    // Path frames: the first row gives the body and edge colours used for collisions.
                    short solidA = 0;
                    short solidB = 0;
                    // solidA is the first opaque colour in the top row, and solidB the last colour
                    // there that differs from it, or solidA again.
                    int width = this.startX;
                    for (int i = 0; i < width; i++) {
                        if (loadBuffer[i] != 0) {
                            if (solidA == 0) {
                                solidA = loadBuffer[i];
                            } else if (solidA != loadBuffer[i]) {
                                solidB = loadBuffer[i];
                            }
                        }
                    }
                    if (solidB == 0) {
                        solidB = solidA;
                    }
                    short bodyColor = (short) (solidA & 0xfff);
                    short edgeColor = (short) (solidB & 0xfff);
                    // Steps -18 to -26 map to paths 0 to 4.
                    int path = (this.pendingSteps + 16 - step) / 2;
                    this.pathFrames[path] = loadBuffer;
                    int flags = (int) this.bugTraits[path];
                    // Repacks the flags word with the two colours and this sprite's size in the
                    // layout described at bugTraits.
                    this.bugTraits[path] = (this.bugTraits[path] = edgeColor) << 16;
                    this.bugTraits[path] = (this.bugTraits[path] += bodyColor) << 16;
                    this.bugTraits[path] = (this.bugTraits[path] += flags) << 16;
                    this.bugTraits[path] += this.startY << 8 | this.startX;
                }
                // Header entry: bytes 2 and 3 are width and height, the first seven bytes form
                // readValue, byte 7 is the colour count, and 16-bit colours follow. The next
                // entry, read into the same array, holds the frame offset table and the codes.
                data = new byte[AMBugs.readEntry(step, null, 0, 1)];
                byte nextStep = (byte) (step - 1);
                AMBugs.readEntry(step, data, 0, 0);
                this.startX = data[2] & 0xff;
                this.startY = data[3] & 0xff;
                // level keeps the largest area since it was last cleared, so the enemy buffers fit
                // both the intro and loop images.
                level = Math.max(level, this.startX * this.startY);
                readValue = 0L;
                for (int i = 0; i < 7; i++) {
                    readValue = (readValue << 8) + (data[i] & 0xff);
                }
                int colorCount = data[7] & 0xff;
                colors = new short[colorCount];
                int offset = 8;
                for (lineCount = 0; lineCount < colorCount; lineCount++) {
                    colors[lineCount] = (short) ((data[offset] & 0xff) << 8 | data[offset + 1] & 0xff);
                    offset += 2;
                }
                step = (byte) (nextStep - 1);
                AMBugs.readEntry(nextStep, data, 0, 0);
                // The enemy intro and loop images keep their headers, colours and codes for
                // decoding on request.
                if (step == this.pendingSteps + 20) {
                    this.enemyIntroHeader = readValue;
                    fileBuffer = colors;
                    headerBytes = data;
                    continue;
                }
                if (step == this.pendingSteps + 18) {
                    this.enemyLoopHeader = readValue;
                    frameBufferB = colors;
                    headerBytesB = data;
                    this.enemyFrameMain = new short[level];
                    this.enemyFrameAlt = new short[level];
                    level = 0;
                    continue;
                }
                // Every other image is decoded now: decodeRequest 10 makes the inner loop decode
                // one frame and break back here.
                this.decodeRequest = 10;
                loadBuffer = new short[level];
                level = 0;
            }
            int colorIndex = 0;
            while (true) {
                // Each pass decodes one frame. Outside asset loading it first serves the pause
                // handshake, recolours the tail and follows frameMode.
                if (this.state < 20) {
                    if (this.decodeRequest != 10) {
                        // Pause: drop the frame buffers, wake the game thread and wait. On resume,
                        // reallocate them and restart the intro, or the loop image if the
                        // animation had gone past its first frame.
                        if (this.threadState == 1) {
                            synchronized (this.loaderThread) {
                                this.enemyFrameCurrent = null;
                                this.enemyFrame = null;
                                this.frameMode = 3;
                                this.enemyFrameMain = null;
                                this.enemyFrameAlt = null;
                                loadBuffer = null;
                                try {
                                    this.loaderThread.notifyAll();
                                    this.loaderThread.wait();
                                } catch (InterruptedException e) {
                                }
                                if (this.state < 20 && headerBytes != null) {
                                    System.gc();
                                    this.enemyFrameMain = new short[(int) ((this.enemyLoopHeader >>> 32 & 255) * (this.enemyLoopHeader >>> 24 & 255))];
                                    this.enemyFrameAlt = new short[this.enemyFrameMain.length];
                                    if (!this.roundPending) {
                                        if (this.decodeRequest == 0) {
                                            this.decodeRequest = 2;
                                        } else if (Math.abs(this.decodeRequest) == 4 || this.decodeRequest == 1) {
                                            this.decodeRequest = 4;
                                        }
                                    }
                                }
                            }
                        }
                        if (this.popupState == 0 && this.state < 10) {
                            // Let the tail shimmer between the body's four colours.
                            for (int i = 0; i < this.tailPixels.length; i++) {
                                if (this.tailPixels[i] != 0) {
                                    int shift = Math.abs(this.random.nextInt()) % 4;
                                    this.tailPixels[i] = (short) (61440 | bodyColors >>> shift * 12 & 4095);
                                }
                            }
                            int tint = headTint | Math.abs(this.random.nextInt()) % 8191;
                            for (int i = 0; i < flashIndices.length; i++) {
                                this.playerPixels[flashIndices[i]] = (short) tint;
                            }
                        }
                        // Nothing to decode: spin, and signal the game thread if it is waiting at
                        // the resume handshake.
                        if (this.decodeRequest == 0 || headerBytes == null) {
                            if (this.threadState == 2) {
                                synchronized (this.loaderThread) {
                                    this.loaderThread.notifyAll();
                                }
                            }
                            continue;
                        }
                        // Restart requested: decode into enemyFrameMain from the start.
                        if (this.frameMode == 3) {
                            this.frameMode = 0;
                            loadBuffer = this.enemyFrameMain;
                        } else {
                            // frameMode 0 here means the last pass finished a frame. At the
                            // intro's first frame (step 1), decoding pauses with decodeRequest 0,
                            // and in two-buffer mode the enemy is spawned. frameMode 1 hands the
                            // frame to paint.
                            if (this.frameMode == 0) {
                                if (step == 1) {
                                    step = 2;
                                    this.decodeRequest = 0;
                                    if (this.frameSequence == null && this.roundPending) {
                                        spawnTarget(this.random, this.targetX, this.targetY, true);
                                    }
                                    this.roundPending = false;
                                }
                                this.frameMode = 1;
                                if (this.threadState == 2) {
                                    synchronized (this.loaderThread) {
                                        this.loaderThread.notifyAll();
                                    }
                                }
                                continue;
                            }
                            // Only frameMode 2, set once paint has taken the frame, lets decoding
                            // go on.
                            if (this.frameMode != 2) {
                                continue;
                            }
                            // Pre-decoded mode after the loop image wrapped: drop the decode
                            // buffers.
                            if (step == 0 && slotA == 0 && this.frameSequence != null) {
                                fileBuffer = null;
                                headerBytes = null;
                                frameBufferB = null;
                                headerBytesB = null;
                                colors = null;
                                loadBuffer = null;
                                data = null;
                                this.enemyFrameMain = null;
                                this.enemyFrameAlt = null;
                                continue;
                            }
                            // Copies the finished frame into the other buffer and decodes the next
                            // delta frame on top of the copy, so the buffer on screen is left as
                            // it is.
                            boolean inMain = loadBuffer.equals(this.enemyFrameMain);
                            System.arraycopy(loadBuffer, 0, inMain ? this.enemyFrameAlt : this.enemyFrameMain, 0, loadBuffer.length);
                            loadBuffer = inMain ? this.enemyFrameAlt : this.enemyFrameMain;
                            this.frameMode = 0;
                        }
                        if (fileBuffer == null) {
                            continue;
                        }
                    }
                    // Starts the intro (2), the loop (4) or an asset (10). It reads the frame
                    // count, code offset and background from the header and resets the decoder.
                    if (this.decodeRequest > 1) {
                        if (this.decodeRequest == 2) {
                            readValue = this.enemyIntroHeader;
                            colors = fileBuffer;
                            data = headerBytes;
                            step = 1;
                        } else if (this.decodeRequest == 4) {
                            if (this.lightsOn) {
                                setLightsFor(24);
                            }
                            readValue = this.enemyLoopHeader;
                            colors = frameBufferB;
                            data = headerBytesB;
                            step = 0;
                        }
                        this.decodeRequest = -this.decodeRequest;
                        lineCount = (int) (readValue >>> 16 & 255);
                        level = (int) (readValue & 65535);
                        background = (short) (readValue >> 40 & 65535);
                        slotA = 0;
                        slotB = lineCount * 2;
                        spawnDirX = 0;
                        slotC = level;
                        highNibble = 1;
                        slotE = 0;
                        pixel = 0;
                        colorIndex = 0;
                    }
                    // Decode one line of the run-length and delta-coded image.
                    int lineEnd = data[slotA * 2] << 8 & 0xff00 | data[slotA * 2 + 1] & 0xff;
                    // A frame's run list ends at the 16-bit offset stored at data[2 * frame]; the
                    // first list starts right after the offset table.
                    while (slotB < lineEnd) {
                        // A skip count is one byte, or, when that byte is 0 or negative, a 16-bit
                        // value made of its negation and the next byte; bytes -1 and 44 give 300.
                        // Frame 0 fills skipped pixels with background, and later frames keep the
                        // previous frame there.
                        int skip = data[slotB++];
                        if (skip <= 0) {
                            skip = -skip << 8 & 0xff00 | data[slotB++] & 0xff;
                        }
                        if (slotA != 0) {
                            pixel += skip;
                        } else {
                            int fillEnd = skip + pixel;
                            for (; pixel < fillEnd; pixel++) {
                                loadBuffer[pixel] = background;
                            }
                        }
                        // The run count uses the same encoding and says how many pixels take codes
                        // from the colour stream.
                        int run = data[slotB++];
                        if (run <= 0) {
                            run = -run << 8 & 0xff00 | data[slotB++] & 0xff;
                        }
                        int runEnd = run + spawnDirX;
                        for (; spawnDirX < runEnd; spawnDirX++) {
                            // Colour codes: a byte of 0 to 126 indexes colors, and 127 adds the
                            // next byte, so 127 then 20 gives 147. A negative byte opens a block
                            // of 4-bit deltas whose length is its low 7 bits, or 14 bits with the
                            // next byte when bit 6 is set, plus 2.
                            if (spawnDirX >= slotE && data[slotC] >= 0) {
                                if ((colorIndex = data[slotC++]) == 127) {
                                    colorIndex += data[slotC++];
                                }
                                loadBuffer[pixel++] = colors[colorIndex];
                            } else {
                                int deltaEnd = slotE;
                                if (spawnDirX >= slotE) {
                                    highNibble = 1;
                                    int length = data[slotC++] & 0x7f;
                                    if ((length & 0x40) != 0) {
                                        length = (length & 0x3f) << 8 | data[slotC++] & 0xff;
                                    }
                                    deltaEnd = length + (spawnDirX + 2);
                                    slotE = deltaEnd;
                                }
                                int stop = Math.min(deltaEnd, runEnd);
                                int start = spawnDirX;
                                for (; spawnDirX < stop; spawnDirX++) {
                                    // Deltas are read high nibble first. A nibble with bit 3 set
                                    // subtracts its low 3 bits, and any other adds up to 7, so
                                    // 0x3A from index 5 gives 8 and then 6.
                                    byte packed = data[slotC];
                                    int delta;
                                    if (highNibble != 0) {
                                        delta = packed >>> 4;
                                    } else {
                                        delta = packed & 0xf;
                                        slotC++;
                                    }
                                    highNibble = highNibble == 0 ? 1 : 0;
                                    colorIndex += (delta & 8) == 0 ? delta : -(delta & 7);
                                    loadBuffer[pixel++] = colors[colorIndex];
                                }
                                // A block that ends on a high nibble skips the unused low half of
                                // its byte.
                                if (highNibble == 0 && spawnDirX == deltaEnd) {
                                    slotC++;
                                }
                                // The inner loop already moved spawnDirX to the block end, so this
                                // step undoes the outer loop's own increment.
                                if (spawnDirX - start > 0) {
                                    spawnDirX--;
                                }
                            }
                        }
                    }
                    // After frame 0, the rest of the buffer is background; asset decoding ends
                    // here.
                    if (slotA == 0) {
                        int i = pixel;
                        pixel = loadBuffer.length;
                        for (; i < pixel; i++) {
                            loadBuffer[i] = background;
                        }
                        if (this.decodeRequest == -10) {
                            break;
                        }
                    }
                    // Past the last frame, the loop image (step 0) restarts at frame 0 with a new
                    // transform, and the intro (step 2) asks for the loop image through
                    // decodeRequest 4.
                    if (++slotA >= lineCount) {
                        if (step == 0) {
                            slotA = 0;
                            colorIndex = 0;
                            slotC = level;
                            slotB = lineCount * 2;
                            highNibble = 1;
                            spawnDirX = 0;
                            slotE = 0;
                            this.enemyTransform = this.palette[Math.abs(this.random.nextInt()) % this.palette.length];
                        } else if (step == 2) {
                            this.decodeRequest = Math.abs(this.decodeRequest) + 3;
                        } else if (step == 3 && slotA - lineCount < 2) {
                            int fade = 3 - (slotA - lineCount);
                            for (int i = 0; i < loadBuffer.length; i++) {
                                short value = loadBuffer[i];
                                loadBuffer[i] = (short) (value & 0xfff | (value & 0xf000) / fade & 0xf000);
                            }
                        }
                    }
                    pixel = 0;
                    // Continues while state is below 20; at 20 or more the loader returns and its
                    // thread ends.
                    if (this.state < 20) {
                        continue;
                    }
                }
                return;
            }
        }
    }

    /**
     * Body of both threads: the loader runs loadLevel, and the game thread sets up, runs the play
     * loop until a hit or quit, runs the result loop until a key or quit, and ends in
     * releaseAndNext. Errors go to showError, in its on-screen form only while this canvas is
     * shown.
     */
    public void run() {
        try {
            if (Thread.currentThread().equals(this.loaderThread)) {
                loadLevel();
                return;
            }
            int stallFrames = 0;
            int tailTimer = 0;
            StringBuffer turns = new StringBuffer(120);
            this.roundRoutes = new StringBuffer();
            // Clears the change summary kept above bit 22 from the previous game.
            AMBugs.bestRoute &= 0x3fffff;
            this.routeBuffer = AMBugs.routeBuffer;
            this.routeTimes = AMBugs.routeTimes;
            this.routeStats = AMBugs.routeStats;
            // Slot 1 starts at Short.MIN_VALUE so the seconds total can use the whole short range;
            // three catches of 10, 20 and 30 seconds leave -32708.
            this.scoreBuffer = new short[4];
            this.scoreBuffer[1] = Short.MIN_VALUE;
            this.scoreBuffer[2] = Short.MAX_VALUE;
            this.scoreBuffer[3] = Short.MIN_VALUE;
            this.recordBuffer = new StringBuffer(this.maxMarks);
            int tailDelay = 15;
            // One marker per 625 square pixels of board; 120 by 120 gives 23.
            this.maxMarks = (byte) ((this.canvasWidth - this.border * 2) * (this.canvasHeight - this.border * 2) / 625);
            this.frameDelay = AMBugs.state & 255;
            this.vibrateEnabled = (AMBugs.state >>> 46 & 1) == 1;
            // Other half of the start handshake in loadLevel.
            synchronized (this) {
                if (this.state != -1) {
                    this.state = -1;
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                } else {
                    notifyAll();
                }
            }
            // Stops here if an error was reported while loading.
            if (AMBugs.midlet.showError(null, false)) {
                return;
            }
            // The trail colours read by loadLevel, kept locally before timeRecord is reused for
            // markers.
            long trailColors = this.timeRecord;
            int wobbleLimit = this.levelIndex;
            int tile = this.tileSize;
            this.roundStarted = true;
            this.roundPending = true;
            this.frameMode = 0;
            this.decodeRequest = 0;
            System.gc();
            int frameSize = (int) ((this.enemyLoopHeader >>> 32 & 255) * (this.enemyLoopHeader >>> 24 & 255));
            this.levelIndex = (int) (this.enemyIntroHeader >>> 16 & 255);
            int frameCount = (int) (this.levelIndex + (this.enemyLoopHeader >>> 16 & 255));
            // Pre-decode all animation frames when there is enough memory.
            if (Runtime.getRuntime().freeMemory() > frameCount * frameSize * 2 + 30000) {
                this.animCounter = 100;
                this.targetVisible = 1;
                this.frameSequence = new short[frameCount][frameSize];
                this.decodeRequest = 2;
                this.frameMode = 3;
                for (int frame = 0; frame < frameCount; frame++) {
                    this.enemyFrame = null;
                    this.roundPending = true;
                    while (this.frameMode != 1) {
                        if (this.decodeRequest == 0) {
                            this.decodeRequest = 1;
                        }
                    }
                    System.arraycopy(frame % 2 == 0 ? this.enemyFrameMain : this.enemyFrameAlt, 0, this.frameSequence[frame], 0, frameSize);
                    this.frameMode = 2;
                }
                this.levelIndex = (this.levelIndex << 8 | frameCount) << 8;
                this.roundPending = true;
                this.enemyFrame = null;
            }
            this.loaderThread.setPriority(Thread.MIN_PRIORITY);
            this.boardWidth = (this.canvasWidth + this.canvasHeight - this.border * 4) / 3;
            this.boardWidth += this.boardWidth % 2;
            this.scoreLimit = (this.boardWidth / 2 + Math.max(this.canvasWidth, this.canvasHeight) - this.border) * 9;
            this.halfTile = tile / 2 + tile % 2;
            this.spriteImage = Image.createImage(Math.max(tile, this.minSpriteSize & 0xff), Math.max(tile, this.minSpriteSize >>> 8 & 0xff));
            this.spriteGraphics = this.spriteImage.getGraphics();
            this.spriteDirect = DirectUtils.getDirectGraphics(this.spriteGraphics);
            this.pixelBuffer = new short[this.spriteImage.getWidth() * this.spriteImage.getHeight()];
            short[] scratchRow = new short[tile];
            this.animCounter = (int) (this.frameRate / this.frameDelay << 8);
            int speedBase = (int) (AMBugs.state >>> 8 & 15);
            if (speedBase > tailDelay - 1) {
                speedBase = tailDelay - 1;
            }
            int speed = speedBase;
            this.dirX = this.random.nextInt();
            this.dirY = this.random.nextInt() < 0 ? -1 : 1;
            if (this.dirX < 0) {
                this.dirX = this.dirY;
                this.dirY = 0;
            } else {
                this.dirX = 0;
            }
            int dir = this.dirX + this.dirY * 2;
            this.pendingDir = dir;
            int oppDir = -dir;
            this.tailDirX = this.dirX;
            this.tailDirY = this.dirY;
            this.playerX = this.canvasWidth / 3;
            this.playerX += Math.abs(this.random.nextInt()) % this.playerX;
            this.playerY = this.canvasHeight / 3;
            this.playerY += Math.abs(this.random.nextInt()) % this.playerY;
            this.stepCount = this.halfTile;
            computeBounds();
            this.startX = this.dirX + this.dirY > 0 ? 1 : tile - 2;
            if (this.dirX != 0) {
                this.startX = this.edgeX - this.startX;
                this.startY = this.edgeY;
            } else {
                this.startY = this.edgeY - this.startX;
                this.startX = this.edgeX;
            }
            this.pendingSteps = -1;
            updateOffsets();
            this.flashWidth = 20;
            this.flashHeight = this.flashWidth;
            this.flashPixels = new short[this.flashWidth * this.flashHeight];
            // Each byte of the mask gives the left and right indent of one row of the flash shape.
            long flashMask = -8468626151332314878L;
            int flashShift = 56;
            for (int row = 0; row < this.flashHeight; row++) {
                int flashBase = row * this.flashWidth;
                int flashTrim = (int) (flashBase + this.flashWidth - (flashMask >>> flashShift & 15));
                for (int flashPixel = flashBase + (int) (flashMask >>> flashShift + 4 & 15); flashPixel < flashTrim; flashPixel++) {
                    this.flashPixels[flashPixel] = -29;
                }
                flashShift -= 8;
                if (flashShift < 0) {
                    if (row == 15) {
                        flashMask = 876963222L;
                        flashShift = 24;
                    } else {
                        flashMask = 1306360758269981235L;
                    }
                }
            }
            int markerXOffset = (this.flashWidth - this.hitMarkWidth) / 2;
            int markerYOffset = (this.flashHeight - this.hitMarkHeight) / 2;
            rerollTimers(true);
            resetRound(this.random, 0);
            Graphics board = this.backGraphics;
            DirectGraphics boardDirect = this.backDirect;
            this.state = 0;
            System.gc();
            while (this.running) {
                if (this.paused || this.state == 1) {
                    this.idleCount = 0;
                    synchronized (this.loaderThread) {
                        this.threadState = 1;
                        try {
                            this.loaderThread.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                    accumulateTime();
                    String[] texts = AMBugs.loadStrings("\125\126\127\130\131\132\133\134");
                    this.menuList = new List(texts[2], List.IMPLICIT);
                    this.menuList.append(texts[3], null);
                    if (AMBugs.unsetMarker != 4) {
                        this.menuList.append(texts[1], null);
                    }
                    this.menuList.setTicker(new Ticker(this.scoreBuffer[0] + AMBugs.findLabel(this.scoreBuffer[0], texts, 4) + texts[7]));
                    this.menuList.addCommand(new Command(texts[0], Command.BACK, 0));
                    this.menuList.setCommandListener(this);
                    AMBugs.setScreen(this.menuList);
                    do {
                        synchronized (this) {
                            if (this.paused || this.state == 1) {
                                try {
                                    wait();
                                } catch (InterruptedException e) {
                                }
                            }
                        }
                    } while (this.state == 1 || this.paused);
                    this.menuList = null;
                    if (this.state == 12) {
                        speedBase = 1;
                        speed = 1;
                        this.frameDelay = AMBugs.state & 255;
                        this.frameTimeA = 1;
                        this.frameCountA = 1;
                        this.frameTimeB = 1;
                        this.frameCountB = 1;
                        this.idleCount = 0;
                        this.animCounter = (int) (this.frameRate / this.frameDelay << 8);
                        this.sound.release();
                        this.bgSound.setGain((int) (AMBugs.state >>> 36 & 255));
                        startMusic();
                        this.vibrateEnabled = (AMBugs.state >>> 46 & 1) == 1;
                        this.state = 1;
                    }
                    System.gc();
                    this.threadState = 2;
                    synchronized (this.loaderThread) {
                        try {
                            this.loaderThread.notifyAll();
                            if (this.state != 20) {
                                this.loaderThread.wait();
                            }
                        } catch (InterruptedException e) {
                        }
                    }
                    synchronized (this) {
                        this.threadState = 0;
                        if (this.state != 20) {
                            this.state = 0;
                            if (this.paused) {
                                continue;
                            }
                        }
                    }
                }
                if (this.roundTicks > this.scoreLimit && this.roundPending) {
                    this.roundTicks = 0;
                }
                int nextDir = this.pendingDir;
                if (speed == speedBase && Math.abs(nextDir) != Math.abs(dir) && this.roundStarted
                        && (this.stepCount >= tile * 2 || nextDir != oppDir || turns.length() == 0) && this.stepCount >= tile) {
                    this.turnDirX = nextDir == -1 ? -1 : nextDir == 1 ? 1 : 0;
                    this.turnDirY = nextDir == -2 ? -1 : nextDir == 2 ? 1 : 0;
                    int previousRecordLen = turns.length() - 1;
                    int straight = this.stepCount - tile;
                    try {
                        // A turn record: x + 10, y + 10, dx + 1, dy + 1, run length + 1.
                        if (this.turnDirX != 0) {
                            turns.append((char) (this.playerX - this.turnDirX * 2 + 10)).append((char) (this.playerY + 10));
                        } else {
                            turns.append((char) (this.playerX + 10)).append((char) (this.playerY - this.turnDirY * 2 + 10));
                        }
                        turns.append((char) (this.turnDirX + 1)).append((char) (this.turnDirY + 1)).append('\0');
                        if (previousRecordLen > 0) {
                            turns.setCharAt(previousRecordLen, (char) (straight + 1));
                        } else {
                            this.pendingSteps = straight;
                        }
                    } catch (Throwable t) {
                        if (turns.length() > previousRecordLen + 1) {
                            turns.delete(previousRecordLen < 0 ? 0 : previousRecordLen, turns.length());
                        }
                        this.pendingDir = dir;
                        continue;
                    }
                    int rotation = 0;
                    if (this.dirX != 0 ? this.dirX == this.turnDirY : this.dirY == this.turnDirX) {
                        rotation += 90;
                    }
                    if (this.dirX < 0 || this.turnDirX > 0) {
                        rotation += 180;
                    }
                    boardDirect.drawImage(this.turnImage, this.playerX, this.playerY, Graphics.TOP | Graphics.LEFT, rotation);
                    this.wasRight = this.dirX + this.dirY > 0;
                    this.dirX = this.turnDirX;
                    this.dirY = this.turnDirY;
                    this.stepCount = tile;
                    computeBounds();
                    oppDir = -dir;
                    dir = nextDir;
                    for (int clearIndex = 0; clearIndex < this.recentMoves.length; clearIndex++) {
                        this.recentMoves[clearIndex] = 0;
                    }
                }
                if (!this.roundPending) {
                    moveTarget();
                }
                if (this.flashPhase == 0 && this.timeRecord > 0 && this.timeRecord < this.counter++) {
                    this.flashX = this.recordBuffer.charAt(0) - markerXOffset;
                    this.flashY = this.recordBuffer.charAt(1) - markerYOffset;
                    board.setColor(16711680);
                    board.fillArc(this.flashX + markerXOffset + 1, this.flashY + markerYOffset + 2, this.hitMarkWidth - 2, this.hitMarkHeight - 3, 0, 360);
                    this.flashPhase = -1;
                }
                if (this.flashPhase < 0 && speed == speedBase) {
                    if (this.flashPhase == -20) {
                        if (this.vibrateEnabled) {
                            try {
                                DeviceControl.startVibra(1, 2000L);
                            } catch (IllegalStateException e) {
                                this.vibrateEnabled = false;
                            }
                        }
                        int hitLeft = this.flashX + markerXOffset;
                        int hitTop = this.flashY + markerYOffset;
                        int topCell = findCell(hitLeft, hitTop, 0, 0, -1);
                        findCell(hitLeft, hitTop, this.hitMarkWidth, 0, topCell);
                        int bottomCell = findCell(hitLeft, hitTop, 0, this.hitMarkHeight, topCell);
                        findCell(hitLeft, hitTop, this.hitMarkWidth, this.hitMarkHeight, bottomCell);
                        this.spriteDirect.getPixels(this.pixelBuffer, 0, this.hitMarkWidth, 0, 0, this.hitMarkWidth, this.hitMarkHeight, DirectGraphics.TYPE_USHORT_4444_ARGB);
                        int markArea = this.hitMarkWidth * this.hitMarkHeight;
                        for (int maskPixel = 0; maskPixel < markArea; maskPixel++) {
                            if (this.markerPixels[maskPixel] == 0) {
                                this.pixelBuffer[maskPixel] = 0;
                            }
                        }
                        boardDirect.drawPixels(this.pixelBuffer, true, 0, this.hitMarkWidth, hitLeft, hitTop, this.hitMarkWidth, this.hitMarkHeight, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                        this.recordBuffer.delete(0, 3);
                        if (this.recordBuffer.length() > 2) {
                            this.timeRecord = this.recordBuffer.charAt(2);
                        } else {
                            this.timeRecord = 0L;
                        }
                        this.flashColor = this.palette[Math.abs(this.random.nextInt()) % this.palette.length];
                        this.flashPhase = 1;
                        if (this.lightsOn) {
                            setLightsFor(4);
                        }
                    } else {
                        this.flashPhase--;
                    }
                }
                this.playerX += this.dirX;
                this.playerY += this.dirY;
                this.edgeX += this.dirX;
                this.edgeY += this.dirY;
                this.stepCount++;
                if (this.moveStep == 0) {
                    this.targetX = this.targetStartX;
                    this.targetY = this.targetStartY;
                }
                int hitCode = 0;
                boolean enemyHit = !this.roundPending && this.targetVisible > 0 && this.enemyFrame != null;
                boolean flashHit = this.flashPhase > 0 && this.flashPhase < 5;
                if (enemyHit || flashHit) {
                    this.spriteGraphics.setGrayScale(0);
                    this.spriteGraphics.fillRect(0, 0, tile, tile);
                    if (enemyHit) {
                        enemyHit = blitSprite(this.enemyFrame, this.enemyTransform, this.spriteDirect, this.targetDrawX, this.targetDrawY, this.targetDrawWidth, this.targetDrawHeight, this.playerX, this.playerY, tile, tile, true);
                    }
                    if (flashHit) {
                        flashHit = blitSprite(null, this.flashColor, this.spriteDirect, this.flashX - 3, this.flashY - 3, this.flashWidth + 6, this.flashHeight + 6, this.playerX, this.playerY, tile, tile, true);
                        if (flashHit) {
                            this.spriteGraphics.setGrayScale(255);
                            this.spriteGraphics.fillArc(this.flashX - 3 - this.playerX, this.flashY - 3 - this.playerY, this.flashWidth + 6, this.flashHeight + 6, 0, 360);
                        }
                    }
                    if (enemyHit || flashHit) {
                        this.spriteDirect.getPixels(this.pixelBuffer, 0, this.rowLength, this.originA, this.originB, this.rowLength, this.rowCount, DirectGraphics.TYPE_USHORT_444_RGB);
                        int length = this.hitIndices.length;
                        int threatPx = 0;
                        int whitePx = 0;
                        for (int pixelIndex = 0; pixelIndex < length; pixelIndex++) {
                            int color = this.pixelBuffer[indexMap(pixelIndex)] & 0xfff;
                            if (color >>> 8 >= 9) {
                                if (color == 4095) {
                                    whitePx++;
                                } else {
                                    threatPx++;
                                }
                            }
                        }
                        if (threatPx + whitePx >= length / 3) {
                            if (threatPx >= whitePx) {
                                hitCode = 16;
                            } else {
                                hitCode = 32;
                            }
                        } else {
                            hitCode = 0;
                        }
                    }
                }
                if (hitCode == 0) {
                    this.spriteGraphics.drawImage(this.backBuffer, -this.playerX, -this.playerY, Graphics.TOP | Graphics.LEFT);
                    if (this.roundStarted) {
                        blitSprite(this.targetPixels, 0, this.spriteDirect, this.targetX, this.targetY, this.targetWidth, this.targetHeight, this.playerX, this.playerY, tile, tile, true);
                    } else {
                        hitCode = 1;
                    }
                    this.spriteDirect.getPixels(this.pixelBuffer, 0, this.rowLength, this.originA, this.originB, this.rowLength, this.rowCount, DirectGraphics.TYPE_USHORT_444_RGB);
                    for (int collisionScan = 0; collisionScan < this.hitIndices.length; collisionScan++) {
                        int mapped = indexMap(collisionScan);
                        int keys = this.scratch.length - 1;
                        for (int colorScan = 0; colorScan < keys; colorScan++) {
                            if (this.pixelBuffer[mapped] == this.scratch[colorScan]) {
                                if (colorScan == 2) {
                                    hitCode |= 4;
                                } else if (colorScan > 3) {
                                    if (this.stepCount >= this.tileSize + this.halfTile || (collisionScan < this.halfTile ? !this.wasRight : this.wasRight) || this.hitIndices[collisionScan] < this.stepCount - this.tileSize) {
                                        hitCode |= 8;
                                    }
                                } else if (colorScan == 3) {
                                    hitCode |= 2;
                                } else if (hitCode == 0) {
                                    hitCode = 1;
                                }
                            }
                        }
                    }
                }
                if (hitCode != 0) {
                    speed = 1;
                }
                if (hitCode == 1) {
                    if (this.dirX != 0 ? Math.min(this.playerY - this.targetY, this.targetY + this.targetHeight - (this.playerY + tile)) >= this.pathOffsetY
                            : Math.min(this.playerX - this.targetX, this.targetX + this.targetWidth - (this.playerX + tile)) >= this.pathOffsetX) {
                        if (Math.abs(this.dirX != 0 ? this.playerX - this.targetX : this.playerY - this.targetY) == 0) {
                            tailDelay += 3 + (this.currentPath > 3 ? 2 : this.currentPath == 2 ? 1 : 0);
                            accumulateTime();
                            this.scoreBuffer[0]++;
                            if (this.scoreBuffer[2] > this.scoreBonus) {
                                this.scoreBuffer[2] = this.scoreBonus;
                            }
                            if (this.scoreBuffer[3] < this.scoreBonus) {
                                this.scoreBuffer[3] = this.scoreBonus;
                            }
                            if (this.scoreBuffer[1] + this.scoreBonus < Short.MAX_VALUE) {
                                this.scoreBuffer[1] += this.scoreBonus;
                            } else {
                                this.scoreBuffer[0] = 0;
                                this.scoreBuffer[1] = Short.MIN_VALUE;
                            }
                            recordRoute(false);
                            if (this.maxMarks > this.markLimit && this.scoreBuffer[0] / 3 > this.markLimit) {
                                this.markLimit++;
                            }
                            resetRound(this.random, 0);
                            this.roundStarted = true;
                        } else {
                            this.pathStep = 1;
                            this.roundStarted = false;
                        }
                    } else {
                        if (!this.forceBounce && !this.noBounce) {
                            this.retryCount++;
                            this.bounceDeadline = System.currentTimeMillis() + (this.retryCount * 4 + Math.abs(this.random.nextInt() % (this.retryCount * 4))) * 1000;
                        }
                        if (this.bounceMode && this.roundTicks == 0 && this.roundPending) {
                            spawnTarget(this.random, this.targetX, this.targetY, false);
                        } else if (this.lightsOn) {
                            setLightsFor(0);
                        }
                        if (!this.soundOn) {
                            this.bgSound.play(1);
                        }
                        resetRound(this.random, 1);
                        stallFrames = 3;
                        this.pathStep = 2;
                    }
                }
                if (this.pathStep == 0) {
                    this.pathStep = this.basePathStep;
                    if (stallFrames == 0) {
                        if (this.moveStep == 3) {
                            if (this.stepsLeftX > 0) {
                                this.targetStartX -= this.signX;
                                if (this.stepsLeftY == 0) {
                                    this.moveStep = 1;
                                }
                            }
                            if (this.stepsLeftY > 0) {
                                this.targetStartY -= this.signY;
                                if (this.stepsLeftX == 0) {
                                    this.moveStep = 2;
                                }
                            }
                            if (this.moveStep == 3) {
                                this.moveStep = Math.abs(this.random.nextInt()) % 3 + 1;
                            }
                            if ((this.moveStep & 1) == 1) {
                                this.deltaX = Math.abs(this.random.nextInt() % 10);
                                this.signX = -this.signX;
                                if (this.moveStep == 1) {
                                    this.deltaY = this.random.nextInt() % 10;
                                    if (this.deltaY < 0) {
                                        this.deltaY = -this.deltaY;
                                        this.signY = -this.startDirection;
                                    } else {
                                        this.signY = this.startDirection;
                                    }
                                }
                            }
                            if (this.moveStep > 1) {
                                this.deltaY = Math.abs(this.random.nextInt() % 10);
                                this.signY = -this.signY;
                                if (this.moveStep == 2) {
                                    this.deltaX = this.random.nextInt() % 10;
                                    if (this.deltaX < 0) {
                                        this.deltaX = -this.deltaX;
                                        this.signX = -this.startDirection;
                                    } else {
                                        this.signX = this.startDirection;
                                    }
                                }
                            }
                            this.moveStep = 0;
                            this.needRedraw = true;
                        } else if (this.idleFlag == 0) {
                            if (this.stepsLeftX > 0) {
                                this.stepsLeftX--;
                            }
                            if (this.stepsLeftY > 0) {
                                this.stepsLeftY--;
                            }
                            long pauseStart = 0L;
                            if (this.pathXCounter == 0) {
                                pauseStart = this.timeA;
                                this.pathXCounter = (int) (pauseStart >>> 10 & 31);
                                this.pathXCounter = (int) (this.pathXCounter + (Math.abs(this.random.nextInt()) % ((pauseStart >>> 15 & 31) * (31 - this.pathXCounter) / 31 + 1) + 6));
                            } else {
                                if (this.pathXCounter > 0) {
                                    this.pathXCounter--;
                                }
                                if (this.pathYCounter == 0) {
                                    pauseStart = this.timeB;
                                    this.pathYCounter = (int) (pauseStart >>> 10 & 31);
                                    this.pathYCounter = (int) (this.pathYCounter
                                            + (Math.abs(this.random.nextInt()) % ((pauseStart >>> 15 & 31) * (31 - this.pathYCounter) / 31 + 1) + 6));
                                    this.pathStep = (int) (pauseStart >>> 36 & 15);
                                    this.pathStep = (int) (this.pathStep + Math.abs(this.random.nextInt()) % ((pauseStart >>> 40 & 15) * (15 - this.pathStep) / 15 + 1));
                                    if (this.pathStep < this.basePathStep) {
                                        this.pathStep = this.basePathStep;
                                    }
                                } else if (this.pathYCounter > 0) {
                                    this.pathYCounter--;
                                }
                            }
                            // The pattern's bit fields steer how the target changes its speed and direction.
                            if (pauseStart != 0) {
                                if ((pauseStart >>> 1 & 3) > 0) {
                                    int dxBase = (int) (pauseStart >>> 20 & 15);
                                    int dxSpice = (int) (dxBase
                                            + Math.abs(this.random.nextInt()) % ((pauseStart >>> 24 & 15) * (15 - dxBase) / 15 + 1));
                                    if ((pauseStart >>> 1 & 3) == 1) {
                                        this.deltaX = dxSpice;
                                    } else {
                                        if ((pauseStart >>> 1 & 3) == 2 ? this.signX == this.signY : this.signX != this.signY) {
                                            this.deltaX += dxSpice;
                                        } else {
                                            this.deltaX -= dxSpice;
                                        }
                                        if (this.deltaX > 15) {
                                            this.deltaX = 15;
                                            this.signY = -this.signY;
                                        }
                                        if (this.deltaX < 0) {
                                            this.deltaX = 0;
                                            this.signX = -this.signX;
                                        }
                                    }
                                }
                                if ((pauseStart >>> 3 & 3) > 0) {
                                    int dyBase = (int) (pauseStart >>> 28 & 15);
                                    int dySpice = (int) (dyBase
                                            + Math.abs(this.random.nextInt()) % ((pauseStart >>> 32 & 15) * (15 - dyBase) / 15 + 1));
                                    if ((pauseStart >>> 3 & 3) == 1) {
                                        this.deltaY = dySpice;
                                    } else {
                                        if ((pauseStart >>> 3 & 3) == 2 ? this.signX == this.signY : this.signX != this.signY) {
                                            this.deltaY += dySpice;
                                        } else {
                                            this.deltaY -= dySpice;
                                        }
                                        if (this.deltaY > 15) {
                                            this.deltaY = 15;
                                            this.signX = -this.signX;
                                        }
                                        if (this.deltaY < 0) {
                                            this.deltaY = 0;
                                            this.signY = -this.signY;
                                        }
                                    }
                                }
                                if ((pauseStart >>> 5 & 1) == 1) {
                                    int dxSwap = this.deltaX;
                                    this.deltaX = this.deltaY;
                                    this.deltaY = dxSwap;
                                }
                                if ((pauseStart >>> 6 & 1) == 1) {
                                    this.signX = this.random.nextInt() > 0 ? this.startDirection : -this.startDirection;
                                }
                                if ((pauseStart >>> 7 & 1) == 1) {
                                    this.signY = this.random.nextInt() > 0 ? this.startDirection : -this.startDirection;
                                }
                                if ((pauseStart >>> 8 & 3) > 0) {
                                    if ((pauseStart >>> 8 & 3) == 1) {
                                        int signSwap = this.signX;
                                        this.signX = this.signY;
                                        this.signY = signSwap;
                                    } else if ((pauseStart >>> 8 & 3) == 2 ? this.signX == this.signY : this.signX != this.signY) {
                                        this.signX = -this.signX;
                                    } else {
                                        this.signY = -this.signY;
                                    }
                                }
                                this.needRedraw = true;
                            }
                        }
                        if (this.needRedraw) {
                            if (this.deltaX == 0 && this.deltaY == 0) {
                                this.deltaX = 1;
                                this.deltaY = 1;
                            }
                            this.stepsLeftX = this.deltaX;
                            this.stepsLeftY = this.deltaY;
                            this.needRedraw = false;
                        }
                        this.targetHit = true;
                        if (this.stepsLeftX == 0 && this.stepsLeftY == 0) {
                            this.stepsLeftX = this.deltaX;
                            this.stepsLeftY = this.deltaY;
                        }
                        if (this.stepsLeftX > 0) {
                            this.targetStartX += this.signX;
                        }
                        if (this.stepsLeftY > 0) {
                            this.targetStartY += this.signY;
                        }
                    } else {
                        if (this.recordBuffer.length() / 3 < this.markLimit) {
                            boardDirect.drawPixels(this.markerPixels, true, 0, this.hitMarkWidth, this.targetX, this.targetY, this.hitMarkWidth, this.hitMarkHeight, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                            int recordScore = this.counter + 300 + Math.abs(this.random.nextInt()) % 500;
                            if (this.recordBuffer.length() == 0) {
                                this.timeRecord = recordScore;
                            }
                            // Records are kept sorted by their due time: x, y, time.
                            int insertAt;
                            for (insertAt = this.recordBuffer.length() - 1; insertAt > 0 && recordScore <= this.recordBuffer.charAt(insertAt); insertAt -= 3) {
                            }
                            this.recordBuffer.insert(++insertAt, (char) this.targetX);
                            this.recordBuffer.insert(++insertAt, (char) this.targetY);
                            this.recordBuffer.insert(++insertAt, (char) recordScore);
                        }
                        stallFrames--;
                        resetRound(this.random, 1);
                        if (stallFrames == 0) {
                            if (this.lightsOn) {
                                updateLights(0);
                            }
                            if (this.stuck && this.roundTicks == 0 && this.roundPending) {
                                boolean chase = true;
                                if (this.moveKind == 1) {
                                    chase = this.random.nextInt() % 2 != 0;
                                }
                                if (chase) {
                                    this.decodeRequest = 2;
                                    this.animCounter &= 0xff00;
                                    this.frameMode = 3;
                                    if (this.frameSequence != null) {
                                        this.roundPending = false;
                                        spawnTarget(this.random, this.targetX, this.targetY, true);
                                    }
                                } else {
                                    spawnTarget(this.random, this.targetX, this.targetY, false);
                                }
                            }
                        }
                        this.pathStep = this.basePathStep > 2 ? this.basePathStep : 2;
                    }
                } else {
                    this.pathStep--;
                }
                if (hitCode > 1) {
                    boolean withinGrace = !(this.dragStartTime != 0 && System.currentTimeMillis() - this.dragStartTime >= Math.max(300L, this.frameDelay * 3 / 2));
                    boolean hitMarker = (hitCode & 2) == 2;
                    if ((hitCode >>> 4 & 3) == 0 && withinGrace && this.stepCount - 1 > tile || hitMarker) {
                        if (hitMarker && !withinGrace) {
                            int records = this.recordBuffer.length() / 3;
                            for (int record = 0; record < records; record++) {
                                this.spriteGraphics.setGrayScale(0);
                                this.spriteGraphics.fillRect(0, 0, this.hitMarkWidth, this.hitMarkHeight);
                                if (blitSprite(this.markerPixels, 0, this.spriteDirect, this.recordBuffer.charAt(record * 3), this.recordBuffer.charAt(record * 3 + 1), this.hitMarkWidth, this.hitMarkHeight, this.playerX,
                                        this.playerY, tile, tile, true)) {
                                    this.spriteDirect.getPixels(this.pixelBuffer, 0, this.rowLength, this.originA, this.originB, this.rowLength, this.rowCount, DirectGraphics.TYPE_USHORT_444_RGB);
                                    int length = this.hitIndices.length;
                                    int scan;
                                    for (scan = 0; scan < length && this.pixelBuffer[indexMap(scan)] == 0; scan++) {
                                    }
                                    if (scan < length) {
                                        int recordStart = record * 3;
                                        char markX = this.recordBuffer.charAt(recordStart);
                                        char markY = this.recordBuffer.charAt(recordStart + 1);
                                        this.recordBuffer.delete(recordStart, recordStart + 3);
                                        this.recordBuffer.insert(0, '\0');
                                        this.recordBuffer.insert(0, markY);
                                        this.recordBuffer.insert(0, markX);
                                        this.flashX = markX - markerXOffset;
                                        this.flashY = markY - markerYOffset;
                                        this.flashPhase = -20;
                                        break;
                                    }
                                }
                            }
                        }
                        this.advancing = false;
                        this.playerX -= this.dirX;
                        this.playerY -= this.dirY;
                        this.edgeX -= this.dirX;
                        this.edgeY -= this.dirY;
                        this.stepCount--;
                        if (this.dragStartTime == 0) {
                            this.dragStartTime = System.currentTimeMillis();
                            if (!this.soundOn) {
                                this.sound.play(1);
                            }
                            if (this.lightsOn) {
                                setLightsFor(8);
                            }
                        }
                    } else {
                        this.dragStartTime = 0L;
                        this.advancing = true;
                        this.popupResult = (byte) hitCode;
                        showResultBox();
                    }
                } else if (this.dragStartTime > 0) {
                    this.advancing = true;
                    this.dragStartTime = 0L;
                    if (this.lightsOn) {
                        updateLights(8);
                    }
                }
                if (this.advancing) {
                    if (tailTimer >= tailDelay) {
                        int eraseX = this.tailEraseX;
                        int eraseY = this.tailEraseY;
                        int width;
                        int height;
                        if (this.speedCounter <= this.speedMin) {
                            int shrink = this.speedMin - this.speedCounter;
                            if (this.speedSaved < this.speedMin) {
                                shrink = Math.min(this.speedSaved, shrink);
                            }
                            if (this.lastDirX != 0) {
                                if (this.lastDirX < 0) {
                                    eraseX += shrink;
                                }
                                width = this.eraseWidth - shrink;
                                height = this.eraseHeight;
                            } else {
                                if (this.lastDirY < 0) {
                                    eraseY += shrink;
                                }
                                height = this.eraseHeight - shrink;
                                width = this.eraseWidth;
                            }
                        } else {
                            width = this.eraseWidth;
                            height = this.eraseHeight;
                        }
                        // Restore the board under the tail end, which may span two cells.
                        int col = (eraseX - this.border) / this.cellWidth;
                        int row = (eraseY - this.border) / this.cellHeight;
                        blitSprite(this.boardPixels, this.tileColors[col + row * this.gridColumns], boardDirect, col * this.cellWidth + this.border, row * this.cellHeight + this.border, this.cellWidth, this.cellHeight, eraseX, eraseY, width, height, false);
                        if (this.tailDirX != 0) {
                            row = (eraseY + height - this.border - 1) / this.cellHeight;
                        } else {
                            col = (eraseX + width - this.border - 1) / this.cellWidth;
                        }
                        blitSprite(this.boardPixels, this.tileColors[col + row * this.gridColumns], boardDirect, col * this.cellWidth + this.border, row * this.cellHeight + this.border, this.cellWidth, this.cellHeight, eraseX, eraseY, width, height, false);
                        this.startX += this.tailDirX;
                        this.startY += this.tailDirY;
                        this.tailEraseX += this.tailDirX;
                        this.tailEraseY += this.tailDirY;
                        this.speedCounter++;
                        if (this.pendingSteps > 0) {
                            this.pendingSteps--;
                        } else {
                            this.stepCount--;
                        }
                        if (this.pendingSteps == 0) {
                            this.speedSaved = this.speedCounter;
                            this.speedCounter = 0;
                            this.lastDirX = (byte) this.tailDirX;
                            this.lastDirY = (byte) this.tailDirY;
                            this.startX = turns.charAt(0) - 10;
                            this.startY = turns.charAt(1) - 10;
                            this.tailDirX = turns.charAt(2) - 1;
                            this.tailDirY = turns.charAt(3) - 1;
                            this.pendingSteps = turns.charAt(4) - 1;
                            turns.delete(0, 5);
                            updateOffsets();
                        }
                    } else {
                        tailTimer++;
                    }
                    int roll = this.random.nextInt();
                    int upper = nextRandomWalk(this.recentMoves, roll > 0 ? 0 : 4, wobbleLimit) + 1;
                    int lower = nextRandomWalk(this.recentMoves, roll > 0 ? 4 : 0, tile - upper - 2 - 1 - 2);
                    if (roll <= 0) {
                        int swap = upper - 1;
                        upper = lower + 1;
                        lower = swap;
                    }
                    int bottom = tile - lower - 2;
                    for (int k = 0; k < scratchRow.length; k++) {
                        if (k < Math.min(Math.min(this.recentMoves[0], this.recentMoves[1]), this.recentMoves[2])) {
                            scratchRow[k] = (short) (trailColors >> 36 & 4095);
                        } else if (k <= this.recentMoves[1]) {
                            scratchRow[k] = (short) (trailColors >> 24 & 4095);
                        } else if (k <= upper) {
                            scratchRow[k] = (short) (trailColors >> 12 & 4095);
                        } else if (k < bottom) {
                            scratchRow[k] = (short) (trailColors & 4095);
                        } else if (k < tile - this.recentMoves[5] - 1) {
                            scratchRow[k] = (short) (trailColors >> 12 & 4095);
                        } else if (k < tile - Math.min(Math.min(this.recentMoves[4], this.recentMoves[5]), this.recentMoves[6])) {
                            scratchRow[k] = (short) (trailColors >> 24 & 4095);
                        } else {
                            scratchRow[k] = (short) (trailColors >> 36 & 4095);
                        }
                    }
                    boardDirect.drawPixels(scratchRow, false, 0, this.colWidth, this.edgeX, this.edgeY, this.colWidth, this.colHeight, 0, DirectGraphics.TYPE_USHORT_444_RGB);
                    System.arraycopy(this.recentMoves, 0, this.recentMoves, 1, this.recentMoves.length - 1);
                }
                if (this.roundTicks > 0 && this.bounceSteps < 1) {
                    this.roundTicks++;
                }
                if (speed == 1) {
                    repaint();
                    long frameStart = System.currentTimeMillis();
                    long elapsed = frameStart - this.lastTickTime;
                    long targetDelay = this.frameDelay - elapsed - (elapsed != 0 ? this.frameTimeA / this.frameCountA : this.frameTimeB / this.frameCountB);
                    if (targetDelay <= 0) {
                        targetDelay = 1L;
                        this.idleCount++;
                        // Slow down when the device cannot keep the frame rate.
                        if (this.idleCount > 7 && speedBase <= 5) {
                            this.idleCount = 0;
                            this.frameDelay += this.frameDelay / speedBase;
                            speedBase++;
                            this.animCounter = (int) (this.frameRate / this.frameDelay << 8);
                            this.frameTimeA = 1;
                            this.frameCountA = 1;
                            this.frameTimeB = 1;
                            this.frameCountB = 1;
                        }
                    } else {
                        this.idleCount = 0;
                    }
                    try {
                        Thread.sleep(targetDelay);
                    } catch (InterruptedException e) {
                    }
                    this.lastTickTime = System.currentTimeMillis();
                    long waitError = this.lastTickTime - frameStart - targetDelay;
                    if (elapsed != 0) {
                        this.frameTimeA = (int) (this.frameTimeA + waitError);
                        this.frameCountA++;
                    } else {
                        this.frameTimeB = (int) (this.frameTimeB + waitError);
                        this.frameCountB++;
                    }
                    serviceRepaints();
                    speed = speedBase;
                    continue;
                }
                if (this.targetHit) {
                    this.moveStep = checkCollision(null, this.targetStartX, this.targetStartY);
                    this.targetHit = false;
                }
                speed--;
            }
            if (this.state == 0) {
                boardDirect.drawPixels(this.targetPixels, true, 0, this.targetWidth, this.targetX, this.targetY, this.targetWidth, this.targetHeight, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                boardDirect.drawPixels(this.tailPixels, true, 0, this.tailSize, this.startX, this.startY, this.tailSize, this.tailSize, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                boardDirect.drawPixels(this.playerPixels, true, 0, tile, this.playerX, this.playerY, tile, tile, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                if (this.frameSequence == null) {
                    this.gameThread.setPriority(Thread.MIN_PRIORITY);
                }
                synchronized (this) {
                    AMBugs.state = AMBugs.state >>> 12 << 4;
                    AMBugs.state += (long) speedBase;
                    AMBugs.state <<= 8;
                    AMBugs.state += this.frameDelay;
                    this.roundStarted = false;
                    this.state = 10;
                    this.running = true;
                    this.roundTicks = 0;
                    this.targetPixels = null;
                    this.frameTimeA = 0;
                    this.frameCountB = 0;
                    this.tailDirX = 0;
                    this.tailDirY = 0;
                    this.idleCount = Integer.MAX_VALUE;
                    this.frameCountA = Integer.MAX_VALUE;
                    this.lastTickTime = System.currentTimeMillis();
                    this.startMillis = 0L;
                    this.timeRecord = this.lastTickTime;
                }
                if ((AMBugs.state >>> 47 & 1) == 1) {
                    DeviceControl.setLights(0, 0);
                }
            }
            while (this.running) {
                if (this.paused) {
                    synchronized (this.loaderThread) {
                        this.threadState = 1;
                        try {
                            this.loaderThread.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                    synchronized (this) {
                        if (this.paused) {
                            try {
                                wait();
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                    synchronized (this.loaderThread) {
                        try {
                            this.loaderThread.notifyAll();
                            this.loaderThread.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                    synchronized (this) {
                        this.threadState = 0;
                        if (this.paused) {
                            continue;
                        }
                    }
                }
                // After a pause in input, drift the result box back to the centre and scatter sprites.
                if (System.currentTimeMillis() - this.lastTickTime > 1300) {
                    if (this.tailDirY == 4) {
                        int centerLeft = this.border + (this.canvasWidth - this.border * 2) / 2 - (this.popupState >>> 18 & 0xff) / 2;
                        int centerTop = this.border + (this.canvasHeight - this.border * 2) / 2 - (this.popupState >>> 26) / 2;
                        int left = this.popupState & 0x1ff;
                        int top = this.popupState >>> 9 & 0x1ff;
                        if (centerLeft != left || centerTop != top) {
                            if (centerLeft != left) {
                                if (centerLeft > left) {
                                    left++;
                                } else {
                                    left--;
                                }
                            }
                            if (centerTop != top) {
                                if (centerTop > top) {
                                    top++;
                                } else {
                                    top--;
                                }
                            }
                            this.popupState = (this.popupState & ~0x3ffff) + (top << 9) + left;
                        }
                        this.tailDirY = 0;
                    } else {
                        this.tailDirY++;
                    }
                    int value = Math.abs(this.random.nextInt());
                    this.currentPath = (byte) (value % this.pathFrames.length);
                    this.targetWidth = (byte) (this.bugTraits[this.currentPath] & 255);
                    this.targetHeight = (byte) (this.bugTraits[this.currentPath] >> 8 & 255);
                    int spriteX = this.border + value % (this.canvasWidth - this.border * 2 - this.targetWidth + 1);
                    boardDirect.drawPixels(this.pathFrames[this.currentPath], true, 0, this.targetWidth, spriteX, this.border + Math.abs(this.random.nextInt()) % (this.canvasHeight - this.border * 2 - this.targetHeight + 1), this.targetWidth, this.targetHeight, 0,
                            DirectGraphics.TYPE_USHORT_4444_ARGB);
                }
                repaint();
                serviceRepaints();
                if (!this.roundPending) {
                    this.roundTicks = 1;
                    if (System.currentTimeMillis() - this.dragStartTime > this.frameDelay) {
                        moveTarget();
                        this.dragStartTime = System.currentTimeMillis();
                    } else {
                        this.animCounter++;
                        if (this.flashPhase > 0) {
                            this.flashPhase--;
                        }
                    }
                }
                if ((AMBugs.state >>> 47 & 1) == 1 && System.currentTimeMillis() - this.timeRecord > 0) {
                    this.timeRecord = 500 + Math.abs(this.random.nextInt() % 500);
                    DeviceControl.flashLights(this.timeRecord);
                    this.timeRecord += 75 + Math.abs(this.random.nextInt() % 300) + System.currentTimeMillis();
                }
            }
            releaseAndNext();
        } catch (Throwable t) {
            synchronized (this) {
                if (!isShown()) {
                    AMBugs.midlet.showError(t, false);
                } else {
                    AMBugs.midlet.showError(t);
                }
            }
        }
    }

    private int nextRandomWalk(int[] moves, int fromIndex, int limit) {
        int rand = this.random.nextInt();
        int maxLeft = 0;
        int maxRight;
        if (limit > 0) {
            maxRight = fromIndex == 0 ? 4 : 0;
            if (this.recentMoves[maxRight + 1] > this.recentMoves[maxRight] ? rand < 0 : rand > 0) {
                rand = -rand;
            }
        } else {
            maxRight = this.recentMoves[fromIndex + 3] > this.recentMoves[fromIndex + 2] ? 1 : -1;
            maxLeft = this.recentMoves[fromIndex + 2] > this.recentMoves[fromIndex + 1] ? 1 : -1;
            if (maxRight != maxLeft && (maxLeft > 0 ? rand > 0 : rand < 0)) {
                rand = this.random.nextInt();
            }
            limit = -limit;
        }
        if (this.moveCooldown > 0) {
            int anchor = fromIndex == 0 ? this.lastMove : this.tileSize - this.lastMove - 3 - 2 - 1;
            maxRight = Math.min(Math.min(anchor + 1 - this.recentMoves[fromIndex + 1], limit - this.recentMoves[fromIndex + 1]), 2);
            maxLeft = this.recentMoves[fromIndex + 1] != 0 && anchor > 0 ? Math.min(1 - (anchor - this.recentMoves[fromIndex + 1]), 2) : 0;
            this.moveCooldown--;
        } else if (this.moveCooldown < 0) {
            if ((fromIndex == 0 ? this.moveFlip > 0 : this.moveFlip < 0) ? rand < 0 : rand > 0) {
                rand = -rand;
            }
            maxLeft = Math.min(this.recentMoves[fromIndex + 1], 2);
            maxRight = Math.min(limit - this.recentMoves[fromIndex + 1], 2);
            this.moveCooldown++;
        }
        if (maxRight < 0) {
            maxRight = 0;
        }
        if (maxLeft < 0) {
            maxLeft = 0;
        }
        if (rand > 0 ? maxRight == 0 : maxLeft == 0) {
            rand = -rand;
        }
        int range = rand > 0 ? maxRight : maxLeft;
        int offset = rand % (range + 1);
        if (offset == 0 && range > 0) {
            offset += rand > 0 ? 1 : -1;
        }
        this.recentMoves[fromIndex] = this.recentMoves[fromIndex + 1] + offset;
        if (this.moveCooldown == 0) {
            this.lastMove = this.recentMoves[1];
            this.moveCooldown = Math.abs(this.random.nextInt() % 10) + 10;
        } else if (this.moveCooldown == 1) {
            this.moveCooldown = -Math.abs(this.random.nextInt() % 3) - 10;
            this.moveFlip = -this.moveFlip;
        }
        return Math.max(Math.max(this.recentMoves[fromIndex], this.recentMoves[fromIndex + 1]), this.recentMoves[fromIndex + 2]);
    }

    public void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    public synchronized void keyPressed(int keyCode) {
        if (this.popupState == 0) {
            switch (getGameAction(keyCode)) {
                case UP:
                    this.pendingDir = -2;
                    break;
                case LEFT:
                    this.pendingDir = -1;
                    break;
                case RIGHT:
                    this.pendingDir = 1;
                    break;
                case DOWN:
                    this.pendingDir = 2;
                    break;
                default:
                    if (this.state == 0) {
                        this.state = 1;
                    }
                    break;
            }
        } else {
            short x = (short) (this.popupState & 0x1ff);
            short y = (short) (this.popupState >>> 9 & 0x1ff);
            this.lastTickTime = System.currentTimeMillis();
            switch (keyCode) {
                case KEY_RIGHT_ARROW:
                    if (x + (this.popupState >>> 18 & 0xff) < this.boardRight) {
                        x += 2;
                    }
                    break;
                case KEY_LEFT_ARROW:
                    if (x > this.border) {
                        x -= 2;
                    }
                    break;
                case KEY_DOWN_ARROW:
                    if (y + (this.popupState >>> 26 & 0x3f) < this.boardBottom) {
                        y += 2;
                    }
                    break;
                case KEY_UP_ARROW:
                    if (y > this.border) {
                        y -= 2;
                    }
                    break;
                default:
                    if (this.state == 10) {
                        this.state = 30;
                        this.running = false;
                    }
                    break;
            }
            this.popupState = ((this.popupState >>> 18 << 9) + y << 9) + x;
        }
    }

    private int indexMap(int i) {
        int baseIndex;
        if (this.dirX + this.dirY < 0) {
            baseIndex = this.hitIndices[i];
        } else {
            baseIndex = this.halfTile - this.hitIndices[i] - 1;
        }
        int index;
        if (this.dirX != 0) {
            index = baseIndex + i * this.halfTile;
        } else {
            index = i + baseIndex * this.tileSize;
        }
        return index;
    }

    private int checkCollision(DirectGraphics direct, int targetL, int targetT) {
        if (targetL + this.targetWidth <= this.boardRight && targetL >= this.border && targetT + this.targetHeight <= this.boardBottom && targetT >= this.border) {
            if (direct == null) {
                this.spriteGraphics.drawImage(this.backBuffer, -targetL, -targetT, Graphics.TOP | Graphics.LEFT);
                blitSprite(this.playerPixels, 0, this.spriteDirect, targetL, targetT, this.tileSize, this.tileSize, this.playerX, this.playerY, this.tileSize, this.tileSize, true);
                blitSprite(this.tailPixels, 0, this.spriteDirect, this.playerX, this.playerY, this.tileSize, this.tileSize, targetL, targetT, this.targetWidth, this.targetHeight, true);
                targetL = 0;
                targetT = 0;
                direct = this.spriteDirect;
            }
            direct.getPixels(this.pixelBuffer, 0, this.targetWidth, targetL, targetT, this.targetWidth, this.targetHeight, DirectGraphics.TYPE_USHORT_444_RGB);
            for (int area = 0; area < this.targetHeight * this.targetWidth; area++) {
                for (int key = 2; key < this.scratch.length; key++) {
                    if (this.pixelBuffer[area] == this.scratch[key]) {
                        return 3;
                    }
                }
            }
            return 0;
        }
        return 3;
    }

    private void drawHud(Graphics g) {
        short left = (short) (this.popupState & 0x1ff);
        short top = (short) (this.popupState >>> 9 & 0x1ff);
        short width = (short) (this.popupState >>> 18 & 0xff);
        byte height = (byte) (this.popupState >>> 26 & 0x3f);
        g.setFont(this.popupFont);
        g.setGrayScale(0);
        g.fillRoundRect(left - 1, top - 1, width + 3, height + 3, 4, 4);
        g.setGrayScale(255);
        g.fillRoundRect(left, top, width, height, 4, 4);
        g.setGrayScale(0);
        g.drawString(this.popupText, left + 4, top + 4, Graphics.TOP | Graphics.LEFT);
    }

    private boolean blitSprite(short[] pixels, int transform, DirectGraphics graphics, int blockX, int blockY, int blockWidth, int blockHeight, int targetX, int targetY,
            int targetWidth, int targetHeight, boolean clipToBounds) {
        int blockRight = blockWidth + blockX;
        int blockBottom = blockHeight + blockY;
        int targetRight = targetWidth + targetX;
        int targetBottom = targetHeight + targetY;
        int clipRight = Math.min(blockRight, targetRight);
        int clipLeft = Math.max(blockX, targetX);
        int clipBottom = Math.min(blockBottom, targetBottom);
        int clipTop = Math.max(blockY, targetY);
        if (clipLeft < clipRight && clipTop < clipBottom) {
            if (pixels == null) {
                return true;
            }
            int rightInTarget = clipRight - targetX;
            int bottomInTarget = clipBottom - targetY;
            int outWidth = rightInTarget - (clipLeft - targetX);
            int outHeight = bottomInTarget - (clipTop - targetY);
            int outX;
            int outY;
            if (clipToBounds) {
                outX = clipLeft - targetX;
                outY = clipTop - targetY;
            } else {
                outX = clipLeft;
                outY = clipTop;
            }
            int sx = clipLeft - blockX;
            int sy = clipTop - blockY;
            // Map the clipped area back into the source for the requested rotation or flip.
            if (transform != 0) {
                if (transform <= 270) {
                    if (transform == 180) {
                        sx = blockWidth - sx - outWidth;
                        sy = blockHeight - sy - outHeight;
                    } else {
                        if (transform == 90) {
                            int swap = sx;
                            sx = blockHeight - sy - outHeight;
                            sy = swap;
                        } else {
                            int swap = sx;
                            sx = sy;
                            sy = blockWidth - swap - outWidth;
                        }
                        int swap = outWidth;
                        outWidth = outHeight;
                        outHeight = swap;
                    }
                } else if ((transform & 0xfff) == 0) {
                    if (transform == DirectGraphics.FLIP_HORIZONTAL) {
                        sx = blockWidth - sx - outWidth;
                    } else {
                        sy = blockHeight - sy - outHeight;
                    }
                } else {
                    if (transform == (DirectGraphics.FLIP_HORIZONTAL | 90)) {
                        int swap = sx;
                        sx = blockHeight - sy - outHeight;
                        sy = blockWidth - swap - outWidth;
                    } else {
                        int swap = sx;
                        sx = sy;
                        sy = swap;
                    }
                    int swap = outWidth;
                    outWidth = outHeight;
                    outHeight = swap;
                }
            }
            graphics.drawPixels(pixels, true, sx + sy * blockWidth, blockWidth, outX, outY, outWidth, outHeight, transform, DirectGraphics.TYPE_USHORT_4444_ARGB);
            return true;
        }
        return false;
    }

    private void setLightsFor(int state) {
        int defaultLight;
        if (state < 0) {
            if (state == -1) {
                defaultLight = (int) (this.lightBits >>> 56 & 15);
            } else {
                defaultLight = 0;
            }
        } else {
            if (state != 60 && this.popupState != 0 || state != 4 && state != 60 && (this.soundOn || this.flashPhase > 0 || state > 35 && state < 53 && !this.roundPending)) {
                return;
            }
            defaultLight = (int) (this.lightBits >>> state & 15);
        }
        try {
            DeviceControl.setLights(1, defaultLight);
        } catch (IllegalArgumentException e) {
            this.lightsOn = false;
        }
    }

    private void updateLights(int state) {
        if (this.popupState != 0) {
            if (state >= 0) {
                return;
            }
            setLightsFor(60);
            return;
        }
        if (state < 0 && this.flashPhase > 0) {
            setLightsFor(4);
            return;
        }
        if (this.soundOn && (state == 4 || state == -2)) {
            setLightsFor(-1);
            return;
        }
        if (this.roundPending) {
            setLightsFor(36 + this.currentPath * 4);
        } else {
            setLightsFor(this.targetVisible == 0 ? 32 : 24);
        }
    }
}
