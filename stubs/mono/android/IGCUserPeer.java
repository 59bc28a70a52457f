// Stand-in for the Mono runtime's Java side (mono.android.IGCUserPeer). The real interface comes
// with the Xamarin.Android runtime, which is not part of this project; this copy only lets the
// Java peers under src/main/java/mono compile and run under the JVM.
package mono.android;

/**
 * Implemented by every Java peer of a managed object. The runtime hands it the Java objects that
 * the managed side refers to, so the peer keeps them reachable until they are cleared.
 */
public interface IGCUserPeer
{
	void monodroidAddReference (Object obj);

	void monodroidClearReferences ();
}
