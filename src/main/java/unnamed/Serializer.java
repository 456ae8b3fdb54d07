package unnamed;

/**
 * The name under which the message summary store and the PIM change set reach RecordSerializer's
 * static methods.
 */
public final class Serializer extends RecordSerializer
{
}
