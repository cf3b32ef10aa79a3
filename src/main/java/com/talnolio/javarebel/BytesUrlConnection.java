/*
 * Serves a cached resource's bytes from memory as a URL connection. Each input stream is a fresh
 * ByteArrayInputStream over getBytes, and the content length is the size of that array.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

class BytesUrlConnection extends URLConnection {

    private final CachedResource source;

    protected BytesUrlConnection(CachedResource source, URL url) {
        super(url);
        this.source = source;
    }

    /**
     * There is nothing to open, since the cached resource already holds the bytes.
     */
    public void connect() throws IOException {
        // empty.
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(source.getBytes());
    }

    public int getContentLength() {
        return source.getBytes().length;
    }

    public URL getSourceUrl() {
        return source.resource.toURL();
    }

}
