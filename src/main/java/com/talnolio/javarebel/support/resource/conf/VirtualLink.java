package com.talnolio.javarebel.support.resource.conf;

import com.talnolio.javarebel.ArrayUtils;
import com.talnolio.javarebel.support.resource.conf.resource.ItemConf;

import java.util.Arrays;

/**
 * Representation of <tt>link</tt> element in <tt>rebel.xml</tt> configuration, that is
 * a join of source items into one virtual directory at the specified {@link #target} path.
 */
public class VirtualLink {

    /**
     * Target path for the given {@link #source collection} of the source items.
     */
    private final String target;

    /**
     * Collection of source items that compose the virtual target {@link #target}.
     * Empty collection is not permitted here.
     */
    private final ItemConf[] source;

    /**
     * The target is normalised: null becomes "", one leading slash is dropped, and a trailing
     * slash is added when it is not empty. For example, "/css" becomes "css/" and "/" becomes "",
     * the root.
     */
    public VirtualLink(String target, ItemConf[] source) {
        if (source == null) {
            throw new IllegalArgumentException("'source' is required");
        }
        if (source.length == 0) {
            throw new IllegalArgumentException("'source' must not be empty");
        }
        if (target == null) {
            target = "";
        }
        if (target.startsWith("/")) {
            target = target.substring(1);
        }
        if (target.length() > 0 && !target.endsWith("/")) {
            target = target + "/";
        }
        this.target = target;
        this.source = source;
    }

    public String getTarget() {
        return target;
    }

    public ItemConf[] getSource() {
        return source;
    }

    public String toString() {
        // The root target "" is shown with no path.
        if (target.length() == 0) {
            return new StringBuffer("Link ").append(Arrays.asList(source)).toString();
        } else {
            return new StringBuffer("Link '").append(target).append("' <- ").append(Arrays.asList(source)).toString();
        }
    }

    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((target == null) ? 0 : target.hashCode());
        result = prime * result + ArrayUtils.hashArray(source);
        return result;
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        VirtualLink other = (VirtualLink) obj;
        if (target == null) {
            if (other.target != null)
                return false;
        } else if (!target.equals(other.target))
            return false;
        if (!Arrays.equals(source, other.source))
            return false;
        return true;
    }

}
