/*
 * Drives the company-directory lookup. show resets the search form and moves to panel 41.
 * commandAction turns each command from the search form, the searching screen, the results
 * controller and the contact editor into a lookup, a callback or a screen change. GalSearch
 * reports back through ContactSearchListener, which reads this object's private state through the
 * static accessors at the end. The caller's ScreenListener receives picked addresses and is told
 * through onListChanged when the flow ends, while the flags set by show decide which address
 * commands are offered.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.pim.PIMException;

public final class ContactSearchController implements CommandListener, ItemActionListener
{
    private SearchForm searchForm;
    private SearchingScreen resultsForm;
    private SearchResultsController contactForm;
    private ContactEditor detailsScreen;
    private Command emailCommand;
    private ScreenListener navigationCallback;
    private GalSearch searchFlow;
    /**
     * Package-visible and read directly by ContactSearchListener when results arrive.
     */
    boolean contactSelectable;
    private boolean singleChoice;
    
    /**
     * The contactForm parameter is the contact editor, kept as detailsScreen. The field
     * contactForm is the separate results controller created here, and that controller's save
     * command is added to the editor's menu.
     */
    public ContactSearchController(final Display display, final AccountSettings settings, final ContactEditor contactForm) {
        this.emailCommand = new Command("Email Contact", 1, 250);
        this.contactSelectable = false;
        this.singleChoice = false;
        this.searchFlow = new GalSearch(new ContactSearchListener(this, this));
        this.searchForm = new SearchForm(settings);
        this.searchForm.setListener(this);
        this.resultsForm = new SearchingScreen(settings);
        this.contactForm = new SearchResultsController(settings);
        this.detailsScreen = contactForm;
        ((GameCanvasHost)AppController.getMainCanvas()).addCommand2(contactForm, this.contactForm.saveContactCommand);
    }
    
    public final SearchForm getSearchForm() {
        return this.searchForm;
    }
    
    public final SearchingScreen getResultsForm() {
        return this.resultsForm;
    }
    
    public final SearchResultsController getContactForm() {
        return this.contactForm;
    }
    
    /**
     * Stores the callback and the two flags for the rest of the flow, then resets the form text to
     * initialValue before showing panel 41, the id SearchForm registers under.
     */
    public final void show(final ScreenListener navigationCallback, final boolean b, final boolean singleChoice, final String initialValue) {
        this.navigationCallback = navigationCallback;
        this.contactSelectable = b;
        this.singleChoice = singleChoice;
        this.searchForm.resetWith(initialValue);
        AppController.transitionTo(41);
    }
    
    /**
     * Dispatches by command identity, except for the save command, which is matched by its label
     * ignoring case, so any command labelled "Save Contact" reaches it.
     */
    public final void commandAction(final Command cmd, final Displayable d) {
        if (cmd == this.searchForm.cancelCommand) {
            this.navigationCallback.onListChanged();
            return;
        }
        if (cmd == this.searchForm.searchCommand) {
            final String searchTerm = this.searchForm.getSearchText();
            // A null, empty or blank term never starts a lookup. The form shows a message and
            // repaints instead.
            if (searchTerm == null || searchTerm.trim().equals("")) {
                this.searchForm.showStatus("You must supply a search term");
                this.searchForm.repaint();
                return;
            }
            this.resultsForm.showSearchingFor(searchTerm);
            AppController.transitionTo(42);
            // Cancelling on the searching screen sets this flag, so each new lookup clears it
            // first.
            this.searchFlow.setCancelled(false);
            this.searchFlow.startLookup(searchTerm, 19);
        }
        else if (cmd == this.resultsForm.cancelCommand) {
            this.searchFlow.setCancelled(true);
            this.navigationCallback.onListChanged();
        }
        else if (cmd == this.contactForm.moreResultsCommand) {
            // Repeats the lookup with the term still in the form, but with 20 instead of 19 as the
            // second argument.
            final String searchTerm = this.searchForm.getSearchText();
            this.resultsForm.showSearchingFor(searchTerm);
            AppController.transitionTo(42);
            this.searchFlow.setCancelled(false);
            this.searchFlow.startLookup(searchTerm, 20);
        }
        else if (cmd == this.contactForm.addToCommand) {
            // The add-to, add-cc and add-bcc commands pass the selected contact's address to
            // onEntryOpened, onEntrySelected and onEntryDismissed respectively. All three end the
            // flow with onListChanged even when nothing is selected.
            if (this.contactForm.getSelectedContact() != null) {
                this.navigationCallback.onEntryOpened(this.contactForm.getSelectedContact().address);
            }
            this.navigationCallback.onListChanged();
        }
        else if (cmd == this.contactForm.addCcCommand) {
            if (this.contactForm.getSelectedContact() != null) {
                this.navigationCallback.onEntrySelected(this.contactForm.getSelectedContact().address);
            }
            this.navigationCallback.onListChanged();
        }
        else if (cmd == this.contactForm.addBccCommand) {
            if (this.contactForm.getSelectedContact() != null) {
                this.navigationCallback.onEntryDismissed(this.contactForm.getSelectedContact().address);
            }
            this.navigationCallback.onListChanged();
        }
        else if (cmd.getLabel().equalsIgnoreCase("Save Contact")) {
            if (this.contactForm.getSelectedContact() != null) {
                try {
                    // The save is attempted only when a contact is selected. Success or any
                    // failure sets the results title, and the follow-up task is enqueued whatever
                    // the outcome.
                    this.detailsScreen.saveContact(this.contactForm.getSelectedContact().contact);
                    this.contactForm.updateTitle("Contact saved");
                }
                catch (final PIMException pe) {
                    AppLog.logWarn("Failed to save contact to device " + pe);
                    this.contactForm.updateTitle("Contact not saved");
                }
                catch (final Exception e) {
                    this.contactForm.updateTitle("Contact not saved");
                    // Duplicate-name errors are logged as a save failure. Any other exception is
                    // logged as unexpected, with only its message.
                    if (PIMSyncHandler.isDuplicateNameError(e)) {
                        AppLog.logWarn("Failed to save contact to device " + e);
                    }
                    else {
                        AppLog.logWarn("Unexpected error adding new contact: " + e.getMessage());
                    }
                }
                TaskQueue.getInstance().enqueue("GalSearch.SaveContact", new SearchResultsHandler(this), null, -3000L, 50);
            }
        }
        else if (cmd == this.contactForm.searchAgainCommand) {
            // Starts over with an empty term.
            this.searchForm.resetWith("");
            AppController.transitionTo(41);
        }
        else if (cmd == this.contactForm.closeCommand) {
            this.navigationCallback.onListChanged();
        }
        else if (cmd == this.contactForm.viewContactCommand) {
            // Nothing happens without a selection.
            if (this.contactForm.getSelectedContact() == null) {
                return;
            }
            this.detailsScreen.setMode(1);
            this.detailsScreen.showContact(this.contactForm.getSelectedContact().contact);
            // The details screen is shared, so commands left from a previous viewing are removed
            // explicitly. A selectable flow gets add-to, plus cc and bcc unless singleChoice, and
            // loses email. Otherwise the address commands go, and email is offered only when a
            // compose view exists and the inbox is synced.
            if (this.contactSelectable) {
                ((GameCanvasHost)AppController.getMainCanvas()).addCommand2(this.detailsScreen, this.contactForm.addToCommand);
                if (!this.singleChoice) {
                    ((GameCanvasHost)AppController.getMainCanvas()).addCommand2(this.detailsScreen, this.contactForm.addCcCommand);
                    ((GameCanvasHost)AppController.getMainCanvas()).addCommand2(this.detailsScreen, this.contactForm.addBccCommand);
                }
                ((GameCanvasHost)AppController.getMainCanvas()).removeCommand2(this.detailsScreen, this.emailCommand);
            }
            else {
                ((GameCanvasHost)AppController.getMainCanvas()).removeCommand2(this.detailsScreen, this.contactForm.addToCommand);
                ((GameCanvasHost)AppController.getMainCanvas()).removeCommand2(this.detailsScreen, this.contactForm.addCcCommand);
                ((GameCanvasHost)AppController.getMainCanvas()).removeCommand2(this.detailsScreen, this.contactForm.addBccCommand);
                if (AppController.getComposeView() != null && AppController.isInboxSynced()) {
                    ((GameCanvasHost)AppController.getMainCanvas()).addCommand2(this.detailsScreen, this.emailCommand);
                }
            }
            AppController.transitionTo(44);
        }
        else if (cmd == this.detailsScreen.workCallCommand) {
            // Each call command builds a tel URI from a different field of the contact currently
            // shown in the editor.
            AppController.openUrl(ContactEditor.toTelUri(this.detailsScreen.contact.title));
        }
        else if (cmd == this.detailsScreen.homeCallCommand) {
            AppController.openUrl(ContactEditor.toTelUri(this.detailsScreen.contact.company));
        }
        else if (cmd == this.detailsScreen.mobileCallCommand) {
            AppController.openUrl(ContactEditor.toTelUri(this.detailsScreen.contact.address));
        }
        else if (cmd == this.detailsScreen.closeCommand) {
            AppController.transitionTo(43);
        }
        else if (cmd == this.emailCommand) {
            // Opens the compose view addressed to the selected contact, with the other two
            // arguments empty, then moves to panel 13.
            AppController.getComposeView().composeTo(this.contactForm.getSelectedContact().address, "", "");
            AppController.transitionTo(13);
        }
    }
    
    /**
     * Fires the search command when comp sits anywhere below the search form, found by walking up
     * its parents until the form or a null parent is reached. The form itself does not match,
     * since only ancestors are compared. Always reports the press as handled.
     */
    public final boolean handleButtonPress(final Component comp) {
        boolean isParent;
        final SearchForm searchForm = this.searchForm;
        Component checkParent = comp;
        final SearchForm checkChild = searchForm;
        // Walk up the parents to find out whether the component lies inside the search form
        while (true) {
            if (checkParent.getParent() == null) {
                isParent = false;
                break;
            }
            if (checkParent.getParent() == checkChild) {
                isParent = true;
                break;
            }
            checkParent = checkParent.getParent();
        }
        if (isParent) {
            this.commandAction(this.searchForm.searchCommand, null);
        }
        return true;
    }
    
    /**
     * All three capability checks answer false.
     */
    public final boolean canOpenMessage() {
        return false;
    }
    
    public final boolean canShowMenu() {
        return false;
    }
    
    public final boolean canRefresh() {
        return false;
    }
    
    /**
     * Static accessors that let ContactSearchListener read private state.
     */
    static SearchForm getSearchForm(final ContactSearchController contactSearchController) {
        return contactSearchController.searchForm;
    }
    
    static SearchResultsController getContactForm(final ContactSearchController contactSearchController) {
        return contactSearchController.contactForm;
    }
    
    static boolean isSingleChoice(final ContactSearchController contactSearchController) {
        return contactSearchController.singleChoice;
    }
}
