/*
 * Serves as the invocation handler behind proxies of the native listener interface, sending each
 * call to the FileListener method with the same name.
 */
package com.talnolio.javarebel;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/** A proxy class to handle JNotifyListener.*/
class ListenerProxyHandler implements InvocationHandler {

  private FileListener target;
  /**
   * The map is keyed by method name alone, and arguments are passed on unchanged, so each native
   * listener method must match the FileListener method of that name in parameter order.
   */
  private static final Map methodsByName = new HashMap();
  static {
    Method[] intfMethods = FileListener.class.getDeclaredMethods();
    for (int i = 0; i < intfMethods.length; i++) {
      methodsByName.put(intfMethods[i].getName(), intfMethods[i]);
    }
  }

  private ListenerProxyHandler(FileListener target) {
    this.target = target;
  }

  /** Delegates the method call to the corresponding method on the <code>target</code> object.*/
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    Method targetMethod = (Method) methodsByName.get(method.getName());
    // For Object methods, equals and hashCode are based on the proxy's identity, and any other
    // Object method runs on this handler.
    if (targetMethod == null && method.getDeclaringClass() == Object.class) {
      if ("equals".equals(method.getName())) {
        return Boolean.valueOf(proxy == args[0]);
      }
      if ("hashCode".equals(method.getName())) {
        return Integer.valueOf(System.identityHashCode(proxy));
      }
      return method.invoke(this, args);
    }
    return targetMethod.invoke(target, args);
  }

  public static Object createProxy(FileListener listener) {
    // JNotifyBridge must be initialized first, because its loader and listenerClass fields supply
    // the proxy's class loader and interface.
    return Proxy.newProxyInstance(JNotifyBridge.loader, new Class[]{JNotifyBridge.listenerClass}, new ListenerProxyHandler(listener));
  }
}
