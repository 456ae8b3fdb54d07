/*
 * Builds a wait panel: a status label and an animated progress bar stacked in one container on the
 * root layer, with a Cancel command, and registers it with the main canvas. showSearchingFor and
 * onResult change the label's text or every item's font, then ask each level for a new preferred
 * size, from the innermost item out to the panel, and finally relayout the container.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Wait panel shown while a directory search runs, registered as panel 42. Its Cancel command goes
 * to the canvas command listener, which state 42 sets to the search controller.
 */
public final class SearchingScreen extends TitledFormScreen
{
    private Component mainContainer;
    private TextItem statusLabel;
    public Command cancelCommand;
    
    public SearchingScreen(final AccountSettings settings) {
        super(AppController.getMainCanvas(), settings);
        // Type 7 is Command.EXIT.
        this.cancelCommand = new Command("Cancel", 7, 200);
        this.mainContainer = new Component();
        (this.statusLabel = new TextItem("")).requestPreferredSize();
        this.statusLabel.setFocusable(false);
        this.mainContainer.add(this.statusLabel);
        // The bar is 20 narrower than the canvas, as in the other wait popups.
        final ProgressBar bar = new ProgressBar(((Displayable)AppController.getMainCanvas()).getWidth() - 20, ProgressBar.STYLE_ANIMATED);
        bar.setFocusable(false);
        bar.setColors(0xB1DDFF, 0);
        this.mainContainer.add(bar);
        this.mainContainer.requestPreferredSize();
        this.getRootLayer().add(this.mainContainer);
        ((GameCanvasHost)AppController.getMainCanvas()).addCommand2(this, this.cancelCommand);
        // 16777215 is 0xFFFFFF, white, set in colour slot 2 of the panel and everything under it.
        this.setColorRecursive(2, 16777215);
        this.getRootLayer().requestPreferredSize();
        this.requestPreferredSize();
        ((GameCanvasHost)AppController.getMainCanvas()).addPanel(this, 42);
    }
    
    protected final String getTitle() {
        return "Search Company Directory";
    }
    
    public final void showSearchingFor(final String term) {
        this.statusLabel.setText("Searching for '" + term + "'...");
        // Sizes are re-requested from the label outward, so a longer search term changes the size
        // each enclosing level asks for.
        this.statusLabel.requestPreferredSize();
        this.mainContainer.requestPreferredSize();
        this.getRootLayer().requestPreferredSize();
        this.requestPreferredSize();
        this.mainContainer.relayout();
    }
    
    protected final boolean showsTitle() {
        return true;
    }
    
    /**
     * Applies the delivered font to the title and to every item in the container, then re-sizes
     * and relayouts in the same order as showSearchingFor.
     */
    public final void onResult(final AbstractFont result) {
        this.titleItem.setFont(result);
        this.mainContainer.setFontRecursive(result);
        this.mainContainer.requestPreferredSize();
        this.getRootLayer().requestPreferredSize();
        this.requestPreferredSize();
        this.mainContainer.relayout();
    }
}
