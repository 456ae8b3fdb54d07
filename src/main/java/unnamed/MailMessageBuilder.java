/*
 * Builds the MIME text of a message by putting header values into a Hashtable, writing them out,
 * then writing a quoted-printable plain-text body and, when attachments exist, wrapping body and
 * attachments in a multipart/mixed structure with a random boundary. Address headers are built by
 * formatAddresses, which uses currentColumn to track the output column and fold lines near column
 * 75.
 */
package unnamed;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Utility class used to build the MIME representation of a message.
 */
public final class MailMessageBuilder
{
	/**
	 * Builds a MIME representation of a message.
	 * @param msg Message to convert.
	 * @param sender User name to put in the "from" field of the message representation
	 * @return MIME representation of the BaseMessage using UTF-8 encoding.
	 */
	public static String buildMessage(BaseMessage msg, String sender)
	{
		// write the headers
		Hashtable headers = new Hashtable();
		String curKey = null;
		String curValue = null;
		Vector addressList = null;
		Address replyTo = null;

		headers.put("Date", DateUtil.format(new Date(), "EEE, dd MMM yyyy HH:mm:ss OFF"));
		headers.put("MIME-Version", "1.0");

		if (StringUtil.isNullOrEmpty(msg.getSubject()))
		{
			// An empty or null subject is encoded as a single space, so the Subject header is
			// always present; the prefix length tells the encoder which column it starts at.
			headers.put("Subject", QuotedPrintable.encodePhrase(" ", "Subject: ".length()));
		}
		else
		{
			headers.put("Subject", QuotedPrintable.encodePhrase(msg.getSubject(), "Subject: ".length()));
		}

		// With no sender given, the message's From address is used, and if that is null too, a
		// fixed address is used.
		if (StringUtil.isNullOrEmpty(sender) == true)
		{
			Address from = msg.getFrom();

			if (from != null)
			{
				sender = from.getAddress();
			}
			else
			{
				sender = "foo@bar.com";
			}
		}

		headers.put("From", sender);

		// recipient kinds: 0 = To, 1 = Cc, 2 = Bcc
		addressList = msg.getRecipients(0);

		// Each recipient header is written only when its list has at least one entry.
		if (addressList.size() > 0)
		{
			headers.put("To", formatAddresses(addressList, "To: ".length()));
		}

		addressList = msg.getRecipients(1);

		if (addressList.size() > 0)
		{
			headers.put("Cc", formatAddresses(addressList, "Cc: ".length()));
		}

		addressList = msg.getRecipients(2);

		if (addressList.size() > 0)
		{
			headers.put("Bcc", formatAddresses(addressList, "Bcc: ".length()));
		}

		replyTo = msg.getReplyTo();

		if (replyTo != null)
		{
			// The single Reply-To address goes into a one-element Vector so it can reuse
			// formatAddresses.
			addressList = new Vector(1);

			addressList.addElement(replyTo);

			headers.put("Reply-To", formatAddresses(addressList, "Reply-To: ".length()));
		}

		// priority 2 is high, 0 is low
		if (msg.getPriority() == 2)
		{
			// Priority 2 maps to X-Priority 1 and priority 0 maps to 5; any other priority writes
			// no X-Priority header.
			headers.put("X-Priority", "1");
		}
		else if (msg.getPriority() == 0)
		{
			headers.put("X-Priority", "5");
		}

		headers.put("X-Mailer", "AstraSync");

		// Now dump out the headers
		StringBuffer sb = new StringBuffer();

		// Headers come out in the Hashtable's enumeration order, not the order they were put in.
		for (Enumeration keys = headers.keys(); keys.hasMoreElements(); )
		{
			curKey = keys.nextElement().toString();
			curValue = headers.get(curKey).toString();

			sb.append(curKey);
			sb.append(": ");
			sb.append(curValue);
			sb.append("\r\n");
		}

		Vector att = msg.getAttachments();
		String boundary = null;

		if (att.size() > 0)
		{
			boundary = "_" + TokenGenerator.generateToken(128) + "_";
			sb.append("Content-Type: multipart/mixed;\r\n\tboundary=\"" + boundary + "\"\r\n");
		}
		else
		{
			sb.append("Content-Type: text/plain; charset=\"utf-8\"\r\n");
			sb.append("Content-Transfer-Encoding: quoted-printable\r\n");
		}

		// This blank line ends the top-level headers.
		sb.append("\r\n");

		if (att.size() > 0)
		{
			sb.append("--" + boundary);
			sb.append("\r\n");
			sb.append("Content-Type: text/plain; charset=\"utf-8\"\r\n");
			sb.append("Content-Transfer-Encoding: quoted-printable\r\n");
			sb.append("\r\n");
		}

		// Line endings are normalised by dropping every CR and then turning each LF into CRLF, so
		// "a\r\nb" stays "a\r\nb" and a lone "a\rb" becomes "ab".
		sb.append(QuotedPrintable.encodeBody(StringUtil.replace(StringUtil.replace(msg.getContent(), "\r", ""), "\n", "\r\n")));

		int mySize = att.size();

		for (int i = 0; i < mySize; i++)
		{
			FileAttachment fa = (FileAttachment)att.elementAt(i);

			sb.append("\r\n--" + boundary + "\r\n");

			// calendar attachments declare their iTIP method (REQUEST or REPLY)
			// in the content type header
			if (fa instanceof ICalendarAttachment)
			{
				// A calendar part with method 0 is tagged REQUEST and any other method is tagged
				// REPLY; calendar parts get no Content-Disposition.
				if (((ICalendarAttachment)fa).getMethod() == 0)
				{
					sb.append("Content-Type: " + fa.getContentType() + ";\r\n\tname=\"" + fa.getName() + "\";method=REQUEST\r\n");
				}
				else
				{
					sb.append("Content-Type: " + fa.getContentType() + ";\r\n\tname=\"" + fa.getName() + "\";method=REPLY\r\n");
				}

				sb.append("Content-Transfer-Encoding: " + fa.getTransferEncoding() + "\r\n");
			}
			else
			{
				sb.append("Content-Type: " + fa.getContentType() + ";\r\n\tname=\"" + fa.getName() + "\"\r\n");
				sb.append("Content-Transfer-Encoding: " + fa.getTransferEncoding() + "\r\n");
				sb.append("Content-Disposition: attachment;\r\n\tfilename=\"" + fa.getName() + "\"\r\n");
			}
			
			sb.append("\r\n");
			
			try
			{
				fa.appendEncodedContent(sb);
			}
			catch (IOException ie)
			{
				// If reading the content fails, this text replaces it, so the part and the
				// boundaries that follow stay well formed.
				sb.append("Unable to retrieve content for attachment.\r\n");
			}
		}

		if (att.size() > 0)
		{
			// The closing delimiter is written only in the multipart case, where a boundary
			// exists.
			sb.append("\r\n--" + boundary + "--\r\n");
		}

		return sb.toString();
	}
	
