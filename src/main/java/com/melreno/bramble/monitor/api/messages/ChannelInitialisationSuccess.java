package com.melreno.bramble.monitor.api.messages;

/**
 * The server's answer to ChannelInitialisationRequest, on the event channel. An empty status text
 * means the channel was accepted; otherwise it says why not.
 */
public class ChannelInitialisationSuccess extends Response {
    public final String mV() {
        return getStatusText();
    }
}
