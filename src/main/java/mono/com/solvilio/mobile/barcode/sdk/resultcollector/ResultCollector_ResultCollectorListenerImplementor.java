/*
 * Connects a Java result-collector listener to managed code in the Mono for Android runtime. The
 * static block registers this class along with its table of native methods. The constructor then
 * activates the matching managed peer. Each listener callback forwards its result to a native
 * method that dispatches into that peer. The class also keeps a list of references that the
 * runtime can add to and clear.
 */
package mono.com.solvilio.mobile.barcode.sdk.resultcollector;

public class ResultCollector_ResultCollectorListenerImplementor
			implements
				mono.android.IGCUserPeer,
				com.solvilio.mobile.barcode.sdk.resultcollector.ResultCollector.ResultCollectorListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each newline-terminated entry holds colon-separated fields: the native method name, its
		// JNI signature, a handler name and the managed invoker type.
		__md_methods = 
			"n_onComplexResultArrived:(Lcom/solvilio/mobile/barcode/sdk/resultcollector/ComplexResult;)V:GetOnComplexResultArrived_Lcom_solvilio_mobile_barcode_sdk_resultcollector_ComplexResult_Handler:Com.Solvilio.Mobile.Barcode.Sdk.Resultcollector.ResultCollector/IResultCollectorListenerInvoker, XamarinDataManLibrary\n" +
			"n_onSimpleResultDropped:(Lcom/solvilio/mobile/barcode/sdk/resultcollector/SimpleResult;)V:GetOnSimpleResultDropped_Lcom_solvilio_mobile_barcode_sdk_resultcollector_SimpleResult_Handler:Com.Solvilio.Mobile.Barcode.Sdk.Resultcollector.ResultCollector/IResultCollectorListenerInvoker, XamarinDataManLibrary\n" +
			"";
		// Registration runs once at class load, before any instance can reach the native methods.
		mono.android.Runtime.register ("Com.Solvilio.Mobile.Barcode.Sdk.Resultcollector.ResultCollector+IResultCollectorListenerImplementor, XamarinDataManLibrary", ResultCollector_ResultCollectorListenerImplementor.class, __md_methods);
	}


	public ResultCollector_ResultCollectorListenerImplementor ()
	{
		super ();
		// Activation happens only when the runtime class is exactly this one, so subclass
		// instances skip it here.
		if (getClass () == ResultCollector_ResultCollectorListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Solvilio.Mobile.Barcode.Sdk.Resultcollector.ResultCollector+IResultCollectorListenerImplementor, XamarinDataManLibrary", "", this, new java.lang.Object[] {  });
	}


	public void onComplexResultArrived (com.solvilio.mobile.barcode.sdk.resultcollector.ComplexResult result)
	{
		n_onComplexResultArrived (result);
	}

	private native void n_onComplexResultArrived (com.solvilio.mobile.barcode.sdk.resultcollector.ComplexResult result);


	public void onSimpleResultDropped (com.solvilio.mobile.barcode.sdk.resultcollector.SimpleResult result)
	{
		n_onSimpleResultDropped (result);
	}

	private native void n_onSimpleResultDropped (com.solvilio.mobile.barcode.sdk.resultcollector.SimpleResult result);

	/**
	 * The list is created lazily on the first add and keeps the added objects reachable from Java
	 * until it is cleared.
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
		// Clearing before any add does nothing, because the list is still null.
		if (refList != null)
			refList.clear ();
	}
}
