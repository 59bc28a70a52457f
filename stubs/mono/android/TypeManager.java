// Stand-in for the Mono runtime's Java side (mono.android.TypeManager). The real class comes with
// the Xamarin.Android runtime, which is not part of this project, and creates the managed object
// behind a new Java peer. This copy creates nothing: it only records each activation, so a test can
// read it back.
package mono.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Records, for each peer instance, the managed types activated for it, in call order.
 */
public class TypeManager
{
	private static final Map<Object, List<String>> sActivations = new WeakHashMap<Object, List<String>> ();

	/**
	 * @param typeName the assembly-qualified name of the managed type to create
	 * @param sig the managed constructor's signature; empty for the parameterless one
	 * @param instance the Java peer the managed object belongs to
	 * @param parameterList the constructor's arguments
	 */
	public static synchronized void Activate (String typeName, String sig, Object instance, Object[] parameterList)
	{
		List<String> types = sActivations.get (instance);
		if (types == null)
		{
			types = new ArrayList<String> ();
			sActivations.put (instance, types);
		}
		types.add (typeName);
	}

	/**
	 * @return the managed types activated for this instance, in call order; empty if none
	 */
	public static synchronized List<String> getActivations (Object instance)
	{
		List<String> types = sActivations.get (instance);
		if (types == null)
			return Collections.emptyList ();
		return new ArrayList<String> (types);
	}
}
