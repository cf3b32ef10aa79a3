/*
 * Rewrites a class as it streams through: it adjusts access flags on the class, fields and
 * methods, records the fields, methods, constructors and inner classes into the ClassBytesWriter
 * classInfo, and at visitEnd asks the loader to redefine the class from the built class model and
 * the built method overrides, flagged when the source file ends in .scala. Unless ClassRedefiner
 * is disabled, a MethodRecordingClassVisitor in front of the sink writes method names and nest
 * data into that same classInfo. visit must come before visitField and visitMethod, which read the
 * access recorded there. Methods are routed by kind: interface members and native methods pass
 * through, constructors and the static initializer go to the parent's special paths, and the rest
 * go through visitPlainMethod.
 */
package com.talnolio.javarebel;

import java.util.Iterator;

public class ProxyClassVisitor extends ReloadableClassVisitor {

	private final RedefinableLoader classSink;
	private final ClassBytesWriter methodOverrides;
	private final ClassBytesWriter classInfo;
	private boolean scalaSource;

	public ProxyClassVisitor(ClassSink classSink, String nextClassName, RedefinableLoader loader, ClassBytesWriter methodOverrides, boolean loadable) {
		this(classSink, nextClassName, loader, methodOverrides, new ClassBytesWriter(), loadable);
	}

	private ProxyClassVisitor(ClassSink classSink, String nextClassName, RedefinableLoader loader, ClassBytesWriter methodOverrides, ClassBytesWriter classInfo, boolean loadable) {
		// wrapWithRecorder gets the same classInfo that is stored below, so the recorder and this
		// visitor fill one writer.
		super(wrapWithRecorder(classSink, classInfo), nextClassName, loader, loadable);
		// The classSink field holds the loader; visitEnd calls redefine on it.
		this.classSink = loader;
		this.methodOverrides = methodOverrides;
		this.classInfo = classInfo;
	}

	private static ClassSink wrapWithRecorder(ClassSink classSink, ClassBytesWriter classInfo) {
		if (ClassRedefiner.isDisabled()) {
			return classSink;
		} else {
			return new MethodRecordingClassVisitor(classSink, classInfo);
		}
	}

	public void visitSource(String source, String debug) {
		// A source of Foo.scala or Foo.SCALA sets the flag that redefine receives.
		scalaSource = source.toLowerCase().endsWith(".scala");
		super.visitSource(source, debug);
	}

	public void visit(int version, int access, String name, String parent, String superName, String[] interfaces) {
		// 0x4000: enum
		if ((access & 0x4000) != 0) {
			access = BytecodeTransformer.removeFinal(access);
		}
		// The makePublic, removeAbstract and removeFinal adjustments apply only when ProductInfo
		// allows it, and removeAbstract is skipped for interfaces.
		if (ProductInfo.canChangeClassModifiers()) {
			access = BytecodeTransformer.makePublic(access);
			// 0x200: interface
			if ((access & 0x200) == 0) {
				access = BytecodeTransformer.removeAbstract(access);
			}
			access = BytecodeTransformer.removeFinal(access);
		}

		this.classInfo.access = access;
		this.classInfo.name = name;
		this.classInfo.superName = superName;
		// Cloned so that later changes to the caller's array leave the record alone.
		this.classInfo.interfaces = interfaces.clone();

		super.visit(version, access, name, parent, superName, interfaces);
	}

	public void visitEnd() {
		StopWatchFactory watch = StopWatchFactory.start2("ProxyClassVisitor");
		try {
			addStaticInitializer();

			// for a class that is not an interface, the interface methods still left
			// in this collection get method bodies emitted as well
			if ((0x200 & classInfo.access) == 0) {
				for (Iterator i = interfaceMethods.iterator(); i.hasNext();) {
					MethodInfo method = (MethodInfo) i.next();
					emitMethodBody(method.getAccess(), method.getName(), method.getDescriptor(), null, method.getExceptions());
				}
			}

			super.visitEnd();
			// Runs only after the class has been passed down in full, so the built models hold all
			// members recorded during the visit.
			classSink.redefine(classInfo.build(), methodOverrides.build(), scalaSource);
		} finally {
			if (watch != null) {
				watch.stop();
			}
		}
	}

