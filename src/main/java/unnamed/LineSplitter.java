package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
  Class representing a task to split the message body into lines when the
  message body is large.
 */
final class LineSplitter implements TaskHandler {
    /**
      The LargeTextArea that owns this line splitter.
     */
    private final LargeTextArea owner;

    /**
      Whether the background task has been cancelled.
     */
    private boolean cancelled;

    /**
      Whether the background task has finished.
     */
    private volatile boolean finished;

    /**
      The text to be split.
     */
    private String text;

    /**
      The target font metrics.
     */
    private Font font;

    /**
      The maximum width in pixels.
     */
    private int maxWidth;

    /**
      The callback mechanism.
     */
    private LargeTextArea callback;

    /**
      The line style to be applied to each line.
     */
    private final int lineStyle;

    /**
      The lines produced thus far.
     */
    private Vector lines;

    /**
      The number of lines produced so far.
     */
    private int lineCount;

    /**
      The number of lines published out so far.
     */
    private int publishedLines;

    /**
      The value of 'text' converted into an array of characters for efficiency.
     */
    private char[] chars;

    /**
      The length of the text to be split.
     */
    private int textLength;

    /**
      The current index at which we are parsing.
     */
    private int index;

    /**
      The current character being examined.
     */
    private char currentChar;

    /**
      The length of the current line being split.
     */
    private int lineLength;

    /**
      The width of the current line being split.
     */
    private int lineWidth;

    /**
      The starting character of the current line being split.
     */
    private int lineStart;

    /**
      The last seen start of word.  Used to calculate the line length when
      wrapping occurs.
     */
    private int lastSpace;

    /**
      How frequently lines are published.
     */
    private int batchSize;

    /**
      Whether this is the first batch, which is used to estimate the batch
      size.
     */
    private boolean firstBatch;

    /**
      The estimated number of characters per line.
     */
    private int avgCharWidth;

    /**
      The original starting index of the current batch.
     */
    private int batchStart;


    /**
      Constructor.

      @param owner the owner of the line splitter.
      @param cb the LargeTextArea to handle the publication of the lines.
      @param lineStyle the line style to be applied to each line.
     */
    LineSplitter(final LargeTextArea owner, final LargeTextArea cb, final int lineStyle) {
        this.owner = owner;
        // The splitter starts cancelled and finished, so the first reset passes its checks without
        // waiting.
        this.cancelled = true;
        this.finished = true;
        this.lines = new Vector();
        this.callback = cb;
        this.lineStyle = lineStyle;
    }


    /**
      Resets state so the line splitter can be executed again.

      @param font the font to be used.
      @param text the text to be split.
      @param maxWidth the maximum line length in pixels.
     */
    public final void reset(final AbstractFont font, final String text, final int maxWidth) {
        // cancel() must come first. reset then yields until the running task marks itself
        // finished. The font must be a SystemFont.
        if (!cancelled) {
            // Programming error
            throw new IllegalStateException("Background thread must be cancelled before resetting the state.");
        }

        // Block until the previous task has finished
        while (!finished) {
            Thread.yield();
        }

        // Refresh the state
        this.font = ((SystemFont)font).getFont();
        this.text = text;
        this.maxWidth = maxWidth;

        // Reset state
        cancelled = false;
        finished = false;
        lines = new Vector();
        lineCount = 0;
        publishedLines = 0;
        chars = text.toCharArray();
        textLength = text.length();
        index = 0;
        currentChar = ' ';
        lineLength = 0;
        lineWidth = 0;
        lineStart = 0;
        // -1 means no space has been seen yet.
        lastSpace = -1;
        batchSize = 15;
        firstBatch = true;
        avgCharWidth = 0;
        batchStart = 0;
    }


    /**
      Returns whether the line splitter has finished.

      @return whether the line splitter has finished.
     */
    public final boolean isFinished() {
        return finished;
    }


    /**
      Cancels the line splitter.
     */
    public final void cancel() {
        cancelled = true;
    }


