/*
 * Computes an MD5 hex digest over a single file or a whole directory tree, logging how long it
 * took. Bytes go into a DigestOutputStream over a stream that discards them, so only the digest
 * accumulates. For each entry the relative path is hashed first, then the file content, and
 * directories recurse into their children, so renaming a file changes the result even when the
 * contents stay the same.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Checksum {

  public static String computeChecksum(File source) {
    RebelLog.log("Generating checksum for '" + source + "'...");
    long t1 = System.currentTimeMillis();
    String checksum = digestFile(source);
    long t2 = System.currentTimeMillis();
    RebelLog.log("Generated checksum for '" + source + "' (" + (t2 - t1) + " ms): " + checksum);
    return checksum;
  }

  private static String digestFile(File f) {
    Checksum checksum = new Checksum();
    try {
      checksum.updateDigest(f, "");
      return checksum.finishDigest();
    } catch (Throwable e) {
      // Any failure, I/O included, is rethrown as whatever AgentLocator.errorEchoAndWrap returns.
      throw AgentLocator.errorEchoAndWrap(e);
    }
  }

  private final DigestOutputStream digest;
  
  private Checksum() {
    digest = new DigestOutputStream(org.apache.commons.io.output.NullOutputStream.INSTANCE, createMd5Digest());
  }

  private void updateDigest(File file, String path) throws IOException {
    if (RebelLog.isTraceEnabled()) {
      RebelLog.trace("Updating digest: " + path);
    }
    // The root gets an empty path, so a plain file hashes to its contents alone.
    digest.write(path.getBytes("UTF-8"));
    if (file.isFile()) {
      FileInputStream input = new FileInputStream(file);
      try {
        StreamUtil.copy(input, digest);
      } finally {
        StreamUtil.close(input);
      }
    } else {
      // Null from listFiles adds nothing beyond the path; children are hashed in the order
      // listFiles returns them, which is not sorted here.
      File[] kids = file.listFiles();
      if (kids != null) {
        if (kids.length == 0) {
          // Empty directory
          RebelLog.trace("Updating digest: empty directory found");
          // The marker byte separates an empty directory from an empty file of the same name:
          // directory "a" hashes "a" plus a 0 byte, while the file hashes only "a".
          digest.write(0);
        } else {
          // Top-level children get no leading slash: root child x gets path "x", and its child y
          // gets "x/y".
          String prefix = "".equals(path) ? path : path + "/";
          for (int i = 0; i < kids.length; i++) {
            File kid = kids[i];
            updateDigest(kid, prefix + kid.getName());
          }
        }
      }
    }
  }
  
  private String finishDigest() {
    // digest() finishes and resets the MessageDigest, so each Checksum instance yields one result.
    byte[] digest = this.digest.getMessageDigest().digest();
    return new String(org.apache.commons.codec.binary.Hex.encodeHex(digest));
  }
  
  private static MessageDigest createMd5Digest() {
    try {
      return MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(e.getMessage());
    }
  }

}
