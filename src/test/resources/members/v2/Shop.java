package shop;

// Priced gains a method; Cart gains members, a constructor and an anonymous class, and uses Inner
interface Priced { String price(); String label(); }

class Cart implements Priced {
  int n = 1;
  public Cart() { }
  public Cart(int n) { this.n = n; }
  public String price() { return "p"; }
  public String label() { return "L"; }
  public String pub() { return "pub"; }
  String pkg() { return "pkg"; }
  protected String prot() { return "prot"; }
  public final String fin() { return "fin"; }
  public String total() {
    return pub() + pkg() + prot() + fin() + new Cart(5).n + new Object() { public String toString() { return "anon"; } } + new Inner();
  }
  class Inner { public String toString() { return "inner" + price(); } }
}

class Till { String run() { Cart c = new Cart(7); Priced p = c; return c.pub() + c.n + p.label(); } }

// Base gains kind(), which Sub overrides
class Base { public String show() { return kind(); } public String kind() { return "base"; } }

class Sub extends Base { public String kind() { return "sub"; } }

// Tagged gains a default method
interface Tagged { default String tag() { return "tag"; } default String extra() { return "x"; } }

// Item overrides the default method and calls the added one
class Item implements Tagged { public String tag() { Tagged t = this; return "tag2" + extra() + t.extra(); } }

// B gets a body
enum Mode { A, B { String say() { return "b2"; } }; String say() { return name(); } }

// Lam gains lambdas and a method reference to an added method
class Lam {
  String tag = "t";
  String mark(String s) { return s + "!"; }
  String run() {
    java.util.function.Supplier<String> a = () -> "s", b = () -> tag;
    java.util.function.Function<String, String> c = this::mark;
    return a.get() + b.get() + c.apply("r") + new Report().make();
  }
}

// Report is new and uses what the reload adds to Cart: a constructor, a method and a field
class Report { String make() { Cart c = new Cart(3); return c.pub() + c.n; } }
