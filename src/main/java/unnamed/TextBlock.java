package unnamed;

/**
 * The marker content is this block's single TextItem3.
 */
public final class TextBlock extends MarkedBlock {
    private TextItem3 text = new TextItem3((byte) 0);

    public TextBlock(String _product) {
        this.text.setText(_product);
    }

    protected final Layoutable createContent() {
        return this.text;
    }
}
