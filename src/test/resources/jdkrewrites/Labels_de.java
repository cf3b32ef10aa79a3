import java.util.ListResourceBundle;

public class Labels_de extends ListResourceBundle {
  protected Object[][] getContents() {
    return new Object[][] {{"title", "D1"}};
  }
}
