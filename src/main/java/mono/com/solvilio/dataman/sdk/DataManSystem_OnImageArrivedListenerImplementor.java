/*
 * Delivers captured images from a DataManSystem to a managed listener. The static block binds the
 * native method, and the constructor creates the managed peer. onImageArrived then forwards the
 * system, an int and a Bitmap as received.
 */
package mono.com.solvilio.dataman.sdk;


public class DataManSystem_OnImageArrivedListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.solvilio.dataman.sdk.DataManSystem.OnImageArrivedListener
{
	public static final String __md_methods;
	static {
		// In the signature, "ILandroid/graphics/Bitmap;" means the int comes before the Bitmap,
		// matching the parameter order of onImageArrived.
		__md_methods = 
			"n_onImageArrived:(Lcom/solvilio/dataman/sdk/DataManSystem;ILandroid/graphics/Bitmap;)V:GetOnImageArrived_Lcom_solvilio_dataman_sdk_DataManSystem_ILandroid_graphics_Bitmap_Handler:Com.Solvilio.Dataman.Sdk.DataManSystem/IOnImageArrivedListenerInvoker, XamarinDataManLibrary\n" +
			"";
		mono.android.Runtime.register ("Com.Solvilio.Dataman.Sdk.DataManSystem+IOnImageArrivedListenerImplementor, XamarinDataManLibrary", DataManSystem_OnImageArrivedListenerImplementor.class, __md_methods);
	}
	
	
	public DataManSystem_OnImageArrivedListenerImplementor ()
	{
		super ();
		if (getClass () == DataManSystem_OnImageArrivedListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Solvilio.Dataman.Sdk.DataManSystem+IOnImageArrivedListenerImplementor, XamarinDataManLibrary", "", this, new java.lang.Object[] {  });
	}
	
	
	public void onImageArrived (com.solvilio.dataman.sdk.DataManSystem p0, int p1, android.graphics.Bitmap p2)
	{
		n_onImageArrived (p0, p1, p2);
	}
	
	private native void n_onImageArrived (com.solvilio.dataman.sdk.DataManSystem p0, int p1, android.graphics.Bitmap p2);
	
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		// Each added object stays strongly referenced from this peer until
		// monodroidClearReferences is called.
		refList.add (obj);
	}
	
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
