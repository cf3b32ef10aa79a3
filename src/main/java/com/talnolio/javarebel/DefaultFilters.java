/*
 * Provides one shared filter that accepts every file and directory path, returned by
 * IncludeExcludeFilter.create when no patterns are given.
 */
package com.talnolio.javarebel;

/* Filter that accepts every path */
public class DefaultFilters implements PathFilter {

    public static PathFilter matchAll = new DefaultFilters();

    private DefaultFilters() {}

    public boolean isIncluded(String url) {
        return true;
    }

    public boolean isIncludedDir(String partial) {
        return true;
    }

    public boolean accepts(String path, boolean isFile) {
        return true;
    }

    public String toString() {
        return "[]";
    }
}
