/*
 * Bridges packet-arrival callbacks from Java code into a managed .NET handler running under the
 * Mono runtime. Loading the class registers its one native method against a managed invoker type.
 * Constructing an instance activates a paired managed object. Each onCogNamerPacketArrived call
 * then passes the packet and the sender address straight through to native code.
 */
package mono.com.solvilio.dataman.sdk.cognamer;

public class CogNamerListener_OnCogNamerPacketArrivedListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.solvilio.dataman.sdk.cognamer.CogNamerListener.OnCogNamerPacketArrivedListener
{
	public static final String __md_methods;
	// Registers the native callback bindings with the Mono runtime
	static {
		// Each newline-terminated entry gives the native method name, its JNI signature, the
		// managed handler getter and the invoker type. The signature here takes a CogNamerPacket
		// and an InetSocketAddress and returns void, matching n_onCogNamerPacketArrived.
		__md_methods = 
			"n_onCogNamerPacketArrived:(Lcom/solvilio/dataman/sdk/cognamer/packets/CogNamerPacket;Ljava/net/InetSocketAddress;)V:GetOnCogNamerPacketArrived_Lcom_solvilio_dataman_sdk_cognamer_packets_CogNamerPacket_Ljava_net_InetSocketAddress_Handler:Com.Solvilio.Dataman.Sdk.Cognamer.CogNamerListener/IOnCogNamerPacketArrivedListenerInvoker, XamarinDataManLibrary\n" +
			"";
		mono.android.Runtime.register ("Com.Solvilio.Dataman.Sdk.Cognamer.CogNamerListener+IOnCogNamerPacketArrivedListenerImplementor, XamarinDataManLibrary", CogNamerListener_OnCogNamerPacketArrivedListenerImplementor.class, __md_methods);
	}


	public CogNamerListener_OnCogNamerPacketArrivedListenerImplementor ()
	{
		super ();
		// Only create the managed peer when not instantiated through a subclass
		if (getClass () == CogNamerListener_OnCogNamerPacketArrivedListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Solvilio.Dataman.Sdk.Cognamer.CogNamerListener+IOnCogNamerPacketArrivedListenerImplementor, XamarinDataManLibrary", "", this, new java.lang.Object[] {  });
	}


	public void onCogNamerPacketArrived (com.solvilio.dataman.sdk.cognamer.packets.CogNamerPacket p0, java.net.InetSocketAddress p1)
	{
		n_onCogNamerPacketArrived (p0, p1);
	}

	private native void n_onCogNamerPacketArrived (com.solvilio.dataman.sdk.cognamer.packets.CogNamerPacket p0, java.net.InetSocketAddress p1);

	/**
	 * Lazily created list of objects this peer must keep reachable; it stays null until the first
	 * monodroidAddReference call.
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
