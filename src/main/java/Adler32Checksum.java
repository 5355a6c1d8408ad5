/**
 * Computes the Adler-32 checksum, carrying on from a previous value: the low 16 bits hold s1, the
 * running byte sum, and the high 16 bits hold s2, the sum of every s1. Input is taken in blocks of
 * at most 5552 bytes. Each block is summed in an unrolled loop of 16 bytes and then a tail loop,
 * and both sums are reduced modulo 65521 after each block. A null array returns 1, the Adler-32
 * starting value. Example: from 1, byte 97 gives s1 98 and s2 98, so the result is (98 << 16) |
 * 98.
 */
final class Adler32Checksum {
    static long update(long checksum, byte[] b, int off, int len) {
        if (b == null)  return    1L;
        
        long s1 = checksum & 0xffffL;
        long s2 = (checksum >> 16) & 0xffffL;
        while (len > 0) {
            // largest block that can be summed before the sums must be reduced
            int k = len < 5552 ? len : 5552;
            len -= k;
            while (k >= 16) {
                s1 += b[off++] & 0x00FF;
                s2 += s1;
                s1 += b[off++] & 0x00FF;
                s2 += s1;
                s1 += b[off++] & 0x00FF;
                s2 += s1;
                s1 += b[off++] & 0x00FF;
                s2 += s1;
                s1 += b[off++] & 0x00FF;
                s2 += s1;
                s1 += b[off++] & 0x00FF;
                s2 += s1;
                s1 += b[off++] & 0x00FF;
                s2 += s1;
                s1 += b[off++] & 0x00FF;
                s2 += s1;
                s1 += b[off++] & 0x00FF;
                s2 += s1;
                s1 += b[off++] & 0x00FF;
                s2 += s1;
                s1 += b[off++] & 0x00FF;
                s2 += s1;
                s1 += b[off++] & 0x00FF;
                s2 += s1;
                s1 += b[off++] & 0x00FF;
                s2 += s1;
                s1 += b[off++] & 0x00FF;
                s2 += s1;
                s1 += b[off++] & 0x00FF;
                s2 += s1;
                s1 += b[off++] & 0x00FF;
                s2 += s1;
                k -= 16;
            }
            if (k != 0) {
                do {
                    s1 += b[off++] & 0x00FF;
                    s2 += s1;
                } while (--k != 0);
            }
            s1 %= 65521L;
            s2 %= 65521L;
        }
        return (s2 << 16) | s1;
    }
    
}
