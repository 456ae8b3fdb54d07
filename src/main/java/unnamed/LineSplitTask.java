/*
 * Run on the UI thread, this pushes the lines split so far into the component that textArea's
 * callback gives back. It then asks that component for a new size and a repaint, and queues
 * splitter to run again. A cancelled splitter stops the loop, and so does any error.
 */
package unnamed;

/**
 * Applies the lines split by a {@link LineSplitter} to its component and
 * queues the splitter again.
 */
final class LineSplitTask implements Runnable {
    private final LineSplitter textArea;
    private final LineSplitter splitter;

    LineSplitTask(LineSplitter textArea, LineSplitter splitter) {
        this.textArea = textArea;
        this.splitter = splitter;
    }

    public final void run() {
        MethodTrace methodTrace = new MethodTrace("LineSplitterRunnable",
            "run::callSerially");
        methodTrace.logEntry();
        try {
            // When cancelled, the splitter is marked finished and nothing is applied or queued
            // again, so the repeat cycle ends here.
            if (LineSplitter.isCancelled(splitter)) {
                LineSplitter.markFinished(splitter);
                return;
            }

            // The callback and the lines come from textArea, while the cancel state and the next
            // queued phase belong to splitter.
            LargeTextArea.setItems(LineSplitter.getCallback(textArea), LineSplitter.getLines(textArea));
            LineSplitter.getCallback(textArea).requestPreferredSize();
            LineSplitter.getCallback(textArea).repaint();

            /* Queue up next phase */
            TaskQueue.getInstance().enqueueRepeat("LargeTextArea.run",
                                                  splitter, null);
        } catch (Throwable t) {
            // Any failure marks the splitter both cancelled and finished, so it is not queued
            // again.
            LineSplitter.markCancelled(splitter);
            LineSplitter.markFinished(splitter);
            AppLog.logErrorWithThrowable(
                "Error executing LineSplitterRunnable", t);
            t.printStackTrace();
        } finally {
            methodTrace.exit();
        }
    }
}
