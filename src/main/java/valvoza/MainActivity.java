/*
 * Java-side peer for a Mono-hosted activity. The static block registers the native callback names
 * with mono.android.Runtime, and each overridden lifecycle method forwards directly to its native
 * counterpart.
 */
package valvoza;

public class MainActivity
	extends android.app.Activity
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each entry gives the Java native method name, its JNI signature and a handler name;
		// entries are separated by newlines.
		__md_methods = 
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"n_onNewIntent:(Landroid/content/Intent;)V:GetOnNewIntent_Landroid_content_Intent_Handler\n" +
			"n_onActivityResult:(IILandroid/content/Intent;)V:GetOnActivityResult_IILandroid_content_Intent_Handler\n" +
			"";
		mono.android.Runtime.register ("Dratevio.AISConnect.MainActivity, AISConnect", MainActivity.class, __md_methods);
	}


	public MainActivity ()
	{
		super ();
		// The managed peer is activated only when the runtime class is exactly MainActivity, not
		// for a subclass.
		if (getClass () == MainActivity.class) {
			mono.android.TypeManager.Activate ("Dratevio.AISConnect.MainActivity, AISConnect", "", this, new java.lang.Object[] {  });
		}
	}


	public void onCreate (android.os.Bundle p0)
	{
		n_onCreate (p0);
	}

	private native void n_onCreate (android.os.Bundle p0);


	public void onNewIntent (android.content.Intent p0)
	{
		n_onNewIntent (p0);
	}

	private native void n_onNewIntent (android.content.Intent p0);


	public void onActivityResult (int p0, int p1, android.content.Intent p2)
	{
		n_onActivityResult (p0, p1, p2);
	}

	private native void n_onActivityResult (int p0, int p1, android.content.Intent p2);

	/**
	 * Holds the objects passed to monodroidAddReference so they stay reachable from Java until
	 * monodroidClearReferences empties the list; the list is created lazily on the first add.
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
