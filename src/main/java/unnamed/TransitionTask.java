/*
 * Startup step that prepares the transition, initialises the controller with the title screen,
 * then sets init state 2 and state 5. Any Throwable, errors included, instead sets init state 3
 * and shows the startup error.
 */
package unnamed;

final class TransitionTask implements TaskHandler {
    private final TransitionStarter starter;

    TransitionTask(final TransitionStarter starter) {
        this.starter = starter;
    }

    public final void handle(final SettingsStore parameters) {
        try {
            AppController.prepareTransition();
            AppController.initialise(TransitionStarter.getController(starter), TransitionStarter.getTitleScreen(starter));
            AppController.setInitState(2);
            AppController.setState(5);
        } catch (Throwable e) {
            AppController.setInitState(3);
            AppController.showStartupError(TransitionStarter.getController(starter), e);
        }
    }
}
