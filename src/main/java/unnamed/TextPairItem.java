package unnamed;

/**
 * Represents a simple pair of text.
 * 
 */
public class TextPairItem extends FlowContainer {

	/**
	 * Creates a new item for the given description and content.
	 */
	public TextPairItem(final String description, final String content) {
		super();
		WrappingText text;

		// add description
		text = new WrappingText();
		text.setText(description);
		this.children.addElement(text);

		// add content
		text = new WrappingText();
		text.setText(content);
		this.children.addElement(text);
	}

	/**
	 * Adds the specified element as a child right after the description.
	 * 
	 * @param element the element which should be added as a child.
	 */
	public final void addChild(final LayoutElement element) {
		if (element != null) {
			try {
				// Index 1 puts the element right after the description, ahead of the content and
				// of any child inserted earlier.
				this.children.insertElementAt(element, 1);
				element.apply(this);
			} catch (final ArrayIndexOutOfBoundsException e) {
				// ignore
			}
		}
	}

	/**
	 * Keeps the first and the last child and appends them again after the base handling.
	 */
	public final void endContainer() {
		// Needs at least one child, or elementAt throws. The first and last children are taken
		// before the base call and appended again afterwards.
		final Object head = this.children.elementAt(0);
		final Object tail = this.children.elementAt(this.children.size() - 1);
		super.endContainer();
		this.children.addElement(head);
		this.children.addElement(tail);
	}

}