	public ClassVisitorChain visitMethod(int access, String name, String desc, String sig, String[] exceptions) {
		StopWatchFactory watch = StopWatchFactory.start2("ProxyClassVisitor");
		try {
			MethodInfo methodInfo = new MethodInfo(access, name, desc, exceptions);

			if (methodOverrides.getMethod(name, desc) != null) {
				// The override record then takes part in removal from interfaceMethods and is what
				// the interface and native branches record.
				methodInfo = methodOverrides.getMethod(name, desc);
			}

			// 0x200: interface, 0x400: abstract, 0x100: native
			if (((0x200 & classInfo.access) != 0) && ((access & 0x400) != 0 || !name.equals("<clinit>"))) {
				// methods of an interface (abstract, default, static) are passed on unchanged: an
				// interface has no accessor to dispatch to
				interfaceMethods.remove(methodInfo);
				classInfo.addMethod(methodInfo);
				return super.visitMethod(access, name, desc, sig, exceptions);
			} else if ((access & 0x100) != 0) {
				interfaceMethods.remove(methodInfo);
				classInfo.addMethod(methodInfo);
				// Native methods are kept and recorded but passed on as protected.
				return super.visitMethod(BytecodeTransformer.makeProtected(access), name, desc, sig, exceptions);
			} else if (name.equals("<init>")) {
				// constructors are recorded with public access and visited as selector methods
				int selectorAccess = BytecodeTransformer.makePublic(access);
				MethodInfo ctorInfo = new MethodInfo(selectorAccess, name, desc, exceptions);

				classInfo.addConstructor(ctorInfo);
				return visitWrappedMethod(selectorAccess, name, desc, sig, exceptions, false);
			} else if (name.equals("<clinit>")) {
				return visitClassInitializer(access, name, desc, sig, exceptions);
			}

			// Removing the method here keeps visitEnd from emitting a second body for it.
			interfaceMethods.remove(methodInfo);
			return visitPlainMethod(access, name, desc, sig, exceptions);
		} finally {
			if (watch != null) {
				watch.stop();
			}
		}
	}

	private ClassVisitorChain visitPlainMethod(final int access, String name, String desc, String sig, String[] exceptions) {
		int updatedAccess = BytecodeTransformer.adjustAccessFlags(access, false);
		MethodInfo mi = new MethodInfo(updatedAccess, name, desc, exceptions);
		classInfo.addMethod(mi);
		// The record gets the adjusted flags, while visitMethodWithAccess receives both the
		// original and the adjusted ones.
		return visitMethodWithAccess(access, updatedAccess, name, desc, sig, exceptions);
	}

	private void emitMethodBody(final int access, String name, String desc, String sig, String[] exceptions) {
		int updatedAccess = BytecodeTransformer.adjustAccessFlags(access, true);
		MethodInfo mi = new MethodInfo(updatedAccess, name, desc, exceptions);
		classInfo.addMethod(mi);
		emitMethod(updatedAccess, name, desc, sig, exceptions);
	}

	public FieldSink visitField(int access, String name, String desc, String sig, Object value) {
		StopWatchFactory watch = StopWatchFactory.start2("ProxyClassVisitor");
		try {
			// Force fields to be more visible
			int updatedAccess = BytecodeTransformer.makePublic(access);
			// Interface fields keep final because the JVM requires interface fields to be public
			// static final.
			if ((classInfo.access & 0x200) == 0) {
				updatedAccess = BytecodeTransformer.removeFinal(updatedAccess);
			}

			classInfo.addField(new FieldInfo(updatedAccess, name, desc));
			return super.visitField(updatedAccess, name, desc, sig, value);
		} finally {
			if (watch != null) {
				watch.stop();
			}
		}
	}

	public void visitInnerClass(String fullName, String loc, String shortName, int access) {
		MemberDefinition inner = new MemberDefinition(fullName, loc, access);
		classInfo.addMemberDefinition(inner);
		super.visitInnerClass(fullName, loc, shortName, access);
	}
}
