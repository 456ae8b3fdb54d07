package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Information about the current device's software and hardware configuration.
 */

public final class DeviceInfo
{
	// Fields ----------------------------------------------------------------

	private static String userAgent = "unknown"; // complete version

	private static byte deviceType = 0;

	private static String deviceModel = "unknown";

	private static int majorVersion = -1;

	private static int minorVersion = -1;

	private static int patchVersion = -1;

	private static int buildVersion = -1;

	private static String osVersion = "unknown";

	private static boolean isOldModel = false;

	private static IdleListener idleListener;

	private static boolean foreground = true;

	private static boolean active = true;

	// Is the device idle now
	private static boolean idle = false;

	private static Vector listeners = new Vector( );

	/**
	 * Static initialisers run in textual order, so this constructor runs before the static block
	 * and before the fields below get their values.
	 */
	private final static DeviceInfo instance = new DeviceInfo( );

	/**
	 * The last time to register activity of any sort
	 */
	private static long lastActivityTime = 0;

	/**
	 * The number of milliseconds of inactivity the device needs to be
	 * considered idle. We're currently using 120 seconds.
	 */
	private static long idleThreshold = 120000;

	/**
	 * Ignore the device active state if set
	 */
	private static boolean ignoreDeviceActive = false;

	// Constructors ----------------------------------------------------------

	/**
	 * Extract any relevant information about the device information before the
	 * application is permitted to initialize.
	 */
	static
	{
		// The property may be null; then the model stays "unknown" and no version is parsed.
		userAgent = System.getProperty( "browser.useragent" );

		char[] data = null;

		if ( ( userAgent != null ) && userAgent.startsWith( "BlackBerry" ) )
		{
			int index = userAgent.indexOf( '/' );
			if ( index >= 0 )
			{
				// "BlackBerry" is 10 characters, so the model is the text between it and '/'.
				// Example: "BlackBerry8800/4.2.1" gives model 8800 and data "4.2.1".
				DeviceInfo.deviceModel = userAgent.substring( 10, index );
				data = userAgent.substring( index + 1 ).toCharArray( );
			}
		}
		else if ( ( userAgent != null ) && userAgent.startsWith( "Mozilla" ) )
		{
			int index = userAgent.indexOf( "BlackBerry " );
			if ( index >= 0 )
			{
				// "BlackBerry " is 11 characters, and exactly four characters are taken as the
				// model.
				DeviceInfo.deviceModel = userAgent.substring( index + 11,
						index + 15 );

				int verIndex = userAgent.indexOf( "Version/" );
				if ( verIndex != -1 )
				{
					// "Version/" is 8 characters, so the version text starts right after it.
					data = userAgent.substring( verIndex + 8 ).toCharArray( );
				}
			}
		}

		// Device type from the model number.
		if ( DeviceInfo.deviceModel.startsWith( "81" )
				|| DeviceInfo.deviceModel.startsWith( "9100" ) )
		{
			// Prefixes are tested in order and the first match wins. A model that matches none
			// keeps type 0 and isOldModel false.
			DeviceInfo.deviceType = 5;
		}
		else if ( DeviceInfo.deviceModel.startsWith( "82" ) )
		{
			DeviceInfo.deviceType = 6;
		}
		else if ( DeviceInfo.deviceModel.startsWith( "88" ) )
		{
			DeviceInfo.deviceType = 8;
		}
		else if ( DeviceInfo.deviceModel.startsWith( "83" )
				|| DeviceInfo.deviceModel.startsWith( "85" )
				|| DeviceInfo.deviceModel.startsWith( "89" ) )
		{
			DeviceInfo.deviceType = 1;
		}
		else if ( DeviceInfo.deviceModel.startsWith( "90" ) )
		{
			DeviceInfo.deviceType = 2;
		}
		else if ( DeviceInfo.deviceModel.startsWith( "97" ) )
		{
			DeviceInfo.deviceType = 9;
		}
		else if ( DeviceInfo.deviceModel.startsWith( "950" ) )
		{
			DeviceInfo.deviceType = 3;
			DeviceInfo.isOldModel = true;
		}
		else if ( DeviceInfo.deviceModel.startsWith( "952" )
				|| DeviceInfo.deviceModel.startsWith( "953" )
				|| DeviceInfo.deviceModel.startsWith( "955" ) )
		{
			DeviceInfo.deviceType = 4;
			DeviceInfo.isOldModel = true;
		}
		else if ( DeviceInfo.deviceModel.startsWith( "96" ) )
		{
			DeviceInfo.deviceType = 7;
		}
		else if ( DeviceInfo.deviceModel.startsWith( "9105" ) )
		{
			DeviceInfo.deviceType = 10;
		}
		else if ( DeviceInfo.deviceModel.startsWith( "980" )
				|| DeviceInfo.deviceModel.startsWith( "981" ) )
		{
			DeviceInfo.deviceType = 11;
			DeviceInfo.isOldModel = true;
		}
		else if ( DeviceInfo.deviceModel.startsWith( "985" )
				|| DeviceInfo.deviceModel.startsWith( "986" ) )
		{
			DeviceInfo.deviceType = 12;
			DeviceInfo.isOldModel = true;
		}
		else if ( DeviceInfo.deviceModel.startsWith( "993" )
				|| DeviceInfo.deviceModel.startsWith( "990" ) )
		{
			DeviceInfo.deviceType = 13;
			DeviceInfo.isOldModel = true;
		}

		// OS version.
		if ( data != null )
		{
			StringBuffer version = new StringBuffer( );
			int triplet = 1;

			for ( int i = 0; i < data.length; i++ )
			{
				if ( Character.isDigit( data[ i ] ) )
				{
					version.append( data[ i ] );
				}
				else if ( ( data[ i ] == '.' || data[ i ] == ' ' )
						&& version.length( ) != 0 )
				{
					int value2;
					try
					{
						value2 = Integer.parseInt( version.toString( ) );
					}
					catch ( Exception e )
					{
						// A digit run that int cannot hold is stored as 0.
						value2 = 0;
					}
					version.setLength( 0 );

					switch ( triplet )
					{
					case 1:
						DeviceInfo.majorVersion = value2;
						break;

					case 2:
						DeviceInfo.minorVersion = value2;
						break;

					case 3:
						DeviceInfo.patchVersion = value2;
						break;

					case 4:
						DeviceInfo.buildVersion = value2;
						break;

					default:
					}

					triplet++;

					if ( triplet > 4 )
					{
						// osVersion is set only after all four numbers have been closed.
						version.setLength( 0 );
						version.append( DeviceInfo.majorVersion ).append( "." );
						version.append( DeviceInfo.minorVersion ).append( "." );
						version.append( DeviceInfo.patchVersion ).append( "." );
						version.append( DeviceInfo.buildVersion );

						DeviceInfo.osVersion = version.toString( );
						break;
					}
				}
				else
				{
					break;
				}
			}
		}
	}

