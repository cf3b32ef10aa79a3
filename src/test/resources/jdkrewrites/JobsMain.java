import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.ResourceBundle;

/** args: bundle|list|trace|sleep, then the classes dir and the dir of the edited class. */
public class JobsMain {
  public static void main(String[] args) throws Exception {
    File classes = new File(args[1]);
    if (args[0].equals("bundle")) {
      File props = new File(classes, "msgs.properties");
      System.out.println("bundle " + ResourceBundle.getBundle("msgs").getString("k"));
      Files.write(props.toPath(), "k=two\n".getBytes());
      props.setLastModified(System.currentTimeMillis() + 2000);
      for (int i = 0; i < 50 && !ResourceBundle.getBundle("msgs").getString("k").equals("two"); i++)
        Thread.sleep(200);
      System.out.println("bundle " + ResourceBundle.getBundle("msgs").getString("k"));
    } else if (args[0].equals("list")) {
      System.out.println("list " + ResourceBundle.getBundle("Labels", Locale.ROOT).getString("title") + " " + ResourceBundle.getBundle("Labels", Locale.GERMAN).getString("title"));
      for (String c : new String[] {"Labels", "Labels_de"}) {
        File cls = new File(classes, c + ".class");
        Files.copy(new File(args[2], c + ".class").toPath(), cls.toPath(), StandardCopyOption.REPLACE_EXISTING);
        cls.setLastModified(System.currentTimeMillis() + 2000);
      }
      for (int i = 0; i < 50 && !ResourceBundle.getBundle("Labels", Locale.GERMAN).getString("title").equals("D2"); i++)
        Thread.sleep(200);
      ResourceBundle de = ResourceBundle.getBundle("Labels", Locale.GERMAN);
      System.out.println("list " + ResourceBundle.getBundle("Labels", Locale.ROOT).getString("title") + " " + de.getString("title") + " " + de.getString("extra"));
    } else if (args[0].equals("trace")) {
      System.out.println("thrower " + new Thrower().run());
      File cls = new File(classes, "Thrower.class");
      Files.copy(new File(args[2], "Thrower.class").toPath(), cls.toPath(), StandardCopyOption.REPLACE_EXISTING);
      cls.setLastModified(System.currentTimeMillis() + 2000);
      for (int i = 0; i < 50; i++) {
        try {
          new Thrower().run();
        } catch (IllegalStateException e) {
          StringBuilder sb = new StringBuilder("trace");
          for (StackTraceElement el : e.getStackTrace())
            sb.append(' ').append(el.getClassName()).append('.').append(el.getMethodName());
          System.out.println(sb);
          return;
        }
        Thread.sleep(200);
      }
    } else {
      new Thrower().run();
      Thread.sleep(Long.parseLong(args[2]));
      System.out.println("main ends");
    }
  }
}
