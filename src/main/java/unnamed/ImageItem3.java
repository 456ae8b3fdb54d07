package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

/**
 * Stored item that keeps the raw image bytes next to the decoded payload, so writeTo can serialize
 * the bytes again.
 */
public class ImageItem3 extends StoredItem {

    /* Data associated with the item. */
    private byte[] data = null;

    /**
     * Leaves data null until setData or readFrom supplies it.
     */
    public ImageItem3() {
    }

    /**
     * Creates an ImageItem
     */
    public ImageItem3(Integer apt, String ck) {
        // The fetch address is the shared image base URL with the key appended.
        super(apt, ck, ImageCache.imageBaseUrl + ck); 
    }

    /**
     * Sets the data associated with the image item.
     */
    public final void setData(byte[] bytes) {
        // Stores the reference, not a copy; only readFrom decodes the bytes into the payload.
        this.data = bytes; 
    }

    /**
     * Copies contents of source image item into this one.
     *
     * @param source
     */
    public void copyFrom(StoredItem source) {
        /* Copy base store item data. */
        super.copyFrom(source); 

        /* Copy image data if possible. */
        if (source instanceof ImageItem3) {
            // Shares the source's array; a source of another type leaves this item's data as it
            // was.
            data = ((ImageItem3) source).data; 
        } 
    } 

    /**
     * Writes image item data to a stream.
     *
     * @param output
     */
    public void writeTo(DataOutputStream output) {
        /* Write base item data. */
        super.writeTo(output); 

        /* Write associated data. */
        RecordSerializer.writeObject(data, output); 
    } 

    /**
     * Reads image item data from a stream.
     *
     * @param input
     * @param version
     */
    public void readFrom(DataInputStream input, int version) {
        /* Read base item data. */
        super.readFrom(input, version); 

        /* Read data. */
        data = (byte[]) RecordSerializer.readObject(input); 

        /* Decode image data. */
        payload = Image.createImage(data, 0, data.length); 
    } 
}
