package unnamed;

/**
 * One option of a DropDownChoice, or the label of the choice that mirrors the chosen option. It
 * shows the text of its value.
 */
public class ValueItem extends LabelItem
{
        private Object value;

        /**
         * The option this label mirrors; null for an option row.
         */
        private ValueItem parent3;

        public ValueItem()
        {
                this( "" );
        }

        public ValueItem( Object value )
        {
                super( value );
                this.value = value;
        }

        public final Object getValue()
        {
                return this.value;
        }

        /**
         * Takes over the value of the given option and shows it.
         */
        public final void setParent( ValueItem option )
        {
                this.parent3 = option;
                this.value = option == null ? "" : option.getValue();
                setValue( this.value );
                requestPreferredSize();
                repaint();
        }

        public final ValueItem getParent3()
        {
                return this.parent3;
        }
}
