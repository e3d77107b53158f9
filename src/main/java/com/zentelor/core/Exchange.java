package com.zentelor.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;

/**
 * <p>
 * An Exchange represents both a HTTP request received from a client and
 * the corresponding response sent back to the client.
 * </p>
 */
public abstract class Exchange {

    /**
     * For sub-classing purposes only.
     */
    protected Exchange() {}

    /**
     * @return the response headers
     */

    public abstract  Headers getResponseHeaders();


    /**
     *
     * @param responseCode
     * @param responseLength
     * @throws IOException
     */

    public abstract void sendResponseHeaders(int responseCode, long responseLength)
            throws IOException;


    /**
     * @return the request headers
     */

    public abstract Headers getRequestHeaders();

    /**
     * @return the URI
     */

    public abstract URI getRequestURI();

    /**
     * @return the request method
     */

    public abstract String getRequestMethod();

    /**
     * @return the request body
     */

    public abstract InputStream getRequestBody();

    /**
     * @return the response body
     */

    public abstract OutputStream getResponseBody();

    /**
     * @return the remote address
     */
    public abstract InetSocketAddress getRemoteAddress();

    /**
     * Abstract like every accessor here. A subclass supplies the protocol string for the current
     * request, and this class provides no default.
     */
    public abstract String getProtocol();
}
