/*
 * Search-term entry screen, built completely in its constructor: a hidden status line above a
 * labelled, bordered text field, with Search and Cancel commands, registered as panel 41.
 * resetWith and showStatus change the status line and field. They then request preferred sizes
 * from the inner container up to the screen and relayout, so the new text or visibility takes
 * effect. onResult does the same after a font change.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class SearchForm extends TitledFormScreen
{
    private Component mainContainer;
    private Component searchRow;
    private ValidatedTextField searchField;
    private TextItem statusLabel;
    public Command searchCommand;
    public Command cancelCommand;
    
    public SearchForm(final AccountSettings settings) {
        super(AppController.getMainCanvas(), settings);
        this.searchCommand = new Command("Search", 1, 100);
        // Cancel uses MIDP command type 7, EXIT, while Search uses type 1, SCREEN.
        this.cancelCommand = new Command("Cancel", 7, 200);
        this.mainContainer = new Component();
        (this.statusLabel = new TextItem("")).requestPreferredSize();
        // Hidden and non-focusable until showStatus gives it a message.
        this.statusLabel.setVisible(false);
        this.statusLabel.setFocusable(false);
        this.mainContainer.add(this.statusLabel);
        this.searchRow = new Component(new FlowLayout());
        final LabelItem searchLabel = new LabelItem("Enter search term: ");
        searchLabel.setFocusable(false);
        this.searchRow.add(searchLabel);
        this.searchField = new NotifyingTask(AppController.getMidlet(), "");
        ((Component)this.searchField).setDecorator(new RoundBorder(3238854, 5921632));
        ((Component)this.searchField).requestPreferredSize();
        this.searchRow.add(this.searchField);
        this.searchRow.requestPreferredSize();
        this.mainContainer.add(this.searchRow);
        this.mainContainer.requestPreferredSize();
        this.getRootLayer().add(this.mainContainer);
        ((GameCanvasHost)AppController.getMainCanvas()).addCommand2(this, this.searchCommand);
        ((GameCanvasHost)AppController.getMainCanvas()).addCommand2(this, this.cancelCommand);
        this.setColorRecursive(2, 16777215);
        this.getRootLayer().requestPreferredSize();
        this.requestPreferredSize();
        ((GameCanvasHost)AppController.getMainCanvas()).addPanel(this, 41);
    }
    
    @Override
    protected final String getTitle() {
        return "Search Company Directory";
    }
    
    /**
     * The listener is attached to the text field. ContactSearchController registers itself here.
     */
    public final void setListener(final ItemActionListener listener) {
        this.searchField.addListener(listener);
    }
    
    /**
     * Replaces the term, empties and hides the status line, and resizes the rows bottom-up before
     * relaying out.
     */
    public final void resetWith(final String searchText) {
        this.searchField.setText(searchText);
        this.searchField.clearLastText();
        ((Component)this.searchField).requestPreferredSize();
        this.statusLabel.setText("");
        this.statusLabel.requestPreferredSize();
        this.statusLabel.setVisible(false);
        this.searchRow.requestPreferredSize();
        this.mainContainer.requestPreferredSize();
        this.getRootLayer().requestPreferredSize();
        this.requestPreferredSize();
        this.mainContainer.relayout();
    }
    
    /**
     * Unlike resetWith, leaves the field text untouched.
     */
    public final void showStatus(final String message) {
        this.statusLabel.setText(message);
        this.statusLabel.requestPreferredSize();
        this.statusLabel.setVisible(true);
        this.mainContainer.requestPreferredSize();
        this.getRootLayer().requestPreferredSize();
        this.requestPreferredSize();
        this.mainContainer.relayout();
    }
    
    /**
     * Read by the controller both when starting a lookup and when asking for more results.
     */
    public final String getSearchText() {
        return ((MultiTapTextField)this.searchField).getText();
    }
    
    @Override
    protected final boolean showsTitle() {
        return true;
    }
    
    @Override
    public final void onResult(final AbstractFont result) {
        // The title and every nested component take the new font before sizes are recomputed.
        this.titleItem.setFont(result);
        this.mainContainer.setFontRecursive(result);
        this.searchRow.requestPreferredSize();
        this.mainContainer.requestPreferredSize();
        this.getRootLayer().requestPreferredSize();
        this.requestPreferredSize();
        ((Component)this.searchField).relayout();
    }
}
