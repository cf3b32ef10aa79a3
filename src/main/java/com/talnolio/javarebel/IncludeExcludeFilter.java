/*
 * Decides whether file and directory paths pass Ant-style include and exclude patterns. The
 * constructor turns backslashes into slashes, optionally lower-cases each pattern, and splits the
 * patterns into exact strings and wildcard patterns. isIncluded and isIncludedDir test excludes
 * before includes, so an exclude always wins. When no include patterns were given, anything not
 * excluded passes.
 */
package com.talnolio.javarebel;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;

public class IncludeExcludeFilter implements PathFilter {

    /**
     * Null arrays count as empty. With both empty the shared accept-all filter is returned instead
     * of a new instance; otherwise matching is case-insensitive.
     */
    public static PathFilter create(String[] includes, String[] excludes) {
        if (includes == null) {
            includes = new String[0];
        }
        if (excludes == null) {
            excludes = new String[0];
        }
        if (includes.length == 0 && excludes.length == 0) {
            return DefaultFilters.matchAll;
        }

        return new IncludeExcludeFilter(includes, excludes, true);
    }

    private final PathMatcher matcher = new AntPathMatcher();

    private final String[] exactIncludes;
    private final String[] wildcardIncludes;
    private final String[] exactExcludes;
    private final String[] wildcardExcludes;
    /**
     * True only when no include patterns were given; it is the answer for paths that hit no
     * exclude and no include.
     */
    private final boolean matchesAllByDefault;
    private final boolean caseInsensitive;
    private final String description;

    public IncludeExcludeFilter(String[] includes, String[] excludes, boolean caseInsensitive) {
        Collection includeSet = new LinkedHashSet();
        includeSet.add(""); // the empty path is always included
        Collection wildcardIncludeSet = new LinkedHashSet();
        for (int i = 0; i < includes.length; i++) {
            String path = normalizeSeparators(includes[i]);
            if (caseInsensitive) {
                path = path.toLowerCase();
            }
            if (matcher.hasWildcard(path)) {
                wildcardIncludeSet.add(path);
            } else {
                includeSet.add(path);
            }
        }

        Collection excludeSet = new LinkedHashSet();
        Collection wildcardExcludeSet = new LinkedHashSet();
        for (int i = 0; i < excludes.length; i++) {
            String path = normalizeSeparators(excludes[i]);
            if (caseInsensitive) {
                path = path.toLowerCase();
            }
            if (matcher.hasWildcard(path)) {
                wildcardExcludeSet.add(path);
            } else {
                excludeSet.add(path);
            }
        }

        this.exactIncludes = (String[]) includeSet.toArray(new String[includeSet
            .size()]);
        this.wildcardIncludes = (String[]) wildcardIncludeSet
            .toArray(new String[wildcardIncludeSet.size()]);
        this.exactExcludes = (String[]) excludeSet.toArray(new String[excludeSet
            .size()]);
        this.wildcardExcludes = (String[]) wildcardExcludeSet
            .toArray(new String[wildcardExcludeSet.size()]);
        this.matchesAllByDefault = includes.length == 0;
        this.caseInsensitive = caseInsensitive;

        // The description keeps the patterns as passed in, before separator normalisation and
        // lower-casing.
        StringBuffer buf = new StringBuffer();
        buf.append("Pattern");
        if (includes.length != 0) {
            buf.append(" includes=");
            buf.append(Arrays.asList(includes));
        }
        if (excludes.length != 0) {
            buf.append(" excludes=");
            buf.append(Arrays.asList(excludes));
        }
        this.description = buf.toString();
    }

    /**
     * Incoming paths are lower-cased to match the stored patterns, but their separators are not
     * normalised, so a path with backslashes is compared as is.
     */
    public boolean isIncluded(String entryPath) {
        if (this.caseInsensitive) {
            entryPath = entryPath.toLowerCase();
        }

        for (int i = 0; i < exactExcludes.length; i++) {
            if (exactExcludes[i].equals(entryPath)) {
                return false;
            }
        }
        for (int i = 0; i < wildcardExcludes.length; i++) {
            if (matcher.matches(wildcardExcludes[i], entryPath)) {
                return false;
            }
        }
        for (int i = 0; i < exactIncludes.length; i++) {
            if (exactIncludes[i].equals(entryPath)) {
                return true;
            }
        }
        for (int i = 0; i < wildcardIncludes.length; i++) {
            if (matcher.matches(wildcardIncludes[i], entryPath)) {
                return true;
            }
        }
        return matchesAllByDefault;
    }

    public boolean isIncludedDir(String dir) {
        if (this.caseInsensitive) {
            dir = dir.toLowerCase();
        }
        // A directory is pruned only when it lies under an excluded path.
        for (int i = 0; i < exactExcludes.length; i++) {
            // Exact excludes prune the directory itself and everything below it: exclude a/b
            // rejects a/b and a/b/c but not a/bc.
            if (dir.equals(exactExcludes[i]) || dir.startsWith(exactExcludes[i] + "/")) {
                return false;
            }
        }
        for (int i = 0; i < wildcardExcludes.length; i++) {
            if (matcher.matches(wildcardExcludes[i], dir)) {
                return false;
            }
        }
        // A directory stays open when some exact include starts with its string, e.g. include
        // web-inf/lib/a.jar keeps dir web-inf; the always-present empty include matches only the
        // empty dir.
        for (int i = 0; i < exactIncludes.length; i++) {
            if (exactIncludes[i].startsWith(dir)) {
                return true;
            }
        }
        for (int i = 0; i < wildcardIncludes.length; i++) {
            if (matcher.matchesPrefix(wildcardIncludes[i], dir)) {
                return true;
            }
        }
        return matchesAllByDefault;
    }

    public boolean accepts(String path, boolean isFile) {
        return isFile ? isIncluded(path) : isIncludedDir(path);
    }

    public String toString() {
        return this.description;
    }

    private static String normalizeSeparators(String path) {
        return path.replace('\\', '/');
    }
}
