/*
 * Shows a settings screen for one packed long and writes it back: the option list (kind -1), a
 * single page (kind 0, 1 or 2) or the combined form (kind -2) each decode bit fields of the packed
 * value into gauges and choice groups. On each item change, encode re-encodes the form so that
 * itemStateChanged can swap the back command for a save command while the value differs from
 * AMBugs.state above bit 11. A confirming dialog answer stores the new value in AMBugs.state, and
 * storeAndScan writes it with the route tables into record 1. storeAndScan also reads records from
 * 2 onward as compact per-level statistics, sums them into the caller's array and can rewrite the
 * record for one level.
 */
package bradalio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.rms.RecordStore;

class SettingsForm extends Form implements CommandListener, ItemStateListener {

    /**
     * -1 for the option list, -2 for the combined form, or 0, 1 or 2 for a single page;
     * commandAction and encode branch on it.
     */
    int kind;
    /**
     * Filled from strings[5..8]; when the settings are not at their defaults and AMBugs.flag is
     * positive, entry 2 is overwritten by entry 3 so the last list entry keeps that label.
     */
    private String[] labels = new String[4];
    private List optionList;
    private Gauge firstGauge, secondGauge;
    private ChoiceGroup[] choices;
    /**
     * Working copy of the settings word; encode keeps the bits this form does not show, and
     * buildAlert copies it into AMBugs.state.
     */
    private long packed;
    /**
     * Bits 28..43 of the settings: the low byte belongs to the first exclusive choice, the high
     * byte to the second, and the gauge edits only the selected one.
     */
    private int volumes;
    private Command confirmCommand, saveCommand;
    /**
     * True while saveCommand is on the form; commandAction then asks before leaving.
     */
    private boolean dirty;

    /**
     * Builds an empty form that is never shown; computeStats uses it only to reach storeAndScan.
     */
    private SettingsForm()
    {
        super(null);
    }

