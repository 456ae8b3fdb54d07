/*
 * A TitledCommandScreen that passes its constructor arguments straight to the superclass; its
 * focus handler adds no behavior.
 */
package unnamed;

final class RequestCommand extends TitledCommandScreen
{
	RequestCommand(GameCanvasHost canvasHost, AccountSettings accounts, 
	ItemListListener command1, String label) 
		{
		super(canvasHost, accounts, command1, label);
	}

	public final void onItemFocused(Component comp) 
	{
		super.onItemFocused(comp);
	}
}
