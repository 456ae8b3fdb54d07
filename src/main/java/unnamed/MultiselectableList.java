package unnamed;

import java.util.Vector;

/**
 * A list component onto which one can attach children - and the list maintains the
 * current selection amongst them.
 */
public class MultiselectableList extends Component implements ItemActionListener {
    
    public MultiselectableList() {
        System.currentTimeMillis();
    }
    
    /**
     * Gets the current selection mode of this list.
     * 
     * @return The current selection mode of this list. May be one of:
     *         <ul>
     *           <li>0 - the default, no multiselection</li>
     *           <li>1 - range select</li>
     *           <li>2 - toggle select</li>
     *           <li>3 - select up to</li>
     *           <li>4 - mark the focused item</li></ul> 
     */
    public final int getMode() {
        return mode;
    };

    /**
     * Sets the current selection mode of this list.
     * 
     * @param mode The new mode for this list. Must be one of:
     *         <ul>
     *           <li>0 - the default, no multiselection</li>
     *           <li>1 - range select</li>
     *           <li>2 - toggle select</li>
     *           <li>3 - select up to</li>
     *           <li>4 - mark the focused item</li></ul> 
     */
    public final void setSelectionMode(int mode) {
        setMode(mode);
    }

    public final void setMode(int mode) {
        this.mode = mode;
        lastSelected = null;
        
        // in mode 4 the focused item is flagged.
        if ((this.mode == 4) && (this.focusedChild != null)) {
            markItem((FlaggedComponent)this.focusedChild, true);
        }
    }

    public final boolean canOpenMessage() {
        return false;
    }

    public final boolean canShowMenu() {
        return false;
    }

    public final boolean canRefresh() {
        return false;
    }

    
    
    /**
     * Attempt to select an item in the list.
     * <p>
     * 
     * @param item The component to select.
     * 
     * @return True if we were able to select the item, false otherwise.
     */  
    public final boolean handleButtonPress(Component item) {
        FlaggedComponent jmci = null;
        if (((jmci = (FlaggedComponent)this.getFocusedChild()) != null)) {
               if (this.mode == 1) {
                   selectRange(jmci);
                   lastSelected = jmci;
                   return true;
               }
               else if (this.mode == 2) {
                   toggleItem(jmci);
                   lastSelected = jmci;
                   return true;
               }
               else if (this.mode == 3) {
                   selectUpTo(jmci);
                   lastSelected = jmci;
                   return true;
               }
        }
        
        return false;
    }
    
    
    /**
     * Handles pointer pressed events. Only events with data2 of 8 and a data1
     * other than 32 change the selection here.
     * 
     * @param event The event to handle.
     * 
     * @return True if the event was handled, false otherwise.
     */
    protected final boolean handlePointerPressed(InputEvent event) {
        boolean ret = false;
        
        if ((event.data2 == 8) && event.data1 != 32) {
            FlaggedComponent jmci = null;
            if ((jmci = (FlaggedComponent) getFocusedChild()) != null) {
                // range select mode
                if (mode == 1) {
                    selectRange(jmci);
                    lastSelected = jmci;
                    ret = true;
                }
                // toggle select mode
                else if (mode == 2) {
                    toggleItem(jmci);
                    lastSelected = jmci;
                    ret = true;
                }
                // select up to mode
                else if (mode == 3) {
                    selectUpTo(jmci);
                    lastSelected = jmci;
                    ret = true;
                }
            }
        }
        
        return ret;
    }
    
    
    public final void setItemSelection(Component item, boolean ignoreLayout) {
        super.setFocus(item);
        
        // in mode 4 the focused item is flagged.
        if (ignoreLayout &&  (this.mode == 4)) {
            markItem((FlaggedComponent)this.focusedChild, true);
        }
    }
    

    public final void setFocus(Component item) {
        setItemSelection(item, true);
    }
    
    
    /**
     * Deselects every selected item, then toggles the given item.
     * 
     * @param jmci The item that focus is on.
     */
    private void selectRange(FlaggedComponent jmci) {
        int size = this.selected.size();
        FlaggedComponent tmc = null;
        
        for (int i = size - 1; i >= 0; i--) {
            tmc = (FlaggedComponent)this.selected.elementAt(i);
            markItem(tmc, false);
        }
        
        markItem(jmci, !jmci.isFlagged());
    }
    
    
    /**
     * Gets a list of all the items that are currently selected.
     * 
     * @return The currently selected items. Modifications to this array will not
     *         alter the selection.
     */
    public final FlaggedComponent[] getSelectedItems() {
        FlaggedComponent[] ret = new FlaggedComponent[selected.size()];
        FlaggedComponent jmci = null;
        int pos = 0;
        
        for (int i = 0; i < this.childCount; i++) {
            if ((jmci = (FlaggedComponent)children[i]).isFlagged()) {
                ret[pos++] = jmci;
            }
        }
        
        return ret;
    }

    
    /**
     * Clears the selection list.
     */
    public final void clearSelection() {
        int size = this.selected.size();
        FlaggedComponent tmc = null;
        
        for (int i = size - 1; i >= 0; i--) {
            tmc = (FlaggedComponent)this.selected.elementAt(i);
            markItem(tmc, false);
        }
        
        // ensure the screen is updated
        this.repaint();
    }

    
    /**
     * Toggles the selection status of an item.
     * 
     * @param jmci The item to work with.
     */
    private void toggleItem(FlaggedComponent jmci) {
        markItem(jmci, !jmci.isFlagged());
    }

    
    /**
     * Marks an item as selected or not.
     * 
     * @param jmci The item to set.
     * @param val True to flag the item, false to clear its flag.
     */
    private void markItem(FlaggedComponent jmci, boolean val) {
        jmci.setFlagged(val);
        
        if (jmci.isFlagged()) {
            if (!this.selected.contains(jmci)) {
                this.selected.addElement(jmci);
            }
        }
        else {
            this.selected.removeElement(jmci);   
        }
    }

    
    /**
     * Selects every item between the last selected item and the given one,
     * and deselects all others.
     * 
     * @param jmci
     */
    private void selectUpTo(FlaggedComponent jmci) {
        // without a last selected item there is no range to select
        if (lastSelected == null) {
            selectRange(jmci);
            return;
        }
        
        Component[] items = getChildren();
        FlaggedComponent jmc = null;
        FlaggedComponent start = null;
        FlaggedComponent end = null;
        
        for (int i = 0; i < items.length; i++) {
            jmc = (FlaggedComponent)items[i];
            
            if ((start == null) && (jmc == lastSelected)) {
                start = lastSelected;
                end = jmci;
            }
            else if ((start == null) && (jmc == jmci)) {
                start = jmci;
                end = lastSelected;
            }
            
            markItem(jmc, start != null);
            
            if (jmc == end) {
                start = null;
            }
        }
    }
    
    
    /**
     * Overriding to ensure all components added to this are
     * FlaggedComponent instances.
     * 
     * @param child The item to add.
     * @param position The position to put it.
     * @param constraints The layout constraints.
     */
    public final void insert2(Component child, int position, int constraints) {
        if (!(child instanceof FlaggedComponent)) {
            throw new IllegalArgumentException("Can only add instances of MultiselectableListItem");
        }
        
        super.insert2(child, position, constraints);
    }
    
    
    /**
     * The currently selected items.
     */
    private Vector selected = new Vector();
    
    /**
     * The last item selected.
     */
    private FlaggedComponent lastSelected;
    
    /**
     * The current selection mode of this list.
     */
    private int mode = 0;
}
