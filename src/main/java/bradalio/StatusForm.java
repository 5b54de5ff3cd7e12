/*
 * Shows result summaries on a form as images, one page per mode, with OK presses stepping through
 * the pages. Each page's text is laid out twice with the same routine. The first pass runs with
 * graphics null and only measures the height. drawBar then makes an image of that height and sets
 * graphics, and the second pass draws into it. flushImage appends the finished image to the form.
 * Text is built in a shared scratch buffer as coloured segments recorded in colorRuns, then
 * wrapped and centred by drawWrappedText.
 */
package bradalio;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.Ticker;

class StatusForm extends Form implements CommandListener {

    /**
     * Right-hand gap subtracted from the screen width, both for the image width and for the widest
     * text line.
     */
    private final int margin = 5;

    private final int baseOffset = 0;

    private Command okCommand;

    private Command aboutCommand;

    private String[] labels;

    private int screenHeight;

    /**
     * Pixels added after each wrapped block by drawWrappedText; the layout routines set it to 5,
     * and layoutSummary sets it to 0 when it supplies its own font.
     */
    private int extraHeight;

    private int runIndex;

    /**
     * Up to 10 pairs of (end index in textBuffer, colour), filled by appendSegment and read back
     * in order by drawWrappedText.
     */
    private int[][] colorRuns;

    private int screenWidth;

    /**
     * Page state: -1 first stats page with a second page still to show, -2 no further stats page,
     * 1 summary, 3 route change, 4 warnings.
     */
    private byte mode;

    private Font font;

    /**
     * Mutable off-screen image between drawBar and flushImage; null otherwise.
     */
    private Image buffer;

    private short[] stats;

    private int barColor;

    /**
     * Shared with AMBugs.scratch, so every use clears it first and copies out with toString before
     * the next reuse.
     */
    private StringBuffer textBuffer;

    /**
     * Null during measuring passes; set only by drawBar, which makes drawWrappedText actually
     * paint.
     */
    private Graphics graphics;

    private byte flags;

    private long startTime;

    /**
     * Builds the stats page from freshly computed stats, starting in mode -1; layoutStats may
     * lower it to -2 when there is no second page. The first layoutStats call measures, drawBar
     * allocates the image, and the second call draws.
     */
    StatusForm(int screenWidth, int screenHeight) throws Throwable {
        super(null);
        this.startTime = 0L;
        this.textBuffer = AMBugs.scratch;
        this.colorRuns = new int[10][2];
        this.barColor = (int) (AMBugs.statusStyle >>> 4 & 16777215L);
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.stats = new short[12];
        SettingsForm.computeStats(this.stats);
        this.mode = -1;
        this.labels = AMBugs.loadStrings("\164\165\166\167\175\176\177\200\201\202\203\204\205\206\207\210\211\212\213");
        this.setTitle(this.labels[2]);
        this.drawBar(this.layoutStats(true), this.barColor);
        this.layoutStats(true);
        this.flushImage();
        this.okCommand = new Command(this.labels[0], Command.OK, 0);
        this.aboutCommand = new Command(this.labels[1], Command.EXIT, 0);
        this.addCommand(this.okCommand);
        this.addCommand(this.aboutCommand);
        this.setCommandListener(this);
    }

