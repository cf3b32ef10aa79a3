import java.util.ListResourceBundle;

public class Labels extends ListResourceBundle {
  protected Object[][] getContents() {
    return new Object[][] {{"title", "T1"}};
  }
}
