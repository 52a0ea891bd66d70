// Stands in for the native VoIP engine and its provider's servers under Robolectric: the app's
// answers to the stand-in's IStorage requests, handed on to IChat.
package standin;

import GarleLin.Chat.Conversation;
import GarleLin.Chat.MessageData;
import GarleLin.Chat.MessageInfo;
import GarleLin.Chat.Storage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each result is passed to Engine.answered with its reference, result code and payload, together
 * with any IChat callback to run. Null arrays become empty ones, and a delete reports success only
 * when iResult equals Storage.Result.Ok. Insert results go to Engine.inserted instead.
 */
@Implements(Storage.class)
public class ShadowStorage
{
	private static final int OK = Storage.Result.Ok.getId();

	@Implementation
	protected void GetAllConversationsResult(int iSystemReference, int iResult, Conversation[] arrConversations)
	{
		Engine.answered(iSystemReference, () -> Engine.itfChat.IChatAllConversations(iSystemReference, arrConversations == null ? new Conversation[0] : arrConversations), iResult, arrConversations);
	}

	@Implementation
	protected void GetMessagesResult(int iSystemReference, int iResult, MessageInfo[] arrInfos, MessageData[] arrDatas)
	{
		Engine.answered(iSystemReference, () -> Engine.itfChat.IChatMessagesResult(iSystemReference, arrInfos == null ? new MessageInfo[0] : arrInfos, arrDatas == null ? new MessageData[0] : arrDatas), iResult, arrInfos, arrDatas);
	}

	@Implementation
	protected void GetMessageResult(int iSystemReference, int iResult, MessageInfo info, MessageData data)
	{
		Engine.answered(iSystemReference, null, iResult, info, data);
	}

	@Implementation
	protected void DeleteMessageResult(int iSystemReference, int iResult)
	{
		Engine.answered(iSystemReference, () -> Engine.itfChat.IChatDeleteMessageResult(iSystemReference, iResult == OK), iResult);
	}

	@Implementation
	protected void DeleteConversationResult(int iSystemReference, int iResult)
	{
		Engine.answered(iSystemReference, () -> Engine.itfChat.IChatDeleteConverationResult(iSystemReference, iResult == OK), iResult);
	}

	@Implementation
	protected void InsertMessageResult(int iSystemReference, int iResult)
	{
		Engine.inserted(iSystemReference, iResult);
	}

	@Implementation
	protected void UpdateMessageStatusResult(int iSystemReference, int iResult)
	{
		Engine.answered(iSystemReference, null, iResult);
	}

	@Implementation
	protected void GetUnreadMessageCountResult(int iSystemReference, int iResult, int iCount)
	{
		Engine.answered(iSystemReference, null, iResult, iCount);
	}
}
