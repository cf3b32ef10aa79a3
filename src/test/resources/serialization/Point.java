public class Point implements java.io.Serializable {
  int x = 1;
  public String show() { return "x=" + x; }
  public void fill() { }
}
