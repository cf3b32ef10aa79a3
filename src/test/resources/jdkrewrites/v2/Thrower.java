public class Thrower {
  public String run() {
    return helper();
  }

  private String helper() {
    throw new IllegalStateException("boom");
  }
}
