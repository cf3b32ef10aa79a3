package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Random;
import java.util.TreeMap;

import org.junit.Test;

public class RedBlackTreeTest {

  @Test
  public void answersFloorCeilingAndSubMapAsTreeMap() {
    RedBlackTree tree = new RedBlackTree();
    TreeMap expected = new TreeMap();
    Random random = new Random(7);
    for (int i = 0; i < 200; i++) {
      Integer key = Integer.valueOf(random.nextInt(1000) * 2);
      tree.put(key, "v" + key);
      expected.put(key, "v" + key);
    }
    // removals exercise the rebalancing before the lookups
    for (int i = 0; i < 50; i++) {
      Integer key = Integer.valueOf(random.nextInt(1000) * 2);
      assertEquals(expected.remove(key), tree.remove(key));
    }
    for (int probe = -3; probe < 2004; probe++) {
      Integer key = Integer.valueOf(probe);
      assertEquals("floorKey " + probe, expected.floorKey(key), tree.floorKey(key));
      assertEquals("ceilingKey " + probe, expected.ceilingKey(key), tree.ceilingKey(key));
    }
    for (int from = -1; from < 2002; from += 37) {
      for (int to = from; to < 2002; to += 101) {
        Integer f = Integer.valueOf(from);
        Integer t = Integer.valueOf(to);
        assertEquals("subMap " + from + ".." + to,
            new ArrayList(expected.subMap(f, t).entrySet()), new ArrayList(tree.subMap(f, t).entrySet()));
        assertEquals(new ArrayList(expected.subMap(f, t).keySet()), new ArrayList(tree.subMap(f, t).keySet()));
        assertEquals(expected.subMap(f, t).size(), tree.subMap(f, t).size());
      }
    }
  }
}
