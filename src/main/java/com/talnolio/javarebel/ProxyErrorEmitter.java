/*
 * A callback that writes the owning writer's superclass-changed throw into the visitor it is
 * given. ProxyClassWriter.wrapMethod passes the method's access flags as index.
 */
package com.talnolio.javarebel;

class ProxyErrorEmitter implements Callback {
  private final int index;
  private final String name;
  private final String descriptor;
  private final ProxyClassWriter owner;

  ProxyErrorEmitter(ProxyClassWriter writer, int index, String name, String descriptor) {
    this.owner = writer;
    this.index = index;
    this.name = name;
    this.descriptor = descriptor;
  }

  public void accept(ClassVisitorChain visitor) {
    BytecodeEmitter emit = new BytecodeEmitter(visitor, index, name, descriptor);
    ProxyClassWriter.emitCheckFor(owner, emit);
  }
}
