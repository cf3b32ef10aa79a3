/*
 * Creates a servlet resource source per servlet context by combining the configured web-link
 * sources, passed first, with that context's own resources; a new source is built and logged on
 * every call.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.RebelServletContext;

class ServletContextSourceFactory implements ServletSourceFactory {

  private final VirtualSource sources;
  private final ResourceConfProcessor processor;

  ServletContextSourceFactory(final ResourceConfProcessor processor, final VirtualSource sources) {
    this.processor = processor;
    this.sources = sources;
  }

  public ServletResourceSource createServletSource(final RebelServletContext ctx) {
    ServletContextResources realSources = new ServletContextResources(ctx);
    ServletResourceSource servletSource = new ServletResourceSource(CompositeSource2.combine(this.sources, realSources));
    RebelLog.log("Found source for the servlet context: " + servletSource);
    return servletSource;
  }
}
