import java.io.*;
import java.nio.file.*;

/** args: the classes dir and the dir of the edited Point. */
public class SerMain {
  public static void main(String[] args) throws Exception {
    File classes = new File(args[0]);
    Point p = new Point();
    System.out.println("before " + ObjectStreamClass.lookup(Point.class).getFields().length);
    File cls = new File(classes, "Point.class");
    Files.copy(new File(args[1], "Point.class").toPath(), cls.toPath(), StandardCopyOption.REPLACE_EXISTING);
    cls.setLastModified(System.currentTimeMillis() + 2000);
    for (int i = 0; i < 50 && !p.show().contains("y="); i++)
      Thread.sleep(200);
    p.fill();
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bo)) {
      out.writeObject(p);
    }
    Object q = new ObjectInputStream(new ByteArrayInputStream(bo.toByteArray())).readObject();
    System.out.println("serial " + ((Point) q).show());
  }
}
