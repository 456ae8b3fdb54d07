/*
 * Works through owner.tooltipQueue, one entry at a time, until no entry is waiting. An entry in
 * state 0 is shown as a popup next to its panel's focused child and moves to state 1. An entry in
 * state 2 has its popup hidden and moves to state 3. The queue is scanned under its lock, the
 * popup work runs outside the lock, and the state is checked again under the lock before it moves
 * on.
 */
package unnamed;

/**
 * Shows queued tooltip messages in a popup, and hides the popup of messages
 * that are fading out.
 */
final class MessageDrawer implements TaskHandler {
    private final MessageViewer owner;

    MessageDrawer(MessageViewer owner) {
        this.owner = owner;
    }

    public final void handle(SettingsStore action) {
        PendingAction next;
        while (true) {
            next = null;
            synchronized (owner.tooltipQueue) {
                for (int i = 0; i < owner.tooltipQueue.size(); ++i) {
                    PendingAction action2;
                    action2 = (PendingAction) owner.tooltipQueue
                            .elementAt(i);

                    if (action2.state == 0
                        || action2.state == 2) {
                        next = action2;
                        break;
                    }
                }
                // The loop's only exit is this point, where no entry is in state 0 or 2.
                if (next == null) return;

            }
            if (next.state == 2) {
                next.popup.hide();
                next.panel.repaint();
                synchronized (owner.tooltipQueue) {
                    // The state is checked again because it may have changed while the popup was
                    // being hidden without the lock, and that newer value must not be overwritten.
                    if (next.state == 2) {
                        next.state = 3;
                    }
                }
                continue;
            }

            // The text width plus the width of one "W" gives some padding. For example, 150 + 10 =
            // 160.
            int popupWidth
                = MessageViewer.getOwnerCanvas(owner).stringWidth(next.message)
                + MessageViewer.getOwnerCanvasAlt(owner).stringWidth("W");

            // A popup that would run past the manager's right edge is narrowed. For example, with
            // a manager width of 240, a child at x 100 and a width of 160, 260 > 240, so the width
            // becomes 240 - 100 - scrollbar width - border width.
            if (next.panel.getManager().getWidth()
                < next.panel.getFocusedChild().getX() + popupWidth) {
                popupWidth = next.panel.getManager().getWidth()
                    - next.panel.getFocusedChild().getX()
                    - MessageViewer.getBodyScroller().getScrollbarWidth()
                    - next.popup.getBorderWidth();
            }

            TextItem callback;
            callback = new TextItem("", 4);
            callback.setColor(7, 13421772);
            callback.setBounds(0, 0, popupWidth, 10);
            callback.setText(next.message);
            callback.requestPreferredSize();
            next.popup.setGap(0, 0);
            next.popup.setColor(7, 13421772);
            next.popup.setLayout(new DockLayout());
            next.popup.setAnchorIndex(LayerPanel.overlayIndex);
            next.popup.add(callback);
            next.popup.requestPreferredSize();
            // The popup sits at the focused child's x, at the panel's preferred height. Its height
            // comes from the wrapped text item.
            next.popup.showAt(next.panel.getManager(), next.panel,
                    next.panel.getFocusedChild().getX(),
                    next.panel.getPreferredHeight(), popupWidth,
                    callback.getPreferredHeight(), false);
            next.panel.repaint();
            synchronized (owner.tooltipQueue) {
                if (next.state == 0) {
                    next.state = 1;
                }
            }
        }
    }
}
