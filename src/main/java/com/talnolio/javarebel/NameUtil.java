package com.talnolio.javarebel;

/**
* Helpers for building and recognizing the marker names of generated
* methods and fields.
*/

public abstract class NameUtil {

  /**
   * Removes the method or alias marker and everything after it from given name.
   * @param name input name
   * @return string without the marker
   */
  public static String stripMarker(String name) {
    // The method marker is tested first, so when both markers occur the cut is at the first
    // "$$M$", e.g. "foo$$A$bar$$M$(I)V" gives "foo$$A$bar". Replace and ID markers are never
    // stripped here.
    if (hasMethodMarker(name)) {
      return name.substring(0, name.indexOf("$$M$"));
    } else if (hasAliasMarker(name)) {
      return name.substring(0, name.indexOf("$$A$"));
    }
    return name;
  }

  /**
   * Checks if given name is constructor one, e.g. defined as <code>&lt;init&gt;</code>.
   * @param name input name
   * @return true if <code>&lt;init&gt;</code>, false otherwise
   */
  public static boolean isConstructorName(String name) {
    // An exact match only; a null name returns false because the call is made on the literal.
    return "<init>".equals(name);
  }

  /**
   * Checks if given name is Python style constructor one, e.g. defined as <code>__init__</code>.
   * @param name input name
   * @return true if <code>__init__</code>, false otherwise
   */
  public static boolean isPythonConstructor(String name) {
    // An exact match only; a null name returns false because the call is made on the literal.
    return "__init__".equals(name);
  }

  /**
   * Add method marker to given name
   * @param name input name
   * @param methodSig signature of the method
   * @return method name with marker
   */
  public static String addMethodMarker(String name, String methodSig) {
    // For "run" and "(I)V" this gives "run$$M$(I)V". A null argument is appended as the text
    // "null".
    return new StringBuffer().append(name).append("$$M$").append(methodSig).toString();
  }

  /**
   * Checks whether given name contains method marker or not
   * @param name input name
   * @return method marker flag, e.g. true if marked, false otherwise
   */
  public static boolean hasMethodMarker(String name) {
    // The marker counts wherever it occurs in the name, not only as a suffix. A null name throws
    // NullPointerException.
    return name.lastIndexOf("$$M$") != -1;
  }

  /**
   * Add alias marker to given name
   * @param name input name
   * @param newName new name
   * @return name with marker
   */
  public static String addAliasMarker(String name, String newName) {
    // For "foo" and "bar" this gives "foo$$A$bar".
    return new StringBuffer().append(name).append("$$A$").append(newName).toString();
  }

  /**
   * Checks whether given name contains alias marker or not
   * @param name input name
   * @return marker flag, e.g. true if marked, false otherwise
   */
  public static boolean hasAliasMarker(String name) {
    return name.lastIndexOf("$$A$") != -1;
  }

  /**
   * Add replace marker to given name
   * @param name input name
   * @param newName new name
   * @return name with marker
   */
  public static String addReplaceMarker(String name, String newName) {
    // For "foo" and "bar" this gives "foo$$R$bar". stripMarker does not remove this marker.
    return new StringBuffer().append(name).append("$$R$").append(newName).toString();
  }

  /**
   * Checks whether given name contains replace marker or not
   * @param name input name
   * @return marker flag, e.g. true if marked, false otherwise
   */
  public static boolean hasReplaceMarker(String name) {
    return name.lastIndexOf("$$R$") != -1;
  }

  /**
   * Add ID marker to given name
   * @param name input name
   * @return new name with marker
   */
  public static String addIdMarker(String name) {
    // Unlike the other markers, this one has no trailing "$" and no matching checker in this
    // class.
    return new StringBuffer().append(name).append("$$I").toString();
  }

  /**
   * Checks whether the name is a generated method wrapper name.
   * @param name input name
   * @return true if generated method wrapper, false otherwise
   */
  public static boolean isJrmaName(String name) {
    return name.startsWith("__jrma__");
  }

  /**
   * Create name for a generated method wrapper.
   * Long format: <code>__jrma__fromClass$origMethod$descr</code>
   * @param fromClass direct owner class
   * @param origMethod original method name
   * @param descr method descriptor
   * @return wrapper method name
   */
  public static String makeJrmaName(String fromClass, String origMethod, String descr) {
    // The format depends on a global setting, but both forms start with "__jrma__", so isJrmaName
    // recognizes either. Long form: "a/B", "run", "(Ljava/lang/String;)V" gives
    // "__jrma__a/B$run$(Ljava$lang$String;)V". fromClass is appended unchanged, and the descriptor
    // only has '/' replaced.
    if (ProductInfo.isShortNames()) {
      return new StringBuffer().append("__jrma__").append(MemberPool.internKey(fromClass, origMethod)).append("$").append(NameHash.intern(descr)).toString();
    } else {
      return new StringBuffer().append("__jrma__").append(fromClass).append("$").append(sanitizeName(origMethod)).append("$").append(descr.replace('/', '$')).toString();
    }
  }

