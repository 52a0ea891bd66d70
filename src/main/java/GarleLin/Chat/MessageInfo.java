/*
 * A plain field holder for a message header, passed between the engine and the app in IChat
 * events, IStorage requests and Storage answers. Both UTC_ groups fit UtcDate's six-part
 * constructor, which also takes months 1 to 12.
 */
package GarleLin.Chat;

/**
 * One chat message's header. eStatus and eType are the app's message state and type ids. The
 * UTC_ fields give the message time and the UTC_...Status fields the time of its last state
 * change, both in UTC with months 1 to 12.
 */
public class MessageInfo {
	public String sOtherParty;
	/**
	 * The caller-chosen reference used by Chat's send and read calls and by IChat delivery events.
	 */
	public long i64UniqueReference;
	public boolean bDirectionOutgoing;
	public int eStatus;
	public int eType;
	public int eError;
	public String sErrorDescription;

	public int UTC_Year;
	public int UTC_Month;
	public int UTC_Day;
	public int UTC_Hour;
	public int UTC_Minute;
	public int UTC_Second;

	public int UTC_YearStatus;
	public int UTC_MonthStatus;
	public int UTC_DayStatus;
	public int UTC_HourStatus;
	public int UTC_MinuteStatus;
	public int UTC_SecondStatus;
}
