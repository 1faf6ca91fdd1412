// Stand-in for the managed runtime's registration: binds each native listed in a class's
// __md_methods to its Java base class's method of the same name and signature (native code in
// stubs/native/monoruntime.c), as a managed peer that overrides nothing would answer.
package mono.android;

public class Runtime
{
	static {
		System.loadLibrary ("monoruntime");
	}

	public static void register (String managedType, java.lang.Class type, String methods)
	{
		registerNatives (type, methods);
	}

	private static native void registerNatives (java.lang.Class type, String methods);
}
