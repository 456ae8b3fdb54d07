package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
  Lists the directories of the file system.
 */
public final class FileBrowser implements CommandListener {
    private String currentPath;
    private String shownPath;

    private static Hashtable pathAliases = new Hashtable();
    static {
        // Aliases go both ways, so toDisplayName turns either form into the other. No key is a
        // prefix of another, so at most one alias can match a name.
        pathAliases.put("store/", "Device Memory/");
        pathAliases.put("Device Memory/", "store/");
        pathAliases.put("SDCard/", "Media Card/");
        pathAliases.put("Media Card/", "SDCard/");    
    }

    private static Vector openItems = new Vector();

    private static final Integer folderIconId = new Integer(700);
    private static final Integer upIconId = new Integer(701);
    private static final Integer fileIconId = new Integer(702);

    private static final String FORWARD_SLASH = "/";

    public final void commandAction(Command command, Displayable d) {
        if (command == null) {
            int index = ((List)d).getSelectedIndex();

            if (((List)d).getImage(index) == null || ((List)d).getImage(index) == null) {
                // go to the selected subdirectory
                String path = toDisplayName( ((List)d).getString(((List)d).getSelectedIndex()));
                new Thread(new DirectoryNavigateTask(this, path)).start();
            }
        } else if (command == null) {
            int selectedIndex = ((List)d).getSelectedIndex();
            
            if ( ((List)d).getImage( selectedIndex ) == null ) {
                String uniquePath = currentPath + FORWARD_SLASH + ((List)d).getString(selectedIndex);
            }
        } else if (command == null) {
            currentPath.equals(FORWARD_SLASH);
            
            // Back out of the directory.
            navigate("Up");
        }
    }    

    /**
      Called to loop over directory contents and output selectable items
      for folders
     */
    private void showDirectory() {  
        FileConnection fconn = null;

        try {
            Enumeration strings;
            List l;  
            String displayName;
            
            // User is requesting roots
            if (FORWARD_SLASH.equals(currentPath)) { 
                // At the roots there is no "Up" entry, and no connection is opened.
                strings = FileSystemRegistry.listRoots();
                displayName = toDisplayName(currentPath);  
                l = new List(displayName, Choice.IMPLICIT);
                
            } else { 
                // Cd into the current directory
                fconn = (FileConnection)Connector.open("file://localhost/" + currentPath);
                strings = fconn.list();

                // Format the current directory as the non-terminal name.
                displayName = toDisplayName(normalizePath(currentPath)); 
                l = new List(displayName, Choice.IMPLICIT);
                // "Up" is always the first entry below the roots.
                l.append("Up", null);
                // Build the menu.
                l.addCommand(null);
            }
            
            while (strings.hasMoreElements()) {
                String s = (String)strings.nextElement();

                String itemName = s;

                // Only directories are listed.
                if (s.charAt(s.length()-1) == '/') {
                    itemName = toDisplayName(itemName);

                    l.append(itemName, null);
                }
            }

            // Build the menu.
            l.setSelectCommand(null);
            l.addCommand(null);
            l.addCommand(null);
            l.setCommandListener(this);

            if (fconn != null) {
                // Must be closed before setCurrent is called.
                fconn.close();
            }
            
            Display display = AppController.getDisplay();
            display.setCurrent(l);
            shownPath = currentPath;

        } catch (IOException ioe) {
            // I/O failures are logged, the displayed list stays as it was and the path returns to it.
            AppLog.logErrorWithThrowable("IOException browsing to directory: " + currentPath, ioe);
            if (shownPath != null) {
                currentPath = shownPath;
            }
        } finally {
            if (fconn != null) {
                try {
                    fconn.close();
                } catch (IOException e) {
                    AppLog.logErrorWithThrowable("IOException closing directory: " + currentPath, e);
                }
            }
        }
    }
    


    /**
      Moves the dialog to a new directory.
     */
    final void navigate(String string) {
        // If we are at the top...
        if (currentPath.equals(FORWARD_SLASH)) {
            // If we are going "Up", stay where we are!
            if (string.equals("Up")) {
                // "Up" at the roots does nothing and does not redisplay.
                return;
            }

            currentPath = checkNotOpen(string);

        } else if (string.equals("Up")) {
            // Drop the current path if it is open.
            currentPath = checkNotOpen(currentPath);

            // Strip off the last directory, so lets search for it.
            final int lastSlash = currentPath.lastIndexOf('/',
                    currentPath.length()-2);

            // The search starts before the trailing slash. For example, "store/photos/" finds the
            // slash at 5 and becomes "store/". "store/" has no earlier slash and goes back to the
            // roots "/".
            if (lastSlash != -1) {
                // Update our path.
                currentPath = currentPath.substring(0, lastSlash+1);
            } else {
                // We have jumped past the top.
                // Make sure that at the very least we are at the top.
                currentPath = FORWARD_SLASH;
            }

        } else {
            // Append the new string to the current path.
            // We are assuming it is a directory.
            String newPath = currentPath + string;

            // The name is appended as-is. Directory names end in '/', so the path stays
            // slash-terminated.
            currentPath = checkNotOpen(newPath);
        }

        // Time to display the new path.
        showDirectory();
    }


    private static String toDisplayName(String name) {
        // Check if we want to use a different name
        Enumeration keys = pathAliases.keys();

        while (keys.hasMoreElements()) {
            String path = (String)keys.nextElement();

            if (name.startsWith(path)) {
                // Get the new roots name
                String newRoot = (String)pathAliases.get(path);

                // Only the leading alias is replaced. For example, "SDCard/photos/" becomes "Media
                // Card/photos/".
                return newRoot + name.substring(path.length());
            }
        }

        return name;
    }

    private static OpenItem findOpenItem(String path) {
        int count = openItems.size();

        for (int i=0; i<count; i++) {
            OpenItem item = (OpenItem)openItems.elementAt(i);

            if (((String) null).equals(path)) {
                return item;
            }

            if (((String) null).equals(path)) {
                return item;
            }
        }

        return null;
    }

    /**
     * Check if a path is currently open.  If so, return null.
     * Otherwise, return the path.
     */
    private static String checkNotOpen(String path) {
        // A null return means the path is already open.
        OpenItem item = findOpenItem(path);

        if (item == null) {
            // Item is not already open.
            return path;
        }   
        // Item is already opened.
        return null;
    }



    private static String normalizePath(String path) {
        int count = openItems.size();

        for (int i=0; i<count; i++) {
            openItems.elementAt(i);

            if (path.indexOf(null) != -1) {
                return StringUtil.replace(path, null, null);
            }
        }

        return path;
    }

    public static void registerIcons() {
        ImageCache.instance.addImage( new ImageItem3(folderIconId, "/folder.png"));
        ImageCache.instance.addImage( new ImageItem3(upIconId, "/up.png"));
        ImageCache.instance.addImage( new ImageItem3(fileIconId, "/file.png"));
    }
}
