package com.talnolio.javarebel;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * A class visitor which adds a serialVersionUID field to the class if one is
 * not present.
 */
public class SerialVersionUIDAdder extends ClassFilterVisitor {
  /** Collect member info only if this is true. */
  protected boolean collecting;

  /** Set to true if the class already has SVUID. */
  protected boolean hasSVUID;

  /** The class access flags. */
  protected int modifiers;

  /** The internal name of the class. */
  protected String className;

  /** The interfaces implemented by the class. */
  protected String[] interfaces;

  /** The summary of the fields in the class. */
  protected Collection svuidFields = new ArrayList();

  /** True if a static class initializer is present. */
  protected boolean hasStaticInitializer;

  /** The summary of the constructors in the class. */
  protected Collection svuidConstructors = new ArrayList();

  /** The summary of non-private methods in the class. */
  protected Collection svuidMethods = new ArrayList();

  /**
   * Creates a new {@link SerialVersionUIDAdder}.
   */
  public SerialVersionUIDAdder(ClassSink cs) {
    super(cs);
  }

  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    // DO NOT compute SVUID for enums (0x4000).
    collecting = (access & 0x4000) == 0;

    if (collecting) {
      this.className = name;
      this.modifiers = access;
      this.interfaces = interfaces;
    }

    super.visit(version, access, name, signature, superName, interfaces);
  }

  public ClassVisitorChain visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    if (collecting) {
      if ("<clinit>".equals(name)) {
        hasStaticInitializer = true;
      }

      // public, private, protected, static, final, synchronized, native,
      // abstract and strict
      int mods = access & 0xd3f;

      // non-private only
      if ((access & 2) == 0) {
        if ("<init>".equals(name)) {
          svuidConstructors.add(new MemberSignature(name, mods, desc));
        } else if (!"<clinit>".equals(name)) {
          svuidMethods.add(new MemberSignature(name, mods, desc));
        }
      }
    }
    // Methods go straight to cv whether or not they were collected.
    return cv.visitMethod(access, name, desc, signature, exceptions);
  }

  public FieldSink visitField(int access, String name, String desc, String signature, Object value) {
    if (collecting) {
      // An existing serialVersionUID stops collection, so visitEnd adds nothing. This field itself
      // is still recorded.
      if ("serialVersionUID".equals(name)) {
        collecting = false;
        hasSVUID = true;
      }
      // public, private, protected, static, final, volatile and transient
      int mods = access & 0xdf;

      // skip private static and private transient fields
      if (((access & 2) == 0) || ((access & 0x88) == 0)) {
        svuidFields.add(new MemberSignature(name, mods, desc));
      }
    }
    return super.visitField(access, name, desc, signature, value);
  }

  public void visitInnerClass(String name, String outerName, String innerName, int access) {
    // is this inner class the representation of this class?
    if ((outerName != null) && (innerName != null) && (className != null)) {
      // ensure innerName is a suffix of className
      int lengthIN = innerName.length();
      int lengthCN = className.length();
      int lengthON = outerName.length();
      // For example, className a/Outer$Inner has length 13, which equals 7 for a/Outer, plus 1,
      // plus 5 for Inner, with '$' at index 7. The inner-class access then replaces the class
      // modifiers.
      if (((lengthCN == (lengthON + 1 + lengthIN)) && className.startsWith(outerName) && className.endsWith(innerName))
          && (className.charAt(lengthON) == '$')) {
        modifiers = access;
      }
    }

    super.visitInnerClass(name, outerName, innerName, access);
  }

  public void visitEnd() {
    // The field is written through cv, bypassing this visitor's own visitField.
    if (collecting && !hasSVUID) {
      try {
        // static final synthetic
        cv.visitField(4120, "serialVersionUID", "J", null,
            new Long(computeSVUID()));
      } catch (Throwable e) {
        throw new RuntimeException("Error while computing SVUID for " + className, e);
      }

    }
    super.visitEnd();
  }

  /**
   * Computes the serial version UID value.
   * 
   * @return the serial version UID computed as defined by
   *         ObjectOutputStream.
   */
  protected long computeSVUID() throws IOException {
    ByteArrayOutputStream bytes = null;
    DataOutputStream data = null;
    long svuid = 0;
    try {
      bytes = new ByteArrayOutputStream();
      data = new DataOutputStream(bytes);

      // 1. The class name written using UTF encoding.
      data.writeUTF(className.replace('/', '.'));

      // 2. The class modifiers written as a 32-bit integer.
      int mods = modifiers;
      // interfaces (0x200) are abstract (0x400) only if they have methods
      if ((mods & 0x200) != 0) {
        // svuidMethods holds only non-private methods, so an interface with only private methods
        // is written as not abstract.
        mods = (svuidMethods.size() > 0) ? (mods | 0x400) : (mods & ~0x400);
      }
      // public, final, interface and abstract
      data.writeInt(mods & 0x611);

      // 3. The name of each interface sorted by name written using UTF
      // encoding.
      Arrays.sort(interfaces);
      for (int i = 0; i < interfaces.length; i++) {
        data.writeUTF(interfaces[i].replace('/', '.'));
      }

      // 4. For each field of the class sorted by field name (except
      // private static and private transient fields):
      //
      // 4.1 The name of the field in UTF encoding.
      // 4.2 The modifiers of the field written as a 32-bit integer.
      // 4.3 The descriptor of the field in UTF encoding.
      writeMembers(svuidFields, data, false);

      // 5. If a class initializer exists, write out the following: 5.1
      // The name of the method, <clinit>, in UTF encoding. 5.2 The
      // modifier of the method, java.lang.reflect.Modifier.STATIC,
      // written as a 32-bit integer. 5.3 The descriptor of the method,
      // ()V, in UTF encoding.
      if (hasStaticInitializer) {
        data.writeUTF("<clinit>");
        data.writeInt(8);
        data.writeUTF("()V");
      }

      // 6. For each non-private constructor sorted by method name and
      // signature:
      //
      // 6.1 The name of the method, <init>, in UTF encoding.
      // 6.2 The modifiers of the method written as a 32-bit integer.
      // 6.3 The descriptor of the method in UTF encoding.
      writeMembers(svuidConstructors, data, true);

      // 7. For each non-private method sorted by method name and
      // signature:
      //
      // 7.1 The name of the method in UTF encoding.
      // 7.2 The modifiers of the method written as a 32-bit integer.
      // 7.3 The descriptor of the method in UTF encoding.
      writeMembers(svuidMethods, data, true);

      data.flush();

      byte[] hash = sha(bytes.toByteArray());
      // 8. The SHA-1 algorithm is executed on the stream of bytes
      // produced by DataOutputStream and produces 20 bytes of
      // output.
      //
      // 9. The first eight bytes of the hash code are converted to a
      // long, where the first byte of the hash code is the least
      // significant byte of the long.
      for (int i = Math.min(hash.length, 8) - 1; i >= 0; i--) {
        // Builds the long from the end, so hash byte 0 becomes the lowest byte. For hash bytes 01
        // 02 03 04 05 06 07 08, the result is 0x0807060504030201.
        svuid = (svuid << 8) | (hash[i] & 0xFF);
      }
    } finally {
      if (data != null) {
        data.close();
      }
    }
    return svuid;
  }

  /**
   * Returns the SHA-1 of the given bytes.
   * 
   * @param bytes
   *            a byte array.
   * @return the SHA-1 of 'bytes'.
   */
  protected byte[] sha(final byte[] bytes) {
    try {
      // Any failure, including a missing algorithm, becomes UnsupportedOperationException.
      MessageDigest digest = MessageDigest.getInstance("SHA");
      return digest.digest(bytes);
    } catch (Exception e) {
      throw new UnsupportedOperationException(e.toString());
    }
  }

  /**
   * Writes the given members, sorted, to the given data output.
   * 
   * @param members
   *            a collection of {@link MemberSignature}.
   * @param output
   *            where the members must be written.
   * @param replaceDots
   *            whether slashes in descriptors are replaced with dots.
   */
  private static void writeMembers(final Collection members, final DataOutput output, final boolean replaceDots)
      throws IOException {
    int size = members.size();
    MemberSignature[] result = (MemberSignature[]) members.toArray(new MemberSignature[size]);
    // Sorted by name and then descriptor, using MemberSignature's ordering.
    Arrays.sort(result);
    for (int i = 0; i < size; ++i) {
      output.writeUTF(result[i].name);
      output.writeInt(result[i].access);
      // Fields keep slashes in their descriptors, while constructors and methods use dots.
      output.writeUTF(replaceDots ? result[i].descriptor.replace('/', '.') : result[i].descriptor);
    }
  }
}
