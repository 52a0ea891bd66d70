// Stands in for the native VoIP engine and its provider's servers under Robolectric: chat between
// users of the service, kept by the app through IStorage.
package standin;

import GarleLin.UtcDate;
import GarleLin.Chat.Chat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Chat.class)
public class ShadowChat
{
	@Implementation
	protected int GetConversations()
	{
		return Engine.request(iRef -> Engine.itfStorage.IStorageGetAllConversations(iRef, Engine.signedIn()));
	}

	@Implementation
	protected int GetMessages(String sOtherParty)
	{
		return Engine.request(iRef -> Engine.itfStorage.IStorageGetMessages(iRef, Engine.signedIn(), sOtherParty));
	}

	@Implementation
	protected int DeleteMessage(long i64UniqueReference)
	{
		return Engine.request(iRef -> Engine.itfStorage.IStorageDeleteMessage(iRef, Engine.signedIn(), i64UniqueReference));
	}

	@Implementation
	protected int DeleteConversation(String sOtherParty)
	{
		return Engine.request(iRef -> Engine.itfStorage.IStorageDeleteConversation(iRef, Engine.signedIn(), sOtherParty));
	}

	@Implementation
	protected void Cancel(int iSystemReference)
	{
		Engine.cancel(iSystemReference);
	}

	@Implementation
	protected void SendTextMessage(long i64UniqueReference, String sOtherParty, String sText)
	{
		Engine.post(() -> Engine.sendText(i64UniqueReference, sOtherParty, sText));
	}

	@Implementation
	protected void MessageRead(long i64UniqueReference, String sOtherParty)
	{
		Engine.post(() -> Engine.updateStatus(new long[] { i64UniqueReference }, 4, new UtcDate(), 0, null));
	}
}
