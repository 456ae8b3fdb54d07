package com.melreno.bramble.monitor.api.messages;

/**
 * Asks the server to drop the client's channel; no fields beyond the handle.
 */
public class ChannelTerminationRequest extends Request {
}
