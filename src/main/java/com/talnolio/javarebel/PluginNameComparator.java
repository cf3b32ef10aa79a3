/*
 * Casts both arguments to Plugin, so non-Plugin input throws ClassCastException; two null names
 * compare equal.
 */
package com.talnolio.javarebel;

import java.util.Comparator;

import org.zeroturnaround.javarebel.Plugin;

/**
 * Orders plugins by name, plugins without a name first.
 */
final class PluginNameComparator implements Comparator {
    
    public int compare(Object obj, Object obj2) {
        String s = ((Plugin)obj).getName();
        String s2 = ((Plugin)obj2).getName();
        if(s == null && s2 == null)
            return 0;
        if(s == null)
            return -1;
        if(s2 == null)
            return 1;
        else
            return s.compareTo(s2);
    }

}
