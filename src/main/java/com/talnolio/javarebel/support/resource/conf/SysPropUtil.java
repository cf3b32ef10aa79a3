/*
 * Substitutes placeholders in one left-to-right scan of the input, copying literal text and
 * appending each looked-up value. ResourceConf calls resolve on every path it reads, so a
 * placeholder failure surfaces as the IllegalArgumentException those readers catch.
 */
package com.talnolio.javarebel.support.resource.conf;

import com.talnolio.javarebel.RebelLog;
import com.talnolio.javarebel.RebelProperties;

/**
 * Expands ${name} placeholders in rebel.xml values through RebelProperties.
 */
public class SysPropUtil {

    private static final String PREFIX = "${";
    private static final String SUFFIX = "}";

    /**
     * Null is passed through unchanged. Any failure, such as an unknown property or an unclosed
     * "${", is rethrown as IllegalArgumentException carrying the input string and the reason. ResourceConf
     * catches and logs it.
     */
    public static String resolve(String str) {
        if (str == null) {
            return str;
        }

        try {
            StringBuffer sb = new StringBuffer();
            int startPos = 0;

            while (true) {
                // Searching the original string from startPos means substituted values are never
                // rescanned, e.g. with home set to /opt, "${home}/lib" gives "/opt/lib".
                int startTokenPos = str.indexOf(PREFIX, startPos);
                if (startTokenPos == -1) {
                    sb.append(str.substring(startPos));
                    break;
                }
                sb.append(str.substring(startPos, startTokenPos));
                int startSysPropPos = startTokenPos + PREFIX.length();
                // The first } after the prefix closes the placeholder, so nesting is unsupported:
                // "${a${b}}" looks up the name a${b.
                int endSysPropPos = str.indexOf(SUFFIX, startSysPropPos);
                if (endSysPropPos == -1) {
                    throw new IllegalArgumentException(PREFIX + " must be followed by " + SUFFIX);
                }
                String property = str.substring(startSysPropPos, endSysPropPos);
                String value = resolveProperty(property);
                if (value == null) {
                    throw new IllegalArgumentException("System property '" + property + "' not found");
                }
                sb.append(value);
                startPos = endSysPropPos + SUFFIX.length();
            }

            return sb.toString();
        } catch (RuntimeException exc) {
            // Errors thrown in the loop are caught here too and gain the input as a prefix, e.g.
            // "${x: ${ must be followed by }".
            throw new IllegalArgumentException(str + ": " + exc.getMessage());
        }
    }

    private static String resolveProperty(String property) {
        String value = RebelProperties.getProperty(property);
        // The value is logged even when it is null, before resolve treats null as an error.
        if (RebelLog.isEnabled()) {
            RebelLog.log("System property '" + property + "' resolved to '" + value + "'.");
        }
        return value;
    }

}
