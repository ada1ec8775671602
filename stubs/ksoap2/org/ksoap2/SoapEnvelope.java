/*
 * Stand-in for the ksoap2 library class of this name, written from this app's callers.
 * It holds the parts of a SOAP 1.1 message and writes and reads the Envelope, Header and
 * Body around them; subclasses write and read the Body's content.
 */
package org.ksoap2;

import java.io.IOException;

import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Any namespace is accepted on the Envelope here, where ksoap2 requires the envelope namespace of
 * the version it was built for.
 */
public abstract class SoapEnvelope {

    /** SOAP 1.1. */
    public static final int VER11 = 110;

    /** The SOAP 1.1 envelope namespace. */
    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /** The XML Schema instance namespace, for xsi:nil. */
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    /** What call() read from the reply's Body: set by parseBody, null for a Fault or no Body. */
    public Object bodyIn;

    /** What call() writes into the request's Body. */
    public Object bodyOut;

    /** Elements written, in order, into the request's Header. */
    public Element[] headerOut;

    /** Accepted for the callers; this stand-in does not write it. */
    public String encodingStyle;

    /** Only VER11 is written, whatever version is given. */
    public SoapEnvelope(int version) {
    }

    /** Writes the whole request: Envelope, Header (when headerOut is set) and Body. */
    public void write(XmlSerializer writer) throws IOException {
        writer.startDocument("UTF-8", null);
        writer.setPrefix("soapenv", ENV);
        writer.setPrefix("xsi", XSI);
        writer.startTag(ENV, "Envelope");
        if (headerOut != null) {
            writer.startTag(ENV, "Header");
            for (int i = 0; i < headerOut.length; i++) {
                if (headerOut[i] != null) {
                    headerOut[i].write(writer);
                }
            }
            writer.endTag(ENV, "Header");
        }
        writer.startTag(ENV, "Body");
        writeBody(writer);
        writer.endTag(ENV, "Body");
        writer.endTag(ENV, "Envelope");
        writer.endDocument();
    }

    /**
     * Reads a reply. The parser must process namespaces. bodyIn is left null when there is no
     * Body, the Body is empty, or its first element is a SOAP Fault; otherwise parseBody reads
     * the first element of the Body.
     */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        bodyIn = null;
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "Envelope");
        String envNamespace = parser.getNamespace();
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            if ("Body".equals(parser.getName())) {
                if (parser.nextTag() == XmlPullParser.START_TAG) {
                    boolean fault = "Fault".equals(parser.getName())
                            && envNamespace.equals(parser.getNamespace());
                    // A Fault leaves bodyIn null in this stub, unlike ksoap2, which reads the
                    // Fault into a SoapFault and makes that bodyIn.
                    if (!fault) {
                        parseBody(parser);
                    }
                }
                return;
            }
            // The Header is skipped like any other element before the Body, where ksoap2 keeps the
            // Header's elements in headerIn.
            skipElement(parser);
        }
    }

    /** Writes the content of the Body. */
    protected abstract void writeBody(XmlSerializer writer) throws IOException;

    /** Reads the element the parser is on (the first in the Body) and sets bodyIn. */
    protected abstract void parseBody(XmlPullParser parser)
            throws IOException, XmlPullParserException;

    /** Moves from an element's start tag to its end tag. */
    private static void skipElement(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document", parser, null);
            }
        }
    }
}
