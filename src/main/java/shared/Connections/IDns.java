/*
 * Callbacks for a host lookup, tagged with the caller's client reference.
 */
package shared.Connections;

public interface IDns 
{
	abstract void IDnsSucces(int iClientReference, String sHostName, String sIpAddress);
	abstract void IDnsError(int iClientReference, String sErrorMessage);
}
