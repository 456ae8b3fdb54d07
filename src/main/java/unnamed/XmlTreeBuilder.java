package unnamed;

import java.io.Reader;
import java.util.Hashtable;

public final class XmlTreeBuilder extends XmlParser
{

    private Element root;
    private Element current;

    /**
     * Create a builder that turns the XML document on the given Reader into a tree structure of Elements.
     *
     * The resulting root Element can be retrieved by calling getRoot().
     *
     * @param in The Reader to parse.
     */
    public XmlTreeBuilder(Reader in)
    {
        super(in);
    }

    public final void startDocument()
    {
        current = root = new Element("<root>");
    }

    public final void startElement(String localName, Hashtable atts)
    {
        Element e = new Element(localName);
        e.setAttributes(atts);
        e.setParent(current);
        current.getChildren().addElement(e);
        current = e;
    }

    public final void endElement()
    {
        current = current.getParent();
    }

    /**
     * Adds a text node as a child of the current element.
     */
    public final void handleText(String text)
    {
        Element element = new Element(text);
        element.resetType();
        element.setParent(current);
        current.getChildren().addElement(element);
    }

    // ---------------------------------------------------------- Accessors
    public final Element getRoot()
    {
        return (Element) root.getChildren().elementAt(0);
    }
}
