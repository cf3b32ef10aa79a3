package com.talnolio.javarebel;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Test helper: the command-center stand-in (stubs/commandcenter) in a child JVM and its control port. */
class CommandCenterStandInProcess {
  final Process process;
  final int agentPort;
  final int controlPort;

  CommandCenterStandInProcess(String scheme) throws Exception {
    process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        new File("stubs/commandcenter/CommandCenterStandIn.java").getAbsolutePath(), scheme)
        .redirectErrorStream(true).start();
    String first = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
    if (first == null || !first.startsWith("ports ")) throw new IllegalStateException("stand-in: " + first);
    String[] ports = first.split(" ");
    agentPort = Integer.parseInt(ports[1]);
    controlPort = Integer.parseInt(ports[2]);
  }

  /** Queues a command (JSON object with "command" and its parameters); returns its task id. */
  long enqueue(String json) throws Exception {
    return enqueue(json, null);
  }

  /** As enqueue; the agent's "get" request for the task answers with the payload file. */
  long enqueue(String json, File payload) throws Exception {
    return Long.parseLong(call("POST", "/control/enqueue", json, payload).trim());
  }

  /** "return\n<body>" or "fail <code>\n<body>" as the agent posted it for the task. */
  String result(long taskId) throws Exception {
    return call("GET", "/control/result?taskId=" + taskId, null, null);
  }

  /** The agent requests the stand-in received, one per line. */
  String requests() throws Exception {
    return call("GET", "/control/requests", null, null);
  }

  void stop() {
    process.destroy();
  }

  private String call(String method, String path, String body, File payload) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + controlPort + path).openConnection();
    c.setRequestMethod(method);
    if (payload != null) c.setRequestProperty("X-Payload-File", payload.getAbsolutePath());
    if (body != null) {
      c.setDoOutput(true);
      try (OutputStream out = c.getOutputStream()) {
        out.write(body.getBytes(StandardCharsets.UTF_8));
      }
    }
    if (c.getResponseCode() != 200) throw new IllegalStateException(method + " " + path + ": " + c.getResponseCode());
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (InputStream in = c.getInputStream()) {
      in.transferTo(bytes);
    }
    return bytes.toString("UTF-8");
  }
}
