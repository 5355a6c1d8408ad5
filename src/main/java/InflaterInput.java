import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a zlib stream (XMPP stream compression) from another stream and gives the inflated bytes.
 * available() inflates what has already arrived, so a reader that polls available() sees the
 * data without blocking. bytesRead counts the compressed bytes taken from the stream.
 */
final class InflaterInput extends InputStream {
    private InputStream in;
    private ZStream z = new ZStream();
    private byte[] inBuf = new byte[512];
    private byte[] outBuf = new byte[1024];
    private int outPos;
    private int outLen;
    // the last inflate filled outBuf, so more output may be waiting in the inflater
    private boolean outputPending;
    private boolean eof;
    private long bytesRead;

    public InflaterInput(InputStream in) {
        this.in = in;
        z.initInflate(false);
    }

    public final long getBytesRead() {
        return bytesRead;
    }

    public final void setBytesRead(long bytesRead) {
        this.bytesRead = bytesRead;
    }

    public final int available() throws IOException {
        if (outPos < outLen) {
            return outLen - outPos;
        }
        int ready = in.available();
        if (ready < 0) {
            return ready;
        }
        if (ready > 0 || z.inAvail > 0 || outputPending) {
            inflateSome(ready);
        }
        return outLen - outPos;
    }

    public final int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
    }

    /**
     * Blocks until at least one inflated byte is there, or returns -1 at the end of the stream.
     */
    public final int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        while (outPos >= outLen) {
            if (eof) {
                return -1;
            }
            inflateSome(inBuf.length);
        }
        if (len > outLen - outPos) {
            len = outLen - outPos;
        }
        System.arraycopy(outBuf, outPos, b, off, len);
        outPos += len;
        return len;
    }

    public final void close() throws IOException {
        z.endInflate();
        z.release();
        in.close();
    }

    /**
     * Inflates into outBuf, first reading up to len compressed bytes when the inflater has no
     * input or pending output left. Reading blocks only when nothing has arrived yet.
     */
    private void inflateSome(int len) throws IOException {
        if (z.inAvail == 0 && !outputPending) {
            if (len > inBuf.length) {
                len = inBuf.length;
            }
            int count = in.read(inBuf, 0, len);
            if (count == -1) {
                eof = true;
                return;
            }
            bytesRead += count;
            z.inBuffer = inBuf;
            z.inOffset = 0;
            z.inAvail = count;
        }
        z.outBuffer = outBuf;
        z.outOffset = 0;
        z.outAvail = outBuf.length;
        // 0 = no flush, 1 = stream end, -5 = no progress possible
        int result = z.inflate(0);
        if (result != 0 && result != 1 && result != -5) {
            throw new IOException("inflating: " + z.message);
        }
        outPos = 0;
        outLen = outBuf.length - z.outAvail;
        outputPending = z.outAvail == 0;
        if (result == 1) {
            eof = true;
        }
    }
}
