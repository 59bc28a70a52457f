/*
 * Carries training-result callbacks into a managed .NET handler. The static block registers one
 * native method with the Mono runtime. The constructor activates the managed peer, and
 * onTrainingResultArrived passes the device and result string through unchanged.
 */
package mono.com.solvilio.dataman.sdk;

public class DataManSystem_OnTrainingResultArrivedListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.solvilio.dataman.sdk.DataManSystem.OnTrainingResultArrivedListener
{
	public static final String __md_methods;
	static {
		// One entry with the native name, its JNI signature taking a device and a string, the
		// handler getter, and the invoker type.
		__md_methods = 
			"n_onTrainingResultArrived:(Lcom/solvilio/dataman/sdk/DataManSystem;Ljava/lang/String;)V:GetOnTrainingResultArrived_Lcom_solvilio_dataman_sdk_DataManSystem_Ljava_lang_String_Handler:Com.Solvilio.Dataman.Sdk.DataManSystem/IOnTrainingResultArrivedListenerInvoker, XamarinDataManLibrary\n" +
			"";
		mono.android.Runtime.register ("Com.Solvilio.Dataman.Sdk.DataManSystem+IOnTrainingResultArrivedListenerImplementor, XamarinDataManLibrary", DataManSystem_OnTrainingResultArrivedListenerImplementor.class, __md_methods);
	}


	public DataManSystem_OnTrainingResultArrivedListenerImplementor ()
	{
		super ();
		// Activation happens only when the runtime class is exactly this one, never for a
		// subclass.
		if (getClass () == DataManSystem_OnTrainingResultArrivedListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Solvilio.Dataman.Sdk.DataManSystem+IOnTrainingResultArrivedListenerImplementor, XamarinDataManLibrary", "", this, new java.lang.Object[] {  });
	}


	public void onTrainingResultArrived (com.solvilio.dataman.sdk.DataManSystem p0, java.lang.String p1)
	{
		n_onTrainingResultArrived (p0, p1);
	}

	private native void n_onTrainingResultArrived (com.solvilio.dataman.sdk.DataManSystem p0, java.lang.String p1);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created lazily on the first add. Duplicates are kept because ArrayList does
		// not filter them.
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
