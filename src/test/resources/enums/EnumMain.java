import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/** args: the classes dir and the dir of the edited enum. */
public class EnumMain {
  public static void main(String[] args) throws Exception {
    System.out.println("before " + Arrays.toString(Color.values()));
    File cls = new File(args[0], "Color.class");
    Files.copy(new File(args[1], "Color.class").toPath(), cls.toPath(), StandardCopyOption.REPLACE_EXISTING);
    cls.setLastModified(System.currentTimeMillis() + 2000);
    for (int i = 0; i < 50 && Color.values().length == 2; i++)
      Thread.sleep(200);
    System.out.println("after " + Arrays.toString(Color.values()) + " " + Color.valueOf("BLUE").ordinal());
  }
}
