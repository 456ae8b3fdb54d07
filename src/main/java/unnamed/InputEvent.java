/*
 * Mutable holder for an input event's target, type, two data values and command.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class InputEvent {
	public Component target;
	public int type, data1, data2;
	public Command command;
}
