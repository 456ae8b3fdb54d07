package unnamed;

/**
 * Implements ByteSource without declaring any members.
 */
public final class NullSink implements ByteSource {
}
