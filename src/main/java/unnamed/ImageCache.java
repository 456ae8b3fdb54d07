/*
 * Keeps images keyed by Integer id, each held as an ImageItem3 whose payload is the decoded Image.
 * The single instance is built in the static initializer, which creates the table and a persistent
 * key-value store. loadImages passes both to the inherited syncResources. Each protected override
 * handles one item: isCached loads from the local path and canUpdate downloads from the URL.
 * markUnavailable substitutes a bundled placeholder, and reportProgress updates every listener
 * dialog.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.ContentConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;

/**
 * Cache for images, loaded from the jar or downloaded.
 *
 */
public class ImageCache extends ResourceSync
{
    public final static ImageCache instance;
    public static String imageBaseUrl;

    static
    {
        // The constructor runs after this assignment and overwrites the base address.
        imageBaseUrl = null;
        instance = new ImageCache();
    }

    public ImageCache()
    {
		imageBaseUrl = "http://www.image-host.example/appimgs";
        
		listeners = new Vector();
        resourceTable = new Hashtable();
        try
        {
            store = new KeyValueStore("images store");
        }
        catch (RecordStoreException rsEx)
        {
            //something bad happened creating the store.
            AppLog.logWarnWithThrowable("Attempting to instantiate record storeimages store", rsEx);
            // A store that cannot be opened is fatal, and the Error also fails the class's static
            // initialization.
            throw new Error("Couldn't find the resource store for: images store");
        }
    }

    /**
     * Returns a reference to the image.
     * 
     * @throws IllegalArgumentException image identifier is invalid
     */
    public Image getImage(Integer id)
    {
        ImageItem3 imageItem = (ImageItem3) resourceTable.get(id);
        if (imageItem == null)
        {
            // An unknown id throws rather than returning null.
            throw new IllegalArgumentException("Could not get: " + id);
        }

        return (Image) imageItem.getPayload();
    }

    public final void addImage(ImageItem3 imgItem)
    {
        ImageCache self = this;
        // An id already present keeps its first item; later registrations are ignored.
        if(!self.resourceTable.containsKey(imgItem.id))
        {
            self.resourceTable.put(imgItem.id, imgItem);
        }
    }

    /**
     * Downloads all available images & refreshes them if necessary
     */
    public void loadImages()
    {
        syncResources(resourceTable, store);
    }

    /**
     * @return true if the image file exists
     */
    protected final boolean isCached(StoredItem resource)
    {
        try
        {
            // Image.createImage(String) loads a resource by name, so this succeeds only when the
            // path resolves. An IOException means the image is not available locally, and false is
            // returned.
            resource.setPayload(Image.createImage(resource.filePath));
            return true;
        }
        catch (IOException ioEx)
        {
            //just means it's not loadable locally, which is fine.
        }
        return false;
    }

    protected final boolean canUpdate(StoredItem resource)
    {
        ByteArrayOutputStream obuff = null;
        ContentConnection contentConn = null;
        DataInputStream inStr = null;

        try
        {
            String imageURL = resource.urlPath;
            contentConn = ConnectionManager.getInstance().getContentConnection(imageURL);
            int length = (int) contentConn.getLength();

            // obtain our image data stream
            inStr = contentConn.openDataInputStream();

            byte[] incoming = null;
            // getLength returns -1 when the length is unknown, so a length that is not positive
            // falls back to reading single bytes until the end of the stream.
            if (length > 0)
            {
                // we know the size of the incoming data
                incoming = new byte[length];
                inStr.readFully(incoming);
            }
            else
            {
                // length wasn't known so we will keep reading bytes until EOF
                obuff = new ByteArrayOutputStream();

                int ch;
                //read the image from the stream
                while ((ch = inStr.read()) != -1)
                {
                    obuff.write(ch);
                }
                incoming = obuff.toByteArray();
                obuff.close();
            }
            ImageItem3 imageItem = (ImageItem3)resource;
            // The raw bytes are stored before decoding, so they stay on the item even when
            // decoding fails below.
            imageItem.setData(incoming);
            Image image = null;
            try
            {
                image = Image.createImage(incoming, 0, incoming.length);
            }
            catch (java.lang.IllegalArgumentException illEx)
            {
                AppLog.logWarn("Failed attempt to download image: " + resource.toString());
                // Bytes that do not decode as an image report failure without throwing.
                return false;
            }
            resource.setPayload(image);
            // A decoded download clears the flag and records the current time in milliseconds.
            resource.flagged = false;
            resource.timestamp = new java.util.Date().getTime();
        }
        catch (IOException ioEx)
        {
            //log warning
            AppLog.logWarnWithThrowable("Attempting to retrieve " + resource.id, ioEx);
            return false;
        }
        finally
        {
            // All three resources are closed whatever happened, and a failure to close is ignored.
            try
            {
                if (inStr != null)
                {
                    inStr.close();
                }
                if (obuff != null)
                {
                    obuff.close();
                }
                if (contentConn != null)
                {
                    ((Connection) contentConn).close();
                }
            }
            catch (IOException ioEx)
            {
                //Nothing much to do except not care.
            }
        }

        return true;
    }

    protected final void markUnavailable(StoredItem resource)
    {
        StoredItem substituteImage = new ImageItem3(resource.id, "/broken_image.png");
        // The placeholder comes from the jar; an Error is thrown when it cannot be loaded.
        if (isCached(substituteImage))
        {
            resource.setPayload(substituteImage.getPayload());
        }
        else
        {
            AppLog.logWarn("Image not found: " + "/broken_image.png");
            throw new Error("Jar is missing file: " + "broken_image.png");
        }
    }

    protected void reportProgress(int totalItems, int processedCount)
    {
        // Every listener is cast to PopupDialog.
        Enumeration enumeration = listeners.elements();
        while (enumeration.hasMoreElements())
        {
            ((PopupDialog) enumeration.nextElement()).setProgress(totalItems, processedCount, "Checking for images..");
        }
    }
}
