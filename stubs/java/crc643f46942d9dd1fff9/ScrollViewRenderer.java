// Stand-in for the UI framework's ScrollViewRenderer, which no registry serves: a plain ScrollView with the
// constructors that the app's renderer calls.
package crc643f46942d9dd1fff9;

public class ScrollViewRenderer
	extends android.widget.ScrollView
{
	public ScrollViewRenderer (android.content.Context context)
	{
		super (context);
	}


	public ScrollViewRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
	}


	public ScrollViewRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
	}
}
