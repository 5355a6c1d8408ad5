/**
 * Computes the SASL DIGEST-MD5 response value from the user, realm, password and server challenge
 * fields. hashString and hashChars return a 128-bit MD5 digest as four 32-bit words. toHexString
 * turns a digest into 32 lowercase hex characters. concatBytes places the raw digest bytes in
 * front of more text to build A1. digestResponse hashes A1 and A2, then hashes the joined hex
 * strings and counters.
 */
final class SaslDigestMd5
{
    // Compute 128 bit hash

    private static long[] hashString(String str) {
        char[] data = str.toCharArray();
        return hashChars(data);
    }

    private static long[] hashChars(char[] data)
    {
        Md5 m = new Md5();
        try {
            m.init();
            // Each char goes to the digest as it is. The digest bytes placed into A1 by
            // concatBytes are chars 0 to 255.
            m.update(data, data.length);
            m.finish();

        } catch (Throwable e) {
            // On failure the error is logged and whatever digest the object holds is still
            // returned, so the caller always gets a value.
            AppUtils.logError(e, "Sasl::H(char[])");
        }
        return m.getDigest();
    }

    private static long[] hashJoined(String first, String second) {
        return hashString(first + ":" + second);
    }

    private static String toHexString(long[] bytes) {
        long n;
        StringBuffer res = new StringBuffer();
        // Reads four words, lowest byte first within each word. A word of 0x0A0B0C0D gives
        // "0d0c0b0a", and the whole digest gives 32 characters.
        for(int j=0; j<16/4; j++)
            for(int k=0; k<32; k+=8) {
                n = bytes[j] >>> k & 0xFF;
                // Pads to two digits so every byte takes exactly two characters.
                if(n < 16)
                    res.append("0" + Long.toString(n, 16));
                else
                    res.append(Long.toString(n, 16));
            }
        return res.toString();
    }

    private static char[] concatBytes(long[] bytes, char[] str)
    {
        // The loop below fills only four words. With a four-word digest the first 16 chars are the
        // raw digest bytes and the string follows them.
        char[] res = new char[bytes.length * 4 + str.length];
        for(int j=0;j<4;j++)
            for(int k=0;k<32;k+=8)
                res[j*4 + k/8] = (char)(bytes[j] >>> k & 0xFF);
        for(int i=0; i<str.length; i++)
            res[bytes.length*4 + i] = str[i];
        return res;
    }

    public static String digestResponse
        ( String user
        , String realm
        , String passwd
        , String nonce
        , String cnonce
        , String qop
        , String digestUri
        , String nc
        )
    {

        char[] a1,a2;

        // raw H(user:realm:passwd) followed by ":nonce:cnonce"
        a1 = concatBytes(
                hashString(
                    user + ":" + realm + ":" + passwd
                    ),
                (":" + nonce + ":" + cnonce).toCharArray()
                );

        // A2 depends on qop. For auth-int and auth-conf it ends in 32 zeros. An unknown qop gives
        // an empty A2.
        if(qop.equals("auth"))
            a2 = ("AUTHENTICATE:" + digestUri).toCharArray();
        else if(qop.equals("auth-int") || qop.equals("auth-conf"))
            a2 = ("AUTHENTICATE:" + digestUri + ":00000000000000000000000000000000").toCharArray();
        else
            a2 = new char[0];

        // hashJoined only joins its two arguments with ":". This gives H(hex(H(A1)) ":"
        // nonce:nc:cnonce:qop ":" hex(H(A2))).
        return toHexString(
                hashJoined(
                    toHexString(hashChars(a1)),
                    nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + toHexString(hashChars(a2))
                    )
                );
    }

}
