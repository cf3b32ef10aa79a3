package com.talnolio.javarebel;

import org.apache.commons.io.IOUtils;

/**
 * Stream helpers of Commons IO (closeQuietly, copy, contentEquals) under the name the callers use.
 */
public class StreamHelper extends IOUtils {
}
