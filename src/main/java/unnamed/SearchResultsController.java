package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

/**
 * The directory search results, panel 43: one row per contact. A row opens the contact (View)
 * and offers Save Contact, and Add To, Add Cc and Add Bcc while the search was started to pick
 * addresses; More Results repeats the search for more rows. Back is Search Again. Every command
 * goes to the listener handed to showResults.
 */
public final class SearchResultsController
{
    public Command viewContactCommand = new Command("View", Command.SCREEN, 100);
    public Command addToCommand = new Command("Add To", Command.SCREEN, 110);
    public Command addCcCommand = new Command("Add Cc", Command.SCREEN, 120);
    public Command addBccCommand = new Command("Add Bcc", Command.SCREEN, 130);
    public Command saveContactCommand = new Command("Save Contact", Command.SCREEN, 140);
    public Command moreResultsCommand = new Command("More Results", Command.SCREEN, 150);
    public Command searchAgainCommand = new Command("Search Again", Command.SCREEN, 160);
    public Command closeCommand = new Command("Close", Command.EXIT, 300);

    private static final Integer CONTACT_ICON_ID = new Integer(1000);

    private TitledCommandScreen screen;
    private CommandListener results;
    private String searchQuery = "";

    public SearchResultsController(final AccountSettings settings) {
        this.screen = new TitledCommandScreen(AppController.getMainCanvas(), settings, new CommandForwarder(this), "Search Results");
        ((GameCanvasHost)AppController.getMainCanvas()).addCommand2(this.screen, this.moreResultsCommand);
        ((GameCanvasHost)AppController.getMainCanvas()).addPanel(this.screen, 43);
    }

    public static void registerImage() {
        ImageCache.instance.addImage(new ImageItem3(CONTACT_ICON_ID, "/contact.png"));
    }

    static CommandListener getResults(final SearchResultsController controller) {
        return controller.results;
    }

    public final TitledCommandScreen getScreen() {
        return this.screen;
    }

    /**
     * Replaces the rows with one per SearchContact and shows panel 43.
     */
    public final void showResults(final Vector contacts, final CommandListener listener, final boolean selectable, final boolean single) {
        this.results = listener;
        final Command[] rowCommands;
        if (!selectable) {
            rowCommands = new Command[] { this.saveContactCommand };
        }
        else if (single) {
            rowCommands = new Command[] { this.addToCommand, this.saveContactCommand };
        }
        else {
            rowCommands = new Command[] { this.addToCommand, this.addCcCommand, this.addBccCommand, this.saveContactCommand };
        }
        // The icon is left out when it was not registered or could not be loaded.
        Image icon = null;
        try {
            icon = ImageCache.instance.getImage(CONTACT_ICON_ID);
        }
        catch (IllegalArgumentException e) {
        }
        this.screen.clear();
        final Enumeration enumeration = contacts.elements();
        while (enumeration.hasMoreElements()) {
            final SearchContact contact = (SearchContact)enumeration.nextElement();
            String label = contact.displayName;
            if (StringUtil.isBlank(label)) {
                label = contact.address.getAddress();
            }
            this.screen.showItemWithListener(label, icon != null ? new ImageComponent(icon) : null, this.viewContactCommand, rowCommands, contact);
        }
        setHeaderText("Search results for '" + this.searchQuery + "'");
        AppController.transitionTo(43);
    }

    /**
     * The contact of the focused row, or null when no row has had focus.
     */
    public final SearchContact getSelectedContact() {
        final Component item = this.screen.getCurrentItem();
        if (item instanceof CommandForm && ((CommandForm)item).userData instanceof SearchContact) {
            return (SearchContact)((CommandForm)item).userData;
        }
        return null;
    }

    public final void setSearchQuery(final String query) {
        this.searchQuery = query;
    }

    public final String getSearchText() {
        return this.searchQuery;
    }

    public final void updateTitle(final String title) {
        this.screen.setTitle(title);
    }

    public final void setHeaderText(final String text) {
        updateTitle(text);
    }
}
