/*
 * Builds the class written in place of a reloaded class. Its header, nest, fields and set of
 * methods come from the declared class, and the method bodies come from the visited new version.
 * visitMethod keeps members the declared class has with matching static and private flags. It
 * defers constructors the declared class lacks so a generated constructor can dispatch to them,
 * and it drops other new methods. Declared members that are never visited stay in pendingMethods
 * and get stub bodies in visitEnd. visit detects a changed superclass, and wrapped bodies then
 * throw instead, so visit must run before visitMethod.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class ProxyClassWriter extends ReloadableClassVisitor {
  private final VersionContext context;
  private final ClassBytes overrides;
  private final ClassBytes classData;
  private final ClassInfo classFile;
  private final FieldRegistry fieldRegistry;
  /**
   * Holds the declared methods and constructors not yet written. visitMethod, visitModernMethod
   * and emitMethodBody remove entries, and whatever remains when visitEnd runs gets a stub.
   */
  private final Set pendingMethods = new HashSet();
  /**
   * Holds the recorded bodies of visited constructors that the declared class lacks;
   * addErrorConstructor replays them inside its dispatching constructor.
   */
  private final List constructors = new ArrayList();
  /**
   * Set in visit when the visited super name differs from the initial class's. It switches
   * wrapMethod and addErrorConstructor to emitting the superclass-changed throw.
   */
  private boolean superChanged = false;
  private String superName;
  /**
   * These three are loaded through classForName the first time they are needed and reused
   * afterwards.
   */
  static Class noSuchMethodErrorClass;
  static Class selectorErrorClass;
  static Class superClassChangedErrorClass;

  public ProxyClassWriter(ClassSink csink, String name, VersionContext vc, boolean superModule) {
    super(csink, name, vc, superModule);
    this.context = vc;
    this.classFile = vc.getConfig();
    this.overrides = classFile.getInitialClass();
    this.classData = classFile.getDeclaredClass();
    this.fieldRegistry = new FieldRegistry(classData.getFields());

    // add all methods
    pendingMethods.addAll(classData.getMethods());
    pendingMethods.addAll(classData.getConstructors());
  }

  /**
   * When the superclass has changed, the body goes to a GuardedClassVisitor with a
   * ProxyErrorEmitter callback that writes the SuperClassChangedError throw. Otherwise it goes
   * through VersionedMethodVisitor.
   */
  private ClassVisitorChain wrapMethod(ClassVisitorChain delegate, int access, String name, String desc) {
    if (superChanged)
      return new GuardedClassVisitor(delegate, false, new ProxyErrorEmitter(this, access, name, desc), null);
    return new VersionedMethodVisitor(delegate, className, context, access, name, desc);
  }

  /** Records the visited super name and forwards the header of the declared class. */
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    this.superName = superName;
    // Example: if the initial class names A as its superclass and the visited version names B,
    // superChanged becomes true. The header below still uses the declared class's access, super
    // name and interfaces, not the visited ones.
    if (!superName.equals(classFile.getInitialClass().superName))
      superChanged = true;
    super.visit(version, classData.access, name, signature, classData.superName, classData.interfaces);
    // The nest of the loaded class too: a redefinition may not change it (Java 11+).
    if (classData.nestHost != null)
      cv.visitNestHost(classData.nestHost);
    for (Iterator i = classData.nestMembers.iterator(); i.hasNext();)
      cv.visitNestMember((String) i.next());
  }

  /** The new version's nest is dropped; visit wrote the loaded class's. */
  public void visitNestHost(String nestHost) {
  }

  public void visitNestMember(String nestMember) {
  }

  public void visitEnd() {
    StopWatchFactory stats = StopWatchFactory.start2("ProxyClassVisitor");
    try {
      addStaticInitializer();

      // if the declared class is not an interface (0x200), emit the
      // interface methods as well, those the loaded class has (a redefinition adds none)
      if ((classData.access & 0x200) == 0) {
        // emitMethodBody removes each emitted method from pendingMethods, so the stub loop below
        // does not write that method again.
        Iterator iter = interfaceMethods.iterator();
        while (iter.hasNext()) {
          MethodInfo minfo = (MethodInfo) iter.next();
          if (classData.getMethod(minfo.getName(), minfo.getDescriptor()) != null)
            emitMethodBody(minfo.getAccess(), minfo.getName(), minfo.getDescriptor(), null, minfo.getExceptions());
        }
      }

      // emit all the field definitions of the declared class
      fieldRegistry.applyTo(cv);

      // methods of the declared class that were not visited
      Iterator iter = pendingMethods.iterator();
      // Each method left here was never visited. Abstract ones get only a declaration, and the
      // others get a stub body. HashSet iteration order is not fixed, so the order of these
      // methods in the output is not fixed either.
      while (iter.hasNext()) {
        MethodInfo minfo = (MethodInfo) iter.next();
        ClassVisitorChain m = cv.visitMethod(minfo.getAccess(), minfo.getName(), minfo.getDescriptor(), null, minfo.getExceptions());
        BytecodeEmitter emit = new BytecodeEmitter(minfo.getAccess(), new MethodSignature2(minfo.getName(), minfo.getDescriptor()), m);
        if (!Modifier.isAbstract(minfo.getAccess())) {
          emit.visitCode();

          // Example: a public instance method foo()V with superIsModular set gets emitSuperCall
          // followed by emitSuperFallback. A constructor, a static or private method, or any
          // method when superIsModular is unset takes the throw branch.
          if (!"<init>".equals(minfo.getName()) && !Modifier.isStatic(minfo.getAccess()) && !Modifier.isPrivate(minfo.getAccess())
              && superIsModular) {
            ClassVisitorChain v = emit;

            emitSuperCall(v, minfo.getAccess(), minfo.getName(), minfo.getDescriptor());

            emitSuperFallback(emit, minfo.getAccess(), minfo.getName(), minfo.getDescriptor());
          } else {
            // no method to delegate to: throw a NoSuchMethodError
            emit.newInstance(DescriptorUtil.ofClass(noSuchMethodErrorClass == null ? (noSuchMethodErrorClass = classForName("java.lang.NoSuchMethodError")) : noSuchMethodErrorClass));
            emit.dup();
            // the message is the class name, method name and descriptor
            emit.push(className + '.' + minfo.getName() + minfo.getDescriptor());
            emit.invokeConstructor(DescriptorUtil.ofClass(noSuchMethodErrorClass == null ? (noSuchMethodErrorClass = classForName("java.lang.NoSuchMethodError")) : noSuchMethodErrorClass), MethodSignature2.parse("void <init>(String)"));
            emit.throwException();
          }
          emit.visitMaxs(0, 0);
        }
        emit.visitEnd();
      }

      super.visitEnd();
    } finally {
      // stats may be null. The finally block stops the stopwatch even when emitting throws.
      if (stats != null)
        stats.stop();
    }
  }

  /**
   * Creates the constructor that dispatches to the deferred constructors.
   */
  protected void addErrorConstructor() {
    // With no deferred constructors, the inherited version is used unchanged.
    if (constructors.isEmpty()) {
      super.addErrorConstructor();
      return;
    }

    int access = 4097; // public synthetic
    String name = "<init>";
    String desc = ExcludedNames.CALLBACK_DESCRIPTOR;
    ClassVisitorChain m = cv.visitMethod(access, name, desc, null, null);
    BytecodeEmitter ctor = new BytecodeEmitter(m, access, name, desc);
    ctor.visitCode();

    // if the structure of superclass is not the same in
    // current version, we must throw a superclass changed
    // error.
    if (superChanged) {
      // In this case the constructor only throws, and no deferred constructor body is emitted.
      emitCheck(ctor);
      ctor.returnVoid();
      ctor.visitMaxs(0, 0);
      ctor.visitEnd();
      return;
    }

    // execute the super constructor
    emitSuperCall(ctor, access, name, desc);

    // ensures that indexed fields are initialized
    BytecodeTransformer.emitIndexedFieldsInit(m, className, 4);

    // transform elements into a map sorted by key id
    IndexComparator cmp = new IndexComparator(this);
    // The TreeMap orders the deferred constructors by ascending key id. Two constructors with the
    // same key id share one key, and the later body replaces the earlier one.
    SortedMap methods = new TreeMap(cmp);
    Iterator iter = constructors.iterator();
    while (iter.hasNext()) {
      DeferredMethod d = (DeferredMethod) iter.next();
      methods.put(new MethodInfo(d.access, d.name, d.descriptor, (String[]) d.exceptions.toArray(new String[d.exceptions.size()])), d);
    }

    // defines the lookup table for the constructor definitions
    List methodInfos = new ArrayList(methods.keySet());
    List methodBodies = new ArrayList(methods.values());
    int[] methodIndices = new int[methodInfos.size()];
    Label[] labels = new Label[methodInfos.size()];
    Label labelDefault = new Label();
    for (int i = 0; i < labels.length; i++) {
      // The two arrays pair by position, so switch key i jumps to the body of the i-th constructor
      // in key-id order. Example: key ids 3 and 7 give the keys {3, 7} and two labels.
      methodIndices[i] = ((MethodInfo) methodInfos.get(i)).getKeyId();
      labels[i] = new Label();
    }

    // run the pre-callbacks of each deferred constructor
    for (int i = 0; i < labels.length; i++) {
      DeferredMethod info = (DeferredMethod) methodBodies.get(i);
      // Pre-callbacks write straight to m before the switch, so their code runs whichever case is
      // then taken.
      for (int prei = 0; prei < info.preCallbacks.size(); prei++) {
        ((Callback) info.preCallbacks.get(prei)).accept(m);
      }
    }

    // switch on the first argument
    ctor.loadArg(1);
    // A value that matches no key id jumps to labelDefault.
    ctor.tableSwitch(labelDefault, methodIndices, labels);
    for (int i = 0; i < labels.length; i++) {
      MethodInfo info = (MethodInfo) methodInfos.get(i);

      ctor.visitLabel(labels[i]);

      // The value loaded here is what storeArgumentsToLocals unpacks, following the deferred
      // constructor's descriptor, into locals starting at slot 5.
      ctor.loadArg(2);

      // unpack the arguments into locals
      BytecodeTransformer.storeArgumentsToLocals(ctor, m, info.getDescriptor(), 5);

      DeferredMethod method = (DeferredMethod) methodBodies.get(i);
      // Slot 4, given to SelfCallReplacer and LocalShiftAdapter, is the same slot passed to
      // emitIndexedFieldsInit above. The unpacked arguments start just after it, at slot 5.
      ClassVisitorChain method_visitor = new LocalShiftAdapter(new SelfCallReplacer(m, className, 4), 1, 4);
      // wraps with versioning

      method_visitor = wrapMethod(method_visitor, method.access, method.name, method.descriptor);

      // Replays the recorded body and then its post-callbacks through the wrapped visitor; a null
      // postCallbacks list counts as empty.
      method.bodyCallback.accept(method_visitor);

      int postis = method.postCallbacks == null ? 0 : method.postCallbacks.size();
      for (int posti = 0; posti < postis; posti++) {
        ((Callback) method.postCallbacks.get(posti)).accept(method_visitor);
      }
    }

    // Default case: pushes null, the class name and the selector value, then throws the error that
    // MethodLookup.resolveSelectorError returns.
    ctor.visitLabel(labelDefault);

    markLine(ctor, 50001);
    ctor.visitInsn(1); // ACONST_NULL
    ctor.push(className);
    ctor.loadArg(1);
    ctor.invokeStatic(DescriptorUtil.ofClass(selectorErrorClass == null ? (selectorErrorClass = classForName("com.talnolio.javarebel.MethodLookup")) : selectorErrorClass), MethodSignature2.parse("NoSuchMethodError resolveSelectorError(NoSuchMethodError, String, int)"));
    ctor.throwException();
    ctor.returnVoid();
    ctor.visitMaxs(0, 0);
    ctor.visitEnd();
  }

  // checks that the method exists in the declared class with the same
  // static and private modifiers
  private boolean isCompatible(MethodInfo info) {
    // For constructors, only the descriptor has to exist in the declared class; the access flags
    // are not compared.
    if ("<init>".equals(info.getName())) {
      return classData.getConstructor(info.getDescriptor()) != null;
    }
    MethodInfo mi;
    mi = classData.getMethod(info.getName(), info.getDescriptor());
    if (mi == null)
      return false;
    // The visited flags pass through adjustAccessFlags, while the declared flags are used as
    // stored. Example: a declared static method against visited flags that are not static after
    // adjustment fails the check.
    int ai = BytecodeTransformer.adjustAccessFlags(info.getAccess(), false);
    return Modifier.isStatic(mi.getAccess()) == Modifier.isStatic(ai) && Modifier.isPrivate(mi.getAccess()) == Modifier.isPrivate(ai);
  }

  public ClassVisitorChain visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    StopWatchFactory stats = StopWatchFactory.start2("ProxyClassVisitor");
    try {
      MethodInfo remMeth = new MethodInfo(access, name, desc, exceptions);
      // remMeth is the key later removed from interfaceMethods and pendingMethods. It is the
      // initial class's MethodInfo when that class has this name and descriptor, otherwise one
      // built from the visited arguments.
      MethodInfo sourceMeth = overrides.getMethod(name, desc);
      if (sourceMeth != null)
        remMeth = sourceMeth;
      // Compatibility is tested with the visited flags, not with remMeth's, and <clinit> skips the
      // test.
      if (!"<clinit>".equals(name) && !isCompatible(new MethodInfo(access, name, desc, exceptions))) {
        if ("<init>".equals(name)) {
          // incompatible constructors are dispatched from the generated constructor
          DeferredMethod deferred = new DeferredMethod(access, name, desc, signature, exceptions);
          constructors.add(deferred);
          // Returning the DeferredMethod as the visitor records the body for addErrorConstructor
          // instead of writing it now.
          return deferred;
        }
        // Any other method that fails the check is given no visitor here.
        return null;
      } else {
        // Except for <clinit>, the access flags and exceptions come from the declared method, so
        // the visited version cannot change them. isCompatible has already found this member in
        // the declared class.
        int targetAccess = name.equals("<clinit>") ? access : classData.findMethod(name, desc).getAccess();
        String[] targetExceptions = name.equals("<clinit>") ? exceptions : classData.findMethod(name, desc).getExceptions();
        // native methods
        if ((access & 0x100) != 0) {
          interfaceMethods.remove(remMeth);
          pendingMethods.remove(remMeth);
          return super.visitMethod(BytecodeTransformer.makeProtected(access), name, desc, signature, targetExceptions);
        }

        // abstract methods of an interface are passed through
        if ((classData.access & 0x200) != 0 && ((access & 0x400) != 0)) {
          interfaceMethods.remove(remMeth);
          pendingMethods.remove(remMeth);
          return super.visitMethod(targetAccess, name, desc, signature, targetExceptions);
        }

        if (name.equals("<init>")) {
          pendingMethods.remove(remMeth);
          return wrapMethod(visitWrappedMethod(targetAccess, name, desc, signature, targetExceptions, true), targetAccess, name, desc);
        } else if (name.equals("<clinit>")) {
          pendingMethods.remove(remMeth);
          return wrapMethod(visitClassInitializer(access, name, desc, signature, targetExceptions), access, name, desc);
        } else {
          interfaceMethods.remove(remMeth);
          // Removing the method from interfaceMethods keeps visitEnd from emitting a second body
          // for it.
          return visitModernMethod(access, targetAccess, name, desc, signature, targetExceptions);
        }
      }
    } finally {
      if (stats != null)
        stats.stop();
    }
  }

  // removes the method from the pending ones and visits it with its real
  // access flags
  private ClassVisitorChain visitModernMethod(int access, int targetAccess, String name, String desc, String signature, String[] exceptions) {
    MethodInfo remMeth;
    // This removal key uses the declared access, not the visited access.
    remMeth = new MethodInfo(targetAccess, name, desc, exceptions);
    pendingMethods.remove(remMeth);
    return wrapMethod(visitMethodWithAccess(access, targetAccess, name, desc, signature, exceptions), targetAccess, name, desc);
  }

  /**
   * visitEnd calls this only after finding the method in the declared class, so getMethod finds it
   * here.
   */
  private void emitMethodBody(int access, String name, String desc, String signature, String[] exceptions) {
    // get the real access flags
    int targetAccess = classData.getMethod(name, desc).getAccess();
    MethodInfo remMeth;
    remMeth = new MethodInfo(targetAccess, name, desc, exceptions);
    pendingMethods.remove(remMeth);
    emitMethod(targetAccess, name, desc, signature, exceptions);
  }

  /** Visits a field, keeping it only if it is compatible with the declared one. */
  public FieldSink visitField(int access, String name, String desc, String signature, Object value) {
    access = BytecodeTransformer.makePublic(access);
    if ((classData.access & 0x200) == 0)
      access = BytecodeTransformer.removeFinal(access);
    // A null return drops the visited field. An accepted field replaces the registry entry, and
    // visitEnd writes it through applyTo.
    return fieldRegistry.addField(access, name, desc, signature, value);
  }

  private void emitCheck(BytecodeEmitter emit) {
    markLine(emit, 50001);

    // throw new SuperClassChangedError(className, originalSuperClass,
    // currentSuperClass)
    emit.newInstance(DescriptorUtil.ofClass(superClassChangedErrorClass == null ? (superClassChangedErrorClass = classForName("com.talnolio.javarebel.SuperClassChangedError")) : superClassChangedErrorClass));
    emit.dup();
    // The constructor arguments, in order, are the class name with dots, the initial class's super
    // name as stored, and the visited super name with dots.
    emit.push(className.replace('/', '.'));
    emit.push(classFile.getInitialClass().superName);
    emit.push(superName.replace('/', '.'));
    emit.invokeConstructor(DescriptorUtil.ofClass(superClassChangedErrorClass == null ? (superClassChangedErrorClass = classForName("com.talnolio.javarebel.SuperClassChangedError")) : superClassChangedErrorClass), MethodSignature2.parse("void <init>(String,String,String)"));
    emit.throwException();
  }

  /**
   * Gives ProxyErrorEmitter access to the private emitCheck.
   */
  static void emitCheckFor(ProxyClassWriter writer, BytecodeEmitter emit) {
    writer.emitCheck(emit);
  }

  static Class classForName(String name) {
    try {
      // A missing class surfaces as a NoClassDefFoundError carrying the same message, so callers
      // need not handle a checked exception.
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
