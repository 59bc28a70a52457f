/*
 * Relays a Java batch-commands-completed callback into a managed listener in the
 * XamarinDataManLibrary assembly. Class loading registers the native method, and the constructor
 * creates the paired managed object. Each callback then passes its DataManSystem straight to
 * native code.
 */
package mono.com.solvilio.dataman.sdk;


public class DataManSystem_OnBatchCommandsCompletedListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.solvilio.dataman.sdk.DataManSystem.OnBatchCommandsCompletedListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onBatchCommandsCompleted:(Lcom/solvilio/dataman/sdk/DataManSystem;)V:GetOnBatchCommandsCompleted_Lcom_solvilio_dataman_sdk_DataManSystem_Handler:Com.Solvilio.Dataman.Sdk.DataManSystem/IOnBatchCommandsCompletedListenerInvoker, XamarinDataManLibrary\n" +
			"";
		// Runs once at class load and binds n_onBatchCommandsCompleted to its managed handler, so
		// it must happen before any callback can reach native code.
		mono.android.Runtime.register ("Com.Solvilio.Dataman.Sdk.DataManSystem+IOnBatchCommandsCompletedListenerImplementor, XamarinDataManLibrary", DataManSystem_OnBatchCommandsCompletedListenerImplementor.class, __md_methods);
	}
	
	
	public DataManSystem_OnBatchCommandsCompletedListenerImplementor ()
	{
		super ();
		// The exact-class check keeps a subclass from activating this managed type in place of its
		// own.
		if (getClass () == DataManSystem_OnBatchCommandsCompletedListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Solvilio.Dataman.Sdk.DataManSystem+IOnBatchCommandsCompletedListenerImplementor, XamarinDataManLibrary", "", this, new java.lang.Object[] {  });
	}
	
	
	public void onBatchCommandsCompleted (com.solvilio.dataman.sdk.DataManSystem p0)
	{
		n_onBatchCommandsCompleted (p0);
	}
	
	private native void n_onBatchCommandsCompleted (com.solvilio.dataman.sdk.DataManSystem p0);
	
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
