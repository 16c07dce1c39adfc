/*
 * Loads the game's text lines from a UTF-8 resource into a table indexed by the textId constants
 * and hands them out through getString. The constructor stores the canvas and locale, then calls
 * loadStrings. loadStrings reads the bytes, turns them into a String with decodeUtf8 and files
 * each newline-ended line under the next index, putting the device's key names in front of some
 * lines. The canvas must be set before loadStrings runs, because it supplies those key names.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.GameCanvas;

class Dictionary {

    /**
     * Numbers the constants in declaration order, so textId0 is 0 and textId61 is 61. textId62
     * takes 62 without an increment and serves as the table size, so valid ids run 0 to 61.
     */
    private static short nextTextId = 0;
    static final short textId0 = nextTextId++;
    static final short textId1 = nextTextId++;
    static final short textId2 = nextTextId++;
    static final short textId3 = nextTextId++;
    static final short textId4 = nextTextId++;
    static final short textId5 = nextTextId++;
    static final short textId6 = nextTextId++;
    static final short textId7 = nextTextId++;
    static final short textId8 = nextTextId++;
    static final short textId9 = nextTextId++;
    static final short textId10 = nextTextId++;
    static final short textId11 = nextTextId++;
    static final short textId12 = nextTextId++;
    static final short textId13 = nextTextId++;
    static final short textId14 = nextTextId++;
    static final short textId15 = nextTextId++;
    static final short textId16 = nextTextId++;
    static final short textId17 = nextTextId++;
    static final short textId18 = nextTextId++;
    static final short textId19 = nextTextId++;
    static final short textId20 = nextTextId++;
    static final short textId21 = nextTextId++;
    static final short textId22 = nextTextId++;
    static final short textId23 = nextTextId++;
    static final short textId24 = nextTextId++;
    static final short textId25 = nextTextId++;
    static final short textId26 = nextTextId++;
    static final short textId27 = nextTextId++;
    static final short textId28 = nextTextId++;
    static final short textId29 = nextTextId++;
    static final short textId30 = nextTextId++;
    static final short textId31 = nextTextId++;
    static final short textId32 = nextTextId++;
    static final short textId33 = nextTextId++;
    static final short textId34 = nextTextId++;
    static final short textId35 = nextTextId++;
    static final short textId36 = nextTextId++;
    static final short textId37 = nextTextId++;
    static final short textId38 = nextTextId++;
    static final short textId39 = nextTextId++;
    static final short textId40 = nextTextId++;
    static final short textId41 = nextTextId++;
    static final short textId42 = nextTextId++;
    static final short textId43 = nextTextId++;
    static final short textId44 = nextTextId++;
    static final short textId45 = nextTextId++;
    static final short textId46 = nextTextId++;
    static final short textId47 = nextTextId++;
    static final short textId48 = nextTextId++;
    static final short textId49 = nextTextId++;
    static final short textId50 = nextTextId++;
    static final short textId51 = nextTextId++;
    static final short textId52 = nextTextId++;
    static final short textId53 = nextTextId++;
    static final short textId54 = nextTextId++;
    static final short textId55 = nextTextId++;
    static final short textId56 = nextTextId++;
    static final short textId57 = nextTextId++;
    static final short textId58 = nextTextId++;
    static final short textId59 = nextTextId++;
    static final short textId60 = nextTextId++;
    static final short textId61 = nextTextId++;
    static final short textId62 = nextTextId;
    private static Dictionary instance = null;
    GameCanvas canvas;
    /**
     * Stored, but loadStrings always reads /en.txt.
     */
    static String locale;
    /**
     * One entry per id; any entry the file does not reach stays null.
     */
    private String[] strings;
    
    Dictionary(GameCanvas gameCanvas, String lang, String mode) {
        this.canvas = gameCanvas;
        locale = lang;
        strings = loadStrings();
    }

    private String[] loadStrings() {
        String[] dict = new String[textId62];
        InputStream stream = null;
        // At most 1600 bytes are read; a longer file is cut off there.
        byte[] buffer = new byte[1600];
        int bytesRead = 0;
        try {
            stream = getClass().getResourceAsStream("/en.txt");
            // A missing resource gives a table of nulls.
            if (stream == null) {
                return dict;
            }
            DataInputStream dataStream = new DataInputStream(stream);
            int read;
            // Each read fills the rest of the buffer until it is full or the stream ends.
            do {
                read = dataStream.read(buffer, bytesRead, buffer.length - bytesRead);
                bytesRead += read;
            } while (read != -1 && bytesRead < 1600);
            dataStream.close();
        } catch (Exception ex) {
            System.out.println("DictException " + ex.getMessage());
            try {
                stream.close();
            } catch (Exception closeError) {
            }
            return dict;
        }
        // The whole buffer is decoded, so zero bytes past the file's end become NUL chars. Only
        // text before the last newline is stored, so they never reach the table.
        String text = decodeUtf8(buffer);
        if (text != null) {
            // Index 0 is the empty string and the file's first line goes to index 1.
            dict[textId0] = "";
            int lineIndex = 1;
            StringBuffer lineBuffer = null;
            for (int i = 0; i < text.length(); ++i) {
                if (lineBuffer == null) {
                    lineBuffer = new StringBuffer("");
                }
                if (text.charAt(i) == '\n') {
                    switch (lineIndex) {
                    // Lines 27 to 31 get "|" and the device's key name for a game action in front.
                    case 27:
                        dict[lineIndex++] = "|" + canvas.getKeyName(canvas.getKeyCode(Canvas.LEFT)) + " " + lineBuffer;
                        break;
                    case 28:
                        dict[lineIndex++] = "|" + canvas.getKeyName(canvas.getKeyCode(Canvas.RIGHT)) + " " + lineBuffer;
                        break;
                    case 29:
                        dict[lineIndex++] = "|" + canvas.getKeyName(canvas.getKeyCode(Canvas.UP)) + " " + lineBuffer;
                        break;
                    case 30:
                        dict[lineIndex++] = "|" + canvas.getKeyName(canvas.getKeyCode(Canvas.DOWN)) + " " + lineBuffer;
                        break;
                    case 31:
                        dict[lineIndex++] = "|" + canvas.getKeyName(canvas.getKeyCode(Canvas.FIRE)) + " " + lineBuffer;
                        break;
                    // With no break, the 32nd line first stores entries 26 to 31 joined at index
                    // 32, then itself at 33. Every later line sits one index above its line
                    // number.
                    case 32:
                        dict[lineIndex++] = dict[textId26] + dict[textId27] + dict[textId28] + dict[textId29] + dict[textId30] + dict[textId31];
                    default:
                        dict[lineIndex++] = lineBuffer.toString();
                        break;
                    }
                    lineBuffer = null;
                    // Reading stops once index 61 is filled.
                    if (lineIndex >= textId62) {
                        return dict;
                    }
                } else if (text.charAt(i) != '\r') {
                    lineBuffer.append(text.charAt(i));
                }
            }
            return dict;
        }
        System.out.println("Dict Exception3 Shoite ");
        return dict;
    }

    /**
     * Out-of-range ids throw; in-range ids the file did not fill return null.
     */
    String getString(int textId) {
        if (textId < 0 || textId >= strings.length) {
            throw new IllegalArgumentException("Errore" + textId + " " + strings.length);
        }
        return strings[textId];
    }

    /**
     * Decodes the one-, two- and three-byte UTF-8 forms. A character whose continuation bytes fall
     * past the array's end, as where a longer file is cut off, ends the text. The output never has
     * more chars than the input has bytes, so the char array is sized by the byte count.
     */
    static String decodeUtf8(byte[] byteBuffer) {
        int inputLength = byteBuffer.length;
        char[] charBuffer = new char[inputLength];
        int charCount = 0;
        int bytePos = 0;
        while (bytePos < inputLength) {
            // Masking makes the byte unsigned, so lead bytes compare as 128 and up.
            int code = byteBuffer[bytePos] & 255;
            if (code >= 128) {
                // A character whose last byte lies past the end stops decoding: a two-byte lead at
                // index 1599 of 1600 bytes gives 1599 + 1 >= 1600.
                if (bytePos + (code < 224 ? 1 : 2) >= inputLength) {
                    break;
                }
                if (code < 224) {
                    // Two bytes give 11 bits: five from the lead and six from the next byte.
                    code = ((code & 31) << 6) | (byteBuffer[++bytePos] & 63);
                } else {
                    code = ((code & 15) << 12);
                    code |= ((byteBuffer[++bytePos] & 63) << 6);
                    code |= (byteBuffer[++bytePos] & 63);
                    // skip the byte order mark
                    if (code == 65279) {
                        ++bytePos;
                        continue;
                    }
                }
            }
            charBuffer[charCount++] = (char) code;
            ++bytePos;
        }
        return new String(charBuffer, 0, charCount);
    }
}
