package unnamed;

/**
 * The name under which the message summary store and the PIM change set reach Serializer2's
 * static methods.
 */
public final class Serializer extends Serializer2
{
}
