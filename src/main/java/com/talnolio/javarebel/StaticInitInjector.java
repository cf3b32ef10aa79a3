/*
 * Rewrites a class so static fields lose their constant values and are instead assigned in the
 * class initializer. As the class streams through, visitField records each static field carrying a
 * constant and forwards it without the value, and visitMethod holds back any existing <clinit> in
 * a DeferredMethod. At visitEnd the initializer goes downstream. A captured one is replayed into a
 * GuardedClassVisitor given a ClinitCallback that, when accepted, runs emitStaticFieldInits;
 * otherwise a new <clinit> with the assignments and a return is generated. Since the assignments
 * are written at the end, every field must be visited before visitEnd.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StaticInitInjector
  extends ClassFilterVisitor
  implements ClassVisitorHook
{
  /**
   * Owner name written into each PUTSTATIC instruction.
   */
  private final String prefix;
  private DeferredMethod clinitMethod;
  private List staticFieldValues = new ArrayList();
  
  public StaticInitInjector(ClassSink sink, String pc) {
    super(sink);
    prefix = pc;
  }
  
  /**
   * Returns the sink unchanged when doWrap is false.
   */
  public static ClassSink wrap(boolean doWrap, ClassSink sink, String prefix) {
    if (doWrap) {
      return new StaticInitInjector(sink, prefix);
    }
    return sink;
  }
  
  public FieldSink visitField(int access, String name, String desc, String signature, Object value)
  {
    // Instance fields and static fields without a constant pass through untouched.
    if ((Modifier.isStatic(access)) && (value != null)) {
      staticFieldValues.add(new FieldDefinition(access, name, desc, signature, value));
      return super.visitField(access, name, desc, signature, null);
    }
    return super.visitField(access, name, desc, signature, value);
  }
  
  public ClassVisitorChain visitMethod(int access, String name, String desc, String signature, String[] exceptions)
  {
    if (name.equals("<clinit>")) {
      clinitMethod = new DeferredMethod(access, name, desc, signature, exceptions);
      return clinitMethod;
    }
    return super.visitMethod(access, name, desc, signature, exceptions);
  }
  
  public void visitEnd()
  {
    if (clinitMethod != null) {
      ClassVisitorChain mv = 
        super.visitMethod(clinitMethod.access, clinitMethod
        .name, clinitMethod.desc, clinitMethod.signature, 
        (String[])clinitMethod.exceptions.toArray(new String[0]));
      
      clinitMethod.accept(createClinitCallback(mv, clinitMethod.access, clinitMethod.name, clinitMethod.desc));
    }
    else {
      // With no initializer present, one with descriptor ()V is generated; it is emitted even when
      // no constants were recorded, then holding only a return.
      BytecodeEmitter c = new BytecodeEmitter(8, new MethodSignature2("<clinit>", "()V"), null, null, cv);
      
      c.startCode();
      emitStaticFieldInits(c, 8, "<clinit>", "()V");
      c.emitReturn();
      c.setMaxs(0, 0);
      c.visitEnd();
    }
    
    super.visitEnd();
  }
  
  private ClassVisitorChain createClinitCallback(ClassVisitorChain mw, int access, String name, String desc)
  {
    return new GuardedClassVisitor(mw, true, new ClinitCallback(this, access, name, desc), null);
  }
  

  final void emitStaticFieldInits(ClassVisitorChain mw, int access, String name, String desc)
  {
    BytecodeEmitter bcWriter = new BytecodeEmitter(mw, access, name, desc);
    // Assignments follow the order in which the fields were visited.
    for (Iterator i = staticFieldValues.iterator(); i.hasNext();) {
      FieldDefinition fi = (FieldDefinition)i.next();
      Object v = fi.value;
      // Byte, Character and Short values are widened and pushed as ints, and Boolean goes through
      // pushBoolean. A value of any type not listed raises IllegalArgumentException.
      if ((v instanceof Integer)) {
        bcWriter.pushInt(((Integer)v).intValue());
      }
      
      else if ((v instanceof Byte)) {
        bcWriter.pushInt(((Byte)v).byteValue());
      }
      
      else if ((v instanceof Character)) {
        bcWriter.pushInt(((Character)v).charValue());
      }
      
      else if ((v instanceof Short)) {
        bcWriter.pushInt(((Short)v).shortValue());
      }
      
      else if ((v instanceof Boolean)) {
        bcWriter.pushBoolean(((Boolean)v).booleanValue());
      }
      
      else if ((v instanceof Float)) {
        bcWriter.pushFloat(((Float)v).floatValue());
      }
      
      else if ((v instanceof Long)) {
        bcWriter.pushLong(((Long)v).longValue());
      }
      
      else if ((v instanceof Double)) {
        bcWriter.pushDouble(((Double)v).doubleValue());
      }
      
      else if ((v instanceof String)) {
        bcWriter.pushString((String)v);
      }
      else {
        throw new IllegalArgumentException("Invalid value " + v);
      }
      

      // 179 is the PUTSTATIC opcode
      mw.visitFieldInsn(179, prefix, fi.name, fi.desc);
    }
  }
}
