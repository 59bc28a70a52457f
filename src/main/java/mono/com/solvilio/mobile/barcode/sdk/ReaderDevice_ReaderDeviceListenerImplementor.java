/*
 * Routes three ReaderDevice events from Java into one managed listener under the Mono runtime:
 * availability changes, connection-state changes and received read results. The static initializer
 * registers all three native methods in one call, and the constructor activates the managed peer.
 * Each listener method forwards its arguments unchanged to its own native counterpart, so the
 * managed listener sees the same device and ReadResults references the Java caller passed.
 */
package mono.com.solvilio.mobile.barcode.sdk;

public class ReaderDevice_ReaderDeviceListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.solvilio.mobile.barcode.sdk.ReaderDevice.ReaderDeviceListener
{
	public static final String __md_methods;
	// Registers the native callback bindings with the Mono runtime
	static {
		// Holds one newline-terminated entry per native method, each pairing the method name and
		// JNI signature with its own handler getter. All three entries share the
		// IReaderDeviceListenerInvoker type, and the trailing empty string adds nothing.
		__md_methods = 
			"n_onAvailabilityChanged:(Lcom/solvilio/mobile/barcode/sdk/ReaderDevice;)V:GetOnAvailabilityChanged_Lcom_solvilio_mobile_barcode_sdk_ReaderDevice_Handler:Com.Solvilio.Mobile.Barcode.Sdk.ReaderDevice/IReaderDeviceListenerInvoker, XamarinDataManLibrary\n" +
			"n_onConnectionStateChanged:(Lcom/solvilio/mobile/barcode/sdk/ReaderDevice;)V:GetOnConnectionStateChanged_Lcom_solvilio_mobile_barcode_sdk_ReaderDevice_Handler:Com.Solvilio.Mobile.Barcode.Sdk.ReaderDevice/IReaderDeviceListenerInvoker, XamarinDataManLibrary\n" +
			"n_onReadResultReceived:(Lcom/solvilio/mobile/barcode/sdk/ReaderDevice;Lcom/solvilio/mobile/barcode/sdk/ReadResults;)V:GetOnReadResultReceived_Lcom_solvilio_mobile_barcode_sdk_ReaderDevice_Lcom_solvilio_mobile_barcode_sdk_ReadResults_Handler:Com.Solvilio.Mobile.Barcode.Sdk.ReaderDevice/IReaderDeviceListenerInvoker, XamarinDataManLibrary\n" +
			"";
		mono.android.Runtime.register ("Com.Solvilio.Mobile.Barcode.Sdk.ReaderDevice+IReaderDeviceListenerImplementor, XamarinDataManLibrary", ReaderDevice_ReaderDeviceListenerImplementor.class, __md_methods);
	}


	public ReaderDevice_ReaderDeviceListenerImplementor ()
	{
		super ();
		// Only create the managed peer when not instantiated through a subclass
		if (getClass () == ReaderDevice_ReaderDeviceListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Solvilio.Mobile.Barcode.Sdk.ReaderDevice+IReaderDeviceListenerImplementor, XamarinDataManLibrary", "", this, new java.lang.Object[] {  });
	}


	public void onAvailabilityChanged (com.solvilio.mobile.barcode.sdk.ReaderDevice p0)
	{
		n_onAvailabilityChanged (p0);
	}

	private native void n_onAvailabilityChanged (com.solvilio.mobile.barcode.sdk.ReaderDevice p0);


	public void onConnectionStateChanged (com.solvilio.mobile.barcode.sdk.ReaderDevice p0)
	{
		n_onConnectionStateChanged (p0);
	}

	private native void n_onConnectionStateChanged (com.solvilio.mobile.barcode.sdk.ReaderDevice p0);


	/**
	 * The ReadResults reference is passed alongside the device without being copied or inspected
	 * here, so the managed handler receives the same object the caller supplied.
	 */
	public void onReadResultReceived (com.solvilio.mobile.barcode.sdk.ReaderDevice p0, com.solvilio.mobile.barcode.sdk.ReadResults p1)
	{
		n_onReadResultReceived (p0, p1);
	}

	private native void n_onReadResultReceived (com.solvilio.mobile.barcode.sdk.ReaderDevice p0, com.solvilio.mobile.barcode.sdk.ReadResults p1);

	/**
	 * A single list serves the peer behind all three callbacks. It is null until
	 * monodroidAddReference first runs, and monodroidClearReferences empties it without setting it
	 * back to null.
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
