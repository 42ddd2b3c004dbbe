package net.taltania.imifi.model;

/**
 * One phone number of a contact in the phone's address book.
 */
public class Contact {

	private String contactName;
	private String phoneNumber;

	public Contact(String contactName, String phoneNumber) {
		this.contactName = contactName;
		this.phoneNumber = phoneNumber;
	}

	public String getContactName() {
		return contactName;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}
}
