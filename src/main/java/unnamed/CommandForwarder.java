/*
 * Turns each ItemListListener callback into a commandAction call on the owner's results, always
 * with a null displayable: onCommand passes the given command on and ignores its source, onShow
 * sends the owner's searchAgainCommand and onHide sends its closeCommand.
 */
package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Command forwarder. Passes the ItemListListener callbacks
 * on to the owner's results as command actions.
 */
final class CommandForwarder
  implements ItemListListener
{
  private final SearchResultsController owner;

  CommandForwarder(SearchResultsController owner)
  {
    this.owner = owner;
  }

  public final void onCommand(Object source, Command command)
  {
    SearchResultsController.getResults(owner).commandAction(command, null);
  }

  public final void onShow()
  {
    SearchResultsController.getResults(owner)
      .commandAction(owner.searchAgainCommand, null);
  }

  public final void onHide()
  {
    SearchResultsController.getResults(owner)
      .commandAction(owner.closeCommand, null);
  }
}