    /**
     * Builds and shows a settings screen.
     *
     * @param kind -1 for the option list, -2 for the combined form, otherwise the page index
     * @param packed the packed settings value
     * @param alert shown before the screen when not null
     */
    SettingsForm(int kind, long packed, Alert alert) throws Throwable {
        super(null);

        // strings[5..8] supply the four list labels; other indexes give titles, item texts and
        // command labels.
        String[] strings = AMBugs.loadStrings("\135\136\137\140\141\142\143\144\145\146\147\150\151\152\153\154\155\156");

        for (int i = 0; i < 4; i++) {
            labels[i] = strings[i + 5];
        }

        final Displayable monitor;
        if (kind == -1)
        {
            optionList = new List(strings[3], List.IMPLICIT);
            int endIndex = labels.length;

            // Compares the 36 bits from bit 12 through bit 47; when they match the defaults, the
            // last entry is dropped and only the pages are listed.
            if ((packed >> 12 & 0xfffffffffL) == (AMBugs.defaultState >> 12 & 0xfffffffffL)) {
                endIndex -= 1;
            } else if (AMBugs.flag > 0 )
            {
                labels[endIndex - 2] = labels[endIndex - 1];
            }
            // Each unit of AMBugs.flag removes one more entry, which hides page 2 since that page
            // needs flag 0. Example: non-default settings with flag 1 list labels 0, 1 and 3.
            endIndex -= AMBugs.flag;

            for (int i = 0; i < endIndex; i++) {
                optionList.append(labels[i], null);
            }

            monitor = optionList;
        }
        else
        {
            monitor = this;

         if (kind == -2 || kind == 0) {
          // Both gauges range 0..9 and read 4-bit fields: bits 12..15 here, and bits 16..19 for
          // the second gauge on page 0.
          firstGauge = new Gauge(strings[9],true,9, (int)(packed >>> 12 & 15));
          append(firstGauge);
         }

         if (kind == 0) {
          secondGauge = new Gauge(strings[10],true,9, (int)(packed >>> 16 & 15));
          append(secondGauge);
         }

            if (kind == -2 || kind == 1) {
                // The combined form keeps slot 1 for the multiple choice when AMBugs.flag is 0;
                // otherwise only the exclusive choice at slot 0 exists.
                choices = new ChoiceGroup[(kind == -2 && AMBugs.flag == 0) ? 2 : 1];
                volumes = (int)(packed >> 28 & 0xffff);
                // Bit 44 set means the first exclusive choice is selected, so its byte (bits
                // 28..35) feeds the gauge; otherwise the second choice's byte (bits 36..43) does.
                int power = (int)(packed >>>
                 (((packed >>> 44 & 1) == 1) ? 28 : 36) & 255);
                // Maps a byte to 0..9 ticks at 28 per tick, with 255 reserved for tick 9 so the
                // top tick is full scale; 140 gives tick 5, and encode turns 5 back into 140.
                int tickNumber = (power == 255) ? 9 : power / 28;
                secondGauge = new Gauge(strings[11], true, 9, tickNumber);
                append(secondGauge);

                choices[0] = new ChoiceGroup(strings[12], ChoiceGroup.EXCLUSIVE);
                choices[0].append(strings[13], null);
                choices[0].append(strings[14], null);
                // encode sets exactly one of bits 44 and 45, so this field holds 1 or 2 and
                // subtracting one gives the selected index.
                choices[0].setSelectedIndex((int)(packed >>> 44 & 3) - 1, true);
                append(choices[0]);
            }

            if ((kind == -2 || kind == 2) && AMBugs.flag == 0) {
             if (kind == 2) {
              choices = new ChoiceGroup[1];
             }

             // Kind 2 uses its own one-slot array (index 0), while the combined form fills slot 1
             // reserved above.
             int lastIndex = choices.length - 1;
                choices[lastIndex] = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
                choices[lastIndex].append(strings[15], null);
                // Bit 46 drives the first box; page 2 adds a second box for bit 47.
                choices[lastIndex].setSelectedIndex(0, (packed >>> 46 & 1) == 1);

                if (kind == 2)
                {
                    choices[lastIndex].append(strings[16],null);
                    choices[lastIndex].setSelectedIndex(1, (packed >>> 47 & 1) == 1);
                }
                append(choices[lastIndex]);
            }

            // Not added here; itemStateChanged adds it once an edit makes the form differ from the
            // stored settings.
            saveCommand = new Command(strings[17], Command.BACK, 0);
            setItemStateListener(this);

            if (kind == -2)
            {
                setTitle(strings[3]);
            }
            else
            {
                setTitle(labels[kind]);
            }
        }
        this.kind = kind;
        this.packed = packed;

        confirmCommand = new Command(strings[1], Command.BACK, 0);
        // The same back command goes on whichever screen is shown, and this object handles
        // commands for both the list and the form.
        monitor.addCommand(confirmCommand);
        monitor.setCommandListener(this);

        // buildAlert returns null when nothing changed, so the screen is then shown without an
        // alert.
        if (alert == null)
        {
            AMBugs.setScreen(monitor);
        }
        else
        {
            AMBugs.setScreenWithAlert(alert, monitor);
        }
    }

    /** Packs the values shown on this form into the settings word, keeping the other bits of item. */
    private long encode(long item) {
      // Rebuilds the word from the top down, shifting left before each field: bits 48 and up are
      // copied, then bits 47 and 46 come from the boxes when this page shows them, else from item.
      long total = item >>> 48 << 1;
      total += (kind == 2 && AMBugs.flag == 0) ? choices[choices.length - 1].isSelected(1) ? 1 : 0 : item >>> 47 & 1;
      total <<= 1;
      total += (kind == -2 || kind == 2) && AMBugs.flag == 0 ? choices[choices.length - 1].isSelected(0) ? 1 : 0 : item >>> 46 & 1;

      // Bits 45 and 44 mark the selected exclusive choice, then come the high and low bytes of
      // volumes, with the gauge value in the selected choice's byte. Example: gauge 3 with the
      // second choice selected puts 84 in bits 36..43.
      if (kind == -2 || kind == 1)
      {
       total <<= 1;
       total += choices[0].isSelected(1) ? 1 : 0;
       total <<= 1;
       total += choices[0].isSelected(0) ? 1 : 0;
       total <<= 8;
       int tickNumber = secondGauge.getValue();
       int power = (tickNumber == 9) ? 255 : tickNumber * 28;
       total += choices[0].isSelected(1) ? power : (volumes >>> 8 & 255);
       total <<= 8;
       total += choices[0].isSelected(0) ? power : (volumes & 255);
      }
      else
      {
       // Pages without the exclusive choice copy the 18 bits 28..45 unchanged.
       total <<= 18;
       total += item >>> 28 & 262143;
      }

      // After the later shifts this 4-bit field lands in bits 16..19, taken from page 0's second
      // gauge or else from item; bits 20..27 end up zero.
      total <<= 12;
      total += (kind == 0) ? secondGauge.getValue() : (item >>> 16 & 15);
      total <<= 4;

        // With the first gauge shown, bits 12..15 take its value, bits 8..11 are set to 1 and bits
        // 0..7 get a value derived from the gauge.
        if (kind == -2 || kind == 0) {
            total += firstGauge.getValue();
            total <<= 4;
            total++;

            // Starts at 160 and grows by 23 percent, with integer division, for each tick below
            // the maximum, then is divided by 10: value 9 gives 16, 8 gives 196 and then 19, 7
            // gives 241 and then 24.
            int total2 = 160;
            int index = firstGauge.getMaxValue() - firstGauge.getValue();
            while (index > 0)
            {
             total2 = total2 * 123 / 100;
             index--;
            }
            total <<= 8;
            total += total2 / 10;
        }
        else
        {
         // Other pages keep bits 0..15 of item; bits 16..19 are already placed above.
         total <<= 12;
         total += item & 0xffff;
        }

        return total;
    }

