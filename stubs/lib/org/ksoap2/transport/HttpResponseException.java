// Stand-in for ksoap2-android's org.ksoap2.transport.HttpResponseException: the server answered with an HTTP error.
package org.ksoap2.transport;

import java.io.IOException;

public class HttpResponseException extends IOException {
    private final int statusCode;

    public HttpResponseException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