  /**
   * Checks whether the name is a generated field getter name.
   * @param name input name
   * @return true if generated getter, false otherwise
   */
  public static boolean isGetName(String name) {
    return name.startsWith("__jr_get__");
  }

  /**
   * Create name for a generated field getter.
   * Long format: <code>__jr_get__fromClass$fieldName$fieldDesc</code>
   * @param fromClass field owner class
   * @param fieldName field name
   * @param fieldDesc field descriptor
   * @return getter name
   */
  public static String makeGetName(String fromClass, String fieldName, String fieldDesc) {
    // Both forms keep the "__jr_get__" prefix that isGetName tests. Long form: "Foo", "x", "I"
    // gives "__jr_get__Foo$x$I".
    if (ProductInfo.isShortNames()) {
      return new StringBuffer().append("__jr_get__").append(MemberPool.internKey(fromClass, fieldName)).append("$").append(NameHash.intern(fieldDesc)).toString();
    } else {
      return new StringBuffer().append("__jr_get__").append(fromClass).append("$").append(sanitizeName(fieldName)).append("$").append(fieldDesc.replace('/', '$')).toString();
    }
  }

  /**
   * Checks whether the name is a generated field setter name.
   * @param name input name
   * @return true if generated setter, false otherwise
   */
  public static boolean isSetName(String name) {
    return name.startsWith("__jr_set__");
  }

  /**
   * Create name for a generated field setter.
   * Long format: <code>__jr_set__fromClass$fieldName$fieldDesc</code>
   * @param fromClass field owner class
   * @param fieldName field name
   * @param fieldDesc field descriptor
   * @return setter name
   */
  public static String makeSetName(String fromClass, String fieldName, String fieldDesc) {
    // Both forms keep the "__jr_set__" prefix that isSetName tests. Long form: "Foo", "x", "I"
    // gives "__jr_set__Foo$x$I".
    if (ProductInfo.isShortNames()) {
      return new StringBuffer().append("__jr_set__").append(MemberPool.internKey(fromClass, fieldName)).append("$").append(NameHash.intern(fieldDesc)).toString();
    } else {
      return new StringBuffer().append("__jr_set__").append(fromClass).append("$").append(sanitizeName(fieldName)).append("$").append(fieldDesc.replace('/', '$')).toString();
    }
  }

  /**
   * Append the <code>__RS__</code> suffix to given name.
   * @param name input name
   * @return name suffixed by marker
   */
  public static String addRsSuffix(String name) {
    return new StringBuffer().append(name).append("__RS__").toString();
  }

  /**
   * Checks whether given name ends with the <code>__RS__</code> suffix.
   * @param name input name
   * @return true if suffixed, false otherwise
   */
  public static boolean isRsName(String name) {
    // Only a trailing suffix counts, so any text appended after "__RS__" hides it.
    return name.endsWith("__RS__");
  }

  /**
   * Checks if given method name is <code>__rebel_clinit</code> one
   * @param methodName input name
   * @return true if <code>__rebel_clinit</code>, false otherwise
   */
  public static boolean isRebelClinit(String methodName) {
    // Unlike isConstructorName, a null name throws NullPointerException here.
    return methodName.equals("__rebel_clinit");
  }

  /**
   * Create new name for super selector method or field.
   * Long format: <code>__jr_super_selector__$superName</code>
   * @param superName internal class name
   * @return new name for method or field
   */
  public static String makeSuperSelector(String superName) {
    // The name always has "$" after the prefix, while isSuperSelector tests the prefix without it.
    // Long form: "a/B" gives "__jr_super_selector__$a$B".
    if (ProductInfo.isShortNames()) {
      return new StringBuffer().append("__jr_super_selector__$").append(NameHash.intern(superName)).toString();
    } else {
      return new StringBuffer().append("__jr_super_selector__$").append(superName.replace('/', '$')).toString();
    }
  }