    public synchronized void commandAction(Command command, Displayable monitor) {
        // A command from a screen other than AMBugs.currentScreen is ignored, and the current
        // screen is shown again.
        if (AMBugs.currentScreen != null && !AMBugs.currentScreen.equals(monitor)) {
            AMBugs.setScreen(AMBugs.currentScreen);
            return;
        }

        try
        {
         if (monitor.equals(optionList) && kind == -1)
         {
          if (command.equals(List.SELECT_COMMAND))
          {
              // Any entry but the last, or every entry when the settings are at their defaults,
              // opens its page; the last entry of a non-default list opens a dialog instead, and a
              // non-OK answer below resets to AMBugs.defaultState.
              if ((packed >> 12 & 0xfffffffffL) == (AMBugs.defaultState >> 12 & 0xfffffffffL) || optionList.getSelectedIndex() != optionList.size() - 1)
              {
               // Each page starts from AMBugs.state rather than this list's packed value, so it
               // shows what was last stored.
               new SettingsForm(optionList.getSelectedIndex(), AMBugs.state, null);
              }
              else
              {
               String[] strings = AMBugs.loadStrings("\141\157");

               AMBugs.createDialog(null, strings[0] + strings[1], this, null, null, AMBugs.unsetMarker != 1, null);
              }
          }
          else
          {
              AMBugs.showPending();
          }
         }
         else if (!monitor.equals(this))
         {
          /* answer from a dialog */
          if (command.getCommandType() == Command.OK)
          {
              // An OK-type answer applies nothing: the list reappears, the combined form returns
              // through AMBugs.showPending, or a page reopens the list with its unchanged value.
              if (kind == -1)
              {
                  AMBugs.setScreen(optionList);
              }
              else if (kind == -2)
              {
                  AMBugs.showPending();
              }
              else
              {
                new SettingsForm(-1, packed, null);
              }
          }
          else if (kind == -1)
          {
              // buildAlert stores the defaults and returns a confirmation alert only if they
              // differ from the current state.
              packed = AMBugs.defaultState;
              new SettingsForm(-1, packed,
                buildAlert(AMBugs.loadStrings("\137")));
          }
          else
          {
              // Any other answer on a form encodes the edits into packed and commits them through
              // buildAlert.
              packed = encode(packed);
              if (kind == -2) {
                AMBugs.showPending(buildAlert(AMBugs.loadStrings("\135")));
            } else {
                new SettingsForm(-1, packed,
                                buildAlert(AMBugs.loadStrings("\135")));
            }
          }
         }
         else if (monitor.equals(this) && kind != -1)
         {
          // While dirty, leaving the form asks first through a dialog; otherwise it leaves
          // directly.
          if (dirty)
          {
           String[] strings = AMBugs.loadStrings("\160\161\162\163");
           AMBugs.createDialog(null, strings[2] + strings[3], this,
                            strings[0], strings[1], true, null);
          }
          else
          {
           if (kind == -2)
           {
            AMBugs.showPending();
           }
           else
           {
            new SettingsForm(-1, AMBugs.state, null);
           }
          }
         }
        }
     catch (Throwable exception) {
            // Any failure in these branches, including a record-store error raised through
            // buildAlert, goes to AMBugs.midlet.showError.
            AMBugs.midlet.showError(exception);
        }
    }

