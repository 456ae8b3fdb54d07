/*
 * Turns GalSearch callbacks into screen changes for a ContactSearchController. Errors and empty
 * results return to the search form with a status message, while non-empty results go to the
 * results controller.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

final class ContactSearchListener implements GalSearchListener
{
    private final ContactSearchController resultController;
    private final ContactSearchController controller;
    
    ContactSearchListener(final ContactSearchController controller, final ContactSearchController resultController) {
        this.controller = controller;
        this.resultController = resultController;
    }
    
    /**
     * The error text replaces the form's status line.
     */
    public final void onError(final String message) {
        ContactSearchController.getSearchForm(this.controller).showStatus(message);
        AppController.transitionTo(41);
    }
    
    public final void onResults(final Vector entries) {
        // Records the search text as the results' query, then wraps each DirectoryEntry as a
        // SearchContact whose address pairs the entry's location with its display name, keeping
        // the order received.
        if (entries.size() > 0) {
            ContactSearchController.getContactForm(this.controller).setSearchQuery(ContactSearchController.getSearchForm(this.controller).getSearchText());
            final SearchResultsController contactForm = ContactSearchController.getContactForm(this.controller);
            // Wrap each directory entry for display in the result list
            final Vector contacts = new Vector(entries.size());
            final Enumeration enumeration = entries.elements();
            while (enumeration.hasMoreElements()) {
                final DirectoryEntry entry = (DirectoryEntry)enumeration.nextElement();
                final SearchContact contact;
                (contact = new SearchContact()).address = new Address(entry.location, entry.displayName);
                contact.displayName = entry.displayName;
                contact.contact = entry;
                contacts.addElement(contact);
            }
            contactForm.showResults(contacts, this.resultController, this.controller.contactSelectable, ContactSearchController.isSingleChoice(this.controller));
        }
        else {
            // An empty list shows the term in quotes, such as No results for 'smith', and returns
            // to panel 41.
            ContactSearchController.getSearchForm(this.controller).showStatus("No results for '" + ContactSearchController.getSearchForm(this.controller).getSearchText() + "'");
            AppController.transitionTo(41);
        }
    }
}
