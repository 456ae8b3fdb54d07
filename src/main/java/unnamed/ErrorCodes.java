/*
 * Defines integer codes 1 to 21 as shared Integer constants and maps each to a help topic name in
 * a table filled when the class loads. getHelpName looks a code up by value, because Integer
 * equality and hashing compare the number, and returns a default topic for codes not in the table.
 * isBlocking tests a raw int and is true for eight codes: large contact or calendar deletions,
 * duplicate address, the three invalid sync key codes, and license or trial expiry.
 */
package unnamed;

import java.util.Hashtable;

public final class ErrorCodes
{
	/**
	 * Filled once in the static block below and only read afterwards.
	 */
	private final static Hashtable helpNames = new Hashtable();

	/**
	 * Callers can compare these by value through intValue or equals; the numbering runs from 1 to
	 * 21 without gaps.
	 */
	public final static Integer CODE_MESSAGE_LIST = new Integer(1);
	public final static Integer CODE_MESSAGE_VIEWER = new Integer(2);
	public final static Integer CODE_HTTP_5XX = new Integer(3);
	public final static Integer CODE_WAITING_NETWORK = new Integer(4);
	public final static Integer CODE_HTTP_401 = new Integer(5);
	public final static Integer CODE_HTTP_403 = new Integer(6);
	public final static Integer CODE_GET_OPTIONS_ERROR = new Integer(7);
	public final static Integer CODE_LARGE_CONTACT_DELETIONS = new Integer(8);
	public final static Integer CODE_LARGE_CALENDAR_DELETIONS = new Integer(9);
	public final static Integer CODE_DUPLICATE_ADDRESS = new Integer(10);
	public final static Integer CODE_RESET_COLLECTION = new Integer(11);
	public final static Integer CODE_RESET_EMAIL_COLLECTION = new Integer(12);
	public final static Integer CODE_RESET_COLLECTION_GENERIC = new Integer(13);
	public final static Integer CODE_RESET_CALENDAR = new Integer(14);
	public final static Integer CODE_NO_SERVER_ACCESS = new Integer(15);
	public final static Integer CODE_INVALID_SYNC_KEY_CONTACTS = new Integer(16);
	public final static Integer CODE_INVALID_SYNC_KEY_CALENDAR = new Integer(17);
	public final static Integer CODE_INVALID_SYNC_KEY_EMAIL = new Integer(18);
	public final static Integer CODE_SYNC_MEETING_ATTENDEES = new Integer(19);
	public final static Integer CODE_LICENSE_EXPIRED = new Integer(20);
	public final static Integer CODE_TRIAL_EXPIRED = new Integer(21);

	/**
	 * Runs after the constants above are assigned, because static initializers execute in textual
	 * order. Placed earlier, it would pass null keys, which Hashtable.put rejects.
	 */
	static
	{
		helpNames.put(CODE_MESSAGE_LIST, "MessageList");
		helpNames.put(CODE_MESSAGE_VIEWER, "MessageViewer");
		helpNames.put(CODE_HTTP_5XX, "ErrorHttp5XX");
		helpNames.put(CODE_WAITING_NETWORK, "WaitingForNetwork");
		helpNames.put(CODE_HTTP_401, "HTTP_401");
		helpNames.put(CODE_HTTP_403, "HTTP_403");
		helpNames.put(CODE_GET_OPTIONS_ERROR, "GetOptions_Error");
		helpNames.put(CODE_LARGE_CONTACT_DELETIONS, "Large_Contact_Deletions");
		helpNames.put(CODE_LARGE_CALENDAR_DELETIONS, "Large_Calendar_Deletions");
		helpNames.put(CODE_DUPLICATE_ADDRESS, "Duplicate_address_exception");
		helpNames.put(CODE_RESET_COLLECTION, "Resetting the Collection");
		helpNames.put(CODE_RESET_EMAIL_COLLECTION, "Resetting the Email Collection");
		helpNames.put(CODE_RESET_COLLECTION_GENERIC, "Resetting the Collection");
		helpNames.put(CODE_RESET_CALENDAR, "Reset Calendar Collection");
		helpNames.put(CODE_NO_SERVER_ACCESS, "No Access to Server");
		helpNames.put(CODE_INVALID_SYNC_KEY_CONTACTS, "Server_invalid_sync_key_con");
		helpNames.put(CODE_INVALID_SYNC_KEY_CALENDAR, "Server_invalid_sync_key_cal");
		helpNames.put(CODE_INVALID_SYNC_KEY_EMAIL, "Server_invalid_sync_key_email");
		helpNames.put(CODE_SYNC_MEETING_ATTENDEES, "SynchronizeMeetingAttendees");
		helpNames.put(CODE_LICENSE_EXPIRED, "License_Expired");
		helpNames.put(CODE_TRIAL_EXPIRED, "Trial Expired");
	}

	/**
	 * Compares by intValue, so a plain int from anywhere can be tested. For example, 9 is blocking
	 * and 11 is not.
	 */
	public static boolean isBlocking(final int n)
	{
		return n == ErrorCodes.CODE_LARGE_CONTACT_DELETIONS.intValue() || n == ErrorCodes.CODE_LARGE_CALENDAR_DELETIONS.intValue() || n == ErrorCodes.CODE_DUPLICATE_ADDRESS.intValue() || n == ErrorCodes.CODE_INVALID_SYNC_KEY_CONTACTS.intValue() || n == ErrorCodes.CODE_INVALID_SYNC_KEY_CALENDAR.intValue() || n == ErrorCodes.CODE_INVALID_SYNC_KEY_EMAIL.intValue() || n == ErrorCodes.CODE_LICENSE_EXPIRED.intValue() || n == ErrorCodes.CODE_TRIAL_EXPIRED.intValue();
	}

	/**
	 * Example: code 5 yields "HTTP_401", and an unregistered code such as 99 yields
	 * "NoHelpAvailable".
	 */
	public static String getHelpName(final Integer n)
	{
		final String s;
		if ((s = (String) ErrorCodes.helpNames.get(n)) == null)
		{
			return "NoHelpAvailable";
		}
		return s;
	}
}
