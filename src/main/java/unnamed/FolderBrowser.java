/*
 * Presents a tree browser over the device file system that starts from two root folder nodes,
 * "store/" and "SDCard/". Expanding a folder node lists that directory through a file connection
 * and fills the node with child folders first, then files. The directory path of any node is
 * rebuilt by walking from it up to the root layer and joining folder labels. Soft-key commands
 * expand, collapse, pick or close. In mode 1 Select reports the focused folder, and in other modes
 * the focused file, each through a task queued with callSerially that carries the browser and the
 * focused node.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class FolderBrowser extends LayerPanel implements CommandListener, Callback, ExpandListener {
    /**
     * Pairs each root name with an alternate name in both directions, so looking up either name
     * gives the other.
     */
    private static Hashtable pathAliases;
    /**
     * Select mode: 1 picks folders and keeps a collapse from doing anything, while any other value
     * picks files and makes a collapse act as Select.
     */
    private int mode = 0;
    private Command expandCommand = null;
    private Command selectCommand = null;
    private Command backCommand = null;
    private Command collapseCommand = null;
    private Command closeCommand = null;
    private Component itemList = null;
    private KeyScrollPane listView = null;
    private TextItem titleItem = null;
    private PathPickListener pickListener = null;

    static {
        pathAliases = new Hashtable();
        pathAliases.put("store/", "Device Memory/");
        pathAliases.put("Device Memory/", "store/");
        pathAliases.put("SDCard/", "Media Card/");
        pathAliases.put("Media Card/", "SDCard/");
    }

    /**
     * Exposes the private buildPath through a static call that takes the browser explicitly.
     */
    static String buildPathFor(FolderBrowser browser, Component component) {
        return browser.buildPath(component);
    }

    static PathPickListener getPickListener(FolderBrowser browser) {
        return browser.pickListener;
    }

    /**
     * Always starts in mode 1, so Select picks folders until setMode changes it.
     */
    public FolderBrowser(int flags) {
        this.mode = 1;
        FolderBrowser browser = this;
        // Command types 8, 2 and 7 are the MIDP ITEM, BACK and EXIT kinds. The priorities 10 to 50
        // order the entries in the menu.
        browser.expandCommand = new Command("Expand", 8, 10);
        browser.collapseCommand = new Command("Collapse", 8, 20);
        browser.selectCommand = new Command("Select", 8, 30);
        browser.backCommand = new Command("Back", 2, 40);
        browser.closeCommand = new Command("Close", 7, 50);
        ((GameCanvasHost) AppController.getCanvas()).addCommand2(browser, browser.expandCommand);
        ((GameCanvasHost) AppController.getCanvas()).addCommand2(browser, browser.selectCommand);
        ((GameCanvasHost) AppController.getCanvas()).addCommand2(browser, browser.backCommand);
        ((GameCanvasHost) AppController.getCanvas()).addCommand2(browser, browser.collapseCommand);
        ((GameCanvasHost) AppController.getCanvas()).addCommand2(browser, browser.closeCommand);
        // The browser takes over the canvas command listener, so every canvas command arrives in
        // commandAction.
        AppController.getCanvas().setCommandListener(browser);
        browser.titleItem = new TextItem("File Browser");
        browser.titleItem.setFocusable(false);
        ((LayerPanel) browser).getRootLayer().add(browser.titleItem);
        browser.itemList = new Component();
        browser.listView = new KeyScrollPane(browser.itemList, (byte) 0);
        ((LayerPanel) browser).getRootLayer().addAt(browser.listView, 100);
        ((LayerPanel) browser).getRootLayer().requestPreferredSize();
        // Each root's label and path are the same string, because buildPath joins labels. A root
        // label is therefore the first path segment, as in "store/docs/".
        String label = "SDCard/";
        String path = "store/";
        ExpandableContainer expandableContainer = new ExpandableContainer(path, path, new Component());
        expandableContainer.addListener((ExpandListener) browser);
        browser.itemList.add(expandableContainer);
        expandableContainer = new ExpandableContainer(label, label, new Component());
        expandableContainer.addListener((ExpandListener) browser);
        browser.itemList.add(expandableContainer);
        // Sizes are requested from the list outward to the browser, child before parent.
        browser.itemList.requestPreferredSize();
        browser.listView.requestPreferredSize();
        ((LayerPanel) browser).getRootLayer().requestPreferredSize();
        ((Component) browser).requestPreferredSize();
        ((LayerPanel) browser).setColorRecursive(2, 16777215);
        browser.titleItem.setColor(2, 3238854);
        browser.titleItem.setColor(3, 16777215);
    }

    /**
     * Turns directory entry names into child rows. Names ending in "/" become folder nodes that
     * report expansion back to this browser, and the rest become text items. Folders are added
     * before files, and each group keeps the listed order, so entries a.txt, docs/, b.txt give
     * docs/, a.txt, b.txt. An empty enumeration gives an empty component.
     */
    private Component buildItems(Enumeration entries) {
        Component component = new Component();
        Vector fileItems = new Vector();
        Vector folderItems = new Vector();
        while (entries.hasMoreElements()) {
            String entry = (String) entries.nextElement();
            Object item = null;
            if (entry.endsWith("/")) {
                item = new ExpandableContainer(entry, entry, new Component());
                ((ExpandableContainer) item).addListener((ExpandListener) this);
                folderItems.addElement(item);
            } else {
                item = new TextItem(entry, 4);
                fileItems.addElement(item);
            }
            ((Component) item).requestPreferredSize();
        }
        for (int i = 0; i < folderItems.size(); i++) {
            component.add((Component) folderItems.elementAt(i));
        }
        for (int i = 0; i < fileItems.size(); i++) {
            component.add((Component) fileItems.elementAt(i));
        }
        component.setColor(2, 16777215);
        component.setColorRecursive(2, 16777215);
        component.requestPreferredSize();
        return component;
    }

    /**
     * Reads the container's own expanded state, not the argument. A collapse leaves the old body
     * in place, and every expand lists the directory again and replaces the body.
     */
    public final void onExpandedChanged(ExpandableContainer container, boolean expanded) {
        if (container.isExpanded()) {
            String directoryPath = buildPath(container);
            try {
                Object body;
                // A path of exactly "/" lists the file system roots instead of opening a
                // connection.
                if (directoryPath.equals("/")) {
                    body = FileSystemRegistry.listRoots();
                } else {
                    FileConnection connection = (FileConnection) Connector.open("file://localhost/" + directoryPath);
                    Vector filtered = new Vector();
                    try {
                        Enumeration entries = connection.list();
                        while (entries.hasMoreElements()) {
                            String entry = (String) entries.nextElement();
                            // the samples folder in device memory is left out
                            if (!directoryPath.equalsIgnoreCase("store/") || !entry.equalsIgnoreCase("samples/")) {
                                filtered.addElement(entry);
                            }
                        }
                    } finally {
                        // Closes the connection even if listing throws. Because entries were
                        // copied into a vector first, the rows can be built after it closes.
                        connection.close();
                    }
                    body = filtered.elements();
                }
                container.setBody(buildItems((Enumeration) body));
                container.requestPreferredSize();
                // Relayout runs before and after the root layer and browser re-measure, so the
                // node is placed again with the new outer sizes.
                container.relayout();
                ((LayerPanel) this).getRootLayer().requestPreferredSize();
                ((Component) this).requestPreferredSize();
                container.relayout();
            } catch (IOException exception) {
                // On failure the body is not replaced, so the node shows its previous children
                // while expanded.
                AppLog.logErrorWithThrowable("IOException browsing to directory: " + directoryPath, exception);
            }
        }
    }

    public final void onCollapsed() {
        if (this.mode == 1) {
            return;
        }
        // Outside mode 1, collapsing a node behaves as if Select were pressed, with the canvas as
        // the displayable.
        commandAction(this.selectCommand, AppController.getCanvas());
    }

    /**
     * Collects the text of a starting TextItem, then the label of each folder node on the way up
     * to the root layer, and joins them in reverse. For a.txt under docs/ under store/, the parts
     * [a.txt, docs/, store/] give "store/docs/a.txt". The component must sit under the root layer,
     * because the loop stops only on reaching it.
     */
    private String buildPath(Component component) {
        Vector parts = new Vector();
        Component node = component;
        if (component instanceof TextItem) {
            parts.addElement(((TextItem) component).getText());
        }
        while (node != ((LayerPanel) this).getRootLayer()) {
            if (node instanceof ExpandableContainer) {
                parts.addElement(((ExpandableContainer) node).getLabel());
            }
            node = node.getParent();
        }
        StringBuffer stringBuffer = new StringBuffer();
        int index = parts.size() - 1;
        while (index >= 0) {
            stringBuffer.append((String) parts.elementAt(index));
            index--;
        }
        return stringBuffer.toString();
    }

    private Component findRoot(Component component) {
        // Follows the chain of focused children down and returns the deepest one, or the argument
        // itself when nothing inside it has focus.
        return component.getFocusedChild() == null ? component : findRoot(component.getFocusedChild());
    }

    public final void commandAction(Command command, Displayable displayable) {
        Component component = findRoot(((Component) this).getFocusedChild());
        // A focused FolderRow is replaced by its parent, so commands act on the folder node that
        // owns the row.
        if (component instanceof FolderRow) {
            component = component.getParent();
        }
        // Expand and Collapse change the node's state and then re-measure, lay out and repaint. On
        // any other kind of item they do nothing.
        if (command == this.expandCommand) {
            if (component instanceof ExpandableContainer) {
                ((ExpandableContainer) component).setExpanded(true);
                this.itemList.requestPreferredSize();
                ((LayerPanel) this).getRootLayer().requestPreferredSize();
                ((Component) this).requestPreferredSize();
                ((ExpandableContainer) component).relayout();
                ((Component) this).repaint();
            }
            return;
        }
        if (command == this.collapseCommand) {
            if (component instanceof ExpandableContainer) {
                ((ExpandableContainer) component).setExpanded(false);
                this.itemList.requestPreferredSize();
                ((LayerPanel) this).getRootLayer().requestPreferredSize();
                ((Component) this).requestPreferredSize();
                ((ExpandableContainer) component).relayout();
                ((Component) this).repaint();
            }
            return;
        }
        if (command == this.backCommand) {
            if (this.pickListener != null) {
                // Back tells the pick listener with a null status instead of closing the browser.
                this.pickListener.onStatusUpdate(null);
            }
            return;
        }
        if (command == this.closeCommand) {
            AppController.showScreen(2);
            return;
        }
        if (command == this.selectCommand) {
            // In mode 1 only a folder node is passed on. In other modes only a text item is, and
            // Select on any other item does nothing.
            if (this.mode == 1) {
                if (this.pickListener != null && (component instanceof ExpandableContainer)) {
                    AppController.getDisplay().callSerially(new ListenerNotifyTask(this, this, component));
                }
                return;
            }
            if (this.pickListener != null && (component instanceof TextItem)) {
                AppController.getDisplay().callSerially(new ListenerLoadTask(this, this, component));
                return;
            }
        }
    }

    /**
     * Keeps everything up to and including the last slash: "store/docs/a.txt" gives "store/docs/",
     * while "store/docs/" gives itself because its last slash is the trailing one. A path with no
     * slash gives "/".
     */
    protected static String parentPath(String path) {
        String parent = null;
        int slashIndex = path.lastIndexOf('/');
        if (slashIndex != -1) {
            parent = path.substring(0, slashIndex + 1);
        } else {
            parent = "/";
        }
        return parent;
    }

    public final void setPickListener(PathPickListener listener) {
        this.pickListener = listener;
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Re-measures the title and the root layer, then lays out the root layer again so the new text
     * width takes effect.
     */
    public final void setTitle(String title) {
        this.titleItem.setText(title);
        this.titleItem.requestPreferredSize();
        ((LayerPanel) this).getRootLayer().requestPreferredSize();
        ((LayerPanel) this).getRootLayer().relayout();
    }

    /**
     * Applies the delivered font to every component, then re-measures from the title and list
     * outward before laying out the title.
     */
    public final void onResult(AbstractFont font) {
        ((LayerPanel) this).setFontRecursive(font);
        this.titleItem.requestPreferredSize();
        this.itemList.requestPreferredSize();
        this.listView.requestPreferredSize();
        ((LayerPanel) this).getRootLayer().requestPreferredSize();
        ((Component) this).requestPreferredSize();
        this.titleItem.relayout();
    }
}
