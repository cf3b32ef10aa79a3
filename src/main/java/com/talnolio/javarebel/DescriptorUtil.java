/*
 * Represents a JVM type as a sort code plus a slice of a character buffer: offset and length into
 * buf. Primitive and void types are shared constants with no buffer. parseAt reads one type at an
 * offset, getArgumentTypes walks a method descriptor twice (count, then parse), and
 * appendDescriptor turns an instance back into descriptor text. The reflection helpers build
 * descriptor strings straight from Class, Method and Constructor objects. ofClass is the one path
 * that reparses such a string into an instance. The static methods near the end only delegate to
 * these under other names.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Parses and builds JVM type descriptors.
 */
public class DescriptorUtil {

  public static final DescriptorUtil VOID = new DescriptorUtil(0);

  public static final DescriptorUtil BOOLEAN = new DescriptorUtil(1);

  public static final DescriptorUtil CHAR = new DescriptorUtil(2);

  public static final DescriptorUtil BYTE = new DescriptorUtil(3);

  public static final DescriptorUtil SHORT = new DescriptorUtil(4);

  public static final DescriptorUtil INT = new DescriptorUtil(5);

  public static final DescriptorUtil FLOAT = new DescriptorUtil(6);

  public static final DescriptorUtil LONG = new DescriptorUtil(7);

  public static final DescriptorUtil DOUBLE = new DescriptorUtil(8);

  /** 0-8 as the constants above, 9 for arrays, 10 for objects */
  private final int sort;

  /**
   * Instances parsed from one string share that string's char array; only the slice described by
   * offset and length belongs to the instance.
   */
  private final char[] buf;

  /**
   * For objects the slice starts after the 'L', for arrays at the first '['.
   */
  private final int offset;

  /**
   * For objects this excludes the 'L' and ';', so it is the bare internal name length; for arrays
   * it covers the whole descriptor.
   */
  private final int length;

  private DescriptorUtil(final int sort) {
    // Primitive constants carry a null buffer and length 1, so only the sort-based branches of the
    // methods below apply to them.
    this(sort, null, 0, 1);
  }

  private DescriptorUtil(final int sort, final char[] buf, final int off,
                         final int len) {
    this.sort = sort;
    this.buf = buf;
    this.offset = off;
    this.length = len;
  }

  public static DescriptorUtil parse(final String desc) {
    char[] buf = desc.toCharArray();
    return parseAt(buf, 0);
  }

  /**
   * Reads a single type starting at offset and ignores anything after it; primitives return the
   * shared constants, so they can be compared with ==. A missing ';' runs the scan past the array
   * and throws ArrayIndexOutOfBoundsException.
   */
  private static DescriptorUtil parseAt(final char[] buf, int offset) {
    switch (buf[offset]) {
      case 'Z':
        return BOOLEAN;

      case 'C':
        return CHAR;

      case 'B':
        return BYTE;

      case 'S':
        return SHORT;

      case 'I':
        return INT;

      case 'F':
        return FLOAT;

      case 'J':
        return LONG;

      case 'D':
        return DOUBLE;

      case 'V':
        return VOID;

      case '[':
        // Example "[[Ljava/lang/String;" at offset 0: l climbs to 2 over the brackets, sees 'L',
        // scans to the ';' at index 19, giving length 20. For "[I" the length is 2.
        int l = 1;
        while (buf[offset + l] == '[') {
          ++l;
        }
        if (buf[offset + l] == 'L') {
          ++l;
          while (buf[offset + l] != ';') {
            ++l;
          }
        }
        return new DescriptorUtil(9, buf, offset, l + 1);

      default:
        // object type: the name between 'L' and ';'
        l = 1;
        while (buf[offset + l] != ';') {
          ++l;
        }
        return new DescriptorUtil(10, buf, offset + 1, l - 1);
    }
  }

  /**
   * Create the descriptor from internal class (slashed) name
   * @param internalName the slashed name
   * @return the descriptor
   */
  public static DescriptorUtil fromInternalName(final String internalName) {
    char[] buf = internalName.toCharArray();
    // A leading '[' means the name is already a full array descriptor; otherwise the buffer holds
    // the bare name, which matches the object slice layout, so "java/util/List" later renders as
    // "Ljava/util/List;".
    return new DescriptorUtil((buf[0] == '[') ? 9 : 10, buf, 0, buf.length);
  }