    /**
     * Commits packed to AMBugs.state and rewrites record 1 only when it changed; the null array
     * means no statistics are read. The alert waits for the user and shows strings[0]; null means
     * nothing was saved.
     */
    private Alert buildAlert(String[] strings) throws Throwable {
        Alert alert = null;
        if (AMBugs.state != packed) {
            AMBugs.state = packed;
            storeAndScan(null, 0);
            alert = new Alert(getTitle(), strings[0], null, AlertType.CONFIRMATION);
            alert.setTimeout(Alert.FOREVER);
        }
        return alert;
    }

    public void itemStateChanged(Item choice) {
        if (kind == -2 || kind == 1)
        {
         // Switching the exclusive choice first saves the gauge into the byte of the previously
         // selected choice, then shows the newly selected byte. Example: volumes 0x8C1C, gauge
         // moved to 3, then choice 1 selected: the low byte becomes 84 and the gauge shows 140/28
         // = 5.
         if (choice.equals(choices[0])) {
             int tickNumber = secondGauge.getValue();
             int power = (tickNumber == 9) ? 255 : tickNumber * 28;

             if (choices[0].isSelected(1))
             {
              volumes = volumes & 0xff00;
              volumes += power;
              power = volumes >>> 8 & 255;
             }
             else
             {
              volumes = (power << 8) + (volumes & 255);
              power = volumes & 255;
             }
             tickNumber = (power == 255) ? 9 : power / 28;
             secondGauge.setValue(tickNumber);
         }
        }

        // Bits 0..11 are left out because encode derives them from the gauge.
        if (encode(packed) >>> 12 != AMBugs.state >>> 12)
        {
            if (!dirty)
            {
             removeCommand(confirmCommand);
             addCommand(saveCommand);
             dirty = true;
            }
        }
        else if (dirty)
        {
            removeCommand(saveCommand);
            addCommand(confirmCommand);
            dirty = false;
        }
    }

    /**
     * Uses bits 16..19 of AMBugs.state as the level; when total has more than 12 entries, record 1
     * is also rewritten first. Returns the best-route code, or 0 when record 1 is not written.
     */
    static int computeStats(short[] total) throws Throwable
    {
        return (new SettingsForm()).storeAndScan(total, (int)(AMBugs.state >>> 16 & 15));
    }

