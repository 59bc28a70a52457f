/*
 * Relays the went-offline callback to managed .NET code. Loading the class registers one native
 * method with the Mono runtime. Building an instance activates its managed peer, and each callback
 * passes only the device object to that method.
 */
package mono.com.solvilio.dataman.sdk;

public class DataManSystem_OnSystemWentOfflineListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.solvilio.dataman.sdk.DataManSystem.OnSystemWentOfflineListener
{
	public static final String __md_methods;
	static {
		// The JNI signature takes one device argument and returns void. The entry also names the
		// managed handler getter and invoker.
		__md_methods = 
			"n_onSystemWentOffline:(Lcom/solvilio/dataman/sdk/DataManSystem;)V:GetOnSystemWentOffline_Lcom_solvilio_dataman_sdk_DataManSystem_Handler:Com.Solvilio.Dataman.Sdk.DataManSystem/IOnSystemWentOfflineListenerInvoker, XamarinDataManLibrary\n" +
			"";
		mono.android.Runtime.register ("Com.Solvilio.Dataman.Sdk.DataManSystem+IOnSystemWentOfflineListenerImplementor, XamarinDataManLibrary", DataManSystem_OnSystemWentOfflineListenerImplementor.class, __md_methods);
	}


	public DataManSystem_OnSystemWentOfflineListenerImplementor ()
	{
		super ();
		// Only an exact instance of this class triggers activation. A subclass does not.
		if (getClass () == DataManSystem_OnSystemWentOfflineListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Solvilio.Dataman.Sdk.DataManSystem+IOnSystemWentOfflineListenerImplementor, XamarinDataManLibrary", "", this, new java.lang.Object[] {  });
	}


	public void onSystemWentOffline (com.solvilio.dataman.sdk.DataManSystem p0)
	{
		n_onSystemWentOffline (p0);
	}

	private native void n_onSystemWentOffline (com.solvilio.dataman.sdk.DataManSystem p0);

	private java.util.ArrayList refList;
	/**
	 * Holds objects so they stay reachable from Java. The list is allocated on the first add.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
