package shop;

/** Prints, twice a second, what the classes of Shop.java answer; a call that fails prints its error. */
public class Main {
  public static void main(String[] args) throws Exception {
    while (true) {
      String line = "";
      try { line += "total=" + new Cart().total(); } catch (Throwable t) { line += t; }
      try { line += " till=" + new Till().run(); } catch (Throwable t) { line += t; }
      try { line += " sub=" + new Sub().show(); } catch (Throwable t) { line += t; }
      try { line += " item=" + new Item().tag(); } catch (Throwable t) { line += t; }
      try { line += " mode=" + Mode.A.say() + Mode.B.say(); } catch (Throwable t) { line += t; }
      try { line += " lam=" + new Lam().run(); } catch (Throwable t) { line += t; }
      System.out.println(line);
      Thread.sleep(500);
    }
  }
}
