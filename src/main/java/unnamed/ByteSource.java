package unnamed;

/**
 * Marker for the parameters a Codec is set up with (a key, for example ByteData).
 */
public interface ByteSource {
}
