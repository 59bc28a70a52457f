/*
 * Connects status-event callbacks to a managed .NET handler. A static initialiser registers one
 * native method with the Mono runtime. The constructor activates the managed counterpart, and
 * onStatusEventArrived hands the device and event string to that method.
 */
package mono.com.solvilio.dataman.sdk;

public class DataManSystem_OnStatusEventArrivedListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.solvilio.dataman.sdk.DataManSystem.OnStatusEventArrivedListener
{
	public static final String __md_methods;
	static {
		// The single entry pairs n_onStatusEventArrived and its JNI signature with the managed
		// handler getter and invoker type.
		__md_methods = 
			"n_onStatusEventArrived:(Lcom/solvilio/dataman/sdk/DataManSystem;Ljava/lang/String;)V:GetOnStatusEventArrived_Lcom_solvilio_dataman_sdk_DataManSystem_Ljava_lang_String_Handler:Com.Solvilio.Dataman.Sdk.DataManSystem/IOnStatusEventArrivedListenerInvoker, XamarinDataManLibrary\n" +
			"";
		mono.android.Runtime.register ("Com.Solvilio.Dataman.Sdk.DataManSystem+IOnStatusEventArrivedListenerImplementor, XamarinDataManLibrary", DataManSystem_OnStatusEventArrivedListenerImplementor.class, __md_methods);
	}


	public DataManSystem_OnStatusEventArrivedListenerImplementor ()
	{
		super ();
		// Activation is skipped for subclasses, so it runs only when this exact class is built.
		if (getClass () == DataManSystem_OnStatusEventArrivedListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Solvilio.Dataman.Sdk.DataManSystem+IOnStatusEventArrivedListenerImplementor, XamarinDataManLibrary", "", this, new java.lang.Object[] {  });
	}


	public void onStatusEventArrived (com.solvilio.dataman.sdk.DataManSystem p0, java.lang.String p1)
	{
		n_onStatusEventArrived (p0, p1);
	}

	private native void n_onStatusEventArrived (com.solvilio.dataman.sdk.DataManSystem p0, java.lang.String p1);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * If nothing was added, refList is null and this does nothing. Otherwise the list is emptied
	 * but kept for reuse.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
