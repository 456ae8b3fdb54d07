package com.melreno.bramble.monitor.api.storage;

/**
 * Thrown when an object cannot be written to or read back from its byte form.
 */
public class SerializationException extends Exception
{
    public SerializationException()
    {
        super();
    }

    public SerializationException(String message)
    {
        super(message);
    }
}
