package com.talnolio.javarebel;

import java.util.function.IntUnaryOperator;

/** Input of BytecodeChainTest: a javac 17 class with constants, a lambda, try/finally and synchronized methods. */
class ChainSample implements java.io.Serializable {
  static final String NAME = "sample";
  static final int BASE = 40;
  private int count;

  synchronized int increment() {
    return ++count;
  }

  static synchronized int twice(int v) {
    return v * 2;
  }

  int withLambda(int x) {
    IntUnaryOperator f = y -> y + BASE + count;
    return f.applyAsInt(x);
  }

  Base pick(boolean left) {
    Base b;
    if (left) {
      b = new Left();
    } else {
      b = new Right();
    }
    return b;
  }

  String withFinally(boolean fail) {
    StringBuilder sb = new StringBuilder();
    try {
      if (fail) {
        throw new IllegalStateException();
      }
      sb.append("ok");
    } catch (IllegalStateException e) {
      sb.append("caught");
    } finally {
      sb.append("-done");
    }
    return sb.toString();
  }

  public static class Base {
    public Base() {
    }
  }

  public static class Left extends Base {
    public Left() {
    }
  }

  public static class Right extends Base {
    public Right() {
    }
  }
}
