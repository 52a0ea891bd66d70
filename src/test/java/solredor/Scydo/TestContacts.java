/*
 * Serves the app's contacts queries from three in-memory SQLite tables: contacts holds each
 * contact with its photo bytes in data15, while phones and emails hold one row per value keyed by
 * contact_id. reset() registers a fresh provider under the contacts authority through Robolectric
 * and keeps it in m_cCurrent. The static helpers write straight into that provider's database,
 * bypassing the ContentResolver. The app reads back through query(), which picks the table from
 * the URI path.
 */
package solredor.Scydo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import shared.Data.CAsyncContacts;

/**
 * The phone's contacts for the tests: a small contacts provider over an in-memory SQLite database
 * that answers the app's queries (contacts, their phone numbers, mail addresses and photo).
 * Call reset() before the app's screens start (Robolectric keeps the app's static contacts cache
 * from test to test), then add() the phone's contacts; changed() tells the app they changed.
 */
public class TestContacts extends ContentProvider {
	/**
	 * The provider the last reset() registered; every static helper writes through it, so calling
	 * one before the first reset() throws NullPointerException.
	 */
	private static TestContacts m_cCurrent;
	private SQLiteDatabase m_db;

	/** A new empty provider, and the app's contacts cache as at a process start. */
	public static void reset() {
		// The previous provider's database is closed, so each reset starts with empty tables.
		if (m_cCurrent != null)
			m_cCurrent.m_db.close();
		m_cCurrent = Robolectric.setupContentProvider(TestContacts.class, ContactsContract.AUTHORITY);
		try {
			// Clearing CAsyncContacts' static m_cInstance makes the app build a new cache; if that
			// field is renamed, getDeclaredField throws and reset() fails with a RuntimeException.
			java.lang.reflect.Field f = CAsyncContacts.class.getDeclaredField("m_cInstance");
			f.setAccessible(true);
			f.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** Adds a contact with its numbers; returns its id. */
	public static long add(String sName, boolean bStarred, String... asNumbers) {
		ContentValues cv = new ContentValues();
		cv.put("display_name", sName);
		cv.put("starred", bStarred ? 1 : 0);
		cv.put("has_phone_number", asNumbers.length > 0 ? 1 : 0);
		// Since _id is an INTEGER PRIMARY KEY it is the rowid, so insert's return value is the new
		// contact's _id, which the phone rows take as their contact_id.
		long lId = m_cCurrent.m_db.insert("contacts", null, cv);
		for (String sNumber : asNumbers)
			data("phones", lId, sNumber);
		return lId;
	}

	public static void setEmail(long lId, String sMail) {
		data("emails", lId, sMail);
	}

	public static void setPhoto(long lId, byte[] abPhoto) {
		ContentValues cv = new ContentValues();
		cv.put("data15", abPhoto);
		// The photo lives in the contact's own row, which query() serves for contacts/<id>/photo.
		m_cCurrent.m_db.update("contacts", cv, "_id = ?", new String[] { Long.toString(lId) });
	}

	/** Tells the observers of the phone's contacts that they changed, as the phone's provider does. */
	public static void changed() {
		RuntimeEnvironment.getApplication().getContentResolver().notifyChange(ContactsContract.RawContacts.CONTENT_URI, null);
	}

	private static void data(String sTable, long lId, String sValue) {
		ContentValues cv = new ContentValues();
		cv.put("contact_id", lId);
		cv.put("data1", sValue);
		m_cCurrent.m_db.insert(sTable, null, cv);
	}

	@Override
	public boolean onCreate() {
		m_db = SQLiteDatabase.create(null);
		m_db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, starred INTEGER, has_phone_number INTEGER, data15 BLOB)");
		m_db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT)");
		m_db.execSQL("CREATE TABLE emails (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT)");
		return true;
	}

	/** contacts, contacts/#/photo, data/phones, data/emails. */
	@Override
	public Cursor query(Uri uri, String[] asProjection, String sSelection, String[] asArgs, String sOrder) {
		List<String> path = uri.getPathSegments();
		if (path.size() == 3 && "photo".equals(path.get(2)))
			return m_db.query("contacts", asProjection, "_id = ?", new String[] { path.get(1) }, null, null, null);
		String sTable = path.get(path.size() - 1);
		return m_db.query(sTable, asProjection, sSelection, asArgs, null, null, sOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Writes through the resolver change nothing; tests change data only with the static helpers.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String sSelection, String[] asArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String sSelection, String[] asArgs) {
		return 0;
	}
}
