/*
 * Passes the touch and pressed-state callbacks of a TableViewRenderer subclass to three registered
 * native methods. Each constructor activates a managed peer with the same arguments, and a
 * reference list keeps runtime-supplied objects reachable.
 */
package elnefen;

public class j8
	extends crc643f46942d9dd1fff9.TableViewRenderer
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		// Same three bindings as the other renderers' touch tables, each pairing a native name and
		// JNI signature with a handler getter name.
		__md_methods = 
			"n_onTouchEvent:(Landroid/view/MotionEvent;)Z:GetOnTouchEvent_Landroid_view_MotionEvent_Handler\n" +
			"n_onInterceptTouchEvent:(Landroid/view/MotionEvent;)Z:GetOnInterceptTouchEvent_Landroid_view_MotionEvent_Handler\n" +
			"n_shouldDelayChildPressedState:()Z:GetShouldDelayChildPressedStateHandler\n" +
			"";
		mono.android.Runtime.register ("j8, VideoshowAppLib.Droid", j8.class, __md_methods);
	}


	public j8 (android.content.Context context)
	{
		super (context);
		if (j8.class == j8.class)
			mono.android.TypeManager.Activate ("j8, VideoshowAppLib.Droid", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}


	public j8 (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (j8.class == j8.class)
			mono.android.TypeManager.Activate ("j8, VideoshowAppLib.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	public j8 (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
		// The argument array carries context, attrs and defStyleAttr in the same order as the
		// three listed managed types.
		if (j8.class == j8.class)
			mono.android.TypeManager.Activate ("j8, VideoshowAppLib.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyleAttr });
	}


	@Override
	public boolean onTouchEvent (android.view.MotionEvent event)
	{
		return n_onTouchEvent (event);
	}

	private native boolean n_onTouchEvent (android.view.MotionEvent event);


	@Override
	public boolean onInterceptTouchEvent (android.view.MotionEvent event)
	{
		// Returning true from the managed handler takes the gesture from child views, and the
		// base-class decision is skipped.
		return n_onInterceptTouchEvent (event);
	}

	private native boolean n_onInterceptTouchEvent (android.view.MotionEvent event);


	@Override
	public boolean shouldDelayChildPressedState ()
	{
		return n_shouldDelayChildPressedState ();
	}

	private native boolean n_shouldDelayChildPressedState ();

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		// The list is created only when the first reference arrives, so instances with no
		// references never allocate it.
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
