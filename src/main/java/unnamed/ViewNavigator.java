/*
 * Forwards address-picker callbacks to a ComposeView: a dismissed address goes to Bcc, a selected
 * one to Cc and an opened one to To, and a list change shows the compose form again on its
 * display.
 */
package unnamed;

final class ViewNavigator implements ScreenListener {
    private final ComposeView controller;

    ViewNavigator(ComposeView controller) {
        this.controller = controller;
    }

    public final void onEntryDismissed(Address address) {
        ComposeView.addBccOf(this.controller, address);
    }

    public final void onEntrySelected(Address address) {
        ComposeView.addCcOf(this.controller, address);
    }

    public final void onEntryOpened(Address address) {
        ComposeView.addToOf(this.controller, address);
    }

    public final void onListChanged() {
        ComposeView.displayOf(this.controller).setCurrent(ComposeView.formOf(this.controller));
    }
}
