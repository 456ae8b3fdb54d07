package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEFontManager;

/**
 * An HTML mail through HtmlDocumentBuilder into a page loaded by a BrowserView: the boxes built for
 * each element, the anchors the view moves through, following links, and a CSS width the layout
 * honours.
 */
public class HtmlViewerTest {

    private static final String MAIL = "<html><head><title>Hi</title></head><body>"
            + "<p>Hello <a href=\"http://example.com/a\">site</a> or"
            + " <a href=\"mailto:bob@example.com?subject=Hi\">Bob</a>.</p>"
            + "<p>Call +15551234567 or see www.example.org. <a href=\"#end\">Down</a></p>"
            + "<ul><li>one<li>two</ul>"
            + "<table><tr><td>A<th>B</table>"
            + "<div style=\"width:50%\">half</div>"
            + "<img src=\"cid:logo\"><a name=\"end\"></a></body></html>";

    /**
     * Font metrics come from MicroEmulator's device: a device that answers only getFontManager
     * (with the desktop font manager) is enough headless. Components need the look and feel.
     */
    @BeforeClass
    public static void headless() {
        System.setProperty("java.awt.headless", "true");
        J2SEFontManager fonts = new J2SEFontManager();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(HtmlViewerTest.class.getClassLoader(),
                new Class<?>[] {Device.class},
                (proxy, method, args) -> method.getName().equals("getFontManager") ? fonts : null));
        Theme.install(null);
    }

    private static BrowserView load(String html) throws HtmlException {
        BrowserView view = new BrowserView();
        view.setBounds(0, 0, 200, 300);
        BrowserView.loadState = 0;
        try {
            view.openPage(html);
        } finally {
            BrowserView.loadState = 2;
        }
        return view;
    }

    @Test
    public void mailBecomesBoxesAndAnchors() throws Exception {
        BrowserView view = load(MAIL);
        Page page = view.page;
        assertTrue(page instanceof HtmlViewer);
        assertEquals("Hi", ((HtmlViewer) page).getTitle());

        ComponentList body = page.getBody().getChildren();
        String[] kinds = {"BlockBox", "BlockBox", "ContainerBox", "TableLayout", "LineBreak2", "FramedImageItem", "LinkItem"};
        assertEquals(kinds.length, body.size());
        for (int i = 0; i < kinds.length; i++) {
            assertEquals(kinds[i], body.elementAt(i).getClass().getSimpleName());
        }
        // The second <li> closes the first, and <th> closes <td>: both need the element classes
        // HtmlDocumentBuilder looks up by name.
        ComponentList items = ((ContainerBox) body.elementAt(2)).getChildren();
        assertEquals(2, items.size());
        assertTrue(items.elementAt(0) instanceof ListBulletBox && items.elementAt(1) instanceof ListBulletBox);
        ComponentList row = ((ListContainer) ((TableLayout) body.elementAt(3)).getChildren().elementAt(0)).getChildren();
        assertEquals(2, row.size());
        assertEquals(BlockBox2.class, row.elementAt(0).getClass());
        assertEquals(LineBreakItem.class, row.elementAt(1).getClass());

        // Anchors in document order; the phone number and the bare web address became links.
        String[] hrefs = {"http://example.com/a", "mailto:bob@example.com?subject=Hi", "tel:+15551234567",
                "http://www.example.org", "#end", null};
        for (int i = 0; i < hrefs.length; i++) {
            assertEquals(hrefs[i], page.getAnchor(i + 1).getHref());
        }
        assertEquals("end", page.getAnchor(6).getName());
        assertNull(page.getAnchor(7));

        assertTrue(page.moveFocus(2));
        Token model = view.getModel();
        assertTrue(model instanceof MailtoLink && model.active);
        assertEquals("bob@example.com", ((MailtoLink) model).getAddress());
        assertEquals("Hi", ((MailtoLink) model).getSubject());
        assertTrue(page.moveFocus(1));
        assertTrue(view.getModel() instanceof TelLink);
    }

    @Test
    public void followingLinks() throws Exception {
        BrowserView view = load(MAIL);
        Page page = view.page;
        final Vector events = new Vector();
        view.addListener((event, source) -> events.addElement(event));

        // An in-page link moves the focus to its named anchor and stays in the page.
        Anchor down = page.getAnchor(5);
        assertTrue(page.hover(down));
        page.scrollToFocus();
        assertEquals("end", page.getFocusedAnchor().getName());
        assertEquals(0, events.size());

        // Any other link goes to the view's listeners.
        assertTrue(page.hover(page.getAnchor(-5)));
        page.scrollToFocus();
        assertEquals("http://example.com/a", events.elementAt(0));
    }

    @Test
    public void tagBrokenAcrossLines() throws Exception {
        // Mail clients often put a line break between a tag's name and its attributes.
        BrowserView view = load("<html><body><p>Hello <a\nhref=\"http://example.com/a\">site</a></p></body></html>");
        assertEquals("http://example.com/a", view.page.getAnchor(1).getHref());
    }

    @Test
    public void cssWidthSizesTheBox() throws Exception {
        BrowserView view = load(MAIL);
        StyledBox div = (StyledBox) view.page.getBody().getChildren().elementAt(4);
        assertTrue(div.getStyle().leadingSpacing.isPercent());
        // 200 wide less the body's margins of 3 on each side leaves 194; half of that is 97.
        assertEquals(97, div.packedSize & 0xFFFF);
        StyledBox table = (StyledBox) view.page.getBody().getChildren().elementAt(3);
        assertTrue(table.packedSize >> 16 > 0);
    }

    @Test(timeout = 5000)
    public void aGlyphWiderThanTheLineGetsALineOfItsOwn() {
        SystemFont font = new SystemFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        // A column narrower than one letter: each letter still moves the wrap on.
        Vector lines = TextLine.wrapText(font, "Wi", 1);
        assertEquals(2, lines.size());
        assertEquals(0, ((TextLine) lines.elementAt(0)).startIndex);
        assertEquals(1, ((TextLine) lines.elementAt(0)).length);
        assertEquals(1, ((TextLine) lines.elementAt(1)).startIndex);
        assertEquals(1, ((TextLine) lines.elementAt(1)).length);
    }
}
