/*
 * Splits character input from a Reader into complete XML elements for parsing. nextToken asks the
 * scanner where the element at tokenStart ends and returns a parser over exactly that span. When
 * no complete element is buffered, it compacts or doubles the buffer and reads more. It returns
 * null when the stream ends, which sets the end-of-stream flag, or when a read returns no
 * characters.
 */
import java.io.IOException;
import java.io.Reader;

final class TextChunkReader {
    private Reader reader;
    private char[] buffer;
    private int tokenStart;
    /**
     * Counts the buffered characters from tokenStart onward, so it shrinks as elements are handed
     * out.
     */
    private int filled;
    private XmlParser scanner;
    private boolean eof;

    public TextChunkReader(Reader reader) {
        this(reader, 4096);
    }

    public TextChunkReader(Reader reader, int size) {
        this.reader = reader;
        this.buffer = new char[size];
        this.scanner = new XmlParser(buffer, 0, 0);
    }

    public final void reset(Reader r) {
        // Reuses the current buffer, which keeps any size it grew to earlier.
        reader = r;
        tokenStart = 0;
        filled = 0;
        eof = false;
        scanner.reset(buffer, 0, 0);
    }

    public final boolean isEof() {
        return eof;
    }

    public final XmlParser nextToken() throws IOException {

        while(true) {
            // A result of -1 means the buffered text does not yet hold a complete element.
            int positionAfterToken = scanner.skipElement(tokenStart);
            if(positionAfterToken != -1) {
                XmlParser result = new XmlParser(buffer, tokenStart,
                    positionAfterToken - tokenStart);
                filled -= positionAfterToken - tokenStart;
                tokenStart = positionAfterToken;
                return result;
            }

            // Consumed text is dropped first, and the buffer grows only when one unfinished
            // element fills all of it.
            if(tokenStart > 0) {
                // move the unread part to the start of the buffer
                System.arraycopy(buffer, tokenStart, buffer, 0, filled);
                tokenStart = 0;
            } else if(filled >= buffer.length) {
                // expand  the buffer;
                char[] newBuffer = new char[buffer.length * 2];
                System.arraycopy(buffer, tokenStart, newBuffer, 0, filled);
                buffer = newBuffer;
                tokenStart = 0;
            }
            int chunkLength = reader.read
                    (buffer, tokenStart + filled, buffer.length - filled);
            // At end of stream the flag is set and any partial element left in the buffer is not
            // returned.
            if(chunkLength == -1) {
                eof = true;
                return null;
            }
            filled += chunkLength;
            // Rescans the buffered text so the next pass sees the newly read characters.
            scanner.reset(buffer, tokenStart, filled);

            if(chunkLength == 0)
                return null;
        }
    }
}
