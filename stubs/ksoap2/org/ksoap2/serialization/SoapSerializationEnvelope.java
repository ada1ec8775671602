/*
 * Stand-in for the ksoap2 library class of this name, written from this app's callers.
 * Writes the output SoapObject as the Body's element and reads the reply's Body element back
 * into SoapObjects.
 */
package org.ksoap2.serialization;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope {

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /** Sets the SoapObject written into the Body. */
    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /**
     * The body object becomes an element in its own namespace; its children follow in order,
     * each in its PropertyInfo's namespace or unqualified.
     */
    protected void writeBody(XmlSerializer writer) throws IOException {
        if (!(bodyOut instanceof SoapObject)) {
            return;
        }
        SoapObject body = (SoapObject) bodyOut;
        writeElement(writer, body.getNamespace(), body.getName(), body);
    }

    private void writeElement(XmlSerializer writer, String namespace, String name, Object value)
            throws IOException {
        String ns = namespace == null ? "" : namespace;
        // No xsi:type attribute is ever written here, where ksoap2 writes one for each typed value
        // unless implicitTypes is set.
        writer.startTag(ns, name);
        if (value == null) {
            writer.attribute(XSI, "nil", "true");
        } else if (value instanceof SoapObject) {
            SoapObject object = (SoapObject) value;
            PropertyInfo info = new PropertyInfo();
            for (int i = 0; i < object.getPropertyCount(); i++) {
                object.getPropertyInfo(i, info);
                writeElement(writer, info.getNamespace(), info.getName(), info.getValue());
            }
        } else {
            writer.text(value.toString());
        }
        writer.endTag(ns, name);
    }

    /** The Body's first element always becomes a SoapObject, even when it is empty. */
    protected void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        String namespace = parser.getNamespace();
        String name = parser.getName();
        Object value = readElement(parser);
        if (value instanceof SoapObject) {
            bodyIn = value;
        } else {
            bodyIn = new SoapObject(namespace, name);
        }
    }

    /**
     * Reads from the start tag the parser is on to its end tag. An element with child elements
     * gives a SoapObject, an xsi:nil one gives null, an empty one an empty SoapObject (as
     * ksoap2's anyType{}), any other its text as a String.
     */
    private Object readElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        String nil = parser.getAttributeValue(XSI, "nil");
        SoapObject object = null;
        StringBuilder text = new StringBuilder();
        String namespace = parser.getNamespace();
        String name = parser.getName();
        int event = parser.next();
        while (event != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                if (object == null) {
                    object = new SoapObject(namespace, name);
                }
                PropertyInfo info = new PropertyInfo();
                info.setName(parser.getName());
                String childNamespace = parser.getNamespace();
                info.setNamespace(childNamespace.length() == 0 ? null : childNamespace);
                info.setValue(readElement(parser));
                object.addProperty(info);
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document", parser, null);
            }
            event = parser.next();
        }
        if ("true".equals(nil) || "1".equals(nil)) {
            return null;
        }
        if (object != null || text.length() == 0) {
            return object != null ? object : new SoapObject(namespace, name);
        }
        // A text-only element gives a plain String in this stub, unlike ksoap2, which gives a
        // SoapPrimitive for a value that has no class mapping.
        return text.toString();
    }
}
