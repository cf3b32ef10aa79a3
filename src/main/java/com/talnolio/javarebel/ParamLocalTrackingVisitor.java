package com.talnolio.javarebel;

/**
 * Wraps every method with parameters (counting {@code this}) with
 * {@link LocalVariableNamer}, so that the local variable entries of the
 * parameters are emitted again at the end of the method.
 */
public class ParamLocalTrackingVisitor extends ClassFilterVisitor implements ClassVisitorHook {

  public ParamLocalTrackingVisitor(ClassSink cv) {
    super(cv);
  }
  
  public static ClassSink wrapIfEnabled(boolean enabled, ClassSink cv) {
    return enabled ? new ParamLocalTrackingVisitor(cv) : cv;
  }

  @Override
  public ClassVisitorChain visitMethod(int access, String name, String desc, String signature, String[] exceptions) {

    ClassVisitorChain mv = super.visitMethod(access, name, desc, signature, exceptions);
    
    // Counts arguments, not slots, plus one for this on instance methods. Example: an instance
    // (String) method gives 2, and a static no-argument method gives 0 and is left unwrapped.
    int len = DescriptorUtil.getArgumentTypes(desc).length;
    if ((access & 0x0008) == 0) { // not static
      // add one for 'this'
      len++;
    }
    
    if (len > 0) {
      return new LocalVariableNamer(mv, len);
    }
    
    return mv;
  }
  
}
