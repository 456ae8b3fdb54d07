/*
 * Runnable that queues the two startup steps, a TransitionTask and a ContextListener, on TaskQueue
 * with the same arguments. TransitionTask reads the controller and title screen back through the
 * static getters.
 */
package unnamed;

final class TransitionStarter implements Runnable {
    private final TitleScreen titleScreen;
    private final AppController controller;

    TransitionStarter(final AppController controller, final TitleScreen title) {
        this.controller = controller;
        this.titleScreen = title;
    }

    public final void run() {
        TaskQueue.getInstance().enqueue("Controller.doTransition1", new TransitionTask(this), null, 0, 50);
        TaskQueue.getInstance().enqueue("Controller.doTransition2", new ContextListener(this), null, 0, 50);
    }

    static TitleScreen getTitleScreen(TransitionStarter starter) {
        return starter.titleScreen;
    }

    static AppController getController(TransitionStarter starter) {
        return starter.controller;
    }
}
