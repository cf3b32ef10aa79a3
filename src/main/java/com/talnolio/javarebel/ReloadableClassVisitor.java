/*
 * Rewrites a class as it is loaded so its code can be swapped at run time. visit adds synthetic
 * fields for a class manager, an accessor, a check counter and field-value holders, plus synthetic
 * methods that fetch or refresh the accessor and dispatch calls to it by an int selector id. visit
 * then loads the superclass through the given loader, records the methods and protected fields it
 * exposes, and emits bridges so other code can reach those super members. Code that extends or
 * drives this visitor sends method bodies through visitMethodWithAccess, visitWrappedMethod or
 * visitClassInitializer, and calls addStaticInitializer so a new <clinit> sets up the static state
 * before running the renamed original initializer. Emitted code checks for a reload by comparing
 * the class's stored counter with HeartbeatThread.counter, and calls checkReload on the manager
 * only when the two differ.
 */
package com.talnolio.javarebel;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * One instance handles exactly one class: visit rejects any other name. The fields below hold what
 * visit learns, and the later add and emit steps read them.
 */
public abstract class ReloadableClassVisitor extends ClassFilterVisitor implements ExcludedNames, ClassVisitorHook {

  /**
   * Per-thread map from internal class name to the loader that is inside visit for that name.
   * visit puts the entry just before loading the superclass, and its finally block removes it. A
   * nested visit of the same name under the same loader on the same thread is therefore reported
   * as circular.
   */
  private static final ThreadLocal loadingClasses = new HashMapThreadLocal();

  /**
   * Supplies the loader that resolves the superclass and interfaces, and is handed to the
   * ReflectionMembers and BytecodeTransformer helpers.
   */
  private final LoaderDescriptor classLoaderHolder;

  /**
   * When false, emitAccessorFetch reads the accessor field directly, emitSuperCall emits nothing
   * and emitCheckCallWithFlag pushes null, so none of these helpers emits a call to __jr_check__.
   */
  private final boolean selectorsEnabled;

  /**
   * Methods visible through the superclass and the direct interfaces, filled by visit.
   * emitSuperFallback checks membership here to decide whether a method the class lacks can go to
   * a super owner with invokespecial. Stays empty for interfaces, because visit returns before
   * filling it.
   */
  protected Set inheritedMethods = new HashSet();

  /**
   * inheritedMethods with final methods removed; under modular handling it is narrowed further to
   * the methods the class loader can resolve.
   */
  protected Set interfaceMethods = new HashSet();

  /**
   * Loaded through the class loader in visit; stays null for interfaces, since visit returns
   * before loading it.
   */
  protected Class superClass;

  /**
   * Direct interfaces as passed to visit; superOwnerOf scans them in declaration order.
   */
  private String[] interfaces;

  /**
   * Filled on first use by superOwnerOf with the methods visible through the superclass alone (no
   * interfaces), so that reflection lookup runs at most once per class.
   */
  private Set superclassMethods;

  /**
   * Set from the 0x200 interface bit in visit. It selects the interface paths in
   * addStaticInitializer, visitClassInitializer and visitEnd.
   */
  protected boolean isInterface;

  /**
   * True when ReflectionMembers reports an instrumented superclass. emitSuperFallback then reaches
   * a missing method through the superclass's selectors instead of throwing NoSuchMethodError.
   */
  protected boolean superIsModular;

  /**
   * Set by visitClassInitializer when the original static initializer is seen.
   * addStaticInitializer reads it to decide whether to add a __rebel_clinit of its own, so that
   * its call to that method resolves.
   */
  protected boolean clinitWritten;

  /**
   * Internal name with slashes, such as com/foo/Bar; every emitted field and method reference to
   * this class uses it as the owner.
   */
  protected final String className;

  /**
   * Holds what AgentLocator.getPackageName returns for the dotted form of className; it is passed
   * to each getVisibleMethods call.
   */
  protected final String dottedClassName;

  /**
   * Never null after visit, because a missing superclass name becomes java/lang/Object; emitted
   * super calls and selector fallbacks use it as the owner.
   */
  private String superName;

  /**
   * Raw access flags from visit; emitStaticInit reads the interface bit from here.
   */
  private int accessFlags;

  /**
   * This and the static Class fields below are each looked up by name through classForName on
   * first use and cached; emitted code takes type names and descriptors from them.
   */
  static Class classManagerClass;
  
  static Class markerClass;

  static Class resolveErrorClass;

  static Class selectorErrorClass;

  static Class noSuchMethodErrorClass;

  static Class counterHolderClass;

  static Class stateHolderClass;

  static Class classManagerFactoryClass;

  static Class loaderClass;

  /**
   * Only stores state; no bytecode is written until visit is called.
   */
  public ReloadableClassVisitor(ClassSink next, String className, LoaderDescriptor classLoaderHolder, boolean selectorsEnabled) {
    super(next);
    this.className = className;
    // className is switched to dotted form before the package lookup, for example com/foo/Bar
    // becomes com.foo.Bar.
    this.dottedClassName = AgentLocator.getPackageName(className.replace('/', '.'));
    this.classLoaderHolder = classLoaderHolder;
    this.selectorsEnabled = selectorsEnabled;
  }

  private String getSuperName() {
    return this.superName;
  }

  private int getAccessFlags() {
    return this.accessFlags;
  }

