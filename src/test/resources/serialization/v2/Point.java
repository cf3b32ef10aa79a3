public class Point implements java.io.Serializable {
  int x = 1;
  String y;
  long z;
  public String show() { return "x=" + x + " y=" + y + " z=" + z; }
  public void fill() { y = "why"; z = 7; }
}
