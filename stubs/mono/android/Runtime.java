// Stand-in for the .NET for Android runtime: records the natives that each Java wrapper registers
// and hands a call of a registered native n_name to the method name of the managed peer.
package mono.android;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Runtime {
  private static final Map<Class<?>, Set<String>> natives = new ConcurrentHashMap<>();

  /** methods holds one native a line as name:signature:handler. */
  public static void register(String managedType, Class<?> type, String methods) {
    Set<String> names = natives.computeIfAbsent(type, t -> ConcurrentHashMap.newKeySet());
    for (String line : methods.split("\n")) if (!line.isEmpty()) names.add(line.substring(0, line.indexOf(':')));
  }

  public static void invoke(Object instance, String nativeName, Object... args) throws Throwable {
    // A native that was not registered stays unbound, as on a device
    if (!natives.getOrDefault(instance.getClass(), Set.of()).contains(nativeName)) throw new UnsatisfiedLinkError(nativeName);
    Object peer = TypeManager.peer(instance);
    for (Method method : peer.getClass().getMethods()) {
      if (method.getName().equals(nativeName.substring(2)) && method.getParameterCount() == args.length) {
        try {
          method.invoke(peer, args);
        } catch (InvocationTargetException e) {
          throw e.getCause();
        }
        return;
      }
    }
    throw new UnsatisfiedLinkError(nativeName);
  }
}
