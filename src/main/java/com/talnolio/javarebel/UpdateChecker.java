package com.talnolio.javarebel;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.GetMethod;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class UpdateChecker extends Thread implements ExcludedNames {
  private static final Logger LOG = LoggerFactory.getInstance().productPrefix("Update");

  private static final File dataDir = ProductInfo.getTmpDir();
  private static final File jarDir = AgentLocator.getClassDirectory().getParentFile();
  private static final File configDir = ProductInfo.resolveCacheDir();

  public UpdateChecker() {
    setDaemon(true);
  }

  public void run() {
    RebelState.enterResource();
    try {
      checkForUpdate();
    } finally {
      RebelState.exitResource();
    }
  }

  private void checkForUpdate() {
    try {
      if (ProductInfo.isDisableUpdate()) {
        return;
      }
      RequestParam[] params = buildRequestParams();
      String outResponse = sendRequest(params);
      handleResponse(outResponse);
    } catch (Exception e) {
      LOG.error(e);
    }
  }

  private void handleResponse(String outResponse) throws IOException, FileNotFoundException {
    if (outResponse == null) {return;}
    String outMessage = null;
    if (outResponse.indexOf("\n") != -1) {
      String[] data = outResponse.split("\n");
      String raw = outResponse.substring(outResponse.indexOf("\n")).trim();
      outResponse = data[0];
      LOG.log("Found version: '" + outResponse + "'.");
      LOG.log("Unparsed message: '" + raw + "'.");
      if (raw.startsWith("###JR_MSG_MARKER###")) {
        outMessage = raw.substring(19);
        LOG.log("Parsed message: '" + outMessage + "'.");
      } else {
        outMessage = outResponse = null;
      }
    }
    writeMessageFile(outMessage);
    writeVersionFile(outResponse);
  }

  private String sendRequest(RequestParam[] params) throws IOException, HttpException {
    String url = System.getProperty("rebel.update_url", "http://update.example/");
    if (ConfigChecks.isEnabled()) {
      url += "liverebel/";
    } else {
      url += "jrebel/";
      if (TcatDetector.isTcatDetected()) {
        url += "tcat/";
      }
    }
    HttpClient exec = new HttpClient();
    GetMethod get = new GetMethod(url);
    get.getParams().setParameter("http.method.retry-handler", new DefaultHttpMethodRetryHandler(0, false));
    get.getParams().setParameter("http.socket.timeout", new Integer(5000));
    if (ProductInfo.isUsageReporting()) {
      get.setQueryString(params);
    }
    String outResponse;
    try {
      if (exec.executeMethod(get) == 200) {
        outResponse = get.getResponseBodyAsString().trim();
        LOG.log("Server response: '" + outResponse + "'.");
      } else {
        LOG.log("HTTP GET failed with: " + get.getStatusLine());
        return null;
      }
    } finally {
      get.releaseConnection();
    }
    return outResponse;
  }

  private void writeMessageFile(String outMessage) throws IOException, FileNotFoundException {
    if (configDir != null) {
      File msgFile = new File(configDir, "jrebel-msg");
      try {
        if (msgFile.exists() && msgFile.isFile()) {
          msgFile.delete();
        }
        LOG.log("Deleted jrebel-msg");
      } catch (SecurityException e) {
        LOG.error(e);
      }
      if (outMessage != null) {
        msgFile.createNewFile();
        PrintWriter out = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(msgFile))));
        try {
          out.println(outMessage);
        } finally {
          out.flush();
          out.close();
        }
        LOG.log("Written jrebel-msg to " + msgFile.getAbsolutePath());
      }
    }
  }

  private void writeVersionFile(String outResponse) throws FileNotFoundException {
    if (configDir != null && outResponse != null && outResponse.length() < 20) {
      String clientVersion = UpdateChecker.class.getPackage().getSpecificationVersion();
      if (!outResponse.equalsIgnoreCase(clientVersion)) {
        File versionFile = new File(configDir, "jrebel-version");
        if (versionFile.exists()) {
          versionFile.delete();
          LOG.log("Deleted jrebel-version");
        }
        PrintWriter out = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(versionFile))));
        try {
          out.println(outResponse);
        } finally {
          out.flush();
          out.close();
        }
        LOG.log("Written jrebel-version to " + versionFile.getAbsolutePath());
      }
    }
  }

  private RequestParam[] buildRequestParams() {
    String report = "";
    if (configDir != null) {
      report = FileUtils.readTextFile(new File(configDir, INFO_FILE_NAME)).toString();
    }
    String userLogin = RebelProperties.getProperty("rebel.user");
    if (userLogin == null) {
      userLogin = "";
    }
    String systemVersion = System.getProperty("java.runtime.version");
    if (systemVersion == null) {
      systemVersion = "";
    }
    String userDesc = "";
    try {
      InetAddress address = InetAddress.getLocalHost();
      int hashCode = address.getHostAddress().hashCode();
      userDesc = String.valueOf(hashCode) + "";
    } catch (Exception e) {
      LOG.error(e);
    }
    RequestParam[] params = new RequestParam[] { 
        new RequestParam("redeployCountLast365Days", UsageStatsThread.getYearCount() + ""),
        new RequestParam("historyLengthInDays", UsageStatsThread.getSpanDays() + ""),
        new RequestParam("redeployCountLast30Days", UsageStatsThread.getRecentCount() + ""),
        new RequestParam("reporting", report.replaceAll("\u0000", "")),
        new RequestParam("user", userLogin),
        new RequestParam("user-desc", userDesc),
        new RequestParam("jvm-version", systemVersion),
        new RequestParam("uuid", RebelProperties.getProperty("rebel.uuid")),
        new RequestParam("conf-ide", RebelProperties.getProperty("rebel.env.ide")),
        new RequestParam("conf-operating_system", RebelProperties.getProperty("rebel.env.operating_system")),
        new RequestParam("conf-java_version", RebelProperties.getProperty("rebel.env.java_version")),
        new RequestParam("conf-ide_server_start", RebelProperties.getProperty("rebel.env.ide_server_start")),
        new RequestParam("conf-server", RebelProperties.getProperty("rebel.env.server")),
        new RequestParam("conf-maven", RebelProperties.getProperty("rebel.env.maven")),
        new RequestParam("turnaround", RebelProperties.getProperty("rebel.stats.time")),
        new RequestParam("jrebel-version", UpdateChecker.class.getPackage().getSpecificationVersion())
      };
    return params;
  }
}
