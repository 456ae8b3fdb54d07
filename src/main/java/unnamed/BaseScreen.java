package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Screen with title, a scrollable content area and a row of buttons.
 */
public abstract class BaseScreen
extends TitledFormScreen
implements EventHandler
{
  private boolean dirty = false;
  private boolean locked = false;

  Component header = null;
  Component root = null;
  Component buttonBar = null;
  KeyScrollPane scrollPane = null;


  /**
   * Root holds the header first and the button bar after it, wrapped in a scroll pane.
   */
  BaseScreen(AccountSettings settings)
  {
    super(AppController.getCurrentDisplay(), settings);

    root = new Component();
    root.setColor(7, 0xffffff);
    header = new Component();
    header.setColor(7, 0xffffff);
    root.add(header);

    buttonBar = new Component(new CenteredRowLayout());
    buttonBar.setColor(7, 0xffffff);
    root.add(buttonBar);

    scrollPane = new KeyScrollPane(root, (byte) 0);
    getContentContainer().addAt(scrollPane, 100);
    setColorRecursive(2, 0xffffff);
    getContentContainer().requestPreferredSize();
    requestPreferredSize();
  }

  /**
   * Removes the button from the bar, sets its position to -1, refocuses and relays out. Null is
   * ignored.
   */
  public final void setButton(HighlightButton button)
  {
    if(button != null)
    {
      buttonBar.remove2(button);
      button.setPosition(-1);
      buttonBar.focusFirst();
      buttonBar.requestPreferredSize();
      root.requestPreferredSize();
      buttonBar.relayout();
      repaint();
    }
  }

  /**
   * Compares by identity, over the first getChildCount entries only.
   */
  private boolean containsButton(HighlightButton button)
  {
    Component[] children = buttonBar.getChildren();
    for(int i=0; i<buttonBar.getChildCount(); i++)
    {
      if(children[i] == button)
        return true;
    }

    return false;
  }

  /**
   * Inserts the supplied button at the position, unless it is already
   * in the button bar.
   */
  public final void insertButton(HighlightButton button, int pos)
  {
    if(button != null)
    {
      // A pos equal to the child count appends. The range check comes before the duplicate check,
      // so a bad index throws even for a button already present.
      if(pos < 0 || pos > buttonBar.getChildCount())
      {
        throw new IllegalArgumentException("Could not insert button at index: "
                                           + pos + ", number of components: " +
                                           buttonBar.getChildCount());
      }

      if(!containsButton(button))
      {
        buttonBar.insert2(button, pos, 0);
        buttonBar.focusFirst();
        buttonBar.requestPreferredSize();
        root.requestPreferredSize();
        buttonBar.relayout();
        repaint();
      }
    }
  }

  public final void addButton(HighlightButton button)
  {
    if(button != null && !containsButton(button))
    {
      buttonBar.add(button);
      // Each change refocuses the first button and re-measures the bar and root before relayout.
      buttonBar.focusFirst();
      buttonBar.requestPreferredSize();
      root.requestPreferredSize();
      buttonBar.relayout();
      repaint();
    }
  }

  protected final void refreshContent()
  {
    header.requestPreferredSize();
    getContentContainer().requestPreferredSize();
    requestPreferredSize();
    header.relayout();
    titleItem.repaint();
  }

  public final boolean isDirty()
  {
    return dirty;
  }

  protected final void setDirty(boolean dirty)
  {
    this.dirty = dirty;
  }

  public final boolean isLocked()
  {
    return locked;
  }

  protected final void setLocked(boolean locked)
  {
    this.locked = locked;
  }

  public boolean isValid()
  {
    return true;
  }

  public String[] getExtraLabels()
  {
    return new String[0];
  }

  public abstract String[] getLabels();

  public abstract void loadSettings(AccountSettings settings);

  public abstract void saveSettings(AccountSettings settings);


  //
  // Component impl

  protected void onAdded()
  {
    super.onAdded();
    header.relayout();
    repaint();
  }

  //
  // EventHandler impl.

  public final void onEvent(ValueHolder val)
  {
  }


  //
  // helper methods

  protected static void addPanel(Component masterPanel, Component panel,
                                 boolean main)
  {
    // Measured before it is added. Only main panels take focus.
    panel.requestPreferredSize();
    panel.setFocusable(main);
    masterPanel.add(panel);
  }


  public boolean onCommand(Command command)
  {
    return false;
  }

  //
  // Screen impl

  public final void onPaint(Font2 fm)
  {
    // Settings are loaded again on every paint, before the content is re-measured.
    loadSettings(settings);
    refreshContent();
  }

  //
  // TitledFormScreen impl. for title

  /**
   * Always has title.
   */
  protected final boolean hasTitle()
  {
    return true;
  }

  protected String getTitle()
  {
    return null;
  }

}
