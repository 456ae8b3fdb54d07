/*
 * Holds license fields in memory and persists them as one ByteKeyedTable under the entry "values"
 * in a KeyValueStore. Every setter sets a dirty flag, and save writes only while it is set. The
 * start date and serial key are stored next to an MD5 hash of the value plus a fixed suffix. The
 * static load method fills an instance and drops a value whose hash does not match. load also
 * derives the email and verified state from which keys are present, then clears dirty, so a save
 * right after load writes nothing.
 */
package unnamed;

import java.util.Date;

import javax.microedition.rms.RecordStoreException;

final class LicenseStore 
{
	private Date startDate;
	private Date endDate;
	private String serialKey;
	private boolean activated;
	private String licenseType;
	private boolean subscribed;
	private Date lastChecked;
	private String userEmail;
	private boolean verified;
	private int launchCount;
	/**
	 * Set by each setter and markVerified; cleared only by a successful save or by load.
	 */
	private boolean dirty;

	public LicenseStore() 
	{
		dirty = false;
	}

	public final void save() 
	{
		// A clean store opens nothing, so calling save often costs little.
		if (!dirty) return;
		
		KeyValueStore storage = null;
		try 
		{
			AppLog.logInfo("Saving license values");
			storage = new KeyValueStore("0xf91917580ff8f54dL");
			
			ByteKeyedTable values = new ByteKeyedTable();

			if (startDate != null)
			{
				String timestamp = String.valueOf(startDate.getTime());
				values.put((byte) 0, timestamp);
				// The hash at key 1 lets load reject a changed key 0; on a mismatch the start date
				// falls back to Date(0).
				values.put((byte) 1, computeHash(timestamp));
			}
			
			if (serialKey != null)
			{
				values.put((byte) 3, serialKey);
				values.put((byte) 4, computeHash(serialKey));
			}
			
			if (endDate != null)
			{
				// The end date is stored as a Long with no hash, so load accepts it as found.
				values.put((byte) 2, new Long(endDate.getTime()));
			}
			
			values.put((byte) 5, new Boolean(activated));
			
			values.put((byte) 6, licenseType);
			values.put((byte) 7, new Boolean(subscribed));
			
			if (lastChecked != null)
			{
				// Stored as a Date object, not a string like the start date.
				values.put((byte) 8, lastChecked);
			}
			
			if (userEmail != null)
			{
				values.put((byte) 9, userEmail);
			}

			values.put((byte) 16, new Boolean(verified));

			values.put((byte) 17, new Integer(launchCount));

			storage.put("values", values);
			// Reached only when put succeeds; after any caught exception dirty stays true and the
			// next save tries again.
			dirty = false;
		}
		catch (RecordStoreException rsEx)
		{
			// Failures are only logged; save never throws these to the caller.
			AppLog.logWarnWithThrowable("Opening licensing store", rsEx);
		}
		catch (SerializationException serEx) 
		{
			AppLog.logWarnWithThrowable("Updating licensing store", serEx);
		}
		catch (CryptoException cryptoEx) 
		{
			AppLog.logWarnWithThrowable("Encrypting licensing store", cryptoEx);
		}
		finally 
		{
			if (storage != null)
			{
				storage.close();
			}
		}
	}

	/**
	 * A null value hashes like an empty string. The decimal text of a fixed long is appended
	 * before MD5, and the 16 digest bytes are returned as hex.
	 */
	private static String computeHash(String value) 
	{
		if (value == null) 
		{
			value = "";
		}
		
		value += String.valueOf(652628437071396640L);

		MD5Digest fingerprinter = new MD5Digest();
		byte[] bytes = value.getBytes();
		fingerprinter.update(bytes, 0, bytes.length);
		byte[] digest = new byte[16];
		fingerprinter.digest(digest);
		return StringUtil.toHex(digest);
	}

	public final Date getStartDate() 
	{
		return startDate;
	}

	public final Date getEndDate() 
	{
		return endDate;
	}

	public final String getSerialKey() 
	{
		return serialKey;
	}

	public final void setStartDate(Date date) 
	{
		startDate = date;
		dirty = true;
	}

	public final void setEndDate(Date date) 
	{
		endDate = date;
		dirty = true;
	}

	public final void setSerialKey(String serial) 
	{
		serialKey = serial;
		dirty = true;
	}

	public final boolean isActivated() 
	{
		return activated;
	}

	public final void setActivated(boolean status) 
	{
		activated = status;
		dirty = true;
	}

	public final String getLicenseType() 
	{
		return licenseType;
	}

	public final void setLicenseType(String license) 
	{
		licenseType = license;
		dirty = true;
	}

	public final boolean isSubscribed() 
	{
		return subscribed;
	}

	public final void setSubscribed(boolean status) 
	{
		subscribed = status;
		dirty = true;
	}

	public final Date getLastChecked() 
	{
		return lastChecked;
	}

	public final void setLastChecked(Date date) 
	{
		lastChecked = date;
		dirty = true;
	}

	public final String getUserEmail() 
	{
		return userEmail;
	}

	public final void setUserEmail(String email) 
	{
		userEmail = email;
		dirty = true;
	}

