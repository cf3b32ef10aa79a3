/*
 * Builds a tree from slash-separated paths and lists its nodes as path strings in insertion order.
 */
package com.talnolio.javarebel;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A tree node whose children are keyed by path segment.
 */
class PathNode {
    final Map children = new LinkedHashMap();
    
    public void addPath(String path) {
        // Splits at the first slash and recurses on the rest: "a/b" creates or reuses child a,
        // then child b under it; a trailing slash, as in "a/", adds a child named by the empty
        // string under a.
        int idx = path.indexOf("/");
        if(idx == -1) {
            getOrCreateChild(path);
        }
        else {
            getOrCreateChild(path.substring(0, idx)).addPath(path.substring(idx+1));
        }
    }
    
    private PathNode getOrCreateChild(String name) {
        PathNode child = (PathNode) children.get(name);
        if(child == null) {
            child = new PathNode();
            children.put(name, child);
        }
        return child;
    }
    
    // With leafsOnly set, nodes without children are skipped.
    final void collectPaths(String prefix, boolean leafsOnly, List dst) {
        // Depth-first, each parent before its children; nodes with children are emitted with a
        // trailing slash. For paths a/b, a/c and d, leafsOnly false gives a/, a/b, a/c, d, while
        // true gives only a/.
        for (Iterator iter = children.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            String childName = (String) entry.getKey();
            PathNode childTree = (PathNode) entry.getValue();
            boolean isLeaf = childTree.children.isEmpty();
            if(!isLeaf || !leafsOnly) {
                String path = prefix + childName;
                if(isLeaf) {
                    dst.add(path);
                }
                else {
                    path += "/";
                    dst.add(path);
                    childTree.collectPaths(path, leafsOnly, dst);
                }
            }
        }
    }
}
