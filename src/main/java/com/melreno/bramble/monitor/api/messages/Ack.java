/*
 * A Response that adds no fields, so on the wire it is the handle followed by the status text.
 */
package com.melreno.bramble.monitor.api.messages;

public class Ack extends Response {
}
