/*
 * Adds reload support to serialized field access in the class it is given. Its constructor that
 * takes an ObjectStreamField array is changed to mark a reloadable field set by growing offsets by
 * one. Each of the four get and set field-value methods gets three locals and a prologue that
 * tests that mark, then an editor. The editor reads or writes versioned fields by reflection and
 * otherwise runs the original call. At run time, the fields.length < offsets.length test in each
 * prologue is true only when the constructor grew offsets.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class SerializationFieldProcessor extends JavassistClassBytecodeProcessor {

  public void process(ClassPool classPool, ClassLoader classLoader, CtClass c)
      throws Exception {
    // Make package names known to Javassist
    classPool.importPackage("java.io");
    classPool.importPackage("java.lang.reflect");
    classPool.importPackage("java.util");
    classPool.importPackage("org.zeroturnaround.javarebel");
    classPool.importPackage("org.zeroturnaround.javarebel.integration.util");

    // Add reloading support for serialized field access
    try {
      // Only ClassNotFoundException is converted. NotFoundException from a missing method or
      // constructor, and CannotCompileException, propagate to the caller.
      instrumentConstructor(classPool, c);
      instrumentGetPrimFieldValues(classPool, c);
      instrumentSetPrimFieldValues(classPool, c);
      instrumentGetObjFieldValues(classPool, c);
      instrumentSetObjFieldValues(classPool, c);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  private void instrumentConstructor(ClassPool classPool, CtClass c)
      throws NotFoundException, CannotCompileException,
      ClassNotFoundException {
    // The array type name comes from Class.forName, cached in objStreamFieldArrayClass, and is
    // used to pick the constructor by its single parameter type.
    CtClass objStreamFieldArray =
        classPool.get((objStreamFieldArrayClass == null ?
            objStreamFieldArrayClass =
                Class.forName("[Ljava.io.ObjectStreamField;") :
            objStreamFieldArrayClass).getName());
    CtConstructor init = c.getDeclaredConstructor(new CtClass[] {
      objStreamFieldArray
    });
    // Declared before insertBefore because the inserted source assigns it and OffsetsFieldEditor's
    // replacement reads it.
    init.addLocalVariable("__isProxyClass", CtClass.booleanType);
    // Only the first entry whose getField is non-null decides the flag, through its declaring
    // class. If entries 0 and 1 have no Field and entry 2 has one, entry 2 decides. A null or
    // empty array, or one with no Field at all, leaves the flag false.
    init.insertBefore("{" +
                      "  __isProxyClass = false;" +
                      "  if ($1 != null) {" +
                      "    for (int i = 0; i < $1.length; i++) {" +
                      "      Field f = $1[i].getField();" +
                      "      if (f != null) {" +
                      "        __isProxyClass = ReloaderFactory.getInstance().isReloadableClass(f.getDeclaringClass());" +
                      "        break;" +
                      "      }" +
                      "    }" +
                      "  }" +
                      "}");
    // Runs after insertBefore, so the rewritten offsets writes see the flag set by the prologue.
    init.instrument(new OffsetsFieldEditor(this));
  }

  private void instrumentGetPrimFieldValues(ClassPool classPool, CtClass c)
      throws NotFoundException, CannotCompileException,
      ClassNotFoundException {
    CtMethod get = c.getDeclaredMethod("getPrimFieldValues");
    // These three locals are read by the replacement source that PrimValueGetterEditor generates.
    get.addLocalVariable("__isReloadableClass", CtClass.booleanType);
    get.addLocalVariable("__obj", classPool.get((objectClass == null ?
        objectClass = Class.forName("java.lang.Object") :
        objectClass).getName()));
    get.addLocalVariable("__i", CtClass.intType);
    // With a non-null $1, 4 fields and a 5-element offsets array, __isReloadableClass is true; a
    // null $1 makes it false. __i starts at -1 so the first keys read gives 0. The trace line is
    // built only for reloadable classes and only when tracing is enabled.
    get.insertBefore("{" +
                     "  __isReloadableClass = $1 != null && fields.length < offsets.length;" +
                     "  __obj = $1;" +
                     "  __i = -1;" +
                     "  if (__isReloadableClass) {" +
                     "    Logger log = LoggerFactory.getInstance();" +
                     "    if (log.isTraceEnabled())" +
                     "      log.trace(\"Serialization: Getting primitive field values of '\" + MiscUtil.identityToString(__obj) + \"'\");" +
                     "  }" +
                     "}");
    get.instrument(new PrimValueGetterEditor(this));
  }

  private void instrumentSetPrimFieldValues(ClassPool classPool, CtClass c)
      throws NotFoundException, CannotCompileException,
      ClassNotFoundException {
    CtMethod set = c.getDeclaredMethod("setPrimFieldValues");
    set.addLocalVariable("__isReloadableClass", CtClass.booleanType);
    set.addLocalVariable("__obj", classPool.get((objectClass == null ?
        objectClass = Class.forName("java.lang.Object") :
        objectClass).getName()));
    set.addLocalVariable("__i", CtClass.intType);
    // Same prologue as for getPrimFieldValues. Here it feeds PrimValueSetterEditor, whose
    // replacement boxes the call's third argument.
    set.insertBefore("{" +
                     "  __isReloadableClass = $1 != null && fields.length < offsets.length;" +
                     "  __obj = $1;" +
                     "  __i = -1;" +
                     "  if (__isReloadableClass) {" +
                     "    Logger log = LoggerFactory.getInstance();" +
                     "    if (log.isTraceEnabled())" +
                     "      log.trace(\"Serialization: Setting primitive field values of '\" + MiscUtil.identityToString(__obj) + \"'\");" +
                     "  }" +
                     "}");
    set.instrument(new PrimValueSetterEditor(this));
  }

  private void instrumentGetObjFieldValues(ClassPool classPool, CtClass c)
      throws NotFoundException, CannotCompileException,
      ClassNotFoundException {
    CtMethod get = c.getDeclaredMethod("getObjFieldValues");
    get.addLocalVariable("__isReloadableClass", CtClass.booleanType);
    get.addLocalVariable("__obj", classPool.get((objectClass == null ?
        objectClass = Class.forName("java.lang.Object") :
        objectClass).getName()));
    get.addLocalVariable("__i", CtClass.intType);
    // Object entries follow the primitive ones in the counter. With numPrimFields 3, __i starts at
    // 2 and the first keys read gives 3.
    get.insertBefore("{" +
                     "  __isReloadableClass = $1 != null && fields.length < offsets.length;" +
                     "  __obj = $1;" +
                     "  __i = numPrimFields - 1;" +
                     "  if (__isReloadableClass) {" +
                     "    Logger log = LoggerFactory.getInstance();" +
                     "    if (log.isTraceEnabled())" +
                     "      log.trace(\"Serialization: Getting object field values of '\" + MiscUtil.identityToString(__obj) + \"'\");" +
                     "  }" +
                     "}");
    get.instrument(new ObjValueGetterEditor(this));
  }

  private void instrumentSetObjFieldValues(ClassPool classPool, CtClass c)
      throws NotFoundException, CannotCompileException,
      ClassNotFoundException {
    // When no 3-parameter overload exists, the method returned by getDeclaredMethod is kept. With
    // several such overloads, the last one found wins.
    CtMethod set = c.getDeclaredMethod("setObjFieldValues");
    // On 17 the 2-argument method delegates to a private 3-argument one that does the copying.
    for (CtMethod m : c.getDeclaredMethods("setObjFieldValues"))
      if (m.getParameterTypes().length == 3)
        set = m;
    set.addLocalVariable("__isReloadableClass", CtClass.booleanType);
    set.addLocalVariable("__obj", classPool.get((objectClass == null ?
        objectClass = Class.forName("java.lang.Object") :
        objectClass).getName()));
    set.addLocalVariable("__i", CtClass.intType);
    // Same prologue as for getObjFieldValues. It is inserted into the chosen overload, whose first
    // argument is the target object.
    set.insertBefore("{" +
                     "  __isReloadableClass = $1 != null && fields.length < offsets.length;" +
                     "  __obj = $1;" +
                     "  __i = numPrimFields - 1;" +
                     "  if (__isReloadableClass) {" +
                     "    Logger log = LoggerFactory.getInstance();" +
                     "    if (log.isTraceEnabled())" +
                     "      log.trace(\"Serialization: Setting object field values of '\" + MiscUtil.identityToString(__obj) + \"'\");" +
                     "  }" +
                     "}");
    set.instrument(new ObjValueSetterEditor(this));
  }

  /**
   * Resolved by name on first use and cached. versionCheckClass is shared with the four value
   * editors, which write its name into their generated source.
   */
  static Class objStreamFieldArrayClass;
  static Class objectClass;
  static Class versionCheckClass;
}
