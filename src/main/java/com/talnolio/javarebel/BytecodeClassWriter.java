package com.talnolio.javarebel;

import java.io.IOException;
import java.io.InputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

/**
 * Class-file writer behind a ClassSink. Flags are ASM's (1 compute maxs, 2 compute frames). The writer
 * is made in visit(), when the version is known: from major version 50 on, frames are computed, since
 * the adapters insert code without frames. Common super classes are read from class-file resources
 * (no class is loaded during a transform); java/lang/Object where they cannot be found.
 */
public class BytecodeClassWriter extends AsmBridge.SinkToAsmClassVisitor {
  private final int flags;
  private final ClassByteReader reader;
  private ClassWriter cw;

  public BytecodeClassWriter(int flags) {
    this(null, flags);
  }

  public BytecodeClassWriter(ClassByteReader reader, int flags) {
    super(null);
    this.reader = reader;
    this.flags = flags;
  }

  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    int f = flags;
    if ((version & 0xFFFF) >= 50) {
      f |= ClassWriter.COMPUTE_FRAMES;
    }
    cw = reader != null ? new Writer(reader, f) : new Writer(f);
    out = cw;
    super.visit(version, access, name, signature, superName, interfaces);
  }

  public byte[] toByteArray() {
    return cw.toByteArray();
  }

  private static final class Writer extends ClassWriter {
    Writer(int flags) {
      super(flags);
    }

    Writer(ClassReader reader, int flags) {
      super(reader, flags);
    }

    @Override
    protected String getCommonSuperClass(String type1, String type2) {
      ClassLoader loader = Thread.currentThread().getContextClassLoader();
      if (loader == null) {
        loader = ClassLoader.getSystemClassLoader();
      }
      Header h1 = Header.read(loader, type1);
      Header h2 = Header.read(loader, type2);
      if (h1 == null || h2 == null || h1.isInterface || h2.isInterface) {
        return "java/lang/Object";
      }
      for (String t = type1; t != null; ) {
        if (isAssignableFrom(loader, t, type2)) {
          return t;
        }
        Header h = Header.read(loader, t);
        t = h == null ? null : h.superName;
      }
      return "java/lang/Object";
    }

    private static boolean isAssignableFrom(ClassLoader loader, String superType, String type) {
      for (String t = type; t != null; ) {
        if (t.equals(superType)) {
          return true;
        }
        Header h = Header.read(loader, t);
        t = h == null ? null : h.superName;
      }
      return false;
    }
  }

  private static final class Header {
    final String superName;
    final boolean isInterface;

    Header(String superName, boolean isInterface) {
      this.superName = superName;
      this.isInterface = isInterface;
    }

    static Header read(ClassLoader loader, String internalName) {
      if ("java/lang/Object".equals(internalName)) {
        return new Header(null, false);
      }
      try (InputStream in = loader.getResourceAsStream(internalName + ".class")) {
        if (in == null) {
          return null;
        }
        ClassReader cr = new ClassReader(in);
        return new Header(cr.getSuperName(), (cr.getAccess() & 0x200) != 0);
      } catch (IOException | RuntimeException e) {
        return null;
      }
    }
  }
}
