/*
 * A mutable tree node: a name, a type that starts at 1 until resetType sets it to 0, a child
 * Vector, a string attribute table and a parent link. Nothing here ties parent and children
 * together, so callers keep both sides in step.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class Element {
    private int type = 1;
    private String name;
    private Vector children = new Vector();
    private Hashtable attributes = new Hashtable();
    private Element parent;

    public Element(String elementName) {
        name = elementName;
    }

    public final Element getParent() {
        return parent;
    }

    public final void setParent(Element parentElement) {
        parent = parentElement;
    }

    public final int getType() {
        return type;
    }

    public final void resetType() {
        type = 0;
    }

    public final String getName() {
        return name;
    }

    public final Vector getChildren() {
        return children;
    }

    public final void setAttributes(Hashtable attrs) {
        attributes = attrs;
    }

    public final String getAttribute(String key) {
        return (String) attributes.get(key);
    }
}
