/*
 * Stand-in for the command center: the server that sends commands to remote-managed agents
 * (lr-agent) and takes their replies. No registry serves it. It speaks the agent's protocol
 * (init, long poll, return/fail, get, close, events); commands are queued by whoever runs it.
 *
 * Run: java CommandCenterStandIn.java https|http
 * Prints "ports <agent port> <control port>". Both listen on 127.0.0.1 only.
 * Agent side: https uses a fresh self-signed certificate (made with keytool).
 * Control side (plain HTTP):
 *   POST /control/enqueue   body = JSON object {"command":..., params...}  -> taskId
 *        optional header X-Payload-File: file served at /commandcenter/get<command>
 *   GET  /control/result?taskId=N  -> waits up to 30 s; "return\n<body>" or "fail <code>\n<body>"
 *   GET  /control/requests         -> one line per agent request seen ("METHOD path?query")
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CommandCenterStandIn {

  static final AtomicLong taskIds = new AtomicLong(1);
  static final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();
  static final Map<Long, byte[]> payloads = new HashMap<>();
  static final Map<Long, String> results = new HashMap<>();
  static final List<String> requests = new ArrayList<>();

  public static void main(String[] args) throws Exception {
    InetSocketAddress any = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
    HttpServer agent;
    if ("https".equals(args[0])) {
      HttpsServer s = HttpsServer.create(any, 0);
      s.setHttpsConfigurator(new HttpsConfigurator(selfSigned()));
      agent = s;
    } else {
      agent = HttpServer.create(any, 0);
    }
    agent.createContext("/", CommandCenterStandIn::agentRequest);
    agent.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
    agent.start();

    HttpServer control = HttpServer.create(any, 0);
    control.createContext("/control/", CommandCenterStandIn::controlRequest);
    control.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
    control.start();
    System.out.println("ports " + agent.getAddress().getPort() + " " + control.getAddress().getPort());
    System.out.flush();
  }

  static SSLContext selfSigned() throws Exception {
    File ks = File.createTempFile("standin", ".p12");
    ks.delete();
    ks.deleteOnExit();
    Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
        "-genkeypair", "-alias", "cc", "-keyalg", "RSA", "-keysize", "2048", "-sigalg", "SHA256withRSA",
        "-dname", "CN=127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
        "-keystore", ks.getPath(), "-storepass", "changeit", "-keypass", "changeit")
        .redirectErrorStream(true).start();
    p.getInputStream().readAllBytes();
    if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(ks)) {
      store.load(in, "changeit".toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(store, "changeit".toCharArray());
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(kmf.getKeyManagers(), null, null);
    return ctx;
  }

  static void agentRequest(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    String query = ex.getRequestURI().getRawQuery();
    Map<String, String> q = params(query);
    byte[] body = ex.getRequestBody().readAllBytes();
    synchronized (requests) {
      requests.add(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
    }
    if (path.equals("/comSatStation/getRebelProperties")) {
      reply(ex, 200, "{}".getBytes(StandardCharsets.UTF_8));
    } else if (path.equals("/commandcenter/init")) {
      reply(ex, 200, "OK".getBytes(StandardCharsets.UTF_8));
    } else if (path.equals("/commandcenter/longpoll")) {
      String command;
      try {
        command = queue.poll(5, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        command = null;
      }
      if (command == null) command = "{\"taskId\":" + taskIds.getAndIncrement() + ",\"command\":\"nop\"}";
      reply(ex, 200, command.getBytes(StandardCharsets.UTF_8));
    } else if (path.startsWith("/commandcenter/return")) {
      String taskId = q.get("taskId");
      if (taskId == null) taskId = multipartField(body, "taskId");
      record(Long.parseLong(taskId.trim()), "return\n" + new String(body, StandardCharsets.UTF_8));
      reply(ex, 200, new byte[0]);
    } else if (path.equals("/commandcenter/fail")) {
      record(Long.parseLong(q.get("taskId")), "fail " + q.get("code") + "\n" + new String(body, StandardCharsets.UTF_8));
      reply(ex, 200, new byte[0]);
    } else if (path.startsWith("/commandcenter/get")) {
      byte[] payload;
      synchronized (payloads) {
        payload = payloads.get(Long.valueOf(q.get("taskId")));
      }
      reply(ex, payload == null ? 404 : 200, payload == null ? new byte[0] : payload);
    } else {
      // close and events
      reply(ex, 200, new byte[0]);
    }
  }

  static void controlRequest(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    if (path.equals("/control/enqueue")) {
      String json = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
      long taskId = taskIds.getAndIncrement();
      String payloadFile = ex.getRequestHeaders().getFirst("X-Payload-File");
      if (payloadFile != null) {
        synchronized (payloads) {
          payloads.put(taskId, Files.readAllBytes(new File(payloadFile).toPath()));
        }
      }
      queue.add("{\"taskId\":" + taskId + "," + json.substring(1));
      reply(ex, 200, String.valueOf(taskId).getBytes(StandardCharsets.UTF_8));
    } else if (path.equals("/control/result")) {
      long taskId = Long.parseLong(params(ex.getRequestURI().getRawQuery()).get("taskId"));
      String result = null;
      long end = System.currentTimeMillis() + 30000;
      synchronized (results) {
        while ((result = results.get(taskId)) == null && System.currentTimeMillis() < end) {
          try {
            results.wait(500);
          } catch (InterruptedException e) {
            break;
          }
        }
      }
      reply(ex, result == null ? 404 : 200, result == null ? new byte[0] : result.getBytes(StandardCharsets.UTF_8));
    } else {
      StringBuilder sb = new StringBuilder();
      synchronized (requests) {
        for (String r : requests) sb.append(r).append('\n');
      }
      reply(ex, 200, sb.toString().getBytes(StandardCharsets.UTF_8));
    }
  }

  static void record(long taskId, String result) {
    synchronized (results) {
      results.put(taskId, result);
      results.notifyAll();
    }
  }

  /** The value of a text part of a multipart/form-data body. */
  static String multipartField(byte[] body, String name) {
    String text = new String(body, StandardCharsets.ISO_8859_1);
    int i = text.indexOf("name=\"" + name + "\"");
    if (i < 0) return null;
    int start = text.indexOf("\r\n\r\n", i) + 4;
    return text.substring(start, text.indexOf("\r\n", start));
  }

  static Map<String, String> params(String query) {
    Map<String, String> m = new HashMap<>();
    if (query == null) return m;
    for (String kv : query.split("&")) {
      int eq = kv.indexOf('=');
      if (eq > 0) m.put(java.net.URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8),
          java.net.URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
    }
    return m;
  }

  static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
    ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(body);
    }
  }
}