    /**
     * Builds a follow-on page from existing flags and stats. Mode 0 picks the warnings page (4)
     * when layoutWarnings reports something to show, else the summary (1). Mode 3 shows the
     * best-route change as plain text, and mode 1 shows the summary directly.
     */
    StatusForm(byte flags, short[] stats, byte mode, int screenWidth, int screenHeight) throws Throwable {
        super(null);
        this.startTime = 0L;
        this.textBuffer = AMBugs.scratch;
        this.colorRuns = new int[10][2];
        this.barColor = (int) (AMBugs.statusStyle >>> 4 & 16777215L);
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.flags = flags;
        this.stats = stats;
        if (mode == 0) {
            // labels is still null here, so layoutWarnings only returns 0 or 1 and draws nothing.
            if (this.layoutWarnings() == 0) {
                this.mode = 1;
                this.labels = this.initLabels();
            } else {
                this.mode = 4;
                this.labels = AMBugs.loadStrings("\164\165\214\215\216\217\220\221\222\223\224\225\226\227\230\231");
                this.setTitle(this.labels[3]);
                AlertType.INFO.playSound(Display.getDisplay(AMBugs.midlet));
                this.drawBar(this.layoutWarnings(), this.barColor);
                this.layoutWarnings();
                this.flushImage();
                // Recorded so commandAction can refuse an OK press that comes too soon after the
                // warning appears.
                this.startTime = System.currentTimeMillis();
            }
        } else if (mode == 3) {
            this.mode = mode;
            this.labels = AMBugs.loadStrings("\164\165\232\233\234\235\236\237\240\241\242\243\244\245\246\247\250\251\252\253\254\255");
            this.setTitle(this.labels[3]);
            // With no runs counted, only a fixed message is shown instead of decoding bestRoute.
            if (this.stats[12] == 0) {
                this.clearText();
                this.textBuffer.append(this.labels[4]);
            } else {
                // packed: bits 0-15 time, bits 22-23 kind, bits 24-31 signed change
                int packed = AMBugs.bestRoute;
                byte kind = (byte) (packed >>> 22 & 3);
                // Casting the top byte to byte keeps its sign, so bit 31 makes delta negative; for
                // example a top byte of 0xF6 gives -10.
                short delta = (byte) (packed >> 24);
                // Both times are formatted into the shared buffer and copied to Strings at once,
                // because each formatTime call clears the buffer. Example: time 95 and delta 10
                // give endText "1:35" and startText "1:25".
                String endText = this.formatTime(packed & 0xffff, this.textBuffer, true).toString();
                String startText = this.formatTime((packed & 0xffff) - delta, this.textBuffer, true).toString();
                this.clearText();
                if (delta > 0) {
                    this.textBuffer.append(this.labels[5] + this.labels[6]).append("\n").append(this.labels[7])
                            .append(startText).append(this.labels[2]).append(endText).append(this.labels[8]);
                    if (kind == 1) {
                        this.textBuffer.append(this.labels[9]);
                    } else {
                        if (kind == 2) {
                            this.textBuffer.append(this.labels[10]);
                        } else {
                            this.textBuffer.append(this.labels[11]);
                        }
                        this.textBuffer.append(this.labels[12]);
                    }
                } else if (delta < 0) {
                    this.textBuffer.append(this.labels[5] + this.labels[13] + "\n");
                    if (kind == 1) {
                        this.textBuffer.append(this.labels[14]);
                    } else {
                        if (kind == 2) {
                            this.textBuffer.append(this.labels[15]);
                        } else {
                            this.textBuffer.append(this.labels[16]);
                        }
                        this.textBuffer.append(this.labels[17]);
                    }
                    this.textBuffer.append(this.labels[18]).append(endText).append(this.labels[19])
                            .append(startText).append(this.labels[20]);
                    this.textBuffer.append(this.labels[21]);
                }
            }

            this.append(this.textBuffer.toString());
        } else if (mode == 1) {
            this.mode = 1;
            this.labels = this.initLabels();
        }

        this.okCommand = new Command(this.labels[0], Command.OK, 0);
        this.aboutCommand = new Command(this.labels[1], Command.EXIT, 0);
        this.addCommand(this.okCommand);
        this.addCommand(this.aboutCommand);
        this.setCommandListener(this);
    }

