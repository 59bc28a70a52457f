/*
 * Delivers the outcome of enabling a symbology on a ReaderDevice from Java into managed code under
 * the Mono runtime. Class loading registers n_onSymbologyEnabled, and construction activates the
 * managed peer. onSymbologyEnabled forwards the device, the Symbology value, a Boolean and a
 * Throwable to native code unchanged.
 */
package mono.com.solvilio.mobile.barcode.sdk;

public class ReaderDevice_OnSymbologyListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.solvilio.mobile.barcode.sdk.ReaderDevice.OnSymbologyListener
{
	public static final String __md_methods;
	// Registers the native callback bindings with the Mono runtime
	static {
		// Symbology is a nested type of ReaderDevice, so the JNI signature names it
		// ReaderDevice$Symbology with a dollar sign. The handler getter name flattens the same
		// path with underscores.
		__md_methods = 
			"n_onSymbologyEnabled:(Lcom/solvilio/mobile/barcode/sdk/ReaderDevice;Lcom/solvilio/mobile/barcode/sdk/ReaderDevice$Symbology;Ljava/lang/Boolean;Ljava/lang/Throwable;)V:GetOnSymbologyEnabled_Lcom_solvilio_mobile_barcode_sdk_ReaderDevice_Lcom_solvilio_mobile_barcode_sdk_ReaderDevice_Symbology_Ljava_lang_Boolean_Ljava_lang_Throwable_Handler:Com.Solvilio.Mobile.Barcode.Sdk.ReaderDevice/IOnSymbologyListenerInvoker, XamarinDataManLibrary\n" +
			"";
		mono.android.Runtime.register ("Com.Solvilio.Mobile.Barcode.Sdk.ReaderDevice+IOnSymbologyListenerImplementor, XamarinDataManLibrary", ReaderDevice_OnSymbologyListenerImplementor.class, __md_methods);
	}


	/**
	 * The managed peer is built with an empty constructor signature and no arguments, which
	 * selects the managed type's parameterless constructor.
	 */
	public ReaderDevice_OnSymbologyListenerImplementor ()
	{
		super ();
		// Only create the managed peer when not instantiated through a subclass
		if (getClass () == ReaderDevice_OnSymbologyListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Solvilio.Mobile.Barcode.Sdk.ReaderDevice+IOnSymbologyListenerImplementor, XamarinDataManLibrary", "", this, new java.lang.Object[] {  });
	}


	public void onSymbologyEnabled (com.solvilio.mobile.barcode.sdk.ReaderDevice p0, com.solvilio.mobile.barcode.sdk.ReaderDevice.Symbology p1, java.lang.Boolean p2, java.lang.Throwable p3)
	{
		n_onSymbologyEnabled (p0, p1, p2, p3);
	}

	private native void n_onSymbologyEnabled (com.solvilio.mobile.barcode.sdk.ReaderDevice p0, com.solvilio.mobile.barcode.sdk.ReaderDevice.Symbology p1, java.lang.Boolean p2, java.lang.Throwable p3);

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
