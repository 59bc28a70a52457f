/*
 * Forwards disconnect events from a DataManSystem to a managed listener. The static registration
 * must bind n_onDisconnected before the first callback, and each call then hands its single
 * argument to managed code.
 */
package mono.com.solvilio.dataman.sdk;


public class DataManSystem_OnDisconnectedListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.solvilio.dataman.sdk.DataManSystem.OnDisconnectedListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onDisconnected:(Lcom/solvilio/dataman/sdk/DataManSystem;)V:GetOnDisconnected_Lcom_solvilio_dataman_sdk_DataManSystem_Handler:Com.Solvilio.Dataman.Sdk.DataManSystem/IOnDisconnectedListenerInvoker, XamarinDataManLibrary\n" +
			"";
		// The assembly-qualified name here must match the one passed to TypeManager.Activate
		// below, since both refer to the same managed implementor type.
		mono.android.Runtime.register ("Com.Solvilio.Dataman.Sdk.DataManSystem+IOnDisconnectedListenerImplementor, XamarinDataManLibrary", DataManSystem_OnDisconnectedListenerImplementor.class, __md_methods);
	}
	
	
	public DataManSystem_OnDisconnectedListenerImplementor ()
	{
		super ();
		if (getClass () == DataManSystem_OnDisconnectedListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Solvilio.Dataman.Sdk.DataManSystem+IOnDisconnectedListenerImplementor, XamarinDataManLibrary", "", this, new java.lang.Object[] {  });
	}
	
	
	public void onDisconnected (com.solvilio.dataman.sdk.DataManSystem p0)
	{
		n_onDisconnected (p0);
	}
	
	private native void n_onDisconnected (com.solvilio.dataman.sdk.DataManSystem p0);
	
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		// Duplicates are kept, because the list does no lookup before adding.
		refList.add (obj);
	}
	
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
