/*
 * Keeps a set of the added paths for exact lookup next to a PathNode tree used for listing.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A helper class for storing a set of paths and fetching them
 * as a list, optionally only the paths that have sub-paths.
 */
class PathTree {
    private final Set paths = new HashSet();
    private final PathNode tree = new PathNode();

    public void addPath(String path) { 
        // Duplicates are dropped before the tree is touched, so each distinct string is inserted
        // once.
        if(paths.contains(path)) {
            return;
        }
        paths.add(path);
        tree.addPath(path);
        if(RebelLog.isTraceEnabled()) {
            RebelLog.trace("PathTree.addPath: " + path);
        }
    }

    public boolean isEmpty() { 
        return paths.isEmpty();
    }

    public boolean containsPath(String path) {
        // Matches only whole added strings: after adding a/b, containsPath("a/b") is true but
        // containsPath("a") is false.
        return paths.contains(path);
    }

    public List getAllPaths() {
        return collectPaths(false);
    }

    public List getLeafPaths() {
        // Returns the paths of nodes that have children, each ending in a slash; for a/b and d it
        // returns only a/.
        return collectPaths(true);
    }
    
    private List collectPaths(boolean leafsOnly) {
        List l = new ArrayList();
        tree.collectPaths("", leafsOnly, l);
        if(RebelLog.isTraceEnabled()) {
            RebelLog.trace("PathTree.getPaths("+leafsOnly+"): " + l);
        }
        return l;
    }
}
