/*
 * Runs an XMPP session over BOSH: each request is a body element POSTed on a fresh HttpConnection
 * to a fixed relay URL, and the reply is read back as parsed XML. openStream must come first; it
 * starts the session with a random request id and stores the session id and the offered SASL
 * mechanisms. openSession then restarts the stream, sendBody carries stanzas, and terminate ends
 * the session. Two connection slots, 0 and 1, each keep their own reader and buffer, while the
 * request id counter is shared and rises by one per request.
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class XmppHttpConnection {
    /**
     * The slot index picks one of two parallel connections, and each slot's connection is replaced
     * on every write.
     */
    private HttpConnection[] connections = new HttpConnection[2];
    /**
     * BOSH request id; within a session it must rise by exactly one per request, which is why
     * every request builder increments it first.
     */
    private long rid = 0;
    private String sid;
    private TextChunkReader[] readers = new TextChunkReader[2];

    private Utf8Reader[] buffers = new Utf8Reader[2];
    private Vector mechanisms = new Vector();
    private int bytesSent = 0;
    static private String url;

    public XmppHttpConnection() {
        url = ((Talk.useSecureHttp) ? "http://httpb.bosh-relay.example/httpb;deviceside=true" : "http://bosh-relay.example:8080/http-bind");
    }

    /**
     * Returns 0 when the reply has a stream:features child, and -1 otherwise or on unexpected
     * errors. SecurityException gives -3 and IOException gives -4. Needs the sid from openStream.
     */
    public int openSession(String connectionServer) {
        try {
            rid++;

            // re-initialize the stream
            StringBuffer request = new StringBuffer();
            request.append("<body rid='").append(rid);
            request.append("' sid='").append(sid);
            request.append("' to='").append(connectionServer);
            request.append("' xmpp:restart='true' ");
            request.append("xml:lang='en' ");
            request.append("xmlns='http://jabber.org/protocol/httpbind' ");           
            request.append("xmlns:xmpp='urn:xmpp:xbosh'/>");

            writeRequest(request.toString(), 0  );
            XmlParser nxml = readResponse(0);
            if ((nxml.getChild("stream:features")).readName().equals("stream:features")) {
                return 0;
            } else {
                return -1;
            }
        } catch (SecurityException se) {
            AppUtils.logError(se, "FastXmppHttpConnection::open::1");
            return -3;
        } catch (IOException ie) {
            AppUtils.logError(ie, "FastXmppHttpConnection::open::2");
            return -4;
        } catch (Throwable t) {
            AppUtils.logError(t, "FastXmppHttpConnection::open::3");
            return -1;
        }
    }

    public int openStream(String connectionServer, String host, String port) {
        try{
            // A new random starting id from AppUtils.randomDigits(10); later requests add one to
            // it.
            rid = AppUtils.randomDigits(10);         
            // wait 10 and hold 1 ask the relay to keep at most one request pending for up to 10
            // seconds.
            long wait=10;
            StringBuffer request = new StringBuffer();        
            request.append("<body to='").append(connectionServer);
            request.append("' hold='1' wait='").append(wait);
            request.append("' rid='").append(rid);
            request.append("' xml:lang='en' ");
            request.append("route='xmpp:").append(host).append(':').append(port).append("' ");
            request.append("xmlns='http://jabber.org/protocol/httpbind' ");
            request.append("xmpp:version='1.0' ");
            request.append("xmlns:xmpp='urn:xmpp:xbosh' ");
            request.append("secure='true'/>");           
            writeRequest(request.toString(), 0);
            XmlParser nxml = readResponse(0);
            if (!nxml.readName().equals("body")) {
                return -1;
            }
            sid = nxml.getAttribute("sid");
          
            // When the features child is not found by that name, a single default mechanism chosen
            // by host is recorded instead of the offered list.
            if(nxml.getChild("xn0:features").readName().equals("xn0:features")){            
                XmlParser mechanismsNode = (nxml.getChild("xn0:features")).getChild("mechanisms");
                XmlParser mechanism = null;
                while ((mechanism = mechanismsNode.nextChild()) != null) {
                    mechanisms.addElement(mechanism.readText());
                }
            }
            else{            	
            	mechanisms.addElement(host.equals("talk.google.com")?"X-GOOGLE-TOKEN":"DIGEST-MD5");            	
            }
            return 0;
        } catch (SecurityException se) {
            AppUtils.logError(se, "FastXmppHttpConnection::open::1");
            return -3;
        } catch (IOException ie) {
            AppUtils.logError(ie, "FastXmppHttpConnection::open::2");
            return -4;
        } catch (Throwable t) {
            AppUtils.logError(t, "FastXmppHttpConnection::open::3");
            return -1;
        }
    }
    
    /**
     * Sends a terminate body with unavailable presence on the given slot without reading the
     * reply; all errors are swallowed.
     */
    public void terminate(int index){
        try {
            rid++;    	
            StringBuffer request = new StringBuffer();
            request.append("<body rid='").append(rid);
            request.append("' sid='").append(sid);
            request.append("' type='terminate' ");
            request.append("xmlns='http://jabber.org/protocol/httpbind'>");
            request.append("<presence type='unavailable' xmlns='jabber:client'/>");
            request.append("</body>");
            writeRequest(request.toString(), index);
        } catch (Throwable t) {}
    }

    /**
     * Drops the readers and buffers, so byte counters read 0 afterwards, then closes both
     * connections, ignoring close errors.
     */
    public void close() {
        buffers = null;
        readers = null;

        try {
        	if(connections[0]!=null){
        		connections[0].close();
        	}
        } catch (Throwable t) {}
        connections[0]=null;
        try {
        	if(connections[1]!=null){
        		connections[1].close();
        	}
        } catch (Throwable t) {}
        connections[1]=null;
    }

    public String getSid() {
        return sid;
    }

    public boolean hasMechanism(String mechanism) {
        return mechanisms.contains(mechanism);
    }

    /**
     * Opens the slot's response stream and reuses its buffer and reader, or creates them with
     * 8192. It then polls every 100 ms until a complete token parses. End of stream with no token
     * raises EOFException, and the stream is closed in all cases.
     */
    public XmlParser readResponse(int index) throws IOException {
        // Reading needs a prior writeRequest on the same slot, since only that creates the
        // connection.
        if (connections[index] == null) {
            EOFException ee = new EOFException();
            AppUtils.logError(ee, "FastXmppHttpConnection::read::1");
            throw ee;
        }     
        InputStream inputStream = null;
        try 
        {
            inputStream = connections[index].openInputStream();         	
            if (buffers[index] == null) {
                buffers[index] = new Utf8Reader(inputStream, 8192);
            } else {
                buffers[index].setInputStream(inputStream);
            }
            if (readers[index] == null) {
                readers[index] = new TextChunkReader(buffers[index], 8192);
            } else {
                readers[index].reset(buffers[index]);
            }
            XmlParser nxml = null;
            while ((nxml = readers[index].nextToken()) == null) {
                if (readers[index].isEof()) {
                    EOFException ee = new EOFException();
                    AppUtils.logError(ee, "FastXmppHttpConnection::read::2");

                    throw ee;
                }
                try {
                    Thread.sleep(100);
                } catch (Throwable t) {}
            }
            return nxml;
        } 
        finally 
        {
            if (inputStream != null) 
            {
                try 
                {
                    inputStream.close();
                } 
                catch (Throwable throwable) 
                {
                }
            }
        }
    }

    /**
     * Wraps stanzas in a body carrying the next rid and the sid; the reply must be read separately
     * with readResponse on the same index.
     */
    public void sendBody(String body, int index) throws IOException {
        rid++;
        StringBuffer buffer = new StringBuffer();
        buffer.append("<body rid='").append(rid);
        buffer.append("' sid='").append(sid);
        buffer.append("' xmlns='http://jabber.org/protocol/httpbind'>");
        buffer.append(body).append("</body>");
        writeRequest(buffer.toString(), index);
    }

    private void writeRequest(String body, int index)
        throws IOException {
        new StringBuffer().append("WRITE: ").append(body).toString();
        OutputStream os = null;

        try {    	
        	try {
        		// Any previous connection on the slot is closed first so each request uses a new
        		// HTTP connection; close errors are ignored.
        		if (connections[index] != null) {
        			connections[index].close();
        		}
        		connections[index] = null;
        	} catch(Throwable t) {}
            connections[index] = (HttpConnection) Connector.open(XmppHttpConnection.url);
            connections[index].setRequestMethod(HttpConnection.POST);
            connections[index].setRequestProperty("Content-type", "text/xml; charset=utf-8");
            // Both headers fall back to fixed defaults when the application properties gave no
            // User-Agent or x-wap-profile.
            connections[index].setRequestProperty("User-Agent", (Talk.userAgent.length() > 0) ? Talk.userAgent : "Nokia6230i/2.0 (03.25) Profile/MIDP-2.0 Configuration/CLDC-1.1");
            connections[index].setRequestProperty("x-wap-profile", (Talk.wapProfile.length() > 0) ? Talk.wapProfile : "http://nds1.nds.n0kla.com/uaprof/N6230ir200.xml");
            os = connections[index].openOutputStream();
            byte[] b = AppUtils.toUtf8Bytes(body);
            os.write(b);
            // Counts only the UTF-8 bytes of the body, not the HTTP headers.
            bytesSent += b.length;
            
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Throwable e) {
                }
            }
        }
    }

    public int getTotalReceived() {
        return getBytesReceived();
    }

    public int getTotalSent() {
        return getBytesSent();
    }

    /**
     * Sums the bytes read by each slot's buffer; after close this is 0.
     */
    public int getBytesReceived() {
        if (buffers != null) {
            int size1 = 0;
            int size2 = 0;
            if (buffers[0] != null) {
                size1 = buffers[0].getBytesRead();
            }
            if (buffers[1] != null) {
                size2 = buffers[1].getBytesRead();
            }
            return size1 + size2;
        }
        return 0;
    }

    public int getBytesSent() {
        return bytesSent;
    }

    /**
     * Zeroes the received counters kept in both buffers and the sent counter.
     */
    public void resetCounters() {
        if (buffers != null) {
            if (buffers[0] != null) {
                buffers[0].setBytesRead(0);
            }
            if (buffers[1] != null) {
                buffers[1].setBytesRead(0);
            }
        }
        bytesSent = 0;
    }
}
