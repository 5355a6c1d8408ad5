/** Computes SHA-1 digests of strings. */
public final class Sha1 {

    /** implementation of the 32 bit rotate-left operation of an int. */
    private static int rotateLeft(int value, int amount) {
        return (value << amount) | (value >>> (32 - amount)); // fill with zeros!
    }

    /** calculate the Secure Hash Algorithm 1 (SHA1) given the input string.
     *  @return a string representing the 160 bit value in hex
     */
    public static String sha1Hex( String s ) {
        byte[] phrase = AppUtils.toUtf8Bytes(s);
        // create index array
        int[] index = new int[((((phrase.length + 8) >> 6) + 1) << 4)];
        int i = 0;
        for ( i = 0;i < phrase.length;i++ ) {
            // Packs bytes big-endian, four to an int.
            index[i >> 2] |= (phrase[i] & 0xff) << ((24 - (i % 4) * 8));
        }
        index[i >> 2] |= (128) << (24 - (i % 4) * 8); // append a '1' bit
        // Only the low 32 bits of the bit count are stored; the word before it stays 0.
        index[index.length - 1] = phrase.length * 8; // length of block * 8

        // algorithm
        int[] w = new int[80];
        int a = 0x67452301;
        int b = 0xefcdab89;
        int c = 0x98badcfe;
        int d = 0x10325476;
        int e = 0xc3d2e1f0;

        // One pass per 16-word block, with a, b, c, d, e carried from block to block.
        for ( int i0 = 0;i0 < index.length;i0 += 16 ) {
            int oldA = a;
            int oldB = b;
            int oldC = c;
            int oldD = d;
            int oldE = e;

            for ( int j = 0;j < 80;j++ ) {
                if ( j < 16 ) {
                    w[j] = index[i0 + j];
                } else {
                    w[j] = rotateLeft((w[j - 3] ^ w[j - 8] ^ w[j - 14] ^ w[j - 16]), 1);
                }

                int t = rotateLeft(a, 5) + e + w[j];
                if ( j < 20 ) {
                    t +=  + (b & c | ~b & d) + 0x5a827999;
                } else if ( j < 40 ) {
                    t +=  + (b ^ c ^ d) + 0x6ed9eba1;
                } else if ( j < 60 ) {
                    t +=  + (b & c | b & d | c & d) + 0x8f1bbcdc;
                } else {
                    t +=  + (b ^ c ^ d) + 0xca62c1d6;
                }
                e = d;
                d = c;
                c = rotateLeft(b, 30);
                b = a;
                a = t;
            }

            a += oldA;
            b += oldB;
            c += oldC;
            d += oldD;
            e += oldE;
        }

        // turn into hex string
        return AppUtils.toHex8( a ) + AppUtils.toHex8( b ) + AppUtils.toHex8( c )
            + AppUtils.toHex8( d ) + AppUtils.toHex8(e ) ;
    }
}
