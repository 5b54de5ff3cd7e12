package bradalio;

import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * The MIDlet's life cycle, screen switching, text-resource lookup and record-store access all live
 * here as static members, so other classes reach them through the midlet reference set in the
 * constructor.
 */
public class AMBugs extends MIDlet implements CommandListener {

	private static final String recordStoreName = "BugsA";

	/**
	 * Value that state is reset to on every start that is not a resume from pause.
	 */
	static final long defaultState = 255052069613871L;

	static AMBugs midlet;
	static Displayable pendingScreen;
	static Displayable currentScreen;

	private Form errorForm;


	/**
	 * Bit 63 marks a paused app, bits 60 to 62 select the text language read by loadStrings (0
	 * means detect it from the resource), and the lower bits are left to other code.
	 */
	static long state = defaultState;
	static long routeTimes[][];
	static StringBuffer routeBuffer;
	static short routeStats[][][];

	static long statusStyle;

	static byte flag;
	static byte unsetMarker = -1;
	/**
	 * Shared by loadStrings and readEntry; between readEntry calls it holds the pending record
	 * lengths, so the two must not interleave.
	 */
	static StringBuffer scratch = new StringBuffer(20);
	static int bestRoute;
	private static String encoding;
	/**
	 * Stream that readEntry leaves open so that later calls with a negative record can keep
	 * reading from it.
	 */
	static DataInputStream dataStream;


	private static RecordStore recordStore;

	public AMBugs() {
		midlet = this;
	}

	synchronized boolean showError(Throwable e) {
		return showError(e, true);
	}

	/**
	 * With a null throwable this only reports whether an error form already exists, showing it if
	 * asked; otherwise it builds the form once and always returns false, and exits the app if even
	 * that fails, for example when loadStrings returns null.
	 */
	synchronized boolean showError(Throwable e, boolean show) {
		if (e == null) {
			if (errorForm != null) {
				if (show) {
					setScreen(errorForm);
				}
				return true;
			}
			return false;
		}
		if (errorForm == null) {
			closeRecordStore();
			try {
				// Each character of the argument is a record index into the text resource; the
				// fragments are then joined per error kind.
				String p[] = loadStrings("\52\53\54\55\56\57\60\61\62\63\64\65");
				errorForm = new Form(p[1]);
				try {
					// The casts act as type tests: a ClassCastException moves on to the next kind,
					// ending in a generic message.
					OutOfMemoryError OOME = (OutOfMemoryError) e;
					errorForm.append(p[4] + p[6] + p[8] + p[9] + p[7] + p[11] + p[2]);
				} catch (ClassCastException ex) {
					try {
						RecordStoreFullException RSFE = (RecordStoreFullException) e;
						errorForm.append(p[5] + p[6] + p[8] + p[10] + p[7] + p[11] + p[2]);
					} catch (ClassCastException ex1) {
						errorForm.append(p[3] + p[6] + p[7] + p[2]);
					}
				}
				errorForm.addCommand(new Command(p[0], Command.STOP, 0));
				errorForm.setCommandListener(this);
				if (show) {
					setScreen(errorForm);
				}	
			} catch (Throwable t) {
				exitApp();
			}
		}	
		return false;
	}

	/**
	 * Any command on a screen that uses this listener ends the app.
	 */
	public synchronized void commandAction(Command c, Displayable d) {
		exitApp();
	}

	public void startApp() throws MIDletStateChangeException {
		try {
			// Resume from pause: shifting left then arithmetically right keeps bits 0 to 62 and
			// sets the top bit to a copy of bit 62.
			if (state >>> 63 == 1) {
				state = state << 1 >> 1;
			} else {
				// Fresh start: state is reset and the 5 by 5 tables are allocated; routeBuffer
				// gets room for 26 characters, one per cell plus one.
				state = defaultState;
				DeviceControl.setLights(0, 100);
				routeTimes = new long[5][5];
				routeBuffer = new StringBuffer(routeTimes.length * routeTimes[0].length + 1);
				routeStats = new short[5][5][2];
				setScreen(new IntroCanvas(true));
			}
		} catch (Throwable e) {
			showError(e);
		}
	}

	/**
	 * Does nothing until the constructor has set midlet; currentScreen tracks what was last
	 * requested.
	 */
	static void setScreen(Displayable D) {
		if (midlet != null) {
			currentScreen = D;
			Display.getDisplay(midlet).setCurrent(D);
		}
	}

	static void setScreenWithAlert(Alert A, Displayable D) {
		if (midlet != null) {
			if (A == null) {
				setScreen(D);
			} else {
				currentScreen = D;
				Display.getDisplay(midlet).setCurrent(A, D);
			}
		}
	}

	static void showPending() {
		showPending(null);
	}

