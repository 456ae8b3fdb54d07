/*
 * Builds a directory Search command and reads its response. writeBody nests the store name "GAL",
 * the search term and a range starting at 0 inside three elements. parseResponse scans the reply
 * tag by tag and rejects a store status other than "1" with SyncException. It collects each
 * non-empty result element, read by parseContact, into a SearchResults that getResult returns.
 * Range and total counts are checked for being numbers but not kept.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class GalSearchRequest extends ActiveSyncCommand
{
    private String searchTerm;
    private int maxResults;
    private SearchResults results;
    
    public GalSearchRequest(final String searchTerm, final int maxResults) {
        this.searchTerm = searchTerm;
        this.maxResults = maxResults;
    }
    
    public final String getCommandName() {
        return "Search";
    }
    
    /**
     * Null until parseResponse finishes. A response that throws leaves it unset.
     */
    public final Object getResult() {
        return this.results;
    }
    
    protected final void writeBody(final WbxmlWriter writer) throws IOException {
        writer.startElement(3845);
        writer.startElement(3847);
        writer.writeString(3848, "GAL");
        writer.writeOptionalString(3849, this.searchTerm);
        writer.startElement(3850);
        // The range reads "0-" plus maxResults, so a maxResults of 19 is sent as "0-19".
        writer.writeString(3851, new StringBuffer().append(0).append("-").append(this.maxResults).toString());
        writer.endElement();
        writer.endElement();
        writer.endElement();
    }
    
    protected final void parseResponse(final WbxmlReader reader) throws SyncException {
        final SearchResults searchResult = new SearchResults();
        final Vector entries = new Vector();
        // Only start tags (node type 1) are examined. The text after a tag is read by advancing
        // once and taking its value.
        while (reader.advance()) {
            final int tagType = reader.getNodeType();
            if (tagType != 1) {
                continue;
            }
            switch (reader.getTagId()) {
                case 3851: {
                    reader.advance();
                    final String range = reader.getValue();
                    // Splits at the first hyphen (char 45). Each side is parsed only to log
                    // non-numbers, and a range without a hyphen is ignored.
                    if (range.indexOf(45) != -1) {
                        try {
                            Integer.parseInt(range.substring(0, range.indexOf(45)));
                        }
                        catch (final NumberFormatException nfe1) {
                            AppLog.logError(new StringBuffer().append("GALSearch rangeStart is not a number: ").append(range).toString());
                        }
                        try {
                            Integer.parseInt(range.substring(range.indexOf(45) + 1, range.length()));
                        }
                        catch (final NumberFormatException nfe2) {
                            AppLog.logError(new StringBuffer().append("GALSearch rangeEnd is not a number: ").append(range).toString());
                        }
                    }
                    break;
                }
                case 3852: {
                    reader.advance();
                    final String status = reader.getValue();
                    // Any status other than "1" aborts parsing, so entries collected so far are
                    // discarded and results is not set.
                    if (!status.equals("1")) {
                        throw new SyncException(new StringBuffer().append("Search GAL store returned status code ").append(status).toString(), false);
                    }
                    break;
                }
                case 3856: {
                    reader.advance();
                    final String totalCountStr = reader.getValue();
                    try {
                        Integer.parseInt(totalCountStr);
                    }
                    catch (final NumberFormatException nfe3) {
                        AppLog.logError(new StringBuffer().append("GALSearch totalResults is not a number: ").append(totalCountStr).toString());
                    }
                    break;
                }
                case 3854: {
                    // Empty result elements are skipped. A non-empty one is read to its end by
                    // parseContact before the loop continues.
                    if (!reader.isEmpty()) {
                        entries.addElement(parseContact(reader));
                    }
                    break;
                }
                case 14: {
                    reader.advance();
                    // A top-level status is handed to setStatus rather than checked here.
                    this.setStatus(reader.getValue());
                    break;
                }
            }
        }
        // Reached only when the reader runs out without an error. A response with no result
        // elements yields an empty vector.
        searchResult.results = entries;
        this.results = searchResult;
    }
    
    /**
     * Reads the fields of one result entry, starting at the reader's current depth. The loop stops
     * at the end tag at that depth, or as soon as the reader moves above it, so a nested element's
     * end tag never ends the entry early. Each known start tag's following text fills one field.
     * Unknown tags are passed over, and 4106 consumes its text without storing it.
     */
    private static DirectoryEntry parseContact(final WbxmlReader reader) {
        final DirectoryEntry entry = new DirectoryEntry();
        final int entryDepth = reader.getDepth();
        // Read until the end tag of this entry or until the reader leaves its depth
        while (reader.advance()) {
            final int tagType = reader.getNodeType();
            if (tagType != 3 || entryDepth != reader.getDepth()) {
                if (entryDepth > reader.getDepth()) {
                    break;
                }
                if (tagType != 1) {
                    continue;
                }
                switch (reader.getTagId()) {
                    case 4101: {
                        reader.advance();
                        entry.displayName = reader.getValue();
                        break;
                    }
                    case 4102: {
                        reader.advance();
                        entry.title = reader.getValue();
                        break;
                    }
                    case 4103: {
                        reader.advance();
                        entry.department = reader.getValue();
                        break;
                    }
                    case 4104: {
                        reader.advance();
                        entry.office = reader.getValue();
                        break;
                    }
                    case 4105: {
                        reader.advance();
                        entry.phone = reader.getValue();
                        break;
                    }
                    case 4107: {
                        reader.advance();
                        entry.mobile = reader.getValue();
                        break;
                    }
                    case 4108: {
                        reader.advance();
                        entry.email = reader.getValue();
                        break;
                    }
                    case 4109: {
                        reader.advance();
                        entry.company = reader.getValue();
                        break;
                    }
                    case 4110: {
                        reader.advance();
                        entry.address = reader.getValue();
                        break;
                    }
                    case 4111: {
                        reader.advance();
                        entry.location = reader.getValue();
                        break;
                    }
                    case 4106: {
                        reader.advance();
                        break;
                    }
                }
            }
            else {
                break;
            }
        }
        return entry;
    }
}
