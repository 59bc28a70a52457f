/*
 * Relays the went-online callback to managed .NET code. Class loading registers one native method
 * with the Mono runtime. Construction activates the managed peer, and each callback forwards the
 * device object to that method.
 */
package mono.com.solvilio.dataman.sdk;

public class DataManSystem_OnSystemWentOnlineListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.solvilio.dataman.sdk.DataManSystem.OnSystemWentOnlineListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onSystemWentOnline:(Lcom/solvilio/dataman/sdk/DataManSystem;)V:GetOnSystemWentOnline_Lcom_solvilio_dataman_sdk_DataManSystem_Handler:Com.Solvilio.Dataman.Sdk.DataManSystem/IOnSystemWentOnlineListenerInvoker, XamarinDataManLibrary\n" +
			"";
		// Binds the managed type name to this class, and so to its table. This runs once when the
		// class is initialised.
		mono.android.Runtime.register ("Com.Solvilio.Dataman.Sdk.DataManSystem+IOnSystemWentOnlineListenerImplementor, XamarinDataManLibrary", DataManSystem_OnSystemWentOnlineListenerImplementor.class, __md_methods);
	}


	public DataManSystem_OnSystemWentOnlineListenerImplementor ()
	{
		super ();
		// The class comparison keeps subclasses from being activated as this managed type.
		if (getClass () == DataManSystem_OnSystemWentOnlineListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Solvilio.Dataman.Sdk.DataManSystem+IOnSystemWentOnlineListenerImplementor, XamarinDataManLibrary", "", this, new java.lang.Object[] {  });
	}


	public void onSystemWentOnline (com.solvilio.dataman.sdk.DataManSystem p0)
	{
		n_onSystemWentOnline (p0);
	}

	private native void n_onSystemWentOnline (com.solvilio.dataman.sdk.DataManSystem p0);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// A null list means no references were added, so the call is a no-op.
		if (refList != null)
			refList.clear ();
	}
}