    /** Saves the settings and the routes into the first record and gathers or updates the per-level statistics records. **/
    private int storeAndScan(short[] total, int level) throws Throwable {
        // Stays 0 unless record 1 is written and some route's second stat is positive.
        int bestRoute = 0;

        RecordStore store = null;
        ByteArrayInputStream mRecBis = null;
        DataInputStream mRecDis = null;
        ByteArrayOutputStream mRecBos = null;
        DataOutputStream mRecDos = null;
        byte[] bytes = null;

        try {
            store = AMBugs.openRecordStore();

            // Record 1 holds the low 48 bits of the state, the route buffer as chars, then for
            // each cell, row by row, its time as a long and its two stats as shorts.
            if (total == null || total.length > 12) {
                mRecBos = new ByteArrayOutputStream(360);
                mRecDos = new DataOutputStream(mRecBos);
                mRecDos.writeLong(AMBugs.state & 281474976710655L);
                mRecDos.writeChars(AMBugs.routeBuffer.toString());

                long[][] routeTimes = AMBugs.routeTimes;
             short[][][] routeStats = AMBugs.routeStats;

                int height = routeTimes.length;
                int width = routeTimes[0].length;

                short bestTime = 0;

                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        /* remember the route that lasted longest */
                        if (routeStats[y][x][1] > bestTime) {
                            // Strictly greater keeps the first cell on ties. The cell index y*8+x
                            // goes above bit 15 and the stat below: y=1, x=2, stat 300 gives
                            // 10<<16 plus 300 = 655660.
                            bestTime = routeStats[y][x][1];
                            bestRoute = (y << 3) + x;
                            bestRoute <<= 16;
                            bestRoute += bestTime;
                        }

                        /* write the route */
                        mRecDos.writeLong(routeTimes[y][x]);
                        mRecDos.writeShort(routeStats[y][x][0]);
                        mRecDos.writeShort(routeStats[y][x][1]);
                    }
                }

                bytes = mRecBos.toByteArray();
                // Record 1 is overwritten when the store already has records and added otherwise.
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, bytes, 0, bytes.length);
                } else {
                    store.addRecord(bytes, 0, bytes.length);
                }
            }

            if (total != null) {
                // Without a record-1 buffer a 9-byte one is used; larger records get a new buffer
                // below.
                if (bytes == null) {
                    bytes = new byte[9];
                }

                mRecBis = new ByteArrayInputStream(bytes);
                mRecDis = new DataInputStream(mRecBis);

                short[] findings = new short[6];
                // Slot 2 starts at Short.MIN_VALUE as an offset for a sum that is removed after
                // the loop; slots 4 and 10 start at Short.MAX_VALUE for running minimums.
                total[2] = Short.MIN_VALUE;
                total[4] = Short.MAX_VALUE;
                total[10] = Short.MAX_VALUE;
                int recordIndex = -1;
                // Records 2 up to the record count are scanned as statistics records.
                int length1 = store.getNumRecords() + 1;
                int length2 = findings.length;
                int length3 = bytes.length;

                for (int i = 2; i < length1; i++)
                {
                    if (length3 < store.getRecordSize(i))
                    {
                        bytes = new byte[store.getRecordSize(i)];
                        mRecBis = new ByteArrayInputStream(bytes);
                        mRecDis = new DataInputStream(mRecBis);
                    }

         bytes[0] = (byte)-1;
                    // Only records longer than 8 bytes are parsed: a level byte, a 16-bit word of
                    // 2-bit size codes, then six compact values.
                    if (store.getRecord(i, bytes, 0) > 8)
                    {
                        short field = 0;

                        mRecDis.reset();
                        byte marker = mRecDis.readByte();
                        short specs = mRecDis.readShort();

                        for (int j = 0; j < length2; j++) {
                            // The current field's code sits in bits 10..11; shifting left by 2
                            // moves the next one there, matching the order in which writeCompact
                            // appends them.
                            short mUnsigned = (short)readCompact(specs >> 10, mRecDis);
                            specs <<= 2;

                            // Fields 3 and 5 keep a maximum, field 4 a minimum, fields 0 and 1 are
                            // summed, and field 2 is summed weighted by field 1 of the same
                            // record.
                            if (j > 2)
                            {
                                if (j == 4)
                                {
                                    total[j] = (short)Math.min(total[j], mUnsigned);
                                }
                                else
                                {
                                    total[j] = (short)Math.max(total[j], mUnsigned);
                                }
                            }
                            else if (j == 2)
                            {
                                total[j] += field * mUnsigned;
                            }
                            else
                            {
                                field = mUnsigned;
                                total[j] += mUnsigned;
                            }

                            // The record whose level byte equals level is copied to slots 6..11
                            // and remembered for rewriting.
                            if (marker == level)
                            {
                                total[j + 6] = mUnsigned; 
                                recordIndex = i;
                            }
                        }
                    }
                }

                // Removes the offset and turns the weighted sum into an average: records with
                // fields 1 and 2 of (2,10) and (3,20) give 80/5 = 16.
                if (total[1] > 0) {
                    total[2] = (short)((total[2] - Short.MIN_VALUE) / total[1]);
                }

                // Slots 12, 13 and 15 are read here, so total needs at least 16 entries on this
                // path.
                if (total.length > 12 && total[12] > 4) {
                    // Count plus one, and weight plus total[12].
                    findings[0] = (short)(total[6] + 1);
                    findings[1] = (short)(total[7] + total[12]);

                    // Slot 13 is read as offset by Short.MIN_VALUE; once the offset is removed,
                    // field 2 becomes the weighted average of the stored average and this sum, and
                    // slot 13 divided by slot 12 then competes for the minimum.
                    total[13] -= Short.MIN_VALUE;
                    findings[2] = (short)((total[8] * total[7] + total[13]) / findings[1]);

                    findings[3] = (short)Math.max(total[9], total[12]);

                    total[13] /= total[12];
                    findings[4] = (short)Math.min(total[10], total[13]);

                    findings[5] = (short)Math.max(total[11], total[15]);

                    mRecBos = new ByteArrayOutputStream(10);
                    mRecDos = new DataOutputStream(mRecBos);
                    // write keeps only the low byte of level, and the two zero bytes reserve the
                    // size-code word, filled in after the values are written.
                    mRecDos.write(level);
                    mRecDos.write(0); /*placeholder*/
                    mRecDos.write(0); /*placeholder*/

                    short compactTotal = 0;
                    int length4 = findings.length;

                    for (int i = 0; i < length4; i++) {
                        compactTotal = (short)writeCompact(findings[i], compactTotal, mRecDos);
                    }

                    byte[] rDataCompact = mRecBos.toByteArray();
                    // The six 2-bit codes fill the low 12 bits, stored high byte first to match
                    // readShort.
                    rDataCompact[1] = (byte)(compactTotal >>> 8 & 0xff);
                    rDataCompact[2] = (byte)(compactTotal & 0xff);

                    // The level's existing record is replaced; without one, a new record is added.
                    if (recordIndex > 0) {
                        /* replace existing record */
                        store.setRecord(recordIndex, rDataCompact, 0, rDataCompact.length);
                    } else {
                        /* otherwise, add a new one */
                        store.addRecord(rDataCompact, 0, rDataCompact.length);
                    }
                }
            }
        } catch (Throwable exception) {
            // On failure the streams and the record store are closed only if the store was opened,
            // then the exception is rethrown.
            if (store != null)
            {
             try {
                 if (mRecDos != null) {
                     mRecDos.close();
                 }
             } catch (Exception e) {
             }
             try {
                 if (mRecBos != null) {
                     mRecBos.close();
                 }
             } catch (Exception e) {
             }
             try {
                 if (mRecDis != null) {
                     mRecDis.close();
                 }
             } catch (Exception e) {
             }

             try {
                 if (mRecBis != null) {
                     mRecBis.close();
                 }
             } catch (Exception e) {
             }

            AMBugs.closeRecordStore();
            }
            throw exception;
        }

        // The same cleanup runs after success; the store is closed through
        // AMBugs.closeRecordStore, not this local reference.
        if (store != null)
        {
        store = null;
         try {
             if (mRecDos != null) {
                 mRecDos.close();
                 mRecDos = null;
             }
         } catch (Exception e) {
         }
         try {
             if (mRecBos != null) {
                 mRecBos.close();
                 mRecBos = null;
             }
         } catch (Exception e) {
         }
         try {
             if (mRecDis != null) {
                 mRecDis.close();
                 mRecDis = null;
             }
         } catch (Exception e) {
         }

         try {
             if (mRecBis != null) {
                 mRecBis.close();
                 mRecBis = null;
             }
         } catch (Exception e) {
         }

        AMBugs.closeRecordStore();
    }

        return bestRoute;
    }

    /** Writes payload in the smallest of four sizes and appends the 2-bit size code to key. */
    private long writeCompact(long payload, long key, DataOutputStream out)
     throws IOException {
        // Shifts first so the new 2-bit code lands in the low bits: codes 0, 1, 0 for three values
        // give 4.
        key <<= 2;

        // Adding the type's MIN_VALUE tests for payloads below 2^8, 2^16 or 2^32: 200 takes one
        // byte (code 0), 300 two bytes (code 1), 100000 four bytes (code 2).
        if (payload + Byte.MIN_VALUE <= Byte.MAX_VALUE) {
            out.writeByte((int)payload);
        } else if (payload + Short.MIN_VALUE <= Short.MAX_VALUE) {
            key += 1;
            out.writeShort((int)payload);
        } else if (payload + Integer.MIN_VALUE <= Integer.MAX_VALUE) {
            key += 2;
            // The four- and eight-byte forms are stored shifted by MIN_VALUE, which readCompact
            // subtracts again: 100000 is written as 100000 - 2^31 and read back as 100000.
            out.writeInt((int)payload + Integer.MIN_VALUE);
        } else {
            key += 3;
            out.writeLong(payload + Long.MIN_VALUE);
        }

        return key;
    }

    /** Reads a value whose size is given by the low two bits of key. */
    private long readCompact(long key, DataInputStream in) throws IOException {
        long unsigned32 = 0;

        // One- and two-byte values are read unsigned, matching the ranges writeCompact picks for
        // them.
        switch ((int)(key & 3)) {
            case 0:
                unsigned32 = in.readUnsignedByte();
                break;
            case 1:
                unsigned32 = in.readUnsignedShort();
                break;
            case 2:
                unsigned32 = in.readInt() - Integer.MIN_VALUE;
                break;
            case 3:
                unsigned32 = in.readLong() - Long.MIN_VALUE;
                break;
        }

        return unsigned32;
    }
}
