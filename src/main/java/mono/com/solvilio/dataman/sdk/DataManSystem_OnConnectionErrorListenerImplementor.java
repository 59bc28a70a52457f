/*
 * Delivers connection errors from a DataManSystem to a managed listener. Class loading registers
 * the native method, and construction activates the managed peer. onConnectionError then passes
 * the system and the Exception, unwrapped and unlogged, to native code.
 */
package mono.com.solvilio.dataman.sdk;


public class DataManSystem_OnConnectionErrorListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.solvilio.dataman.sdk.DataManSystem.OnConnectionErrorListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onConnectionError:(Lcom/solvilio/dataman/sdk/DataManSystem;Ljava/lang/Exception;)V:GetOnConnectionError_Lcom_solvilio_dataman_sdk_DataManSystem_Ljava_lang_Exception_Handler:Com.Solvilio.Dataman.Sdk.DataManSystem/IOnConnectionErrorListenerInvoker, XamarinDataManLibrary\n" +
			"";
		mono.android.Runtime.register ("Com.Solvilio.Dataman.Sdk.DataManSystem+IOnConnectionErrorListenerImplementor, XamarinDataManLibrary", DataManSystem_OnConnectionErrorListenerImplementor.class, __md_methods);
	}
	
	
	public DataManSystem_OnConnectionErrorListenerImplementor ()
	{
		super ();
		if (getClass () == DataManSystem_OnConnectionErrorListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Solvilio.Dataman.Sdk.DataManSystem+IOnConnectionErrorListenerImplementor, XamarinDataManLibrary", "", this, new java.lang.Object[] {  });
	}
	
	
	public void onConnectionError (com.solvilio.dataman.sdk.DataManSystem p0, java.lang.Exception p1)
	{
		n_onConnectionError (p0, p1);
	}
	
	private native void n_onConnectionError (com.solvilio.dataman.sdk.DataManSystem p0, java.lang.Exception p1);
	
	/**
	 * Holds the Java objects that the managed side asks to keep reachable, as the IGCUserPeer
	 * contract used during garbage collection requires.
	 */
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