  /**
   * Must be the first call for the class. It records the header, adds the synthetic members, then
   * loads the superclass and emits bridges for its constructors, overridable methods and protected
   * fields. Interfaces get only the static holder field and, unless they are annotations, an
   * abstract selector.
   */
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    if (!className.equals(name)) {
      throw new ClassMismatchException(this.className, name);
    }
    // The map lookup returns null when no visit is in progress for this name, so the check fails
    // only when the same loader is already visiting this class on this thread.
    if (classLoaderHolder.getClassLoader() == ((Map) loadingClasses.get()).get(className)) {
      throw new ClassCircularityError(className);
    }
    // The finally block stops the watch, and only when start2 returned a non-null value.
    StopWatchFactory sw = StopWatchFactory.start2("ProxyClassVisitor");
    try {
      // A null superclass name (as for java/lang/Object) is replaced so that getSuperName stays
      // usable as an invokespecial owner.
      if (superName == null) {
        superName = "java/lang/Object";
      }
      // 0x200 is the JVM ACC_INTERFACE bit.
      this.isInterface = (access & 0x200) != 0;
      this.superName = superName;
      this.interfaces = interfaces;
      this.accessFlags = access;
      // The header goes downstream before any field or method is added, because visitors of this
      // kind expect visit before visitField and visitMethod.
      super.visit(version, access, name, signature, superName, interfaces);

      // Access 4121 is public static final synthetic (0x1000|0x10|0x8|0x1). Every type, interfaces
      // included, gets this static holder, which emitStaticInit fills in <clinit>.
      cv.visitField(4121, "__JR_STATIC_FIELDS__", FIELD_VALUES_DESCRIPTOR, null, null);

      // interfaces that are not annotations get an abstract selector
      if ((access & 0x200) != 0 && (access & 0x2000) == 0) {
        // Access 5121 is public abstract synthetic. Classes that implement the interface therefore
        // need __jr_selector__ with this descriptor, which addInstanceSelector emits for every
        // class.
        super.visitMethod(5121, "__jr_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;", null, null);
      }

      // Interfaces stop here; the finally block still runs and removes a map entry that was never
      // put.
      if (isInterface) {
        return;
      }

      // Access 4225 is public transient synthetic, so the per-instance holder stays out of default
      // Java serialization; the getter from addFieldsGetter fills it lazily.
      cv.visitField(4225, "__JR_FIELDS__", FIELD_VALUES_DESCRIPTOR, null, null);

      // Access 4170 is private static volatile synthetic. The field keeps the last
      // HeartbeatThread.counter value that __jr_check__ or emitStaticInit stored.
      cv.visitField(4170, "_JR_CHECK_COUNTER_", "I", null, null);

      // The class manager, set once in emitStaticInit; __jr_check__ and __jr_update__ read it.
      cv.visitField(4170, "__JR_CLASS_MANAGER__", DescriptorUtil.getDescriptorOf((classManagerClass == null ? (classManagerClass = classForName("com.talnolio.javarebel.ReloadableClass")) : classManagerClass)), null, null);

      // The current accessor, typed by the id-marked name; __jr_update__ and emitStaticInit
      // replace it.
      cv.visitField(4170, "__JR_ACCESSOR__", "L" + NameUtil.addIdMarker(className) + ";", null, null);

      // 4122 access on the field added there is private static final synthetic.
      if (ProductInfo.canHotswap()) {
        addHotswapField();
      }
      // addCheckMethod runs for every class, check-flag mode included, because emitAccessorFetch
      // calls the no-argument __jr_check__ whenever selectors are enabled.
      addCheckMethod();
      addUpdateMethod();
      addFieldsGetter();
      addStaticFieldsGetter();
      addInstanceSelector();
      addStaticSelector();
      addSelector();
      addProxySelector();

      // The two blocks are exclusive: __jr_check__(Z) exists only in check-flag mode, while the
      // init selector and __jr_new__ exist only outside it with super delegation on.
      if (ProxyOptions.isCheckFlagMode()) {
        addCheckMethodWithFlag();
      }
      if (!ProxyOptions.isCheckFlagMode() && ProxyOptions.isSuperDelegationEnabled()) {
        addVoidSelector();
        addNewInstanceMethod();
      }

      ((Map) loadingClasses.get()).put(className, classLoaderHolder.getClassLoader());
      // The map entry put just above marks this class as in progress while the superclass loads,
      // since loading may visit other classes on this thread. The finally block clears it on every
      // exit, thrown errors included.
      try {
        superClass = classLoaderHolder.getClassLoader().loadClass(superName.replace('/', '.'));
        superIsModular = ReflectionMembers.hasInstrumentedSuper(superClass);

        // Visibility is computed from the superclass plus the direct interfaces; the sets derived
        // below all come from this one result.
        inheritedMethods = ReflectionMembers.getVisibleMethods(classLoaderHolder, superClass, interfaces, dottedClassName);
        // Only these overridable methods get protected bridges below; inheritedMethods keeps the
        // full set for emitSuperFallback.
        Set superMethods = ReflectionMembers.filterOverridable(inheritedMethods);
        interfaceMethods = ReflectionMembers.removeFinalMethods(inheritedMethods);

        // Under modular handling, methods and fields whose types this loader cannot resolve are
        // dropped, so no bridge refers to a type it cannot load.
        boolean modular = needsModularHandling();
        if (modular) {
          superMethods = ReflectionMembers.getResolvableMethods(classLoaderHolder.getClassLoader(), superMethods);
          interfaceMethods = ReflectionMembers.getResolvableMethods(classLoaderHolder.getClassLoader(), interfaceMethods);
        }

        // With delegation disabled, the member sets above are still kept for the fallbacks, but no
        // constructors, bridges or field accessors are emitted.
        if (ProxyOptions.isDelegationDisabled()) {
          return;
        }

        if (ProxyOptions.isSuperDelegationEnabled() && !ProxyOptions.isCheckFlagMode()) {
          for (Iterator i = ReflectionMembers.getConstructors(classLoaderHolder, superClass).iterator(); i.hasNext();) {
            MethodInfo info = (MethodInfo) i.next();
            // Constructors whose descriptor already contains the marker type's internal name are
            // skipped. Copying one would give addSuperConstructor a descriptor with two markers.
            if (info.getDescriptor().indexOf((markerClass == null ? (markerClass = classForName("com.talnolio.javarebel.ConstructorMarker")) : markerClass).getName().replace('.', '/')) == -1) {
              addSuperConstructor(superName, info);
            }
          }
        }

        for (Iterator i = superMethods.iterator(); i.hasNext(); ) {
          MethodInfo m = (MethodInfo) i.next();
          addDelegatingMethod(superName, m);
        }

        // Each protected field of the superclass chain gets a public getter and setter on this
        // class.
        Collection protectedFields = ReflectionMembers.getProtectedFields(classLoaderHolder, superClass);
        if (modular) {
          protectedFields = ReflectionMembers.getResolvableFields(classLoaderHolder.getClassLoader(), protectedFields);
        }
        for (Iterator i = protectedFields.iterator(); i.hasNext(); ) {
          FieldInfo3 f = (FieldInfo3) i.next();
          addFieldAccessor(f);
          addFieldSetter(f);
        }
      } catch (ClassNotFoundException e) {
        // A missing superclass or interface is wrapped as ClassLoadFailure; a NoClassDefFoundError
        // raised while loading becomes DependencyRuntimeException.
        throw new ClassLoadFailure(e);
      } catch (NoClassDefFoundError e) {
        throw new DependencyRuntimeException(e);
      }
    } finally {
      ((Map) loadingClasses.get()).remove(className);
      if (sw != null) {
        sw.stop();
      }
    }
  }

  /**
   * The error constructor is added last, and only for classes in check-flag mode.
   */
  public void visitEnd() {
    if (!isInterface && ProxyOptions.isCheckFlagMode()) {
      addErrorConstructor();
    }
    super.visitEnd();
  }

  /**
   * Not passed on: a redefinition may not change the list (Java 17), and a sealed proxy would
   * refuse a subclass that a reload adds, such as an enum constant given a body.
   */
  public void visitPermittedSubclass(String permittedSubclass) {
  }

  /**
   * True when modular handling is forced, when the class's own loader is modular, or when any
   * class in the superclass chain came from a modular loader. The walk stops at the first match.
   */
  private boolean needsModularHandling() {
    if (ProxyOptions.isModularForced() || SDKIntegrationImpl.isModularClassLoader(classLoaderHolder.getClassLoader())) {
      return true;
    } else {
      for (Class c = superClass; c != null; c = c.getSuperclass()) {
        if (SDKIntegrationImpl.isModularClassLoader(c.getClassLoader())) {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Access 4122 is private static final synthetic.
   */
  private void addHotswapField() {
    cv.visitField(4122, "__JR_HOTSWAP__", DescriptorUtil.getDescriptorOf(boolean.class), null, null);
  }

  /**
   * Access 4129 sets ACC_SYNCHRONIZED with public synthetic, so two threads calling the getter on
   * one instance cannot run the lazy initialisation at the same time.
   */
  private void addFieldsGetter() {
    BytecodeEmitter mg = new BytecodeEmitter(4129, new MethodSignature2(NameUtil.makeFieldsName(className), FIELD_VALUES_GETTER_DESCRIPTOR), null, null, cv);

    mg.visitCode();

    markLine(mg, 65533);

    Label end = new Label();
    mg.visitVarInsn(25, 0);
    mg.visitFieldInsn(180, className, "__JR_FIELDS__", FIELD_VALUES_DESCRIPTOR);
    // 199 is IFNONNULL: a holder that is already set skips emitFieldsInit.
    mg.visitJumpInsn(199, end);
    BytecodeTransformer.emitFieldsInit(mg, className);
    mg.visitLabel(end);

    // The field is read again instead of keeping a value on the stack, so both paths return what
    // the field holds after the branch.
    mg.visitVarInsn(25, 0);
    mg.visitFieldInsn(180, className, "__JR_FIELDS__", FIELD_VALUES_DESCRIPTOR);
    mg.returnValue();

    mg.visitMaxs(0, 0);
    mg.visitEnd();
  }

  /**
   * Access 4105 is public static synthetic. The method shares the holder field's name, which the
   * JVM allows because fields and methods are looked up separately.
   */
  private void addStaticFieldsGetter() {
    BytecodeEmitter mg = new BytecodeEmitter(4105, new MethodSignature2("__JR_STATIC_FIELDS__", STATIC_FIELD_VALUES_GETTER_DESCRIPTOR), null, null, cv);

    mg.visitCode();

    markLine(mg, 50001);

    // The accessor is fetched only for its side effect and then popped. With selectors enabled
    // this runs __jr_check__, which may call checkReload before the holder is returned.
    emitAccessorFetch(mg);

    mg.pop();

    mg.visitFieldInsn(178, className, "__JR_STATIC_FIELDS__", FIELD_VALUES_DESCRIPTOR);
    mg.returnValue();
    mg.visitMaxs(0, 0);
    mg.visitEnd();
  }

  /**
   * Public static synthetic factory whose return type is this class, built from the internal name,
   * for example Lcom/foo/Bar;.
   */
  private void addNewInstanceMethod() {
    BytecodeEmitter mg = new BytecodeEmitter(4105, new MethodSignature2("__jr_new__", "()" + DescriptorUtil.fromInternalName(className)), null, null, cv);
    mg.visitCode();

    markLine(mg, 50001);

    mg.newInstance(DescriptorUtil.fromInternalName(className));
    mg.returnValue();
    mg.visitMaxs(0, 0);
    mg.visitEnd();

  }

  /**
   * Reads the field from its declaring owner, for example field count of com.foo.Base becomes
   * getfield com/foo/Base.count (180 is GETFIELD). Being public, the getter lets code outside the
   * subclass hierarchy read a protected superclass field through this class.
   */
  private void addFieldAccessor(FieldInfo3 field) {
    String owner = field.owner.getName().replace('.', '/');
    BytecodeEmitter mg = new BytecodeEmitter(4097,
            new MethodSignature2(NameUtil.makeGetName(field.name, field.descriptor, className), "()" + field.descriptor), null, null, cv);
    mg.visitCode();

    markLine(mg, 50001);

    mg.loadThis();
    mg.visitFieldInsn(180, owner, field.name, field.descriptor);
    mg.returnValue();
    mg.visitMaxs(0, 0);
    mg.visitEnd();
  }

  /**
   * The setter's descriptor is the field type followed by void, for example (I)V for an int field;
   * 181 is PUTFIELD.
   */
  private void addFieldSetter(FieldInfo3 field) {
    String owner = field.owner.getName().replace('.', '/');
    BytecodeEmitter mg = new BytecodeEmitter(4097,
            new MethodSignature2(NameUtil.makeSetName(field.name, field.descriptor, className), "(" + field.descriptor + ")V"), null, null, cv);

    mg.visitCode();

    markLine(mg, 50001);

    mg.loadThis();    // this
    mg.loadArgs();    // value
    mg.visitFieldInsn(181, owner, field.name, field.descriptor);
    mg.returnValue();
    mg.visitMaxs(0, 0);

    mg.visitEnd();
  }

  /**
   * Public synthetic constructor with CALLBACK_DESCRIPTOR. It is reached only when the emitted
   * super call does not return early, and then it always ends by throwing.
   */
  protected void addErrorConstructor() {
    int acc = 4097;
    String name = "<init>";
    String desc = CALLBACK_DESCRIPTOR;
    BytecodeEmitter mg = new BytecodeEmitter(acc, new MethodSignature2(name, desc), null, null, cv);
    mg.visitCode();

    // With selectors enabled, a non-null accessor from the check makes this constructor invoke
    // itself on this class and return; otherwise control falls through to the error.
    emitSuperCall(mg, acc, name, desc);

    markLine(mg, 50001);

    // 1 is ACONST_NULL: a null error, className and argument 1 go to resolveSelectorError, and the
    // NoSuchMethodError it returns is thrown.
    mg.visitInsn(1);
    mg.push(className);
    mg.loadArg(1);
    mg.invokeStatic(DescriptorUtil.ofClass((resolveErrorClass == null ? (resolveErrorClass = classForName("com.talnolio.javarebel.MethodLookup")) : resolveErrorClass)), MethodSignature2.parse("NoSuchMethodError resolveSelectorError(NoSuchMethodError, String, int)"));
    mg.throwException();

    mg.endMethod();
  }

  /**
   * Void instance selector taking an id and argument array. It forwards to the accessor's
   * three-argument __jr_selector__, passing this as the receiver.
   */
  private void addVoidSelector() {
    BytecodeEmitter mv = new BytecodeEmitter(4097, new MethodSignature2(NameUtil.makeInitSelector(className), "(I[Ljava/lang/Object;)V"), null, null, cv);
    mv.visitCode();

    markLine(mv, 50001);

    String accessorName = NameUtil.addIdMarker(className);

    emitRefreshedAccessor(mv);

    // The refreshed accessor is already on the stack here; the id, this and the array are pushed
    // above it, so it becomes the interface receiver.
    markLine(mv, 65531);
    mv.loadArg(0);
    mv.loadThis();
    mv.loadArg(1);
    mv.visitMethodInsn(185, accessorName, "__jr_selector__", "(ILjava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;");
    markLine(mv, 65533);
    mv.returnValue();
    mv.visitMaxs(0, 0);
    mv.visitEnd();
  }

  /**
   * Public synthetic method that calls the superclass's __jr_selector__ with invokespecial on
   * this, giving code a way to reach the superclass selector rather than this class's override.
   */
  private void addSelector() {
    BytecodeEmitter mv = new BytecodeEmitter(4097, new MethodSignature2(NameUtil.makeSuperSelector(className), "(I[Ljava/lang/Object;)Ljava/lang/Object;"), null, null, cv);
    mv.visitCode();

    markLine(mv, 65531);
    mv.loadThis();
    mv.loadArgs();
    mv.visitMethodInsn(183, getSuperName(), "__jr_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;");
    markLine(mv, 65533);
    mv.returnValue();
    mv.visitMaxs(0, 0);

    mv.visitEnd();
  }

  /**
   * Static selector. It asks the accessor first; on RebelRuntimeException it tries the
   * superclass's static selector; on NoSuchMethodError from that it throws the error built by
   * resolveSelectorError.
   */
  private void addStaticSelector() {
    BytecodeEmitter mv = new BytecodeEmitter(4105, new MethodSignature2("__jr_static_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;"), null, null, cv);
    mv.visitCode();

    markLine(mv, 50001);

    String accessorName = NameUtil.addIdMarker(className);

    emitRefreshedAccessor(mv);

    markLine(mv, 65531);
    mv.loadArgs();
    Label selectorErrorStart = new Label();
    Label selectorErrorEnd = new Label();
    Label selectorErrorHandler = new Label();
    // The handler covers only the interface call between the two labels; 185 is INVOKEINTERFACE.
    mv.visitTryCatchBlock(selectorErrorStart, selectorErrorEnd, selectorErrorHandler, DescriptorUtil.getInternalName((selectorErrorClass == null ? (selectorErrorClass = classForName("com.talnolio.javarebel.RebelRuntimeException")) : selectorErrorClass)));
    mv.visitLabel(selectorErrorStart);
    mv.visitMethodInsn(185, accessorName, "__jr_static_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;");
    mv.visitLabel(selectorErrorEnd);
    mv.visitLineNumber(65533, selectorErrorEnd);
    mv.returnValue();

    mv.visitLabel(selectorErrorHandler);
    mv.visitLineNumber(65531, selectorErrorHandler);
    // A JVM handler starts with only the exception on the stack, so after popping it the arguments
    // are loaded again for the fallback.
    mv.pop(); // selectorError

    mv.loadArgs();
    Label noMethodError = new Label();
    Label noMethodErrorEnd = new Label();
    mv.visitTryCatchBlock(noMethodError, noMethodErrorEnd, noMethodErrorEnd, DescriptorUtil.getInternalName((noSuchMethodErrorClass == null ? (noSuchMethodErrorClass = classForName("java.lang.NoSuchMethodError")) : noSuchMethodErrorClass)));
    mv.visitLabel(noMethodError);
    // 184 is INVOKESTATIC on the superclass; a superclass without this static method raises the
    // NoSuchMethodError caught below.
    mv.visitMethodInsn(184, getSuperName(), "__jr_static_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;");
    markLine(mv, 65533);
    mv.returnValue();

    mv.visitLabel(noMethodErrorEnd);
    mv.visitLineNumber(65533, noMethodErrorEnd);

    // The caught NoSuchMethodError stays on the stack as the first argument, followed by className
    // and the id.
    mv.push(className);
    mv.loadArg(0);
    mv.invokeStatic(DescriptorUtil.ofClass((resolveErrorClass == null ? (resolveErrorClass = classForName("com.talnolio.javarebel.MethodLookup")) : resolveErrorClass)), MethodSignature2.parse("NoSuchMethodError resolveSelectorError(NoSuchMethodError, String, int)"));
    mv.throwException();
    mv.visitMaxs(0, 0);

    mv.visitEnd();
  }

  /**
   * Instance selector with the same three-step chain as the static one, except that the last step
   * can run a default method instead of always throwing.
   */
  private void addInstanceSelector() {
    BytecodeEmitter mv = new BytecodeEmitter(4097, new MethodSignature2("__jr_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;"), null, null, cv);
    mv.visitCode();

    markLine(mv, 50001);

    String accessorName = NameUtil.addIdMarker(className);

    emitRefreshedAccessor(mv);

    markLine(mv, 65531);
    mv.loadArg(0);
    mv.loadThis();
    mv.loadArg(1);

    Label selectorErrorStart = new Label();
    Label selectorErrorEnd = new Label();
    Label selectorErrorHandler = new Label();
    mv.visitTryCatchBlock(selectorErrorStart, selectorErrorEnd, selectorErrorHandler, DescriptorUtil.getInternalName((selectorErrorClass == null ? (selectorErrorClass = classForName("com.talnolio.javarebel.RebelRuntimeException")) : selectorErrorClass)));
    mv.visitLabel(selectorErrorStart);
    mv.visitMethodInsn(185, accessorName, "__jr_selector__", "(ILjava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;");
    mv.visitLabel(selectorErrorEnd);
    mv.visitLineNumber(65533, selectorErrorEnd);
    mv.returnValue();

    mv.visitLabel(selectorErrorHandler);
    mv.visitLineNumber(65531, selectorErrorHandler);
    mv.pop(); // selectorError

    mv.loadThis();
    mv.loadArgs();

    Label noMethodError = new Label();
    Label noMethodErrorEnd = new Label();
    mv.visitTryCatchBlock(noMethodError, noMethodErrorEnd, noMethodErrorEnd, DescriptorUtil.getInternalName((noSuchMethodErrorClass == null ? (noSuchMethodErrorClass = classForName("java.lang.NoSuchMethodError")) : noSuchMethodErrorClass)));
    mv.visitLabel(noMethodError);
    // 183 is INVOKESPECIAL, so the superclass's own __jr_selector__ runs and not an override from
    // this class.
    mv.visitMethodInsn(183, getSuperName(), "__jr_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;");
    markLine(mv, 65533);
    mv.returnValue();

    mv.visitLabel(noMethodErrorEnd);
    mv.visitLineNumber(65533, noMethodErrorEnd);

    // A default method that a reload added to an interface runs from there; else the error.
    mv.push(className);
    mv.loadArg(0);
    mv.loadThis();
    mv.loadArg(1);
    // The arguments are the caught error, className, the id, this and the argument array; the
    // result of invokeAddedDefault becomes the selector's return value.
    mv.invokeStatic(DescriptorUtil.ofClass((resolveErrorClass == null ? (resolveErrorClass = classForName("com.talnolio.javarebel.MethodLookup")) : resolveErrorClass)), MethodSignature2.parse("Object invokeAddedDefault(NoSuchMethodError, String, int, Object, Object[])"));
    mv.returnValue();
    mv.visitMaxs(0, 0);

    mv.visitEnd();
  }

  /**
   * Selector named by makePrivateSelector. It asks only the accessor: on RebelRuntimeException
   * there is no superclass fallback, and it throws the result of resolveSelectorError.
   */
  private void addProxySelector() {
    BytecodeEmitter mg = new BytecodeEmitter(4097, new MethodSignature2(NameUtil.makePrivateSelector(className), "(I[Ljava/lang/Object;)Ljava/lang/Object;"), null, null, cv);

    mg.visitCode();

    markLine(mg, 50001);

    String accessorName = NameUtil.addIdMarker(className);

    emitRefreshedAccessor(mg);

    mg.loadArg(0);
    mg.loadThis();
    mg.loadArg(1);
    Label selectorErrorStart = new Label();
    Label selectorErrorEnd = new Label();
    Label selectorErrorHandler = new Label();
    mg.visitTryCatchBlock(selectorErrorStart, selectorErrorEnd, selectorErrorHandler, DescriptorUtil.getInternalName((selectorErrorClass == null ? (selectorErrorClass = classForName("com.talnolio.javarebel.RebelRuntimeException")) : selectorErrorClass)));
    mg.visitLabel(selectorErrorStart);
    mg.visitMethodInsn(185, accessorName, "__jr_selector__", "(ILjava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;");
    mg.visitLabel(selectorErrorEnd);
    mg.returnValue();

    mg.visitLabel(selectorErrorHandler);
    mg.pop(); // selectorError

    mg.visitInsn(1);
    mg.push(className);
    mg.loadArg(0);
    mg.invokeStatic(DescriptorUtil.ofClass((resolveErrorClass == null ? (resolveErrorClass = classForName("com.talnolio.javarebel.MethodLookup")) : resolveErrorClass)), MethodSignature2.parse("NoSuchMethodError resolveSelectorError(NoSuchMethodError, String, int)"));
    mg.throwException();

    mg.visitMaxs(0, 0);

    mg.visitEnd();
  }

  /**
   * Expects an accessor on the stack and leaves one there at the label. A non-null value jumps
   * straight there; null is replaced by running __jr_update__ and reading the new field value.
   */
  private void emitAccessorRefresh(BytecodeEmitter mg, Label label) {
    mg.dup();
    mg.ifNonNull(label);
    mg.pop();
    mg.visitMethodInsn(184, className, "__jr_update__", "()V");
    mg.visitFieldInsn(178, className, "__JR_ACCESSOR__", "L" + NameUtil.addIdMarker(className) + ";");
  }

  /**
   * Leaves a non-null-checked accessor on the stack: fetched first, then refreshed through
   * __jr_update__ if it was null.
   */
  private void emitRefreshedAccessor(BytecodeEmitter mg) {
    emitAccessorFetch(mg);
    Label label = new Label();
    emitAccessorRefresh(mg, label);
    mg.visitLabel(label);
  }

  /**
   * In check-flag mode this pushes the result of __jr_check__(true), which is null unless the
   * accessor changed; otherwise it pushes the accessor itself.
   */
  private void emitAccessorLookup(ClassVisitorChain y) {
    if (ProxyOptions.isCheckFlagMode()) {
      emitCheckCall(y);
    } else {
      emitAccessorFetch(y);
    }
  }

  /**
   * With selectors enabled, this emits a prologue: when the lookup gives a non-null value, the
   * method calls itself on this class, returns that result, and skips the rest of the body.
   */
  protected void emitSuperCall(ClassVisitorChain mv, int acc, String name, String desc) {
    if (!selectorsEnabled) {
      return;
    }

    BytecodeEmitter mg = new BytecodeEmitter(mv, acc, name, desc);
    Label label = new Label();

    markLine(mv, 65532);

    emitAccessorLookup(mv);

    // 198 is IFNULL; a null lookup result continues into the code after the label.
    mg.visitJumpInsn(198, label);

    markLine(mv, 65531);
    // Bit 8 is ACC_STATIC: instance methods push this and use invokespecial (183), static methods
    // use invokestatic (184).
    if ((acc & 8) == 0) {
      mg.loadThis();
    }
    mg.loadArgs();
    mg.visitMethodInsn((acc & 8) == 0 ? 183 : 184, className, name, desc);
    mg.returnValue();

    mg.visitLabel(label);
  }

  /**
   * Pushes the accessor: a plain GETSTATIC when selectors are off, or the result of
   * __jr_check__(), which may first run a reload check.
   */
  protected void emitAccessorFetch(ClassVisitorChain mv) {
    String accessorName = NameUtil.addIdMarker(className);
    if (!selectorsEnabled) {
      mv.visitFieldInsn(178, className, "__JR_ACCESSOR__", "L" + accessorName + ";");
    } else {
      markLine(mv, 65532);
      mv.visitMethodInsn(184, className, "__jr_check__", "()L" + accessorName + ";");
    }
  }

  private void emitCheckCall(ClassVisitorChain mv) {
    emitCheckCallWithFlag(mv, true);
  }

  /**
   * Without selectors, null is pushed so callers see "no change" and continue into the normal
   * body.
   */
  private void emitCheckCallWithFlag(ClassVisitorChain mv, boolean flag) {
    if (!selectorsEnabled) {
      mv.visitInsn(1);
      return;
    }

    String accessorName = NameUtil.addIdMarker(className);

    markLine(mv, 65532);

    // 4 is ICONST_1 and 3 is ICONST_0, pushing the boolean argument of __jr_check__(Z).
    mv.visitInsn(flag ? 4 : 3);
    mv.visitMethodInsn(184, className, "__jr_check__", "(Z)L" + accessorName + ";");
  }

  /**
   * Access 4108 is protected static synthetic. The method returns the accessor field, running
   * checkReload first only when the counter moved. Example: with HeartbeatThread.counter 7 and the
   * stored counter 5, it stores 7, calls checkReload if a manager is set, and returns the
   * accessor. A second call while the counter is still 7 returns at once.
   */
  private void addCheckMethod() {
    String accessorName = NameUtil.addIdMarker(className);

    ClassVisitorChain mg = (cv.visitMethod(4108, "__jr_check__", "()L" + accessorName + ";", null, null));
    mg.visitCode();

    Label update = new Label();

    mg.visitFieldInsn(178, DescriptorUtil.getInternalName((counterHolderClass == null ? (counterHolderClass = classForName("com.talnolio.javarebel.HeartbeatThread")) : counterHolderClass)), "counter", "I");
    mg.visitFieldInsn(178, className, "_JR_CHECK_COUNTER_", "I");
    // 159 is IF_ICMPEQ: equal counters jump straight to returning the accessor.
    mg.visitJumpInsn(159, update);

    markLine(mg, 50001);

    mg.visitFieldInsn(178, DescriptorUtil.getInternalName((counterHolderClass == null ? (counterHolderClass = classForName("com.talnolio.javarebel.HeartbeatThread")) : counterHolderClass)), "counter", "I");
    // The counter is stored before checkReload, so later calls with the same counter value skip
    // the check even while this one is still running.
    mg.visitFieldInsn(179, className, "_JR_CHECK_COUNTER_", "I");

    mg.visitFieldInsn(178, className, "__JR_CLASS_MANAGER__", DescriptorUtil.getDescriptorOf((classManagerClass == null ? (classManagerClass = classForName("com.talnolio.javarebel.ReloadableClass")) : classManagerClass)));
    // A null manager, which can occur before emitStaticInit has set it, skips checkReload.
    mg.visitJumpInsn(198, update);

    markLine(mg, 50002);

    mg.visitFieldInsn(178, className, "__JR_CLASS_MANAGER__", DescriptorUtil.getDescriptorOf((classManagerClass == null ? (classManagerClass = classForName("com.talnolio.javarebel.ReloadableClass")) : classManagerClass)));
    mg.visitMethodInsn(182, DescriptorUtil.getInternalName((classManagerClass == null ? (classManagerClass = classForName("com.talnolio.javarebel.ReloadableClass")) : classManagerClass)), "checkReload", "()V");

    mg.visitLabel(update);

    mg.visitFieldInsn(178, className, "__JR_ACCESSOR__", "L" + accessorName + ";");
    mg.visitInsn(176);
    mg.visitMaxs(0, 0);
    mg.visitEnd();
  }

  /**
   * Returns the new accessor only when checkReload replaced it; otherwise it returns null. With
   * flag true and an unchanged counter it returns null without checking; flag false always checks.
   * When hotswap is possible, a partially reloaded class also yields null.
   */
  private void addCheckMethodWithFlag() {
    String accessorName = NameUtil.addIdMarker(className);

    ClassVisitorChain mg = (cv.visitMethod(4108, "__jr_check__", "(Z)L" + accessorName + ";", null, null));
    mg.visitCode();

    Label update = new Label();
    Label noUpdate = new Label();
    Label changed = new Label();

    Label end = new Label();

    // 21 is ILOAD of the boolean argument; 153 is IFEQ, so false skips the counter comparison.
    mg.visitVarInsn(21, 0);
    mg.visitJumpInsn(153, noUpdate);

    mg.visitFieldInsn(178, DescriptorUtil.getInternalName((counterHolderClass == null ? (counterHolderClass = classForName("com.talnolio.javarebel.HeartbeatThread")) : counterHolderClass)), "counter", "I");
    mg.visitFieldInsn(178, className, "_JR_CHECK_COUNTER_", "I");
    mg.visitJumpInsn(159, update);

    mg.visitLabel(noUpdate);

    markLine(mg, 50001);

    mg.visitFieldInsn(178, DescriptorUtil.getInternalName((counterHolderClass == null ? (counterHolderClass = classForName("com.talnolio.javarebel.HeartbeatThread")) : counterHolderClass)), "counter", "I");
    mg.visitFieldInsn(179, className, "_JR_CHECK_COUNTER_", "I");

    mg.visitFieldInsn(178, className, "__JR_CLASS_MANAGER__", DescriptorUtil.getDescriptorOf((classManagerClass == null ? (classManagerClass = classForName("com.talnolio.javarebel.ReloadableClass")) : classManagerClass)));
    mg.visitJumpInsn(198, update);

    markLine(mg, 50002);

    // When hotswap is possible, the partial-reload flag stays on the stack under the accessors for
    // the changed branch to test.
    if (ProductInfo.canHotswap()) {
      mg.visitFieldInsn(178, className, "__JR_CLASS_MANAGER__", DescriptorUtil.getDescriptorOf((classManagerClass == null ? (classManagerClass = classForName("com.talnolio.javarebel.ReloadableClass")) : classManagerClass)));
      mg.visitMethodInsn(182, DescriptorUtil.getInternalName((classManagerClass == null ? (classManagerClass = classForName("com.talnolio.javarebel.ReloadableClass")) : classManagerClass)), "isPratiallyReloaded", "()Z");
    }

    mg.visitFieldInsn(178, className, "__JR_ACCESSOR__", "L" + accessorName + ";");
    mg.visitFieldInsn(178, className, "__JR_CLASS_MANAGER__", DescriptorUtil.getDescriptorOf((classManagerClass == null ? (classManagerClass = classForName("com.talnolio.javarebel.ReloadableClass")) : classManagerClass)));
    mg.visitMethodInsn(182, DescriptorUtil.getInternalName((classManagerClass == null ? (classManagerClass = classForName("com.talnolio.javarebel.ReloadableClass")) : classManagerClass)), "checkReload", "()V");
    mg.visitFieldInsn(178, className, "__JR_ACCESSOR__", "L" + accessorName + ";");
    // compare the accessor from before and after the reload check
    mg.visitInsn(90);
    // 166 is IF_ACMPNE; only the new accessor stays on the stack for the changed branch.
    mg.visitJumpInsn(166, changed);

    // 87 is POP; an unchanged accessor and, with hotswap, the partial flag are dropped before null
    // is returned.
    if (ProductInfo.canHotswap()) {
      mg.visitInsn(87);
    }
    mg.visitInsn(87);

    // Reached on an unchanged counter, a null manager or an unchanged accessor; pushes null and
    // jumps to the ARETURN (176).
    mg.visitLabel(update);
    mg.visitInsn(1);
    mg.visitJumpInsn(167, end);

    mg.visitLabel(changed);
    if (ProductInfo.canHotswap()) {
      // 95 is SWAP, bringing the partial flag to the top. IFEQ returns the new accessor when the
      // flag is false; when it is true, the accessor is replaced by null.
      mg.visitInsn(95);
      mg.visitJumpInsn(153, end);
      mg.visitInsn(87);
      mg.visitInsn(1);
    }

    mg.visitLabel(end);
    mg.visitInsn(176);
    mg.visitMaxs(0, 0);
    mg.visitEnd();
  }

  /**
   * Access 4108 is protected static synthetic; the method replaces the accessor with a fresh one
   * from the manager.
   */
  private void addUpdateMethod() {
    ClassVisitorChain mg = (cv.visitMethod(4108, "__jr_update__", "()V", null, null));
    mg.visitCode();
    markLine(mg, 50001);
    String accessorName = NameUtil.addIdMarker(className);
    mg.visitFieldInsn(178, className, "__JR_CLASS_MANAGER__", DescriptorUtil.getDescriptorOf((classManagerClass == null ? (classManagerClass = classForName("com.talnolio.javarebel.ReloadableClass")) : classManagerClass)));

    // Passes false to newAccessor; emitStaticInit passes true on first setup.
    mg.visitInsn(3);
    mg.visitMethodInsn(182, DescriptorUtil.getInternalName((classManagerClass == null ? (classManagerClass = classForName("com.talnolio.javarebel.ReloadableClass")) : classManagerClass)), "newAccessor", "(Z)Ljava/lang/Object;");
    // 192 is CHECKCAST to the id-marked accessor type before storing.
    mg.visitTypeInsn(192, accessorName);
    mg.visitFieldInsn(179, className, "__JR_ACCESSOR__", "L" + accessorName + ";");

    mg.visitInsn(177);

    mg.visitMaxs(0, 0);
    mg.visitEnd();
  }

  /**
   * Writes the class's new <clinit>. An interface whose own initializer was already kept by
   * visitClassInitializer gets nothing more; a class with no initializer first receives a
   * __rebel_clinit so the call below resolves.
   */
  protected void addStaticInitializer() {
    if (clinitWritten && isInterface) {
      return;
    }
    if (!clinitWritten && !isInterface) {
      addRebelClinit();
    }

    // Access 8 is static; this method replaces the original initializer, which
    // visitClassInitializer renamed.
    BytecodeEmitter mg = (new BytecodeEmitter(8, new MethodSignature2("<clinit>", "()V"), null, null, cv));
    mg.visitCode();

    emitStaticInit(mg);

    // Classes call initClass on the manager before running the original static code in
    // __rebel_clinit; interfaces stop after the holder setup.
    if (!isInterface) {
      emitInitClass(mg);
      mg.visitMethodInsn(184, className, "__rebel_clinit", "()V");
    }

    mg.returnValue();
    mg.visitMaxs(0, 0);
    mg.visitEnd();
  }

  /**
   * __rebel_clinit added when the class had no static initializer of its own. Outside check-flag
   * mode it forwards to the accessor's __rebel_clinit; in check-flag mode it only returns.
   */
  private void addRebelClinit() {
    BytecodeEmitter mv = new BytecodeEmitter(9, new MethodSignature2("__rebel_clinit", "()V"), null, null, cv);
    mv.visitCode();

    Label label = new Label();
    if (!ProxyOptions.isCheckFlagMode()) {
      emitAccessorFetch(mv);
      // With fast boot, a null accessor skips the forward, and the extra copy is popped before
      // returning.
      if (ProductInfo.canFastBoot()) {
        mv.dup();
        mv.visitJumpInsn(198, label);
      }
      mv.visitMethodInsn(185, NameUtil.addIdMarker(className), "__rebel_clinit", "()V");
      mv.returnValue();

      mv.visitLabel(label);
      mv.pop();
    }
    mv.returnValue();
    mv.visitMaxs(0, 0);
    mv.visitEnd();
  }

  private ClassVisitorChain visitPlainMethod(int access, String name, String desc, String signature, String[] exceptions) {
    return super.visitMethod(access, name, desc, signature, exceptions);
  }

  /**
   * Both emitters share the body label, marking the point where the original code begins.
   */
  private ClassVisitorChain visitReloadableMethod(int access, String name, String desc, String signature, String[] exceptions) {
    Label body = new Label();
    return new GuardedClassVisitor(super.visitMethod(access, name, desc, signature, exceptions),
            ProductInfo.canFastBoot(), new ThisNullCheckEmitter(this, body), new MethodInvokeEmitter(this, access, name, desc, body, null, null));
  }

  /**
   * Keeps the original name and access, and always enables the guard with a DelegatingEmitter and
   * no second emitter.
   */
  private ClassVisitorChain visitProxiedMethod(int access, String name, String desc, String signature, String[] exceptions) {
    return new GuardedClassVisitor(super.visitMethod(access, name, desc, signature, exceptions), true, new DelegatingEmitter(this), null);
  }

  /**
   * A class's original <clinit> is renamed to public static __rebel_clinit, passed on as is in
   * check-flag mode and guarded otherwise. An interface keeps its initializer, wrapped for
   * delegation.
   */
  protected ClassVisitorChain visitClassInitializer(int access, String name, String desc, String signature, String[] exceptions) {
    clinitWritten = true;
    if (isInterface) {
      return visitProxiedMethod(access, name, desc, signature, exceptions);
    } else if (ProxyOptions.isCheckFlagMode()) {
      return visitPlainMethod(9, "__rebel_clinit", desc, signature, exceptions);
    } else {
      return visitReloadableMethod(9, "__rebel_clinit", desc, signature, exceptions);
    }
  }

  /**
   * Emits the static setup: a new JrFieldValues holder for every type, then, for classes only, the
   * counter snapshot, the class manager and the first accessor. The manager must be stored before
   * the accessor, because the accessor comes from it.
   */
  final void emitStaticInit(ClassVisitorChain mg) {
    // 187 is NEW and 89 is DUP, so one reference is consumed by the constructor and the other by
    // PUTSTATIC.
    mg.visitTypeInsn(187, DescriptorUtil.getInternalName((stateHolderClass == null ? (stateHolderClass = classForName("com.talnolio.javarebel.JrFieldValues")) : stateHolderClass)));
    mg.visitInsn(89);
    mg.visitMethodInsn(183, DescriptorUtil.getInternalName((stateHolderClass == null ? (stateHolderClass = classForName("com.talnolio.javarebel.JrFieldValues")) : stateHolderClass)), "<init>", "()V");
    mg.visitFieldInsn(179, className, "__JR_STATIC_FIELDS__", FIELD_VALUES_DESCRIPTOR);

    if ((getAccessFlags() & 0x200) != 0) {
      return;
    }

    String accessorName = NameUtil.addIdMarker(className);

    // The counter snapshot is taken here, so the first __jr_check__ skips checkReload until
    // HeartbeatThread.counter changes.
    mg.visitFieldInsn(178, DescriptorUtil.getInternalName((counterHolderClass == null ? (counterHolderClass = classForName("com.talnolio.javarebel.HeartbeatThread")) : counterHolderClass)), "counter", "I");
    mg.visitFieldInsn(179, className, "_JR_CHECK_COUNTER_", "I");

    markLine(mg, 50001);

    BytecodeTransformer.emitRebelRuntimeGet(mg, classLoaderHolder);

    markLine(mg, 50002);
    mg.visitLdcInsn(className.replace('/', '.'));
    mg.visitMethodInsn(182, DescriptorUtil.getInternalName((classManagerFactoryClass == null ? (classManagerFactoryClass = classForName("com.talnolio.javarebel.RebelContext")) : classManagerFactoryClass)), "getClassManager", "(Ljava/lang/String;)" + DescriptorUtil.getDescriptorOf((classManagerClass == null ? (classManagerClass = classForName("com.talnolio.javarebel.ReloadableClass")) : classManagerClass)));
    // DUP keeps one manager reference after the store, to act as the receiver of newAccessor
    // below.
    mg.visitInsn(89);
    mg.visitFieldInsn(179, className, "__JR_CLASS_MANAGER__", DescriptorUtil.getDescriptorOf((classManagerClass == null ? (classManagerClass = classForName("com.talnolio.javarebel.ReloadableClass")) : classManagerClass)));

    markLine(mg, 50003);
    // Passes true to newAccessor, unlike the false in __jr_update__.
    mg.visitInsn(4);
    mg.visitMethodInsn(182, DescriptorUtil.getInternalName((classManagerClass == null ? (classManagerClass = classForName("com.talnolio.javarebel.ReloadableClass")) : classManagerClass)), "newAccessor", "(Z)Ljava/lang/Object;");
    mg.visitTypeInsn(192, accessorName);
    mg.visitFieldInsn(179, className, "__JR_ACCESSOR__", "L" + NameUtil.addIdMarker(className) + ";");
  }

  private void emitInitClass(ClassVisitorChain mg) {
    mg.visitFieldInsn(178, className, "__JR_CLASS_MANAGER__", DescriptorUtil.getDescriptorOf((classManagerClass == null ? (classManagerClass = classForName("com.talnolio.javarebel.ReloadableClass")) : classManagerClass)));
    mg.visitMethodInsn(182, DescriptorUtil.getInternalName((classManagerClass == null ? (classManagerClass = classForName("com.talnolio.javarebel.ReloadableClass")) : classManagerClass)), "initClass", "()V");
  }

  /**
   * binaryAcc goes to the first emitter, while acc is the access of the method passed downstream.
   */
  protected ClassVisitorChain visitMethodWithAccess(int binaryAcc, int acc, String name, String desc, String signature, String[] exceptions) {
    if (ProxyOptions.isCheckFlagMode()) {
      return visitModernMethod(binaryAcc, acc, name, desc, signature, exceptions);
    }
    return visitLegacyMethod(binaryAcc, acc, name, desc, signature, exceptions);
  }

  private ClassVisitorChain visitModernMethod(int binaryAcc, int acc, String name, String desc, String signature, String[] exceptions) {
    return new GuardedClassVisitor(super.visitMethod(acc, name, desc, signature, exceptions),
            ProductInfo.canFastBoot(), new AbstractMethodEmitter(this, binaryAcc, name, desc, acc), null);
  }

  private ClassVisitorChain visitLegacyMethod(int binaryAcc, int acc, String name, String desc, String signature, String[] exceptions) {
    Label label = new Label();
    return new GuardedClassVisitor(super.visitMethod(acc, name, desc, signature, exceptions),
            ProductInfo.canFastBoot(), new NullCheckEmitter(this, binaryAcc, label),
            new MethodInvokeEmitter(this, acc, name, desc, label, signature, exceptions));
  }

  protected void emitMethod(int acc, String name, String desc, String signature, String[] exceptions) {
    if (ProxyOptions.isCheckFlagMode()) {
      emitLegacyMethodBody(acc, name, desc, signature, exceptions);
    } else {
      emitMethodBody(acc, name, desc, signature, exceptions);
    }
  }

  /**
   * Expects emitAccessorLookup to leave exactly one value on the stack, which emitSelectorDispatch
   * consumes on every path.
   */
  private void emitMethodBody(int acc, String name, String desc, String signature, String[] exceptions) {
    BytecodeEmitter mg = new BytecodeEmitter(acc, new MethodSignature2(name, desc), signature, null, cv);
    mg.visitCode();

    emitAccessorLookup(mg);

    emitSelectorDispatch(mg, acc, name, desc, signature, exceptions, ProductInfo.canFastBoot());

    mg.visitMaxs(0, 0);
    mg.visitEnd();
  }

  /**
   * Builds the body from the self-call prologue followed by the superclass fallback, with no
   * selector test in between.
   */
  private void emitLegacyMethodBody(int acc, String name, String desc, String signature, String[] exceptions) {
    BytecodeEmitter mg = new BytecodeEmitter(acc, new MethodSignature2(name, desc), signature, null, cv);
    mg.visitCode();
    emitSuperCall(mg, acc, name, desc);
    emitSuperFallback(mg, acc, name, desc);
    mg.visitMaxs(0, 0);
    mg.visitEnd();
  }

  /**
   * Precondition: an accessor is on the stack. It calls the accessor's method when the matching
   * has-method test returns true; otherwise it pops the accessor and runs emitSuperFallback. With
   * bypass, a null accessor goes straight to the fallback.
   */
  final void emitSelectorDispatch(BytecodeEmitter mv, int acc, String name, String desc, String signature, String[] exceptions, boolean bypass) {
    String accessorName = NameUtil.addIdMarker(className);

    String selectorDesc = desc;
    String selectorName = name;
    // Instance methods run the descriptor through insertReceiverDescriptor with className, because
    // this is pushed ahead of the arguments below. Static methods keep the descriptor but take the
    // name from addRsSuffix.
    if ((acc & 8) == 0) {
      selectorDesc = DescriptorRenamer.insertReceiverDescriptor(className, desc);
    } else {
      selectorName = NameUtil.addRsSuffix(selectorName);
    }

    markLine(mv, 65532);

    Label noSelector = new Label();
    if (bypass) {
      // 89 is DUP, so IFNULL consumes the copy and the fallback's pop still finds the accessor.
      mv.visitInsn(89);
      mv.visitJumpInsn(198, noSelector);
    }

    mv.dup();
    // The has-method call consumes one copy and returns a boolean; IFEQ (153) then sends false to
    // the fallback with the accessor still on the stack.
    mv.visitMethodInsn(185, accessorName, NameUtil.makeHasName(selectorName, selectorDesc), "()Z");

    markLine(mv, 65531);
    mv.visitJumpInsn(153, noSelector);

    if ((acc & 8) == 0) {
      mv.loadThis();
    }
    mv.loadArgs();
    mv.visitMethodInsn(185, accessorName, selectorName, selectorDesc);
    mv.returnValue();

    // Both paths that jump here leave one accessor on the stack, which this pop removes.
    mv.visitLabel(noSelector);
    mv.pop();
    emitSuperFallback(mv, acc, name, desc);
  }

  /**
   * Ends a body the accessor did not handle: an inherited instance method is called on its super
   * owner, a modular superclass is reached through its selector, and anything else throws
   * NoSuchMethodError. The message is className, a dot, the name and the descriptor, for example
   * com/foo/Bar.run()V.
   */
  protected void emitSuperFallback(BytecodeEmitter mv, int acc, String name, String desc) {
    if ((acc & 8) == 0) {
      // An inherited instance method is invoked directly on the superclass (or the interface of a
      // default method) with invokespecial. A modular superclass is reached through its selector
      // with the interned name and descriptor key.
      if (inheritedMethods.contains(new MethodInfo(name, desc))) {
        String owner = superOwnerOf(new MethodInfo(name, desc));
        mv.loadThis();
        mv.loadArgs();
        // The last argument marks an interface owner, true whenever superOwnerOf returned one of
        // the direct interfaces rather than the superclass.
        mv.visitMethodInsn(183, owner, name, desc, !owner.equals(getSuperName()));
        mv.returnValue();
      } else if (superIsModular) {
        mv.loadThis();
        // The method is identified to the superclass selector by the id that MemberPool interns
        // for name plus descriptor, with the arguments boxed into one array.
        mv.push(MemberPool.internKeyId(name, desc));
        mv.loadArgArray();
        mv.visitMethodInsn(183, getSuperName(), "__jr_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;");
        // The Object from the selector is converted to the method's return type before returning.
        BytecodeTransformer.emitReturnConversion(mv, classLoaderHolder, desc);
        mv.returnValue();
      } else {
        mv.newInstance(DescriptorUtil.ofClass(noSuchMethodErrorClass == null ? (noSuchMethodErrorClass = classForName("java.lang.NoSuchMethodError")) : noSuchMethodErrorClass));
        mv.dup();
        mv.push(className + '.' + name + desc); // message
        mv.invokeConstructor(DescriptorUtil.ofClass(noSuchMethodErrorClass == null ? (noSuchMethodErrorClass = classForName("java.lang.NoSuchMethodError")) : noSuchMethodErrorClass), MethodSignature2.parse("void <init>(String)"));
        mv.throwException(); // noSuchMethodError
      }
    } else {
      // Static methods have no inherited invokespecial path; only a modular superclass's static
      // selector can take them.
      if (superIsModular) {
        mv.push(MemberPool.internKeyId(name, desc));
        mv.loadArgArray();
        mv.visitMethodInsn(184, getSuperName(), "__jr_static_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;");
        BytecodeTransformer.emitReturnConversion(mv, classLoaderHolder, desc);
        mv.returnValue();
      } else {
        mv.newInstance(DescriptorUtil.ofClass(noSuchMethodErrorClass == null ? (noSuchMethodErrorClass = classForName("java.lang.NoSuchMethodError")) : noSuchMethodErrorClass));
        mv.dup();
        mv.push(className + '.' + name + desc); // message
        mv.invokeConstructor(DescriptorUtil.ofClass(noSuchMethodErrorClass == null ? (noSuchMethodErrorClass = classForName("java.lang.NoSuchMethodError")) : noSuchMethodErrorClass), MethodSignature2.parse("void <init>(String)"));
        mv.throwException(); // noSuchMethodError
      }
    }
  }

  /**
   * The superclass when it has the method, else the first direct interface that has it (a default
   * method of an own interface; invokespecial may name a direct superinterface).
   */
  private String superOwnerOf(MethodInfo m) {
    try {
      if (superclassMethods == null)
        superclassMethods = ReflectionMembers.getVisibleMethods(classLoaderHolder, superClass, new String[0], dottedClassName);
      // The loop runs only while the superclass lacks the method, so a method on both sides
      // resolves to the superclass. Otherwise the first direct interface whose visible methods
      // include it wins.
      for (int i = 0; i < interfaces.length && !superclassMethods.contains(m); i++)
        if (ReflectionMembers.getVisibleMethods(classLoaderHolder, classLoaderHolder.getClassLoader().loadClass(interfaces[i].replace('/', '.')), new String[0], dottedClassName).contains(m))
          return interfaces[i];
    } catch (ClassNotFoundException e) {
      throw new ClassLoadFailure(e);
    }
    // Also reached when no interface has the method.
    return getSuperName();
  }

  /**
   * Check-flag mode uses the strict selector form; super delegation uses the guarded delegating
   * form; otherwise the method is passed on unchanged.
   */
  protected ClassVisitorChain visitWrappedMethod(int acc, String name, String desc, String signature, String[] exceptions, boolean synchronize) {
    if (ProxyOptions.isCheckFlagMode()) {
      return visitSelectorMethodStrict(acc, name, desc, signature, exceptions, synchronize);
    } else if (ProxyOptions.isSuperDelegationEnabled()) {
      return visitDelegatingMethod(acc, name, desc, signature, exceptions);
    } else {
      return super.visitMethod(acc, name, desc, signature, exceptions);
    }
  }

  /**
   * localSlots is the total slot size of the parameters, with long and double taking two. For
   * (IJ)V that is 1+2=3, so an instance method's locals are shifted by 4 to leave room past the
   * parameters and this.
   */
  protected ClassVisitorChain visitSelectorMethodStrict(int acc, String name, String desc, String signature, String[] exceptions, boolean instance) {
    int localSlots = DescriptorRenamer.sumParameterSizes(DescriptorUtil.getArgumentTypes(desc));
    GuardedClassVisitor guard = new GuardedClassVisitor(super.visitMethod(acc, name, desc, signature, exceptions),
            true, new LocalSlotEmitter(this, acc, name, desc, instance, localSlots), null);
    if (!instance) {
      return guard;
    } else {
      // For instance methods the guarded visitor is wrapped by SelfCallReplacer and then
      // LocalShiftAdapter, both using the same shift.
      return new LocalShiftAdapter(new SelfCallReplacer(guard, className, localSlots + 1), localSlots + 1, 1);
    }
  }

  protected ClassVisitorChain visitDelegatingMethod(int acc, String name, String desc, String signature, String[] exceptions) {
    Label body = new Label();
    return new GuardedClassVisitor(super.visitMethod(acc, name, desc, signature, exceptions),
            ProductInfo.canFastBoot(), new ThisNullCheckEmitter(this, body), new MethodInvokeEmitter(this, acc, name, desc, body, null, null));
  }

  /**
   * Protected synthetic constructor taking the superclass constructor's parameters plus the marker
   * type. It calls that super constructor with the original arguments only, so the marker value is
   * never passed on.
   */
  private void addSuperConstructor(String superName, MethodInfo mi) {
    String desc = mi.getDescriptor();
    DescriptorUtil[] argTypes = DescriptorUtil.getArgumentTypes(desc);
    String newDesc = DescriptorRenamer.appendParameter(DescriptorUtil.ofClass(markerClass == null ? (markerClass = classForName("com.talnolio.javarebel.ConstructorMarker")) : markerClass), desc);
    BytecodeEmitter mg = new BytecodeEmitter(4100, new MethodSignature2("<init>", newDesc), null, null, cv);

    mg.visitCode();

    markLine(mg, 50001);

    mg.loadThis();

    // Only the first argTypes.length arguments are loaded, which leaves out the added marker
    // parameter.
    mg.loadArgs(0, argTypes.length);

    mg.visitMethodInsn(183, superName, "<init>", desc);

    mg.returnValue();

    mg.endMethod();
  }

  /**
   * Protected synthetic bridge with the same descriptor as the super method, named by
   * makeJrmaName. It calls the superclass implementation with invokespecial, bypassing any
   * override in this class.
   */
  private void addDelegatingMethod(String superName, MethodInfo m) {
    BytecodeEmitter mg = new BytecodeEmitter(4100,
            new MethodSignature2(NameUtil.makeJrmaName(m.getName(), m.getDescriptor(), className), m.getDescriptor()), null, null, cv);
    mg.visitCode();

    markLine(mg, 50001);

    mg.loadThis();

    mg.loadArgs();

    mg.visitMethodInsn(183, superName, m.getName(), m.getDescriptor());

    mg.returnValue();

    mg.endMethod();
  }

  // tags the current code position with a synthetic line number
  protected void markLine(ClassVisitorChain mv, int line) {
    Label after = new Label();
    mv.visitLabel(after);
    mv.visitLineNumber(line, after);
  }

  /**
   * Turns a checked ClassNotFoundException into NoClassDefFoundError with the same message, so the
   * lazy Class lookups can sit inside expressions.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Static entry point that lets code outside this class emit the same accessor lookup without
   * calling the private method directly.
   */
  static void emitAccessorLookup(ReloadableClassVisitor visitor, ClassVisitorChain mv) {
    visitor.emitAccessorLookup(mv);
  }
  
}
