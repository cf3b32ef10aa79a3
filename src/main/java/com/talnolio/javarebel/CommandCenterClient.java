package com.talnolio.javarebel;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class CommandCenterClient {

  private static final Logger log = LoggerFactory.getInstance().prefix("LiveRebel: ");

  private final Transport transport;
  private volatile int     failureCount = 0;
  private int              maxFailures  = 5;

  public CommandCenterClient(Transport transport) {
    this.transport = transport;
  }

  public TransportClient getClient() {
    return transport == null ? null : transport.getClient();
  }

  public String get(String url) {
    return execute(new GetRequest(url));
  }

  public void fetchTo(String url, Map params, OutputStream output) {
    GetRequest m = new GetRequest(url);
    m.setQuery(toNameValuePairs(params));
    executeToStream(m, output);
  }

  public String post(String url, String json) {
    PostRequest m = new PostRequest(url);
    m.setEntity(jsonBody(json));
    return execute(m);
  }

  public String postWithBody(String url, Map params, String body) {
    PostRequest m = new PostRequest(url);
    m.setQuery(toNameValuePairs(params));
    m.setEntity(jsonBody(body));
    return execute(m);
  }

  public String postMultipart(String url, Map params) throws FileNotFoundException {
    PostRequest m = new PostRequest(url);
    Part[] parts = new Part[params.size()];

    int i = 0;
    for (Iterator it = params.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry e = (Map.Entry) it.next();
      String key = (String) e.getKey();
      Object value = e.getValue();
      if (value instanceof File) {
        parts[i++] = new FilePart(key, (File) value);
      } else if (value instanceof PartSource) {
        parts[i++] = new FilePart(key, (PartSource) value);
      } else {
        parts[i++] = new StringPart(key, value.toString());
      }
    }

    m.setEntity(new MultipartBody(parts, m.getBoundary()));

    return execute(m);
  }

  private String execute(HttpExchange exchange) {
    String uri = null;
    try {
      uri = exchange.getUri().toString();
    } catch (InvalidUriException e) {
      log.error(e);
    }
    if (log.isTraceEnabled()) {
      log.trace("URI: " + uri);
    }

    try {
      int code = transport.execute(exchange);

      if (code == 204) {
        failureCount = maxFailures;
        throw new IOException("Found! probably this was failover and primary is OK");

      } else if (code != 200) {
        throw createHttpError(exchange, uri, code);
      }

      String body = exchange.readBody();
      if (log.isTraceEnabled()) {
        log.trace("Response: " + body);
      }
      failureCount = 0;
      return body;
    } catch (IOException e) {
      throw createConnectionError(uri, e);
    } finally {
      exchange.release();
    }
  }

  private void executeToStream(HttpExchange exchange, OutputStream output) {
    String uri = null;
    try {
      uri = exchange.getUri().toString();
    } catch (InvalidUriException e) {
      log.error(e);
    }
    if (log.isTraceEnabled()) {
      log.trace("URI: " + uri);
    }

    BufferedInputStream input = null;
    try {
      int code = transport.execute(exchange);

      if (code == 204) {
        failureCount = maxFailures;
        throw new IOException("Found! probably this was failover and primary is OK");

      } else if (code != 200) {
        throw createHttpError(exchange, uri, code);
      }

      input = new BufferedInputStream(exchange.getBodyStream());
      int bytesRead = StreamHelper.copy(input, output);
      if (log.isTraceEnabled()) {
        log.trace("Response length: " + bytesRead);
      }
      failureCount = 0;
    } catch (IOException e) {
      throw createConnectionError(uri, e);
    } finally {
      StreamHelper.closeQuietly(input);
      exchange.release();
    }
  }

  private RuntimeException createHttpError(HttpExchange exchange, String uri, int code) throws IOException {
    String body = exchange.readBody();
    if (code == 401) {
      return new UnauthorizedException("Could not connect to '" + uri + "': " + body);
    } else {
      failureCount++;
      if (failureCount >= maxFailures) {
        failureCount = 0;
        RebelController.resetConnection();
      }
      return new RemoteHttpException(uri, code, body);
    }
  }

  private RuntimeException createConnectionError(String uri, IOException e) {
    failureCount++;
    if (failureCount >= maxFailures) {
      failureCount = 0;
      RebelController.resetConnection();
    }
    return new ConnectionException("Could not connect to '" + uri + "': " + e.getMessage());
  }

  public static StringBody jsonBody(String json) {
    try {
      return new StringBody(json, "application/json", "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new AssertionError("UTF-8 should be supported");
    }
  }

  private static NameValuePair[] toNameValuePairs(Map params) {
    NameValuePair[] pairs = new NameValuePair[params.size()];
    int i = 0;
    for (Iterator it = params.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry e = (Map.Entry) it.next();
      String key = (String) e.getKey();
      String value = e.getValue().toString();
      pairs[i++] = new NameValuePair(key, value);
    }
    return pairs;
  }
}
