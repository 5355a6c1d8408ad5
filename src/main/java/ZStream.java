/**
 * Carries the buffers and counters for a compression or decompression run and hands the work to an
 * Inflater or Deflater that receives this object. Callers set the input and output fields, call
 * initInflate or initDeflate, repeat inflate or deflate, then call the matching end method. Each
 * of inflate, deflate and the end methods returns -2 when its engine is not set. copyTo and
 * copyFrom move positions to and from a com.jcraft.jzlib.ZStream around JZlib calls, and
 * flushPending and readBytes move bytes between the deflater's buffers and the caller's.
 */
public final class ZStream {
    public byte[] inBuffer;
    public int inOffset;
    public int inAvail;
    public long totalIn;
    public byte[] outBuffer;
    public int outOffset;
    public int outAvail;
    public long totalOut;
    public String message;

    Deflater deflater;
    Inflater inflater;

    long checksum;

    Adler32Checksum adler = new Adler32Checksum();

    public final int initInflate(boolean nowrap) {
        // Uses 15 window bits; with nowrap the count is passed negated, e.g. -15, zlib's
        // convention for raw data without header and checksum.
        return this.initInflateWithBits(15, nowrap);
    }

    private int initInflateWithBits(int bits, boolean nowrap) {
        this.inflater = new Inflater();
        return this.inflater.init(this, nowrap ? -bits : bits);
    }

    public final int inflate(int mode) {
        return this.inflater == null ? -2 : this.inflater.inflate(this, mode);
    }

    public final int endInflate() {
        if (this.inflater == null) {
            return -2;
        } else {
            int result = this.inflater.end(this);
            // Dropping the engine makes a second end or a later inflate return -2.
            this.inflater = null;
            return result;
        }
    }

    public final int initDeflate(int level, boolean nowrap) {
        return this.initDeflateWithBits(level, 15, nowrap);
    }

    private int initDeflateWithBits(int level, int bits, boolean nowrap) {
        this.deflater = new Deflater();
        return this.deflater.init(this, level, nowrap ? -bits : bits);
    }

    public final int deflate(int mode) {
        return this.deflater == null ? -2 : this.deflater.deflate(this, mode);
    }

    public final int endDeflate() {
        if (this.deflater == null) {
            return -2;
        } else {
            int result = this.deflater.end();
            this.deflater = null;
            return result;
        }
    }

    // Hands the buffers and counters to JZlib's inflater or deflater, which does the work.
    final void copyTo(com.jcraft.jzlib.ZStream z) {
        z.next_in = inBuffer;
        z.next_in_index = inOffset;
        z.avail_in = inAvail;
        z.next_out = outBuffer;
        z.next_out_index = outOffset;
        z.avail_out = outAvail;
    }

    // Takes them back after JZlib's call.
    final void copyFrom(com.jcraft.jzlib.ZStream z) {
        inOffset = z.next_in_index;
        inAvail = z.avail_in;
        totalIn = z.total_in;
        outOffset = z.next_out_index;
        outAvail = z.avail_out;
        totalOut = z.total_out;
        message = z.msg;
    }

    // Copies as much of the deflater's pending output as fits into the output buffer.
    final void flushPending() {
        int written = this.deflater.pendingLength;

        // Copies at most outAvail bytes: with 100 pending and 40 free, 40 are copied and 60 stay
        // pending.
        if (written > this.outAvail) {
            written = this.outAvail;
        }

        if (written != 0) {
            System.arraycopy(this.deflater.pendingBuf, this.deflater.pendingOffset, this.outBuffer, this.outOffset, written);
            this.outOffset += written;
            this.deflater.pendingOffset += written;
            this.totalOut += written;
            this.outAvail -= written;
            this.deflater.pendingLength -= written;

            // Once drained, the next pending data starts at the front of the buffer.
            if (this.deflater.pendingLength == 0) {
                this.deflater.pendingOffset = 0;
            }
        }
    }

    final int readBytes(byte[] buf, int offset, int len) {
        int length = this.inAvail;

        if (length > len) {
            length = len;
        }

        // Returns 0 when no input is left or len is 0.
        if (length == 0) {
            return 0;
        } else {
            this.inAvail -= length;

            // The running checksum covers the bytes before they are consumed, and only when the
            // deflater's wrap is non-zero.
            if (this.deflater.wrap != 0) {
                this.checksum = Adler32Checksum.update(this.checksum, this.inBuffer, this.inOffset, length);
            }

            System.arraycopy(this.inBuffer, this.inOffset, buf, offset, length);
            this.inOffset += length;
            this.totalIn += length;

            return length;
        }
    }

    public final void release() {
        this.inBuffer = null;
        this.outBuffer = null;
        this.message = null;
        this.adler = null;
    }
}