    /**
      Executes the line splitter.
     */
    public final void handle(SettingsStore settings) {
        try {
            do {
                // Quit if we've reached the end
                if (index >= textLength) {
                    // A trailing partial line is kept. Empty text still yields one empty line, so
                    // there is always at least one line. The end is checked before cancellation,
                    // so completion is posted even for a cancelled splitter.
                    if (lineLength > 0 || textLength == 0) {
                        lines.addElement(new TextLine(lineStart, lineLength, lineStyle));

                        lineCount++;
                    }

                    // Notify the callback that line splitting is complete
                    ((GameCanvasHost)AppController.getCanvas()).getDisplay().callSerially(new LineSplitterCallback(this, this));
                    return;
                }

                if (cancelled) {
                    // Marking the splitter finished lets a waiting reset proceed.
                    finished = true;
                    return;
                }

                currentChar = chars[index];

                // The break character is counted in the line's length. "\r\n" is taken as one
                // break of length 2, and the next line starts after it.
                if (currentChar == '\n' || currentChar == '\r') {
                    lineLength++;

                    if (currentChar == '\r') {
                        if (index + 1 < textLength && chars[index + 1] == '\n') {
                            index++;
                            lineLength++;
                        }
                    }

                    lines.addElement(new TextLine(lineStart, lineLength, lineStyle));

                    lineCount++;

                    lineLength = 0;
                    lineWidth = 0;
                    lineStart = index+1;
                    lastSpace = index+1;


                } else {
                    if (currentChar == ' ') {
                        // lastSpace points just past the space, which is the start of the next
                        // word.
                        lastSpace = index + 1;
                    }

                    // Summed char widths are only an estimate. The exact substring width is
                    // measured only once the estimate reaches maxWidth.
                    lineWidth = lineWidth + font.charWidth(currentChar);
                    lineLength++;
                }

                // Because of the complex wrapping rules, we only start doing
                // wrapping calculations if we've reached the maximum width
                if (lineWidth >= maxWidth) {
                    int fontWidth = font.substringWidth(text, lineStart, lineLength);

                    if (fontWidth < maxWidth) {
                        // This has nothing to do with the trimming we do later.
                        // Here we had a conservative estimate of the width based on
                        // char widths, which may not actually contain the correct
                        // width of the string.
                        lineWidth = fontWidth;

                    } else {
                        // Wrapping occurred.
                        if (lineWidth > maxWidth && currentChar != ' ' && lastSpace <= lineStart && lineLength > 1) {
                            // Need to step back one character because we've exceeded
                            // the maximum width
                            index--;

                            // We've also got one character too many counted in the length
                            lineLength--;
                        }

                        // The line ends before the last space, whose length is excluded, and the
                        // rest moves to a new line. For example, with lineStart 0, text "ab cde",
                        // lastSpace 3 and index 5, the line is "ab" with length 2, and the new
                        // line starts at 3 with length 3. Its width is then recomputed from the
                        // chars.
                        if (index + 1 < textLength && lastSpace > lineStart) {
                            // We've found at least one word to wrap onto the new line
                            lineLength = lastSpace - lineStart - 1;

                            lines.addElement(new TextLine(lineStart, lineLength, lineStyle));

                            lineCount++;
                            lineStart = lastSpace;
                            lineLength = index + 1 - lastSpace;

                            lineWidth = 0;
                            for (int i = lastSpace; i <= index; i++) {
                                lineWidth = lineWidth + font.charWidth(chars[i]);
                            }

                        } else {
                            // With no space to break at, the line is cut at the current character.
                            lines.addElement(new TextLine(lineStart, lineLength, lineStyle));

                            lineCount++;
                            lineLength = 0;
                            lineWidth = 0;
                            lineStart = index + 1;
                            lastSpace = index + 1;
                        }
                    }
                }

                // The loop stops once the unpublished lines exceed batchSize. For example, with 0
                // published and a batch of 15, it stops after the 16th line.
                index++;

            } while (publishedLines + batchSize >= lineCount);

            // Calculate the new batch size
            if (firstBatch) {
                // Any estimate is crude, but we can do no better with the
                // information available.

                firstBatch = false;

                // Remember where this batch ended
                batchStart = index;

                // Estimate the number of characters per line from the
                // maximum width.
                avgCharWidth = Math.max(1, maxWidth / font.charWidth('a'));

                // Compensate for excessive formatting in the first batch
                int correction = (int) (0.2 * ( textLength / avgCharWidth - batchSize));

                // The first estimate can only grow the batch. For example, maxWidth 240 with 'a' 6
                // pixels wide gives 40 chars per line. 10000 chars then gives 250 lines, the
                // correction is 0.2 × (250 − 15) = 47, and the batch becomes 47.
                batchSize = Math.max(batchSize, correction);
            } else {
                // If a batch covered fewer chars than batchSize lines were expected to hold, the
                // batch grows in proportion. For example, with a batch of 47 and 40 chars per
                // line, 1880 chars are expected; a batch of only 940 chars doubles the batch to
                // 94.
                int delta = index - batchStart;
                int avg = batchSize * avgCharWidth;

                if (delta < avg) {
                    batchSize = (int)(batchSize * (((float)avg) / (delta)));
                }

                batchStart = index;
            }

            // Set before posting, so the next run counts its batch from here.
            publishedLines = lines.size();

            // Publish the new lines to the callback
            ((GameCanvasHost) AppController.getCanvas()).getDisplay().callSerially(new LineSplitTask(this, this));

        } catch (Throwable e) {
            // On any failure the splitter is marked both cancelled and finished, so a later reset
            // neither throws nor blocks.
            cancelled = true;
            finished = true;

            AppLog.logErrorWithThrowable("Error executing LineSplitterRunnable", e);
            e.printStackTrace();
        }
    }


    // Accessors used by the tasks posted to the display thread.

    static boolean isCancelled(LineSplitter splitter) {
        return splitter.cancelled;
    }

    static Vector getLines(LineSplitter splitter) {
        return splitter.lines;
    }

    static LargeTextArea getCallback(LineSplitter splitter) {
        return splitter.callback;
    }

    static boolean markCancelled(LineSplitter splitter) {
        splitter.cancelled = true;
        return true;
    }

    static boolean markFinished(LineSplitter splitter) {
        splitter.finished = true;
        return true;
    }

    static LargeTextArea getTextArea(LineSplitter splitter) {
        return splitter.owner;
    }
}
