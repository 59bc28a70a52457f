/*
 * Relays missed-heartbeat notices from a DataManSystem to a managed listener. Registration happens
 * at class load, and the constructor activates the managed peer. Each onHeartbeatResponseMissed
 * call is then handed directly to its native method.
 */
package mono.com.solvilio.dataman.sdk;


public class DataManSystem_OnHeartbeatResponseMissedListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.solvilio.dataman.sdk.DataManSystem.OnHeartbeatResponseMissedListener
{
	public static final String __md_methods;
	static {
		// Each entry takes one line ending in a newline, and the trailing empty string closes the
		// concatenation; only one callback is listed here.
		__md_methods = 
			"n_onHeartbeatResponseMissed:(Lcom/solvilio/dataman/sdk/DataManSystem;)V:GetOnHeartbeatResponseMissed_Lcom_solvilio_dataman_sdk_DataManSystem_Handler:Com.Solvilio.Dataman.Sdk.DataManSystem/IOnHeartbeatResponseMissedListenerInvoker, XamarinDataManLibrary\n" +
			"";
		mono.android.Runtime.register ("Com.Solvilio.Dataman.Sdk.DataManSystem+IOnHeartbeatResponseMissedListenerImplementor, XamarinDataManLibrary", DataManSystem_OnHeartbeatResponseMissedListenerImplementor.class, __md_methods);
	}
	
	
	public DataManSystem_OnHeartbeatResponseMissedListenerImplementor ()
	{
		super ();
		if (getClass () == DataManSystem_OnHeartbeatResponseMissedListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Solvilio.Dataman.Sdk.DataManSystem+IOnHeartbeatResponseMissedListenerImplementor, XamarinDataManLibrary", "", this, new java.lang.Object[] {  });
	}
	
	
	public void onHeartbeatResponseMissed (com.solvilio.dataman.sdk.DataManSystem p0)
	{
		// The call runs on whatever thread invokes the listener, since nothing here switches
		// threads.
		n_onHeartbeatResponseMissed (p0);
	}
	
	private native void n_onHeartbeatResponseMissed (com.solvilio.dataman.sdk.DataManSystem p0);
	
	private java.util.ArrayList refList;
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
