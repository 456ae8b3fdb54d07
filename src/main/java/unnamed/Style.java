/*
 * Holds box and text formatting values, where -1 or null means unset, plus a test for whether any
 * value is set and a helper that resolves the four insets. Paint and layout code call isModified
 * to decide whether to apply and end a style at all.
 */
package unnamed;

public class Style {
    /**
     * Private sizes read only by isModified here; -1 means unset.
     */
    private short width = -1;
    public CssLength leadingSpacing = null;
    private short height = -1;
    public CssLength trailingSpacing = null;
    /**
     * Colours use -1 for none: text paint falls back to the current colour when foreground is
     * negative, and container paint skips the fill when background is -1.
     */
    public int foreground = -1;
    public int background = -1;
    /**
     * Bold and italic count as set only when positive.
     */
    public byte bold = 0;
    public byte italic = 0;
    /**
     * Unlike most fields these start at 0, and isModified treats any value above -1 as set, so a
     * freshly constructed Style already reports modified.
     */
    public short leftMargin = 0;
    public short rightMargin = 0;
    public short topMargin = 0;
    public short bottomMargin = 0;
    public short leftPadding = 0;
    public short rightPadding = 0;
    public short topPadding = 0;
    public short bottomPadding = 0;
    public short topInset = 0;
    public short rightInset = 0;
    public short bottomInset = 0;
    public short leftInset = 0;
    public int minWidth = -1;
    public int maxWidth = -1;
    public int minHeight = -1;
    public int maxHeight = -1;
    /**
     * Per-side flags for getInsets: exactly 0 forces that inset to 0, any other value keeps the
     * stored inset.
     */
    public byte topInsetSet = -1;
    public byte rightInsetSet = -1;
    public byte bottomInsetSet = -1;
    public byte leftInsetSet = -1;
    public byte borderTopStyle = -1;
    public byte borderRightStyle = -1;
    public byte borderBottomStyle = -1;
    public byte borderLeftStyle = -1;
    public byte verticalAlign = -1;

    /**
     * Compares every field with its unset value and stops at the first that differs; returns false
     * when all of them are unset.
     */
    public final boolean isModified() {
        if (this.width > -1) {
            return true;
        }
        if (this.leadingSpacing != null) {
            return true;
        }
        if (this.height > -1) {
            return true;
        }
        if (this.trailingSpacing != null) {
            return true;
        }
        if (this.foreground > -1) {
            return true;
        }
        if (this.background > -1) {
            return true;
        }
        if (this.bold > (byte) 0) {
            return true;
        }
        if (this.italic > (byte) 0) {
            return true;
        }
        if (this.leftMargin > (short) -1) {
            return true;
        }
        if (this.rightMargin > (short) -1) {
            return true;
        }
        if (this.topMargin > (short) -1) {
            return true;
        }
        if (this.bottomMargin > (short) -1) {
            return true;
        }
        if (this.leftPadding > (short) -1) {
            return true;
        }
        if (this.rightPadding > (short) -1) {
            return true;
        }
        if (this.topPadding > (short) -1) {
            return true;
        }
        if (this.bottomPadding > (short) -1) {
            return true;
        }
        if (this.topInset > (short) -1) {
            return true;
        }
        if (this.rightInset > (short) -1) {
            return true;
        }
        if (this.bottomInset > (short) -1) {
            return true;
        }
        if (this.leftInset > (short) -1) {
            return true;
        }
        if (this.minWidth > -1) {
            return true;
        }
        if (this.maxWidth > -1) {
            return true;
        }
        if (this.minHeight > -1) {
            return true;
        }
        if (this.maxHeight > -1) {
            return true;
        }
        if (this.topInsetSet > (byte) -1) {
            return true;
        }
        if (this.rightInsetSet > (byte) -1) {
            return true;
        }
        if (this.bottomInsetSet > (byte) -1) {
            return true;
        }
        if (this.leftInsetSet > (byte) -1) {
            return true;
        }
        if (this.borderTopStyle > (byte) -1) {
            return true;
        }
        if (this.borderRightStyle > (byte) -1) {
            return true;
        }
        if (this.borderBottomStyle > (byte) -1) {
            return true;
        }
        if (this.borderLeftStyle > (byte) -1) {
            return true;
        }
        if (this.verticalAlign > (byte) -1) {
            return true;
        }
        return false;
    }

    /**
     * Returns a new array ordered top, right, bottom, left. With topInset 4, a topInsetSet of 0
     * gives 0 on top, while -1 or 1 keeps 4.
     */
    public final int[] getInsets() {
        int[] insets = new int[]{this.topInset, this.rightInset, this.bottomInset, this.leftInset};
        int[] isSet = new int[]{this.topInsetSet, this.rightInsetSet, this.bottomInsetSet, this.leftInsetSet};
        for (int i = 0; i < insets.length; i++) {
            if (isSet[i] == 0) {
                insets[i] = 0;
            }
        }
        return insets;
    }
}
