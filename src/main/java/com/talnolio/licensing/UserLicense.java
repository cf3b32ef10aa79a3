/*
 * Serializable holder for license bytes and their signature. Three loadInstance overloads each
 * read a single Java-serialized object from a file, a URL or a byte array and cast it to this
 * class. Each overload closes its source stream in a finally block, so the stream is released even
 * when deserialization fails.
 */
package com.talnolio.licensing;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Map;

/**
 * UserLicense holds the data and signature for one particular license.
 */
public class UserLicense implements Serializable {

  /**
   * Changing this value makes instances serialized earlier fail to deserialize with
   * InvalidClassException.
   */
  static final long serialVersionUID = 1L;

  private byte[] signature;

  private byte[] license;

  private Map dataMap;

  public byte[] getSignature() {
    return signature;
  }

  public void setSignature(byte[] signature) {
    this.signature = signature;
  }

  public byte[] getLicense() {
    return license;
  }

  public void setLicense(byte[] data) {
    this.license = data;
  }

  public static UserLicense loadInstance(File f) throws IOException, ClassNotFoundException {
    FileInputStream in = new FileInputStream(f);
    try {
      ObjectInputStream ois = new ObjectInputStream(in);
      // If the stream holds an object of another type, the cast throws ClassCastException.
      return (UserLicense) ois.readObject();
    } finally {
      in.close();
    }
  }

  public static UserLicense loadInstance(URL location) throws IOException, ClassNotFoundException {
    // The URL stream is opened before the try block, so a failure here leaves nothing to close.
    InputStream in = location.openStream();
    try {
      ObjectInputStream ois = new ObjectInputStream(in);
      return (UserLicense) ois.readObject();
    } finally {
      in.close();
    }
  }

  public static UserLicense loadInstance(byte[] serialized) throws IOException,
      ClassNotFoundException {
    ByteArrayInputStream bais = new ByteArrayInputStream(serialized);
    try {
      ObjectInputStream ois = new ObjectInputStream(bais);
      return (UserLicense) ois.readObject();
    } finally {
      // Closing a ByteArrayInputStream has no effect, but the structure matches the other two
      // loaders.
      bais.close();
    }
  }

}
