package com.vc.data.contacts;

/**
 * One of a contact's phone numbers as the engine lists it.
 */
public class PhoneDescription {
}
