import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.talnolio.javarebel.FileListenerAdapter;
import com.talnolio.javarebel.FileWatcher;

/** Watches the file named by the argument, changes it, and prints whether the watcher saw it. */
public class WatchMain {
  public static void main(String[] args) throws Exception {
    File file = new File(args[0]);
    final CountDownLatch seen = new CountDownLatch(1);
    FileListenerAdapter listener = new FileListenerAdapter() {
      public void fileModified(int watchID, String directory, String fileName) {
        System.out.println("modified " + fileName);
        seen.countDown();
      }
    };
    System.out.println("watching " + (FileWatcher.watch(file, listener) != null));
    Files.write(new File(file.getParentFile(), "other.txt").toPath(), "x".getBytes());
    Files.write(file.toPath(), "changed".getBytes());
    System.out.println(seen.await(10, TimeUnit.SECONDS) ? "EVENT SEEN" : "NO EVENT");
  }
}
