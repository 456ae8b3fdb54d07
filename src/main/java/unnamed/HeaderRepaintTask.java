/*
 * Refreshes the owner header's badge content when there is any, then invalidates the header's
 * border and repaints it.
 */
package unnamed;

final class HeaderRepaintTask implements Runnable {

  private final PanelHeader owner;

  HeaderRepaintTask(PanelHeader panelHeader) {
    this.owner = panelHeader;
  }

  public final void run() {
    if (PanelHeader.getContent(this.owner) != null) {
      BadgeItem.refresh((BadgeItem) PanelHeader.getContent(this.owner));
    }
    this.owner.invalidateBorder();
    this.owner.repaint();
  }
}
