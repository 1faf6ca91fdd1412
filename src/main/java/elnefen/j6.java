/*
 * Connects a scroll view's Android callbacks to managed Mono code. The static block registers a
 * table of native methods with the runtime when the class loads, so the table is in place before
 * any native call. Each constructor pairs the new Java object with a managed peer. Each overridden
 * callback hands its arguments to a matching native method and returns that method's result
 * unchanged, while refList holds objects the runtime asks this instance to keep reachable.
 */
package elnefen;

public class j6
	extends crc643f46942d9dd1fff9.ScrollViewRenderer
	implements
		mono.android.IGCUserPeer
{
	/**
	 * Lists the native bindings, one per line, each as method name, JNI signature and handler name
	 * joined by colons. For example "n_scrollTo:(II)V:GetScrollTo_IIHandler" binds n_scrollTo,
	 * which takes two ints and returns void.
	 */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_isLayoutRequested:()Z:GetIsLayoutRequestedHandler\n" +
			"n_onAttachedToWindow:()V:GetOnAttachedToWindowHandler\n" +
			"n_onDetachedFromWindow:()V:GetOnDetachedFromWindowHandler\n" +
			"n_scrollTo:(II)V:GetScrollTo_IIHandler\n" +
			"n_requestChildFocus:(Landroid/view/View;Landroid/view/View;)V:GetRequestChildFocus_Landroid_view_View_Landroid_view_View_Handler\n" +
			"n_computeScrollDeltaToGetChildRectOnScreen:(Landroid/graphics/Rect;)I:GetComputeScrollDeltaToGetChildRectOnScreen_Landroid_graphics_Rect_Handler\n" +
			"n_onTouchEvent:(Landroid/view/MotionEvent;)Z:GetOnTouchEvent_Landroid_view_MotionEvent_Handler\n" +
			"n_onInterceptTouchEvent:(Landroid/view/MotionEvent;)Z:GetOnInterceptTouchEvent_Landroid_view_MotionEvent_Handler\n" +
			"n_shouldDelayChildPressedState:()Z:GetShouldDelayChildPressedStateHandler\n" +
			"n_onScrollChanged:(IIII)V:GetOnScrollChanged_IIIIHandler\n" +
			"n_computeScroll:()V:GetComputeScrollHandler\n" +
			"n_fling:(I)V:GetFling_IHandler\n" +
			"";
		// Registers the table under the managed type and assembly name, so the twelve n_ methods
		// below resolve to managed handlers.
		mono.android.Runtime.register ("j6, VideoshowAppLib.Droid", j6.class, __md_methods);
	}


	public j6 (android.content.Context context)
	{
		super (context);
		// Asks the runtime to build the managed peer from the same context, giving its constructor
		// as a managed parameter type list.
		if (j6.class == j6.class)
			mono.android.TypeManager.Activate ("j6, VideoshowAppLib.Droid", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}


	public j6 (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (j6.class == j6.class)
			mono.android.TypeManager.Activate ("j6, VideoshowAppLib.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	/**
	 * The three parameter types are separated by colons and match the three values in the argument
	 * array, in order.
	 */
	public j6 (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
		if (j6.class == j6.class)
			mono.android.TypeManager.Activate ("j6, VideoshowAppLib.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyleAttr });
	}


	/**
	 * Each override below calls only its native method and never the superclass version, so
	 * base-class behaviour runs only if the managed handler invokes it.
	 */
	@Override
	public boolean isLayoutRequested ()
	{
		return n_isLayoutRequested ();
	}

	private native boolean n_isLayoutRequested ();


	@Override
	public void onAttachedToWindow ()
	{
		n_onAttachedToWindow ();
	}

	private native void n_onAttachedToWindow ();


	@Override
	public void onDetachedFromWindow ()
	{
		n_onDetachedFromWindow ();
	}

	private native void n_onDetachedFromWindow ();


	@Override
	public void scrollTo (int x, int y)
	{
		n_scrollTo (x, y);
	}

	private native void n_scrollTo (int x, int y);


	@Override
	public void requestChildFocus (android.view.View child, android.view.View focused)
	{
		n_requestChildFocus (child, focused);
	}

	private native void n_requestChildFocus (android.view.View child, android.view.View focused);


	/**
	 * The scroll delta comes entirely from the managed handler and is returned as given.
	 */
	@Override
	public int computeScrollDeltaToGetChildRectOnScreen (android.graphics.Rect rect)
	{
		return n_computeScrollDeltaToGetChildRectOnScreen (rect);
	}

	private native int n_computeScrollDeltaToGetChildRectOnScreen (android.graphics.Rect rect);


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


	@Override
	public void onScrollChanged (int left, int top, int oldLeft, int oldTop)
	{
		n_onScrollChanged (left, top, oldLeft, oldTop);
	}

	private native void n_onScrollChanged (int left, int top, int oldLeft, int oldTop);


	@Override
	public void computeScroll ()
	{
		n_computeScroll ();
	}

	private native void n_computeScroll ();


	@Override
	public void fling (int velocityY)
	{
		n_fling (velocityY);
	}

	private native void n_fling (int velocityY);

	/**
	 * Created on the first added reference. Duplicates are kept, and clearing empties the list but
	 * leaves it allocated.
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
