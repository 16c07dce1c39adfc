/*
 * Loads the game's text lines from the /en.txt resource into an array indexed by the textIndex
 * constants and serves them through getString. The constructor stores the canvas before loading
 * because slots 27 to 31 are prefixed with the names the canvas reports for the left, right, up,
 * down and fire keys. loadStrings reads up to 1600 bytes, decodes them with decodeUtf8 and splits
 * them on newlines, dropping carriage returns. Slot 0 gets an empty string and filling stops once
 * textCount slots are used.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.EOFException;

import javax.microedition.lcdui.Canvas;

public class StringTable
{
    public StringTable(FullCanvas fullcanvas, String lang, String mode)
    {
        canvas = fullcanvas;
        // The language goes into the static locale field, so a second table replaces the first
        // one's value.
        locale = lang;
        strings = loadStrings();
    }

    private String[] loadStrings()
    {
        String dict[] = new String[textCount];
        // Text beyond 1600 bytes is never read; a shorter resource makes readFully throw
        // EOFException, which is only logged, leaving the rest of the array zero.
        byte buffer[] = new byte[1600];
        DataInputStream dataStream = null;
        try
        {
            dataStream = new DataInputStream( getClass().getResourceAsStream("/en.txt"));
            dataStream.readFully(buffer);
        }
        catch(EOFException eofexception)
        {
            System.out.println("EOFException");
            
        }
        catch(Exception exception)
        {        
            System.out.println("Exception");
            // Any other failure returns the array with every slot still null, including slot 0.
            return dict;
        }
        finally
        {
           
            // Closing runs on every path, including the early return above.
            try
            {
                if(dataStream != null)
                    dataStream.close();
                System.out.println("Dict Closed ok");
            }
            catch(Exception exception2)
            {
                    System.out.println("Dict Exception2 " +exception2.getMessage() );
            }
        }
        String text = decodeUtf8(buffer);
         
        if(text != null)
        {
            // lineIndex starts at 1 because slot 0 holds the empty string.
            int lineIndex = 1;
            StringBuffer lineBuffer = null;
            dict[textIndex0] = "";
            for(int charIndex = 0; charIndex < text.length(); charIndex++)
            {
                // A buffer is started lazily and stored only at a newline, so a trailing line with
                // no newline is never kept.
                if(lineBuffer == null)
                    lineBuffer = new StringBuffer("");
                if(text.charAt(charIndex) == '\n')
                {
                    switch(lineIndex)
                    {
                    default:
                        dict[lineIndex++] = lineBuffer.toString();
                        break;

                    case 27: // Left Key
                        // A key line becomes a bar, the device's name for that key, a space, then
                        // the file text.
                        dict[lineIndex++] = "|" + canvas.getKeyName(canvas.getKeyCode(Canvas.LEFT)) + " " + lineBuffer.toString();
                        break;

                    case 28: // Right Key
                        dict[lineIndex++] = "|" + canvas.getKeyName(canvas.getKeyCode(Canvas.RIGHT)) + " " + lineBuffer.toString();
                        break;

                    case 29: // Up Key
                        dict[lineIndex++] = "|" + canvas.getKeyName(canvas.getKeyCode(Canvas.UP)) + " " + lineBuffer.toString();
                        break;

                    case 30: // Down Key
                        dict[lineIndex++] = "|" + canvas.getKeyName(canvas.getKeyCode(Canvas.DOWN)) + " " + lineBuffer.toString();
                        break;

                    case 31: // Fire Key
                        dict[lineIndex++] = "|" + canvas.getKeyName(canvas.getKeyCode(Canvas.FIRE)) + " " + lineBuffer.toString();
                        break;

                    case 32: // joined key texts, then the line itself in the next slot
                        // Slot 26 leads the five key lines in the joined text; because the current
                        // line then takes slot 33, every later file line sits one slot above its
                        // number.
                        dict[lineIndex++] = dict[26] + dict[27] + dict[28] + dict[29] + dict[30] + dict[31];
                        dict[lineIndex++] = lineBuffer.toString();
                        break;
                    }
                    lineBuffer = null;
                    // The bound is checked after each line; case 32 moves lineIndex by two.
                    if(lineIndex >= textCount)
                        return dict;
                } else
                if(text.charAt(charIndex) != '\r')
                    lineBuffer.append(text.charAt(charIndex));
            }

        } else
        {
            System.out.println("Dict Exception3 "+ "Shoite "  );
        }
	return dict;
    }

    public String getString(int textId)
    {
        // Ids outside 0 to strings.length - 1 throw IllegalArgumentException; ids in range may
        // still return null for slots the file did not fill.
        if(textId >= 0 && textId < strings.length)
            return strings[textId];
        else
            throw new IllegalArgumentException("Errore" + textId + " " + strings.length);
    }

    public static String decodeUtf8(byte byteBuffer[])
    {
        int inputLength = byteBuffer.length;
        // Each char uses at least one byte, so an array as long as the input always has room.
        char charBuffer[] = new char[inputLength];
        int charCount = 0;
        int bytePos = 0;
        while(bytePos < inputLength) 
        {
            int code = byteBuffer[bytePos] & 0xff;
            // Lead bytes 128 to 223 take one continuation byte, so 0xC3 0xA9 gives (3 << 6) | 41 =
            // 233; higher lead bytes take two with their low four bits, so 0xEF 0xBB 0xBF gives
            // 61440 + 3776 + 63 = 65279, which is dropped.
            if(code >= 128)
                if(code < 224)
                    code = (code & 0x1f) << 6 | byteBuffer[++bytePos] & 0x3f;
                else
                    // skip the byte order mark
                    if((code = (code & 0xf) << 12 | (byteBuffer[++bytePos] & 0x3f) << 6 | byteBuffer[++bytePos] & 0x3f) == 65279)
                    {
                        // bytePos already sits on the last byte of U+FEFF, so this steps past it
                        // without storing a char.
                        bytePos++;
                        continue;
                    }
            // Bytes below 128 pass through as one char each.
            charBuffer[charCount++] = (char)code;
            bytePos++;
        }


        return new String(charBuffer, 0, charCount);
    }

    /**
     * Static initializers run in textual order, so nextIndex starts at 0 and each constant below
     * takes the next value, textIndex0 = 0 through textIndex61 = 61.
     */
    private static short nextIndex = 0;
    public static final short textIndex0 = nextIndex++;
    public static final short textIndex1 = nextIndex++;
    public static final short textIndex2 = nextIndex++;
    public static final short textIndex3 = nextIndex++;
    public static final short textIndex4 = nextIndex++;
    public static final short textIndex5 = nextIndex++;
    public static final short textIndex6 = nextIndex++;
    public static final short textIndex7 = nextIndex++;
    public static final short textIndex8 = nextIndex++;
    public static final short textIndex9 = nextIndex++;
    public static final short textIndex10 = nextIndex++;
    public static final short textIndex11 = nextIndex++;
    public static final short textIndex12 = nextIndex++;
    public static final short textIndex13 = nextIndex++;
    public static final short textIndex14 = nextIndex++;
    public static final short textIndex15 = nextIndex++;
    public static final short textIndex16 = nextIndex++;
    public static final short textIndex17 = nextIndex++;
    public static final short textIndex18 = nextIndex++;
    public static final short textIndex19 = nextIndex++;
    public static final short textIndex20 = nextIndex++;
    public static final short textIndex21 = nextIndex++;
    public static final short textIndex22 = nextIndex++;
    public static final short textIndex23 = nextIndex++;
    public static final short textIndex24 = nextIndex++;
    public static final short textIndex25 = nextIndex++;
    public static final short textIndex26 = nextIndex++;
    public static final short textIndex27 = nextIndex++;
    public static final short textIndex28 = nextIndex++;
    public static final short textIndex29 = nextIndex++;
    public static final short textIndex30 = nextIndex++;
    public static final short textIndex31 = nextIndex++;
    public static final short textIndex32 = nextIndex++;
    public static final short textIndex33 = nextIndex++;
    public static final short textIndex34 = nextIndex++;
    public static final short textIndex35 = nextIndex++;
    public static final short textIndex36 = nextIndex++;
    public static final short textIndex37 = nextIndex++;
    public static final short textIndex38 = nextIndex++;
    public static final short textIndex39 = nextIndex++;
    public static final short textIndex40 = nextIndex++;
    public static final short textIndex41 = nextIndex++;
    public static final short textIndex42 = nextIndex++;
    public static final short textIndex43 = nextIndex++;
    public static final short textIndex44 = nextIndex++;
    public static final short textIndex45 = nextIndex++;
    public static final short textIndex46 = nextIndex++;
    public static final short textIndex47 = nextIndex++;
    public static final short textIndex48 = nextIndex++;
    public static final short textIndex49 = nextIndex++;
    public static final short textIndex50 = nextIndex++;
    public static final short textIndex51 = nextIndex++;
    public static final short textIndex52 = nextIndex++;
    public static final short textIndex53 = nextIndex++;
    public static final short textIndex54 = nextIndex++;
    public static final short textIndex55 = nextIndex++;
    public static final short textIndex56 = nextIndex++;
    public static final short textIndex57 = nextIndex++;
    public static final short textIndex58 = nextIndex++;
    public static final short textIndex59 = nextIndex++;
    public static final short textIndex60 = nextIndex++;
    public static final short textIndex61 = nextIndex++;
    /**
     * After 62 increments textCount is 62, the length of the array loadStrings builds.
     */
    public static final short textCount = (nextIndex);	
    private static StringTable instance = null;
    public FullCanvas canvas;
    private String strings[];
    public static String locale;
}
