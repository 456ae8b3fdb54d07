/*
 * Elements expose their Style and receive an ElementContainer through apply.
 */
package unnamed;

public interface LayoutElement {
    Style getStyle();

    void apply(ElementContainer scanner);
}
