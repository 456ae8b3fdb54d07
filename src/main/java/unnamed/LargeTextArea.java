/*
 * Shows long text as wrapped rows, splits the text into lines as a task on the shared TaskQueue,
 * and lets the user move a row selection and pick links within a row. setText or a width change
 * sets needsLayout. relayout then cancels any running LineSplitter and starts a new one tagged
 * with editVersion, and setItems accepts its rows only if every row carries that version. Each
 * selection move picks a link token from spanIndex and tells MessageViewer whether link commands
 * apply. A key press records its coordinates so that handleButtonPress can hit-test the active
 * link.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

public final class LargeTextArea extends LinkTextItem implements ItemActionListener {

  /**
   * Static, so all instances share it: a setText on any LargeTextArea makes rows still being
   * computed for every instance count as stale.
   */
  private static int editVersion = 0;

  /**
   * -1 means no row is selected; otherwise it is an index into lines.
   */
  private int selectedRow = -1;

  /**
   * Index of the selected link among the tokens on selectedRow, clamped to that row's token count
   * whenever it moves.
   */
  private int selectedPart = 0;

  private LineSplitter layoutTask = null;

  private boolean needsLayout = true;

  /**
   * Width the last layout was made for; onAdded compares it with the current width.
   */
  private int layoutWidth = width;

  private Object layoutLock = new Object();

  private int touchY = -1;

  private int touchX = -1;

  public LargeTextArea(String text) {
    super(text);
    lineHeight = font.getHeight() + 2;
    setBackground(new ListItemPainter(this));
  }

  public final void setRowHeight(int lineHeight) {
    this.lineHeight = lineHeight;
  }

  public final void setText(String text) {
    needsLayout = true;
    editVersion++;

    selectedRow = -1;

    super.setText(text);
  }

  /**
   * Rows keep the version in their lineWidth field. An empty vector counts as current.
   */
  private static boolean allVersionsCurrent(Vector spans) {
    for (Enumeration e = spans.elements(); e.hasMoreElements();) {
      TextLine si = (TextLine) e.nextElement();
      if (si.lineWidth != editVersion) {
        return false;
      }
    }
    return true;
  }

  public final void invalidate() {
    synchronized (layoutLock) {
      if (layoutTask != null) {
        layoutTask.cancel();
      }
    }
  }

  /**
   * lines is emptied before the new task fills it, and the width passed on excludes padding on
   * both sides. enqueueRepeat gives the task priority 2, so takeNext serves it before timed and
   * idle tasks.
   */
  public final void relayout() {
    if (needsLayout) {
      synchronized (layoutLock) {

        if (layoutTask != null && !layoutTask.isFinished()) {
          layoutTask.cancel();
        }
        layoutTask = null;

        layoutTask = new LineSplitter(this, this, editVersion);
      }

      lines = new Vector();

      layoutTask.reset(font, text, width - (getPadding() << 1));

      TaskQueue.getInstance().enqueueRepeat("LargeTextArea.reinitialize", layoutTask, null);

      needsLayout = false;
    }

    if (layoutPending) {
      computePreferredSize();
    }

    invalidateBorder();
  }

  protected final void onAdded() {
    if (layoutWidth != width) {
      needsLayout = true;
      layoutWidth = width;
    }
  }

  /**
   * The event's second and third values are kept as x and y for the next handleButtonPress.
   */
  protected final boolean handleKeyPressed(Triple event) {

    MessageViewer.instance.updateLinkCommands(false);

    touchY = event.third;
    touchX = event.second;

    return super.handleKeyPressed(event);
  }

  /**
   * The row is touchY divided by font height plus 2, which ignores setRowHeight. The link's startX
   * applies only on its first row and endX only on its last; otherwise the row spans 0 to width.
   * For example, with font height 14, touchY 40 gives row 2, and a link on rows 1 to 3 accepts any
   * x strictly between 0 and width there. Returns true for any active link, even when the touch
   * misses it.
   */
  public final boolean handleButtonPress(Component component) {
    if (getRowHeight() > 0) {
      Token l = getModel();
      if (l != null) {
        if (l.active) {

          final int lineHeight = font.getHeight() + 2;

          int ln = (touchY / lineHeight);
          int sx = (l.startLine < ln) ? 0 : l.startX;
          int ex = (l.endLine > ln) ? width : l.endX;

          if (ln >= 0 && ln < getLines().size() && touchX > sx && touchX < ex) {
            if (l instanceof MailtoLink) {

              String body = ((MailtoLink) l).getBody();

              AppController.getComposeView().composeTo(
                          new Address(((MailtoLink) l).getAddress(), ""), ((MailtoLink) l)
                      .getSubject(), body);
              AppController.showScreen(13);
            }
            else {
              String href = l.toString();

              // Other links are opened on the display's event thread through callSerially.
              OpenUrlTask runner = new OpenUrlTask(href);

              ((GameCanvasHost) AppController.getCurrent()).getDisplay().callSerially(runner);
            }
          }

          return true;
        }
      }
    }
    return false;
  }

  public final boolean canRefresh() {

    MessageViewer.instance.updateLinkCommands(true);

    return false;
  }

  public final boolean canOpenMessage() {
    return false;
  }

  public final boolean canShowMenu() {
    return false;
  }

  /**
   * Code 1 returns false while the first row or no row is selected, leaving the move to the
   * container. Codes 2 and 5 step selectedPart back or forward among the row's links. Every other
   * case consumes the event.
   */
  protected final boolean handlePointerPressed(InputEvent event) {
    if (event.data2 == 1) {
      if (selectedRow <= 0) {
        return false;
      }
    }
    else if (event.data2 == 2) {
      if (selectedRow >= 0) {
        if (selectedRow >= 0 && selectedRow < lines.size()) {

          Token[] pbs = spanIndex.getItemsAt(selectedRow);

          if (pbs != null && pbs.length > 0) {
            selectedPart = Math.max(0, selectedPart - 1);
            selectedPart = Math.min(selectedPart, pbs.length - 1);

            selectedSpan = pbs[selectedPart];
            selectedIndex = spanIndex.indexOfItem(selectedSpan);

            MessageViewer.instance.updateLinkCommands(true);
          }
          else {
            selectedSpan = null;
            selectedIndex = -1;

            selectedPart = 0;

            MessageViewer.instance.updateLinkCommands(false);
          }
        }
      }
    }
    else if (event.data2 == 5) {
      if (selectedRow >= 0) {
        if (selectedRow >= 0 && selectedRow < lines.size()) {

          Token[] pbs = spanIndex.getItemsAt(selectedRow);

          if (pbs != null && pbs.length > 0) {
            selectedPart = Math.min(pbs.length - 1, selectedPart + 1);

            selectedSpan = pbs[selectedPart];
            selectedIndex = spanIndex.indexOfItem(selectedSpan);

            MessageViewer.instance.updateLinkCommands(true);
          }
          else {
            selectedSpan = null;
            selectedIndex = -1;

            selectedPart = 0;

            MessageViewer.instance.updateLinkCommands(false);
          }
        }
      }
    }
    return true;
  }

  public final boolean isSelectable() {
    // True when the selected row's top lies within the last screen height of this item. For
    // example, item height 1000, screen height 300 and row height 16 make rows from 44 on
    // selectable.
    if (selectedRow * lineHeight > getHeight() - ((Displayable)AppController.getCurrent()).getHeight()) {
      return true;
    }
    return false;
  }

  public final boolean isFocusable2() {
    // True while the selected row's top plus the header panel height lies above the bottom of the
    // screen.
    if (selectedRow * lineHeight + MessageViewer.getHeaderPanel()
            .getHeight() < ((Displayable)AppController.getCurrent()).getHeight()) {
      return true;
    }
    return false;
  }

  public final void handleEvent(InputEvent event) {
    // Rows per page; for example, a 320 px screen with 16 px rows gives 20.
    int rows = ((Displayable)AppController.getCurrent()).getHeight() / lineHeight;
    // Code 6 moves down one row only while this item has focus, and code 1 moves up as far as -1.
    // Other events go through KeyCodeMapper: codes 1 and 2 page back or forward by rows and then
    // shift one row after comparing the row's y with the body scroller; code 3 goes to the top and
    // clears the span, and code 4 goes to the last row.
    if (event.data2 == 6) {
      if (isFocusedLeaf()) {
        selectedRow = Math.min(lines.size() - 1, selectedRow + 1);
      }
    }
    else if (event.data2 == 1) {
      selectedRow = Math.max(-1, selectedRow - 1);
    }
    else {
      switch (KeyCodeMapper.mapKeyToCode(event)) {
        case 1:
          selectedRow = Math.max(0, selectedRow - rows);

          int y2 = selectedRow * lineHeight + MessageViewer.getHeaderPanel()
                  .getHeight();

          if (y2 < MessageViewer.getBodyScroller().getScrollY() - ((Displayable)AppController.getCurrent())
                  .getHeight()) {
            selectedRow = Math.max(0, selectedRow + 1);
          }
          else if (y2 > MessageViewer.getBodyScroller().getScrollY() - lineHeight) {
            selectedRow = Math.max(0, selectedRow - 1);
          }
          break;
        case 2:
          selectedRow = Math.min(lines.size() - 1, selectedRow + rows);

          int y1 = selectedRow * lineHeight + MessageViewer.getHeaderPanel()
                  .getHeight();

          if (y1 > MessageViewer.getBodyScroller().getScrollY() + ((Displayable)AppController.getCurrent())
                  .getHeight() + ((Displayable)AppController.getCurrent()).getHeight()) {
            selectedRow = Math.min(lines.size() - 1, selectedRow - 1);
          }
          else if (y1 < MessageViewer.getBodyScroller().getScrollY() + ((Displayable)AppController.getCurrent())
                  .getHeight()) {
            selectedRow = Math.min(lines.size() - 1, selectedRow + 1);
          }
          break;
        case 3:
          selectedRow = 0;

          selectedSpan = null;

          selectedIndex = -1;
          break;
        case 4:
          selectedRow = lines.size() - 1;
      }
    }

    // After any move, the first link on the new row, if there is one, becomes the selected span.
    if (selectedRow >= 0 && selectedRow < lines.size()) {

      Token[] pbs = spanIndex.getItemsAt(selectedRow);

      if (pbs != null && pbs.length > 0) {

        selectedSpan = pbs[0];
        selectedIndex = spanIndex.indexOfItem(selectedSpan);

        MessageViewer.instance.updateLinkCommands(true);
      }
      else {
        selectedSpan = null;
        selectedIndex = -1;

        MessageViewer.instance.updateLinkCommands(false);
      }
    }
    // The key release that moved the selection repaints nothing itself.
    invalidateBorder();
  }

  /**
   * Copies the rows into lines only when all of them carry the current editVersion; stale results
   * are dropped without notice.
   */
  static void setItems(LargeTextArea ta, Vector v) {
    if (allVersionsCurrent(v)) {
      Vector newItems = new Vector();
      for (Enumeration e = v.elements(); e.hasMoreElements(); ) {
        newItems.addElement(e.nextElement());
      }
      ta.lines = newItems;
    }
  }

  static boolean isCurrent(Vector v) {
    return allVersionsCurrent(v);
  }

  static Vector getPendingItems(LargeTextArea ta) {
    return ta.spans;
  }

  static Vector getItems(LargeTextArea ta) {
    return ta.lines;
  }

  static void replaceItems(LargeTextArea ta, Vector source, Vector destination) {
    ta.layoutSpans(source, destination);
  }

  static int getSelectedRow(LargeTextArea ta) {
    return ta.selectedRow;
  }

  static int getLineHeight(LargeTextArea ta) {
    return ta.lineHeight;
  }

  /**
   * Text is anchored at its bottom, 2 px above the bottom of its row: this is the distance from
   * that anchor up to the row's top.
   */
  static int getCaretYOffset(LargeTextArea ta) {
    return ta.lineHeight - 2;
  }
}
