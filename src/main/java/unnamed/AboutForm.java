package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Options > About: the product name, version and vendor from the MIDlet's properties. Nothing on
 * it is edited; its only command, Close, comes from the options controller.
 */
public final class AboutForm extends BaseScreen {
    private MIDlet midlet;

    public AboutForm(MIDlet midlet, AccountSettings account) {
        super(account);
        this.midlet = midlet;
        ((GameCanvasHost) AppController.getCanvas()).addPanel(this, 32);
    }

    protected final String getTitle() {
        return "About";
    }

    public final String[] getWarnings() {
        return new String[0];
    }

    /**
     * A property the descriptor does not set is left out.
     */
    public final void populate(AccountSettings account) {
        content.removeAll();
        String name = midlet.getAppProperty("MIDlet-Name");
        String version = midlet.getAppProperty("MIDlet-Version");
        String vendor = midlet.getAppProperty("MIDlet-Vendor");
        if (name != null) {
            addLine(name + "\u2122");
        }
        if (version != null) {
            addLine("Version " + version);
        }
        if (vendor != null) {
            addLine(vendor);
        }
        setColorRecursive(2, 0xffffff);
        refreshLayout();
    }

    public final void save(AccountSettings account) {
    }

    private void addLine(String text) {
        TextItem line = new TextItem(text);
        line.setFocusable(true);
        line.requestPreferredSize();
        content.add(line);
    }
}