	/**
	 * Singleton.
	 */
	private DeviceInfo(
	)
	{
		SettingsStore queueParameters = new SettingsStore( );

		// Schedule the idle tracking task.
		TaskQueue.getInstance( ).enqueue(
				"DeviceInfo.startLocalDeviceIdle",
				new DeviceIdleAction( this ),
				queueParameters,
				-1000L,
				50 );
	}

	// Accessors -------------------------------------------------------------

	public final static DeviceInfo getInstance(
	)
	{
		return instance;
	}

	public final static byte getDeviceType(
	)
	{
		return deviceType;
	}

	/**
	 * Set a new device type from configuration.
	 */
	public final static void setDeviceType(
		byte _deviceType
	)
	{
		// Overrides the type detected from the model number.
		deviceType = _deviceType;
	}

	public final static String getDeviceModel(
	)
	{
		return deviceModel;
	}

	public final static String getOsVersion(
	)
	{
		return osVersion;
	}

	public final static boolean isOldModel(
	)
	{
		return isOldModel;
	}
	
	public static void setOldModel(boolean isOldModel)
	{
		DeviceInfo.isOldModel = isOldModel;
	}

	/**
	 * Is the application in the foreground?
	 */
	public final static boolean isForeground(
	)
	{
		return foreground;
	}

	/**
	 * Is the device active?
	 */
	public final static boolean isActive(
	)
	{
		return active;
	}

	/**
	 * Sets the amount of time (in milliseconds) of inactivity after which
	 * the device is considered idle
	 *
	 * @param time
	 */
	public static void setIdleThreshold(
		long time 
	)
	{
		idleThreshold = time;
	}

	/**
	 * Sets a platform Idle Handler
	 *
	 * @param listener
	 */
	public static void setIdleListener(
		IdleListener listener
	)
	{
		DeviceInfo.idleListener = listener;
	}

	public static IdleListener getIdleListener(
	)
	{
		return DeviceInfo.idleListener;
	}

