/**
 * The deflater behind ZStream. The work is handed on to JZlib's deflater: each call copies the
 * ZStream's buffers and counters in and takes them back out.
 */
final class Deflater {
    // Read by ZStream.flushPending and ZStream.readBytes. JZlib keeps its own pending output and
    // input, so these stay empty.
    byte[] pendingBuf;
    int pendingOffset;
    int pendingLength;
    int wrap;

    private com.jcraft.jzlib.Deflater deflater;

    /**
     * wbits is the window size in bits; a negative value writes a raw stream without header or
     * checksum.
     */
    final int init(ZStream z, int level, int wbits) {
        deflater = new com.jcraft.jzlib.Deflater();
        return deflater.init(level, wbits);
    }

    final int deflate(ZStream z, int flush) {
        z.copyTo(deflater);

        int result = deflater.deflate(flush);

        z.copyFrom(deflater);
        return result;
    }

    final int end() {
        return deflater.end();
    }
}