	public final String getUserIdentity() 
	{
		// Empty or null email gives an empty identity.
		if (StringUtil.isEmpty(userEmail))
		{
			return "";
		}
		
		int index = userEmail.indexOf('@');
		// The email must contain '@': indexOf returns -1 otherwise and substring(0, -1) throws.
		String username = userEmail.substring(0, index);
		// Replace letters of the user name with digits
		String userIdentity = username
				.replace('v', '0')
				.replace('i', '1')
				.replace('c', '2')
				.replace('k', '3')
				.replace('y', '4')
				.replace('l', '5')
				.replace('b', '6')
				.replace('e', '7')
				.replace('n', '8')
				.replace('j', '9');
		
		// Example: a user part "vick" becomes "0123"; letters outside the ten mapped ones are
		// kept.
		return userIdentity;
	}

	public final boolean isVerified() 
	{
		return verified;
	}

	public final void markVerified() 
	{
		verified = true;
		dirty = true;
	}

	public final int getLaunchCount() 
	{
		return launchCount;
	}

	public final void setLaunchCount(int count) 
	{
		launchCount = count;
		dirty = true;
	}

	public final String toString() 
	{
		String str =  startDate + "|" +
					  endDate + "|" +
					  serialKey + "|" +
					  activated + "|" +
					  licenseType + "|" +
					  subscribed + "|" +
					  lastChecked + "|" +
					  userEmail + "|" +
					  verified + "|" +
					  launchCount;
		return str;
	}

	/**
	 * Opening the store can throw RecordStoreException to the caller, but any failure reading
	 * "values" is logged and treated as an empty table.
	 */
	static void load(LicenseStore params) throws RecordStoreException
	{
		KeyValueStore storage = null;
		
		try 
		{
			storage = new KeyValueStore("0xf91917580ff8f54dL");
			
			ByteKeyedTable values = null;

			try 
			{
				values = (ByteKeyedTable) storage.get("values");
			}
			catch (Exception ex) 
			{
				if (AppLog.isDebugLoggable())
				{
					AppLog.logDebugWithThrowable("Couldn't retrieve stores values", ex);
				}
			}

			if (values == null)
			{
				values = new ByteKeyedTable();
			}

			// Only an empty table leaves the user unverified; every non-empty branch below sets
			// verified from key 16 or to true.
			if (values.size() == 0) 
			{
				params.userEmail = "";
				params.verified = false;
			}
			else 
			{
				params.lastChecked = (Date) values.get((byte) 8);
				String stored = (String) values.get((byte) 9);
				
				// Neither a stored user email nor a last check date: treated as verified
				if ((stored == null) && (params.lastChecked == null))
				{
					// This fixed email is set only when the table has content but neither key 8
					// nor key 9.
					params.userEmail = "vvvvv@zzzzzzz";
					params.verified = true;
				}
				else
				{
					if (stored != null) 
					{
						params.userEmail = stored;
						Boolean verified = (Boolean) values.get((byte) 16);
						
						if (verified != null) 
						{
							params.verified = verified.booleanValue();
						}
						else 
						{
							// User email present without a verified flag => verified
							params.verified = true;
						}
					}
					else 
					{
						params.userEmail = "";
						params.verified = true;
					}
				}
			}

			String stored = (String) values.get((byte) 0);
			String startHash = (String) values.get((byte) 1);
			
			// A value without its hash, or a hash without its value, is treated like a mismatch.
			if (stored != null && startHash != null) 
			{
				if (!computeHash(stored).equals(startHash)) 
				{
					// Hash mismatch, reset to the minimum date
					params.startDate = new Date(0L);
				}
				else 
				{
					params.startDate = new Date(Long.parseLong(stored));
				}
			}
			else 
			{
				params.startDate = new Date(0L);
			}

			stored = (String) values.get((byte) 3);
			String serialKeyHash = (String) values.get((byte) 4);
			
			if (stored != null && serialKeyHash != null) 
			{
				if (!computeHash(stored).equals(serialKeyHash)) 
				{
					// Hash mismatch, reset to empty
					params.serialKey = "";
				}
				else 
				{
					params.serialKey = stored;
				}
			}
			else 
			{
				params.serialKey = "";
			}

			Long endDateMs = (Long) values.get((byte) 2);
			
			// Without key 2 the instance keeps whatever endDate it already had; load does not
			// reset it.
			if (endDateMs != null) 
			{
				params.endDate = new Date(endDateMs.longValue());
			}

			Boolean bool = (Boolean) values.get((byte) 5);
			// Missing boolean and integer keys read as false or 0, and a missing license type
			// reads as "".
			params.activated = (bool == null) ? false : bool.booleanValue();

			stored = (String) values.get((byte) 6);
			params.licenseType = (stored == null) ? "" : stored;

			bool = (Boolean) values.get((byte) 7);
			params.subscribed = (bool == null) ? false : bool.booleanValue();

			Integer i = (Integer) values.get((byte) 17);
			params.launchCount = (i == null) ? 0 : i.intValue();

			params.dirty = false;
		}
		finally 
		{
			if (storage != null)
			{
				storage.close();
			}
		}
	}
}
