// Stand-in for ksoap2-android's org.ksoap2.serialization.SoapSerializationEnvelope: writes the request envelope and
// reads the response's result element (the first child of the response element in the Body) as a SoapPrimitive.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;

public class SoapSerializationEnvelope extends SoapEnvelope {
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    public Object getResponse() {
        return bodyIn;
    }

    public String toXml() {
        SoapObject method = (SoapObject) bodyOut;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><v:Envelope xmlns:v=\"" + ENV + "\"><v:Body>");
        String tag = dotNet ? method.name : "n0:" + method.name;
        xml.append('<').append(tag).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"").append(escape(method.namespace)).append("\">");
        for (PropertyInfo p : method.properties) {
            // A null value is written as the text null here, while ksoap2 marks it nil instead.
            xml.append('<').append(p.name).append('>').append(escape(String.valueOf(p.value))).append("</").append(p.name).append('>');
        }
        return xml.append("</").append(tag).append("></v:Body></v:Envelope>").toString();
    }

    public void parseResponse(byte[] body) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
        Element response = firstElement(doc.getElementsByTagNameNS(ENV, "Body").item(0));
        if (response == null || "Fault".equals(response.getLocalName())) {
            throw new IOException("SOAP fault: " + (response == null ? "empty body" : response.getTextContent()));
        }
        Element result = firstElement(response);
        // A result with child elements becomes one SoapPrimitive of all its text here, where
        // ksoap2 would give a SoapObject.
        bodyIn = result == null ? null : new SoapPrimitive(result.getTextContent());
    }

    private static Element firstElement(Node parent) {
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) return (Element) n;
        }
        return null;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
