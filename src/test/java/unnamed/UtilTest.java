package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.Vector;

import org.junit.Test;

/** The small helpers the jobs rest on: StringUtil checks, merge sort, JSON escaping for traces, XML trees. */
public class UtilTest {

    @Test
    public void stringChecks() {
        assertTrue(StringUtil.isEmpty(null));
        assertTrue(StringUtil.isEmpty(""));
        assertFalse(StringUtil.isEmpty(" "));
        assertTrue(StringUtil.isNullOrEmpty(""));
        assertFalse(StringUtil.isNullOrEmpty("a"));
        assertFalse(StringUtil.hasText(null));
        assertFalse(StringUtil.hasText(" \t"));
        assertTrue(StringUtil.hasText(" Bob "));
    }

    private static Vector vector(String... items) {
        Vector v = new Vector();
        for (String s : items) {
            v.addElement(s);
        }
        return v;
    }

    @Test
    public void mergeSortOrdersWithTheProjectsComparatorsAndKeepsEqualsInOrder() {
        assertEquals(vector("a", "b", "c", "d"),
                MergeSort.mergeSort(vector("d", "b", "a", "c"), new StringComparator()));
        // Compares only the first letter: equal items keep their order.
        Comparator firstLetter = new Comparator() {
            public int compare(Object a, Object b) {
                return new StringComparator().compare(((String) a).substring(0, 1), ((String) b).substring(0, 1));
            }
        };
        assertEquals(vector("a2", "a1", "b1", "b2", "c"),
                MergeSort.mergeSort(vector("b1", "a2", "c", "b2", "a1"), firstLetter));
        assertEquals(vector("a", "b", "c", "d", "e"),
                MergeSort.merge(vector("a", "d", "e"), vector("b", "c"), new StringComparator()));
    }

    @Test
    public void jsonEscapingForTraceEntries() {
        StringBuffer out = new StringBuffer();
        JsonUtil.appendEscaped("say \"hi\"\\\r\n\u0001", out);
        assertEquals("say \\\"hi\\\"\\\\\\r\\n\\u0001", out.toString());
    }

    @Test
    public void xmlTextLongerThanTwoBufferFillsIsKeptWhole() throws Exception {
        // The parser reads 1023 characters at a time: this text runs over three refills.
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 4000; i++) {
            text.append((char) ('a' + i % 26));
        }
        XmlTreeBuilder builder = new XmlTreeBuilder(new StringReader("<doc><data>" + text + "</data></doc>"));
        builder.parse();
        Element data = (Element) builder.getRoot().getChildren().elementAt(0);
        assertEquals(text.toString(), ((Element) data.getChildren().elementAt(0)).getName());
    }
}
