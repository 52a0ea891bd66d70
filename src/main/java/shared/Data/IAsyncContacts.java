/*
 * A callback that receives the whole contact query result once loading ends.
 */
package shared.Data;

/**
 * Receives the loaded contacts, on the loading thread.
 */
public interface IAsyncContacts
{
	void IAsyncContactsSucces(CAsyncContactsQueryResult cACQR);
}
