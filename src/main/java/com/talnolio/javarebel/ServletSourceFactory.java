/*
 * Builds the servlet resource source for one given servlet context.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.RebelServletContext;

interface ServletSourceFactory {
  ServletResourceSource createServletSource(final RebelServletContext ctx);
}
