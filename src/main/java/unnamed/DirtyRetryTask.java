/*
 * Validated text field, built with a fixed final argument of 2, that marks its screen dirty each
 * time its text changes.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public final class DirtyRetryTask extends ValidatedTextField
{
	private final BaseScreen model;

	public DirtyRetryTask(final BaseScreen model, final MIDlet midLet, final String s, final int n, final boolean b)
	{
		super(midLet, s, n, b, 2);
		this.model = model;
	}

	protected final void onTextChanged()
	{
		this.model.setDirty(true);
	}
}
