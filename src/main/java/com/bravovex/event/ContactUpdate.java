package com.bravovex.event;

/**
 * One changed field of a contact, as the contact-update push carries it: key names the field
 * (a contact column, or "permission"), value its new text.
 */
public class ContactUpdate {
	public String key;
	public String value;
}
