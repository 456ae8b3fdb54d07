package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Block item whose content is laid out in bold.
 */
public class LineBreakItem extends BlockBox2 {

	protected final void prepare(final RenderState state) {
		super.prepare(state);

		// Bold is applied after the base setup, and finish restores the font to close this
		// change.
		FontStyleChange styleChange = new FontStyleChange();
		styleChange.fontStyle = Font.STYLE_BOLD;
		styleChange.paint(state);
	}

	protected final void finish(final RenderState state) {

		FontRestore.getInstance().paint(state);

	}
}
