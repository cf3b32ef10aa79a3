/*
 * Holds back every method of a class until visitEnd, then passes them downstream in the order of
 * the method keys of the configured declared class; a visited method whose key is not in that list
 * is never passed on.
 */
package com.talnolio.javarebel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DeferredMethodVisitor extends ClassFilterVisitor {

	private final ClassBytes methodIndex;
	private final ClassSink downstream;
	private final Map methodsByKey = new HashMap();

	public DeferredMethodVisitor(ClassSink downstream, VersionContext version) {
		super(downstream);
		this.downstream = downstream;
		this.methodIndex = version.getConfig().getDeclaredClass();
	}

	public static ClassSink wrapIfNeeded(boolean conditional, ClassSink downstream, VersionContext version) {
		if (conditional) {
			return new DeferredMethodVisitor(downstream, version);
		} else {
			return downstream;
		}
	}

	public ClassVisitorChain visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
		DeferredMethod method = new DeferredMethod(access, name, descriptor, signature, exceptions);
		// A second method with the same key replaces the first in the map.
		methodsByKey.put(MemberPool.internKey(name, descriptor), method);
		return method;
	}

	public void visitEnd() {
		for (Iterator iter = methodIndex.methodKeys().iterator(); iter.hasNext();) {
			Integer key = (Integer) iter.next();
			DeferredMethod method = (DeferredMethod) methodsByKey.get(key);
			if (method != null) {
				method.flushTo(downstream);
			}
		}
		// Buffered methods reach downstream before the end of the class.
		super.visitEnd();
	}
}
