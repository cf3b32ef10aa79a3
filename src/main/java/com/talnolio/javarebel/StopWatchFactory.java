/*
 * Collects hierarchical timing profiles and static counters when the rebel.log.perf property is
 * true. start2 creates a watch whose node is a child of the calling thread's current node, keyed
 * by description, and pushes that node on a per-thread stack. stop adds one invocation and the
 * elapsed nanoseconds to the node, then pops the stack. Nodes under the one root are shared by all
 * threads, so each is locked while it changes. The rate methods turn the public counters into
 * percentages.
 */
package com.talnolio.javarebel;

import java.util.LinkedList;

import org.zeroturnaround.javarebel.StopWatch;

public class StopWatchFactory implements ExcludedNames, StopWatch {

  private static final ThreadLocal threadStack = new ThreadLocal();
  private static boolean enabled = RebelProperties.getBooleanProperty("rebel.log.perf", false);

  // =================
  // fields:
  // =================

  static long startTime;
  static ProfileNode rootNode;

  private long startNanos = System.nanoTime();
  private ProfileNode node;

  public volatile static int hitCount;
  public volatile static int missCount;
  public volatile static int loadCount;
  public volatile static int totalLoads;
  public volatile static int loadedBytes;
  public volatile static int totalBytes;
  public volatile static int scanCount;
  public volatile static int writeCount;
  public volatile static int writeErrors;
  public volatile static int readCount;
  public volatile static int readErrors;
  public volatile static int lookupCount;
  public volatile static int lookupMisses;
  public volatile static int sampleA;
  public volatile static int sampleB;
  public volatile static int sampleC;
  public volatile static int sampleD;
  public volatile static int sampleE;
  public volatile static int sampleF;
  public volatile static int sampleG;
  public volatile static int makeCount;
  public volatile static int queryCount;
  public volatile static int rebelCount;
  public volatile static long rebelBytes;
  public volatile static int instrumentCount;
  public volatile static long instrumentBytes;
  public volatile static int otherCount;
  public volatile static long otherBytes;
  public volatile static long instrumentedOriginalBytes;

  static {
    // With profiling off, rootNode stays null and no StatsLogger is started. start2 then returns
    // null, so callers must allow for a null watch.
    if (enabled) {
      rootNode = new ProfileNode("/");
      startTime = System.nanoTime();
      new StatsLogger().start();
    }
    sampleA = sampleB = sampleC = sampleD = sampleE = sampleF = sampleG = 0;
  }

  private static ProfileNode currentNode() {
    LinkedList stack = (LinkedList) threadStack.get();
    if (stack == null || stack.size() == 0) return rootNode;
    else return (ProfileNode) stack.getFirst();
  }

  private static void pushNode(ProfileNode node) {
    LinkedList stack = (LinkedList) threadStack.get();
    if (stack == null) threadStack.set(stack = new LinkedList());
    stack.addFirst(node);
  }

  /**
   * Removes the top entry whatever node is passed, so watches must be stopped in reverse order of
   * starting to keep the nesting right.
   */
  private static void popNode(ProfileNode node) {
    LinkedList stack = (LinkedList) threadStack.get();
    if (stack == null) threadStack.set(stack = new LinkedList());
    if (stack.size() > 0) stack.removeFirst();
  }
  
  /**
   * Puts '|' at every third column up to cols-4, then '+' at cols-3 and '-' in the last two
   * columns. For cols 7 this gives "|  |+--".
   */
  static String indentBar(int cols) {
    char[] chars = new char[cols];
    for (int i = 0; i < chars.length; i++) {
      if (i <= cols - 4) chars[i] = (i % 3 == 0) ? '|' : ' ';
      else chars[i] = (i <= cols - 3) ? '+' : '-';
    }
    return new String(chars);
  }

  public static int totalRequests() {
    return loadCount + missCount;
  }

  /**
   * Example: hitCount 3 with loadCount 8 and missCount 2 gives 3 / 10 * 100 = 30. Over a zero
   * denominator, 0 rounds to 0 and a positive count rounds to Integer.MAX_VALUE.
   */
  public static int hitRate() {
    return Math.round((float) hitCount / totalRequests() * 100f);
  }

  public static int missRate() {
    return Math.round((float) loadedBytes / totalLoads * 100f);
  }

  public static int writeSuccessRate() {
    return Math.round((float) (writeCount - writeErrors) / writeCount * 100f);
  }

  public static int readSuccessRate() {
    return Math.round((float) (readCount - readErrors) / readCount * 100f);
  }

  public static int lookupMissRate() {
    return Math.round((float) (lookupCount - lookupMisses) / lookupCount * 100f);
  }

  public static int loadRate() {
    return Math.round((float) scanCount / totalBytes * 100f);
  }

  /**
   * The node is looked up and inserted under the parent's lock, so two threads starting the same
   * description share one node. startNanos is already set by its initializer before this body
   * runs.
   */
  private StopWatchFactory(ProfileNode parent, String desc) {
    synchronized (parent) {
      node = (ProfileNode) parent.children.get(desc);
      if (node == null) {
        node = new ProfileNode(desc);
        parent.children.put(desc, node);
      }
    }
    pushNode(node);
  }

  public void stop() {
    // startNanos is set to -1 after the first stop, so later calls return early and each watch
    // counts only once.
    if (startNanos == -1) return;
    synchronized (node) {
      node.invocations++;
      node.time += System.nanoTime() - startNanos;
    }
    startNanos = -1;
    popNode(node);
  }

  public static StopWatchFactory start2(final String desc) {
    if (!enabled) return null;
    try {
      // Any failure while creating the watch is printed and turned into null instead of reaching
      // the caller.
      return new StopWatchFactory(currentNode(), desc);
    }
    catch (Throwable t) {
      t.printStackTrace();
    }
    return null;
  }
}
