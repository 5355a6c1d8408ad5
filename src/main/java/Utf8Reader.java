/*
 * Decodes UTF-8 bytes from an InputStream into chars, reading no more than available() reports and
 * keeping unread bytes and any half-decoded sequence between calls. Each read first emits a held
 * low surrogate and then decodes buffered bytes. If nothing was produced, it pulls up to chunkSize
 * more bytes and tries again. With nothing available it returns 0, unless allowZeroRead forces a
 * one-byte read. setInputStream resets the decoding state so one reader can serve several streams,
 * and bytesRead counts raw bytes.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

final class Utf8Reader extends Reader {
  private InputStream input;
  private byte[] buffer;
  private int bufferLength;
  private int bufferPos;
  private int bytesRead;
  private boolean allowZeroRead;
  private int chunkSize = 1024;
  private int pendingBytes = -1;
  private int pendingChar = 0;
  // The low half of a surrogate pair that did not fit into the last read, or 0.
  private char pendingLow = 0;

  public Utf8Reader(InputStream input) {
    this(input, 1024, 1024, false);
  }

  public Utf8Reader(InputStream input, int bufferLength) {
    // chunkSize is never below 1024, whatever the initial buffer size.
    this(input, bufferLength, bufferLength < 1024 ? 1024 : bufferLength, false);
  }

  public Utf8Reader(InputStream input, int initialBufferLength, int chunkSize, boolean allowZeroRead) {
    this.input = input;
    buffer = new byte[initialBufferLength];
    this.chunkSize = chunkSize;
    this.allowZeroRead = allowZeroRead;
  }

  /**
   * No stream is set here, so read returns -1 until setInputStream is called.
   */
  public Utf8Reader(int initialBufferLength, int chunkSize, boolean allowZeroRead) {
    buffer = new byte[initialBufferLength];
    this.chunkSize = chunkSize;
    this.allowZeroRead = allowZeroRead;
  }

  public final void setInputStream(InputStream input) {
    this.input = input;
    bufferLength = 0;
    bufferPos = 0;
    pendingBytes = -1;
    pendingChar = 0;
    pendingLow = 0;
  }

  public final int getBytesRead() {
    return bytesRead;
  }

  public final void setBytesRead(int count) {
    bytesRead = count;
  }

  public final void close() {
    try {
      if (input != null) {
        input.close();
      }
    } catch (Throwable ignore) {
    }
    // Any failure on close is swallowed, and later reads return -1.
    input = null;
  }

  public final int read(char[] buf, int offset, int count) throws IOException {
    if (input == null) {
      return -1;
    }

    while (true) {
      int end = bufferPos + bufferLength;
      int i = offset;
      if (pendingLow != 0 && count > 0) {
        buf[i++] = pendingLow;
        pendingLow = 0;
      }

      while (bufferPos < end && i < offset + count) {
        int c = buffer[bufferPos];

        // Each continuation byte adds 6 bits. The byte is sign-extended, but the masks look only
        // at the low 8 bits, so a byte such as 0xE2 still matches the three-byte pattern.
        if ((c & 0xc0) == 0x80) {
          pendingChar = (pendingChar << 6) | (c & 0x3f);
          pendingBytes--;
          if (pendingBytes == 0) {
            // A code point above 0xFFFF, such as an emoji, becomes a surrogate pair.
            if (pendingChar > 0xffff) {
              // 0xd7c0 + (cp >> 10) equals 0xd800 + ((cp - 0x10000) >> 10). For example, U+1F600
              // gives 0xD83D here and 0xDE00 as the low half.
              buf[i++] = (char) (0xd7c0 + (pendingChar >> 10));
              pendingChar = 0xdc00 | (pendingChar & 0x3ff);
            }
            if (i < offset + count) {
              buf[i++] = (char) pendingChar;
            } else {
              // The caller's array is full, so the low half waits in pendingLow for the next read.
              pendingLow = (char) pendingChar;
            }
          }
        } else if ((c & 0x80) == 0) {
          buf[i++] = (char) c;
        } else if ((c & 0xe0) == 0xc0) {
          pendingChar = c & 0x1f;
          pendingBytes = 1;
        } else if ((c & 0xf0) == 0xe0) {
          pendingChar = c & 0x0f;
          pendingBytes = 2;
        } else if ((c & 0xf8) == 0xf0) {
          pendingChar = c & 0x07;
          pendingBytes = 3;
        } else if ((c & 0xfc) == 0xf8) {
          pendingChar = c & 0x03;
          pendingBytes = 4;
        } else {
          pendingChar = c & 0x01;
          pendingBytes = 5;
        }
        bufferPos++;
      }

      // Bytes consumed without completing a character must not be counted again
      bufferLength = end - bufferPos;
      // A pass that only consumed part of a sequence produces nothing, so the loop fetches more
      // bytes.
      if (i > offset) {
        return i - offset;
      }

      int bytesToRead;
      if ((bytesToRead = input.available()) == -1) {
        return -1;
      }

      if (bytesToRead == 0) {
        if (allowZeroRead) {
          bytesToRead = 1;
        } else {
          return 0;
        }
      }

      if (bytesToRead > chunkSize) {
        bytesToRead = chunkSize;
      }

      // The buffer grows only when its total free space is short. For example, with 1024 bytes,
      // bufferPos 1000, 20 unread and 100 wanted, no growth is needed, but only 4 bytes are free
      // at the tail, so the unread bytes are shifted to the front.
      if (buffer.length - bufferLength < bytesToRead) {
        byte[] newBuffer = new byte[bufferLength + bytesToRead];
        System.arraycopy(buffer, bufferPos, newBuffer, 0, bufferLength);
        buffer = newBuffer;
        bufferPos = 0;
      }

      if (buffer.length - bufferPos - bufferLength < bytesToRead) {
        System.arraycopy(buffer, bufferPos, buffer, 0, bufferLength);
        bufferPos = 0;
      }

      if ((bytesToRead = input.read(buffer, bufferPos, bytesToRead)) == -1) {
        return -1;
      }

      bufferLength += bytesToRead;
      bytesRead += bytesToRead;
    }
  }
}
