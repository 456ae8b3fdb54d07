package unnamed;

/**
 * A layout element that shows a text given through setText.
 */
public abstract class TextBase extends AbstractElement
{
    public abstract void setText(String text);
}
