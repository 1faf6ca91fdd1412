// Stand-in for the managed runtime's peer interface: the runtime that hosts the managed peers is
// not part of this repository.
package mono.android;

public interface IGCUserPeer
{
	void monodroidAddReference (java.lang.Object obj);

	void monodroidClearReferences ();
}
