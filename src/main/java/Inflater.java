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
        inflater.next_in = z.inBuffer;
        inflater.next_in_index = z.inOffset;
        inflater.avail_in = z.inAvail;
        inflater.next_out = z.outBuffer;
        inflater.next_out_index = z.outOffset;
        inflater.avail_out = z.outAvail;

        int result = inflater.inflate(flush);

        z.inOffset = inflater.next_in_index;
        z.inAvail = inflater.avail_in;
        z.totalIn = inflater.total_in;
        z.outOffset = inflater.next_out_index;
        z.outAvail = inflater.avail_out;
        z.totalOut = inflater.total_out;
        z.label = inflater.msg;
        return result;
    }

    final int end(ZStream z) {
        return inflater.end();
    }
}
