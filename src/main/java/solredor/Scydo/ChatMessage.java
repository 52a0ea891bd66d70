/*
 * Models one chat message as public fields plus three enums, each mapping its constants to fixed
 * int ids and back through parse. CreateUniqueMessage gives a new message a random 64-bit id, and
 * isValidStateTransition encodes which delivery states may follow which. The cf_ constants are
 * single-bit flags for naming message fields.
 */
package solredor.Scydo;

import GarleLin.UtcDate;

import java.security.InvalidParameterException;
import java.util.UUID;

public class ChatMessage {
	public enum MessageType
	{
		/**
		 * Text message
		 */
		Text(0), 
		
		/**
		 * Binary message
		 */
		Binary(1);
		
		private final int id;
		MessageType(int id) { this.id = id; }
		public int getId() { return id; }
		
		/**
		 * Maps an id back to its constant, the inverse of getId; any id other than 0 or 1 throws
		 * InvalidParameterException, so parse(2) fails rather than returning null.
		 */
		public static MessageType parse(int id)
		{
			final MessageType result;
			switch(id)
			{
			case 0:
				result = Text;
				break;
				
			case 1:
				result = Binary;
				break;
				
			default:
				throw new InvalidParameterException();
			}
			
			return result;
		}
	}
	
	public enum DirectionType
	{
		Outgoing(0),
		Incoming(1);
		
		private final int id;
		DirectionType(int id) { this.id = id; }
		public int getId() { return id; }
		
		public static DirectionType parse(int id)
		{
			final DirectionType result;
			switch(id)
			{
			case 0:
				result = Outgoing;
				break;

			case 1:
				result = Incoming;
				break;
				
			default:
				throw new InvalidParameterException();
			}
			
			return result;
		}
	}
	
	public enum MessageState
	{
		Failed(0),
		Sending(1),
		Delivering(2),
		Delivered(3),
		Read(4),
		Unread(5);
		
		private final int id;
		MessageState(int id) { this.id = id; }
		public int getId() { return id; }
				
		/**
		 * Accepts only ids 0 through 5; parse(3) gives Delivered, parse(6) throws
		 * InvalidParameterException.
		 */
		public static MessageState parse(int id)
		{
			final MessageState result;
			switch(id)
			{
			case 0:
				result = Failed;
				break;

			case 1:
				result = Sending;
				break;
				
			case 2:
				result = Delivering;
				break;		
				
			case 3:
				result = Delivered;
				break;
				
			case 4:
				result = Read;
				break;
				
			case 5:
				result = Unread;
				break;
				
			default:
				throw new InvalidParameterException();
			}
			
			return result;
		}
	}
	
	/**
	 * Builds a message whose only set field is MessageId; every other field stays null until the
	 * caller fills it.
	 */
	public static ChatMessage CreateUniqueMessage()
	{
		ChatMessage msg = new ChatMessage();
		msg.SetUniqueId();
		return msg;
	}
	
	/**
	 * Overwrites any existing MessageId with the upper 64 bits of a version 4 UUID; four of those
	 * bits are the fixed version, so the value carries 60 random bits and may be negative. Ids are
	 * unique only with high probability.
	 */
	public void SetUniqueId()
	{
		//Create a number based on a random UUID
		MessageId = UUID.randomUUID().getMostSignificantBits();
	}
	
	/**
	 * Each flag is a distinct power of two, so flags combine by bitwise OR into one mask, e.g.
	 * cf_State | cf_Time is 0x05, and a field is tested with mask & flag.
	 */
	public static final int cf_None = 0x00;
	public static final int cf_State = 0x01;
	public static final int cf_Type = 0x02;
	public static final int cf_Time = 0x04;
	public static final int cf_Direction	= 0x08;
	public static final int cf_Content = 0x10;

	/**
	 * All fields start as null on a new instance; MessageId stays null unless SetUniqueId is
	 * called.
	 */
	public Long MessageId;
	public String OwnNumber;
	public String ContactNumber;
	public Integer ConversationId;
	public MessageType Type; 
	public UtcDate Time;
	public DirectionType Direction;
	public MessageState State;
	public String Content;
	public String Error;
	public UtcDate StateTime;

	/**
	 * Returns true only for the listed moves: Sending and Failed may go to Delivering, Delivered
	 * or Read, Sending also to Failed and Failed also to Sending, Delivering to Delivered or Read,
	 * Delivered and Unread only to Read. Read has no successor and no state moves to itself; e.g.
	 * Delivered to Delivering is false. A null currentState throws NullPointerException at the
	 * switch.
	 */
	public static boolean isValidStateTransition(MessageState currentState, MessageState newState)
	{
        boolean returnValue = false;

        switch(currentState)
        {
            case Sending:
                switch(newState)
                {
                    case Failed:
                    case Delivering:
                    case Delivered:
                    case Read:
                        {
                            returnValue = true;
                        }
                        break;

                    default:
                        {
                            returnValue = false;
                        }
                        break;
                }
            break;
            
            // Any target outside the four listed, including Failed and Unread, leaves returnValue
            // at its initial false.
            case Failed:
            	switch(newState)
                {
                	case Sending:
                	case Delivering:
                	case Delivered:
                	case Read:
                		returnValue = true;
                	break;
                	
                	default:
                		break;
                }
                break;

            case Delivering:
                switch(newState)
                {
                    case Delivered:
                    case Read:
                        {
                            returnValue = true;
                        }
                        break;

                    default:
                        {
                            returnValue = false;
                        }
                        break;
                }
            break;

            case Delivered:
                switch(newState)
                {
                    case Read:
                        {
                            returnValue = true;
                        }
                        break;

                    default:
                        {
                            returnValue = false;
                        }
                        break;
                }
            break;

            // No case returns true for a move into Unread; from Unread the only allowed move is to
            // Read.
            case Unread:
                switch(newState)
                {
                    case Read:
                        {
                            returnValue = true;
                        }
                        break;

                    default:
                        {
                            returnValue = false;
                        }
                        break;
                }
            break;

            default:
                {
                    returnValue = false;
                }
                break;
        }

        return returnValue;
	}
}
