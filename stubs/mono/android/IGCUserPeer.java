// Stand-in for the .NET for Android runtime: the interface that its Java wrappers implement so that
// the garbage collector can keep their Java references alive.
package mono.android;

public interface IGCUserPeer {
  void monodroidAddReference(Object obj);
  void monodroidClearReferences();
}
