/*
 * Runtime exception whose message ends with the position; for example, "Bad token" at 7 reads "Bad
 * token(Position: 7)".
 */
package unnamed;

public final class PositionalException
    extends RuntimeException
{
    private int position;

    public PositionalException(String message, int position)
    {
        super(message);
        this.position = position;
    }

    public final String getMessage()
    {
        return super.getMessage().concat("(Position: ").concat(String.valueOf(position)).concat(")");
    }
}
