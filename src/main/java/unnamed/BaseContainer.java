package unnamed;

/**
 * Base for elements that hold a list of child elements.
 */
public abstract class BaseContainer extends AbstractElement
    implements ElementContainer {

  /** List of child elements */
  protected ComponentList children = new ComponentList();

  /**
   * Returns the list of children.
   */
  public final ComponentList getChildren() {

    return children;
  }

  /**
   * Adds a non-null child and attaches it to this container.
   */
  public void addChild(LayoutElement kid) {

    // A null child is skipped without error.
    if (kid != null) {

      children.addElement(kid);
      // apply runs only after the child is already in the list.
      kid.apply(this);
    }
  }

  /**
   * Removes all children.
   */
  public void endContainer() {

    children.removeAllElements();
  }

}