	/**
	 * Writes each address as an optional quoted-printable encoded quoted comment followed by
	 * "<address>", with ", " after every entry but the last.
	 */
	private static String formatAddresses(Vector addresses, int prefixLen)
	{
		StringBuffer sb = new StringBuffer();
		StringBuffer addrStr = null;
		Address curAddress = null;
		int vsize = addresses.size();
		String comment = null;
		int curLen = 0;

		for (int i = 0; i < vsize; i++)
		{
			// quoted-printable encode all of the display text
			curLen = currentColumn(sb, prefixLen);

			curAddress = (Address)addresses.elementAt(i);
			comment = curAddress.getComment();

			if (StringUtil.isNullOrEmpty(comment) == false)
			{
				sb.append(QuotedPrintable.encodeWord('\"' + comment + '\"', curLen));

				curLen = currentColumn(sb, prefixLen);

				// A comment that ends exactly at column 75 forces a line break before the
				// separating space.
				if (curLen == 75)
				{
					sb.append("\r\n");
					curLen = 0;
				}

				sb.append(' ');
			}

			addrStr = new StringBuffer();

			addrStr.append('<');
			addrStr.append(curAddress.getAddress());
			addrStr.append('>');

			if ((i + 1) != vsize)
			{
				addrStr.append(',');
				addrStr.append(' ');
			}

			if ((curLen + addrStr.length()) > 75)
			{
				sb.append("\r\n");
				sb.append(' ');
			}

			sb.append(addrStr);
		}

		return sb.toString();
	}

	/**
	 * Returns the column at the end of the buffer; without a line break yet,
	 * the header prefix length is added to the buffer length.
	 */
	private static int currentColumn(StringBuffer sb, int curLen)
	{
		// Scans backwards for the last CRLF and returns how many characters follow its LF: in
		// "ab\r\ncd", end is 5 and the LF is at 3, giving 2.
		int i = sb.length() - 1;
		int end = i;
		
		while (i > 0)
		{
			if (sb.charAt(i) == '\n' && sb.charAt(i - 1) == '\r')
			{
				return (end - i);
			}

			i--;
		}
		
		// With no break found, the header prefix is counted as well: "To: " (4) plus 10 buffered
		// characters gives 14.
		return sb.length() + curLen;
	}
}