  public static DescriptorUtil ofClass(final Class clazz) {
    // Long is the one primitive not tested by name, so it is the final else. Non-primitives go
    // through getDescriptorOf and parse.
    if (clazz.isPrimitive()) {
      if (clazz == Integer.TYPE) {
        return INT;
      } else if (clazz == Void.TYPE) {
        return VOID;
      } else if (clazz == Boolean.TYPE) {
        return BOOLEAN;
      } else if (clazz == Byte.TYPE) {
        return BYTE;
      } else if (clazz == Character.TYPE) {
        return CHAR;
      } else if (clazz == Short.TYPE) {
        return SHORT;
      } else if (clazz == Double.TYPE) {
        return DOUBLE;
      } else if (clazz == Float.TYPE) {
        return FLOAT;
      } else {
        return LONG;
      }
    }
    return parse(getDescriptorOf(clazz));
  }

  public static DescriptorUtil[] getArgumentTypes(final String methodDesc) {
    char[] buf = methodDesc.toCharArray();
    // Offset 1 skips the '('. In the counting pass an 'L' consumes through its ';' and counts
    // once, while '[' is not counted because the element type after it is. Example
    // "(I[JLjava/lang/String;)V" counts I, J and the String, so size is 3.
    int off = 1;
    int size = 0;
    for (;;) {
      char car = buf[off++];
      if (car == ')') {
        break;
      } else if (car == 'L') {
        while (buf[off++] != ';')
          ;
        ++size;
      } else if (car != '[') {
        ++size;
      }
    }
    DescriptorUtil[] args = new DescriptorUtil[size];
    off = 1;
    size = 0;
    while (buf[off] != ')') {
      args[size] = parseAt(buf, off);
      // Objects store their length without 'L' and ';', so 2 is added back: the String above
      // advances by 18. Primitives advance by 1 and arrays by their full descriptor length.
      off += args[size].length + (args[size].sort == 10 ? 2 : 0);
      ++size;
    }
    return args;
  }

  public static DescriptorUtil getReturnType(final String methodDesc) {
    final int closeParen = methodDesc.indexOf(')');
    // Parsing starts right after ')', where the return type begins.
    return parseAt(methodDesc.toCharArray(), closeParen + 1);
  }

  public int getSort() {
    return sort;
  }

  public int getDimensions() {
    // Assumes an array: buf[offset] is the first '[', so counting starts at 1. "[[I" gives 2.
    int i = 1;
    while (buf[offset + i] == '[') {
      ++i;
    }
    return i;
  }

  public DescriptorUtil getElementType() {
    // Skips all brackets, so "[[I" yields INT rather than an int[] type.
    return parseAt(buf, offset + getDimensions());
  }

  public String getClassName() {
    switch (sort) {
      case 0:
        return "void";

      case 1:
        return "boolean";

      case 2:
        return "char";

      case 3:
        return "byte";

      case 4:
        return "short";

      case 5:
        return "int";

      case 6:
        return "float";

      case 7:
        return "long";

      case 8:
        return "double";

      case 9:
        // Example "[[I" becomes "int" plus two "[]" pairs, "int[][]".
        StringBuffer sb = new StringBuffer(getElementType().getClassName());
        for (int i = getDimensions(); i > 0; --i) {
          sb.append("[]");
        }
        return sb.toString();

      default:
        // Objects turn slashes into dots, "java/lang/String" to "java.lang.String".
        return new String(buf, offset, length).replace('/', '.');
    }
  }

  /**
   * Returns the characters of the underlying buffer covered by this type.
   * @return slice of descriptor
   */
  public String getDescriptorSlice() {
    // For objects this is the bare internal name without 'L' and ';'; for arrays it is the full
    // descriptor.
    return new String(buf, offset, length);
  }

  public String getDescriptor() {
    StringBuffer buf = new StringBuffer();
    appendDescriptor(buf);
    return buf.toString();
  }

