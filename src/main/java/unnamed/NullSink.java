package unnamed;

/**
 * Implements ByteSink without declaring any members.
 */
public final class NullSink implements ByteSink {
}
