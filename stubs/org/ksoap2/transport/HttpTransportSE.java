// Stand-in for ksoap2's org.ksoap2.transport.HttpTransportSE: posts the envelope over HTTP and parses the reply.
package org.ksoap2.transport;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTransportSE {
    String url;
    int timeout;

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope)
            throws IOException, XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        XmlSerializer w = factory.newSerializer();
        w.setOutput(bos, "UTF-8");
        envelope.write(w);
        byte[] data = bos.toByteArray();

        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(timeout);
            c.setReadTimeout(timeout);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setFixedLengthStreamingMode(data.length);
            // Sent the same for any envelope version here, while ksoap2 uses application/soap+xml
            // for SOAP 1.2 and then omits SOAPAction.
            c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            c.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            OutputStream out = c.getOutputStream();
            out.write(data);
            out.close();
            int code = c.getResponseCode();
            InputStream in = code == 200 ? c.getInputStream() : c.getErrorStream();
            if ((code != 200 && code != 500) || in == null)
                throw new IOException("HTTP request failed, HTTP status: " + code);
            try {
                XmlPullParser p = factory.newPullParser();
                p.setInput(in, null);
                envelope.parse(p);
            } finally {
                in.close();
            }
        } finally {
            c.disconnect();
        }
    }
}
