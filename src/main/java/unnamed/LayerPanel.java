/*
 * Builds a panel from full-size layer components stacked by integer index and kept in ascending
 * order, so painting runs from bottom to top. One layer, the frame, is current: setCurrentIndex
 * moves focus and pressed state onto it and empties resettable layers above it. Hit tests look in
 * the frame first, then in the layers beneath it. Layers share the panel's bounds and follow its
 * resizing, and children must go into a layer because adding to or removing from the panel itself
 * throws.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class LayerPanel extends Component {
    protected GameCanvasHost canvas;

    private Vector layers;

    private Hashtable layersByIndex;

    private Hashtable indexByLayer;

    private Hashtable resettableLayers;

    private Hashtable layerListeners;

    /**
     * A layer created for this index is not marked resettable, so it keeps its children when the
     * frame changes.
     */
    public static int overlayIndex = 100;

    public static int topIndex = 200;

    private Component baseLayer;

    private int currentIndex;

    /**
     * The current layer; GameCanvasHost compares hit targets against it.
     */
    Component frame;

    private boolean overlayActive;

    /**
     * Layer 0 is created here and made current, so frame is set by the end of construction.
     */
    public LayerPanel() {
        this.layers = new Vector<>();
        this.layersByIndex = new Hashtable<>();
        this.indexByLayer = new Hashtable<>();
        this.resettableLayers = new Hashtable<>();
        this.layerListeners = new Hashtable<>();
        setLayout((LayoutPolicy) null);
        setColor(7, 16777215);
        this.baseLayer = new Component();
        this.baseLayer.setGap(0, 0);
        addLayer(0, this.baseLayer, false);
        setCurrentIndex(0);
        setBackground((Renderer) null);
    }

    // Layers are kept sorted by index; a layer with an existing index replaces the old one.
    private void addLayer(int i, Component component, boolean z) {
        // Each layer takes the panel's full bounds. Example with layers at 0, 100 and 200: adding
        // 150 inserts it before 200, adding 300 appends it, and adding 100 replaces the old 100.
        // Only positive indices are inserted in the middle. With z set, the new layer is put in
        // resettableLayers while the loop passes lower layers.
        component.setManager(this);
        component.parent = this;
        component.setBounds(this.x, this.y, this.width, this.height);
        for (int i2 = 0; i2 < this.layers.size() + 1; i2++) {
            if (i2 == this.layers.size()) {
                this.layers.addElement(component);
                break;
            }
            Component component2 = (Component) this.layers.elementAt(i2);
            int layerIndex = ((Integer) this.indexByLayer.get(component2)).intValue();
            if (layerIndex == i) {
                this.indexByLayer.remove(component2);
                this.layers.setElementAt(component, i2);
                break;
            } else if (i < layerIndex && i > 0) {
                this.layers.insertElementAt(component, i2);
                break;
            } else if (z) {
                this.resettableLayers.put(component, component);
            }
        }
        // It is also added as a child through the superclass, since this class's own addAt refuses
        // direct adds.
        this.indexByLayer.put(component, new Integer(i));
        this.layersByIndex.put(new Integer(i), component);
        super.addAt(component, -1);
    }

    /**
     * Tells whether any layer above the base has children, caching the answer in overlayActive.
     */
    public final boolean hasOverlayActive() {
        for (int i = 1; i < this.layers.size(); i++) {
            this.overlayActive = ((Component) this.layers.elementAt(i)).childCount > 0;
            if (this.overlayActive) {
                return true;
            }
        }
        return false;
    }

    final boolean isRootOwner() {
        return !this.focused;
    }

    public final Component getRootLayer() {
        return getOrCreateLayer(0, false);
    }

    public final Component getLayer(int i) {
        return getOrCreateLayer(i, false);
    }

    /**
     * Returns null for a missing index unless z is set. In that case a new layer with no layout
     * policy is created, and every new index except overlayIndex is made resettable.
     */
    public final Component getOrCreateLayer(int i, boolean z) {
        Component component = (Component) this.layersByIndex.get(new Integer(i));
        if (component == null && z) {
            boolean z2 = true;
            if (i == overlayIndex) {
                z2 = false;
            }
            component = new Component();
            component.setLayout((LayoutPolicy) null);
            component.setColor(7, -1);
            addLayer(i, component, z2);
        }
        return component;
    }

    @Override
    public final void invalidateBorder() {
        // Marks the whole panel dirty, but only while it is focused.
        if (isFocused()) {
            markDirty(0, 0, this.width, this.height);
        }
    }

    @Override
    public final void setColorRecursive(int i, int i2) {
        // The base layer gets the color too, before the usual recursive pass.
        getOrCreateLayer(0, false).setColor(i, i2);
        super.setColorRecursive(i, i2);
    }

    @Override
    public final void setFontRecursive(AbstractFont font2) {
        getOrCreateLayer(0, false).setFont(font2);
        super.setFontRecursive(font2);
    }

    @Override
    public final Component getComponentAt(int i, int i2) {
        // While the base layer is current, the frame itself is the hit, and the caller's descent
        // continues inside it.
        if (this.currentIndex == 0) {
            return this.frame;
        }
        Component component2 = this.frame.getComponentAt(i, i2);
        if (component2 != null) {
            return component2;
        }
        // Fall back to the layers below the current one.
        for (int i3 = 0; i3 < this.layers.size(); i3++) {
            if (this.frame == this.layers.elementAt(i3)) {
                for (int i4 = i3 - 1; i4 >= 0; i4--) {
                    Component component = ((Component) this.layers.elementAt(i4)).getComponentAt(i, i2);
                    if (component != null) {
                        return component;
                    }
                }
            }
        }
        return this.frame;
    }

    public final void setCurrentIndex(int newIndex) {
        // Leaving for a higher layer marks the old frame's focus chain as pressed, and the new
        // frame's chain is then cleared. For example, moving from 0 to 100 presses layer 0's chain
        // while layer 100 takes focus.
        if (this.frame != null && newIndex > this.currentIndex) {
            setPressedChain(this.frame, true);
        }
        this.frame = getOrCreateLayer(newIndex, false);
        this.currentIndex = newIndex;
        setPressedChain(this.frame, false);
        Component frame = this.frame;
        LayerPanel layerPanel = this;
        boolean z = false;
        // Layers stored after the new frame, which are the ones above it, are emptied and relaid
        // out if resettable; lower layers keep their contents.
        for (int i = 0; i < layerPanel.layers.size(); i++) {
            Component component2 = (Component) layerPanel.layers.elementAt(i);
            if (z) {
                if (layerPanel.resettableLayers.contains(component2)) {
                    component2.removeAll();
                    component2.relayout();
                }
                if (layerPanel.layerListeners != null) {
                    Enumeration enumerationKeys = layerPanel.layerListeners.keys();
                    while (enumerationKeys.hasMoreElements()) {
                        enumerationKeys.nextElement();
                        ((Integer) layerPanel.indexByLayer.get(component2)).intValue();
                    }
                }
            } else if (component2 == frame) {
                z = true;
            }
        }
        // Once addPanel has made the panel its own manager, this reaches the host's repaint;
        // before that, no repaint is requested.
        if (layerPanel.manager != null) {
            layerPanel.manager.canvas.requestRepaint();
        }
        setFocus(this.frame);
    }

    @Override
    public void setBounds(int newX, int newY, int newWidth, int newHeight) {
        super.setBounds(newX, newY, newWidth, newHeight);
        for (int i = 0; i < this.layers.size(); i++) {
            ((Component) this.layers.elementAt(i)).setBounds(newX, newY, newWidth, newHeight);
        }
    }

    protected final void paintChildren(Graphics graphics) {
        drawChildren(graphics, 0);
    }

    protected final void drawChildren(Graphics graphics, int i) {
        for (int i2 = 0; i2 < this.layers.size(); i2++) {
            ((Component) this.layers.elementAt(i2)).paint(graphics);
        }
    }

    final void setCanvas(GameCanvasHost canvas) {
        this.canvas = canvas;
    }

    public final GameCanvasHost getCanvas() {
        return this.canvas;
    }

    /**
     * Children go into a layer obtained from getLayer or getOrCreateLayer instead.
     */
    @Override
    public final void addAt(Component component, int i) {
        throw new IllegalArgumentException("Do not add to panel directly");
    }

    @Override
    public final void remove2(Component component) {
        throw new IllegalArgumentException("Do not add to panel directly");
    }

    @Override
    protected final boolean handleTraversal(int i) {
        // Returning false lets an unhandled key continue its walk to the panel's parent.
        return false;
    }

    /**
     * Sums y offsets up the parent chain; for example, 5 inside a parent at 30 within a panel at 0
     * gives 35.
     */
    static int absoluteY(Component component) {
        int i = 0;
        while (component != null) {
            i += component.y;
            component = component.parent;
        }
        return i;
    }

    static int absoluteX(Component component) {
        int i = 0;
        while (component != null) {
            i += component.x;
            component = component.parent;
        }
        return i;
    }

    /**
     * Follows the focusedChild chain downward, not the parent chain.
     */
    private static void setPressedChain(Component component, boolean z) {
        while (component != null) {
            component.pressed = z;
            component = component.focusedChild;
        }
    }

    // Marks the focused chain as shown or hidden, repainting entries whose state changes.
    static void setFocusedChain(Component component, boolean z) {
        // Changes are invalidated only when the component's manager is focused, so the chains of a
        // panel that is not on screen flip state without queuing a repaint.
        if (z) {
            while (component != null) {
                if (!component.focused && component.manager != null && component.manager.focused) {
                    component.invalidateBorder();
                }
                component.focused = true;
                component.fireShow();
                component = component.focusedChild;
            }
        } else {
            while (component != null) {
                if (component.focused && component.manager != null && component.manager.focused) {
                    component.invalidateBorder();
                }
                component.focused = false;
                component.fireHide();
                component = component.focusedChild;
            }
        }
    }
}
