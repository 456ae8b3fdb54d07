package unnamed;

public class ScrollingPopup extends Component {
  private int anchorIndex = LayerPanel.topIndex;
  private int maxHeight;
  private boolean shown;
  private boolean openUpward;

  public ScrollingPopup(boolean openUpward) {
    this.openUpward = openUpward;

    setManager(manager);
    anchorIndex = LayerPanel.topIndex;

    setFont(Theme.getLookAndFeel().getFont());
  }

  public final void setAnchorIndex(int anchorIndex) {
    this.anchorIndex = anchorIndex;
  }

  public final void showAt(LayerPanel panel, Component component, int x, int y, int width, int height, boolean focus) {
    // Converts the offset into coordinates of the top-most ancestor by adding each parent's
    // position. A component at x 10 inside a parent at x 30, with offset 5, gives 45.
    int targetX = component.getX() + x;
    int targetY = component.getY() + y;

    Component parent = component.getParent();

    while (parent != null) {
      targetX += parent.getX();
      targetY += parent.getY();

      parent = parent.getParent();
    }

    Component layer = panel.getOrCreateLayer(anchorIndex, true);
    maxHeight = layer.getHeight();

    if (openUpward) {
      // This is the overflow past the layer bottom; a positive value moves the popup up by that
      // much. Example: y 200, height 80, border 2 and layer height 240 give 42, so y becomes 158.
      int heightAvailable = targetY + height + getBorderWidth() - maxHeight;
      setBounds(targetX,
                targetY - Math.max (0, heightAvailable),
                width,
                height);
    } else {
      setBounds(targetX,
                targetY,
                width,
                height);
    }

    // If first time being shown, display for first time
    if (!shown) {
      // The popup is added to the layer only once; later calls only move it.
      shown = true;
      layer.addAt(this, -1);
    }

    // If autofocus is requested, set as current focus
    if (focus) {
      layer.setFocus(this);
      panel.setCurrentIndex(anchorIndex);
    }

    // Lay out the layer again
    layer.relayout();
    invalidateBorder();
  }

  /**
   * Queries whether or not the component is being shown.
   *
   * @return true if the component is being displayed, false otherwise
   */
  public final boolean isShown() {
    return shown;
  }

  protected final void onAdded() {
    // Keep an upward-opening popup inside the layer
    if (openUpward) {
      // Clamps the popup inside the layer: it is moved to maxHeight minus its preferred height
      // minus 2.
      if ((y + preferredHeight) > maxHeight) {
        int newY = maxHeight - preferredHeight - 2;
        setBounds(x, newY, width, height);
      }
    }
  }

  protected void onRemoved() {
    // Any removal clears shown, so the next showAt adds the popup again.
    shown = false;
  }

  public void hide()
  {
    if (shown)
    {
      shown = false;
      // The layer is looked up by anchorIndex, which must still match the value used when showAt
      // added the popup.
      Component layer = manager.getOrCreateLayer(anchorIndex, true);
      layer.remove2(this);
      layer.relayout();
    }
  }
}
