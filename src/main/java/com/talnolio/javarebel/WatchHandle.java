/*
 * Pairs a FileWatch with the exact listener registered on it, so that unwatching removes that
 * listener.
 */
package com.talnolio.javarebel;

public class WatchHandle {
  private FileWatch watch;
  private FileListener listener;

  WatchHandle(FileWatch watch, FileListener listener) {
    this.watch = watch;
    this.listener = listener;
  }

  FileWatch getWatch() {
    return watch;
  }

  FileListener getListener() {
    return listener;
  }
}
