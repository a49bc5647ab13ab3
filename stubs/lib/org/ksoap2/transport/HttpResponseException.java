// Stand-in for ksoap2-android's org.ksoap2.transport.HttpResponseException: the server answered with an HTTP error.
package org.ksoap2.transport;

import java.io.IOException;

public class HttpResponseException extends IOException {
    public HttpResponseException(String message) {
        super(message);
    }
}
