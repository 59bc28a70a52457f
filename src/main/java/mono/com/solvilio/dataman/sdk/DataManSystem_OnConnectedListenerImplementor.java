/*
 * Signals a connect event from a DataManSystem to a managed listener. Once the static block has
 * registered n_onConnected, each onConnected call on an activated instance goes straight to
 * managed code, with the system as its only argument.
 */
package mono.com.solvilio.dataman.sdk;


public class DataManSystem_OnConnectedListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.solvilio.dataman.sdk.DataManSystem.OnConnectedListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onConnected:(Lcom/solvilio/dataman/sdk/DataManSystem;)V:GetOnConnected_Lcom_solvilio_dataman_sdk_DataManSystem_Handler:Com.Solvilio.Dataman.Sdk.DataManSystem/IOnConnectedListenerInvoker, XamarinDataManLibrary\n" +
			"";
		mono.android.Runtime.register ("Com.Solvilio.Dataman.Sdk.DataManSystem+IOnConnectedListenerImplementor, XamarinDataManLibrary", DataManSystem_OnConnectedListenerImplementor.class, __md_methods);
	}
	
	
	public DataManSystem_OnConnectedListenerImplementor ()
	{
		super ();
		// Only the exact class activates here; otherwise a subclass would get a managed peer of
		// this type as well as its own.
		if (getClass () == DataManSystem_OnConnectedListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Solvilio.Dataman.Sdk.DataManSystem+IOnConnectedListenerImplementor, XamarinDataManLibrary", "", this, new java.lang.Object[] {  });
	}
	
	
	public void onConnected (com.solvilio.dataman.sdk.DataManSystem p0)
	{
		n_onConnected (p0);
	}
	
	private native void n_onConnected (com.solvilio.dataman.sdk.DataManSystem p0);
	
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}
	
	/**
	 * Clearing empties the list but keeps it, and does nothing if no reference was ever added.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
