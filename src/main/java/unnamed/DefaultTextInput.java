package unnamed;

/**
 * Sync exception with an empty message that carries the
 * reset-collection error code.
 */
public final class DefaultTextInput
  extends SyncException
{
  public DefaultTextInput()
  {
    // With no arguments, every instance has the same empty message and code.
    super("", false, ErrorCodes.CODE_RESET_COLLECTION.intValue());
  }
}
