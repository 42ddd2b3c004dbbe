package net.taltania.imifi.model;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the phone's contacts: one Contact for each phone number in the address book.
 */
public class ObtainContacts {

	private static final String[] PROJECTION = {
			ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
			ContactsContract.CommonDataKinds.Phone.NUMBER };

	public static List<Contact> getObtainContacts(Context context) {
		List<Contact> contacts = new ArrayList<Contact>();
		Cursor cursor = context.getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PROJECTION, null, null,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
		// a provider that is not there gives no cursor
		if (cursor == null) {
			return contacts;
		}
		try {
			while (cursor.moveToNext()) {
				String number = cursor.getString(1);
				if (number != null) {
					contacts.add(new Contact(cursor.getString(0), number));
				}
			}
		} finally {
			cursor.close();
		}
		return contacts;
	}
}
