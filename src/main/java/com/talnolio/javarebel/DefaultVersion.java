package com.talnolio.javarebel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.talnolio.licensing.LicenseKey1024A;
import com.talnolio.licensing.LicenseKey1024B;
import com.talnolio.licensing.LicenseKey2048;
import com.talnolio.licensing.LicenseKey512;
import com.talnolio.licensing.UserLicense;

/**
 * The licence gate run once at start-up. A licence counts only when its signature verifies against
 * one of the licence keys; without one the evaluation period decides whether classes are reloaded.
 */
public class DefaultVersion {

  public static final String VERSION = DefaultVersion.class.getPackage() == null ? null : DefaultVersion.class.getPackage().getSpecificationVersion();

  public static volatile boolean reloadEnabled = false;

  /**
   * Extra gates read by ReloadableClass (1: initialized classes only, 2: ConfigChecks.active, 4:
   * ReloadState.isReady()).
   */
  public static volatile int flags = 0;

  public static volatile boolean enterprise = false;

  /** Looked for next to the agent jar. */
  static final String LICENSE_FILE_NAME = "javarebel.lic";

  public static void init() {
    flags = 0;
    UserLicense license = findLicense();
    if (license != null) {
      reloadEnabled = true;
      RebelLog.echoPrefix("Running with a valid license.");
    }
    else {
      checkEvaluation();
    }

    if (ProductInfo.isStatsEnabled())
      new UsageStatsThread().start();
    new UpdateChecker().start();
  }

  /**
   * The text of the licence in force for the customer, or null when no licence verifies.
   */
  public static String getLicense(String customer) throws Exception {
    UserLicense license = findLicense();
    if (license == null)
      return null;
    Map data = (Map) new ObjectInputStream(new ByteArrayInputStream(license.getLicense())).readObject();
    if (customer != null && !data.containsValue(customer))
      return null;
    return data.toString();
  }

  private static void checkEvaluation() {
    Date start = EvaluationPeriod.getStartDate();
    Date end = EvaluationPeriod.getExpirationDate();
    Date now = new Date();
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    if (!EvaluationPeriod.isValid() || start == null || end == null) {
      reloadEnabled = false;
      RebelLog.echoPrefix("The evaluation data is damaged. Reloading is disabled.");
    }
    else if (start.after(now)) {
      reloadEnabled = false;
      RebelLog.echoPrefix("The evaluation period starts in the future (" + format.format(start) + "). Reloading is disabled.");
    }
    else if (!now.before(end)) {
      reloadEnabled = false;
      RebelLog.echoPrefix("The 30-day evaluation period started " + format.format(start) + " and expired "
          + format.format(end) + ". Reloading is disabled.");
    }
    else {
      reloadEnabled = true;
      long daysLeft = (end.getTime() - now.getTime() + 86399999L) / 86400000L;
      RebelLog.echoPrefix("Evaluation copy, valid until " + format.format(end) + " (" + daysLeft + " days left).");
    }
  }

  /**
   * The first licence file that loads and verifies: rebel.license, then the agent's directory.
   */
  private static UserLicense findLicense() {
    for (Iterator it = licenseFiles().iterator(); it.hasNext();) {
      File file = (File) it.next();
      if (!file.isFile())
        continue;
      UserLicense license;
      try {
        license = UserLicense.loadInstance(file);
      }
      catch (Exception e) {
        RebelLog.echoPrefix("License file " + file.getAbsolutePath() + " is invalid: it cannot be read (" + e + ").");
        continue;
      }
      if (verify(license))
        return license;
      RebelLog.echoPrefix("License file " + file.getAbsolutePath() + " is invalid: its signature does not match any license key.");
    }
    return null;
  }

  private static List licenseFiles() {
    List files = new ArrayList();
    String property = ProductInfo.getLicense();
    if (property != null && property.length() > 0)
      files.add(new File(property));
    File classDir = AgentLocator.getClassDirectory();
    if (classDir != null && classDir.getParentFile() != null)
      files.add(new File(classDir.getParentFile(), LICENSE_FILE_NAME));
    return files;
  }

  private static boolean verify(UserLicense license) {
    if (license.getLicense() == null || license.getSignature() == null)
      return false;
    for (int i = 0; i < 4; i++) {
      PublicKeyParams key;
      try {
        key = loadKey(i);
      }
      catch (IOException e) {
        RebelLog.log("License key " + i + " is unusable: " + e.getMessage());
        continue;
      }
      DigestSigner signer = new DigestSigner(new HashDigest());
      signer.init(false, key);
      signer.update(license.getLicense(), 0, license.getLicense().length);
      if (signer.verifySignature(license.getSignature()))
        return true;
    }
    return false;
  }

  private static PublicKeyParams loadKey(int i) throws IOException {
    switch (i) {
      case 0: return LicenseKey512.loadPublicKey();
      case 1: return LicenseKey1024A.loadPublicKey();
      case 2: return LicenseKey1024B.loadPublicKey();
      default: return LicenseKey2048.loadPublicKey();
    }
  }
}
