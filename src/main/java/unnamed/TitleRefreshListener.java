/*
 * Task handler that, when run, calls PanelHeader.getUpdateDelay on its stored header and ignores
 * args.
 */
package unnamed;

final class TitleRefreshListener implements TaskHandler {

  private final PanelHeader titleItem;

  TitleRefreshListener(PanelHeader panelHeader) {
    titleItem = panelHeader;
  }

  public final void handle(SettingsStore args) {
    PanelHeader.getUpdateDelay(titleItem);
  }
}
