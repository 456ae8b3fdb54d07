/*
 * Base for text fields. The static currentMode holds the input mode shared across fields.
 */
package unnamed;

public abstract class TextFieldBase extends Component 
{
    static int currentMode;

    public abstract String getText();
    
    public abstract void setText(final String p0);
    
}
