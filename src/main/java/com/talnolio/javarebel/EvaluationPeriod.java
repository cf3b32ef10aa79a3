/*
 * Tracks a 30-day evaluation window per user by keeping an encoded record under the user
 * Preferences node /jrebel, key evalString. The first call to any static getter builds the single
 * instance, which either reads and checks the stored record or, when none is stored, creates one
 * that starts now and saves it. A record holds a serialized map of the start date and its SHA
 * digest; reading recomputes that digest and derives the expiration date again from the start, so
 * only the start is persisted.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.Preferences;

public class EvaluationPeriod {
  public static Date getStartDate() {
    return getInstance().startDate;
  }

  public static Date getExpirationDate() {
    return getInstance().expirationDate;
  }

  /**
   * False when the stored evaluation data does not match its digest or cannot be read.
   */
  public static boolean isValid() {
    return getInstance().valid;
  }

  private final boolean valid;
  public final Date expirationDate;
  public final Date startDate;

  /**
   * Created lazily under the class lock in getInstance and never reset, so Preferences are read at
   * most once per loaded class.
   */
  private static EvaluationPeriod instance;

  private EvaluationPeriod() {
    String evalString = loadEvalString();
    // An empty stored string is treated like a missing one and replaced by a fresh record.
    if (evalString != null && evalString.length() > 0) {
      Object[] evaluationData = parseEvaluationData(evalString);
      // After a failed parse this is false and both dates are null, so the date getters can return
      // null.
      valid = (Boolean) evaluationData[0];
      startDate = (Date) evaluationData[1];
      expirationDate = (Date) evaluationData[2];
    } else {
      Object[] evaluationData = createEvaluationData();
      saveEvalString((String) evaluationData[0]);
      startDate = (Date) evaluationData[1];
      expirationDate = (Date) evaluationData[2];
      // A freshly created record is taken as valid without a digest check.
      valid = true;
    }
  }

  private String loadEvalString() {
    RebelLog.log("Reading evaluation data from /jrebel/evalString");
    Preferences pref = Preferences.userRoot().node("/jrebel");
    return pref.get("evalString", null);
  }

  private void saveEvalString(String evalString) {
    RebelLog.log("Saving evaluation data to/jrebel/evalString");
    Preferences pref = Preferences.userRoot().node("/jrebel");
    pref.put("evalString", evalString);
  }

  private synchronized static EvaluationPeriod getInstance() {
    if (instance == null) {
      instance = new EvaluationPeriod();
    }
    return instance;
  }

  @SuppressWarnings("unchecked")
  private static Object[] createEvaluationData() {
    try {
      HashMap data = new HashMap();
      Calendar c = new GregorianCalendar();
      // Separate copies keep the returned start date apart from the object serialized into the
      // record.
      Date startDate = (Date) c.getTime().clone();
      Date startDateForDisplay = (Date) c.getTime().clone();
      // Adding to DAY_OF_YEAR rolls over months and years: a start on day 350 of a 365-day year
      // expires on day 15 of the next.
      c.add(Calendar.DAY_OF_YEAR, 30);
      Date expirationDate = (Date) c.getTime().clone();

      // digest of the serialized start date lets later reads detect tampering
      MessageDigest md;
      md = MessageDigest.getInstance("SHA");
      md.update(serialize(startDate));
      byte[] digest = md.digest();

      data.put("start-date", startDate);
      data.put("digest", digest);

      byte[] plain = serialize(data);

      // Element 0 is the Base64 text to persist, element 1 the start date, element 2 the
      // expiration; the constructor reads them by these positions.
      return new Object[] { Base64.encode(plain), startDateForDisplay, expirationDate };
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException("Problem initializing JRebel diff file", e);
    }
  }

  private static Object[] parseEvaluationData(String evalString) {
    try {
      ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(evalString));
      // Only HashMap, Date and byte[] may be resolved; any other class name in the stream raises
      // InvalidClassException, which the IOException handler below turns into invalid data.
      ObjectInputStream ois = new ObjectInputStream(bais) {
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
          String name = desc.getName();
          if (!HashMap.class.getName().equals(name) && !Date.class.getName().equals(name)
              && !byte[].class.getName().equals(name)) {
            throw new InvalidClassException(name, "Unexpected class in evaluation data");
          }
          return super.resolveClass(desc);
        }
      };
      Map m = (Map) ois.readObject();
      Date startDate = (Date) m.get("start-date");
      byte[] oldDigest = (byte[]) m.get("digest");

      MessageDigest md;
      md = MessageDigest.getInstance("SHA");
      md.update(serialize(startDate));
      byte[] newDigest = md.digest();

      Calendar c = new GregorianCalendar();
      c.setTime(startDate);
      Date startDateForDisplay = (Date) c.getTime().clone();
      c.add(Calendar.DAY_OF_YEAR, 30);
      Date expirationDate = (Date) c.getTime().clone();

      // The dates are derived even when the digests differ, so a record that fails the check still
      // reports its dates.
      return new Object[] { MessageDigest.isEqual(oldDigest, newDigest), startDateForDisplay, expirationDate };
    } catch (NoSuchAlgorithmException e) {
      // Every failure returns the same three-element shape with valid false and null dates, which
      // the constructor unpacks without checks.
      return new Object[] { Boolean.FALSE, null, null };
    } catch (IOException e) {
      return new Object[] { Boolean.FALSE, null, null };
    } catch (ClassNotFoundException e) {
      return new Object[] { Boolean.FALSE, null, null };
    }
  }

  /**
   * Returns the object's Java serialization bytes, or null if writing fails; the digest check
   * relies on the start date giving the same bytes when written and when re-read.
   */
  private static byte[] serialize(Serializable object) {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(baos);
      oos.writeObject(object);
      oos.flush();
      return baos.toByteArray();
    } catch (IOException e) {
      return null;
    }
  }
}
