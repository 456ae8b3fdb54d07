/*
 * Measures and draws a string that may wrap across several lines. Each layoutItem call takes the
 * text from offset, either fitting the rest on the line or cutting a prefix at a space or dash and
 * recording it in lines; the caller keeps calling while -1 comes back. paint later draws the
 * recorded pieces one per call in the same order, or the whole string when nothing was split.
 * onLayoutStart clears this state and must run before a new layout.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class WrappingText extends TextBase implements Layoutable {
    private String text;
    /**
     * Character position in text where the next piece starts; moved forward past each split.
     */
    private int offset;
    private int lineIndex = 0;
    /**
     * Packed size of the last piece cut off, returned when the caller re-asks with state.dirty
     * set.
     */
    private int lastResult;
    /**
     * Pieces in paint order; stays empty when the text fit in one go, which paint takes as its cue
     * to draw text whole.
     */
    private Vector lines;
    private Style style;
    private boolean wrapEnabled;
    /**
     * When true, each remaining piece goes through StyleUtil.trimLeading before it is measured.
     */
    public boolean normalizeSpaces = true;

    public WrappingText() {
        this(null, false);
    }

    public WrappingText(String _product, boolean doesWrap) {
        this.style = new Style();
        this.lines = new Vector();
        // The lines vector must already exist here, because this call clears it.
        onLayoutStart();
        this.wrapEnabled = doesWrap;
        this.text = _product;
    }

    public final void setText(String resid) {
        this.text = resid;
    }

    public final Style getStyle() {
        return this.style;
    }

    public final void onLayoutStart() {
        this.lines.removeAllElements();
        this.offset = 0;
        this.lineIndex = 0;
        this.lastResult = -4;
    }

    public final void onLayoutEnd() {
        this.lineIndex = 0;
    }

    /**
     * Results follow the container's scheme: packed (height << 16) | width when the rest fits, -1
     * after a piece is split off, -2 to move to the next line, -4 to skip.
     */
    public final int layoutItem(int width, RenderState state) {
        if (this.text == null) {
            lastWasSpace = false;
            return -4;
        } else if (state.dirty) {
            lastWasSpace = false;
            return this.lastResult;
        } else {
            String line = this.text.substring(this.offset);
            if (this.normalizeSpaces) {
                line = StyleUtil.trimLeading(line);
            }
            Font f = state.getFont();
            int w = f.stringWidth(line);
            int rightEdge;
            if (w <= width) {
                // Only an already split text gets its final piece recorded; an unsplit fit leaves
                // lines empty.
                if (this.lines.size() > 0) {
                    this.lines.addElement(line);
                }
                lastWasSpace = false;
                return (f.getHeight() << 16) | w;
            } else if (width < f.charWidth('W') * 3) {
                if (this.lastWasSpace) {
                    lastWasSpace = false;
                    return -4;
                }
                lastWasSpace = true;
                return -2;
            } else {
                // Guesses a break by removing the overflow in W widths: 50 characters measuring
                // 300 px into 200 px with a 10 px W gives 40.
                int breakPos = line.length() - ((w - width) / f.charWidth('W'));
                int i = breakPos;
                int lastPos = 0;
                boolean done = false;
                // Steps back through spaces and dashes until the prefix up to one fits, or none is
                // left at index 1 or later.
                while (!done) {
                    int space = line.lastIndexOf(' ', i - 1);
                    int dash = line.lastIndexOf('-', i - 1);
                    i = Math.max(space, dash);
                    if (i >= 1) {
                        if (f.substringWidth(line, 0, i) > width) {
                            if (i == lastPos) {
                                done = true;
                                i = -1;
                            }
                        } else {
                            done = true;
                        }
                    } else {
                        done = true;
                    }
                    lastPos = i;
                }
                // No usable break: when the whole rest is no wider than state.start, an empty
                // piece is recorded so the text begins on the next line instead.
                if (i <= 0 && w <= state.start) {
                    this.lines.addElement("");
                    this.lastResult = 0;
                    lastWasSpace = false;
                    return -1;
                } else if (i <= 0) {
                    int space = line.indexOf(' ');
                    int dash = line.indexOf('-');
                    if (space < 0) {
                        rightEdge = dash;
                    } else {
                        rightEdge = dash < 0 ? space : Math.min(space, dash);
                    }
                    // A first word wider than state.start, or no space or dash at all, is cut by
                    // character: the count drops from the estimate until the prefix is narrower
                    // than width.
                    if (rightEdge <= 0 || f.substringWidth(line, 0, rightEdge) > state.start) {
                        i = Math.min(this.text.length(), breakPos);
                        while (f.substringWidth(line, 0, i) >= width) {
                            i--;
                        }
                    } else {
                        this.lines.addElement("");
                        this.lastResult = 0;
                        lastWasSpace = false;
                        return -1;
                    }
                }
                // The piece keeps its breaking space or dash, and offset moves past it.
                line = line.substring(0, i + 1);
                this.lines.addElement(line);
                this.offset += i + 1;
                int result = f.stringWidth(line);
                result |= f.getHeight() << 16;
                this.lastResult = result;
                lastWasSpace = false;
                return -1;
            }
        }
    }

    /**
     * Draws the next recorded piece at the origin and returns its width, or 0 when width is not
     * positive or nothing remains.
     */
    public final int paint(int width, PaintContext ctx, int x, int y, int markerWidth) {
        int w = 0;
        String line = null;
        int lineCount = this.lines.size();
        if (lineCount == 0) {
            line = this.text;
        } else if (this.lineIndex < lineCount) {
            line = (String) this.lines.elementAt(this.lineIndex);
            this.lineIndex++;
        }
        if (width > 0 && line != null) {
            Style s = this.style;
            if (s.isModified()) {
                ctx.applyStyle(s);
            }
            Font f = ctx.getFont();
            w = f.stringWidth(line);
            Font graphicsFont = ctx.graphics.getFont();
            ctx.graphics.setFont(f);
            int oldColor = ctx.getColor();
            int fg = s.foreground;
            if (fg < 0) {
                fg = oldColor;
            }
            ctx.graphics.setColor(fg);
            // Vertical placement comes from the high half of ctx.wrapFlags with ctx.color as line
            // height: 1 draws at the top, 4 at the bottom, anything else centred, so a height of
            // 20 and a 12 px font give a top of 4.
            int originY = ctx.wrapFlags >> 16;
            // The underline sits a quarter of the font height above the baseline and moves with
            // the text.
            int baseline = f.getBaselinePosition() - (f.getHeight() / 4);
            int top;
            if (originY == 1) {
                ctx.graphics.drawString(line, 0, 0, 20);
            } else if (originY == 4) {
                baseline = (ctx.color - f.getHeight()) + baseline;
                ctx.graphics.drawString(line, 0, ctx.color, 36);
            } else {
                top = (ctx.color - f.getHeight()) / 2;
                baseline += top;
                ctx.graphics.drawString(line, 0, top, 20);
            }
            if (ctx.isUnderlined()) {
                ctx.graphics.drawLine(0, baseline, w, baseline);
            }
            // Restoring colour and font leaves the shared Graphics as it was for the next child.
            ctx.graphics.setColor(oldColor);
            ctx.graphics.setFont(graphicsFont);
            if (s.isModified()) {
                ctx.endStyle(s);
            }
        }
        // After the last piece the cursor rewinds, so the next painting cycle starts from the
        // first piece.
        if (this.lineIndex == lineCount) {
            this.lineIndex = 0;
        }
        return w;
    }

    public final boolean isVisible() {
        return false;
    }

    public final boolean isSplittable() {
        return this.wrapEnabled;
    }

    public final boolean isFloating() {
        return true;
    }

    /**
     * Reports the width of the narrowest space-separated word, or 0 when the split yields none.
     */
    public final int getPreferredWidth(RenderState rs) {
        int min = Integer.MAX_VALUE;
        Font f = rs.getFont();
        String[] words = null;
        int len = 0;
        int s = 0;
        words = StyleUtil.split(this.text, ' ', false);
        if (words != null && words.length > 0) {
            while (len < words.length) {
                min = Math.min(min, f.stringWidth(words[len]));
                len++;
            }
        }
        return min == Integer.MAX_VALUE ? 0 : min;
    }
}
