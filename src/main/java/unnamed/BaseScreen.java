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

  Component root = null;
  Component footer = null;
  Component buttonBar = null;
  KeyScrollPane scrollPane = null;
  // The same containers under the names the screens use: the content area, the button bar and
  // the scroll pane.
  Component ui, UI, content, contentArea, mainContainer, layoutRoot, contentRoot;
  KeyScrollPane listView;


  /**
   * Footer holds the content root first and the button bar after it, wrapped in a scroll pane.
   */
  BaseScreen(AccountSettings settings)
  {
    super(AppController.getCurrentDisplay(), settings);

    footer = new Component();
    footer.setColor(7, 0xffffff);
    root = new Component();
    root.setColor(7, 0xffffff);
    footer.add(root);

    buttonBar = new Component(new CenteredRowLayout());
    buttonBar.setColor(7, 0xffffff);
    footer.add(buttonBar);

    scrollPane = new KeyScrollPane(footer, (byte) 0);
    ui = UI = content = contentArea = mainContainer = layoutRoot = root;
    contentRoot = buttonBar;
    listView = scrollPane;
    getRootLayer().addAt(scrollPane, 100);
    setColorRecursive(2, 0xffffff);
    getRootLayer().requestPreferredSize();
    requestPreferredSize();
  }

  /**
   * Removes the button from the bar, sets its position to -1, refocuses and relays out. Null is
   * ignored.
   */
  public final void hideCommand(HighlightButton button)
  {
    if(button != null)
    {
      buttonBar.remove2(button);
      button.setPosition(-1);
      buttonBar.focusFirst();
      buttonBar.requestPreferredSize();
      footer.requestPreferredSize();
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
        footer.requestPreferredSize();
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
      // Each change refocuses the first button and re-measures the bar and footer before relayout.
      buttonBar.focusFirst();
      buttonBar.requestPreferredSize();
      footer.requestPreferredSize();
      buttonBar.relayout();
      repaint();
    }
  }

  protected final void refreshLayout()
  {
    root.requestPreferredSize();
    getRootLayer().requestPreferredSize();
    requestPreferredSize();
    root.relayout();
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

  public final boolean isBusy()
  {
    return locked;
  }

  protected final void setBusy(boolean locked)
  {
    this.locked = locked;
  }

  public boolean isValid()
  {
    return true;
  }

  public String[] getErrors()
  {
    return new String[0];
  }

  public abstract String[] getWarnings();

  public abstract void populate(AccountSettings settings);

  public abstract void save(AccountSettings settings);


  //
  // Component impl

  protected void onAdded()
  {
    super.onAdded();
    root.relayout();
    repaint();
  }

  //
  // EventHandler impl.

  public final void onEvent(ValueHolder val)
  {
  }


  //
  // helper methods

  protected static void addToScreen(Component masterPanel, Component panel,
                                 boolean main)
  {
    // Measured before it is added. Only main panels take focus.
    panel.requestPreferredSize();
    panel.setFocusable(main);
    masterPanel.add(panel);
  }

  // The names the screens use for addToScreen.
  protected static void addRow(Component masterPanel, Component panel, boolean main) { addToScreen(masterPanel, panel, main); }
  protected static void addComponent(Component masterPanel, Component panel, boolean main) { addToScreen(masterPanel, panel, main); }
  protected static void addLabel(Component masterPanel, Component panel, boolean main) { addToScreen(masterPanel, panel, main); }
  protected static void addToRow(Component masterPanel, Component panel, boolean main) { addToScreen(masterPanel, panel, main); }
  protected static void addItem(Component masterPanel, Component panel, boolean main) { addToScreen(masterPanel, panel, main); }
  protected static void appendItem(Component masterPanel, Component panel, boolean main) { addToScreen(masterPanel, panel, main); }

  // The names the screens use for hideCommand, insertButton, addButton, refreshLayout and setColorRecursive.
  public final void removeButton(HighlightButton button) { hideCommand(button); }
  public final void addAt(HighlightButton button, int pos) { insertButton(button, pos); }
  public final void showCommand(HighlightButton button) { addButton(button); }
  protected final void refresh() { refreshLayout(); }
  protected final void refreshCommands() { refreshLayout(); }
  protected final void setStyle(int index, int color) { setColorRecursive(index, color); }


  public boolean handleCommand(Command command)
  {
    return false;
  }

  //
  // Screen impl

  public final void onResult(AbstractFont fm)
  {
    // Settings are loaded again on every font change, before the content is re-measured.
    populate(settings);
    refreshLayout();
  }

  //
  // TitledFormScreen impl. for title

  /**
   * Always has title.
   */
  protected final boolean showsTitle()
  {
    return true;
  }

  protected String getTitle()
  {
    return null;
  }

}
