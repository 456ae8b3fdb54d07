package unnamed;

/**
 * Holds optional selection values; unset values are null or -1.
 */
final class Options {

    public Boolean enabled = null;

    /**
     * -1 and null mean unset. count has no unset marker and starts at 0.
     */
    public short level = -1;

    public int limit = -1;

    public int count;

    private Options(byte b) {
    }

    Options() {
        this((byte) 0);
    }

}
