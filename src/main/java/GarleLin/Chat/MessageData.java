/*
 * Holds the text of one chat message, passed next to its MessageInfo header.
 */
package GarleLin.Chat;

public class MessageData {
	public String sMessage;
}
