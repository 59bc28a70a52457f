/*
 * Passes code-quality data strings from a DataManSystem to a managed listener. The static block
 * registers the single native method with the runtime, and the constructor creates the matching
 * managed object. onCodeQualityDataArrived then forwards its two arguments as they arrive.
 */
package mono.com.solvilio.dataman.sdk;


public class DataManSystem_OnCodeQualityDataArrivedListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.solvilio.dataman.sdk.DataManSystem.OnCodeQualityDataArrivedListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onCodeQualityDataArrived:(Lcom/solvilio/dataman/sdk/DataManSystem;Ljava/lang/String;)V:GetOnCodeQualityDataArrived_Lcom_solvilio_dataman_sdk_DataManSystem_Ljava_lang_String_Handler:Com.Solvilio.Dataman.Sdk.DataManSystem/IOnCodeQualityDataArrivedListenerInvoker, XamarinDataManLibrary\n" +
			"";
		mono.android.Runtime.register ("Com.Solvilio.Dataman.Sdk.DataManSystem+IOnCodeQualityDataArrivedListenerImplementor, XamarinDataManLibrary", DataManSystem_OnCodeQualityDataArrivedListenerImplementor.class, __md_methods);
	}
	
	
	public DataManSystem_OnCodeQualityDataArrivedListenerImplementor ()
	{
		super ();
		// Activating with an empty signature string and no arguments pairs this Java object with a
		// new managed instance built by its parameterless constructor.
		if (getClass () == DataManSystem_OnCodeQualityDataArrivedListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Solvilio.Dataman.Sdk.DataManSystem+IOnCodeQualityDataArrivedListenerImplementor, XamarinDataManLibrary", "", this, new java.lang.Object[] {  });
	}
	
	
	public void onCodeQualityDataArrived (com.solvilio.dataman.sdk.DataManSystem p0, java.lang.String p1)
	{
		// A null string is passed through, because no check happens on the Java side.
		n_onCodeQualityDataArrived (p0, p1);
	}
	
	private native void n_onCodeQualityDataArrived (com.solvilio.dataman.sdk.DataManSystem p0, java.lang.String p1);
	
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
