/*
 * Button that, when fired, passes its controller and stored MultiCodeException to
 * AppController.handlePolicyResult, as the Yes command does in CommandRouter.
 */
package unnamed;

final class ControllerCommand extends HighlightButton
{
	private final MultiCodeException target;

	private final AppController controller;

	ControllerCommand(final AppController controller, final String s, final MultiCodeException target)
	{
		super(s);
		this.controller = controller;
		this.target = target;
	}

	protected final void fireAction()
	{
		AppController.handlePolicyResult(this.controller, this.target);
	}
}