  /**
   * Example: VOID with arguments INT and a String type gives "(ILjava/lang/String;)V".
   */
  public static String makeMethodDescriptor(DescriptorUtil rtype, DescriptorUtil[] dargs) {
    StringBuffer buf = new StringBuffer();
    buf.append('(');
    for (int i = 0; i < dargs.length; ++i) {
      dargs[i].appendDescriptor(buf);
    }
    buf.append(')');
    rtype.appendDescriptor(buf);
    return buf.toString();
  }

  private void appendDescriptor(final StringBuffer buf) {
    switch (sort) {
      case 0:
        buf.append('V');
        break;

      case 1:
        buf.append('Z');
        break;

      case 2:
        buf.append('C');
        break;

      case 3:
        buf.append('B');
        break;

      case 4:
        buf.append('S');
        break;

      case 5:
        buf.append('I');
        break;

      case 6:
        buf.append('F');
        break;

      case 7:
        buf.append('J');
        break;

      case 8:
        buf.append('D');
        break;

      case 9:
        // Array slices already contain the whole descriptor, so they are copied unchanged, while
        // object slices are wrapped back in 'L' and ';'.
        buf.append(this.buf, offset, length);
        break;

      default:
        buf.append('L');
        buf.append(this.buf, offset, length);
        buf.append(';');
        break;

    }
  }

  /**
   * Returns the internal name of the class: its binary name with dots
   * replaced by slashes.
   * @param clazz class literal
   * @return internal name
   */
  public static String getInternalName(final Class clazz) {
    // Class.getName gives the bracketed form for arrays, so String[] becomes
    // "[Ljava/lang/String;".
    return clazz.getName().replace('.', '/');
  }

  /**
   * Returns the descriptor corresponding to this class.
   * @param clazz class literal
   * @return descriptor for class
   */
  public static String getDescriptorOf(final Class clazz) {
    StringBuffer buf = new StringBuffer();
    appendClassDescriptor(buf, clazz);
    return buf.toString();
  }

  /**
   * Returns the constructor descriptor corresponding to this constructor.
   * @param constr constructor reference
   * @return constructor type descriptor
   */
  public static String getConstructorDescriptor(final Constructor constr) {
    final Class[] s = constr.getParameterTypes();
    StringBuffer buf = new StringBuffer();
    buf.append('(');
    for (int i = 0; i < s.length; ++i) {
      appendClassDescriptor(buf, s[i]);
    }
    // Constructors always get a void return in their descriptor.
    return buf.append(")V").toString();
  }

  /**
   * Returns the method descriptor corresponding to this method.
   * @param method method reference
   * @return method type descriptor
   */
  public static String getMethodDescriptor(final Method method) {
    final Class[] s = method.getParameterTypes();
    StringBuffer buf = new StringBuffer();
    buf.append('(');
    for (int i = 0; i < s.length; ++i) {
      appendClassDescriptor(buf, s[i]);
    }
    buf.append(')');
    appendClassDescriptor(buf, method.getReturnType());
    return buf.toString();
  }

  private static void appendClassDescriptor(final StringBuffer buf,
                                            final Class clazz)
  {
    Class d = clazz;
    // Each array level appends one '[' and steps to the component type until a primitive
    // (appended, then return) or a class (break) is reached. int[][] gives "[[I", String[] gives
    // "[Ljava/lang/String;".
    for (;;) {
      if (d.isPrimitive()) {
        char car;
        if (d == Integer.TYPE) {
          car = 'I';
        } else if (d == Void.TYPE) {
          car = 'V';
        } else if (d == Boolean.TYPE) {
          car = 'Z';
        } else if (d == Byte.TYPE) {
          car = 'B';
        } else if (d == Character.TYPE) {
          car = 'C';
        } else if (d == Short.TYPE) {
          car = 'S';
        } else if (d == Double.TYPE) {
          car = 'D';
        } else if (d == Float.TYPE) {
          car = 'F';
        } else {
          car = 'J';
        }
        buf.append(car);
        return;

      } else if (d.isArray()) {
        buf.append('[');
        d = d.getComponentType();

      } else {
        break;
      }
    }
    buf.append('L');
    String name = d.getName();
    int len = name.length();
    for (int i = 0; i < len; ++i) {
      char car = name.charAt(i);
      buf.append(car == '.' ? '/' : car);
    }
    buf.append(';');
  }

