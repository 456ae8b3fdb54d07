package unnamed;

/**
 * A highlight button is an input item that displays the label text and changes colour
 * to signal that the button has been clicked or not.
 */
public class HighlightButton extends LabelItem implements ItemActionListener {
	private int idleColor;
	
	private int pressedColor;

	protected int highlightColor;

	int borderWidth = 20;
    private ActionListener listener;
	/**
	 * Constructs an instance of HighlightButton
	 * @param name String
	 */
	public HighlightButton(String name, ActionListener listener) {
		this (name);
		if (listener == null) {
			throw new IllegalArgumentException ("Listener may not be null.");
		}
		this.listener = listener;
	}

	public HighlightButton(final String name) {
		super (name);
        System.currentTimeMillis(); // result unused

        this.idleColor = 0x00333333;
		this.pressedColor = 0x00316bc6;
        this.highlightColor = 0x00ffffff;
        this.listener = null;

		// colors[0] switches between the two fields: idleColor while pressed, pressedColor after
		// release or select.
		this.colors[2] = this.idleColor;
		this.colors[3] = 0x00c1c4c9;

		this.colors[0] = this.pressedColor;
		this.colors[1] = 0x00ffffff;

		this.colors[4] = this.idleColor;
		this.colors[5] = 0x00c1c4c9;

		InputStateMachine machine = new InputStateMachine();
		this.setOwner(machine);
		this.getOwner().addListener(this);

		Renderer background = new RoundedBoxRenderer(this);
		this.setBackground(background);
	}

	/**
	 * Ignores both arguments, so colours change only through the colors array.
	 */
	public final void setColor(int index, int color) {
	}

	/**
	 * Changes the text colour when the select key or a touch is pressed.
	 * @param event InputEvent
	 * @return boolean
	 */
	protected final boolean handlePointerPressed(InputEvent event) {
		boolean isConsumed = false;

		// Only codes 2 and 10 are consumed; other events pass through.
		switch (KeyCodeMapper.mapKeyToCode(event)) {
		case 2:			
		case 10:
			isConsumed = true;
			this.colors[0] = this.idleColor;
			this.repaint();
			break;
		}

		return isConsumed;
	}

	/**
	 * Restores the text colour and fires the action when the select key or a touch is released.
	 * @param event InputEvent
	 * @return boolean
	 */
	protected final boolean handlePointerReleased(InputEvent event) {
		boolean isConsumed = false;

		// The colour is restored and a repaint requested before fireAction runs. The action runs
		// synchronously inside the event handler.
		switch (KeyCodeMapper.mapKeyToCode(event)) {
		case 2:			
		case 10:
			isConsumed = true;
			this.colors[0] = this.pressedColor;
			this.repaint();
			break;
		}

		switch (KeyCodeMapper.mapKeyToCode(event)) {
		case 2:
		case 10:
			isConsumed = true;
			this.fireAction();
			break;
		}

		return isConsumed;
	}

    /**
     * Sets the position
     * @param y int
     */
    public final void setPosition(final int y) {
        getOwner().setWindow(y);
    }


	/**
	 * Throws NullPointerException when no listener was given and this is not overridden.
	 */
	protected void fireAction() {
		this.listener.actionPerformed(this);
		return;
	}

	/**
	 * Changes the text colour and runs the action later on the display thread.
	 * @param owner Component
	 * @return boolean Always true.
	 */
	public final boolean handleButtonPress(Component owner) {
		this.colors[0] = this.pressedColor;
		this.repaint();

		// The action is queued with callSerially, so it runs after this handler returns and after
		// the colour change.
		AppController.getDisplay().callSerially(new ActionRunner(this));

		return true;
	}

	/**
	 * Changes the text colour and repaints.
	 * @return boolean Always true.
	 */
	public final boolean canRefresh() {
		this.colors[0] = this.pressedColor;
		this.repaint();
		return true;
	}

	/**
	 * Changes the text colour and repaints.
	 * @return boolean Always true.
	 */
	public final boolean canShowMenu() {
		this.colors[0] = this.idleColor;
		this.repaint();
		return true;
	}

	/**
	 * Calls repaint.
	 * @return boolean Always true.
	 */
	public final boolean canOpenMessage() {
		this.repaint();
		return true;
	}

	/**
	 * @param listener
	 */
	public final void setListener(final ActionListener listener) {
		this.listener = listener;
	}
	
	public final int getPreferredWidth() {
		// Never narrower than 50.
		return Math.max(50,super.getPreferredWidth());
	}
}
