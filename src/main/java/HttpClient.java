import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One HTTP request over MIDP's HttpConnection. A non-empty body is sent form-encoded; the reply
 * body comes back as a UTF-8 string.
 */
final class HttpClient {

    public static String request(String url, String body, String method) throws IOException {
        HttpConnection connection = null;
        InputStream input = null;
        OutputStream output = null;
        try {
            connection = (HttpConnection) Connector.open(url);
            connection.setRequestMethod(method);
            if (body != null && body.length() > 0) {
                byte[] data = AppUtils.toUtf8Bytes(body);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                output = connection.openOutputStream();
                output.write(data);
                output.close();
                output = null;
            }
            input = connection.openInputStream();
            int length = (int) connection.getLength();
            byte[] reply;
            if (length >= 0) {
                // the length is known: read exactly that many bytes
                reply = new byte[length];
                int done = 0;
                while (done < length) {
                    int count = input.read(reply, done, length - done);
                    if (count == -1) {
                        break;
                    }
                    done += count;
                }
                if (done < length) {
                    byte[] shorter = new byte[done];
                    System.arraycopy(reply, 0, shorter, 0, done);
                    reply = shorter;
                }
            } else {
                // no length given: read to the end of the stream
                reply = new byte[0];
                byte[] chunk = new byte[512];
                int count;
                while ((count = input.read(chunk, 0, chunk.length)) != -1) {
                    byte[] longer = new byte[reply.length + count];
                    System.arraycopy(reply, 0, longer, 0, reply.length);
                    System.arraycopy(chunk, 0, longer, reply.length, count);
                    reply = longer;
                }
            }
            return new String(reply, "UTF-8");
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (Throwable t) {
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (Throwable t) {
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable t) {
                }
            }
        }
    }
}
