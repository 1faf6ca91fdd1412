// Stand-in for the managed runtime's type manager: there is no managed peer to activate here, so
// Activate takes the call and does nothing else.
package mono.android;

public class TypeManager
{
	public static void Activate (String typeName, String sig, java.lang.Object instance, java.lang.Object[] parameterList)
	{
	}
}
