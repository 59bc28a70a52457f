/*
 * Reports binary transfer progress from a DataManSystem to a managed listener. The static block
 * binds the native method, and the constructor activates the managed peer.
 * onBinaryDataTransferProgress then hands the system, the TransferDirection and both int values
 * unchanged to native code.
 */
package mono.com.solvilio.dataman.sdk;


public class DataManSystem_OnBinaryDataTransferProgressListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.solvilio.dataman.sdk.DataManSystem.OnBinaryDataTransferProgressListener
{
	public static final String __md_methods;
	static {
		// The colon-separated fields are the method name, the JNI signature, the managed connector
		// and the invoker type. "II" in the signature stands for the two trailing int parameters.
		__md_methods = 
			"n_onBinaryDataTransferProgress:(Lcom/solvilio/dataman/sdk/DataManSystem;Lcom/solvilio/dataman/sdk/TransferDirection;II)V:GetOnBinaryDataTransferProgress_Lcom_solvilio_dataman_sdk_DataManSystem_Lcom_solvilio_dataman_sdk_TransferDirection_IIHandler:Com.Solvilio.Dataman.Sdk.DataManSystem/IOnBinaryDataTransferProgressListenerInvoker, XamarinDataManLibrary\n" +
			"";
		mono.android.Runtime.register ("Com.Solvilio.Dataman.Sdk.DataManSystem+IOnBinaryDataTransferProgressListenerImplementor, XamarinDataManLibrary", DataManSystem_OnBinaryDataTransferProgressListenerImplementor.class, __md_methods);
	}
	
	
	public DataManSystem_OnBinaryDataTransferProgressListenerImplementor ()
	{
		super ();
		if (getClass () == DataManSystem_OnBinaryDataTransferProgressListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Solvilio.Dataman.Sdk.DataManSystem+IOnBinaryDataTransferProgressListenerImplementor, XamarinDataManLibrary", "", this, new java.lang.Object[] {  });
	}
	
	
	public void onBinaryDataTransferProgress (com.solvilio.dataman.sdk.DataManSystem p0, com.solvilio.dataman.sdk.TransferDirection p1, int p2, int p3)
	{
		// No range check or conversion happens here, so the two ints reach managed code exactly as
		// received.
		n_onBinaryDataTransferProgress (p0, p1, p2, p3);
	}
	
	private native void n_onBinaryDataTransferProgress (com.solvilio.dataman.sdk.DataManSystem p0, com.solvilio.dataman.sdk.TransferDirection p1, int p2, int p3);
	
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created only when the first reference is added, so a peer that never keeps
		// references allocates none.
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
