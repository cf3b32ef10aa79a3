public class Thrower {
  public String run() {
    return "ok";
  }
}
