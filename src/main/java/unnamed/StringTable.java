package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.EOFException;

import javax.microedition.lcdui.Canvas;

/**
 * Texts are always read from /en.txt; the locale is only stored.
 */
public class StringTable
{
    public StringTable(FullCanvas fullcanvas, String s, String s1)
    {
        canvas = fullcanvas;
        locale = s;
        strings = loadStrings();
    }

    /**
     * Line n of the file goes to slot n, and slot 0 is "". A \r is dropped, and a last line
     * without \n is lost. Reading stops once all textCount slots are filled. If the file can't be
     * opened, every slot stays null.
     */
    private String[] loadStrings()
    {
        String as[] = new String[textCount];
        Object obj = null;
        // Only the first 1600 bytes are read.
        byte abyte0[] = new byte[1600];
        DataInputStream datainputstream = null;
        try
        {
            datainputstream = new DataInputStream( getClass().getResourceAsStream("/en.txt"));
            datainputstream.readFully(abyte0);
        }
        catch(EOFException eofexception)
        {
            // EOF just means the file is shorter than the buffer, so parsing goes on with what was
            // read. The zero bytes left after it never reach a slot because no newline follows
            // them.
            System.out.println("EOFException");
            
        }
        catch(Exception exception)
        {        
            System.out.println("Exception");
            return as;
        }
        finally
        {
           
            try
            {
                if(datainputstream != null)
                    datainputstream.close();
                System.out.println("Dict Closed ok");
            }
            catch(Exception exception2)
            {
                    System.out.println("Dict Exception2 " +exception2.getMessage() );
            }
        }
        String s = decodeUtf8(abyte0);
         
        if(s != null)
        {
            // Counting starts at 1 because slot 0 holds the empty string.
            int i = 1;
            StringBuffer stringbuffer = null;
            as[textIndex0] = "";
            for(int j = 0; j < s.length(); j++)
            {
                if(stringbuffer == null)
                    stringbuffer = new StringBuffer("");
                if(s.charAt(j) == '\n')
                {
                    switch(i)
                    {
                    default:
                        as[i++] = stringbuffer.toString();
                        break;

                    // Key texts use the device's name for the game action, so the canvas must
                    // exist before the table is built.
                    case 27: // Left Key
                        as[i++] = "|" + ((Canvas) (canvas)).getKeyName(((Canvas) (canvas)).getKeyCode(2)) + " " + stringbuffer.toString();
                        break;

                    case 28: // Right Key
                        as[i++] = "|" + ((Canvas) (canvas)).getKeyName(((Canvas) (canvas)).getKeyCode(5)) + " " + stringbuffer.toString();
                        break;

                    case 29: // Up Key
                        as[i++] = "|" + ((Canvas) (canvas)).getKeyName(((Canvas) (canvas)).getKeyCode(1)) + " " + stringbuffer.toString();
                        break;

                    case 30: // Down Key
                        as[i++] = "|" + ((Canvas) (canvas)).getKeyName(((Canvas) (canvas)).getKeyCode(6)) + " " + stringbuffer.toString();
                        break;

                    case 31: // Fire Key
                        as[i++] = "|" + ((Canvas) (canvas)).getKeyName(((Canvas) (canvas)).getKeyCode(8)) + " " + stringbuffer.toString();
                        break;

                    // After this case each later file line lands one slot higher, so the file has
                    // one line fewer than the slots it fills. Slot 26 is joined in without a key
                    // name.
                    case 32: // joined key texts, then the line itself in the next slot
                        as[i++] = as[26] + as[27] + as[28] + as[29] + as[30] + as[31];
                        as[i++] = stringbuffer.toString();
                        break;
                    }
                    stringbuffer = null;
                    // The bound is checked after each line; case 32 moves i by two.
                    if(i >= textCount)
                        return as;
                } else
                if(s.charAt(j) != '\r')
                    stringbuffer.append(s.charAt(j));
            }

        } else
        {
            System.out.println("Dict Exception3 "+ "Shoite "  );
        }
	return as;
    }

    /**
     * Out-of-range indices throw. An index in range may still return null if the file held too few
     * lines.
     */
    public String getString(int i)
    {
        if(i >= 0 && i < strings.length)
            return strings[i];
        else
            throw new IllegalArgumentException("Errore" + i + " " + strings.length);
    }

    /**
     * Decodes one-, two- and three-byte UTF-8 forms without checking continuation bytes. The
     * result never has more chars than the input has bytes. For example, C3 A9 gives (3 << 6) |
     * 0x29 = 233, which is 'é'.
     */
    public static String decodeUtf8(byte abyte0[])
    {
        int i = abyte0.length;
        char ac[] = new char[i];
        int j = 0;
        int k = 0;
        while(k < i) 
        {
            int l = abyte0[k] & 0xff;
            if(l >= 128)
                if(l < 224)
                    l = (l & 0x1f) << 6 | abyte0[++k] & 0x3f;
                else
                    // skip the byte order mark
                    if((l = (l & 0xf) << 12 | (abyte0[++k] & 0x3f) << 6 | abyte0[++k] & 0x3f) == 65279)
                    {
                        // k already sits on the last byte of U+FEFF, so this steps past it without
                        // storing a char.
                        k++;
                        continue;
                    }
            ac[j++] = (char)l;
            k++;
        }


        return new String(ac, 0, j);
    }

    /**
     * Indices follow declaration order from 0, so nextIndex must stay declared first; textCount
     * ends as 62. Inserting a constant shifts every later index and the file line it reads.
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
    public static final short textCount = (nextIndex);	
    private static StringTable instance = null;
    public FullCanvas canvas;
    private String strings[];
    public static String locale;
}
