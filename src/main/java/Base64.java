/**
 * Encodes strings and byte arrays to standard Base64 with '=' padding and decodes them back, using
 * a 64-entry alphabet and a 128-entry reverse table both built once in the static initializer.
 * encode reaches encodeBytes through encodeToChars, while decode and decodeToString go through
 * decodeChars. Both directions work in groups: three input bytes become four characters, and four
 * characters become up to three bytes. String conversion uses the platform default charset of
 * getBytes and new String(byte[]).
 */
public final class Base64
{
	  private static char[] alphabet = new char[64];
	  private static byte[] decodeTable;
	
	  static
	  {
		  int i = 0;
		  for (char c = 'A'; c <= 'Z'; c++)
			  alphabet[i++] = c;
		  for (char c = 'a'; c <= 'z'; c++)
			  alphabet[i++] = c;
		  for (char c = '0'; c <= '9'; c++)
			  alphabet[i++] = c;
		  alphabet[i++] = '+';  alphabet[i++] = '/';
	
		  // The reverse table covers ASCII 0..127 only; entries for characters outside the
		  // alphabet stay -1 so decodeChars can reject them.
		  decodeTable = new byte[128];
		  for (i = 0; i < decodeTable.length; i++)
			  decodeTable[i] = -1;
		  for (i = 0; i < 64; i++)
			  decodeTable[alphabet[i]] = (byte)i;
	  }
	
	  public static String encode(String s)
	  {
		  return new String(encodeToChars(s.getBytes()));
	  }
	
	  private static char[] encodeToChars(byte[] data)
	  {
		  return encodeBytes(data, data.length);
	  }
	
	  public static char[] encodeBytes(byte[] binaryData, int bLength)
	  {
	        // Worked example: bLength 4 gives oDataLen (16+2)/3 = 6 and oLen ((4+2)/3)*4 = 8, so
	        // the output is six data characters followed by "==".
	        int oDataLen = (bLength*4+2)/3;       // output length without padding
	        int oLen = ((bLength+2)/3)*4;         // output length including padding
	        char[] out = new char[oLen];
	        int ip = 0;
	        int op = 0;
	        while (ip < bLength) 
	        {
	            int i0 = binaryData[ip++] & 0xff;
	            // Bytes missing from the last group count as zero so the bit arithmetic below
	            // works unchanged.
	            int i1 = ip < bLength ? binaryData[ip++] & 0xff : 0;
	            int i2 = ip < bLength ? binaryData[ip++] & 0xff : 0;
	            int o0 = i0 >>> 2;
	            int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
	            int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
	            int o3 = i2 & 0x3F;
	            out[op++] = alphabet[o0];
	            out[op++] = alphabet[o1];
	            // Positions at or past oDataLen become '='; one leftover byte pads both o2 and o3,
	            // two leftover bytes pad only o3.
	            out[op] = op < oDataLen ? alphabet[o2] : '=';
	            op++;
	            out[op] = op < oDataLen ?  alphabet[o3] : '=';
	            op++;
	        }
	        return out;
	  }
	
	  public static String decodeToString(String s)
	  {
		  return new String(decode(s));
	  }
	
	  public static byte[] decode(String s)
	  {
		  return decodeChars(s.toCharArray());
	  }
	
	  private static byte[] decodeChars(char[] data)
	  {
		  int len = data.length;
		  // Input must be padded to a multiple of four characters; unpadded input is rejected
		  // here.
		  if (len % 4 != 0)
			  throw new IllegalArgumentException(
					  "Length of Base64 encoded input string is not a multiple of 4.");
		  // Trailing '=' are dropped before sizing, e.g. 8 characters ending in "==" leave len 6,
		  // so len34 is 6*3/4 = 4 bytes.
		  while (len > 0 && data[len-1] == '=')
			  len--;
		  int len34 = len * 3 / 4;
		  byte[] out = new byte[len34];
		  int ip = 0;
		  int op = 0;
		  while (ip < len)
		  {
			  char i0 = data[ip++];
			  char i1 = data[ip++];
			  // A final group shortened by padding is filled with 'A', which maps to 0 and adds
			  // only zero bits.
			  char i2 = ip < len ? data[ip++] : 'A';
			  char i3 = ip < len ? data[ip++] : 'A';
			  // Characters above 127 would index past the 128-entry table, so they are rejected
			  // first.
			  if (i0 > 127 || i1 > 127 || i2 > 127 || i3 > 127)
				  throw new IllegalArgumentException(
				  "Illegal character in Base64 encoded data.");
			  byte b0 = decodeTable[i0];
			  byte b1 = decodeTable[i1];
			  byte b2 = decodeTable[i2];
			  byte b3 = decodeTable[i3];
			  if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0)
				  throw new IllegalArgumentException(
				  "Illegal character in Base64 encoded data.");
			  int o0 = ( b0 <<2) | (b1>>>4);
			  int o1 = ((b1 & 0xf)<<4) | (b2>>>2);
			  int o2 = ((b2 & 3)<<6) | b3;
			  out[op++] = (byte)o0;
			  // These guards stop the final partial group from writing past len34.
			  if (op<len34)
				  out[op++] = (byte)o1;
			  if (op<len34)
				  out[op++] = (byte)o2;
		  }
		  return out;
	  }
}
