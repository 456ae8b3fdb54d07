package unnamed;

import java.io.IOException;

/**
 * The CalendarEntry writes a calendar node holding a status, a summary and a description.
 */
public final class CalendarEntry extends TokenHandler {

    /**
     * The description of the calendar.
     */
    private String description;

    /**
     * The status written with the calendar.
     */
    private int status;

    /**
     * This is the summary of the calendar.
     */
    private String summary;

    /**
     * Sets the default status and summary.
     */
    public CalendarEntry() {
        // description is not set here and stays null until setDescription is called. It is passed
        // to writeOptionalString as it is.
        this.status = 0;
        this.summary = "";
    }

    /**
     * Write down the calendar elements.
     *
     * @param serializer WbxmlWriter, the stream to write to.
     * @param props
     * @throws IOException Passed down from the serializer, if the write fails.
     */
    public final void readEntries(final WbxmlWriter serializer, final ProtocolInfo props) throws IOException {
        // Writes two nested elements and closes them in reverse order. The status is always
        // written; summary and description go through the optional writer.
        serializer.startElement(2055);
        serializer.startElement(2057);
        serializer.writeNumberValue(2060, this.status);
        serializer.writeOptionalString(2054, this.summary);
        serializer.writeOptionalString(2056, this.description);
        serializer.endElement();
        serializer.endElement();
    }

    /**
     * Setter for the summary.
     * @param theSummary calendar summary
     */
    public final void setSummary(final String theSummary) {
        this.summary = theSummary;
    }

    /**
     * Setter for the description
     * @param theDescription calendar description
     */
    public final void setDescription(final String theDescription) {
        this.description = theDescription;
    }

    /**
     * Does nothing.
     * @param value unused.
     */
    public final void setTag(final String value) {}

    /**
     * Setter for the status.
     * @param value the status.
     */
    public final void setStatus(final short value) {
        // Widened from short. The default is 0.
        this.status = value;
    }

    /**
     * Returns null.
     * @return String null
     */
    public final String getTag() {
        return null;
    }

    /**
     * Does nothing.
     * @param reader Ignored WbxmlReader.
     */
    public final void readTokens(final WbxmlReader reader) {}


    /**
     * Does nothing.
     * @param value Ignored String.
     */
    public final void setValue(final String value) {}
}
