/*
 * Forwards live images from a DataManSystem to a managed listener as Bitmaps. The static block
 * registers n_onLiveImageArrived, and the constructor activates the managed peer. Each
 * onLiveImageArrived call then passes the system and the image directly to native code.
 */
package mono.com.solvilio.dataman.sdk;


public class DataManSystem_OnLiveImageArrivedListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.solvilio.dataman.sdk.DataManSystem.OnLiveImageArrivedListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onLiveImageArrived:(Lcom/solvilio/dataman/sdk/DataManSystem;Landroid/graphics/Bitmap;)V:GetOnLiveImageArrived_Lcom_solvilio_dataman_sdk_DataManSystem_Landroid_graphics_Bitmap_Handler:Com.Solvilio.Dataman.Sdk.DataManSystem/IOnLiveImageArrivedListenerInvoker, XamarinDataManLibrary\n" +
			"";
		// Registration ties this Java class to the managed implementor type named by the
		// assembly-qualified string, so renaming either side breaks the binding.
		mono.android.Runtime.register ("Com.Solvilio.Dataman.Sdk.DataManSystem+IOnLiveImageArrivedListenerImplementor, XamarinDataManLibrary", DataManSystem_OnLiveImageArrivedListenerImplementor.class, __md_methods);
	}
	
	
	public DataManSystem_OnLiveImageArrivedListenerImplementor ()
	{
		super ();
		if (getClass () == DataManSystem_OnLiveImageArrivedListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Solvilio.Dataman.Sdk.DataManSystem+IOnLiveImageArrivedListenerImplementor, XamarinDataManLibrary", "", this, new java.lang.Object[] {  });
	}
	
	
	public void onLiveImageArrived (com.solvilio.dataman.sdk.DataManSystem p0, android.graphics.Bitmap p1)
	{
		n_onLiveImageArrived (p0, p1);
	}
	
	private native void n_onLiveImageArrived (com.solvilio.dataman.sdk.DataManSystem p0, android.graphics.Bitmap p1);
	
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// Lazy creation keeps peers that never hold references from allocating a list.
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
