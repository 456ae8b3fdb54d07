/*
 * Focusable block with a rounded white background that holds a bold heading beside an image and
 * any number of text rows. setHeading builds or rebuilds a dock-layout container holding the
 * heading label and an image component, and remembers the text. setIcon reuses that text to
 * rebuild with a new image, so setHeading with create set to true must have run first. addRow
 * appends either a single text item or a title and value pair, and returns what it added.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class TitledItem extends Component
{
    private ImageComponent icon;
    private String content;
    private Component container;
    private TextItem label;

    public TitledItem()
    {
        icon = null;
        content = "";
        setFocusable(true);
        setColor(7, -1);
        setGap(3, 3);
        setBackground(new Painter());
    }

    public final Component addRow(String title, String data, boolean selectable)
    {
        // Rows use a SystemFont built from the device default face, style and size.
        Font defaultFont = Font.getDefaultFont();
        SystemFont font = new SystemFont(defaultFont.getFace(), defaultFont.getStyle(), defaultFont.getSize());
        // An empty title gives a single text item holding the data; otherwise the title and value
        // sit side by side in a DockLayout container.
        if(StringUtil.isEmpty(title))
        {
            Component component = new TextItem(data, 4);
            component.setFont(font);
            component.setGap(0, 0);
            component.setColor(7, -1);
            component.setColor(0, 0x316AC5);
            component.setFocusable(true);
            component.requestPreferredSize();
            add(component);

	    return component;
        } else
        {
            Component component = new Component(new DockLayout());
            component.setFocusable(true);
            component.setGap(0, 0);
            component.setColor(7, -1);

	    Component titleLabel;
            (titleLabel = new LabelItem(title, 4)).setFont(font);
            titleLabel.setGap(0, 0);
            titleLabel.setColor(7, -1);
            titleLabel.setFocusable(false);
            component.addAt(titleLabel, -4);
            Component valueLabel = new LabelItem(data, 4);
            valueLabel.setFont(font);
            valueLabel.setGap(0, 0);
            valueLabel.setColor(7, -1);
            valueLabel.setColor(0, 0x316AC5);
            // Only the value is focusable, so focus inside the row lands on the value, not the
            // title.
            valueLabel.setFocusable(true);
            component.addAt(valueLabel, -1);
            component.requestPreferredSize();
            add(component);

	    return component;
        }
    }

    public final Component setHeading(String text, Image image, boolean selectable, boolean create)
    {
        // The icon and text are replaced on every call, so a later setIcon rebuilds with this
        // text.
        icon = new ImageComponent(image);
        icon.setColor(7, 0xffffff);
        content = text;
        // With create set to true, a new container is built and later added to this item. With
        // false, the existing container is emptied and refilled, which needs an earlier call with
        // create set to true.
        if(create == true)
        {
            container = new Component(new DockLayout());
            container.setGap(0, 0);
            container.setColor(7, 0xffffff);
        } else
        {
            container.removeAll();
        }
        
        Font javaFont = Font.getDefaultFont();
        // Bold is combined with the default style, so an italic default stays italic.
        SystemFont font = new SystemFont(javaFont.getFace(), Font.STYLE_BOLD | javaFont.getStyle(), javaFont.getSize());   
        label = new TextItem(text, 4);
        label.setFont(font);
        label.setGap(0, 0);
        label.setColor(7, -1);
        label.setColor(0, 0x316AC5);
        label.setFocusable(true);

        // Leave room for the icon beside the label
        int dummy = ((Displayable)AppController.getCurrentDisplayable()).getWidth() - icon.getImage().getWidth() - 30;
        label.setPreferredSize(dummy, label.getPreferredHeight());

        label.requestPreferredSize();
        container.addAt(label, -4);
        container.addAt(icon, 2);
        container.requestPreferredSize();
        // On the first build, the container is added and given focus; a rebuild only lays out
        // again.
        if(create == true)
            add(container);
        else
            relayout();
        if(create == true)
            setFocus(container);
        return label;
    }

    /**
     * Rebuilds with the stored text. Throws until setHeading has run once.
     */
    public final void setIcon(Image newImage)
    {
        if(container == null || icon == null)
        {
            throw new IllegalArgumentException("Flag has not been set and cannot be changed.");
        } else
        {
            // Passes create as false, so the existing container is emptied and refilled with the
            // stored text and the new image.
            setHeading(content, newImage, true, false);
            return;
        }
    }

}
