package shop;

interface Priced { String price(); }

class Cart implements Priced {
  public String price() { return "p"; }
  public String total() { return "1"; }
  class Inner { public String toString() { return "inner" + price(); } }
}

class Till { String run() { return "1"; } }

class Base { public String show() { return "base"; } }

class Sub extends Base { }

interface Tagged { default String tag() { return "tag"; } }

class Item implements Tagged { }

enum Mode { A, B; String say() { return name(); } }

class Lam { String tag = "t"; String run() { return "1"; } }
