package unnamed;

/**
 * A listener that shows the current folder's name in the title.
 */
final class TitleUpdater implements TaskHandler {
  private final InboxList owner;

  TitleUpdater(InboxList owner) {
    this.owner = owner;
  }

  public void handle(SettingsStore settings) {
    ((TitledFormScreen) owner).titleItem.setTitle(InboxList.folderOf(owner) 
        == null ? "" : InboxList.folderOf(owner).name);
    ((TitledFormScreen) owner).titleItem.repaint();
  }
}
