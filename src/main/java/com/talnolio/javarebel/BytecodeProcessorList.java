package com.talnolio.javarebel;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A list that may be iterated while other threads add to it: each iteration sees a snapshot.
 */
public class BytecodeProcessorList extends CopyOnWriteArrayList {
}
