// Stand-in for the Mono runtime's Java side (mono.android.Runtime). The real class comes with the
// Xamarin.Android runtime, which is not part of this project, and binds a peer's native methods to
// managed handlers. This copy binds nothing: it only records what each peer registered, so a test
// can read it back.
package mono.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Records the registrations of the Java peers. A peer registers once, from its static
 * initializer, so a class shows up here as soon as it is initialized.
 */
public class Runtime
{
	private static final Map<Class<?>, String> sManagedTypes = new HashMap<Class<?>, String> ();
	private static final Map<Class<?>, String> sMethods = new HashMap<Class<?>, String> ();

	/**
	 * @param managedType the assembly-qualified name of the managed type behind the peer
	 * @param nativeClass the peer class
	 * @param methods the peer's method table (its __md_methods)
	 */
	public static synchronized void register (String managedType, Class<?> nativeClass, String methods)
	{
		sManagedTypes.put (nativeClass, managedType);
		sMethods.put (nativeClass, methods);
	}

	/**
	 * @return the managed type registered for this class, or null if it never registered
	 */
	public static synchronized String getRegisteredType (Class<?> nativeClass)
	{
		return sManagedTypes.get (nativeClass);
	}

	/**
	 * @return the method table registered for this class, or null if it never registered
	 */
	public static synchronized String getRegisteredMethods (Class<?> nativeClass)
	{
		return sMethods.get (nativeClass);
	}
}
