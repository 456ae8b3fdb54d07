package unnamed;

/**
 * The marker content is this block's single SingleLineText.
 */
public final class TextBlock extends MarkedBlock {
    private SingleLineText text = new SingleLineText((byte) 0);

    public TextBlock(String _product) {
        this.text.setText(_product);
    }

    protected final Layoutable createContent() {
        return this.text;
    }
}
