// Stand-in for ksoap2-android's org.ksoap2.SoapEnvelope (no ksoap2 artifact is served here): a SOAP 1.1 envelope.
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public Object bodyOut;
    public Object bodyIn;

    public SoapEnvelope(int version) {
    }
}
