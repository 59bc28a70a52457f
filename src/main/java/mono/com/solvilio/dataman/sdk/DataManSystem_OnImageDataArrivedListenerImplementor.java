/*
 * Forwards DataManSystem image-data callbacks to native code: a static block registers the class
 * and its method table with mono.android.Runtime, the constructor activates a paired runtime
 * object, and onImageDataArrived passes its arguments unchanged to n_onImageDataArrived.
 */
package mono.com.solvilio.dataman.sdk;

public class DataManSystem_OnImageDataArrivedListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.solvilio.dataman.sdk.DataManSystem.OnImageDataArrivedListener
{
	/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onImageDataArrived:(Lcom/solvilio/dataman/sdk/DataManSystem;I[B)V:GetOnImageDataArrived_Lcom_solvilio_dataman_sdk_DataManSystem_IarrayBHandler:Com.Solvilio.Dataman.Sdk.DataManSystem/IOnImageDataArrivedListenerInvoker, XamarinDataManLibrary\n" +
			"";
		// Registration runs once, when the class is initialized, before any instance exists.
		mono.android.Runtime.register ("Com.Solvilio.Dataman.Sdk.DataManSystem+IOnImageDataArrivedListenerImplementor, XamarinDataManLibrary", DataManSystem_OnImageDataArrivedListenerImplementor.class, __md_methods);
	}
	
	public DataManSystem_OnImageDataArrivedListenerImplementor ()
	{
		super ();
		// Only an exact instance activates here; subclasses skip it.
		if (getClass () == DataManSystem_OnImageDataArrivedListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Solvilio.Dataman.Sdk.DataManSystem+IOnImageDataArrivedListenerImplementor, XamarinDataManLibrary", "", this, new java.lang.Object[] {  });
	}
	
	public void onImageDataArrived (com.solvilio.dataman.sdk.DataManSystem p0, int p1, byte[] p2)
	{
		n_onImageDataArrived (p0, p1, p2);
	}
	
	private native void n_onImageDataArrived (com.solvilio.dataman.sdk.DataManSystem p0, int p1, byte[] p2);
	
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// Created on first add; duplicates are kept as separate entries.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}
	
	public void monodroidClearReferences ()
	{
		// Clearing keeps the list; if none was ever created this does nothing.
		if (refList != null)
			refList.clear ();
	}
}
