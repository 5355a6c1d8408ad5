/*
 * Static helpers for logging, date and time formatting and parsing, string handling, UTF-8 and URL
 * encoding, random strings, device detection, colour and input checks, image loading and simple
 * shape drawing. Logging always writes to standard output, and once setLogger has been given a
 * screen it also shows the message there; several helpers below report their own failures through
 * logError. All time helpers use Calendar.getInstance, so they work in the default time zone.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class AppUtils {

  /**
   * Null until setLogger is called; while null, errors go only to standard output.
   */
  private static ErrorLogScreen logger = null;

  public static void setLogger(ErrorLogScreen screen) {
    logger = screen;
  }

  /**
   * Prints a timestamped line and the stack trace, then shows the same message, without the
   * timestamp, on the logger screen if one is set.
   */
  public static void logError(Throwable throwable, String label) {
    System.out.println(currentTimeStamp() + ": ERR: " + label + " - " + throwable.toString());
    throwable.printStackTrace();
    if (logger != null) {
      logger.showError("ERR: " + label + " - " + throwable.toString()
      );
    }
  }

  /**
   * Like logError but with no label and no stack trace.
   */
  public static void logThrowable(Throwable throwable) {
    System.out.println(currentTimeStamp() + ": ERR: " + throwable.toString());
    if (logger != null) {
      logger.showError("ERR: " + throwable.toString()
      );
    }
  }

  /**
   * Returns null instead of throwing when the resource is missing or can't be decoded, so callers
   * must check for null.
   */
  public static Image loadImage(String s) {
    try {
      return Image.createImage(s);
    } catch (Throwable throwable) {
      return null;
    }
  }

  public static String currentDate() {
    return formatDate(System.currentTimeMillis());
  }

  /**
   * Builds yyyy-MM-dd with month and day padded to two digits; the year is not padded.
   */
  public static String formatDate(long l) {
    Calendar calendar = Calendar.getInstance();
    Date date = new Date(l);
    calendar.setTime(date);
    // MONTH counts from 0, hence the increment.
    int i = calendar.get(Calendar.YEAR);
    int j = calendar.get(Calendar.MONTH);
    j++;
    int k = calendar.get(Calendar.DAY_OF_MONTH);
    String s = "";
    s = s + i + "-";
    if (j < 10) {
      s = s + "0";
    }
    s = s + j + "-";
    if (k < 10) {
      s = s + "0";
    }
    s = s + k;
    return s;
  }

  /**
   * Reads fixed positions: year from 0 to 3, month 4 to 5, day 6 to 7, hour 9 to 10, minute 12 to
   * 13, second 15 to 16. The characters at 8, 11 and 14 are skipped and never checked.
   */
  public static long parseTimeStamp(String s) {
    try {
      Calendar calendar = Calendar.getInstance();
      String s1 = s.substring(0, 4);
      String s2 = s.substring(4, 6);
      String s3 = s.substring(6, 8);
      String s4 = s.substring(9, 11);
      String s5 = s.substring(12, 14);
      String s6 = s.substring(15, 17);
      int i = Integer.parseInt(s1);
      int j = Integer.parseInt(s2);
      int k = Integer.parseInt(s3);
      int l = Integer.parseInt(s4);
      int i1 = Integer.parseInt(s5);
      int j1 = Integer.parseInt(s6);
      // The month goes back to counting from 0.
      calendar.set(Calendar.YEAR, i);
      calendar.set(Calendar.MONTH, j - 1);
      calendar.set(Calendar.DAY_OF_MONTH, k);
      calendar.set(Calendar.HOUR_OF_DAY, l);
      calendar.set(Calendar.MINUTE, i1);
      calendar.set(Calendar.SECOND, j1);
      calendar.set(Calendar.MILLISECOND, 0);
      Date date = calendar.getTime();
      return date.getTime();
    } catch (Throwable throwable) {
      logError(throwable, "Utils.timeFromStamp");
    }
    return 0L;
  }

  public static String currentTime() {
    return formatTime(System.currentTimeMillis());
  }

  /**
   * 24-hour HH:mm.
   */
  public static String formatTime(long l) {
    Calendar calendar = Calendar.getInstance();
    Date date = new Date(l);
    calendar.setTime(date);
    // Each field is padded to two digits, so hour 9 and minute 5 give "09:05".
    int i = calendar.get(Calendar.HOUR_OF_DAY);
    int j = calendar.get(Calendar.MINUTE);
    String s = "";
    if (i < 10) {
      s += "0";
    }
    s = s + i + ":";
    if (j < 10) {
      s = s + "0";
    }
    s = s + j;
    return s;
  }

  public static String currentTimeStamp() {
    return formatTimeStamp(System.currentTimeMillis());
  }

  /**
   * Gives HH:mm:ss with every field padded, the prefix used on log lines.
   */
  private static String formatTimeStamp(long l) {
    Calendar calendar = Calendar.getInstance();
    Date date = new Date(l);
    calendar.setTime(date);
    int i = calendar.get(Calendar.HOUR_OF_DAY);
    int j = calendar.get(Calendar.MINUTE);
    int k = calendar.get(Calendar.SECOND);
    String s = "";
    if (i < 10) {
      s += "0";
    }
    s = s + i + ":";
    if (j < 10) {
      s = s + "0";
    }
    s = s + j + ":";
    if (k < 10) {
      s = s + "0";
    }
    s = s + k;
    return s;
  }

  /**
   * Each char is one UTF-16 unit needing at most 3 bytes, so 3 × length always fits and the result
   * is trimmed to the bytes used. Example: 'é' (0xE9) becomes 0xC3 0xA9. A surrogate pair, such as
   * an emoji, becomes the 4 bytes of its code point.
   */
  public static byte[] toUtf8Bytes(String s) {
    int i = s.length();
    byte bytes[] = new byte[i * 3];
    int j = 0;
    for (int k = 0; k < i; k++) {
      char c = s.charAt(k);
      if (c <= 127) {
        bytes[j++] = (byte) c;
      } else if (c <= 2047) {
        bytes[j++] = (byte) (0xc0 | c >> 6);
        bytes[j++] = (byte) (128 | c & 0x3f);
      } else if ((c & 0xfc00) == 0xd800 && k + 1 < i && (s.charAt(k + 1) & 0xfc00) == 0xdc00) {
        int cp = 0x10000 + ((c - 0xd800) << 10) + (s.charAt(++k) - 0xdc00);
        bytes[j++] = (byte) (0xf0 | cp >> 18);
        bytes[j++] = (byte) (128 | cp >> 12 & 0x3f);
        bytes[j++] = (byte) (128 | cp >> 6 & 0x3f);
        bytes[j++] = (byte) (128 | cp & 0x3f);
      } else {
        // Three-byte form for the rest of the 16-bit range. Example: '€' (0x20AC) becomes 0xE2
        // 0x82 0xAC.
        bytes[j++] = (byte) (224 | c >> 12);
        bytes[j++] = (byte) (128 | c >> 6 & 0x3f);
        bytes[j++] = (byte) (128 | c & 0x3f);
      }
    }

    byte result[] = new byte[j];
    System.arraycopy(bytes, 0, result, 0, j);
    return result;
  }

  /**
   * target must not be empty: indexOf of an empty string matches at i on every pass, so the loop would
   * never end. Matches don't overlap, because scanning resumes after each one.
   */
  public static String replaceAll(String s, String target, String replacement) {
    StringBuffer stringbuffer = new StringBuffer();
    int i = 0;
    int j;
    while ((j = s.indexOf(target, i)) != -1) {
      stringbuffer.append(s.substring(i, j));
      stringbuffer.append(replacement);
      i = j + target.length();
    }
    // Appends the text after the last match. When s ends with target nothing is left to append:
    // replacing "-" with "+" in "a-b-" gives "a+b+".
    if (i < s.length()) {
      stringbuffer.append(s.substring(i));
    }
    return stringbuffer.toString();
  }

  /**
   * Replaces the five characters reserved in XML with entity references; every other char, control
   * chars included, is copied unchanged.
   */
  public static String escapeXml(String s) {
    StringBuffer stringbuffer = new StringBuffer();
    for (int i = 0, j = s.length(); i < j; i++) {
      char ch = s.charAt(i);
      if (ch == '&') {
        stringbuffer.append("&amp;");
      } else if (ch == '\'') {
        stringbuffer.append("&apos;");
      } else if (ch == '>') {
        stringbuffer.append("&gt;");
      } else if (ch == '<') {
        stringbuffer.append("&lt;");
      } else if (ch == '"') {
        stringbuffer.append("&quot;");
      } else {
        stringbuffer.append(ch);
      }
    }

    return stringbuffer.toString();
  }

  /**
   * Text after the first occurrence of marker, or "" when marker is absent.
   */
  public static String substringAfter(String s, String marker) {
    int i = s.indexOf(marker);
    if (i != -1) {
      return s.substring(i + marker.length());
    } else {
      return "";
    }
  }

  /**
   * end is searched only after the start marker, so "[x]" with "[" and "]" gives "x". If either
   * marker is missing, the result is "".
   */
  public static String substringBetween(String s, String start, String end) {
    int i = s.indexOf(start);
    if (i != -1) {
      int j = s.indexOf(end, i + start.length());
      if (j != -1) {
        return s.substring(i + start.length(), j);
      }
    }
    return "";
  }

  /**
   * separator must not be empty, for the same reason as in replaceAll. A trailing separator adds
   * no empty element, but a leading or doubled one does: "a,,b," with "," gives "a", "", "b".
   */
  public static Vector splitString(String s, String separator) {
    Vector vector = new Vector();
    int i = 0;
    int j;
    while ((j = s.indexOf(separator, i)) != -1) {
      vector.addElement(s.substring(i, j));
      i = j + separator.length();
    }
    if (i < s.length()) {
      vector.addElement(s.substring(i));
    }
    return vector;
  }

  /**
   * Draws count digits from a BoundedRandom seeded with the clock and parses them as a long, so
   * leading zeros are lost ("007" gives 7). A count of 0 makes parseLong fail on the empty string;
   * the error is logged and 0 is returned.
   */
  public static long randomDigits(int count) {
    String s = "0123456789";
    StringBuffer stringbuffer = new StringBuffer();
    try {
      BoundedRandom boundedrandom = new BoundedRandom(System.currentTimeMillis());
      int j = s.length();
      for (int k = 0; k < count; k++) {
        int l = boundedrandom.nextBounded(j);
        char c = s.charAt(l);
        stringbuffer.append(c);
      }

      return Long.parseLong(stringbuffer.toString()
      );
    } catch (Throwable throwable) {
      logError(throwable, "Utils::randomHexString");
    }
    return 0L;
  }

  /**
   * Like randomDigits but keeps the characters as a string. If anything throws, the characters
   * built so far are returned.
   */
  public static String randomAlphanumeric(int length) {
    String s = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    StringBuffer stringbuffer = new StringBuffer();
    try {
      BoundedRandom boundedrandom = new BoundedRandom(System.currentTimeMillis());
      int j = s.length();
      for (int k = 0; k < length; k++) {
        int l = boundedrandom.nextBounded(j);
        char c = s.charAt(l);
        stringbuffer.append(c);
      }

    } catch (Throwable throwable) {
      logError(throwable, "Utils::randomHexString");
    }
    return stringbuffer.toString();
  }

  /**
   * Returns null both when the property is unset and when reading it throws.
   */
  public static String getSystemProperty(String s) {
    try {
      return System.getProperty(s);
    } catch (Throwable throwable) {
    }
    return null;
  }

  /**
   * Only ClassNotFoundException is caught; any other error from loading the class reaches the
   * caller.
   */
  public static boolean classExists(String s) {
    try {
      Class.forName(s);
      return true;
    } catch (ClassNotFoundException classnotfoundexception) {
    }
    return false;
  }

  /**
   * Returns an integer platform code, or -1 when nothing matches. The checks run in order and the
   * first match wins: prefixes and substrings of the lowercased platform string first, then probes
   * for vendor classes and battery properties. A null platform property becomes "", so only the
   * class and property probes can match then.
   */
  public static int detectPhonePlatform() {
    String s = getSystemProperty("microedition.platform");
    if (s != null) {
      s = s.toLowerCase();
    } else {
      s = "";
    }
    if (s.startsWith("vs")) {
      return 11;
    }
    if (s.startsWith("rim wireless")) {
      return 10;
    }
    if (s.indexOf("sagem") != -1) {
      return 12;
    }
    if (s.indexOf("nokia") != -1 || s.equals("siemens_sx1") || s.equals("sendo x") || s.equals("panasonic x700")) {
      return 0;
    }
    if (s.indexOf("palm") != -1) {
      return 7;
    }
    if (s.indexOf("intent jte") != -1) {
      return 14;
    }
    if (classExists("com.siemens.mp.lcdui.Image")) {
      return 2;
    }
    if (s.indexOf("sonyericsson") != -1 || s.equals("symbian os") || classExists("com.sonyericsson.IMEI") || classExists("com.sonyericsson.imei")) {
      return 3;
    }
    if (classExists("com.motorola.phonebook.PhoneBookRecord") || classExists("com.motorola.Dialer") || classExists("com.motorola.phone.Dialer") || classExists("com.motorola.graphics.j3d.Light") || classExists("com.motorola.lwt.ComponentScreen") || classExists("com.motorola.game.GameScreen") || classExists("com.motorola.funlight.FunLight") || classExists("com.motorola.multimedia.Lighting") || classExists("com.motorola.io.ConnectorEvent") || classExists("com.motorola.extensions.ScalableJPGImage") || getSystemProperty("batterylevel") != null || getSystemProperty("BatteryLevel") != null) {
      return 1;
    }
    if (classExists("com.samsung.util.AudioClip") || classExists("com.samsung.util.LCDLight") || classExists("com.samsung.util.SM") || classExists("com.samsung.util.SMS") || classExists("com.samsung.util.Vibration")) {
      return 4;
    }
    if (s.startsWith("sunmicrosystem")) {
      return 15;
    } else {
      return -1;
    }
  }

  /**
   * Adds j to each of the three low bytes of a 0xRRGGBB value and clamps each byte to 0–255; bits
   * above the low 24 are not kept. Example: 0x10FFF0 with j = 16 gives 0x20FFFF.
   */
  public static int adjustBrightness(int i, int j) {
    int k = i & 0xff;
    int l = (i & 0xff00) >> 8;
    int i1 = (i & 0xff0000) >> 16;
    k += j;
    l += j;
    i1 += j;
    if (k < 0) {
      k = 0;
    }
    if (k > 255) {
      k = 255;
    }
    if (l < 0) {
      l = 0;
    }
    if (l > 255) {
      l = 255;
    }
    if (i1 < 0) {
      i1 = 0;
    }
    if (i1 > 255) {
      i1 = 255;
    }
    return k | l << 8 | i1 << 16;
  }

  /**
   * Text before the first '@', or the whole string when there is none.
   */
  public static String getLocalPart(String s) {
    String s1 = s;
    int i = s.indexOf('@');
    if (i != -1) {
      s1 = s.substring(0, i);
    }
    return s1;
  }

  /**
   * Text after the first '@', or "" when there is none.
   */
  public static String getDomainPart(String s) {
    int i = s.indexOf('@');
    String s1 = "";
    if (i != -1) {
      s1 = s.substring(i + 1);
    }
    return s1;
  }

  /**
   * Splits at the first '@', and both parts must be non-empty. The local part allows letters,
   * digits and . - % _. The domain allows letters, digits, '.' and '-', so a second '@' makes the
   * check fail.
   */
  public static boolean isValidEmail(String s) {
    int i = s.indexOf('@');
    String s1 = "";
    String s2 = "";
    if (i != -1) {
      s1 = s.substring(0, i);
      s2 = s.substring(i + 1);
    }
    if (s1.length() == 0) {
      return false;
    }
    if (s2.length() == 0) {
      return false;
    }
    for (int j = 0; j < s1.length(); j++) {
      char c = s1.charAt(j);
      if ((c < '0' || c > '9') && (c < 'a' || c > 'z') && (c < 'A' || c > 'Z') && c != '.' && c != '-' && c != '%' && c != '_') {
        return false;
      }
    }

    for (int k = 0; k < s2.length(); k++) {
      char c1 = s2.charAt(k);
      if ((c1 < '0' || c1 > '9') && (c1 < 'a' || c1 > 'z') && (c1 < 'A' || c1 > 'Z') && c1 != '.' && c1 != '-') {
        return false;
      }
    }

    return true;
  }

  /**
   * Keeps only digits and '+' and compares the result with the input, so the result is true when
   * nothing was dropped, the empty string included.
   */
  public static boolean isNumericPhone(String s) {
    StringBuffer stringbuffer = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c >= '0' && c <= '9' || c == '+') {
        stringbuffer.append(c);
      }
    }

    return stringbuffer.toString().equals(s);
  }

  /**
   * Accepts only chars 0x20 to 0x7E; an empty string gives true.
   */
  public static boolean isPrintableAscii(String s) {
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c < ' ' || c >= '\u007F') {
        return false;
      }
    }

    return true;
  }

  public static String extractDigits(String s) {
    StringBuffer stringbuffer = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c >= '0' && c <= '9') {
        stringbuffer.append(c);
      }
    }

    return stringbuffer.toString();
  }

  /**
   * Lowercase hex, left-padded with zeros to eight characters: 255 becomes "000000ff". Negative
   * values already give eight digits.
   */
  public static String toHex8(int i) {
    String s = Integer.toHexString(i);
    if (s.length() < 8) {
      String s1 = "00000000";
      s = s1.substring(0, 8 - s.length()) + s;
    }
    return s;
  }

  /**
   * Percent sign plus two lowercase hex digits: 10 becomes "%0a".
   */
  private static String percentEscape(int i) {
    String s = "";
    if (i < 16) {
      s = "0";
    }
    return "%" + s + Integer.toHexString(i);
  }

  /**
   * Form-style encoding. Letters, digits and the listed marks are kept, a space becomes '+', and
   * any other char becomes the percent-escaped bytes of its UTF-8 form, so 'é' becomes "%c3%a9".
   */
  public static String urlEncode(String s) {
    StringBuffer stringbuffer = new StringBuffer();
    int i = s.length();
    for (int j = 0; j < i; j++) {
      char c = s.charAt(j);
      if ('A' <= c && c <= 'Z'
              || 'a' <= c && c <= 'z'
              || '0' <= c && c <= '9'
              || c == '-'
              || c == '_'
              || c == '.'
              || c == '!'
              || c == '~'
              || c == '*'
              || c == '\''
              || c == '('
              || c == ')') {
        stringbuffer.append(c);
      } else if (c == ' ') {
        stringbuffer.append('+');
      } else if (c <= 127) {
        stringbuffer.append(percentEscape(c));
      } else if (c <= 2047) {
        stringbuffer.append(percentEscape(192
                | c >> 6));
        stringbuffer.append(percentEscape(128
                | c & 0x3f));
      } else {
        stringbuffer.append(percentEscape(224
                | c >> 12));
        stringbuffer.append(percentEscape(128
                | c >> 6 & 0x3f));
        stringbuffer.append(percentEscape(128
                | c & 0x3f));
      }
    }

    return stringbuffer.toString();
  }

  /**
   * A path starting with "/" loads a bundled resource, an http or https URL is fetched in full,
   * and anything else throws IOException.
   */
  public static Image loadImageFromUrl(String s)
          throws IOException {
    if (s.startsWith("/")) {
      return Image.createImage(s);
    }
    if (s.startsWith("http:") || s.startsWith("https:")) {
      HttpConnection connection = null;
      DataInputStream input = null;
      try {
            connection = (HttpConnection) Connector.open(s);
            long l = connection.getLength();
            int i = (int) l;
            // The body is read into an array sized from the reported length, so a response with no
            // positive length leads to the IOException below. The finally block closes the stream
            // and the connection on every path, the early return included.
            if (i > 0) {
              input = connection.openDataInputStream();
              byte data[] = null;
              data = new byte[i];
              input.readFully(data);
              return Image.createImage(data, 0, data.length);
            }
            throw new IOException("Content length is missing");
      } finally {
        if (input != null) {
          input.close();
        }
        if (connection != null) {
          connection.close();
        }
      }
    } else {
      throw new IOException("Unsupported media");
    }
  }

  // How many more are needed to reach 75 percent of the total.
  public static int calculateShortfall(int i, int j) {
    int k = (j * 100) / i;
    if (k < 75 && (Talk.platformCode == 0 || Talk.platformCode == 10)) {
      // Integer division rounds down, so the estimate is checked and raised by one if still short.
      // For i = 7 and j = 1: 100 / 7 is 14, l = 61 * 7 / 100 = 4, and 5 * 100 / 7 = 71 is still
      // below 75, so l becomes 5.
      int l = (75 - (j * 100) / i) * i / 100;
      int i1 = ((j + l) * 100) / i;
      if (i1 < 75) {
        l++;
      }
      return l;
    } else {
      return 0;
    }
  }

  /**
   * The decimal digit comes from the remainder divided by 103 and ranges 0 to 9: 1536 gives 1 and
   * 512 / 103 = 4, so "1.4".
   */
  public static String formatKilobytes(int i) {
    String s = "";
    int j = i / 1024;
    s = s + j + ".";
    int k = i - j * 1024;
    s = s + k / 103;
    return s;
  }

  /**
   * Text after the first '/', or "" when there is none.
   */
  public static String getAfterSlash(String s) {
    String s1 = "";
    int i = s.indexOf('/');
    if (i != -1) {
      s1 = s.substring(i + 1);
    }
    return s1;
  }

  /**
   * Text before the first '/', or the whole string when there is none.
   */
  public static String getBeforeSlash(String s) {
    String s1 = s;
    int i = s.indexOf('/');
    if (i != -1) {
      s1 = s.substring(0, i);
    }
    return s1;
  }

  /**
   * Draws four edges shortened by round at each end and four diagonals joining them, giving cut
   * corners rather than arcs.
   */
  public static void drawRoundedRectOutline(Graphics g, int x, int y, int width, int height, int round) {
    g.drawLine(x, y + round, x, y + height - round);
    g.drawLine(x + round, y + height, x + width - round, y + height);
    g.drawLine(x + width, y + round, x + width, y + height - round);
    g.drawLine(x + round, y, x + width - round, y);
    g.drawLine(x, y + round, x + round, y);
    g.drawLine(x + width - round, y, x + width, y + round);
    g.drawLine(x + width, y + height - round, x + width - round, y + height);
    g.drawLine(x, y + height - round, x + round, y + height);
  }

  /**
   * Two overlapping rectangles form a cross that covers all but the four corner squares; each
   * triangle then fills the inner half of one corner to match the diagonal outline.
   */
  public static void fillRoundedRect(Graphics g, int x, int y, int width, int height, int round) {
    g.fillRect(x + round, y, width - round * 2, height);
    g.fillRect(x, y + round, width, height - round * 2);
    g.fillTriangle(x, y + round, x + round, y, x + round, y + round);
    g.fillTriangle(x + width - round, y, x + width, y + round, x + width - round, y + round);
    g.fillTriangle(x + width, y + height - round, x + width - round, y + height, x + width - round, y + height - round);
    g.fillTriangle(x, y + height - round, x + round, y + height, x + round, y + height - round);
  }

  public AppUtils() {
  }
}
