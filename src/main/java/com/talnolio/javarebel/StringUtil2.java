/*
 * Small string helpers: splitting a string on a set of delimiter characters and turning a
 * collection into a String array.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

abstract class StringUtil2 {

    public static String[] toStringArray(Collection collection) {
        if (collection == null) {
            return null;
        }
        return (String[]) collection.toArray(new String[collection.size()]);
    }

    /**
     * Trims tokens and drops empty ones, e.g. " a / /b" with "/" gives ["a", "b"].
     */
    public static String[] tokenize(String str, String delimeters) {
        return tokenize(str, delimeters, true, true);
    }

    public static String[] tokenize(String str, String delimeters,
        boolean trimTokens, boolean ignoreEmptyTokens) {

        if (str == null) {
            return null;
        }

        // Each character of delimeters is a separator on its own, and StringTokenizer returns no
        // empty tokens between adjacent separators.
        StringTokenizer st = new StringTokenizer(str, delimeters);
        List tokens = new ArrayList();
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (trimTokens) {
                token = token.trim();
            }
            if (!ignoreEmptyTokens || token.length() > 0) {
                tokens.add(token);
            }
        }
        return StringUtil2.toStringArray(tokens);
    }
}
