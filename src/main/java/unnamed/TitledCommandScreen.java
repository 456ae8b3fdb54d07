/*
 * Shows a titled, scrollable list of CommandForm rows and turns key presses, button presses and
 * menu commands into ItemListListener calls. Each row goes into a vertical container inside a
 * ScrollPane, and the screen listens to the row's focus changes, actions and input. Focusing a row
 * adds that row's commands to the canvas, and leaving it removes them. Back and Close stay
 * registered from construction and map to onShow and onHide. Any other command goes to onCommand
 * with the last focused row's user data.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Titled screen listing items, each with its own commands.
 */
public class TitledCommandScreen
  extends TitledFormScreen
  implements CommandListener, MembershipListener, ComponentListener, ItemActionListener
{
  /**
   * Last focused item. onSelectionChanged does not clear it, so commands still go to the item focused
   * last.
   */
  private Component currentItem = null;
  /**
   * Receives every command this screen resolves; it is called without a null check, so it must be
   * set.
   */
  private ItemListListener callback = null;
  private String title = null;
  private Component container = null;
  private ScrollPane scroller = null;
  private Command backCommand = new Command("Back", Command.BACK, 300);
  private Command closeCommand = new Command("Close", Command.EXIT, 300);

  public TitledCommandScreen(GameCanvasHost canvas, AccountSettings settings,
      ItemListListener callback, String title)
  {
    super(canvas, settings);

    // The inherited canvas field is the one the later addCommand2 and removeCommand2 calls use.
    this.canvas = canvas;
    this.callback = callback;
    this.title = title;

    container = new Component(new VerticalLayout((byte)0));
    container.requestPreferredSize();
    scroller = new ScrollPane(container);
    scroller.requestPreferredSize();
    // The scroll pane goes on the root layer, then sizes are requested from the inside out before
    // the screen is made visible.
    getRootLayer().addAt(scroller, 100);
    getRootLayer().requestPreferredSize();
    setColorRecursive(2, 16777215);
    setVisible(true);
    requestPreferredSize();
    canvas.addCommand2(this, backCommand);
    canvas.addCommand2(this, closeCommand);
    ((TitledFormScreen)this).titleItem.setTitle(title);
  }

  protected final String getTitle()
  {
    return title;
  }

  public final void setTitle(String title)
  {
    // The stored title and the title item are kept in step, then the screen repaints.
    this.title = title;
    ((TitledFormScreen)this).titleItem.setTitle(title);
    repaint();
  }

  public final void clear()
  {
    container.removeAll();
  }

  public final void showItem(String label, Command action, Command[] commands, Object userData)
  {
    showItemWithListener(label, null, action, commands, userData);
  }

  public final void showItemWithListener(String label, ImageComponent image, Command action, Command[] commands, Object userData)
  {
    CommandForm item = new CommandForm(label, image, action, commands, userData);
    item.requestPreferredSize();
    item.addComponentListener(this);
    item.addActionListener(this);
    // Each row gets its own InputStateMachine, and its events arrive in itemAdded.
    item.setOwner(new InputStateMachine());
    item.getOwner().addListener(this);
    item.setColor(2, 16777215);
    item.setColorRecursive(2, 16777215);
    // A new row needs size requests up through the root layer and the screen, then a relayout,
    // before it shows.
    container.add(item);
    container.requestPreferredSize();
    getRootLayer().requestPreferredSize();
    requestPreferredSize();
    container.relayout();
  }

  public void commandAction(Command command, Displayable displayable)
  {
    if (command == backCommand) {
      callback.onShow();
      return;
    }
    if (command == closeCommand) {
      callback.onHide();
      return;
    }
    
    // Commands other than Back and Close are dropped while no CommandForm has been focused.
    if (currentItem == null || !(currentItem instanceof CommandForm)) {
      return;
    }
    CommandForm form = (CommandForm)currentItem;
    callback.onCommand(form.userData, command);
  }

  public final void itemRemoved(InputEvent event)
  {
  }

  public final void itemAdded(InputEvent event)
  {
    int key = KeyCodeMapper.mapKeyToCode(event);
    CommandForm form = null;

    // Mapped codes 2 and 10 both fire the focused row's left command, the same action
    // handleButtonPress takes; other codes are ignored.
    switch (key) {
    case 2:
    case 10:
      if (currentItem == null || !(currentItem instanceof CommandForm)) {
        return;
      }
      form = (CommandForm)currentItem;
      callback.onCommand(form.userData, form.leftCommand);
      break;
    }
  }

  public void onItemFocused(Component item)
  {
    // A null focus leaves both currentItem and the canvas commands unchanged.
    if (item == null) {
      return;
    }

    currentItem = item;

    if (item instanceof CommandForm) {
      CommandForm form = (CommandForm)item;

      // The left command is added first, then the extra commands in order; onSelectionChanged removes the
      // same set.
      canvas.addCommand2(this, form.leftCommand);

      if (form.commands != null)
        for (int index = 0; index < form.commands.length; ++index)
          canvas.addCommand2(this, form.commands[index]);
    }
  }

  public final void onSelectionChanged(Component item)
  {
    // Only CommandForm rows added commands on focus, so other items have nothing to remove.
    if (item == null || !(item instanceof CommandForm)) {
      return;
    }
    CommandForm form = (CommandForm)item;

    canvas.removeCommand2(this, form.leftCommand);

    if (form.commands != null)
      for (int index = 0; index < form.commands.length; ++index)
        canvas.removeCommand2(this, form.commands[index]);
  }

  /**
   * Always reports the press as handled, even when no row is focused and nothing is sent.
   */
  public final boolean handleButtonPress(Component item)
  {
    if (currentItem == null || !(currentItem instanceof CommandForm)) {
      return true;
    }
    CommandForm form = (CommandForm)currentItem;

    callback.onCommand(form.userData, form.leftCommand);

    return true;
  }

  /**
   * These capability checks return true with no condition.
   */
  public final boolean canOpenMessage()
  {
    return true;
  }

  public final boolean canShowMenu()
  {
    return true;
  }

  public final boolean canRefresh()
  {
    return true;
  }

  /**
   * Both getters return the last focused item, which may be a row that has since lost focus.
   */
  public final Component focusedComponent()
  {
    return currentItem;
  }

  public final Component getCurrentItem()
  {
    return currentItem;
  }

  protected final boolean showsTitle()
  {
    return true;
  }

  public final void onResult(AbstractFont event)
  {
    // A new font changes row sizes, so the same size requests and relayout as in
    // showItemWithListener follow.
    setFontRecursive(event);
    container.requestPreferredSize();
    getRootLayer().requestPreferredSize();
    requestPreferredSize();
    container.relayout();
  }
}
