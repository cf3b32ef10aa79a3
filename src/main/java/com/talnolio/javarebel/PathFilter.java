/*
 * Contract for deciding whether file and directory paths pass a filter.
 */
package com.talnolio.javarebel;

public interface PathFilter {

    boolean isIncluded(String url);

    boolean isIncludedDir(String partial);

    boolean accepts(String path, boolean isFile);

}
