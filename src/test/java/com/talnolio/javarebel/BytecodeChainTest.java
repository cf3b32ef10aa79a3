package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class BytecodeChainTest {
  private static final String NAME = ChainSample.class.getName();

  private static byte[] sampleBytes() throws Exception {
    try (InputStream in = ChainSample.class.getResourceAsStream("ChainSample.class")) {
      return in.readAllBytes();
    }
  }

  /** Defines the given bytes as ChainSample in a loader of its own. */
  private static Class<?> define(final byte[] bytes) throws Exception {
    ClassLoader loader = new ClassLoader(BytecodeChainTest.class.getClassLoader()) {
      private Class<?> sample;

      protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (NAME.equals(name)) {
          if (sample == null) {
            sample = defineClass(name, bytes, 0, bytes.length);
          }
          return sample;
        }
        return super.loadClass(name, resolve);
      }
    };
    return loader.loadClass(NAME);
  }

  @Test
  public void javac17ClassRunsThroughTheInstrumentingChain() throws Exception {
    final String internalName = NAME.replace('.', '/');
    final List<String> loaded = new ArrayList<>();
    Thread thread = Thread.currentThread();
    ClassLoader context = thread.getContextClassLoader();
    thread.setContextClassLoader(new ClassLoader(context) {
      protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        loaded.add(name);
        return super.loadClass(name, resolve);
      }
    });
    byte[] out;
    try {
      out = BytecodeTransformer.transformClassWith(sampleBytes(), new ProcessorBuilder() {
        public ClassSink build(ClassSink sink) {
          return new SerialVersionUIDAdder(new SynchronizedClassVisitor(StaticInitInjector.wrap(true, sink, internalName)));
        }
      }, 1, 4);
    } finally {
      thread.setContextClassLoader(context);
    }
    // frames were computed from class-file resources: no class was loaded during the transform
    assertEquals(new ArrayList<String>(), loaded);

    assertEquals(61, out[7]);
    Class<?> c = define(out);
    java.lang.reflect.Constructor<?> ctor = c.getDeclaredConstructor();
    ctor.setAccessible(true);
    final Object o = ctor.newInstance();
    final Method increment = c.getDeclaredMethod("increment");
    increment.setAccessible(true);
    assertFalse(Modifier.isSynchronized(increment.getModifiers()));

    Thread[] threads = new Thread[4];
    for (int i = 0; i < threads.length; i++) {
      threads[i] = new Thread(() -> {
        try {
          for (int k = 0; k < 10000; k++) {
            increment.invoke(o);
          }
        } catch (ReflectiveOperationException e) {
          throw new AssertionError(e);
        }
      });
      threads[i].start();
    }
    for (Thread t : threads) {
      t.join();
    }
    assertEquals(40001, increment.invoke(o));

    Method twice = c.getDeclaredMethod("twice", int.class);
    twice.setAccessible(true);
    assertEquals(14, twice.invoke(null, 7));
    Method withLambda = c.getDeclaredMethod("withLambda", int.class);
    withLambda.setAccessible(true);
    assertEquals(40001 + 40 + 2, withLambda.invoke(o, 2));
    Method pick = c.getDeclaredMethod("pick", boolean.class);
    pick.setAccessible(true);
    assertEquals(ChainSample.Left.class, pick.invoke(o, true).getClass());
    assertEquals(ChainSample.Right.class, pick.invoke(o, false).getClass());
    Method withFinally = c.getDeclaredMethod("withFinally", boolean.class);
    withFinally.setAccessible(true);
    assertEquals("ok-done", withFinally.invoke(o, false));
    assertEquals("caught-done", withFinally.invoke(o, true));

    java.lang.reflect.Field name = c.getDeclaredField("NAME");
    name.setAccessible(true);
    assertEquals("sample", name.get(null));
    java.lang.reflect.Field uid = c.getDeclaredField("serialVersionUID");
    uid.setAccessible(true);
    assertEquals(ObjectStreamClass.lookup(ChainSample.class).getSerialVersionUID(), uid.getLong(null));
  }

  @Test
  public void classVersionOfTheRunningJdkIsAccepted() throws Exception {
    byte[] bytes = sampleBytes();
    BytecodeTransformer.checkClassVersion(bytes);

    int running = (int) Float.parseFloat(System.getProperty("java.class.version"));
    bytes[6] = (byte) ((running + 1) >> 8);
    bytes[7] = (byte) (running + 1);
    try {
      BytecodeTransformer.checkClassVersion(bytes);
      fail();
    } catch (UnsupportedClassVersionError e) {
      assertEquals("Unsupported major version " + (running + 1), e.getMessage());
    }
  }
}
