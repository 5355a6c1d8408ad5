import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a zlib stream (XMPP stream compression) to another stream. Every write is deflated with
 * the flush mode given to setFlushMode (2 = sync flush, so the peer can inflate each write at once).
 * bytesWritten counts the compressed bytes handed to the stream.
 */
final class DeflaterOutput extends OutputStream {
    private OutputStream out;
    private ZStream z = new ZStream();
    private byte[] buf = new byte[512];
    // 0 = no flush, 2 = sync flush
    private int flushMode = 0;
    private long bytesWritten;

    /**
     * level is the zlib compression level, -1 for the default.
     */
    public DeflaterOutput(OutputStream out, int level) {
        this.out = out;
        z.initDeflate(level, false);
    }

    public final void setFlushMode(int flushMode) {
        this.flushMode = flushMode;
    }

    public final long getBytesWritten() {
        return bytesWritten;
    }

    public final void setBytesWritten(long bytesWritten) {
        this.bytesWritten = bytesWritten;
    }

    public final void write(int b) throws IOException {
        byte[] one = new byte[1];
        one[0] = (byte)b;
        write(one, 0, 1);
    }

    public final void write(byte[] b, int off, int len) throws IOException {
        z.inBuffer = b;
        z.inOffset = off;
        z.inAvail = len;
        do {
            z.outBuffer = buf;
            z.outOffset = 0;
            z.outAvail = buf.length;
            // -5: nothing left to do
            int result = z.deflate(flushMode);
            if (result != 0 && result != -5) {
                throw new IOException("deflating: " + z.message);
            }
            int count = buf.length - z.outAvail;
            if (count > 0) {
                out.write(buf, 0, count);
                bytesWritten += count;
            }
            if (result == -5) {
                break;
            }
        } while (z.inAvail > 0 || z.outAvail == 0);
    }

    public final void flush() throws IOException {
        out.flush();
    }

    public final void close() throws IOException {
        z.endDeflate();
        z.release();
        out.close();
    }
}
