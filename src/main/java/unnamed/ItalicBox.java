/*
 * A block box that pushes a font with italic added before its content and pops it afterwards
 * through FontRestore.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public class ItalicBox extends BlockBox {
	
	protected final void prepare(RenderState state) {
		super.prepare(state);
		FontStyleChange font = new FontStyleChange();
		font.fontStyle = Font.STYLE_ITALIC;
		font.paint(state);
	}
	
	protected final void finish(RenderState state) {
		FontRestore.getInstance().paint(state);
	}
}