    /**
     * Synchronized so overlapping presses cannot interleave page changes. Any exception is passed
     * to showError.
     */
    public synchronized void commandAction(Command command, Displayable displayable) {
        // A press coming from a screen other than the current one only brings the current screen
        // back.
        if (AMBugs.currentScreen != null && !AMBugs.currentScreen.equals(displayable)) {
            AMBugs.setScreen(AMBugs.currentScreen);
        } else {
            try {
                if (displayable.equals(this)) {
                    if (command.equals(this.aboutCommand)) {
                        String[] about = AMBugs.loadStrings("\70\113\114\115");
                        AMBugs.createDialog(null, about[2] + about[3], this, about[0], about[1], false, null);
                    } else {
                        byte nextMode;
                        if (this.mode == 4) {
                            // Within 3 s of the warning appearing, OK shows an alert instead of
                            // moving on. startTime is pushed 1 s into the future, so another press
                            // within the next 4 s shows the alert again.
                            if (this.startTime > 0L && System.currentTimeMillis() - this.startTime < 3000L) {
                                Alert alert = new Alert(this.labels[2], this.labels[4], null,
                                        AlertType.INFO);
                                alert.setTimeout(Alert.FOREVER);
                                this.startTime = System.currentTimeMillis() + 1000L;
                                AMBugs.setScreenWithAlert(alert, displayable);
                                return;
                            }

                            nextMode = 1;
                        } else if (this.mode == 1
                                && (AMBugs.statusStyle & 1L) == 1L
                                && (AMBugs.bestRoute >> 24 != 0 || this.stats[12] == 0)) {
                            nextMode = 3;
                        } else {
                            if (this.mode == -1) {
                                // Puts a placeholder in place of the last item, which is the first
                                // stats image, so the form stops holding it. The second page
                                // (offset 6) is then measured, drawn and appended.
                                this.set(this.size() - 1, new StringItem(" ", " "));
                                this.drawBar(this.layoutStats(false), this.barColor);
                                this.layoutStats(false);
                                this.delete(this.size() - 1);
                                this.flushImage();
                                this.mode = -2;
                                return;
                            }

                            if (this.mode == -2) {
                                AMBugs.showPending();
                                return;
                            }

                            // Last page: the placeholder drops the image before IntroCanvas is
                            // built.
                            this.labels = null;
                            this.set(this.size() - 1, new StringItem(" ", " "));
                            new IntroCanvas(false);
                            return;
                        }

                        // Drops the labels and the image before the next StatusForm allocates its
                        // own, then asks the VM to collect.
                        this.labels = null;
                        this.set(this.size() - 1, new StringItem(" ", " "));
                        AMBugs.setScreen(new StatusForm(this.flags, this.stats, nextMode, this.screenWidth,
                                this.screenHeight));
                        System.gc();
                    }
                } else if (command.getCommandType() == Command.OK) {
                    AMBugs.exitApp();
                } else {
                    AMBugs.setScreen(this);
                }
            } catch (Throwable e) {
                AMBugs.midlet.showError(e);
            }

        }
    }

    /**
     * Writes seconds as m:ss into target, with minutes unpadded and seconds padded to two digits.
     * For example 5 gives "0:05" and 125 gives "2:05".
     */
    private StringBuffer formatTime(int seconds, StringBuffer target, boolean clear) {
        if (clear) {
            target.delete(0, target.length());
        }

        int minutes = seconds / 60;
        if (minutes > 0) {
            target.append(minutes);
        } else {
            target.append('0');
        }

        target.append(':');
        int rest = seconds % 60;
        if (rest <= 9) {
            target.append('0');
        }

        target.append(rest);
        return target;
    }

    /**
     * Returns 0 when there is nothing to warn about. While labels is null it returns 1 as a flag.
     * Otherwise it returns the height of the laid-out warning, drawing it when graphics is set.
     * Nothing is checked unless stats[0] and stats[12] are both at least 5.
     */
    private int layoutWarnings() {
        if (this.stats[0] >= 5 && this.stats[12] >= 5) {
            this.clearText();
            int y = 0;
            int lowIndex = 0;
            // Negative encoding for formatValue: state bits 16-19 holding 3 give -4, which is
            // printed as "3".
            int limit = -1 - (int) (AMBugs.state >>> 16 & 15L);
            // The low warning compares stats[3] from the first group, or stats[9] from the second
            // group when stats[6] is at least 5, against stats[12].
            if (this.stats[3] < this.stats[12]) {
                lowIndex = 3;
            } else if (this.stats[6] >= 5 && this.stats[9] < this.stats[12]) {
                lowIndex = 9;
            }

            int highIndex = 0;
            // The high warning does the same with stats[4] or stats[10] against stats[13].
            if (this.stats[4] > this.stats[13]) {
                highIndex = 4;
            } else if (this.stats[6] >= 5 && this.stats[10] > this.stats[13]) {
                highIndex = 10;
            }

            if (lowIndex == 0 && highIndex == 0) {
                y = 0;
            } else if (this.labels == null) {
                // labels not loaded yet: only report that a warning is due
                y = 1;
            } else {
                this.extraHeight = 5;
                this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD | Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
                y += this.font.getHeight() / 2;
                y = this.drawWrappedText(this.appendSegment(this.labels[5], 16711680, true), y)
                        + this.font.getHeight() / 2;
                this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                y = this.drawWrappedText(this.appendSegment(this.labels[6], 255, true), y)
                        + this.font.getHeight() / 2;
                if (lowIndex > 0) {
                    this.addSegment(this.labels[7], 255);
                    y = this.drawWrappedText(this.appendSegment(this.labels[8], 65280, true), y);
                    if (lowIndex == 9) {
                        this.addSegment(this.labels[9], 255);
                        y = this.drawWrappedText(this.formatValue(limit, 1044480, true), y);
                    }

                    this.addSegment(this.labels[10], 255);
                    // -1 - n makes formatValue print n as a plain number rather than a time.
                    this.formatValue(-1 - this.stats[lowIndex], 0, false);
                    this.addSegment(this.labels[11], 255);
                    this.formatValue(-1 - this.stats[12], 16711680, false);
                }

                if (highIndex > 0) {
                    if (lowIndex > 0) {
                        // An empty finished segment adds a blank line between the low and high
                        // parts.
                        y = this.drawWrappedText(this.appendSegment("", 255, true), y);
                        y = this.drawWrappedText(this.appendSegment(this.labels[12], 255, true), y);
                    }

                    this.addSegment(this.labels[13], 255);
                    y = this.drawWrappedText(this.appendSegment(this.labels[14], 65280, true), y);
                    if (highIndex == 10) {
                        this.addSegment(this.labels[9], 255);
                        y = this.drawWrappedText(this.formatValue(limit, 1044480, true), y);
                    }

                    this.addSegment(this.labels[10], 255);
                    // Passed unencoded, so a non-negative value is shown as m:ss.
                    this.formatValue(this.stats[highIndex], 0, false);
                    this.addSegment(this.labels[11], 255);
                    this.formatValue(this.stats[13], 16711680, false);
                }

                y = this.drawWrappedText(this.appendSegment(this.labels[15], 255, true), y);
                y += this.font.getHeight() / 2;
            }

            return y;
        } else {
            return 0;
        }
    }

