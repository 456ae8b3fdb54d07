/*
 * Implements a task handler that sets the contact form's header to the current search text in
 * quotes. For example, the search text ann gives "Search results for 'ann'".
 */
package unnamed;

final class SearchResultsHandler implements TaskHandler {
    private final ContactSearchController controller;

    SearchResultsHandler(ContactSearchController controller) {
        this.controller = controller;
    }

    public final void handle(SettingsStore params) {
        ContactSearchController.getContactForm(this.controller).setHeaderText("Search results for '" + ContactSearchController.getContactForm(this.controller).getSearchText() + "'");
    }
}
