/*
 * Opens a plain or TLS socket to an XMPP server and sends the stream header. It then reads the
 * server's stream element and its features, keeping the stream id, the offered mechanism names and
 * whether zlib compression is offered. After open returns 0, elements are exchanged through
 * readElement, which polls the parser, and writeText, which sends UTF-8 and flushes.
 * enableCompression swaps both streams for zlib wrappers in place and seeds their counters with
 * the byte counts so far. After closeStreams, both readElement and writeText throw EOFException.
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

final class XmppSocketConnection {

    private SocketConnection connection;
    private OutputStream outputStream;
    private InputStream inputStream;
    private Utf8Reader reader;
    private TextChunkReader parser;
    private Vector mechanisms = new Vector();
    private String streamId = "";
    private int bytesWritten;
    private boolean compressionOffered;
    
    public final int open(String toDomain, String hostname, String portNum, boolean ssl) {
        // The return codes are 0 for success, -3 for a SecurityException, -4 for an IOException,
        // and -1 for an unexpected first or second element or any other error.
        int rc = -1;
        try {
            String logStr = "FastXmppSocketConnection::open " + (ssl ? "ssl://" : "socket://") + hostname + ":" + portNum;
            // With Talk.useSecureHttp set, ";deviceside=true" is appended to the same URL.
            if (Talk.useSecureHttp)
                connection = (SocketConnection)Connector.open((ssl ? "ssl://" : "socket://") + hostname + ":" + portNum + ";deviceside=true");
            else
                connection = (SocketConnection)Connector.open((ssl ? "ssl://" : "socket://") + hostname + ":" + portNum);
            
            //// Try enabling keep-alive
            try {
                // A failure to enable keep-alive is only logged, and the connection goes on
                // without it.
                connection.setSocketOption(SocketConnection.KEEPALIVE, 1);
            }
            catch (Throwable t) {
                AppUtils.logError(t, "FastXmppSocketConnection::open::setSocketOption");
            }
            //// End keep-alive
            
            outputStream = connection.openOutputStream();
            inputStream = connection.openInputStream();

            // The parser reads through this reader; enableCompression later swaps the reader's
            // source stream, so the parser keeps its state across the switch. A TLS stream reports
            // nothing available before it is read, so that reader reads without waiting for it.
            reader = new Utf8Reader(inputStream, 1024, 1024, ssl);
            parser = new TextChunkReader(reader);

            String initOpenXml = "";
            
            // The stream element is left open for the whole session; sendClose writes the closing
            // tag.
            initOpenXml += "<stream:stream to='" + toDomain
                + "' version='1.0' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'>";
                
            writeText(initOpenXml);
            
            XmlParser tok = readElement();
            // The server's first element must be stream:stream, and its id attribute is kept for
            // getStreamId.
            if (!tok.readName().equals("stream:stream")) return -1;
                
            this.streamId = tok.getAttribute("id");
            
            // Read stream features
            tok = readElement();
            // The second element must be stream:features, or open returns -1.
            if (!tok.readName().equals("stream:features")) return -1;
            
            // Read authentication mechanisms
            XmlParser features = tok;
            XmlParser mechanismsNode = features.getChild("mechanisms");
            XmlParser mechBlock = null;
            // Each child's text is stored as a mechanism name, and hasMechanism later tests these
            // by equals.
            while (((mechBlock = mechanismsNode.nextChild()) != null)) {
                mechanisms.addElement(mechBlock.readText());
            }
            
            // Read supported compression mechanisms
            XmlParser zlibTag = features.getChild("compression");
            // compressionOffered becomes true only when the compression child has this namespace
            // and lists "zlib".
            if (zlibTag.getAttribute("xmlns").equals("http://jabber.org/features/compress")) {
                XmlParser compressionMethod = null;
                while (((compressionMethod = zlibTag.nextChild()) != null)) {
                    if (compressionMethod.readText().equals("zlib")) {
                        this.compressionOffered = true;
                        break;
                    }
                }
            }
            
            rc = 0;
        }
        catch (SecurityException e1) { AppUtils.logError(e1, "FastXmppSocketConnection::open::1"); rc = -3; }
        catch (IOException e1) { AppUtils.logError(e1, "FastXmppSocketConnection::open::2"); rc = -4; }
        catch (Throwable t) { AppUtils.logError(t, "FastXmppSocketConnection::open::3"); rc = -1; }
        return rc;
    }
    
    public final void sendClose() {
        try {
            // The unavailable presence and the closing stream tag go out in one write. Failures
            // are ignored, so this can be called on a dead connection.
            writeText("<presence type='unavailable'/></stream:stream>");
        }
        catch (Throwable t) { 
        }
    }
    
    /**
     * Nulls parser and reader first, so later readElement and writeText calls throw EOFException
     * instead of using closed streams; then closes the streams and the socket connection.
     */
    public final void closeStreams() {
        parser = null;
        reader = null;
        
        try {
            if (inputStream != null) inputStream.close();
        }
        catch (Throwable t) { }
        inputStream = null;
        
        try {
            if (outputStream != null) outputStream.close();
        }
        catch (Throwable t) { }
        outputStream = null;
        
        try {
            if (connection != null) connection.close();
        }
        catch (Throwable t) { }
        connection = null;
    }
    
    public final boolean hasMechanism(String mechanism) {
        return mechanisms.contains(mechanism);
    }
    
    public final String getStreamId() {
        return streamId;
    }
    
    public final XmlParser readElement() throws IOException {
        if (parser == null) {
            IOException ex = new EOFException();
            AppUtils.logError(ex, "FastXmppSocketConnection::read::1");
            throw ex;
        }
        
        XmlParser token = null;
        // nextToken returns null until a whole element has arrived. The loop sleeps 50 ms between
        // tries and blocks until an element arrives or the parser reports end of stream.
        while (((token = parser.nextToken()) == null)) {
            if (parser.isEof()) {
                IOException ex = new EOFException();
                AppUtils.logError(ex, "FastXmppSocketConnection::read::2");
                throw ex;
            }

            try {
                Thread.sleep(50);
            }
            catch (Throwable t) { }
        }
        
        String logStr = "READ: " + token.toString();
        
        return token;
    }
    
    public final void writeText(String text) throws IOException {
        String log = "WRITE: " + text;
        if (outputStream == null) {
            IOException ex = new EOFException();
            AppUtils.logError(ex, "FastXmppSocketConnection::write");
            throw ex;
        }
        // The counter adds the UTF-8 length, so "é" counts 2. These bytes are counted before any
        // compression.
        byte[] bytes = AppUtils.toUtf8Bytes(text);
        outputStream.write(bytes);
        // Flushing after every write sends each element at once instead of leaving it buffered.
        outputStream.flush();
        
        this.bytesWritten += bytes.length;        
    }
    
    public final int getReadCount() {
        int bytesRead = 0;
        
        // After compression the InflaterInput's own counter is used. enableCompression seeded it
        // with the raw count, so the total keeps counting.
        if (inputStream instanceof InflaterInput) {
            InflaterInput zInputStream = (InflaterInput)inputStream;
            bytesRead = (int)zInputStream.getBytesRead();
        }
        else {
            bytesRead = getUncompressedReadCount();
        }
        return bytesRead;
    }
    
    public final int getUncompressedReadCount() {
        // Returns 0 once closeStreams has cleared the reader.
        return (reader != null ? reader.getBytesRead() : 0);
    }

    public final int getWriteCount() {
        int rc = 0;
        
        // Mirrors getReadCount: the DeflaterOutput counter when compression is on, otherwise the
        // raw count from writeText.
        if (outputStream instanceof DeflaterOutput) {
            DeflaterOutput zOutputStream = (DeflaterOutput)outputStream;
            rc = (int)zOutputStream.getBytesWritten();
        }
        else {
            rc = getUncompressedWriteCount();
        }
        return rc;
    }
    
    public final int getUncompressedWriteCount() {
        return this.bytesWritten;
    }
    
    /**
     * Each counter is reset only if its object exists, so this is harmless before open or after
     * close.
     */
    public final void resetCounters() {
        if (reader != null) reader.setBytesRead(0);
        bytesWritten = 0;
        if (inputStream instanceof InflaterInput) {
            ((InflaterInput)inputStream).setBytesRead(0L);
        }
        if (outputStream instanceof DeflaterOutput) {
            ((DeflaterOutput)outputStream).setBytesWritten(0L);
        }
    }
    
    public final int enableCompression() {
        int rc = -1;
        
        try {
            // Both counts are taken before the swap so they can seed the new wrappers. For
            // example, 900 bytes read so far means the InflaterInput starts at 900.
            int rawReadCount = getUncompressedReadCount();
            int rawWriteCount = getUncompressedWriteCount();
            
            // Wrap the streams in zlib and carry the byte counters over
            inputStream = new InflaterInput(inputStream);
            outputStream = new DeflaterOutput(outputStream, -1); ((DeflaterOutput)outputStream).setFlushMode(2);
            // The parser keeps reading through the same reader, which now pulls inflated bytes.
            reader.setInputStream(inputStream);
            
            ((InflaterInput)inputStream).setBytesRead(rawReadCount);
            ((DeflaterOutput)outputStream).setBytesWritten(rawWriteCount);
            
            rc = 0;
        }
        catch (Throwable t) {
            AppUtils.logError(t, "FastXmppSocketConnection::setCompression");
            rc = -1;
        }
        
        return rc;
    }
    
    public final boolean offersCompression() {
        return compressionOffered;
    }
}
