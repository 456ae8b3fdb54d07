/*
 * StyledBox whose style starts as the shared NoMarker instance.
 */
package unnamed;

public final class DefaultBlock extends StyledBox {
    public DefaultBlock() {
        this.style = NoMarker.getInstance();
    }
}
