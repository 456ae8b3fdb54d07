/*
 * Shows log lines as a list panel, registered with the host as panel 37. Each showMessages call
 * rebuilds the list from the given strings, focuses the first item, sets colours and refreshes the
 * layout.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class LogListScreen extends BaseScreen {
    public LogListScreen(AccountSettings accountSettings) {
        super(accountSettings);
        
        // add to panel controller
        ((GameCanvasHost)AppController.getHost()).addPanel(this, 37);
    }
    
    protected final String getTitle() {
        return "Log Messages";
    }
    
    /**
     * Earlier items are removed first, so each call replaces the whole list; an empty vector
     * leaves the panel empty.
     */
    public final void showMessages(Vector linesVec) {
        // remove existing items
        this.layoutRoot.removeAll();
    
        // add the items
        Enumeration enu = linesVec.elements();
        while (enu.hasMoreElements()) {
            String curLine = (String)enu.nextElement();
        
            TextItem lineItem = new TextItem(curLine);
            lineItem.requestPreferredSize();
            this.layoutRoot.insert2(lineItem, 0, 0);
        }   
        this.layoutRoot.focusFirst();
        
        this.listView.scrollTo(0, 16);
        this.setColorRecursive(2, 0xFFFFFF);

        // repaint the screen
        this.refreshLayout();
    }

    /**
     * The screen reports no warnings and has no settings to load or save, so these three methods
     * do nothing.
     */
    public final String[] getWarnings() {
        return null;
    }

    public final void populate(AccountSettings account) {
    }

    public final void save(AccountSettings account) {
    }
}
