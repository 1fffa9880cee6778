/*
 * Wraps a single libphonenumber PhoneNumberUtil. format renders numbers for display, using
 * national form for country code 1 and international form for all others. e164 gives the form sent
 * to the server. Both methods return the input unchanged when it fails to parse.
 */
package com.soltalio.disposablenumbers;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber;

public class PhoneFormatter {
	/**
	 * Built eagerly once, and returned by getInstance.
	 */
	private static final PhoneFormatter mFormatter = new PhoneFormatter();
	private PhoneNumberUtil mPhoneUtil;

	private PhoneFormatter() {
		mPhoneUtil = PhoneNumberUtil.getInstance();
	}
	
	public static PhoneFormatter getInstance() {
		return mFormatter;
	}
	
	public String format(String phoneNumber) {
		// Defaults to US numbering
		return format(phoneNumber, "US");
	}
	public String format(String phoneNumber, String countryCode) {
		String output = phoneNumber;

		// On NumberParseException, output keeps the raw input string.
		try {
			Phonenumber.PhoneNumber number = mPhoneUtil.parse(phoneNumber, countryCode);

			if (number.getCountryCode() == 1) {
				// For example, "6502530000" with "US" gives "(650) 253-0000", while a UK number
				// gets a "+44" prefix.
				output = mPhoneUtil.format(number, PhoneNumberFormat.NATIONAL);
			} else {
				output = mPhoneUtil.format(number, PhoneNumberFormat.INTERNATIONAL);
			}
		} catch (NumberParseException e) {
		}

		return output;
	}
	public String e164(String phoneNumber, String countryCode) {
		String output = phoneNumber;

		try {
			Phonenumber.PhoneNumber number = mPhoneUtil.parse(phoneNumber, countryCode);
			// For example, "(650) 253-0000" with region "US" becomes "+16502530000".
			output = mPhoneUtil.format(number, PhoneNumberFormat.E164);
		} catch (NumberParseException e) {
		}

		return output;
	}
}