	/**
	 * Shows and clears pendingScreen, with the alert first when one is given; nothing happens when
	 * no screen is pending.
	 */
	static void showPending(Alert A) {
		if (pendingScreen != null) {
			if (A != null) {
				setScreenWithAlert(A, pendingScreen);
			} else {
				setScreen(pendingScreen);
			}
			pendingScreen = null;
		}
	}

	public void pauseApp() {
		// the top bit marks a paused state; startApp clears it again on resume
		state |= Long.MIN_VALUE;
		IntroCanvas introCanvas = null;
		GameCanvas gameCanvas = null;
		try {
			// A null current screen casts without error, so gameCanvas stays null and hideNotify
			// is called only for a shown GameCanvas.
			introCanvas = (IntroCanvas) Display.getDisplay(this).getCurrent();
		} catch (ClassCastException e0) {
			try {
				gameCanvas = (GameCanvas) Display.getDisplay(this).getCurrent();
			} catch (ClassCastException e1) {
				gameCanvas = null;
			}
		}
		if (gameCanvas != null) {
			if (gameCanvas.isShown()) {
				gameCanvas.hideNotify();
			}
		}
	}

	/**
	 * Called by exitApp before notifyDestroyed; drops the shared tables and releases the record
	 * store.
	 */
	public synchronized void destroyApp(boolean unconditional) {
		pendingScreen = null;
		routeTimes = null;
		routeBuffer = null;
		routeStats = null;
		closeRecordStore();
	}

	/**
	 * Errors on close are ignored, and the field is cleared so the store must be opened again
	 * before use.
	 */
	static void closeRecordStore() {
		if (recordStore != null) {
			try {
				recordStore.closeRecordStore();
			} catch (Throwable ignore) {
			}
			recordStore = null;
		}
	}

	static RecordStore openRecordStore() throws Throwable {
		recordStore = RecordStore.openRecordStore(recordStoreName, true);
		return recordStore;
	}

	static void exitApp() {
		if (midlet != null) {
			midlet.destroyApp(true);
			midlet.notifyDestroyed();
		}
	}

	/**
	 * Null title or labels fall back to loaded texts; swap exchanges only the labels, so the OK
	 * and CANCEL command types keep their places.
	 */
	static Displayable createDialog(String title, String message, CommandListener listener, String okLabel, String cancelLabel, boolean swap, Command command) {
		String texts[] = loadStrings("\66\67\70");
		Form form = new Form(title == null ? texts[1] : title);
		form.append(message);
		if (okLabel == null) {
			okLabel = texts[2];
		}
		if (cancelLabel == null) {
			cancelLabel = texts[0];
		}
		if (swap) {
			String label = cancelLabel;
			cancelLabel = okLabel;
			okLabel = label;
		}
		form.addCommand(new Command(okLabel, Command.OK, 0));
		form.addCommand(new Command(cancelLabel, Command.CANCEL, 0));
		if (command != null) {
			form.addCommand(command);
		}
		form.setCommandListener(listener);
		setScreen(form);
		AlertType.WARNING.playSound(Display.getDisplay(midlet));
		return form;
	}

