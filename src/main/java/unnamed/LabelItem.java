/*
 * Focus-styled component that holds an arbitrary object and an integer level. The label is rebuilt
 * from the object's toString on every call, so setValue needs no other bookkeeping, and painting
 * is left entirely to the background renderer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class LabelItem extends Component
{
        private Object value;
        private int level;
        
        public LabelItem( Object value )
        {
                // The level defaults to 1.
                this( value, 1 );
        }

        public LabelItem( Object value, int level )
        {
                 this.value = value;
                 this.level = level;
                 setBackground(Theme.getLookAndFeel().getFocusBackground());
        }

        public final void setValue( Object value )
        {
                this.value = value;
        }

        public final String getLabel()
        {
                return this.value.toString();
        }       
        
        public String toString()
        {
                return this.value.toString();
        }
        
        public final int getLevel()
        {
                return this.level;
        }
        
        protected final void paintContent( Graphics g )
        {
            background.paint( g, font, this );
        }

}
