import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.deploy.FilterDef;
import org.apache.catalina.deploy.FilterMap;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RequestIntegration;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;

/** An embedded Tomcat 7 on 127.0.0.1 with one web application (the test drives it by reflection). */
public class TomcatApp {

  /** Serves /files/PATH from the servlet context's getResourceAsStream. */
  public static class FilesServlet extends HttpServlet {
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      InputStream in = getServletContext().getResourceAsStream(req.getPathInfo());
      if (in == null) { resp.sendError(404); return; }
      OutputStream out = resp.getOutputStream();
      byte[] buf = new byte[4096];
      for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
      in.close();
    }
  }

  /** Stands in for the container patch that reports each request to the request integration. */
  public static class RequestEventsFilter implements Filter {
    public void init(FilterConfig config) { }
    public void destroy() { }
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
      RequestIntegration ri = RequestIntegrationFactory.getInstance();
      RebelServletContext ctx = (RebelServletContext) req.getServletContext();
      if (ri.fireRawRequest(ctx, req, resp)) return;
      ri.fireBeforeRequest(ctx);
      try {
        chain.doFilter(req, resp);
      } finally {
        ri.fireRequestFinally(ctx);
      }
    }
  }

  private static Tomcat tomcat;
  private static Context context;

  public static int start(String baseDir, String docBase) throws Exception {
    tomcat = new Tomcat();
    tomcat.setBaseDir(baseDir);
    tomcat.setHostname("127.0.0.1");
    tomcat.getConnector().setPort(0);
    tomcat.getConnector().setProperty("address", "127.0.0.1");
    context = tomcat.addContext("", docBase);
    Tomcat.addServlet(context, "files", new FilesServlet());
    context.addServletMapping("/files/*", "files");
    FilterDef def = new FilterDef();
    def.setFilterName("events");
    def.setFilter(new RequestEventsFilter());
    context.addFilterDef(def);
    FilterMap map = new FilterMap();
    map.setFilterName("events");
    map.addURLPattern("/*");
    context.addFilterMap(map);
    tomcat.start();
    return tomcat.getConnector().getLocalPort();
  }

  /** The ApplicationContext (what the servlet context patch registered). */
  public static Object applicationContext() throws Exception {
    java.lang.reflect.Field f = context.getClass().getDeclaredField("context");
    f.setAccessible(true);
    return f.get(context);
  }

  public static void stop() throws Exception {
    tomcat.stop();
    tomcat.destroy();
  }
}
