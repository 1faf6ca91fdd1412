/*
 * Registers a LabelRenderer subclass with the Mono runtime and activates a managed peer from each
 * constructor. No callbacks are overridden, so every view behaviour comes from the superclass.
 */
package elnefen;

public class jd
	extends crc643f46942d9dd1fff9.LabelRenderer
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		// The table is empty, so no native methods are bound. Registration still runs so the
		// runtime knows the type.
		__md_methods = 
			"";
		mono.android.Runtime.register ("jd, VideoshowAppLib.Droid", jd.class, __md_methods);
	}


	public jd (android.content.Context context)
	{
		super (context);
		if (jd.class == jd.class)
			mono.android.TypeManager.Activate ("jd, VideoshowAppLib.Droid", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}


	public jd (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (jd.class == jd.class)
			mono.android.TypeManager.Activate ("jd, VideoshowAppLib.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	public jd (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
		if (jd.class == jd.class)
			mono.android.TypeManager.Activate ("jd, VideoshowAppLib.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyleAttr });
	}

	/**
	 * Null until the first added reference. Clearing a never-filled list does nothing.
	 */
	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