	/**
	 * Returns one string per character of p, each character being a record index, or null when bit
	 * 62 of state is set or reading fails; the indices must be ascending.
	 */
	protected static String[] loadStrings(String p) {
		InputStream inputStream;
		DataInputStream dataInputStream = null;
		int i;
		int language = (int) (state >> 60) & 0x7;
		boolean textsAvailable = ((language >> 2) & 0x1) == 0;
		if (!textsAvailable) {
			return null;
		}
		try {
			inputStream = midlet.getClass().getResourceAsStream("d.txt");
			dataInputStream = new DataInputStream(inputStream);
			// Detection reads a language byte after a header block, plus an encoding name for
			// language 3, stores it in state and repeats the lookup.
			if (language == 0) { // auto-detect
				dataInputStream.skip(dataInputStream.readUnsignedShort() + 2);
				language = (dataInputStream.read() & 0x3);
				if (language == 0x3) {
					encoding = dataInputStream.readUTF();
				}
				state |= (long) language << 60;
				dataInputStream.close();
				dataInputStream = null;
				return loadStrings(p);
			} else { // known language
				StringBuffer OS = scratch;
				OS.delete(0, OS.length()).append(p);
				i = OS.length();
				// The offset of record k is read at byte 2k+2, and the record begins at that value
				// plus 2k+6.
				int index = OS.charAt(0);
				int pivot = 2 * (index + 1);
				dataInputStream.skip(pivot);
				int record = 4 + pivot + dataInputStream.readUnsignedShort();
				index++;
				// Every table entry is read before any record, so the first skip counts from the
				// stream position 2L+6 reached after reading the entry following the last index L.
				int previous = 2 * (OS.charAt(i - 1) + 1) + 4;
				int recordSize = 0;
				int indexOffset = 0;
				int end = i * 2 - 1;
				// turn each requested index into a (bytes to skip, record length) pair
				while (true) {
					OS.insert(indexOffset++, (char) (record - previous));
					int next = 4 + 2 * (index + 1) + dataInputStream.readUnsignedShort();
					index++;
					previous = next;
					int size = next - record;
					recordSize = Math.max(recordSize, size);
					OS.setCharAt(indexOffset++, (char) size);
					if (indexOffset >= end) {
						break;
					}
					int last = index;
					// For indices 3 then 6 the gap is 2, skipping entry 5; for 3 then 4 the gap is
					// negative and the already read next position is reused.
					index = OS.charAt(indexOffset);
					int gap = 2 * (index - last);
					if (gap < 0) {
						record = next;
					} else {
						if (gap > 0) {
							dataInputStream.skip(gap);
						}
						record = 4 + 2 * (index + 1) + dataInputStream.readUnsignedShort();
					}
					index++;
				}
				// The buffer now holds one skip and length pair per requested index, so its length
				// is twice the count of strings.
				int languages = OS.length();
				byte A[] = new byte[recordSize];
				String records[] = new String[languages / 2];
				for (int q = 0; q < languages; q++) {
					dataInputStream.skip(OS.charAt(q++));
					// Language 1 stores records as UTF with a length prefix; other languages are
					// raw bytes decoded with the platform default or the detected encoding.
					if (language == 1) {
						records[q / 2] = dataInputStream.readUTF();
					} else {
						char length = OS.charAt(q);
						dataInputStream.readFully(A, 0, length);
						if (encoding == null) {
							records[q / 2] = new String(A, 0, length);
						} else {
							records[q / 2] = new String(A, 0, length, encoding);
						}
					}
				}
				return records;
			}
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (dataInputStream != null) {
					dataInputStream.close();
				}
			} catch (Throwable ignore) {
			}
		}
	}

	/**
	 * With record at least 0 it positions a stream at that record and returns its byte length, or
	 * the largest length among it and the next records entries; with bytes null the lengths are
	 * kept in scratch and the stream stays open.
	 */
	protected static int readEntry(int record, byte[] bytes, int length, int records) throws Throwable {
		int result;
		int offset;
		if (record >= 0) {
			InputStream inputStream = midlet.getClass().getResourceAsStream("d.txt");
			DataInputStream D = new DataInputStream(inputStream);
			D.skip(2 + 2 * record);
			result = D.readUnsignedShort();
			offset = D.readUnsignedShort();
			int base = offset;
			// Reading entries r and r+1 gives the record's length as their difference plus 2, and
			// later skipping result bytes lands on the record's start.
			offset += 2 - result;
			if (length > 0 || bytes == null) {
				dataStream = D;
				scratch.delete(0, scratch.length());
				if (bytes == null) {
					scratch.append((char) offset);
				}
				while (length > 0) {
					int readShort = D.readUnsignedShort();
					int dataLength = readShort + 2 - base;
					scratch.append((char) dataLength);
					if (records > 0) {
						records--;
						if (offset < dataLength) {
							offset = dataLength;
						}
					}
					base = readShort;
					// Each extra table entry read moves the stream 2 bytes on, so the later skip
					// is shortened to match.
					result -= 2;
					length--;
				}
			}
			D.skip(result);
			if (bytes != null) {
				D.readFully(bytes, 0, offset);
				// A stream is closed here only when no other stream is being held open for later
				// calls.
				if (dataStream == null) {
					D.close();
				}
			}
		} else {
			// Record -1 reads from scratch position 0, -2 from position 1, and so on; once the
			// last stored length is used, scratch is cleared and the held stream closed.
			int readRecord = -(record + 1);
			offset = scratch.charAt(readRecord++);
			result = readRecord + records;
			for (int i = readRecord; i < result; i++) {
				char count = scratch.charAt(i);
				if (offset < count) {
					offset = count;
				}
			}
			if (bytes != null) {
				dataStream.readFully(bytes, 0, offset);
				if (readRecord == scratch.length()) {
					scratch.delete(0, scratch.length());
					dataStream.close();
					dataStream = null;
				}
			}
		}
		return offset;
	}

	/**
	 * Searches table[start] to table[start+2] for the decimal text of which, falls back to the
	 * third entry, and returns the text from its last space on, so each searched entry must
	 * contain a space.
	 */
	static String findLabel(int which, String table[], int start) {
		int p = start;
		int end = p + 3;
		String label = Integer.toString(which);
		while (p < end) {
			if (table[p].indexOf(label) >= 0) {
				break;
			}
			p++;
		}
		if (p == end) {
			p--;
		}
		return table[p].substring(table[p].lastIndexOf(' '));
	}


}
