/*
 * Sends touch interception, touch handling and the child pressed-state delay query of a
 * ViewRenderer subclass to managed code. Registration of three native methods at class load and
 * peer activation in each constructor work as in the other renderer classes here.
 */
package elnefen;

public class j7
	extends crc643f46942d9dd1fff9.ViewRenderer
	implements
		mono.android.IGCUserPeer
{
	/**
	 * Holds three entries, one for each native method declared below, with an empty string closing
	 * the concatenation.
	 */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onTouchEvent:(Landroid/view/MotionEvent;)Z:GetOnTouchEvent_Landroid_view_MotionEvent_Handler\n" +
			"n_onInterceptTouchEvent:(Landroid/view/MotionEvent;)Z:GetOnInterceptTouchEvent_Landroid_view_MotionEvent_Handler\n" +
			"n_shouldDelayChildPressedState:()Z:GetShouldDelayChildPressedStateHandler\n" +
			"";
		mono.android.Runtime.register ("j7, VideoshowAppLib.Droid", j7.class, __md_methods);
	}


	public j7 (android.content.Context context)
	{
		super (context);
		// The runtime picks the managed constructor whose parameter list matches
		// "Android.Content.Context" and passes it the context.
		if (j7.class == j7.class)
			mono.android.TypeManager.Activate ("j7, VideoshowAppLib.Droid", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}


	public j7 (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (j7.class == j7.class)
			mono.android.TypeManager.Activate ("j7, VideoshowAppLib.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	public j7 (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
		if (j7.class == j7.class)
			mono.android.TypeManager.Activate ("j7, VideoshowAppLib.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyleAttr });
	}


	/**
	 * The boolean from the managed handler decides whether this view consumes the event. The
	 * superclass version is not consulted.
	 */
	@Override
	public boolean onTouchEvent (android.view.MotionEvent event)
	{
		return n_onTouchEvent (event);
	}

	private native boolean n_onTouchEvent (android.view.MotionEvent event);


	@Override
	public boolean onInterceptTouchEvent (android.view.MotionEvent event)
	{
		return n_onInterceptTouchEvent (event);
	}

	private native boolean n_onInterceptTouchEvent (android.view.MotionEvent event);


	@Override
	public boolean shouldDelayChildPressedState ()
	{
		return n_shouldDelayChildPressedState ();
	}

	private native boolean n_shouldDelayChildPressedState ();

	/**
	 * Keeps objects added through monodroidAddReference reachable from Java until
	 * monodroidClearReferences empties it.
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
