/*
 * Button action that hides its popup and then exits through AppController.exit.
 */
package unnamed;

final class ExitListener implements ActionListener
{
    private final PopupDialog screen;

    ExitListener(final PopupDialog screen)
    {
        this.screen = screen;
    }

    public final void actionPerformed(final HighlightButton button)
    {
        this.screen.hide();
        AppController.exit();
    }
}
