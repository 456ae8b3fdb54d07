package unnamed;

/**
 * The option popup of a DropDownChoice. It is kept inside its layer, and when it is taken off the
 * layer by anything other than the choice itself (a layer reset, a screen change), the choice is
 * told that its popup is closed and gets its commands back.
 */
final class SyncAwareList extends ScrollingPopup {
  private final DropDownChoice owner;

  SyncAwareList(DropDownChoice owner) {
    super(true);
    this.owner = owner;
  }

  protected final void onRemoved() {
    super.onRemoved();
    if (owner.popupOpen) {
      owner.popupOpen = false;
      DropDownChoice.restoreCommandsOf(owner);
    }
  }
}
