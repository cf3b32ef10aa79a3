package com.talnolio.javarebel;

import java.util.HashSet;
import java.util.Set;

/**
 * visitMethodInsn has no interface flag, which Java 8+ class files need for static and default
 * interface methods: the reader notes the owners it sees with the flag, the writers use them.
 */
final class InsnHints {
  private static final ThreadLocal<Set<String>> INTERFACE_OWNERS = ThreadLocal.withInitial(HashSet::new);

  private InsnHints() {
  }

  static void reset() {
    INTERFACE_OWNERS.get().clear();
  }

  static void noteOwner(String owner, boolean itf) {
    if (itf) {
      INTERFACE_OWNERS.get().add(owner);
    }
  }

  static boolean itf(int opcode, String owner) {
    return opcode == 185 || INTERFACE_OWNERS.get().contains(owner);
  }
}
