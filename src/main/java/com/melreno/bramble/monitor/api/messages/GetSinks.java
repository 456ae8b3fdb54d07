package com.melreno.bramble.monitor.api.messages;

/**
 * Asks for the ids of the sinks registered at the server; the answer is VectorOfObserverIds.
 */
public class GetSinks extends Request {
}
