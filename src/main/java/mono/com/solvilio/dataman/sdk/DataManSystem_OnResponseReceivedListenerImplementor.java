/*
 * Sends response-received callbacks to a managed .NET handler through one native method. That
 * method is bound to the Mono runtime when the class loads. The managed peer is activated when an
 * instance is built, and each callback passes its two arguments on unchanged.
 */
package mono.com.solvilio.dataman.sdk;

public class DataManSystem_OnResponseReceivedListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.solvilio.dataman.sdk.DataManSystem.OnResponseReceivedListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onResponseReceived:(Lcom/solvilio/dataman/sdk/DataManSystem;Lcom/solvilio/dataman/sdk/DmccResponse;)V:GetOnResponseReceived_Lcom_solvilio_dataman_sdk_DataManSystem_Lcom_solvilio_dataman_sdk_DmccResponse_Handler:Com.Solvilio.Dataman.Sdk.DataManSystem/IOnResponseReceivedListenerInvoker, XamarinDataManLibrary\n" +
			"";
		// Registration runs once, at class initialisation, so the native method is bound before
		// any instance can call it.
		mono.android.Runtime.register ("Com.Solvilio.Dataman.Sdk.DataManSystem+IOnResponseReceivedListenerImplementor, XamarinDataManLibrary", DataManSystem_OnResponseReceivedListenerImplementor.class, __md_methods);
	}


	public DataManSystem_OnResponseReceivedListenerImplementor ()
	{
		super ();
		// Only an instance of exactly this class is activated here. A subclass is left to bind its
		// own managed type.
		if (getClass () == DataManSystem_OnResponseReceivedListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Solvilio.Dataman.Sdk.DataManSystem+IOnResponseReceivedListenerImplementor, XamarinDataManLibrary", "", this, new java.lang.Object[] {  });
	}


	public void onResponseReceived (com.solvilio.dataman.sdk.DataManSystem p0, com.solvilio.dataman.sdk.DmccResponse p1)
	{
		n_onResponseReceived (p0, p1);
	}

	private native void n_onResponseReceived (com.solvilio.dataman.sdk.DataManSystem p0, com.solvilio.dataman.sdk.DmccResponse p1);

	private java.util.ArrayList refList;
	/**
	 * An empty constructor call leaves refList null. Here it is created lazily and each object is
	 * appended.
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
