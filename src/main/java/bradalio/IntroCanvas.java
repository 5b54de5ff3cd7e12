/*
 * Shows a start-up logo animation while a background thread loads saved game data from the record
 * store, then offers the options list with its topic list, info form and exit confirmation. The
 * constructor loads the first logo frame, and showNotify starts run once. run fills the route data
 * held in AMBugs, plays the remaining frames about 1.5 seconds apart, sets phase 2 and waits. A
 * key press in phase 2 moves to phase 3 and wakes run, then either starts the game (arrow keys) or
 * opens the list; otherwise run opens the list itself after 2.9 seconds. paint, keyPressed,
 * showScreen and commandAction are synchronized on the canvas, the same monitor run waits on, and
 * the volatile phase carries the hand-off between the threads.
 */
package bradalio;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

class IntroCanvas
  extends FullCanvas
  implements CommandListener, Runnable
{
  /**
   * Status of the canvas.
   */
  private volatile int phase;

  private Displayable savedScreen;

  /**
   * Game specific record store.
   */
  private RecordStore store;

  /**
   * The logo frame buffer.
   */
  private short[] pixels;

  /**
   * The pixel rectangle width.
   */
  private int width;

  /**
   * The pixel rectangle height.
   */
  private int height;

  /**
   * The number of animation frames of the logo.
   */
  private int totalFrames;

  /**
   * Splash screen animation buffer.
   */
  private GameCanvas frameBuffer;

  /**
   * Indicates if there isn't game data stored on the RMS.
   */
  private boolean noSavedRecords;

  /**
   * Options list.
   */
  private List menu;

  /**
   * Indicates that the list shows the detail topics instead of the main
   * options.
   */
  private boolean inDetailMode;

  /**
   * Initializes the canvas.
   * 
   * @param atStart <code>true</code> to open the record store and start
   *          with the logo animation, <code>false</code> to show the options
   *          list directly.
   */
  IntroCanvas(final boolean atStart)
    throws Throwable
  {
    if (atStart)
    {
      this.store = AMBugs.openRecordStore();

      final int numRecords = this.store.getNumRecords();

      // An empty store sets noSavedRecords, so run builds default route data instead of reading
      // record 1.
      if (numRecords == 0)
      {
        this.noSavedRecords = true;
      }

      // Frame 1 is loaded here so the first paint has pixels; run continues from frame 2.
      showScreen(1);
    }
    else
    {
      showScreen(0);
    }

  }

  /**
   * Loads a logo animation frame for a positive type, otherwise builds and
   * shows the options list.
   * 
   * @param type The frame number, or 0 / a negative value for the list.
   * @throws Throwable If there is any error.
   */
  private synchronized void showScreen(final int type)
    throws Throwable
  {
    String[] list;

    if (type > 0)
    {
      this.pixels = null;

      // The frame number is type minus one, doubled before loadFrame, so type 3 loads frame 4. The
      // GameCanvas is created on the first call and reused until run drops it; totalFrames is
      // taken from its counter only while still 0.
      int frame = type - 1;

      if (this.frameBuffer == null)
      {
        this.frameBuffer = new GameCanvas(frame * 2);

        if (this.totalFrames == 0)
        {
          this.totalFrames = this.frameBuffer.getCounter();
        }

        this.width = this.frameBuffer.loadFrame(frame * 2);
      }
      else
      {
        this.width = this.frameBuffer.loadFrame((type - 1) * 2);
      }

      this.pixels = this.frameBuffer.getSprite();
      // loadFrame's result packs the height in the high 16 bits and the width in the low 16, e.g.
      // 0x00300040 gives height 48 and width 64.
      this.height = (this.width >> 16) & 0xFFFF;
      this.width &= 0xFFFF;
    }
    else
    {
      // Type 0 loads the main option strings and a negative type the topic strings; entry 0 is the
      // command label, 1 the title and 2 to 6 the five options.
      list = AMBugs.loadStrings(type == 0 ? "\52\71\72\73\74\75\76" : "\77\100\101\102\103\104\105");
      this.menu = new List(list[1], List.IMPLICIT);

      for (int optionNo = 2; optionNo < 7; optionNo++)
      {
        this.menu.append(list[optionNo], null);
      }

      // The command is left off only for the main list while unsetMarker is 4; the main list gets
      // EXIT, the topic list BACK.
      if ((type != 0) || (AMBugs.unsetMarker != 4))
      {
        this.menu.addCommand(new Command(list[0],
                                         ((type == 0) ? Command.EXIT
                                           : Command.BACK),
                                         0));
      }

      this.menu.setCommandListener(this);
      AMBugs.setScreen(this.menu);
    }
  }

  /**
   * Initiates the loading process of the game data.
   */
  public synchronized void showNotify()
  {
    // When showError(null) returns true, no loading is started.
    if (AMBugs.midlet.showError(null))
    {
      return;
    }

    // The phase 0 guard lets only the first showNotify start the loading thread; later returns to
    // this canvas do not restart it.
    if (this.phase == 0)
    {
      this.phase = 1;

      try
      {
        new Thread(this).start();
      }
      catch (Throwable exc)
      {
        AMBugs.midlet.showError(exc);
      }
    }
  }

  /**
   * Draws the current logo frame centered on a black background.
   * 
   * @param g The graphics object used for drawing operation.
   */
  public synchronized void paint(final Graphics g)
  {
    if (this.pixels != null)
    {
      g.setGrayScale(0);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());

      // The frame is centered with a scanlength equal to its width, e.g. a 64x48 logo on a 128x128
      // screen is drawn at x 32, y 40.
      DirectUtils.getDirectGraphics(g).drawPixels(this.pixels,
                                                  false,
                                                  0,
                                                  this.width,
                                                  (this.getWidth() - this.width)
                                                    / 2,
                                                  (this.getHeight() - this.height)
                                                    / 2,
                                                  this.width,
                                                  this.height,
                                                  0,
                                                  DirectGraphics.TYPE_USHORT_444_RGB);
    }
  }

  /**
   * Handles the key action.
   * 
   * @see javax.microedition.lcdui.Canvas#keyPressed(int)
   * @param keyCode The key code.
   */
  public synchronized void keyPressed(final int keyCode)
  {
    // Keys are ignored until run sets phase 2 after the last frame.
    if (this.phase >= 2)
    {
      // Phase 3 plus notifyAll wakes run's timed wait early, and since phase is no longer 2, run
      // does not open the list a second time.
      if (this.phase == 2)
      {
        this.phase = 3;
        this.notifyAll();
      }

      // Arrow keys start the game directly
      if ((keyCode == KEY_LEFT_ARROW) || (keyCode == KEY_RIGHT_ARROW)
          || (keyCode == KEY_UP_ARROW) || (keyCode == KEY_DOWN_ARROW))
      {
        // A null command makes commandAction pick position 0, which starts a GameCanvas.
        this.commandAction(null, this);
      }
      else
      {
        try
        {
          showScreen(0);
        }
        catch (Throwable exc)
        {
          AMBugs.midlet.showError(exc);
        }
      }
    }
  }

  /**
   * Handles the selections of the options list and the commands of the list
   * and its sub screens.
   * 
   * @param cmd The executed command.
   * @param dsp The screen item on which the command is executed.
   */
  public synchronized void commandAction(final Command cmd,
                                         final Displayable dsp)
  {
    // Events from any screen other than AMBugs.currentScreen are dropped and the current screen is
    // shown again.
    if (AMBugs.currentScreen != null && !AMBugs.currentScreen.equals(dsp))
    {
      AMBugs.setScreen(AMBugs.currentScreen);
      return;
    }

    try
    {
      // Arrow-key starts (null command) and list events are handled here; commands from the forms
      // and the dialog go to the last else branch.
      if (cmd == null || dsp.equals(this.menu))
      {
        Form details;
        String[] items;

        this.pixels = null;
        items = null;
        details = null;

        if (cmd == null || cmd.equals(List.SELECT_COMMAND))
        {
          int pos;

          // In topic mode the string key is a fixed prefix plus the char 120 + index, e.g. index 2
          // gives char 122; entry 0 is the back label and entry 1 the body. Back on this form
          // returns to menu, which still holds the topic list.
          if (this.inDetailMode)
          {
            pos = this.menu.getSelectedIndex();

            String detailKey = "\77" + (char)(120 + pos);
            items = AMBugs.loadStrings(detailKey);
            details = new Form(this.menu.getString(pos));
            details.append(items[1]);
            details.addCommand(new Command(items[0], Command.BACK, 0));
            details.setCommandListener(this);
            AMBugs.setScreen(details);
            return;
          }

          pos = (cmd != null) ? this.menu.getSelectedIndex() : 0;

          switch (pos)
          {
            case 0:
              // The list reference is dropped before the game screen replaces it.
              this.menu = null;
              items = null;

              AMBugs.setScreen(new GameCanvas());
              break;

            case 1:
              AMBugs.pendingScreen = this.menu;
              AMBugs.setScreen(new StatusForm(getWidth(), getHeight()));
              break;

            case 2:
              AMBugs.pendingScreen = this.menu;
              new SettingsForm(-1, AMBugs.state, null);
              break;

            case 3:
              // The topic list replaces menu, and inDetailMode makes the next selection open a
              // topic form.
              this.inDetailMode = true;
              showScreen(-1);
              break;

            case 4:
              // Entry 0 is the back label, 1 the title and 2 to 5 four lines joined with newlines.
              items = AMBugs.loadStrings("\77\106\107\110\111\112");
              details = new Form(items[1]);
              details.append(items[2] + "\n" + items[3] + "\n" + items[4]
                             + "\n" + items[5]);
              details.addCommand(new Command(items[0], Command.BACK, 0));
              details.setCommandListener(this);
              AMBugs.setScreen(details);
              break;

            default:
              break;
          }
        }
        else
        {
          // Only the topic list carries a BACK command, so this leaves topic mode and rebuilds the
          // main list; the other case is the main list's EXIT.
          if (cmd.getCommandType() == Command.BACK)
          {
            this.inDetailMode = false;
            showScreen(0);
          }
          else
          {
            // Exit asks for confirmation with this canvas as listener; entries 0 and 1 are the
            // dialog labels and 2 plus 3 the message.
            items = AMBugs.loadStrings("\70\113\114\115");
            AMBugs.createDialog(null,
                                items[2] + items[3],
                                this,
                                items[0],
                                items[1],
                                false,
                                null);
          }
        }
      }
      else
      {
        // For forms and the dialog, OK quits the application and any other command returns to
        // menu, whichever list was built last.
        if (cmd.getCommandType() == Command.OK)
        {
          AMBugs.exitApp();
        }
        else
        {
          System.gc();
          AMBugs.setScreen(this.menu);
        }
      }
    }
    catch (Throwable exc)
    {
      AMBugs.midlet.showError(exc);
    }
  }

  /**
   * Loads the persisted game data in a single operation and plays the logo
   * animation.
   * 
   * @see java.lang.Runnable#run()
   */
  public void run()
  {
    ByteArrayInputStream byteIn = null;
    DataInputStream dataIn = null;

    try
    {

      // startTime makes loading plus the first frame last at least 1500 ms.
      final long startTime = System.currentTimeMillis();
      AMBugs.unsetMarker = 2;

      final long[][] routeTimes = AMBugs.routeTimes;
      final short[][][] routeStats = AMBugs.routeStats;
      final StringBuffer routeBuffer = AMBugs.routeBuffer;

      // Both branches fill the shared buffer from empty.
      routeBuffer.delete(0, routeBuffer.length());

      if (!this.noSavedRecords)
      {
        int pos;

        // Record 1 holds a long state, then rows x columns + 1 chars, then for each cell in row
        // order a long time and two shorts.
        byteIn = new ByteArrayInputStream(this.store.getRecord(1));
        dataIn = new DataInputStream(byteIn);

        AMBugs.state = dataIn.readLong();
        int end = routeTimes.length * routeTimes[0].length;
        // The <= bound reads one char more than there are cells; the default branch likewise ends
        // its buffer with an extra '\0'.
        for (pos = 0; pos <= end; pos++)
        {
          routeBuffer.append(dataIn.readChar());
        }

        int maxi = routeTimes.length;
        int maxj = routeTimes[0].length;
        short maxScore = 0;
        int maxPos = 0;

        for (int i = 0; i < maxi; i++)
        {
          for (int j = 0; j < maxj; j++)
          {
            routeTimes[i][j] = dataIn.readLong();
            routeStats[i][j][0] = dataIn.readShort();
            routeStats[i][j][1] = dataIn.readShort();

            // With a strict > starting from 0, only positive scores count and ties keep the
            // earliest cell. E.g. row 1, column 2, score 300 packs to ((8 + 2) << 16) + 300 =
            // 655660; with no positive score bestRoute stays 0.
            if (routeStats[i][j][1] > maxScore)
            {
              maxScore = routeStats[i][j][1];
              maxPos = (((i << 3) + j) << 16) + maxScore;
            }
          }
        }

        AMBugs.bestRoute = maxPos;
      }
      else
      {

        routeBuffer.delete(0, routeBuffer.length());
        int maxi = routeStats.length;
        int j;

        for (int i = 0; i < maxi; i++)
        {
          for (j = 0; j < 5; j++)
          {
            // Defaults give the first five columns of every row a score of Short.MIN_VALUE and
            // append chars 0 to 4 per row, so two rows yield 0,1,2,3,4,0,1,2,3,4 then '\0'.
            routeStats[i][j][1] = Short.MIN_VALUE;
            routeBuffer.append((char)j);
          }
        }

        routeBuffer.append('\0');
      }

      serviceRepaints();

      // If loading took 400 ms, the thread sleeps 1100 ms; slower loading sleeps 0.
      long delay =
        Math.max(1500 - System.currentTimeMillis() + startTime, 0L);
      Thread.sleep(delay);

      // Frames 2 to totalFrames - 1 are each held at least 1.5 seconds; the final frame follows
      // the loop and is held by the 2.9 second wait instead.
      for (int i = 2; i < totalFrames; i++)
      {
        final long cycleStart = System.currentTimeMillis();
        showScreen(i);
        this.repaint();
        serviceRepaints();
        delay = Math.max(1500 - System.currentTimeMillis() + cycleStart, 0L);
        Thread.sleep(delay);
      }

      showScreen(totalFrames);

      this.frameBuffer = null;
      // Phase 2 is what lets keyPressed react.
      this.phase = 2;

      this.repaint();
      serviceRepaints();

      try
      {
        synchronized (this)
        {
          // The wait ends early when keyPressed calls notifyAll.
          this.wait(2900L);
        }

        if (this.phase == 2)
        {
          showScreen(0);
        }
      }
      catch (Throwable exc)
      {
        AMBugs.midlet.showError(exc);
      }
    }
    catch (Throwable thr)
    {
      synchronized (this)
      {
        // The visibility of the canvas selects which showError variant reports the failure.
        if (isShown())
        {
          AMBugs.midlet.showError(thr);
        }
        else
        {
          AMBugs.midlet.showError(thr, false);
        }
      }
    }
    finally
    {
      try
      {
        if (dataIn != null)
        {
          dataIn.close();
          dataIn = null;
        }
      }
      catch (IOException exc1)
      {
        // Ignored.
      }

      try
      {
        if (byteIn != null)
        {
          byteIn.close();
          byteIn = null;
        }
      }
      catch (IOException exc2)
      {
        // Ignored.
      }

      // The store is released and closed whether loading succeeded or failed.
      this.store = null;
      AMBugs.closeRecordStore();
    }
  }
}
