package unnamed;

/**
 * Unchecked exception that declares no fields or members of its own.
 */
public final class UnknownFormatException extends RuntimeException
{
}
