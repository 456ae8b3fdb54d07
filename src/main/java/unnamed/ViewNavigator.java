package unnamed;

/**
 * Routes address-picker events to the form: dismissed goes to BCC, selected to CC, opened to To.
 */
final class ViewNavigator implements ScreenListener {
    private final DisplayController controller;

    ViewNavigator(DisplayController controller) {
        this.controller = controller;
    }

    public final void onEntryDismissed(Address address) {
        DisplayController.addBccOf(this.controller, address);
    }

    public final void onEntrySelected(Address address) {
        DisplayController.addCcOf(this.controller, address);
    }

    public final void onEntryOpened(Address address) {
        DisplayController.addToOf(this.controller, address);
    }

    /**
     * Any list change puts the compose form back on screen.
     */
    public final void onListChanged() {
        DisplayController.displayOf(this.controller).setCurrent(DisplayController.formOf(this.controller));
    }
}