  public int getSize() {
    // Long and double take two local-variable or operand-stack slots; every other sort, void
    // included, reports 1.
    return (sort == 7 || sort == 8) ? 2 : 1;
  }

  public int getOpcodeOffset(final int opcode) {
    // Adds a per-sort offset to a base opcode. Opcodes 46 and 79 use the first table, where
    // boolean and byte share +5, char +6 and short +7. Any other opcode uses the second table,
    // where every int-like sort keeps the opcode and void adds 5. Example: 46 with SHORT gives 53;
    // any opcode with LONG adds 1.
    if (opcode == 46 || opcode == 79) {
      switch (sort) {
        case 1: // BOOLEAN
        case 3: // BYTE
          return opcode + 5;

        case 2: // CHAR
          return opcode + 6;

        case 4: // SHORT
          return opcode + 7;

        case 5: // INT
          return opcode;

        case 6: // FLOAT
          return opcode + 2;

        case 7: // LONG
          return opcode + 1;

        case 8: // DOUBLE
          return opcode + 3;

        default: // 0, 9 or 10 = VOID, ARRAY or OBJECT
          return opcode + 4;

      }
    } else {
      switch (sort) {
        case 0: // VOID
          return opcode + 5;

        case 1: // BOOLEAN
        case 2: // CHAR
        case 3: // BYTE
        case 4: // SHORT
        case 5: // INT
          return opcode;

        case 6: // FLOAT
          return opcode + 2;

        case 7: // LONG
          return opcode + 1;

        case 8: // DOUBLE
          return opcode + 3;

        default: // 9 or 10 = ARRAY or OBJECT
          return opcode + 4;

      }
    }
  }

  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof DescriptorUtil)) {
      return false;
    }
    DescriptorUtil t = (DescriptorUtil) o;
    if (sort != t.sort) {
      return false;
    }
    // Primitives match on sort alone; arrays and objects also need equal slice text, so instances
    // built from different buffers still compare equal when the characters agree.
    if (sort >= 9) { // ARRAY or OBJECT
      if (length != t.length) {
        return false;
      }
      int begin = offset;
      int tbegin = t.offset;
      for (int i = begin; i < begin + length; i++) {
        if (buf[i] != t.buf[tbegin + i - begin]) {
          return false;
        }
      }
    }
    return true;
  }

  public int hashCode() {
    // Folds the same slice characters that equals compares, so equal instances get equal hashes;
    // primitives hash to 13 times their sort.
    int hc = 13 * sort;
    if (sort >= 9) { // ARRAY or OBJECT
      for (int i = offset, end = i + length; i < end; i++) {
        hc = 17 * (hc + buf[i]);
      }
    }
    return hc;
  }

  public static DescriptorUtil toTypeName(String desc) {
    // This and the following static methods only forward to the parsing and reflection helpers
    // above under alternative names.
    return parse(desc);
  }

  public static DescriptorUtil toTypeName(Class clazz) {
    return ofClass(clazz);
  }

  public static DescriptorUtil toObjectType(String internalName) {
    return fromInternalName(internalName);
  }

  public static String toInternalName(Class clazz) {
    return getInternalName(clazz);
  }

  public static String internalName(Class clazz) {
    return getInternalName(clazz);
  }

  public static String typeDescriptor(Class clazz) {
    return getDescriptorOf(clazz);
  }

  public static String toDescriptor(Class clazz) {
    return getDescriptorOf(clazz);
  }

  public static String methodDescriptor(Method method) {
    return getMethodDescriptor(method);
  }

  public static String getMethodDescriptor(DescriptorUtil returnType, DescriptorUtil[] argumentTypes) {
    return makeMethodDescriptor(returnType, argumentTypes);
  }

  public static DescriptorUtil parseDescriptor(String desc) {
    return parse(desc);
  }

  public static DescriptorUtil getTypeKind(Class clazz) {
    return ofClass(clazz);
  }

  public int kind() {
    // Same value as getSort.
    return sort;
  }

  public String toString() {
    // Gives the descriptor form, such as "I" or "Ljava/lang/String;", not the Java class name.
    return getDescriptor();
  }
}
