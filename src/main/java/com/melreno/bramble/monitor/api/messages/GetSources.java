package com.melreno.bramble.monitor.api.messages;

/**
 * Asks for the ids of the sources registered at the server; the answer is VectorOfObservableIds.
 */
public class GetSources extends Request {
}
