/**
 * The inflater behind ZStream. The work is handed on to JZlib's inflater: each call copies the
 * ZStream's buffers and counters in and takes them back out.
 */
final class Inflater {
    private com.jcraft.jzlib.Inflater inflater;

    /**
     * wbits is the window size in bits; a negative value asks for a raw stream without header or
     * checksum.
     */
    final int init(ZStream z, int wbits) {
        inflater = new com.jcraft.jzlib.Inflater();
        return inflater.init(wbits);
    }

    final int inflate(ZStream z, int flush) {
        z.copyTo(inflater);

        int result = inflater.inflate(flush);

        z.copyFrom(inflater);
        return result;
    }

    final int end(ZStream z) {
        return inflater.end();
    }
}