    /**
     * Lays out one stats page and returns its height. The first page uses stats[0..5] and the
     * second page stats[6..11]. The first page may set mode -2 when the second group would add
     * nothing: it is empty, or its stats[6] is no larger than stats[0]. When stats[0] is 0 only a
     * message is shown.
     */
    private int layoutStats(boolean first) {
        this.clearText();
        this.extraHeight = 5;
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD | Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
        int y;
        if (first) {
            if (this.stats[0] != 0) {
                if (this.stats[0] <= this.stats[6] || this.stats[6] == 0) {
                    this.mode = -2;
                }

                y = this.drawWrappedText(this.appendSegment(this.labels[4], 0, true), 0)
                        + this.font.getHeight() / 2;
                y = this.layoutStatRows(this.stats, 0, y);
            } else {
                this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                this.mode = -2;
                y = this.drawWrappedText(this.appendSegment(this.labels[3], 16711680, true), 0);
            }
        } else {
            this.addSegment(this.labels[5], 0);
            // Prints the number held in state bits 16-19 as a plain count.
            this.formatValue((int) (-(AMBugs.state >>> 16 & 15)) - 1, 255, false);
            y = this.drawWrappedText(this.appendSegment(this.labels[6], 0, true), 0)
                    + this.font.getHeight() / 2;
            y = this.layoutStatRows(this.stats, 6, y);
        }

        return y;
    }

    /**
     * Draws the rows for one group starting at offset. Entries +3 and +0 and +1 are shown as
     * counts. Entries +4, +2 and +5 are shown as m:ss when they are non-negative. The last three
     * rows appear only when values[offset] is above 1.
     */
    private int layoutStatRows(short[] values, int offset, int y) {
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_LARGE);
        this.addSegment(this.labels[7], 255);
        this.addSegment(this.labels[8], 255);
        y = this.drawWrappedText(this.formatValue(-values[offset + 3] - 1, 16711680, true), y);
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        y += this.font.getHeight() / 2;
        this.addSegment(this.labels[9], 0);
        this.addSegment(this.labels[10], 2303);
        this.addSegment(this.labels[11], 0);
        y = this.drawWrappedText(this.formatValue(values[offset + 4], 16711680, true), y);
        this.addSegment(this.labels[12], 0);
        this.addSegment(this.labels[13], 2303);
        y = this.drawWrappedText(this.formatValue(-values[offset] - 1, 16711680, true), y);
        if (values[offset] > 1) {
            this.addSegment(this.labels[14], 0);
            this.addSegment(this.labels[15], 2303);
            y = this.drawWrappedText(this.formatValue(-values[offset + 1] - 1, 16711680, true), y);
            this.addSegment(this.labels[9], 0);
            this.addSegment(this.labels[16], 2303);
            this.addSegment(this.labels[17], 0);
            y = this.drawWrappedText(this.formatValue(values[offset + 2], 16711680, true), y);
            this.addSegment(this.labels[9], 0);
            this.addSegment(this.labels[18], 2303);
            this.addSegment(this.labels[17], 0);
            y = this.drawWrappedText(this.formatValue(values[offset + 5], 16711680, true), y);
        }

