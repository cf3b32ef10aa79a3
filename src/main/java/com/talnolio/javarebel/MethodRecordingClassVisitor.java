package com.talnolio.javarebel;

/**
 * Records the name and descriptor of every method, and the nest host and members, then passes them
 * on unchanged.
 */
public class MethodRecordingClassVisitor extends ClassFilterVisitor {

	private final ClassBytesWriter methodRecorder;

	public MethodRecordingClassVisitor(ClassSink classSink, ClassBytesWriter methodRecorder) {
		super(classSink);
		this.methodRecorder = methodRecorder;
	}

	public ClassVisitorChain visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		methodRecorder.recordMethod(name, desc);
		return super.visitMethod(access, name, desc, signature, exceptions);
	}

	public void visitNestHost(String nestHost) {
		methodRecorder.nestHost = nestHost;
		super.visitNestHost(nestHost);
	}

	public void visitNestMember(String nestMember) {
		methodRecorder.nestMembers.add(nestMember);
		super.visitNestMember(nestMember);
	}
}
