/*
 * Passes single off-protocol bytes from a DataManSystem to a managed listener. The static block
 * binds the native method, and the constructor activates the managed peer. Each
 * onOffProtocolByteReceived call then forwards the system and the byte as received.
 */
package mono.com.solvilio.dataman.sdk;


public class DataManSystem_OnOffProtocolByteReceivedListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.solvilio.dataman.sdk.DataManSystem.OnOffProtocolByteReceivedListener
{
	public static final String __md_methods;
	static {
		// The "B" in the JNI signature is the Java byte parameter, which is signed, so its values
		// range from -128 to 127.
		__md_methods = 
			"n_onOffProtocolByteReceived:(Lcom/solvilio/dataman/sdk/DataManSystem;B)V:GetOnOffProtocolByteReceived_Lcom_solvilio_dataman_sdk_DataManSystem_BHandler:Com.Solvilio.Dataman.Sdk.DataManSystem/IOnOffProtocolByteReceivedListenerInvoker, XamarinDataManLibrary\n" +
			"";
		mono.android.Runtime.register ("Com.Solvilio.Dataman.Sdk.DataManSystem+IOnOffProtocolByteReceivedListenerImplementor, XamarinDataManLibrary", DataManSystem_OnOffProtocolByteReceivedListenerImplementor.class, __md_methods);
	}
	
	
	public DataManSystem_OnOffProtocolByteReceivedListenerImplementor ()
	{
		super ();
		if (getClass () == DataManSystem_OnOffProtocolByteReceivedListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Solvilio.Dataman.Sdk.DataManSystem+IOnOffProtocolByteReceivedListenerImplementor, XamarinDataManLibrary", "", this, new java.lang.Object[] {  });
	}
	
	
	public void onOffProtocolByteReceived (com.solvilio.dataman.sdk.DataManSystem p0, byte p1)
	{
		// No masking happens here, so a received 0xFF arrives as -1.
		n_onOffProtocolByteReceived (p0, p1);
	}
	
	private native void n_onOffProtocolByteReceived (com.solvilio.dataman.sdk.DataManSystem p0, byte p1);
	
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}
	
	public void monodroidClearReferences ()
	{
		// There is nothing to clear when no reference was ever added; otherwise the emptied list
		// is kept for reuse.
		if (refList != null)
			refList.clear ();
	}
}
