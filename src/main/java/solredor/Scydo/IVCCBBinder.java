/*
 * Two callbacks, called when VCCB becomes bound and when it becomes unbound.
 */
package solredor.Scydo;

///////////////////////////////////////////////////////////////////////////////

public interface IVCCBBinder 
{
	void onVCCBBound();
	void onVCCBUnbound();
}
