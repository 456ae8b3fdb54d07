package unnamed;

/**
 * Thrown by DeviceInfo.throttle when a background job gives way to a device in use.
 */
public final class DeviceBusyException extends RuntimeException
{
    public DeviceBusyException()
    {
        super();
    }
}