  /**
   * Checks if given name is <code>__jr_super_selector__</code> one
   * @param name input name
   * @return true if <code>__jr_super_selector__</code>, false otherwise
   */
  public static boolean isSuperSelector(String name) {
    return name.startsWith("__jr_super_selector__");
  }

  /**
   * Create new name for init selector method or field.
   * Long format: <code>__jr_init_selector__$superName</code>
   * @param superName internal class name
   * @return new name for method or field
   */
  public static String makeInitSelector(String superName) {
    // Long form: "a/B" gives "__jr_init_selector__$a$B".
    if (ProductInfo.isShortNames()) {
      return new StringBuffer().append("__jr_init_selector__$").append(NameHash.intern(superName)).toString();
    } else {
      return new StringBuffer().append("__jr_init_selector__$").append(superName.replace('/', '$')).toString();
    }
  }

  /**
   * Checks if given name is <code>__jr_init_selector__</code> one
   * @param name input name
   * @return true if <code>__jr_init_selector__</code>, false otherwise
   */
  public static boolean isInitSelector(String name) {
    return name.startsWith("__jr_init_selector__");
  }

  /**
   * Create new name for private selector method or field.
   * Long format: <code>__jr_private_selector__$superName</code>
   * @param superName internal class name
   * @return new name for method or field
   */
  public static String makePrivateSelector(String superName) {
    // Long form: "a/B" gives "__jr_private_selector__$a$B".
    if (ProductInfo.isShortNames()) {
      return new StringBuffer().append("__jr_private_selector__$").append(NameHash.intern(superName)).toString();
    } else {
      return new StringBuffer().append("__jr_private_selector__$").append(superName.replace('/', '$')).toString();
    }
  }

  /**
   * Checks if given name is <code>__jr_private_selector__</code> one
   * @param name input name
   * @return true if <code>__jr_private_selector__</code>, false otherwise
   */
  public static boolean isPrivateSelector(String name) {
    return name.startsWith("__jr_private_selector__");
  }

  /**
   * Create new name for the fields holder.
   * Long format: <code>__JR_FIELDS__$className</code>
   * @param className internal class name
   * @return new name for field
   */
  public static String makeFieldsName(String className) {
    // Long form: "a/B" gives "__JR_FIELDS__$a$B". isReservedName does not check this prefix.
    if (ProductInfo.isShortNames()) {
      return new StringBuffer().append("__JR_FIELDS__$").append(NameHash.intern(className)).toString();
    } else {
      return new StringBuffer().append("__JR_FIELDS__$").append(className.replace('/', '$')).toString();
    }
  }

  /**
   * Create new name prefixed with <code>has</code> for given owner and field.
   * Long format: <code>has</code> followed by owner and the sanitized field name
   * @param owner owner name
   * @param fieldName name of the field
   * @return new name
   */
  public static String makeHasName(String owner, String fieldName) {
    // There is no separator between the parts; long form "Foo" and "x" gives "hasFoox".
    if (ProductInfo.isShortNames()) {
      return new StringBuffer().append("has").append(MemberPool.internKey(owner, fieldName)).toString();
    } else {
      return new StringBuffer().append("has").append(owner).append(sanitizeName(fieldName)).toString();
    }
  }

  /**
   * '(', ')' and ' ' become '_', and ';', '/' and '[' become '$'. "(I)V" gives "_I_V",
   * "[Ljava/lang/String;" gives "$Ljava$lang$String$"; '<' and '>' are kept.
   */
  private static String sanitizeName(String name) {
    return name
        .replace('(', '_')
        .replace(')', '_')
        .replace(' ', '_')
        .replace(';', '$')
        .replace('/', '$')
        .replace('[', '$');
  }

  /**
   * Check whether the name is reserved and may not be used by application.
   * @param name the name.
   * @return true if reserved, false otherwise.
   */
  public static boolean isReservedName(String name) {
    // Generated accessor, wrapper and selector names are matched by prefix, other names only by
    // exact set membership. Marker, "__RS__" and fields-holder names are not reported here.
    return isJrmaName(name) ||
      isGetName(name) ||
      isSetName(name) ||
      isSuperSelector(name) ||
      isInitSelector(name) ||
      isPrivateSelector(name) ||
      ExcludedNames.RESERVED_METHOD_NAMES.contains(name);
  }

  /**
   * Check whether the name is excluded.
   * @param name the name.
   * @return true if excluded, false otherwise.
   */
  public static boolean isExcludedName(String name) {
    // Only the exact-name set is consulted; no generated prefix makes a name excluded.
    return ExcludedNames.RESERVED_FIELD_NAMES.contains(name);
  }

}
