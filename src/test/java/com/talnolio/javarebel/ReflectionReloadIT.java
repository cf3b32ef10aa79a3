package com.talnolio.javarebel;

import static com.talnolio.javarebel.AgentRun.waitFor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;

/** Reflection sees a reloaded class as it is now. */
public class ReflectionReloadIT {

  private static final String MAIN = "package demo;\nimport java.lang.reflect.*;\nimport java.util.*;\n"
      + "public class Main {\n  public static void main(String[] a) throws Exception {\n"
      + "    while (true) {\n      Greeter g = new Greeter();\n"
      + "      List<String> names = new ArrayList<>();\n"
      + "      for (Method m : Greeter.class.getDeclaredMethods()) names.add(m.getName());\n"
      + "      Collections.sort(names);\n"
      + "      String line = \"methods=\" + names + \" ctors=\" + Greeter.class.getDeclaredConstructors().length;\n"
      + "      try { line += \" m2=\" + Greeter.class.getDeclaredMethod(\"m2\").invoke(g)\n"
      + "          + \" f2=\" + Greeter.class.getDeclaredField(\"f2\").get(g)\n"
      + "          + \" new=\" + Greeter.class.getDeclaredField(\"f2\").get(Greeter.class.getDeclaredConstructor(int.class).newInstance(9)); } catch (Exception e) { line += \" \" + e; }\n"
      + "      System.out.println(line);\n      Thread.sleep(500);\n    }\n  }\n}\n";
  private static final String V1 = "package demo;\npublic class Greeter {\n  public String m1() { return \"1\"; }\n}\n";
  private static final String V2 = "package demo;\npublic class Greeter {\n  public int f2 = 7;\n"
      + "  public Greeter() {}\n  public Greeter(int x) { f2 = x; }\n  public String m2() { return \"two\"; }\n}\n";

  @Test
  public void reflectionShowsTheReloadedClass() throws Exception {
    File dir = Files.createTempDirectory("reload-reflect").toFile();
    File src = new File(dir, "src/demo");
    src.mkdirs();
    Files.write(new File(src, "Main.java").toPath(), MAIN.getBytes(StandardCharsets.UTF_8));
    Files.write(new File(src, "Greeter.java").toPath(), V1.getBytes(StandardCharsets.UTF_8));
    File classes = new File(dir, "classes");
    AgentRun.compile(src.getParentFile(), classes, null, "demo/Main.java", "demo/Greeter.java");

    Process p = AgentRun.start(dir, null, Collections.<String>emptyList(), "classes", "demo.Main");
    try {
      waitFor(dir, "methods=[m1] ctors=1 ");
      Thread.sleep(1100);
      Files.write(new File(src, "Greeter.java").toPath(), V2.getBytes(StandardCharsets.UTF_8));
      AgentRun.compile(src.getParentFile(), classes, classes.getPath(), "demo/Greeter.java");
      // m1 removed, m2 and a constructor added, no generated member listed; the new members are used
      waitFor(dir, "methods=[m2] ctors=2 m2=two f2=7 new=9");
    } finally {
      p.destroyForcibly();
    }
  }

