/*
 * Turns a text listing into the game's binary resource file: each listing line becomes no record,
 * one record or, for images, two records, collected in order in one list. The first record in the
 * list is numbered -1, so an @N check compares N with the list size minus one. Once every line is
 * read, the method writes a table of 16-bit entries, one per record plus one more, followed by all
 * records back to back. It refuses any result of 8192 bytes or more. Errors carry the listing path
 * and line number.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the game's resource d.txt from its listing (java MakeData.java LISTING OUTPUT).
 *
 * A listing line is one of:
 *   lang N            record -1, the language header (1: texts are writeUTF strings)
 *   @N                the next record must be number N (a check, writes nothing)
 *   text "..."        a writeUTF string; \n and \\ are escapes
 *   data TOKEN ...    bytes: b:V a byte, s:V a short, l:V a long, each with *N to repeat it
 *   image BG W H [N]  two records, a blank W x H image of the ARGB 4444 colour BG, N lines (frames)
 *   empty N           N empty records
 * A line ending with \ goes on in the next. Blank lines and lines starting with # are skipped.
 */
public class MakeData {

    /**
     * args[0] is the listing to read and args[1] is the file to write. Every line is parsed in one
     * pass, so a fault stops the run before anything is written.
     */
    public static void main(String[] args) throws IOException {
        List<byte[]> records = new ArrayList<>();
        int lineNo = 0;
        // Holds the joined text of lines that ended with a backslash, or an empty string when no
        // joining is pending.
        String continued = "";
        for (String line : Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8)) {
            lineNo++;
            // Each piece is trimmed before it is joined, so indentation on continued lines never
            // reaches the tokens. A # only starts a comment at the start of the joined line.
            String trimmed = continued + line.trim();
            if (trimmed.endsWith("\\")) {
                // The trailing backslash is dropped and a space put in its place, so the last
                // token of one line and the first of the next stay apart.
                continued = trimmed.substring(0, trimmed.length() - 1) + " ";
                continue;
            }
            continued = "";
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }
            // Splitting on runs of whitespace is fine for every kind of line except text, which
            // reads its string from the unsplit line so that the spaces inside the quotes survive.
            String[] words = trimmed.split("\\s+");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            switch (words[0]) {
                case "lang":
                    // The language header is a single byte, so values above 255 keep only their
                    // low 8 bits.
                    out.writeByte(Integer.parseInt(words[1]));
                    break;
                case "data":
                    for (int i = 1; i < words.length; i++) {
                        // substring(2) drops the type letter and colon, and the optional count
                        // follows a star. For example, "s:0x100*3" gives "0x100" and "3".
                        String[] repeat = words[i].substring(2).split("\\*");
                        // Long.decode accepts decimal, 0x or # hexadecimal, leading-zero octal and
                        // a minus sign, and the same value serves every repetition.
                        long value = Long.decode(repeat[0]);
                        // With no star the token is written once. A count of zero or less writes
                        // nothing for that token.
                        for (int n = repeat.length > 1 ? Integer.parseInt(repeat[1]) : 1; n > 0; n--) {
                            switch (words[i].charAt(0)) {
                                case 'b': out.writeByte((int) value); break;
                                // writeShort and writeByte keep only the low 16 or 8 bits,
                                // big-endian. So "s:0x100*3" writes 01 00 three times, 6 bytes in
                                // all.
                                case 's': out.writeShort((int) value); break;
                                case 'l': out.writeLong(value); break;
                                default: throw new IOException(args[0] + ":" + lineNo + ": unknown token " + words[i]);
                            }
                        }
                    }
                    break;
                case "text":
                    // Everything between the first and the last double quote on the line is taken,
                    // so quotes inside the text are kept as they are.
                    String text = trimmed.substring(trimmed.indexOf('"') + 1, trimmed.lastIndexOf('"'));
                    // writeUTF writes a two-byte length followed by modified UTF-8, which is what
                    // language 1 expects.
                    out.writeUTF(text.replace("\\n", "\n").replace("\\\\", "\\"));
                    break;
                case "image":
                    int background = Integer.decode(words[1]);
                    // Without a fifth word the image has one line.
                    int lines = words.length > 4 ? Integer.parseInt(words[4]) : 1;
                    // header: background, width, height, lines, data start, no colours
                    out.write(new byte[] {(byte) (background >> 8), (byte) background,
                        (byte) Integer.parseInt(words[2]), (byte) Integer.parseInt(words[3]), (byte) lines, 0,
                        (byte) (2 * lines), 0});
                    // The 8-byte header becomes a record of its own before the same stream is
                    // reset and reused for the line table, which becomes the next record.
                    records.add(bytes.toByteArray());
                    // data: every line ends where the line ends are over: no runs, the background fills line 0
                    bytes.reset();
                    // Each line end is 2*lines, the offset just past the table itself, so every
                    // line is empty. For 3 lines this writes 00 06 three times, 6 bytes.
                    for (int i = 0; i < lines; i++) {
                        out.writeShort(2 * lines);
                    }
                    records.add(bytes.toByteArray());
                    // Both records are already in the list, so the shared add at the end of the
                    // switch is skipped.
                    continue;
                case "empty":
                    // Zero-length records take up a table entry each but no bytes, so their
                    // entries differ only by the step of 2 per record.
                    for (int i = Integer.parseInt(words[1]); i > 0; i--) {
                        records.add(new byte[0]);
                    }
                    continue;
                default:
                    if (words[0].startsWith("@")) {
                        // The record that comes next is numbered records.size() - 1, because the
                        // first one in the list is record -1.
                        if (records.size() - 1 != Integer.parseInt(words[0].substring(1))) {
                            throw new IOException(args[0] + ":" + lineNo + ": the next record is "
                                + (records.size() - 1) + ", not " + words[0].substring(1));
                        }
                        continue;
                    }
                    throw new IOException(args[0] + ":" + lineNo + ": unknown line " + words[0]);
            }
            // Every other kind of line makes exactly one record; a data line with no tokens makes
            // an empty one.
            records.add(bytes.toByteArray());
        }

        // record r (from -1) starts at 2r + 6 + entry[r]; the table has one entry past the last record
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        // The table has records.size() + 1 two-byte entries, so the first record starts right
        // after it at this offset.
        int start = 2 * (records.size() + 1);
        for (int r = -1; r <= records.size() - 1; r++) {
            // Worked example with records of 3 and 5 bytes: start is 6, and the entries written
            // are 2, 3 and 6. Then 2r + 6 + entry gives 6, 9 and 14, the start of each record and
            // the end of the file.
            out.writeShort(start - 2 * r - 6);
            // The last entry adds nothing, so it marks the end of the last record.
            if (r + 1 < records.size()) {
                start += records.get(r + 1).length;
            }
        }
        for (byte[] record : records) {
            out.write(record);
        }
        // The check runs on the finished bytes, table included, before anything is written to
        // disk.
        if (file.size() >= 8192) {
            throw new IOException("d.txt is " + file.size() + " bytes: the game reads at most 8 KiB");
        }
        Path target = Paths.get(args[1]);
        // The output folder is created first, so a fresh build tree needs no setup.
        Files.createDirectories(target.getParent());
        Files.write(target, file.toByteArray());
    }
}
