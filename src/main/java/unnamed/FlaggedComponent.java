package unnamed;

/**
 * A FlaggedComponent is a dumb component which holds a flag (true/false).
 */
public abstract class FlaggedComponent extends Component {
    private boolean flagged = false;

    /**
     * Set if this component is flagged or not.
     */
    final void setFlagged(boolean flagged) {
        this.flagged = flagged;

        // Invalidated on every call, even when the value is unchanged.
        invalidateBorder();
    }

    /**
     * Return <code>true</code> if this component is flagged.
     */
    final public boolean isFlagged() {
        return flagged;
    }
}
