/*
 * Component that shows a string wrapped into lines. setText stores the text and, when the
 * component is dirty, relayout wraps it again to the current width, refreshes the preferred size
 * if a layout is pending and invalidates the border. measureHeight gives the height a string would
 * need at a given width without touching the stored lines.
 */
package unnamed;

import java.util.Vector;

public final class TextItem extends Component
{

        private Vector lines = new Vector();

        private String text;

        private int padding = 4;

        public TextItem( String text )
        {
                this( text, 4 );
        }

        public TextItem( String text, int padding )
        {
                this.layout = null;

                this.padding = padding;

                // A default preferred size is set before setText, because setText may already call
                // relayout.
                setPreferredSize( 100, 40 );

                setText( text );

                setBackground(Theme.getLookAndFeel().getBorderBackground());
        }

        public final void setText( String text )
        {
                // Under the paint lock, so a paint never sees the new text with the old lines.
                synchronized ( Component.lock )
                {
                        this.text = text;

                        if ( this.dirty && this.text != null )
                        {
                             relayout();
                        }
                }
        }

        public final String getText()
        {
                return this.text;
        }

        public final Vector getLines()
        {
                return this.lines;
        }

        public final int getPadding()
        {
                return this.padding;
        }

        protected final void computePreferredSize()
        {
                background.measure( this.font, this );
        }

        public final void relayout()
        {
                if ( text != null && width > 0 )
                {
                        // The wrap width is 4 pixels narrower than the component; at zero or
                        // negative width the previous lines are kept.
                        this.lines = TextLine.wrapText( font, text, width - 4);
                }

                if ( layoutPending )
                        computePreferredSize();

                invalidateBorder();
        }

        public final int measureHeight( String text, int width )
        {
                if ( text != null && width > 0 )
                {
                        final Vector lines = TextLine.wrapText( font, text, width);
                        int height, lineHeight;

                        // Each line takes the font height plus 2, with one font height as a floor.
                        // With font height 12, three lines give 42 and zero lines give 12. Null
                        // text or a width of 0 or less returns -1.
                        lineHeight = font.getHeight() + 2;
                        height = Math.max( Math.max( font.getHeight(), 0 ), lines.size() * lineHeight );
                        return height;
                }

                return -1;
        }
}
