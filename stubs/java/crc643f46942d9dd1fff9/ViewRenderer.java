// Stand-in for the UI framework's ViewRenderer, which no registry serves: a plain FrameLayout with the
// constructors that the app's renderer calls.
package crc643f46942d9dd1fff9;

public class ViewRenderer
	extends android.widget.FrameLayout
{
	public ViewRenderer (android.content.Context context)
	{
		super (context);
	}


	public ViewRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
	}


	public ViewRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
	}
}
