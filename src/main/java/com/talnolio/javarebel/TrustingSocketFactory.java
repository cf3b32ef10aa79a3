package com.talnolio.javarebel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.HttpClientError;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;

/**
 * Opens SSL sockets whose server certificate is checked by LicenseKeyTrustManager instead of the
 * default trust setup.
 */
public class TrustingSocketFactory implements ProtocolSocketFactory {
  private SSLContext sslContext = null;

  private static SSLContext createSslContext() {
    try {
      SSLContext context = SSLContext.getInstance("SSL");
      // Null key managers and random source select the provider defaults.
      context.init(null, new TrustManager[]{new LicenseKeyTrustManager(null)}, null);
      return context;
    } catch (Exception e) {
      throw new HttpClientError(e.toString());
    }
  }

  private SSLContext getSslContext() {
    // Built lazily on first use and then reused.
    if (sslContext == null) {
      this.sslContext = createSslContext();
    }

    return this.sslContext;
  }

  public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
    return getSslContext().getSocketFactory().createSocket(host, port);
  }

  public Socket createSocket(String host, int port, InetAddress clientHost, int clientPort) throws IOException, UnknownHostException {
    SocketFactory socketfactory = getSslContext().getSocketFactory();
    return socketfactory.createSocket(host, port, clientHost, clientPort);
  }

  public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params) throws IOException, UnknownHostException,
    ConnectTimeoutException {
    if (params == null) {
      throw new IllegalArgumentException("Parameters may not be null");
    }

    int timeout = params.getConnectionTimeout();
    SocketFactory socketfactory = getSslContext().getSocketFactory();
    // A timeout of 0 uses the factory's direct connect; any other value binds first and then
    // connects with that limit in milliseconds.
    if (timeout == 0) {
      return socketfactory.createSocket(host, port, localAddress, localPort);
    } else {
      Socket socket = socketfactory.createSocket();
      SocketAddress localaddr = new InetSocketAddress(localAddress, localPort);
      SocketAddress remoteaddr = new InetSocketAddress(host, port);
      socket.bind(localaddr);
      socket.connect(remoteaddr, timeout);
      return socket;
    }
  }

  /**
   * Every instance equals every other, so protocol lookups treat them as one factory.
   */
  public boolean equals(Object obj) {
    Class ownClass = TrustingSocketFactory.class;
    if (obj == null) {
      return false;
    } else {
      return obj.getClass().equals(ownClass);
    }
  }

  public int hashCode() {
    Class ownClass = TrustingSocketFactory.class;
    return ownClass.hashCode();
  }
}
