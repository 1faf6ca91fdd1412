// Stand-in for the UI framework's FormsAppCompatActivity, which no registry serves: a plain
// Activity that, like AndroidX's ComponentActivity, shows the layout given to its constructor.
package crc643f46942d9dd1fff9;

public class FormsAppCompatActivity
	extends android.app.Activity
{
	private int contentLayoutId;

	public FormsAppCompatActivity ()
	{
		super ();
	}


	public FormsAppCompatActivity (int contentLayoutId)
	{
		super ();
		this.contentLayoutId = contentLayoutId;
	}


	protected void onCreate (android.os.Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		if (contentLayoutId != 0)
			setContentView (contentLayoutId);
	}
}
