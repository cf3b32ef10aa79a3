/*
 * Makes a bean-property cache of the EL resolver rebuild itself after a class reload. The class
 * becomes a ClassEventListener, each constructor hands the reloader a WeakReference to the new
 * instance, and the property lookup first asks the reloader to check the bean class. Three field
 * layouts are tried in order, linked by the success flag. The first layout whose members are all
 * found gets an onClassEvent that flushes the Introspector caches and refills the property map.
 */
package org.zeroturnaround.javarebel.integration.javaxel;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class BeanELResolverBeanPropertiesCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader classLoader, CtClass clazz) throws Exception {
    // These imports let the generated source below use short names such as WeakReference, Method,
    // Modifier, ReloaderFactory and LoggerFactory.
    pool.importPackage("java.lang.ref");
    pool.importPackage("java.lang.reflect");
    pool.importPackage("org.zeroturnaround.javarebel");
    // The interface is added before any layout is tried, so it stays even when a layout lookup
    // fails later.
    clazz.addInterface(pool.get(ClassEventListener.class.getName()));

    CtConstructor cons[] = clazz.getConstructors();
    for (int i = 0; i < cons.length; i++) {
      // A WeakReference to the new instance is passed, not the instance itself.
      cons[i].insertAfter("ReloaderFactory.getInstance().addClassReloadListener(new WeakReference($0));");
    }

    // ClassEventListener requires priority(), so it is generated next to onClassEvent.
    CtMethod priority = CtNewMethod.make("public int priority() {" +
      "  return ClassEventListener.PRIORITY_DEFAULT;" +
      "}", clazz);
    clazz.addMethod(priority);

    boolean success = true;

    // Layout with a "type" field and a "properties" map
    try {
      // Throws NotFoundException when this layout is absent, which jumps to the catch before
      // anything of this layout has been added.
      CtMethod getMethod = clazz.getMethod("get", "(Ljavax/el/ELContext;Ljava/lang/String;)Ljavax/el/BeanELResolver$BeanProperty;");
      // checkAndReload on the bean class runs before each cached property is read, so a changed
      // bean class is checked first.
      getMethod.insertBefore("ReloaderFactory.getInstance().checkAndReload($0.type);");

      // isAssignableFrom makes the refresh run when the reloaded class is the cached type or one
      // of its supertypes. For example, if Sub extends Base and Base is reloaded, the cache for
      // Sub is rebuilt. Any other event type returns at once. An IntrospectionException is
      // rethrown as an ELException.
      CtMethod clearMethod = CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {" +
        "  if (eventType != ClassEventListener.EVENT_RELOADED || !clazz.isAssignableFrom($0.type)) return;" +
        "   LoggerFactory.getInstance().log(\"Reloading el cache for: \" + $0.type);" +
        "  java.beans.Introspector.flushFromCaches($0.type);" +
        "  $0.properties.clear();" +
        "  try {" +
        "    java.beans.BeanInfo info = java.beans.Introspector.getBeanInfo($0.type);" +
        "    java.beans.PropertyDescriptor[] pds = info.getPropertyDescriptors();" +
        "    for (int i = 0; i < pds.length; i++) {" +
        "      this.properties.put(pds[i].getName(), new javax.el.BeanELResolver$BeanProperty($0.type, pds[i]));" +
        "    }" +
        "  } catch (java.beans.IntrospectionException ie) {" +
        "    throw new javax.el.ELException(ie);" +
        "  }" +
        "}", clazz);
      clazz.addMethod(clearMethod);

      success = true;
    } catch (NotFoundException e) {
      success = false; // It could be some other version
    }
    // Layout with a getBeanProperty(String) method and a "propertyMap" or "map" field
    if (!success) {
      try {
        // If getBeanProperty is missing, the NotFoundException goes to the catch below and the
        // third layout is tried.
        CtMethod getMethod = clazz.getMethod("getBeanProperty", "(Ljava/lang/String;)Ljavax/el/BeanELResolver$BeanProperty;");

        // Both field lookups run before any change is made, so if neither propertyMap nor map
        // exists, the class reaches the third layout unmodified.
        String propertyHash;
        try {
          CtField propertyMap = clazz.getDeclaredField("propertyMap");
          propertyHash = "propertyMap";
        } catch (NotFoundException e) {
          CtField map = clazz.getDeclaredField("map");
          propertyHash = "map";
        }

        // These layouts keep no field with the bean class, so __class is added to hold it.
        CtField classField = new CtField(pool.get(Class.class.getName()), "__class", clazz);
        clazz.addField(classField);

        getMethod.insertBefore("ReloaderFactory.getInstance().checkAndReload(__class);");
        for (int i = 0; i < cons.length; i++) {
          // Each constructor stores its first argument in __class, so that argument is taken to be
          // the bean class.
          cons[i].insertAfter("__class = $1;");
        }

        // propertyHash puts the found map field's name into the generated source, for example
        // "$0.propertyMap.clear();". The descriptors are read inside the try, and the map is
        // refilled after it.
        CtMethod clearMethod = CtNewMethod.make(new StringBuffer()
          .append("public void onClassEvent(int eventType, Class clazz) {")
          .append("  if (eventType != ClassEventListener.EVENT_RELOADED || !clazz.isAssignableFrom($0.__class)) return; ")
          .append("  LoggerFactory.getInstance().log(\"Reloading el cache for: \" + $0.__class);")
          .append("  java.beans.Introspector.flushFromCaches($0.__class);")
          .append("  $0.").append(propertyHash).append(".clear();")
          .append("  java.beans.PropertyDescriptor[] descriptors;")
          .append("  try {")
          .append("    java.beans.BeanInfo info = java.beans.Introspector.getBeanInfo($0.__class);")
          .append("    descriptors = info.getPropertyDescriptors();")
          .append("  } catch (java.beans.IntrospectionException ie) {")
          .append("    throw new javax.el.ELException(ie);")
          .append("  }")
          .append("  for (int i = 0; i < descriptors.length; i++) {")
          .append("    $0.").append(propertyHash).append(".put(descriptors[i].getName(), new javax.el.BeanELResolver$BeanProperty($0.__class, descriptors[i]));")
          .append("  }")
          .append("}")
          .toString(), clazz);
        clazz.addMethod(clearMethod);

        success = true;
      } catch (NotFoundException e) {
        success = false;
      }
    }
    // Layout with "_propMap" and "_base" fields
    if (!success) {
      // Used only as a check: this throws NotFoundException when _propMap is absent. This layout
      // has no catch, so the exception leaves process.
      clazz.getDeclaredField("_propMap");
      CtMethod getBeanProperyM = clazz.getMethod("getBeanProperty", "(Ljava/lang/String;)Ljavax/el/BeanELResolver$BeanProperty;");
      // Both getBeanProperty and getProperties check _base, so either entry point picks up a
      // reload.
      getBeanProperyM.insertBefore("ReloaderFactory.getInstance().checkAndReload($0._base);");
      CtMethod getProperiesM = clazz.getDeclaredMethod("getProperties");
      getProperiesM.insertBefore("ReloaderFactory.getInstance().checkAndReload($0._base);");

      // The BeanProperty(Class, String, Method) constructor is looked up only to read its
      // modifiers.
      CtConstructor constructor = pool.get("javax.el.BeanELResolver$BeanProperty").getDeclaredConstructor(
        pool.get(new String[]{
          Class.class.getName(),
          String.class.getName(),
          Method.class.getName()}));
      // If that constructor is not public, the generated call adds a trailing null argument,
      // giving "new BeanProperty($0._base, propName, method , null)". Otherwise three arguments
      // are passed.
      boolean isPublic = Modifier.isPublic(constructor.getModifiers());
      // =========================
      // ==== start of method ====
      // =========================
      String forLamaToCompile =
        "public void onClassEvent(int eventType, Class clazz) {" +
          "  if (eventType != ClassEventListener.EVENT_RELOADED || !clazz.isAssignableFrom($0._base)) return; " +
          "  LoggerFactory.getInstance().log(\"Reloading el cache for: \" + $0._base);" +
          "  java.beans.Introspector.flushFromCaches($0._base);" +
          "  $0._propMap.clear();" +
          "  try {" +
          "    java.beans.BeanInfo info = java.beans.Introspector.getBeanInfo($0._base);" +
          "    java.beans.PropertyDescriptor[] descriptors = info.getPropertyDescriptors();" +
          "    for (int i = 0; i < descriptors.length; ++i) {" +
          "      java.beans.PropertyDescriptor descriptor = descriptors[i];" +
          "      $0._propMap.put(descriptor.getName(), new javax.el.BeanELResolver$BeanProperty($0._base, descriptor));" +
          "    }" +
          "" +
          "    Method[] methods = $0._base.getMethods();" +
          "    for (int i = 0; i < methods.length; ++i) {" +
          "      Method method = methods[i];" +
          "      String name = method.getName();" +
          "      if (method.getParameterTypes().length != 0) {" +
          "        continue;" +
          "      }" +
          "      if (!(Modifier.isPublic(method.getModifiers()))) {" +
          "        continue;" +
          "      }" +
          "      if (Modifier.isStatic(method.getModifiers())) {" +
          "        continue;" +
          "      }" +
          "      String propName;" +
          "      if (name.startsWith(\"get\")) {" +
          "        propName = java.beans.Introspector.decapitalize(name.substring(3));" +
          "      } else {" +
          "        if (!(name.startsWith(\"is\"))) {" +
          "          continue;" +
          "        }" +
          "        propName = java.beans.Introspector.decapitalize(name.substring(2));" +
          "      }" +
          "      if ($0._propMap.get(propName) != null) {" +
          "        continue;" +
          "      }" +
          "      $0._propMap.put(propName, new javax.el.BeanELResolver$BeanProperty($0._base, propName, method " + (isPublic ? "" : ", null") + "));" +
          "    }" +
          "  } catch (java.beans.IntrospectionException e) {" +
          "    throw new javax.el.ELException(e);" +
          "  }" +
        "}";
      // =======================
      // ==== end of method ====
      // =======================
        CtMethod clearMethod = CtNewMethod.make(forLamaToCompile, clazz);
        // The generated method first loads the Introspector descriptors. It then adds public,
        // non-static, no-argument get* and is* methods whose names are not yet in the map, for
        // example getName becomes "name" and isActive becomes "active".
        clazz.addMethod(clearMethod);
    }
  }
}
