package com.talnolio.javarebel;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class ReloadableClassVisitor extends ClassFilterVisitor implements Sink, ClassVisitorHook {

  /**
   * Each thread sees its own map from class name to class loader, which visit uses to detect
   * re-entrant transformation.
   */
  private static final ThreadLocal loadingClasses = new HashMapThreadLocal();

  private final LoaderDescriptor classLoaderHolder;

  private final boolean selectorsEnabled;

  protected Set inheritedMethods = new HashSet();

  protected Set interfaceMethods = new HashSet();

  protected Class superClass;

  protected boolean isInterface;

  protected boolean superIsModular;

  protected boolean clinitWritten;

  protected final String className;

  protected final String dottedClassName;

  private String superName;

  private int accessFlags;

  static Class classManagerClass;
  
  static Class markerClass;

  static Class resolveErrorClass;

  static Class selectorErrorClass;

  static Class noSuchMethodErrorClass;

  static Class counterHolderClass;

  static Class stateHolderClass;

  static Class classManagerFactoryClass;

  static Class loaderClass;

  public ReloadableClassVisitor(ClassSink next, String className, LoaderDescriptor classLoaderHolder, boolean selectorsEnabled) {
    super(next);
    this.className = className;
    // Holds what AgentLocator.getPackageName returns for the dotted name. It is passed to
    // getVisibleMethods as the requesting package.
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

  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    // The visitor is bound to one class name, and bytes for any other class are rejected before
    // anything is emitted.
    if (!className.equals(name)) {
      throw new ClassMismatchException(this.className, name);
    }
    // Each thread's map records the loader already resolving this class's superclass. Meeting the
    // same loader again means loading the superclass re-entered this visitor for the same class,
    // which would otherwise recurse.
    if (classLoaderHolder.getClassLoader() == ((Map) loadingClasses.get()).get(className)) {
      throw new ClassCircularityError(className);
    }
    StopWatch sw = StopWatch.start("ProxyClassVisitor");
    try {
      // A class file names no superclass only for java/lang/Object. The default gives loadClass
      // and the generated super calls a target.
      if (superName == null) {
        superName = "java/lang/Object";
      }
      this.isInterface = (access & 0x200) != 0;
      this.superName = superName;
      this.accessFlags = access;
      super.visit(version, access, name, signature, superName, interfaces);

      // The static fields holder field is added to interfaces too, because emitStaticInit stores
      // into it before its interface check. 4121 is public, static, final and synthetic.
      cv.visitField(4121, "__JR_STATIC_FIELDS__", FZ_DESCRIPTOR, null, null);

      // interfaces that are not annotations get an abstract selector
      if ((access & 0x200) != 0 && (access & 0x2000) == 0) {
        super.visitMethod(5121, "__jr_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;", null, null);
      }

      // Interfaces get only the static fields holder and the selector. None of the instance
      // fields, check methods, selectors or super delegation below apply to them.
      if (isInterface) {
        return;
      }

      // 4225 is public, transient and synthetic, so Java serialization skips this field. 4170 on
      // the next fields is private, static, volatile and synthetic.
      cv.visitField(4225, "__JR_FIELDS__", FZ_DESCRIPTOR, null, null);

      cv.visitField(4170, "_JR_CHECK_COUNTER_", "I", null, null);

      cv.visitField(4170, "__JR_CLASS_MANAGER__", fb.b((classManagerClass == null ? (classManagerClass = access$600("com.talnolio.javarebel.ge")) : classManagerClass)), null, null);

      cv.visitField(4170, "__JR_ACCESSOR__", "L" + ProxyNames.accessorName(className) + ";", null, null);

      if (ProxyOptions.isHotswapEnabled()) {
        addHotswapField();
      }
      // These methods read the fields declared above through getstatic and getfield, so the fields
      // are declared first.
      addCheckMethod();
      addUpdateMethod();
      addFieldsGetter();
      addStaticFieldsGetter();
      addInstanceSelector();
      addStaticSelector();
      addSelector();
      addProxySelector();

      if (ProxyOptions.isCheckFlagMode()) {
        addCheckMethodWithFlag();
      }
      if (!ProxyOptions.isCheckFlagMode() && ProxyOptions.isSuperDelegationEnabled()) {
        addVoidSelector();
        addNewInstanceMethod();
      }

      ((Map) loadingClasses.get()).put(className, classLoaderHolder.getClassLoader());
      try {
        superClass = classLoaderHolder.getClassLoader().loadClass(superName.replace('/', '.'));
        superIsModular = ReflectionMembers.hasInstrumentedSuper(superClass);

        inheritedMethods = ReflectionMembers.getVisibleMethods(classLoaderHolder, superClass, interfaces, dottedClassName);
        Set superMethods = ReflectionMembers.filterOverridable(inheritedMethods);
        interfaceMethods = ReflectionMembers.removeFinalMethods(inheritedMethods);

        boolean modular = needsModularHandling();
        // Under modular handling, inherited methods and protected fields are cut down to those the
        // defining loader can resolve.
        if (modular) {
          superMethods = ReflectionMembers.getResolvableMethods(classLoaderHolder.getClassLoader(), superMethods);
          interfaceMethods = ReflectionMembers.getResolvableMethods(classLoaderHolder.getClassLoader(), interfaceMethods);
        }

        // With delegation disabled, no super constructors, super-delegating methods or field
        // accessors are generated. The finally block still clears the map entry.
        if (ProxyOptions.isDelegationDisabled()) {
          return;
        }

        if (ProxyOptions.isSuperDelegationEnabled() && !ProxyOptions.isCheckFlagMode()) {
          for (Iterator i = ReflectionMembers.getConstructors(classLoaderHolder, superClass).iterator(); i.hasNext();) {
            MethodInfo info = (MethodInfo) i.next();
            // Superclass constructors whose descriptor already contains the marker type are
            // skipped. addSuperConstructor inserts that type again, which would give a descriptor
            // with two markers.
            if (info.getDescriptor().indexOf((markerClass == null ? (markerClass = access$600("com.talnolio.javarebel.ga")) : markerClass).getName().replace('.', '/')) == -1) {
              addSuperConstructor(superName, info);
            }
          }
        }

        for (Iterator i = superMethods.iterator(); i.hasNext(); ) {
          MethodInfo m = (MethodInfo) i.next();
          addDelegatingMethod(superName, m);
        }

        // Every protected superclass field gets a getter and a setter on this class. The names
        // come from the field name, descriptor and this class.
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

  public void visitEnd() {
    // The error constructor is added once at the end, and only to classes in check-flag mode.
    if (!isInterface && ProxyOptions.isCheckFlagMode()) {
      addErrorConstructor();
    }
    super.visitEnd();
  }

  /**
   * True when forced, when the defining loader is modular, or when any class in the superclass
   * chain up to java/lang/Object was defined by a modular loader.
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

  private void addHotswapField() {
    cv.visitField(4122, "__JR_HOTSWAP__", fb.b(boolean.class), null, null);
  }

  private void addFieldsGetter() {
    // 4129 includes ACC_SYNCHRONIZED, so the null test and the lazy fields initialization run
    // under this instance's monitor.
    fd mg = new fd(4129, new ff(ProxyNames.fieldsGetterName(className), FZ_GETTER_DESCRIPTOR), null, null, cv);

    mg.a();

    markLine(mg, 65533);

    eW end = new eW();
    mg.b(25, 0);
    mg.a(180, className, "__JR_FIELDS__", FZ_DESCRIPTOR);
    // When __JR_FIELDS__ is already set, initialization is skipped and the field is read again for
    // the return.
    mg.a(199, end);
    BytecodeTransformer.emitFieldsInit((eY) mg, className);
    mg.a(end);

    mg.b(25, 0);
    mg.a(180, className, "__JR_FIELDS__", FZ_DESCRIPTOR);
    mg.m();

    mg.d(0, 0);
    mg.visitEnd();
  }

  private void addStaticFieldsGetter() {
    fd mg = new fd(4105, new ff("__JR_STATIC_FIELDS__", FZ_VOID_DESCRIPTOR), null, null, cv);

    mg.a();

    markLine(mg, 50001);

    // With selectors enabled, this goes through __jr_check__, so a pending reload happens before
    // the static fields holder is returned.
    emitAccessorFetch((eY) mg);

    mg.e();

    mg.a(178, className, "__JR_STATIC_FIELDS__", FZ_DESCRIPTOR);
    mg.m();
    mg.d(0, 0);
    mg.visitEnd();
  }

  private void addNewInstanceMethod() {
    fd mg = new fd(4105, new ff("__jr_new__", "()" + fb.b(className)), null, null, cv);
    mg.a();

    markLine(mg, 50001);

    mg.f(fb.b(className));
    mg.m();
    mg.d(0, 0);
    mg.visitEnd();

  }

  private void addFieldAccessor(FieldInfo3 field) {
    String owner = field.owner.getName().replace('.', '/');
    fd mg = new fd(4097,
            new ff(ProxyNames.fieldGetterName(field.name, field.descriptor, className), "()" + field.descriptor), null, null, cv);
    mg.a();

    markLine(mg, 50001);

    mg.b();
    // The getfield names the field's declaring class, not this class, so fields inherited from
    // further up still resolve.
    mg.a(180, owner, field.name, field.descriptor);
    mg.m();
    mg.d(0, 0);
    mg.visitEnd();
  }

  private void addFieldSetter(FieldInfo3 field) {
    String owner = field.owner.getName().replace('.', '/');
    fd mg = new fd(4097,
            new ff(ProxyNames.fieldSetterName(field.name, field.descriptor, className), "(" + field.descriptor + ")V"), null, null, cv);

    mg.a();

    markLine(mg, 50001);

    mg.b();    // this
    mg.c();    // value
    mg.a(181, owner, field.name, field.descriptor);
    mg.m();
    mg.d(0, 0);

    mg.visitEnd();
  }

  protected void addErrorConstructor() {
    int acc = 4097;
    String name = "<init>";
    String desc = CALLBACK_DESCRIPTOR;
    fd mg = new fd(acc, new ff(name, desc), null, null, cv);
    mg.a();

    emitSuperCall((eY) mg, acc, name, desc);

    markLine(mg, 50001);

    mg.a(1);
    mg.a(className);
    mg.c(1);
    mg.c(fb.a((resolveErrorClass == null ? (resolveErrorClass = access$600("com.talnolio.javarebel.po")) : resolveErrorClass)), ff.a("NoSuchMethodError resolveSelectorError(NoSuchMethodError, String, int)"));
    mg.n();

    mg.o();
  }

  private void addVoidSelector() {
    fd mv = new fd(4097, new ff(ProxyNames.voidSelectorName(className), "(I[Ljava/lang/Object;)V"), null, null, cv);
    mv.a();

    markLine(mv, 50001);

    String accessorName = ProxyNames.accessorName(className);

    emitRefreshedAccessor(mv);

    markLine(mv, 65531);
    mv.c(0);
    mv.b();
    mv.c(1);
    mv.b(185, accessorName, "__jr_selector__", "(ILjava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;");
    markLine(mv, 65533);
    mv.m();
    mv.d(0, 0);
    mv.visitEnd();
  }

  private void addSelector() {
    fd mv = new fd(4097, new ff(ProxyNames.superSelectorName(className), "(I[Ljava/lang/Object;)Ljava/lang/Object;"), null, null, cv);
    mv.a();

    markLine(mv, 65531);
    mv.b();
    mv.c();
    mv.b(183, getSuperName(), "__jr_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;");
    markLine(mv, 65533);
    mv.m();
    mv.d(0, 0);

    mv.visitEnd();
  }

  private void addStaticSelector() {
    fd mv = new fd(4105, new ff("__jr_static_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;"), null, null, cv);
    mv.a();

    markLine(mv, 50001);

    String accessorName = ProxyNames.accessorName(className);

    emitRefreshedAccessor(mv);

    markLine(mv, 65531);
    mv.c();
    eW selectorErrorStart = new eW();
    eW selectorErrorEnd = new eW();
    eW selectorErrorHandler = new eW();
    mv.a(selectorErrorStart, selectorErrorEnd, selectorErrorHandler, fb.a_6((selectorErrorClass == null ? (selectorErrorClass = access$600("com.talnolio.javarebel.lU")) : selectorErrorClass)));
    mv.a(selectorErrorStart);
    mv.b(185, accessorName, "__jr_static_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;");
    mv.a(selectorErrorEnd);
    mv.b(65533, selectorErrorEnd);
    mv.m();

    mv.a(selectorErrorHandler);
    mv.b(65531, selectorErrorHandler);
    mv.e(); // selectorError

    mv.c();
    eW noMethodError = new eW();
    eW noMethodErrorEnd = new eW();
    mv.a(noMethodError, noMethodErrorEnd, noMethodErrorEnd, fb.a_6((noSuchMethodErrorClass == null ? (noSuchMethodErrorClass = access$600("java.lang.NoSuchMethodError")) : noSuchMethodErrorClass)));
    mv.a(noMethodError);
    mv.b(184, getSuperName(), "__jr_static_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;");
    markLine(mv, 65533);
    mv.m();

    mv.a(noMethodErrorEnd);
    mv.b(65533, noMethodErrorEnd);

    mv.a(className);
    mv.c(0);
    mv.c(fb.a((resolveErrorClass == null ? (resolveErrorClass = access$600("com.talnolio.javarebel.po")) : resolveErrorClass)), ff.a("NoSuchMethodError resolveSelectorError(NoSuchMethodError, String, int)"));
    mv.n();
    mv.d(0, 0);

    mv.visitEnd();
  }

  private void addInstanceSelector() {
    fd mv = new fd(4097, new ff("__jr_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;"), null, null, cv);
    mv.a();

    markLine(mv, 50001);

    String accessorName = ProxyNames.accessorName(className);

    emitRefreshedAccessor(mv);

    markLine(mv, 65531);
    mv.c(0);
    mv.b();
    mv.c(1);

    eW selectorErrorStart = new eW();
    eW selectorErrorEnd = new eW();
    eW selectorErrorHandler = new eW();
    mv.a(selectorErrorStart, selectorErrorEnd, selectorErrorHandler, fb.a_6((selectorErrorClass == null ? (selectorErrorClass = access$600("com.talnolio.javarebel.lU")) : selectorErrorClass)));
    mv.a(selectorErrorStart);
    mv.b(185, accessorName, "__jr_selector__", "(ILjava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;");
    mv.a(selectorErrorEnd);
    mv.b(65533, selectorErrorEnd);
    mv.m();

    mv.a(selectorErrorHandler);
    mv.b(65531, selectorErrorHandler);
    mv.e(); // selectorError

    mv.b();
    mv.c();

    eW noMethodError = new eW();
    eW noMethodErrorEnd = new eW();
    mv.a(noMethodError, noMethodErrorEnd, noMethodErrorEnd, fb.a_6((noSuchMethodErrorClass == null ? (noSuchMethodErrorClass = access$600("java.lang.NoSuchMethodError")) : noSuchMethodErrorClass)));
    mv.a(noMethodError);
    mv.b(183, getSuperName(), "__jr_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;");
    markLine(mv, 65533);
    mv.m();

    mv.a(noMethodErrorEnd);
    mv.b(65533, noMethodErrorEnd);

    mv.a(className);
    mv.c(0);
    mv.c(fb.a((resolveErrorClass == null ? (resolveErrorClass = access$600("com.talnolio.javarebel.po")) : resolveErrorClass)), ff.a("NoSuchMethodError resolveSelectorError(NoSuchMethodError, String, int)"));
    mv.n();
    mv.d(0, 0);

    mv.visitEnd();
  }

  private void addProxySelector() {
    fd mg = new fd(4097, new ff(ProxyNames.proxySelectorName(className), "(I[Ljava/lang/Object;)Ljava/lang/Object;"), null, null, cv);

    mg.a();

    markLine(mg, 50001);

    String accessorName = ProxyNames.accessorName(className);

    emitRefreshedAccessor(mg);

    mg.c(0);
    mg.b();
    mg.c(1);
    eW selectorErrorStart = new eW();
    eW selectorErrorEnd = new eW();
    eW selectorErrorHandler = new eW();
    mg.a(selectorErrorStart, selectorErrorEnd, selectorErrorHandler, fb.a_6 ((selectorErrorClass == null ? (selectorErrorClass = access$600("com.talnolio.javarebel.lU")) : selectorErrorClass)));
    mg.a(selectorErrorStart);
    mg.b(185, accessorName, "__jr_selector__", "(ILjava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;");
    mg.a(selectorErrorEnd);
    mg.m();

    mg.a(selectorErrorHandler);
    mg.e(); // selectorError

    mg.a(1);
    mg.a(className);
    mg.c(0);
    mg.c(fb.a((resolveErrorClass == null ? (resolveErrorClass = access$600("com.talnolio.javarebel.po")) : resolveErrorClass)), ff.a("NoSuchMethodError resolveSelectorError(NoSuchMethodError, String, int)"));
    mg.n();

    mg.d(0, 0);

    mg.visitEnd();
  }

  private void emitAccessorRefresh(fd mg, eW label) {
    mg.g();
    mg.c(label);
    mg.e();
    mg.b(184, className, "__jr_update__", "()V");
    mg.a(178, className, "__JR_ACCESSOR__", "L" + ProxyNames.accessorName(className) + ";");
  }

  private void emitRefreshedAccessor(fd mg) {
    emitAccessorFetch((eY) mg);
    eW label = new eW();
    emitAccessorRefresh(mg, label);
    mg.a(label);
  }

  private void emitAccessorLookup(eY y) {
    if (ProxyOptions.isCheckFlagMode()) {
      emitCheckCall(y);
    } else {
      emitAccessorFetch(y);
    }
  }

  protected void emitSuperCall(eY mv, int acc, String name, String desc) {
    // This is a no-op without selectors. Otherwise, a null accessor lookup (ifnull, 198) jumps
    // past the call. A non-null result re-invokes the same method on this class and returns.
    if (!selectorsEnabled) {
      return;
    }

    fd mg = new fd(mv, acc, name, desc);
    eW label = new eW();

    markLine(mv, 65532);

    emitAccessorLookup(mv);

    mg.a(198, label);

    markLine(mv, 65531);
    if ((acc & 8) == 0) {
      mg.b();
    }
    mg.c();
    // ACC_STATIC (8) picks invokestatic with no receiver, and instance methods use invokespecial
    // on this class with this loaded first.
    mg.b((acc & 8) == 0 ? 183 : 184, className, name, desc);
    mg.m();

    mg.a(label);
  }

  protected void emitAccessorFetch(eY mv) {
    String accessorName = ProxyNames.accessorName(className);
    if (!selectorsEnabled) {
      // Without selectors, the accessor field is read directly and no reload check is made.
      mv.a(178, className, "__JR_ACCESSOR__", "L" + accessorName + ";");
    } else {
      markLine(mv, 65532);
      mv.b(184, className, "__jr_check__", "()L" + accessorName + ";");
    }
  }

  private void emitCheckCall(eY mv) {
    emitCheckCallWithFlag(mv, true);
  }

  private void emitCheckCallWithFlag(eY mv, boolean flag) {
    // Without selectors, null is pushed in place of the accessor, so every ifnull branch that
    // follows is taken.
    if (!selectorsEnabled) {
      mv.a(1);
      return;
    }

    String accessorName = ProxyNames.accessorName(className);

    markLine(mv, 65532);

    // iconst_1 (4) or iconst_0 (3) pushes the boolean argument of __jr_check__(Z).
    mv.a(flag ? 4 : 3);
    mv.b(184, className, "__jr_check__", "(Z)L" + accessorName + ";");
  }

  /**
   * 4108 makes __jr_check__ protected, static and synthetic. Whatever path it takes, it returns
   * __JR_ACCESSOR__ as it stands after an optional reload check.
   */
  private void addCheckMethod() {
    String accessorName = ProxyNames.accessorName(className);

    eY mg = (cv.visitMethod(4108, "__jr_check__", "()L" + accessorName + ";", null, null));
    mg.a();

    eW update = new eW();

    // The global counter is compared with this class's snapshot, so checkReload runs only when the
    // global value has moved since the last check. Equal values go straight to returning the
    // current accessor.
    mg.a(178, fb.a_6((counterHolderClass == null ? (counterHolderClass = access$600("com.talnolio.javarebel.fY")) : counterHolderClass)), "counter", "I");
    mg.a(178, className, "_JR_CHECK_COUNTER_", "I");
    mg.a(159, update);

    markLine(mg, 50001);

    mg.a(178, fb.a_6((counterHolderClass == null ? (counterHolderClass = access$600("com.talnolio.javarebel.fY")) : counterHolderClass)), "counter", "I");
    // The snapshot is taken before checkReload, so a counter change during the reload is seen by
    // the next call.
    mg.a(179, className, "_JR_CHECK_COUNTER_", "I");

    mg.a(178, className, "__JR_CLASS_MANAGER__", fb.b((classManagerClass == null ? (classManagerClass = access$600("com.talnolio.javarebel.ge")) : classManagerClass)));
    // A null class manager skips the reload check, and the current accessor is returned as it is.
    mg.a(198, update);

    markLine(mg, 50002);

    mg.a(178, className, "__JR_CLASS_MANAGER__", fb.b((classManagerClass == null ? (classManagerClass = access$600("com.talnolio.javarebel.ge")) : classManagerClass)));
    mg.b(182, fb.a_6((classManagerClass == null ? (classManagerClass = access$600("com.talnolio.javarebel.ge")) : classManagerClass)), "checkReload", "()V");

    mg.a(update);

    mg.a(178, className, "__JR_ACCESSOR__", "L" + accessorName + ";");
    mg.a(176);
    mg.d(0, 0);
    mg.visitEnd();
  }

  /**
   * Returns the new accessor only when this call saw it replaced, and null in every other case.
   * Callers such as emitSuperCall branch on null to skip the super call.
   */
  private void addCheckMethodWithFlag() {
    String accessorName = ProxyNames.accessorName(className);

    eY mg = (cv.visitMethod(4108, "__jr_check__", "(Z)L" + accessorName + ";", null, null));
    mg.a();

    eW update = new eW();
    eW noUpdate = new eW();
    eW changed = new eW();

    eW end = new eW();

    // A false argument skips the counter comparison and forces a reload check. A true argument
    // returns null straight away when the class counter already matches the global counter.
    mg.b(21, 0);
    mg.a(153, noUpdate);

    mg.a(178, fb.a_6((counterHolderClass == null ? (counterHolderClass = access$600("com.talnolio.javarebel.fY")) : counterHolderClass)), "counter", "I");
    mg.a(178, className, "_JR_CHECK_COUNTER_", "I");
    mg.a(159, update);

    mg.a(noUpdate);

    markLine(mg, 50001);

    mg.a(178, fb.a_6((counterHolderClass == null ? (counterHolderClass = access$600("com.talnolio.javarebel.fY")) : counterHolderClass)), "counter", "I");
    mg.a(179, className, "_JR_CHECK_COUNTER_", "I");

    mg.a(178, className, "__JR_CLASS_MANAGER__", fb.b((classManagerClass == null ? (classManagerClass = access$600("com.talnolio.javarebel.ge")) : classManagerClass)));
    mg.a(198, update);

    markLine(mg, 50002);

    if (ProxyOptions.isHotswapEnabled()) {
      mg.a(178, className, "__JR_CLASS_MANAGER__", fb.b((classManagerClass == null ? (classManagerClass = access$600("com.talnolio.javarebel.ge")) : classManagerClass)));
      mg.b(182, fb.a_6((classManagerClass == null ? (classManagerClass = access$600("com.talnolio.javarebel.ge")) : classManagerClass)), "isPratiallyReloaded", "()Z");
    }

    mg.a(178, className, "__JR_ACCESSOR__", "L" + accessorName + ";");
    mg.a(178, className, "__JR_CLASS_MANAGER__", fb.b((classManagerClass == null ? (classManagerClass = access$600("com.talnolio.javarebel.ge")) : classManagerClass)));
    mg.b(182, fb.a_6((classManagerClass == null ? (classManagerClass = access$600("com.talnolio.javarebel.ge")) : classManagerClass)), "checkReload", "()V");
    mg.a(178, className, "__JR_ACCESSOR__", "L" + accessorName + ";");
    // compare the accessor from before and after the reload check
    mg.a(90);
    // The accessor read before checkReload is still below the one read after. Execution jumps to
    // changed only when checkReload installed a new accessor. Otherwise both copies are popped and
    // the method returns null.
    mg.a(166, changed);

    if (ProxyOptions.isHotswapEnabled()) {
      mg.a(87);
    }
    mg.a(87);

    mg.a(update);
    // Both the fast path and the no-class-manager path return null, so callers get a non-null
    // result only when the accessor changed.
    mg.a(1);
    mg.a(167, end);

    mg.a(changed);
    if (ProxyOptions.isHotswapEnabled()) {
      // With hotswap, the stack here is the isPratiallyReloaded flag under the new accessor.
      // Swapping brings the flag on top, so the new accessor is returned when the flag is false
      // and null when it is true.
      mg.a(95);
      mg.a(153, end);
      mg.a(87);
      mg.a(1);
    }

    mg.a(end);
    mg.a(176);
    mg.d(0, 0);
    mg.visitEnd();
  }

  private void addUpdateMethod() {
    eY mg = (cv.visitMethod(4108, "__jr_update__", "()V", null, null));
    mg.a();
    markLine(mg, 50001);
    String accessorName = ProxyNames.accessorName(className);
    mg.a(178, className, "__JR_CLASS_MANAGER__", fb.b((classManagerClass == null ? (classManagerClass = access$600("com.talnolio.javarebel.ge")) : classManagerClass)));

    // The accessor is rebuilt with a false argument and cast to this class's accessor type before
    // being stored.
    mg.a(3);
    mg.b(182, fb.a_6((classManagerClass == null ? (classManagerClass = access$600("com.talnolio.javarebel.ge")) : classManagerClass)), "newAccessor", "(Z)Ljava/lang/Object;");
    mg.a(192, accessorName);
    mg.a(179, className, "__JR_ACCESSOR__", "L" + accessorName + ";");

    mg.a(177);

    mg.d(0, 0);
    mg.visitEnd();
  }

  protected void addStaticInitializer() {
    // An interface whose own initializer was already proxied needs no new one.
    if (clinitWritten && isInterface) {
      return;
    }
    // A class without its own static initializer gets a generated __rebel_clinit, so the
    // invokestatic below always has a target. A class that had one had it renamed to
    // __rebel_clinit.
    if (!clinitWritten && !isInterface) {
      addRebelClinit();
    }

    fd mg = (new fd(8, new ff("<clinit>", "()V"), null, null, cv));
    mg.a();

    // Static state is set up before initClass and before the class's own static initializer runs.
    emitStaticInit(mg);

    if (!isInterface) {
      emitInitClass(mg);
      mg.b(184, className, "__rebel_clinit", "()V");
    }

    mg.m();
    mg.d(0, 0);
    mg.visitEnd();
  }

  private void addRebelClinit() {
    fd mv = new fd(9, new ff("__rebel_clinit", "()V"), null, null, cv);
    mv.a();

    eW label = new eW();
    // In check-flag mode, the generated __rebel_clinit has an empty body.
    if (!ProxyOptions.isCheckFlagMode()) {
      emitAccessorFetch((eY) mv);
      // With the null guard, a null accessor skips the delegated __rebel_clinit call.
      if (ProxyOptions.isNullGuardEnabled()) {
        mv.g();
        mv.a(198, label);
      }
      mv.b(185, ProxyNames.accessorName(className), "__rebel_clinit", "()V");
      mv.m();

      mv.a(label);
      mv.e();
    }
    mv.m();
    mv.d(0, 0);
    mv.visitEnd();
  }

  private eY visitPlainMethod(int access, String name, String desc, String signature, String[] exceptions) {
    return super.visitMethod(access, name, desc, signature, exceptions);
  }

  private eY visitReloadableMethod(int access, String name, String desc, String signature, String[] exceptions) {
    eW body = new eW();
    return new GuardedClassVisitor(super.visitMethod(access, name, desc, signature, exceptions),
            ProxyOptions.isNullGuardEnabled(), new ConditionalEmitter(this, body), new ClinitDelegator(this, access, name, desc, body));
  }

  private eY visitProxiedMethod(int access, String name, String desc, String signature, String[] exceptions) {
    return new GuardedClassVisitor(super.visitMethod(access, name, desc, signature, exceptions), true, new DelegatingEmitter(this), null);
  }

  /**
   * A class's own static initializer is renamed to the public static __rebel_clinit, and
   * interfaces keep theirs proxied.
   */
  protected eY visitClassInitializer(int access, String name, String desc, String signature, String[] exceptions) {
    clinitWritten = true;
    if (isInterface) {
      return visitProxiedMethod(access, name, desc, signature, exceptions);
    } else if (ProxyOptions.isCheckFlagMode()) {
      return visitPlainMethod(9, "__rebel_clinit", desc, signature, exceptions);
    } else {
      return visitReloadableMethod(9, "__rebel_clinit", desc, signature, exceptions);
    }
  }

  final void emitStaticInit(eY mg) {
    mg.a(187, fb.a_6((stateHolderClass == null ? (stateHolderClass = access$600("com.talnolio.javarebel.fZ")) : stateHolderClass)));
    mg.a(89);
    mg.b(183, fb.a_6((stateHolderClass == null ? (stateHolderClass = access$600("com.talnolio.javarebel.fZ")) : stateHolderClass)), "<init>", "()V");
    mg.a(179, className, "__JR_STATIC_FIELDS__", FZ_DESCRIPTOR);

    // Interfaces stop after the static fields holder and get no counter, class manager or
    // accessor.
    if ((getAccessFlags() & 0x200) != 0) {
      return;
    }

    String accessorName = ProxyNames.accessorName(className);

    // The counter snapshot equals the global counter from the start, so the first __jr_check__
    // takes the fast path.
    mg.a(178, fb.a_6((counterHolderClass == null ? (counterHolderClass = access$600("com.talnolio.javarebel.fY")) : counterHolderClass)), "counter", "I");
    mg.a(179, className, "_JR_CHECK_COUNTER_", "I");

    markLine(mg, 50001);

    BytecodeTransformer.pushManagerFactory(mg, classLoaderHolder);

    markLine(mg, 50002);
    mg.a(className.replace('/', '.'));
    mg.b(182, fb.a_6((classManagerFactoryClass == null ? (classManagerFactoryClass = access$600("com.talnolio.javarebel.gB")) : classManagerFactoryClass)), "getClassManager", "(Ljava/lang/String;)" + fb.b((classManagerClass == null ? (classManagerClass = access$600("com.talnolio.javarebel.ge")) : classManagerClass)));
    // The class manager is stored before newAccessor runs, and it stays on the stack as the
    // receiver of that call.
    mg.a(89);
    mg.a(179, className, "__JR_CLASS_MANAGER__", fb.b((classManagerClass == null ? (classManagerClass = access$600("com.talnolio.javarebel.ge")) : classManagerClass)));

    markLine(mg, 50003);
    // The static initializer asks for its accessor with true, while __jr_update__ passes false.
    mg.a(4);
    mg.b(182, fb.a_6((classManagerClass == null ? (classManagerClass = access$600("com.talnolio.javarebel.ge")) : classManagerClass)), "newAccessor", "(Z)Ljava/lang/Object;");
    mg.a(192, accessorName);
    mg.a(179, className, "__JR_ACCESSOR__", "L" + ProxyNames.accessorName(className) + ";");
  }

  private void emitInitClass(eY mg) {
    mg.a(178, className, "__JR_CLASS_MANAGER__", fb.b((classManagerClass == null ? (classManagerClass = access$600("com.talnolio.javarebel.ge")) : classManagerClass)));
    mg.b(182, fb.a_6((classManagerClass == null ? (classManagerClass = access$600("com.talnolio.javarebel.ge")) : classManagerClass)), "initClass", "()V");
  }

  protected eY visitMethodWithAccess(int binaryAcc, int acc, String name, String desc, String signature, String[] exceptions) {
    if (ProxyOptions.isCheckFlagMode()) {
      return visitModernMethod(binaryAcc, acc, name, desc, signature, exceptions);
    }
    return visitLegacyMethod(binaryAcc, acc, name, desc, signature, exceptions);
  }

  private eY visitModernMethod(int binaryAcc, int acc, String name, String desc, String signature, String[] exceptions) {
    return new GuardedClassVisitor(super.visitMethod(acc, name, desc, signature, exceptions),
            ProxyOptions.isNullGuardEnabled(), new AbstractMethodEmitter(this, binaryAcc, name, desc, acc), null);
  }

  private eY visitLegacyMethod(int binaryAcc, int acc, String name, String desc, String signature, String[] exceptions) {
    eW label = new eW();
    return new GuardedClassVisitor(super.visitMethod(acc, name, desc, signature, exceptions),
            ProxyOptions.isNullGuardEnabled(), new NullCheckEmitter(this, binaryAcc, label),
            new MethodInvokeEmitter(this, acc, name, desc, label, signature, exceptions));
  }

  protected void emitMethod(int acc, String name, String desc, String signature, String[] exceptions) {
    if (ProxyOptions.isCheckFlagMode()) {
      emitLegacyMethodBody(acc, name, desc, signature, exceptions);
    } else {
      emitMethodBody(acc, name, desc, signature, exceptions);
    }
  }

  private void emitMethodBody(int acc, String name, String desc, String signature, String[] exceptions) {
    fd mg = new fd(acc, new ff(name, desc), signature, null, cv);
    mg.a();

    emitAccessorLookup(mg);

    emitSelectorDispatch(mg, acc, name, desc, signature, exceptions, ProxyOptions.isNullGuardEnabled());

    mg.d(0, 0);
    mg.visitEnd();
  }

  private void emitLegacyMethodBody(int acc, String name, String desc, String signature, String[] exceptions) {
    fd mg = new fd(acc, new ff(name, desc), signature, null, cv);
    mg.a();
    emitSuperCall((eY) mg, acc, name, desc);
    emitSuperFallback(mg, acc, name, desc);
    mg.d(0, 0);
    mg.visitEnd();
  }

  final void emitSelectorDispatch(fd mv, int acc, String name, String desc, String signature, String[] exceptions, boolean bypass) {
    String accessorName = ProxyNames.accessorName(className);

    String selectorDesc = desc;
    String selectorName = name;
    // Instance selectors take the receiver as an extra descriptor parameter. Static methods keep
    // their descriptor but use the static selector name.
    if ((acc & 8) == 0) {
      selectorDesc = DescriptorRenamer.insertReceiverDescriptor(className, desc);
    } else {
      selectorName = ProxyNames.staticSelectorName(selectorName);
    }

    markLine(mv, 65532);

    eW noSelector = new eW();
    // Without this bypass, a null accessor would throw NullPointerException at the invokeinterface
    // availability call.
    if (bypass) {
      mv.a(89);
      mv.a(198, noSelector);
    }

    mv.g();
    mv.b(185, accessorName, ProxyNames.selectorAvailableName(selectorName, selectorDesc), "()Z");

    markLine(mv, 65531);
    // Both jumps to noSelector leave exactly one accessor value on the stack, so the stack heights
    // agree at the label.
    mv.a(153, noSelector);

    if ((acc & 8) == 0) {
      mv.b();
    }
    mv.c();
    mv.b(185, accessorName, selectorName, selectorDesc);
    mv.m();

    mv.a(noSelector);
    mv.e();
    emitSuperFallback(mv, acc, name, desc);
  }

  protected void emitSuperFallback(fd mv, int acc, String name, String desc) {
    if ((acc & 8) == 0) {
      // An inherited instance method is invoked directly on the superclass with invokespecial. A
      // modular superclass is reached through its selector with the interned name and descriptor
      // key.
      if (inheritedMethods.contains(new MethodInfo(name, desc))) {
        mv.b();
        mv.c();
        mv.b(183, getSuperName(), name, desc);
        mv.m();
      } else if (superIsModular) {
        mv.b();
        mv.b(MemberPool.internKeyId(name, desc));
        mv.d();
        mv.b(183, getSuperName(), "__jr_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;");
        BytecodeTransformer.convertReturnValue(mv, classLoaderHolder, desc);
        mv.m();
      } else {
        // With no route to a super implementation, this throws NoSuchMethodError. Its message is
        // the class, method name and descriptor, for example "a/B.run()V".
        mv.f(fb.a(noSuchMethodErrorClass == null ? (noSuchMethodErrorClass = access$600("java.lang.NoSuchMethodError")) : noSuchMethodErrorClass));
        mv.g();
        mv.a(className + '.' + name + desc); // message
        mv.b(fb.a(noSuchMethodErrorClass == null ? (noSuchMethodErrorClass = access$600("java.lang.NoSuchMethodError")) : noSuchMethodErrorClass), ff.a("void <init>(String)"));
        mv.n(); // noSuchMethodError
      }
    } else {
      // Static methods have no invokespecial route, so only a modular superclass's static selector
      // can serve as the fallback.
      if (superIsModular) {
        mv.b(MemberPool.internKeyId(name, desc));
        mv.d();
        mv.b(184, getSuperName(), "__jr_static_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;");
        BytecodeTransformer.convertReturnValue(mv, classLoaderHolder, desc);
        mv.m();
      } else {
        mv.f(fb.a(noSuchMethodErrorClass == null ? (noSuchMethodErrorClass = access$600("java.lang.NoSuchMethodError")) : noSuchMethodErrorClass));
        mv.g();
        mv.a(className + '.' + name + desc); // message
        mv.b(fb.a(noSuchMethodErrorClass == null ? (noSuchMethodErrorClass = access$600("java.lang.NoSuchMethodError")) : noSuchMethodErrorClass), ff.a("void <init>(String)"));
        mv.n(); // noSuchMethodError
      }
    }
  }

  protected eY visitWrappedMethod(int acc, String name, String desc, String signature, String[] exceptions, boolean synchronize) {
    if (ProxyOptions.isCheckFlagMode()) {
      return visitSelectorMethodStrict(acc, name, desc, signature, exceptions, synchronize);
    } else if (ProxyOptions.isSuperDelegationEnabled()) {
      return visitDelegatingMethod(acc, name, desc, signature, exceptions);
    } else {
      return super.visitMethod(acc, name, desc, signature, exceptions);
    }
  }

  protected eY visitSelectorMethodStrict(int acc, String name, String desc, String signature, String[] exceptions, boolean instance) {
    // For instance methods, the local variables are shifted by the argument size plus one slot.
    int localSlots = DescriptorRenamer.argumentSize(fb.a_2(desc));
    GuardedClassVisitor guard = new GuardedClassVisitor(super.visitMethod(acc, name, desc, signature, exceptions),
            true, new LocalSlotEmitter(this, acc, name, desc, instance, localSlots), null);
    if (!instance) {
      return guard;
    } else {
      return new LocalShiftAdapter(new SelfCallReplacer(guard, className, localSlots + 1), localSlots + 1, 1);
    }
  }

  protected eY visitDelegatingMethod(int acc, String name, String desc, String signature, String[] exceptions) {
    eW body = new eW();
    return new GuardedClassVisitor(super.visitMethod(acc, name, desc, signature, exceptions),
            ProxyOptions.isNullGuardEnabled(), new ThisNullCheckEmitter(this, body), new ConstructorDelegator(this, acc, name, desc, body));
  }

  private void addSuperConstructor(String superName, MethodInfo mi) {
    String desc = mi.getDescriptor();
    fb[] argTypes = fb.a_2(desc);
    String newDesc = DescriptorRenamer.insertParameter(fb.a(markerClass == null ? (markerClass = access$600("com.talnolio.javarebel.ga")) : markerClass), desc);
    // 4100 makes the constructor protected and synthetic. The inserted marker parameter keeps its
    // descriptor apart from every existing constructor.
    fd mg = new fd(4100, new ff("<init>", newDesc), null, null, cv);

    mg.a();

    markLine(mg, 50001);

    mg.b();

    mg.e(0, argTypes.length);

    // The super constructor is called with its original descriptor, so the marker argument is not
    // passed on.
    mg.b(183, superName, "<init>", desc);

    mg.m();

    mg.o();
  }

  private void addDelegatingMethod(String superName, MethodInfo m) {
    // invokespecial reaches the superclass implementation even when this class overrides the
    // method.
    fd mg = new fd(4100,
            new ff(ProxyNames.superMethodName(m.getName(), m.getDescriptor(), className), m.getDescriptor()), null, null, cv);
    mg.a();

    markLine(mg, 50001);

    mg.b();

    mg.c();

    mg.b(183, superName, m.getName(), m.getDescriptor());

    mg.m();

    mg.o();
  }

  // tags the current code position with a synthetic line number
  protected void markLine(eY mv, int line) {
    eW after = new eW();
    mv.a(after);
    mv.b(line, after);
  }

  /**
   * Turns ClassNotFoundException into NoClassDefFoundError, keeping the message. The static Class
   * fields above cache each result after the first lookup.
   */
  static Class access$600(String x0) {
    try {
      return Class.forName(x0);
    } catch (ClassNotFoundException x1) {
      throw new NoClassDefFoundError(x1.getMessage());
    }
  }

  /**
   * Gives package-level access to the private emitAccessorLookup.
   */
  static void access$700(ReloadableClassVisitor x0, eY x1) {
    x0.emitAccessorLookup(x1);
  }
  
}
