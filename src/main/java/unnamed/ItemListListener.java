package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Told when its source is shown or hidden, and which command was selected.
 */
public interface ItemListListener
    {
    public void onShow();
    public void onHide();
    
    /**
     * Called when one of the associated commands is selected
     * @param source the object the command was issued on
     * @param cmd the selected command
     */
    public void onCommand(Object source, Command cmd);
    }
