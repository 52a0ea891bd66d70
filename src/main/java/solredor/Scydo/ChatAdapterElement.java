/*
 * Holds one list row, either a day header or a message, with its built view and a sort key. The
 * key packs local time into a decimal number laid out as year, then month, day, hour, minute and
 * second at two digits each, so numeric order follows time order. after compares that key with
 * another time for ChatAdapter's insert search.
 */
package solredor.Scydo;

import GarleLin.UtcDate;

import android.view.View;

import java.text.DateFormat;

import solredor.Scydo.ChatMessage.DirectionType;
import solredor.Scydo.ChatMessage.MessageState;

class ChatAdapterElement
	{
	public ChatAdapterElement(UtcDate inDate, boolean inIsMessage, ChatMessage chatMsg)
		{
		// Header rows keep only the day part, so their time digits are zero and they never sort
		// after a message of their day; a message at 14:05:09 adds 140509.
		messageSendDate = inDate.GetLocalYear()*10000000000L + inDate.GetLocalMonth()*100000000L + inDate.GetLocalDay()*1000000L;
		if (inIsMessage)
			messageSendDate +=  inDate.GetLocalHour()*10000L + inDate.GetLocalMinute()*100L + inDate.GetLocalSecond(); // second will be enough to precise
		isMessage = inIsMessage;
		if (inIsMessage)
			{ 
			direction =  chatMsg.Direction;
			state = chatMsg.State; 
			stateDate = chatMsg.StateTime; 
			text = chatMsg.Content;
			messageId = chatMsg.MessageId;
			error = chatMsg.Error;
			sTime = chatMsg.Time.toLocalTimeString(DateFormat.SHORT);
			}
		else
			{
			sDate =  inDate.toLocalDateString(DateFormat.LONG);
			}
		}
	
	public boolean after(UtcDate inDate)
		{
		long compareDate = inDate.GetLocalYear()*10000000000L + inDate.GetLocalMonth()*100000000L + inDate.GetLocalDay()*1000000L;
		compareDate +=  inDate.GetLocalHour()*10000L + inDate.GetLocalMinute()*100L + inDate.GetLocalSecond();

		// Strict comparison, so an equal key counts as not after.
		return messageSendDate > compareDate; 
		}
	
	private long messageSendDate;
	
	public View view;
	public boolean isMessage;

	//----------------------------------------
	// specific for message type
	//

	
	//fields for messages: convert to separate object elements 
	public DirectionType direction;
	public MessageState state;
	public UtcDate stateDate;
	public String text;
	public long messageId;
	public String sTime;
	public String error; 

	//----------------------------------------
	// specific for date type
	//

	public String sDate;
	};
