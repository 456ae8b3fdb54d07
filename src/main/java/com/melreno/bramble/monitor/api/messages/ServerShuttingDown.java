package com.melreno.bramble.monitor.api.messages;

/**
 * The server is going away; the client also makes one itself when the server does not answer.
 */
public class ServerShuttingDown extends OneWay {
}
