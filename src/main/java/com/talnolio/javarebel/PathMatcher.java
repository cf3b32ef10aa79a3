/*
 * Contract for wildcard path matching, whole path or leading prefix.
 */
package com.talnolio.javarebel;

public interface PathMatcher {

    boolean hasWildcard(String pattern);

    boolean matches(String pattern, String path);

    boolean matchesPrefix(String pattern, String path);

}
