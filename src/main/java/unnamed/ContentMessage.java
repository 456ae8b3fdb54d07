package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * ContentMessage represents a large text message.
 */
public final class ContentMessage implements StreamSerializable {

    /**
     * Size of content frames
     */
    private static final int CHUNK_SIZE = 50 * 1024;

    /**
     * The messageContent text
     */
    private String messageContent;

    /**
     * The messageContent text in byte array form
     */
    private byte[] data;

    /**
     * Length of the array
     */
    private int length;

    /**
     * Number of frames that should be generated from this message
     */
    private int chunkCount;

    /**
     * Default constructor
     */
    public ContentMessage() {
    }

    /**
     * Constructs a ContentMessage from a String value
     * @param content a messageContent string
     */
    public ContentMessage(String content) {
        try {
            this.data = content.getBytes("UTF8");
        } catch (UnsupportedEncodingException ex) {
            AppLog.logWarn("Couldn't convert String to UTF-8");
            this.data = content.getBytes();
        }
        this.messageContent = content;
        this.length = this.data.length;
        // Frames needed, rounded up: 120000 / 51200 = 2.34, so 3 frames. Empty content gives 0.
        this.chunkCount = (int) Math.ceil((float) this.data.length / CHUNK_SIZE);
    }

    public final void readFrom(DataInputStream dataInputStream, int version) throws IOException {
        // Read length and setup array
        int contentLength = dataInputStream.readInt();
        // A negative length can't size an array, so it is rejected as corrupt input.
        if (contentLength < 0) {
            throw new IOException("Invalid content length: " + contentLength);
        }
        this.length = contentLength;

        // Read data into array, in frames of up to CHUNK_SIZE
        if (contentLength <= CHUNK_SIZE) {
            this.data = new byte[contentLength];
            dataInputStream.readFully(this.data, 0, contentLength);
        } else {
            // Reads frame by frame into a growing buffer instead of allocating contentLength bytes
            // up front, so a stream that ends early fails with EOFException from readFully before
            // the declared size is allocated.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(CHUNK_SIZE);
            byte[] chunk = new byte[CHUNK_SIZE];
            int remaining = contentLength;

            while (remaining > 0) {
                int count = Math.min(remaining, CHUNK_SIZE);
                dataInputStream.readFully(chunk, 0, count);
                buffer.write(chunk, 0, count);
                remaining -= count;
            }

            this.data = buffer.toByteArray();
        }

        // Convert to messageContent String
        try {
            this.messageContent = new String(this.data, "UTF8");
        } catch (UnsupportedEncodingException ex) {
            AppLog.logWarn("Couldn't create UTF-8 String");
            this.messageContent = new String(this.data);
        }
    }

    public final void writeTo(DataOutputStream dataStream) throws IOException {
        // Write length
        dataStream.writeInt(this.length);

        // Write messageContent in frames of up to CHUNK_SIZE
        int offset = 0;

        // Writes chunkCount - 1 full frames, then the remainder below. For 120000 bytes that is
        // two frames of 51200 and a last write of 17600; with 0 or 1 frames only the final write
        // runs.
        for(int i = 1; i < this.chunkCount; i++) {
            dataStream.write(this.data, offset, CHUNK_SIZE);
            offset += CHUNK_SIZE;
        }

        dataStream.write(this.data, offset, (this.data.length - offset));
    }

    public final String getContent() {
        return (this.messageContent == null) ? "" : this.messageContent;
    }
}
