/*
 * Performs one blocking HTTP exchange. It opens the URL with the given method, writes any
 * non-empty body, then reads the whole reply into memory and decodes it as UTF-8. Whatever
 * happens, the finally block closes the output stream, the input stream and the connection in that
 * order, and each close swallows its own error so a later close still runs.
 */
import java.io.ByteArrayOutputStream;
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
            // A null or empty body opens no output stream and sends no Content-Type header, so a
            // GET with body "" sends only the request line and headers.
            if (body != null && body.length() > 0) {
                byte[] data = AppUtils.toUtf8Bytes(body);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                output = connection.openOutputStream();
                output.write(data);
                output.close();
                // Nulled after its explicit close so the finally block does not close the same
                // stream a second time.
                output = null;
            }
            input = connection.openInputStream();
            // read to the end of the stream, whether or not the length is given
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] chunk = new byte[512];
            int count;
            while ((count = input.read(chunk, 0, chunk.length)) != -1) {
                reply.write(chunk, 0, count);
            }
            // Decoding the collected bytes at once keeps a multi-byte UTF-8 character whole even
            // when it was split across two 512-byte reads.
            return new String(reply.toByteArray(), "UTF-8");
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
