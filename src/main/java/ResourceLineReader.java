/*
 * Reads a classpath resource line by line, with lines ended by CRLF, through one shared UTF-8
 * reader. Call open, then readLine until it returns null, then close. All state is static, so only
 * one resource can be read at a time. Unread characters sit in buffer starting at offset and
 * running for length characters, and a length of -1 marks the end.
 */
import java.io.IOException;
import java.io.InputStream;

final class ResourceLineReader 
{
    private static Utf8Reader reader;
    private static char[] buffer;
    private static int offset;
    private static int length;
    
    public static void open(String str) throws IOException {
        if(reader == null) {
            reader = new Utf8Reader(1024, 1024, true);
        }
        InputStream is = Talk.instance.getClass().getResourceAsStream(str);
        if (is == null) {
            throw new IOException("Can't open file " + str);
        }
        reader.close();
        reader.setInputStream(is);
        buffer = new char[1024];
        length = 0;
        offset = 0;
    }
    
    public static void close() {
        if (reader != null) {
            reader.close();
        }
    }
    
    public static String readLine() throws IOException {
        // After the end, or before any open, this returns null.
        if (reader != null && length >= 0) {
            int i;
            int j;
            while ((i = indexOfCrlf(buffer, offset, length)) == -1) {
                // Moves the unread characters to the front so the read below has room.
                if (offset > 0) {
                    System.arraycopy(buffer, offset, buffer, 0, length);
                    offset = 0;
                } else if (length == buffer.length) {
                    // A full buffer holds no CRLF yet: it doubles so the line can go on.
                    char[] grown = new char[length * 2];
                    System.arraycopy(buffer, 0, grown, 0, length);
                    buffer = grown;
                }
                if ((j = reader.read(buffer, offset + length, buffer.length - length)) <= 0) {
                    // A last line without CRLF is still returned, once.
                    if (length > 0) {
                        String str = new String(buffer, offset, length);
                        length = -1;
                        return str;
                    }
                    length = -1;
                    return null;
                }
                length += j;
            }
            // For "ab\r\ncd" at offset 0, this returns "ab" and leaves offset 4 and length 2.
            String str = new String(buffer, offset, i - offset);
            i += 2;
            length -= i - offset;
            offset = i;
            return str;
        }
        return null;
    }
    
    private static int indexOfCrlf(char[] c, int i, int j) 
    {
        for(int k = i; k < i + j; ++k) {
            // A CR at the very end of the data is not matched yet; it is checked again once more
            // characters arrive.
            if (c[k] == '\r' && k + 1 < i + j && c[k + 1] == '\n') {
                return k;
            }
        }
        return -1;
    }
    
}
