// Stand-in for the .NET for Android runtime: creates the managed peer of a Java wrapper instance,
// written in Java in the managed namespace lowercased, as the runtime's Java names are:
// "Dratevio.AISConnect.MainActivity, AISConnect" is dratevio.aisconnect.MainActivity.
package mono.android;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class TypeManager {
  private static final Map<Object, Object> peers = Collections.synchronizedMap(new WeakHashMap<>());

  public static void Activate(String typeName, String signature, Object instance, Object[] args) {
    String type = typeName.split(",")[0];
    int dot = type.lastIndexOf('.');
    try {
      Class<?> peer = Class.forName(type.substring(0, dot).toLowerCase() + type.substring(dot), true, instance.getClass().getClassLoader());
      peers.put(instance, peer.getConstructors()[0].newInstance(instance));
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("cannot activate " + typeName, e);
    }
  }

  public static Object peer(Object instance) {
    return peers.get(instance);
  }
}
