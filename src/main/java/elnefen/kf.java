/*
 * Java side of a managed activity running on the Mono runtime. The static block registers kf with
 * an empty method list, and each constructor asks TypeManager to create the managed counterpart.
 * monodroidAddReference keeps Java references in a list created on first use, and
 * monodroidClearReferences empties that list.
 */
package elnefen;

public class kf
	extends crc643f46942d9dd1fff9.FormsAppCompatActivity
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("kf, VideoshowAppLib.Droid", kf.class, __md_methods);
	}


	public kf ()
	{
		super ();
		// Only an instance of exactly kf is activated here; a subclass skips this call.
		if (getClass () == kf.class)
			mono.android.TypeManager.Activate ("kf, VideoshowAppLib.Droid", "", this, new java.lang.Object[] {  });
	}


	public kf (int p0)
	{
		super (p0);
		if (getClass () == kf.class)
			mono.android.TypeManager.Activate ("kf, VideoshowAppLib.Droid", "System.Int32, mscorlib", this, new java.lang.Object[] { p0 });
	}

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
