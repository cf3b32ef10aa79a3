/*
 * HTTP client for the Command Center built on Commons HttpClient. get and post return the response
 * body as a string, fetchTo streams the body into an OutputStream, and postMultipart sends files
 * and text fields. Every call runs through execute or executeToStream, which accept only status
 * 200, release the connection in finally, and share failureCount. Each failure raises the count,
 * and when it reaches maxFailures the count is reset and LiveRebelAgent.pollCommandCenter is
 * called; a success resets the count to zero.
 */
package com.talnolio.javarebel;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.PartSource;
import org.apache.commons.httpclient.methods.multipart.StringPart;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class CommandCenterClient {

  private static final Logger log = LoggerFactory.getInstance().prefix("LiveRebel: ");

  private final HttpClient transport;
  /**
   * Number of failed calls since the last successful one.
   */
  private volatile int     failureCount = 0;
  private int              maxFailures  = 5;

  public CommandCenterClient(HttpClient transport) {
    this.transport = transport;
  }

  public HostConfiguration getClient() {
    return transport == null ? null : transport.getHostConfiguration();
  }

  public String get(String url) {
    return execute(new GetMethod(url));
  }

  public void fetchTo(String url, Map params, OutputStream output) {
    GetMethod m = new GetMethod(url);
    m.setQueryString(toNameValuePairs(params));
    executeToStream(m, output);
  }

  public String post(String url, String json) {
    PostMethod m = new PostMethod(url);
    m.setRequestEntity(jsonBody(json));
    return execute(m);
  }

  public String postWithBody(String url, Map params, String body) {
    PostMethod m = new PostMethod(url);
    m.setQueryString(toNameValuePairs(params));
    m.setRequestEntity(jsonBody(body));
    return execute(m);
  }

  /**
   * Each entry becomes one part, in the map's iteration order: a File and a PartSource such as
   * LogFilePartSource are both sent as file parts, and any other value is sent as text from
   * toString. The FileNotFoundException comes from building a FilePart for a File that does not
   * exist.
   */
  public String postMultipart(String url, Map params) throws FileNotFoundException {
    PostMethod m = new PostMethod(url);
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

    m.setRequestEntity(new MultipartRequestEntity(parts, m.getParams()));

    return execute(m);
  }

  /**
   * The URI is resolved only for logging and error messages; if that fails it stays null and the
   * request is still sent.
   */
  private String execute(HttpMethod exchange) {
    String uri = null;
    try {
      uri = exchange.getURI().toString();
    } catch (URIException e) {
      log.error(e);
    }
    if (log.isTraceEnabled()) {
      log.trace("URI: " + uri);
    }

    try {
      int code = transport.executeMethod(exchange);

      // A 204 sets the count to maxFailures and is then thrown as an IOException, which the catch
      // below passes to createConnectionError. That raises the count past the limit, so with
      // maxFailures 5 the count goes 5, then 6, is reset to 0, and pollCommandCenter runs at once.
      if (code == 204) {
        failureCount = maxFailures;
        throw new IOException("Found! probably this was failover and primary is OK");

      } else if (code != 200) {
        // createHttpError returns a RuntimeException, which the IOException handler does not
        // catch, so the failure is not counted a second time.
        throw createHttpError(exchange, uri, code);
      }

      String body = exchange.getResponseBodyAsString();
      if (log.isTraceEnabled()) {
        log.trace("Response: " + body);
      }
      // Reset only after the body has been read, so a failure while reading still counts.
      failureCount = 0;
      return body;
    } catch (IOException e) {
      throw createConnectionError(uri, e);
    } finally {
      exchange.releaseConnection();
    }
  }

  private void executeToStream(HttpMethod exchange, OutputStream output) {
    String uri = null;
    try {
      uri = exchange.getURI().toString();
    } catch (URIException e) {
      log.error(e);
    }
    if (log.isTraceEnabled()) {
      log.trace("URI: " + uri);
    }

    BufferedInputStream input = null;
    try {
      int code = transport.executeMethod(exchange);

      if (code == 204) {
        failureCount = maxFailures;
        throw new IOException("Found! probably this was failover and primary is OK");

      } else if (code != 200) {
        throw createHttpError(exchange, uri, code);
      }

      // The caller owns output and closes it; only input is closed here, before the connection is
      // released.
      input = new BufferedInputStream(exchange.getResponseBodyAsStream());
      int bytesRead = StreamHelper.copy(input, output);
      if (log.isTraceEnabled()) {
        log.trace("Response length: " + bytesRead);
      }
      failureCount = 0;
    } catch (IOException e) {
      throw createConnectionError(uri, e);
    } finally {
      StreamHelper.closeQuietly(input);
      exchange.releaseConnection();
    }
  }

  /**
   * Builds the error for a status other than 200 or 204 without throwing it, using the response
   * body as detail. Reading that body can throw IOException, which the caller then treats as a
   * connection error.
   */
  private RuntimeException createHttpError(HttpMethod exchange, String uri, int code) throws IOException {
    String body = exchange.getResponseBodyAsString();
    // A 401 is not counted as a failure; constructing UnauthorizedException clears the session's
    // initialized flag.
    if (code == 401) {
      return new UnauthorizedException("Could not connect to '" + uri + "': " + body);
    } else {
      // With maxFailures 5, the fifth failure in a row resets the count and starts a new poll.
      failureCount++;
      if (failureCount >= maxFailures) {
        failureCount = 0;
        LiveRebelAgent.pollCommandCenter();
      }
      return new CategorizedException(uri, code, body);
    }
  }

  private RuntimeException createConnectionError(String uri, IOException e) {
    failureCount++;
    if (failureCount >= maxFailures) {
      failureCount = 0;
      LiveRebelAgent.pollCommandCenter();
    }
    return new SetupException("Could not connect to '" + uri + "': " + e.getMessage());
  }

  /**
   * Every JVM must support UTF-8, so the AssertionError is not expected to be reached.
   */
  public static StringRequestEntity jsonBody(String json) {
    try {
      return new StringRequestEntity(json, "application/json", "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new AssertionError("UTF-8 should be supported");
    }
  }

  /**
   * Keys are cast to String and values are rendered with toString, e.g. a Long 42 becomes "42".
   */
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