  private static final String ITEM_MAIN = "package demo;\nimport java.lang.reflect.*;\nimport java.util.*;\n"
      + "public class ItemMain {\n  public static void main(String[] a) throws Exception {\n"
      + "    Constructor<?> k = Item.class.getConstructor(List.class);\n    k.getGenericParameterTypes();\n"
      + "    while (true) {\n      Method code = Item.class.getMethod(\"code\");\n"
      + "      List<String> beans = new ArrayList<>();\n"
      + "      for (java.beans.PropertyDescriptor d : java.beans.Introspector.getBeanInfo(Item.class).getPropertyDescriptors()) beans.add(d.getName());\n"
      + "      String line = \"code=\" + code.getAnnotation(Tag.class).value() + code.getDeclaredAnnotations().length + code.isAnnotationPresent(Deprecated.class)\n"
      + "          + Arrays.toString(code.getExceptionTypes()) + \" label=\" + Item.class.getMethod(\"getLabel\").getParameterCount()\n"
      + "          + Item.class.getMethod(\"getLabel\").getParameters().length + \" beans=\" + beans\n"
      + "          + \" ctor=\" + k.getGenericParameterTypes()[0] + k.getTypeParameters()[0].getBounds()[0].getTypeName();\n"
      + "      try { Item.class.getDeclaredMethod(\"secret\").invoke(new Item()); line += \" secret=called\"; } catch (IllegalAccessException e) { line += \" secret=refused\"; }\n"
      + "      Field f = q.Lib.class.getField(\"count\");\n      Method n = q.Lib.class.getMethod(\"name\", List.class);\n"
      + "      line += \" lib=\" + f.getAnnotation(Deprecated.class).forRemoval() + f.getDeclaredAnnotations().length + f.getGenericType()\n"
      + "          + n.isAnnotationPresent(Deprecated.class) + Arrays.toString(n.getGenericParameterTypes()) + n.getParameterCount();\n"
      + "      try { Method w = Item.class.getMethod(\"weigh\", int.class, List.class);\n"
      + "        line += \" weigh=\" + w + w.getAnnotation(Tag.class).value() + Arrays.deepToString(w.getParameterAnnotations()) + w.getParameters().length\n"
      + "            + Arrays.toString(w.getGenericParameterTypes()) + Arrays.toString(w.getTypeParameters()); } catch (NoSuchMethodException e) { line += \" weigh=none\"; }\n"
      + "      System.out.println(line);\n      Thread.sleep(500);\n    }\n  }\n}\n";
  private static final String TAG = "package demo;\n@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)\n"
      + "public @interface Tag { String value(); }\n";
  private static final String ITEM1 = "package demo;\npublic class Item {\n  public Item() {}\n"
      + "  public <T extends Number> Item(java.util.List<T> l) {}\n  public String getLabel() { return \"a\"; }\n"
      + "  @Tag(\"c1\") public String code() { return \"1\"; }\n  private String secret() { return \"s\"; }\n}\n";
  private static final String ITEM2 = "package demo;\npublic class Item {\n  public Item() {}\n"
      + "  public <T extends CharSequence> Item(java.util.List<T> l) {}\n  public String getLabel() { return \"a\"; }\n"
      + "  public int getWeight() { return 2; }\n"
      + "  @Tag(\"c2\") @Deprecated public String code() throws java.io.IOException { return \"2\"; }\n  private String secret() { return \"s\"; }\n"
      + "  @Tag(\"w\") public <T extends CharSequence> int weigh(@Tag(\"p\") int x, java.util.List<T> l) { return x; }\n}\n";
  private static final String LIB = "package q;\npublic class Lib {\n  @Deprecated public java.util.List<String> count;\n"
      + "  @Deprecated public <T> void name(java.util.List<T> l) {}\n}\n";

  @Test
  public void methodsOfAReloadedClassAnswerAsTheNewClassAndJarClassesAsWithoutTheAgent() throws Exception {
    File dir = Files.createTempDirectory("reload-methods").toFile();
    File src = new File(dir, "src");
    AgentRun.write(new File(src, "demo/ItemMain.java"), ITEM_MAIN);
    AgentRun.write(new File(src, "demo/Tag.java"), TAG);
    AgentRun.write(new File(src, "demo/Item.java"), ITEM1);
    AgentRun.write(new File(src, "q/Lib.java"), LIB);
    File lib = new File(dir, "lib");
    AgentRun.compile(src, lib, null, "q/Lib.java");
    AgentRun.jar(new File(dir, "lib.jar"), lib);
    File classes = new File(dir, "classes");
    AgentRun.compile(src, classes, new File(dir, "lib.jar").getPath(), "demo/ItemMain.java", "demo/Tag.java", "demo/Item.java");

    String libLine = " lib=false1java.util.List<java.lang.String>true[java.util.List<T>]1";
    Process p = AgentRun.start(dir, null, Collections.<String>emptyList(), "classes" + File.pathSeparator + "lib.jar", "demo.ItemMain");
    try {
      waitFor(dir, "code=c11false[] label=00 beans=[class, label] ctor=java.util.List<T>java.lang.Number secret=refused" + libLine + " weigh=none");
      Thread.sleep(1100);
      AgentRun.write(new File(src, "demo/Item.java"), ITEM2);
      AgentRun.compile(src, classes, classes.getPath(), "demo/Item.java");
      // annotations, exceptions, parameters and generic types of the new version; no hidden receiver; private stays private
      waitFor(dir, "code=c22true[class java.io.IOException] label=00 beans=[class, label, weight] ctor=java.util.List<T>java.lang.CharSequence secret=refused"
          + libLine + " weigh=public int demo.Item.weigh(int,java.util.List)w[[@demo.Tag(\"p\")], []]2[int, java.util.List<T>][T]");
    } finally {
      p.destroyForcibly();
    }
  }

}
