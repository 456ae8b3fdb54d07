package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * An e-mail address with an optional comment. Two instances are equal when their addresses match
 * ignoring case; the comment plays no part.
 */
public class Address
implements StreamSerializable
{
	// Fields ----------------------------------------------------------------
	
	private String comment;
	private String address;

	// Constructors ----------------------------------------------------------
	
	public Address(
	)
	{
		
	}
	
	public Address( 
		String address, 
		String comment 
	)
	{
		this.address = address;
		this.comment = comment;
	}

	// Accessors -------------------------------------------------------------
	
	/**
	 * Returns the smtp address.
	 * 
	 * @return Returns the smtp address.
	 */
	public final String getAddress( 
	)
	{
		return address;
	}

	/**
	 * Returns the comment of the address.
	 * 
	 * @return Returns the comment of the address.
	 */
	public final String getComment( 
	)
	{
		return comment;
	}
	
	/**
	 * Sets the smtp address.
	 * 
	 * @param address the smtp address.
	 */
	public final void setAddress(
		String address
	)
	{
		this.address = address;
	}
	
	/**
	 * Sets the comment of the address.
	 * 
	 * @param comment
	 */
	public final void setComment(
		String comment
	)
	{
		this.comment = comment;
	}

	// Equality related methods ----------------------------------------------
	
	/**
	 * Two addresses are equal when their smtp addresses match, ignoring case.
	 */
	public boolean equals(
		Object object
	)
	{
		boolean result = false;
		
		if (object != null &&
			(object instanceof Address))
		{
			Address temp = (Address) object;
			// Only the address is compared; two entries that differ just in their comment count as
			// duplicates.
			result = address.equalsIgnoreCase(temp.address);
		}
		
		return result;
	}
	
	/**
	 * Always return the same hashcode for all instances so that 
	 * equal method prevents duplicates in a collection.
	 */
	public int hashCode(
	)
	{
		// A constant hash code stays consistent with the case-insensitive equals, but hashed
		// collections then compare every entry with equals.
		return -1;
	}

	// Other methods ---------------------------------------------------------
	
	/**
	 * Split the addresses by commas, taking care to ignore commas within 
	 * quotes.
	 * 
	 * @param addresses The addresses to split.
	 * @return the split up addresses as strings.
	 */
	private static Vector splitAddresses( 
		String addresses 
	)
	{
		// Splits on commas outside double quotes. Inside quotes a backslash keeps the next
		// character, so `"Doe, J" <j@x>, k@y` gives two tokens.
		boolean	isQuoted = false; // Tells whether we are stepping thru quotes.
		String token = null;

		Vector tokens = new Vector( );
		int length = addresses.length( );

		StringBuffer temp = new StringBuffer( );

		for ( int e = 0; e < length; ++e )
		{
			char ch = addresses.charAt( e );

			if ( isQuoted )
			{	// In the middle of seeing quotes.
				
				if ( ch == '"' )
				{ // End of quoted text.
					
					isQuoted = false;
					temp.append( ch );
				}
				else if ( ch == '\\' )
				{	// Escapes the next character.
					
					temp.append( ch );
					// A backslash at the very end of the input is kept on its own.
					if ( ++e < length ) // If we can.
						temp.append( addresses.charAt( e ) );
				}
				else
				{	// Just add the next character.
					
					temp.append( ch );
				}
			}
			else if ( ch == '"' )
			{	/*	Start of a quoted string so remember we're not 
						supposed to split. */

				isQuoted = true;
				temp.append( ch );
			}
			else if ( ch == ',' )
			{
				token = temp.toString( ).trim( );
				// Tokens are trimmed, and blank ones such as the gap in "a,,b" are dropped.
				if ( token.length( ) > 0 )
					tokens.addElement( temp.toString( ).trim( ) );
				temp = new StringBuffer( );
			}
			else
			{
				temp.append( ch );
			}
		}
		
		//Add the last token to the list of tokens.
		token = temp.toString( ).trim( );
		if ( token.length( ) > 0 )
		{
			tokens.addElement( token );
		}

		return( tokens );
	}
	
	/**
	 * Parse a comma- delimited list of addresses.
	 * 
	 * @param addresses comma delimited list of addresses to parse.
	 * @return vector of addresses.
	 * @throws ParseException if unable to parse.
	 */
	public static Vector parseAddressList( 
		String addresses 
	) throws ParseException
	{
		Vector result = null;

		// Empty input gives an empty vector rather than null.
		if ( StringUtil.isEmpty( addresses ) )
		{	// No addresses an empty vector.
			result = new Vector( 0 );
		}
		else
		{
			Vector temp = new Vector( );
	
			// Parse them.
			Vector split = splitAddresses( addresses );
			for ( Enumeration e = split.elements(); e.hasMoreElements(); )
			{
				String address = (String)e.nextElement( );
				// One entry that fails to parse makes the whole list fail with ParseException.
				temp.addElement( parseAddress2( address ) );
			}
			result = temp;
		}
		
		return result;
	}

	/**
	 * Parse one address, from a string of the format: 
	 * "comment" &lt;address&gt;.
	 * 
	 * @param addressString one address to parse.
	 * @return Address instance.
	 * @throws ParseException if unable to parse.
	 */
	public static Address parseAddress2(
		String addressString
	) 
	throws ParseException
	{
		MethodTrace trace = new MethodTrace( "Address", "parseAddress" );
		trace.logEntry( );

		try 
		{
			if ( trace.isVerbose( ) )
			{
				Vector properties = new Vector( );
				properties.addElement( "address" );
				properties.addElement( addressString );
				trace.logPropertyList( properties );
			}

			String name = null;
			String address = addressString;

			if ( address == null ) 
			{
				address = "";
			}
			
			//Trim whitespace.
			address = address.trim( );
			addressString = address;
			
			//Parse out the quoted comment string of the email address.
			int nameEnd = address.indexOf( '"', 1 );
			if ( nameEnd > 0 )
			{
				/*	While the character right preceding the double quote mark is 
					a "\", search for the next quote. */
					
				while ( address.charAt( nameEnd-1 ) == '\\' )
				{
					// Escaped quotes are skipped. If no unescaped quote follows, indexOf returns
					// -1 and charAt throws, which ends up as a ParseException.
					nameEnd = address.indexOf( '"', nameEnd+1 );
				}
			}

			if ( nameEnd == -1 )
			{
				name = null;
			}
			else
			{
				// The comment keeps any backslash escapes exactly as written.
				name = address.substring( 1, nameEnd );
			}
				
			// The address follows the comment, possibly in angle brackets.
			address = address.substring( nameEnd + 1 );
			address = address.trim( );
			if ( address.indexOf( '<' ) != -1 )
			{
				address = address.substring( address.indexOf( '<' )+1, 
					address.length( )-1 );
			}
			
			return new Address( address, name );
		} 
		catch ( Exception ex ) 
		{
			// Any runtime failure while parsing is reported as a ParseException that carries the
			// trimmed input.
			throw new ParseException( "Address::parseAddress()" + 
				" parsing address: " + addressString + ". " + 
				ex.toString( ) );
		}
		finally
		{
			trace.exit( );
		}
	}

	/**
	 * Formatted string representing the address.
	 */
	public String toString( 
	)
	{
		String result;
		
		// This is the reverse of parseAddress2: with a comment the output is `"comment"
		// <address>`, otherwise the bare address.
		if ( StringUtil.isEmpty( comment ) )
		{
			result = address;
		}
		else
		{
			StringBuffer buffer = new StringBuffer( );
			buffer.append( "\"" );
			buffer.append( comment );
			buffer.append( "\" <" );
			buffer.append( address );
			buffer.append( ">" );
			
			result = buffer.toString( );
		}
		
		return result;
	}

	// StreamSerializable implmentation --------------------------------------
	
	/* (non-Javadoc)
	 * @see unnamed.StreamSerializable#readFrom(
	 * 		java.io.DataInputStream, int)
	 */
	public final void readFrom( 
		DataInputStream input, 
		int version
	)
	{
		// Fields are read in the same order writeTo writes them: address, then comment. The
		// version argument is not used.
		address = (String)RecordSerializer.readObject( input );
		comment = (String)RecordSerializer.readObject( input );
	}

	/* (non-Javadoc)
	 * @see unnamed.StreamSerializable#writeTo(
	 * 		java.io.DataOutputStream)
	 */
	public final void writeTo( 
		DataOutputStream output
	)
	{
		RecordSerializer.writeObject( address, output );
		RecordSerializer.writeObject( comment, output );
	}

}