	/**
	 * Sets the current idle state of the system
	 *
	 * @param idle
	 */
	public final void setIdle(
		boolean idle
	)
	{
		// Listeners are called only on a change, and receive the new idle value through
		// setEnabled.
		if ( DeviceInfo.idle != idle )
		{
			DeviceInfo.idle = idle;
			Enumeration listener = DeviceInfo.listeners.elements( );
			while ( listener.hasMoreElements( ) )
			{
				Refreshable refreshable = (Refreshable) listener.nextElement( );
				refreshable.setEnabled( DeviceInfo.idle );
			}
		}
	}

	/**
	 * Updates the foreground and active state and notifies the listeners.
	 */
	public synchronized final void setScreenState(
		boolean screenForeground,
		boolean screenActive
	)
	{
		// Listeners are refreshed only when the foreground or active state actually changes.
		if ( ( foreground != screenForeground ) || ( active != screenActive ) )
		{
			foreground = screenForeground;
			active = screenActive;

			Enumeration listener = DeviceInfo.listeners.elements( );
			while ( listener.hasMoreElements( ) )
			{
				Refreshable refreshable = (Refreshable) listener.nextElement( );
				refreshable.onRefresh( );
			}
		}
	}

	public final static void addListener(
		Refreshable listener
	)
	{
		// There is no duplicate check; a listener added twice is notified twice.
		DeviceInfo.listeners.addElement( listener );
	}

	public synchronized final boolean isBusy(
	)
	{
		// While the idle listener reports idle, the stored idle flag decides. Otherwise the device
		// is busy if, for example, the last activity was 30 s ago under the 120000 ms threshold.
		if ( ( idleListener != null ) && idleListener.isIdle( ) )
		{
			return idle;
		}

		if ( getIdleTime( ) < idleThreshold )
		{
			return true;
		}

		return false;
	}

	/**
	 * Get the time in millisecond since the last interaction with the device
	 *
	 * @return
	 */
	public static synchronized long getIdleTime(
	)
	{
		// Until markActivity is first called, lastActivityTime is 0, so the idle time equals the
		// clock value and the device does not count as busy.
		return ( System.currentTimeMillis( ) - lastActivityTime );
	}

	/**
	 * Register activity
	 */
	public static synchronized void markActivity(
	)
	{
		lastActivityTime = System.currentTimeMillis( );
	}

	/**
	 * Slows a background thread down while the device is busy.
	 *
	 * @param skip Skip throttling.
	 * @return True if slowed down.
	 */
	public static boolean throttle(
		int count, 
		int throttle, 
		int wait, 
		boolean isPushCommand,
		Object waitMonitor,
		boolean skip 
	)
	{
		// Returns false without waiting when skip is set, throttle is 0 or less, or the device
		// active state is ignored.
		boolean result = false;
		
		if ( !( skip ) )
		{
			// Does it make sense to throttle?
			if ( throttle > 0 )
			{
				// Only throttle if the device active state is not ignored
				if ( !ignoreDeviceActive )
				{
					// Is this a regular sync and not idle?
					if ( ( !( isPushCommand ) )&&
							( instance.isBusy( ) )&&
							( wait <= 0 ) )
					{
						AppLog.logDebug( 
							"Background thread has no priority. Cancelling." );
						
						// A non-push call with no wait allowed is cancelled while the device is
						// busy.
						throw new DeviceBusyException( );
					}
					
					// Sleep if we need to give the UI a chance.
					if ( ( count >= throttle ) && ( count % throttle == 0 ) )
					{
						// The caller supplies the monitor, and a notify on it ends the wait early.
						// Busy is checked again under the lock.
						synchronized( waitMonitor )
						{
							// Wait only if this is a regular sync and not idle
							if ( ( !( isPushCommand ) )&&
									( instance.isBusy( ) ) )
							{
								try
								{
									AppLog.logDebug( 
										"Background thread waiting..." );
									waitMonitor.wait( wait );
								}
								catch ( InterruptedException exception )
								{
									// An interrupt only ends the wait early; the result is still
									// true.
									if ( AppLog.isRemoteLogging( ) )
									{
										AppLog.sendRemoteSystemMessage( 
											"Slow down if active: wait was " +
											"interrupted" );
									}
								}
								AppLog.logDebug( 
									"Background thread finished wait." );

								result = true;
							}
						}
					}
				}
			}
		}
		
		return result;
	}

	public static void setIgnoreDeviceActive(
		boolean ignoreDeviceActive2 
	)
	{
		AppLog.logDebug( 
			"Ignore device active: " + ignoreDeviceActive2 );
		// Once set, throttle never waits or throws until the flag is cleared.
		ignoreDeviceActive = ignoreDeviceActive2;
	}

}
