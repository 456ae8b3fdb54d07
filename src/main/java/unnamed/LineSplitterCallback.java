package unnamed;

/**
 * Runnable that applies the lines produced by a LineSplitter to its text area
 * and lays it out again.
 */
final class LineSplitterCallback implements Runnable {
       
    /** 
     * The LineSplitter whose lines are applied.
     */
    private final LineSplitter owner;

    /** 
     * The LineSplitter whose cancelled and finished state this runnable checks and sets.
     */
    private final LineSplitter target;

    /**
     * Constructs a new LineSplitter callback.
     *
     * @param parent        The LineSplitter whose lines are applied, non-null.
     * @param child         The LineSplitter whose state is checked and updated.
     */
    LineSplitterCallback(final LineSplitter parent, final LineSplitter child) {
        super();
        this.owner = parent;
        this.target = child;
    }                   
           
    /**
     * Applies the new lines, lays out and repaints, then applies the pending
     * items if the lines are current.
     */
    public final void run() {
        MethodTrace ct = new MethodTrace("LineSplitterRunnable",
                "run::callSerially");
        ct.logEntry();
        try {
            if (LineSplitter.isCancelled(this.target)) {
                return;
            }
            
            // Apply the new lines
            LargeTextArea.setItems(LineSplitter.getCallback(this.owner), LineSplitter.getLines(this.owner));
    
            // Do the required graphics layout on the new lines.
            LineSplitter.getCallback(this.owner).requestPreferredSize();
            
            LineSplitter.getCallback(this.owner).repaint();

            if (LargeTextArea.isCurrent(LineSplitter.getLines(this.owner))) {
                LargeTextArea.replaceItems(LineSplitter.getCallback(this.owner),
                        LargeTextArea.getPendingItems(LineSplitter.getTextArea(this.owner)),
                        LargeTextArea.getItems(LineSplitter.getTextArea(this.owner)));
            }
        } catch (Throwable t) {
            AppLog.logErrorWithThrowable("Error executing LineSplitterRunnable", t);
            t.printStackTrace();
        } finally {
            LineSplitter.markCancelled(this.target);
            LineSplitter.markFinished(this.target);
            ct.exit();
        }
    }
}
