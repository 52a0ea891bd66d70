/*
 * Declares the contacts contract and its shared types. These are the ContactView and PhoneType
 * enums keyed by int ids, Match results for a resolved number, and the request and receiver pair
 * that ContactResolver runs on its threads. VoipClientContact records are built from parallel
 * arrays of numbers and types.
 */
package shared.MobileVoip;

import android.graphics.Bitmap;
import android.util.Log;

import shared.Data.CAsyncContactsQueryResult;
import shared.Data.IAsyncContacts;

public interface ContactsControl
{
	public enum ContactView
	{
		All(0),
		OnlyLocal(1),
		OnlyLabel(2);

		private final int id;
		ContactView(int id) { this.id = id; }
		public int getId() { return id; }

		/**
		 * Unknown ids are logged and fall back to All instead of throwing.
		 */
		public static ContactView parse(int id)
		{
			ContactView v = null;
			switch(id)
			{
				case 0: v = All; break;
				case 1: v = OnlyLocal; break;
				case 2: v = OnlyLabel; break;
				default: Log.e("Scydo", String.format("Unknown ContactView id=%d, defaulting to All", id)); v = All; break;
			}
			return v;
		}
	}

	public class Match
	{
		public String	Id;
		public String	Name;
		public String	PhoneNumber;
		public String	TrimmedPhoneNumber;
		public Bitmap	Picture;

		public Match(String id, String name, String phoneNumber, String trimmedPhoneNumber, Bitmap image)
		{
			Id = id;
			Name = name;
			PhoneNumber = phoneNumber;
			TrimmedPhoneNumber = trimmedPhoneNumber;
			Picture = image;
		}

		public String toString()
		{
			return String.format("Id=%s, Name=%s, PhoneNumber=%s, Picture=%s", Id, Name, PhoneNumber, Picture);
		}
	}

	/**
	 * A Runnable so that each request runs on its own thread; Cancel clears the receiver so that
	 * the callback is skipped.
	 */
	public interface AsyncResolveRequest extends Runnable
	{
		String GetPhoneNumber();

		void Cancel();

		ContactReceiver GetReceiver();
	}

	public interface ContactReceiver
	{
		/**
		 * ContactResolver calls this from its worker thread and only with at least one match.
		 */
		public void ContactResolved(AsyncResolveRequest request, Match[] matches);
	}

	public class VoipClientContact
	{
		/**
		 * iPhoneNrArrayCount must not exceed the length of either array. Entry k pairs
		 * arrPhoneNrArray[k] with arrPhoneNrType[k], so a count of 2 with types {3, 1} gives
		 * Mobile, then Home.
		 */
		public VoipClientContact(String sFirstName, String sMiddleName, String sLastName, String sCompanyName, int iPhoneNrArrayCount,
				String[] arrPhoneNrArray, int[] arrPhoneNrType)
		{
			FirstName = sFirstName;
			MiddleName = sMiddleName;
			LastName = sLastName;
			CompanyName = sCompanyName;

			PhoneNumbers = new PhoneNr[iPhoneNrArrayCount];
			for(int k=0;k<iPhoneNrArrayCount;k++)
				PhoneNumbers[k] = new PhoneNr(arrPhoneNrArray[k], arrPhoneNrType[k]);
		}

		public static class PhoneNr
		{
			public PhoneNr(String nr, int type)
			{
				PhoneNr = nr;
				Type = PhoneType.parse(type);
			}

			public String PhoneNr;
			public PhoneType Type;

			public enum PhoneType
			{
				Unspecified(0),
				Home(1),
				Office(2),
				Mobile(3);

				private final int id;
				PhoneType(int id) { this.id = id; }
				public int getId() { return id; }

				/**
				 * Unknown ids are logged and become Unspecified instead of throwing.
				 */
				public static PhoneType parse(int id)
				{
					PhoneType v = null;
					switch(id)
					{
						case 0: v = Unspecified; break;
						case 1: v = Home; break;
						case 2: v = Office; break;
						case 3: v = Mobile; break;
						default: Log.e("Scydo", String.format("Unknown PhoneType id=%d, defaulting to unspecified", id)); v = Unspecified; break;
					}
					return v;
				}
			};
		}

		public String FirstName;
		public String MiddleName;
		public String LastName;
		public String CompanyName;

		public PhoneNr[] PhoneNumbers;

	}

	void AddVoipClientContact(String sFirstName, String sMiddleName, String sLastName, String sCompanyName, int iPhoneNrArrayCount, String[] arrPhoneNrArray, int[] arrPhoneNrType);

	VoipClientContact[] GetVoipClientContacts();
	void ClearVoipClientContacts();
	void Reload();

	ContactView GetContactsView();
	void SetContactsView(ContactView view);

	AsyncResolveRequest ResolveContactAsync(ContactReceiver callbackReceiver, String phoneNumber);

	CAsyncContactsQueryResult ContactsQuery(IAsyncContacts asyncContactsQuery);

	void Start();

	void Stop();

	void Cancel(IAsyncContacts asyncContactsQuery);
}
