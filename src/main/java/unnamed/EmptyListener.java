/*
 * Ignores every address entry event; a list change only sets the application state to 6.
 */
package unnamed;

final class EmptyListener implements ScreenListener {    
    public final void onEntryDismissed(Address address1) {
    }
    
    public final void onEntrySelected(Address address1) {
    }
    
    public final void onEntryOpened(Address address1) {
    }
    
    public final void onListChanged() {
        AppController.setState(6);
    }
}
