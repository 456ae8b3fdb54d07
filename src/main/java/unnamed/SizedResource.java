package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * This class will represent a single variable-sized resource.
 * 
 */
public final class SizedResource extends ImageItem3 {

    public int sizeIndex = 0;

    private String[] sizeSuffixes = DEFAULT_SUFFIXES;

    public String pathTemplate = "";

    public String urlTemplate = "";
    
    private static String[] DEFAULT_SUFFIXES = {"small", "med", "lrg"};
    
    static {
        int[] sizes = {19, 23, 28};
    }

    /**
     * Default constructor.
     */
    public SizedResource() {

        super();
    }

    /**
     * Icon constructor, forces the size to default to small.
     *
     * @param id
     * @param pathTemplate
     */
    public SizedResource(Integer id, String pathTemplate) {

        // The URL template is imageBaseUrl + pathTemplate, with size 0.
        this(id, pathTemplate, ImageCache.imageBaseUrl + pathTemplate, 0);
    }

    /** 
     * Icon constructor using the default size suffixes.
     * 
     * @param id
     * @param pathTemplate
     * @param urlTemplate
     * @param sizeIndex
     */
    public SizedResource(Integer id, String pathTemplate, String urlTemplate,
        int sizeIndex) {

        this(id, pathTemplate, urlTemplate, sizeIndex, DEFAULT_SUFFIXES);
    }

    /**
     * Instantiate a new resource.
     *
     * @param id
     * @param pathTemplate
     * @param urlTemplate
     * @param sizeIndex
     * @param sizeSuffixes
     */
    public SizedResource(Integer id, String pathTemplate, String urlTemplate,
            int sizeIndex, String[] sizeSuffixes) {
        // The valid sizeIndex range is 0 to sizeSuffixes.length - 1; anything else throws
        // IllegalArgumentException.
        this.sizeSuffixes = sizeSuffixes;
        
        // Sanity test for size index
        if ((sizeIndex >= 0) && sizeIndex < sizeSuffixes.length) {

            this.id = id;
            this.sizeIndex = sizeIndex;
            this.pathTemplate = pathTemplate;
            this.urlTemplate = urlTemplate;

            // Build the actual file reference
            if (pathTemplate.indexOf("*") >= 0) {

                this.filePath = StringUtil.replace(pathTemplate, "*",
                        sizeSuffixes[sizeIndex]);
                this.urlPath = StringUtil.replace(urlTemplate, "*",
                        sizeSuffixes[sizeIndex]);
            } else {

                this.filePath = pathTemplate;
                this.urlPath = urlTemplate;
            }

        } else {

            throw new IllegalArgumentException("Size was incorrect: " +
                    sizeIndex);
        }
    }

    /**
     * Copy another resource object into itself.
     * 
     */
    public final void copyFrom(StoredItem resource) {

		super.copyFrom(resource);

		// Copy over base items
		if (resource instanceof SizedResource) {

			// This object's own suffixes are used, so the source's sizeIndex must fit them when
			// the path has a "*".
			SizedResource newResource = (SizedResource)resource;
			this.sizeIndex = newResource.sizeIndex;
			this.pathTemplate = newResource.pathTemplate;

			// Build the actual file reference
			if (pathTemplate.indexOf("*") >= 0) {

				this.urlTemplate = newResource.urlTemplate;
				this.filePath = StringUtil.replace(pathTemplate, "*",
                    sizeSuffixes[sizeIndex]);
				this.urlPath = StringUtil.replace(urlTemplate, "*",
                    sizeSuffixes[sizeIndex]);
			} else {

				this.urlTemplate = newResource.urlTemplate;
				this.filePath = pathTemplate;
				this.urlPath = urlTemplate;
			}
		}
    }

	/**
	 * Persist this resource item to a stream.
	 *
	 * @param out DataOutputStream for persistence
	 */
    public final void writeTo(DataOutputStream out) {

        try {
            // The field order after super must match readFrom: sizeIndex, pathTemplate,
            // urlTemplate. sizeSuffixes is not written, so read objects use the defaults.
            super.writeTo(out);

            // Specific properties
			out.writeInt(sizeIndex);
            RecordSerializer.writeObject(pathTemplate, out);
            RecordSerializer.writeObject(urlTemplate, out);
        }

        catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

	/**
	 * Initiate object from persistence.
	 *
	 * @param in
	 * @param objectVersion
	 */
    public final void readFrom(DataInputStream in, int objectVersion) {

        try {
            super.readFrom(in, objectVersion);

            // Specific properties
			this.sizeIndex = in.readInt();
			this.pathTemplate = (String)RecordSerializer.readObject(in);
			this.urlTemplate = (String)RecordSerializer.readObject(in);
        }
        catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any exception unchanged without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Rethrows checked exceptions unchanged; the return type only lets callers write "throw".
        throw (T) thrown;
    }
}
