/*
 * Layout element that can be disabled, checked and selected.
 */
package unnamed;

public interface Selectable extends LayoutElement
{
    boolean isDisabled();
    
    boolean isChecked();
    
    void select();
}
