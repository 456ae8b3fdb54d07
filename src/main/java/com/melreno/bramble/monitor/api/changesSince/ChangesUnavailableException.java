package com.melreno.bramble.monitor.api.changesSince;

/**
 * The server cannot tell which items changed since the date asked for.
 */
public class ChangesUnavailableException extends Exception {
    public ChangesUnavailableException() {
    }

    public ChangesUnavailableException(String message) {
        super(message);
    }
}
