/*
 * Carries the result of a lights-on request for a ReaderDevice from Java into managed code under
 * the Mono runtime. Registration at class load binds n_onLightsOnCompleted, and construction
 * creates the managed peer. onLightsOnCompleted forwards its three arguments unchanged.
 */
package mono.com.solvilio.mobile.barcode.sdk;

public class ReaderDevice_OnLightsListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.solvilio.mobile.barcode.sdk.ReaderDevice.OnLightsListener
{
	public static final String __md_methods;
	// Registers the native callback bindings with the Mono runtime
	static {
		__md_methods = 
			"n_onLightsOnCompleted:(Lcom/solvilio/mobile/barcode/sdk/ReaderDevice;Ljava/lang/Boolean;Ljava/lang/Throwable;)V:GetOnLightsOnCompleted_Lcom_solvilio_mobile_barcode_sdk_ReaderDevice_Ljava_lang_Boolean_Ljava_lang_Throwable_Handler:Com.Solvilio.Mobile.Barcode.Sdk.ReaderDevice/IOnLightsListenerInvoker, XamarinDataManLibrary\n" +
			"";
		mono.android.Runtime.register ("Com.Solvilio.Mobile.Barcode.Sdk.ReaderDevice+IOnLightsListenerImplementor, XamarinDataManLibrary", ReaderDevice_OnLightsListenerImplementor.class, __md_methods);
	}


	public ReaderDevice_OnLightsListenerImplementor ()
	{
		super ();
		// Only create the managed peer when not instantiated through a subclass
		if (getClass () == ReaderDevice_OnLightsListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Solvilio.Mobile.Barcode.Sdk.ReaderDevice+IOnLightsListenerImplementor, XamarinDataManLibrary", "", this, new java.lang.Object[] {  });
	}


	/**
	 * The second parameter is a boxed Boolean rather than a boolean, so a null can reach the
	 * managed handler alongside the device and the Throwable. The JNI signature in __md_methods
	 * uses Ljava/lang/Boolean; to match.
	 */
	public void onLightsOnCompleted (com.solvilio.mobile.barcode.sdk.ReaderDevice p0, java.lang.Boolean p1, java.lang.Throwable p2)
	{
		n_onLightsOnCompleted (p0, p1, p2);
	}

	private native void n_onLightsOnCompleted (com.solvilio.mobile.barcode.sdk.ReaderDevice p0, java.lang.Boolean p1, java.lang.Throwable p2);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Drops the references held by this peer but keeps the list for reuse, and does nothing if no
	 * reference was ever added.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
