/*
 * Stream handler bound to one cached resource, so every connection it opens reads that resource's
 * bytes from memory.
 */
package com.talnolio.javarebel;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

class BytesUrlStreamHandler extends URLStreamHandler {

    private final CachedResource source;

    BytesUrlStreamHandler(CachedResource source) {
        this.source = source;
    }

    protected URLConnection openConnection(URL url) {
        return new BytesUrlConnection(source, url);
    }

}
