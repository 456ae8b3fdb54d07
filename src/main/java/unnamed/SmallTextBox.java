/*
 * A flow container that lays out and paints its children in the small size of the current font's
 * face and style. It pushes that font before the superclass call and pops it after. When painting,
 * it also shifts the graphics vertically by an offset computed from the old and new font metrics
 * and the alignment in the upper half of wrapFlags. The shift is undone after painting.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public class SmallTextBox extends FlowContainer {

    public final int layoutItem(int availableHeight, RenderState rs) throws RenderCancelledException {
        final Font oldFont = rs.getFont();
        rs.pushFont(Font.getFont(oldFont.getFace(), oldFont.getStyle(), Font.SIZE_SMALL));
        int height = super.layoutItem(availableHeight, rs);
        rs.popFont();
        return height;
    }

    public final int paint(int defectivePixels, PaintContext context, int startX, int startY, int extraHeight) {
        final Font oldFont = context.getFont();
        final int result;
        final Font newFont = Font.getFont(oldFont.getFace(), oldFont.getStyle(), Font.SIZE_SMALL);
        context.pushFont(newFont);

        // The offset starts at minus the old font's height less its baseline. Alignment 1 adds the
        // same amount for the small font, alignment 4 doubles the offset and adds 1, and other
        // alignments keep it. Example: old height 16 and baseline 12, small height 12 and baseline
        // 9, give a start of -4, -1 for alignment 1 and -7 for alignment 4.
        int baseline = -(oldFont.getHeight() - oldFont.getBaselinePosition());
        switch ((context.wrapFlags >> 16)){
            case 1:
                baseline += newFont.getHeight() - newFont.getBaselinePosition();
                break;
            case 4:
                baseline += baseline + 1;
                break;
            default:
                break;
        }

        // The translation is reversed after the superclass paint, so later siblings draw at the
        // original origin.
        context.graphics.translate(0, baseline);
        result = super.paint(defectivePixels, context, startX, startY, extraHeight);
        context.graphics.translate(0, -baseline);
        context.popFont();
        return result;
    }
}