        return y;
    }

    /**
     * Loads the summary strings, sets the title and, when flags match, a ticker. Bit 16 is checked
     * first, then 8, 4 and 32, so only the first match is used. It then measures, draws and
     * flushes the summary image.
     */
    private String[] initLabels() {
        String[] strings = AMBugs.loadStrings("\164\165\256\257\260\261\262\263\264\265\266\267\270\271\272\273");
        this.setTitle(strings[2]);
        String tickerText = null;
        if ((this.flags & 16) == 16) {
            tickerText = strings[3];
        } else if ((this.flags & 8) != 0) {
            tickerText = strings[4];
        } else if ((this.flags & 4) != 0) {
            tickerText = strings[5];
        } else if ((this.flags & 32) != 0) {
            tickerText = strings[6];
        }

        if (tickerText != null) {
            this.setTicker(new Ticker(tickerText + strings[7]));
        }

        this.drawBar(this.layoutSummary(strings), this.barColor);
        this.layoutSummary(strings);
        this.flushImage();
        return strings;
    }

    /**
     * The font is set only when null. flushImage clears it and the draw pass follows the measuring
     * pass with no reset, so both passes use the same font.
     */
    private int layoutSummary(String[] strings) {
        if (this.font == null) {
            this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            this.extraHeight = 0;
        }

        int y = this.font.getHeight() / 2;
        this.clearText();
        // The count in stats[12] is recorded as the first coloured run, and the label chosen by
        // findLabel follows in the same line.
        this.formatValue(-this.stats[12] - 1, 16711680, false);
        y = this.drawWrappedText(this.appendSegment(
                AMBugs.findLabel(this.stats[12], strings, 8) + strings[11], 0, true),
                y);
        y += this.font.getHeight() / 2;
        // Extra rows appear only when more than one run is counted; stats[13] is added only above
        // four runs.
        if (this.stats[12] > 1) {
            y = this.drawWrappedText(this.appendSegment(strings[12], 0, true), y);
            this.addSegment(strings[13], 0);
            y = this.drawWrappedText(this.formatValue(this.stats[14], 16711680, true), y);
            this.addSegment(strings[14], 0);
            y = this.drawWrappedText(this.formatValue(this.stats[15], 16711680, true), y);
            if (this.stats[12] > 4) {
                this.addSegment(strings[15], 0);
                y = this.drawWrappedText(this.formatValue(this.stats[13], 16711680, true), y);
            }

            y += this.font.getHeight() / 2;
        }

        return y;
    }

    private StringBuffer clearText() {
        return this.textBuffer.delete(0, this.textBuffer.length());
    }

    /**
     * Wraps text into centred lines of at most screenWidth - margin pixels, advancing y by one
     * font height per line, and returns the final y plus extraHeight. Colours come from colorRuns,
     * which must describe this same text, as appendSegment leaves them.
     */
    private int drawWrappedText(String text, int y) {
        int run = 0;
        int color = 0;
        int runEnd = 0;
        int start = 0;
        int end = text.length();
        // Example: a 128-pixel screen gives maxWidth 123, and a 100-pixel line then starts at x =
        // (123 - 100) / 2 = 11.
        int maxWidth = this.screenWidth - this.margin - this.baseOffset;

        do {
            // break the line at the last space that fits, else cut it char by char
            int width;
            for (width = this.font.substringWidth(text, start, end - start);
                    width > maxWidth;
                    width = this.font.substringWidth(text, start, end - start)) {
                end = text.lastIndexOf(' ', end - 1);
                // No space left after start, so the word-break search gives up.
                if (end == -1 || end <= start) {
                    break;
                }
            }

            // A single word wider than the line is cut one character at a time from the full
            // remaining text.
            if (end <= start) {
                end = text.length();

                for (; width > maxWidth; width = this.font.substringWidth(text, start, end - start)) {
                    --end;
                }
            }

            if (this.graphics != null) {
                int pos = start;
                int x = (maxWidth - width) / 2 + this.baseOffset;

                // draw the line centred, switching colour at each run boundary
                do {
                    // Moves to the next run once the current one ends at or before the drawing
                    // position, so one line can hold several colours and a run can span lines.
                    if (runEnd <= start) {
                        runEnd = this.colorRuns[run][0];
                        color = this.colorRuns[run++][1];
                    }

                    this.graphics.setColor(color);
                    this.graphics.setFont(this.font);
                    int count = Math.min(end, runEnd) - pos;
                    this.graphics.drawSubstring(text, pos, count, x, y, Graphics.TOP | Graphics.LEFT);
                    x += this.font.substringWidth(text, pos, count);
                    pos += count;
                    start += count;
                } while (end > runEnd);
            }

            start = end;
            end = text.length();
            y += this.font.getHeight();
        } while (start != end);

        // Returns y past the last line.
        return y + this.extraHeight;
    }

    /**
     * Non-negative values are appended as m:ss times. A negative value v is appended as the number
     * -v - 1, so callers encode a count n as -n - 1. For example 125 gives "2:05", and -8 gives
     * "7".
     */
    private String formatValue(int value, int color, boolean finish) {
        if (value >= 0) {
            this.appendTime(value);
            return this.appendSegment(null, color, finish);
        } else {
            return this.appendSegment(Integer.toString(-value - 1), color, finish);
        }
    }

    private String addSegment(String text, int color) {
        return this.appendSegment(text, color, false);
    }

    /**
     * Appends text and records where it ends together with its colour. With finish set it returns
     * the whole buffer, then clears it and resets the run list for the next block; otherwise it
     * returns null.
     */
    private String appendSegment(String text, int color, boolean finish) {
        if (text != null) {
            this.textBuffer.append(text);
        }

        this.colorRuns[this.runIndex][0] = this.textBuffer.length();
        this.colorRuns[this.runIndex][1] = color;
        String result = null;
        if (finish) {
            result = this.textBuffer.toString();
            this.clearText();
            this.runIndex = 0;
        } else {
            ++this.runIndex;
        }

        return result;
    }

    /**
     * Turns the drawn image into an immutable copy and appends it to the form. Clearing graphics
     * and font makes the next layout call a measuring pass with fresh font defaults.
     */
    private void flushImage() {
        this.graphics = null;
        this.font = null;
        this.buffer = Image.createImage(this.buffer);
        this.append(this.buffer);
        this.buffer = null;
        this.clearText();
    }

    /**
     * Creates the page image at the measured height, fills it white and, for a positive colour,
     * lays a left-to-right gradient whose alpha rises. The gradient uses Nokia DirectGraphics ARGB
     * colours.
     */
    private void drawBar(int height, int color) {
        int width = this.screenWidth - this.margin;
        int x = 0;
        this.buffer = Image.createImage(width, height);
        this.graphics = this.buffer.getGraphics();
        this.graphics.setColor(16777215);
        this.graphics.fillRect(0, 0, width, height);
        if (color > 0) {
            // horizontal gradient with rising alpha
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(this.graphics);
            int alpha = 0;
            int alphaStep = 1;
            // Images narrower than 255 pixels get 1-pixel stripes with a larger alpha step. For
            // example width 123 gives alphaStep 2, so alpha rises from 0 to 244.
            int stripe = width / 255;
            if (stripe == 0) {
                ++stripe;
                alphaStep = 255 / width;
            }

            for (; x < width; x += stripe) {
                directGraphics.setARGBColor((alpha << 24) + color);
                this.graphics.fillRect(x, 0, stripe, height);
                alpha += alphaStep;
            }
        } else {
            this.graphics.setColor(-color);
            this.graphics.fillRect(x, 0, width, height);
        }

    }

    /**
     * Same m:ss format as formatTime, always writing into textBuffer without clearing it, so it
     * extends the segment being built.
     */
    private StringBuffer appendTime(int seconds) {
        int minutes = seconds / 60;
        if (minutes > 0) {
            this.textBuffer.append(minutes);
        } else {
            this.textBuffer.append('0');
        }

        this.textBuffer.append(':');
        int rest = seconds % 60;
        if (rest <= 9) {
            this.textBuffer.append('0');
        }

        this.textBuffer.append(rest);
        return this.textBuffer;
    }
}
