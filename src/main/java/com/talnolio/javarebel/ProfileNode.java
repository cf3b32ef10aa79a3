/*
 * Node in a call-tree profile that holds an invocation count, a total time and its children keyed
 * by name. buildReport flattens the tree into one entry per name carrying self time, while
 * formatNode prints the tree indented by depth; both sort by time, largest first.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class ProfileNode {
  public int invocations = 0;
  public long time = 0;
  public String name;
  Map children = new HashMap();

  public ProfileNode(String name) {
    this.name = name;
  }

  /**
   * Recursive: each node adds its invocations and its self time into the collector entry for its
   * name, so equal names anywhere in the tree merge; self time is its own time minus its direct
   * children's times, so time 10 with children of 3 and 4 adds 3.
   */
  public void collectInto(Map collector) {
    long childrenTime = 0;

    //Collect info from children
    for (Iterator it = children.values().iterator(); it.hasNext();) {
      ProfileNode node = (ProfileNode) it.next();
      childrenTime += node.time;
      node.collectInto(collector);
    }

    //Collect info from self
    ProfileNode collectedNode = (ProfileNode) collector.get(name);
    if (collectedNode == null) {
      collectedNode = new ProfileNode(name);
      collector.put(name, collectedNode);
    }

    collectedNode.invocations += invocations;
    collectedNode.time += time - childrenTime;
  }

  public String buildReport() {
    StringBuffer sb = new StringBuffer();
    Map methodMap = new HashMap();

    // collectInto also runs on this node itself, so the root's own name appears in the flat list.
    collectInto(methodMap);

    List methods = new ArrayList(methodMap.values());
    Collections.sort(methods, new TimeDescendingComparator(this));

    for (Iterator it = methods.iterator(); it.hasNext();) {
      ProfileNode node = (ProfileNode) it.next();
      sb.append(node.formatNode(0));
    }

    return sb.toString();
  }

  public String formatNode(int level) {
    StringBuffer sb = new StringBuffer();
    // Time is printed divided by 1000000; the root's time comes from System.nanoTime, so 2500000
    // prints as 2.5, in milliseconds.
    sb.append(StopWatchFactory.indentBar(level) + name + ": invs = " + invocations + ", time = " + ((double)time) / 1000000.0);
    sb.append(System.getProperty("line.separator"));
    List sortedKids = new ArrayList(children.values());
    Collections.sort(sortedKids, new FlatTimeDescendingComparator(this));
    for (Iterator it = sortedKids.iterator(); it.hasNext();) {
      ProfileNode node = (ProfileNode) it.next();
      // Each level is indented 3 more than its parent, through StopWatchFactory.indentBar.
      sb.append(node.formatNode(level + 3));
    }
    return sb.toString();
  }
}
