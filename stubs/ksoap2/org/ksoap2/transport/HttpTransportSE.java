/*
 * Stand-in for the ksoap2 library class of this name, written from this app's callers.
 * POSTs a SoapEnvelope over HTTP with HttpURLConnection and has the envelope read the reply.
 */
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

import org.ksoap2.SoapEnvelope;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE {

    /** Accepted for the callers; this stand-in keeps no request or reply dumps. */
    public boolean debug;

    private Proxy proxy;
    private String url;
    private int timeout;

    /** timeout is in milliseconds, used for both connecting and reading. */
    public HttpTransportSE(String url, int timeout) {
        this(null, url, timeout);
    }

    /** A null proxy connects directly. */
    public HttpTransportSE(Proxy proxy, String url, int timeout) {
        this.proxy = proxy;
        this.url = url;
        this.timeout = timeout;
    }

    /**
     * Sends envelope as an HTTP POST and has it parse the reply. A reply with HTTP status 2xx,
     * or 500 (a SOAP Fault), is parsed; any other status, like a network failure, throws an
     * IOException. A reply that is not a SOAP envelope throws an XmlPullParserException.
     */
    public void call(String soapAction, SoapEnvelope envelope)
            throws IOException, XmlPullParserException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        KXmlSerializer writer = new KXmlSerializer();
        writer.setOutput(buffer, "UTF-8");
        envelope.write(writer);
        writer.flush();
        byte[] request = buffer.toByteArray();

        URL target = new URL(url);
        HttpURLConnection connection;
        if (proxy == null) {
            connection = (HttpURLConnection) target.openConnection();
        } else {
            connection = (HttpURLConnection) target.openConnection(proxy);
        }
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            // A null action goes out as an empty SOAPAction header here, where ksoap2 sends a pair
            // of quote characters instead.
            connection.setRequestProperty("SOAPAction", soapAction == null ? "" : soapAction);
            connection.setFixedLengthStreamingMode(request.length);

            OutputStream out = connection.getOutputStream();
            try {
                out.write(request);
            } finally {
                out.close();
            }

            int status = connection.getResponseCode();
            InputStream in;
            if (status >= 200 && status < 300) {
                in = connection.getInputStream();
            } else if (status == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                in = connection.getErrorStream();
            } else {
                throw new IOException("HTTP " + status + " from " + url);
            }
            if (in == null) {
                throw new IOException("HTTP " + status + " with no body from " + url);
            }
            try {
                KXmlParser parser = new KXmlParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                parser.setInput(in, null);
                envelope.parse(parser);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
