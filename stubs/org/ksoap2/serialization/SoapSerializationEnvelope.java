// Stand-in for ksoap2's org.ksoap2.serialization.SoapSerializationEnvelope: writes the request, reads the reply.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

public class SoapSerializationEnvelope extends SoapEnvelope {
    public boolean dotNet;
    public boolean implicitTypes;
    boolean addAdornments = true;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    public void setAddAdornments(boolean addAdornments) {
        this.addAdornments = addAdornments;
    }

    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault)
            throw (SoapFault) bodyIn;
        return bodyIn;
    }

    public void write(XmlSerializer w) throws IOException {
        SoapObject body = (SoapObject) bodyOut;
        w.startDocument("UTF-8", null);
        w.setPrefix("v", ENV);
        w.startTag(ENV, "Envelope");
        w.startTag(ENV, "Body");
        w.setPrefix("n0", body.namespace);
        w.startTag(body.namespace, body.name);
        for (PropertyInfo p : body.properties) {
            String ns = dotNet ? p.namespace : "";
            w.startTag(ns, p.name);
            // Written as bare text with no xsi:type, whatever implicitTypes holds; ksoap2 adds
            // types unless implicitTypes is set.
            w.text(p.value == null ? "" : p.value.toString());
            w.endTag(ns, p.name);
        }
        w.endTag(body.namespace, body.name);
        w.endTag(ENV, "Body");
        w.endTag(ENV, "Envelope");
        w.endDocument();
    }

    public void parse(XmlPullParser p) throws IOException, XmlPullParserException {
        bodyIn = null;
        while (!(p.next() == XmlPullParser.START_TAG && p.getName().equals("Body")))
            if (p.getEventType() == XmlPullParser.END_DOCUMENT)
                throw new XmlPullParserException("no SOAP Body");
        if (p.nextTag() != XmlPullParser.START_TAG)
            return;
        if (p.getName().equals("Fault")) {
            String code = null, text = null;
            while (!(p.next() == XmlPullParser.END_TAG && p.getName().equals("Fault"))) {
                if (p.getEventType() == XmlPullParser.START_TAG && p.getName().equals("faultcode"))
                    code = p.nextText();
                else if (p.getEventType() == XmlPullParser.START_TAG && p.getName().equals("faultstring"))
                    text = p.nextText();
            }
            bodyIn = new SoapFault(code, text);
        } else if (p.nextTag() == XmlPullParser.START_TAG) {
            // Only the first element's text is kept, as a SoapPrimitive; ksoap2 parses the full
            // reply.
            bodyIn = new SoapPrimitive(p.getNamespace(), p.getName(), p.nextText());
        }
    }
}
