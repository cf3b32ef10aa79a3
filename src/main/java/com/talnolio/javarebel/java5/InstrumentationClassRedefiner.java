/*
 * Implements ClassRedefiner on top of Instrumentation. Redefinitions queued on one thread are
 * collected in a thread-local list and applied one at a time by the outermost call. A redefinition
 * that queues another on the same thread therefore has that one appended and run afterwards, not
 * nested inside it.
 */
package com.talnolio.javarebel.java5;

import com.talnolio.javarebel.ClassRedefiner;
import com.talnolio.javarebel.ProductInfo;
import com.talnolio.javarebel.RebelState;
import com.talnolio.javarebel.RebelLog;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.util.LinkedList;

class InstrumentationClassRedefiner extends ClassRedefiner {

    private final Instrumentation instrumentation;

    public InstrumentationClassRedefiner(Instrumentation instrumentation) {
        this.instrumentation = instrumentation;
    }

    /**
     * Holds the per-thread list of pending definitions. Null means no drain loop is running on
     * this thread.
     */
    private ThreadLocal pendingDefinitions = new ThreadLocal();

    @Override
    protected void queueRedefine(Class clazz, byte b[]) {
        LinkedList list = (LinkedList) pendingDefinitions.get();
        // root is true only for the outermost call on a thread, and nested calls just append. For
        // example, if redefining A queues B, then B runs after A's redefineNow returns.
        boolean root = list == null;
        if (list == null) {
            list = new LinkedList();
        }
        list.add(new ClassDefinition(clazz, b));
        pendingDefinitions.set(list);
        if (root) {
            while (!list.isEmpty()) {
                redefineNow((ClassDefinition) list.removeFirst());
            }
            // Cleared after draining so the next call on this thread becomes a new root.
            pendingDefinitions.set(null);
        }
    }

    @Override
    protected void redefineClass(Class clazz, byte[] b) throws Exception {
        // Unlike queueRedefine, this redefines immediately, without instrument state, counting or
        // error handling. Exceptions go to the caller.
        instrumentation.redefineClasses(new ClassDefinition(clazz, b));
    }

    private void redefineNow(ClassDefinition cd) {
        String classname = cd.getDefinitionClass().getName().replace('.', '/');
        // Marking the class as being instrumented makes HotSwapTransformer skip it, so the
        // supplied bytes are applied as given. A failure is logged and the drain loop moves on to
        // the next definition.
        RebelState.enterInstrument(classname);
        try {
            instrumentation.redefineClasses(cd);
            if (ProductInfo.isRedefineCountingEnabled()) {
                AgentInstall.incrementRedefineCount(cd.getDefinitionClass());
            }
        } catch (Throwable e) {
            RebelLog.echo("Failed to redefine class '" + cd.getDefinitionClass().getName() + "'.");
            RebelLog.errorEcho(e);
        } finally {
            RebelState.exitInstrument(classname);
        }
    }

}
