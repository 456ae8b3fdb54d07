/*
 * Lets the user pick a cellular transport and a Wi-Fi preference, or runs a detection test that
 * probes transports and fills those choices in. populate loads one of the five transport fields
 * from the saved connection parameters and builds the two drop-downs. setup starts a shared
 * ConnectionTestManager and passes this screen to it as its listener. onShow reads the manager's
 * results, redraws progress, and once the tests are done stores each passing transport and calls
 * showResults. onPause cancels a running test, and save writes either the detected transports
 * (when configured) or the drop-down choices back into AccountSettings.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;

/**
 * Screen providing network configuration options allowing the user to choose
 * between the mobile connection and the Wi-Fi connection.
 */
public final class NetworkConfigScreen extends BaseScreen implements Lifecycle {

    /**
     * Built by buildPreferenceItems and null until populate or showResults builds the lists;
     * save checks it before reading either list.
     */
    private DropDownChoice cellularChoice = null;
    /**
     * Always built together with cellularChoice in buildPreferenceItems, so save reads it without
     * its own null check once cellularChoice is non-null.
     */
    private DropDownChoice preferenceChoice;

    /**
     * The five transport fields hold at most one transport per type, and null means none was found
     * or saved. onShow and populate store type 4 in besConnection, 0 in bisConnection, 3 in
     * wapConnection and 1 in tcpConnection; only onShow stores type 2, in wifiConnection.
     */
    private TransportInfo bisConnection = null;
    private TransportInfo wapConnection = null;
    private TransportInfo tcpConnection = null;
    private TransportInfo wifiConnection = null;
    private TransportInfo besConnection = null;

    /**
     * When true, showResults and save use the detected transports directly instead of the lists,
     * and onShow may finish as soon as one cellular test passes.
     */
    private boolean isConfigured = false;
    private Lifecycle resultsListener = null;
    /**
     * Static, so it is shared by every instance. It is null whenever no detection is running;
     * onShow and onPause stop it and set it back to null.
     */
    private static ConnectionTestManager detector = null;

    /*
     * Set when a running network detection was cancelled.
     */
    private boolean detectionCancelled = false;

    /**
     * These commands and buttons are supplied by setup and swapped in and out by setup, onHide and
     * onPause.
     */
    private Command nextCommand = null;
    private Command detectCommand = null;
    private HighlightButton connectedScreen = null;
    private HighlightButton settingsScreen = null;

    private Command retryCommand;
    private HighlightButton alternateScreen;
    /**
     * Decides whether onHide and onPause offer the retry command and the alternate button.
     */
    private boolean hasRetry;
    private AccountSettings settings = null;

    /**
     * Registers the screen with the main canvas as soon as it is built; 24 is passed as given.
     */
    public NetworkConfigScreen(boolean isConfigured, AccountSettings settings) {
        super(settings);
        this.isConfigured = isConfigured;
        this.settings = settings;
        ((GameCanvasHost) AppController.getMainCanvas()).addPanel(this, 24);
    }

    protected final String getTitle() {
        return "Network settings";
    }

    /**
     * This screen never reports warnings, so the array is always empty.
     */
    public final String[] getWarnings() {
        return new String[0];
    }

    public final void markConfigured() {
        this.isConfigured = true;
    }

    /**
     * @return The first non-null detected transport in order of BES, BIS, WAP,
     *         TCP.
     */
    private TransportInfo getDetectedConnection() {
        // BES is checked first, then BIS, WAP and TCP. Wi-Fi is never returned here, so a
        // Wi-Fi-only result yields null.
        if (besConnection != null)
            return besConnection;

        if (bisConnection != null)
            return bisConnection;

        if (wapConnection != null)
            return wapConnection;

        if (tcpConnection != null)
            return tcpConnection;

        return null;
    }

    /**
     * Show the results of the network detection test in a nice readable list.
     */
    private void showResults() {
        // Rebuilds the screen after detection ends or is cancelled, then clears the busy state
        // that setup set.
        TextItem resultMsg;
        ui.removeAll();

        TransportInfo direct = getDetectedConnection();

        // A configured screen that found any transport shows only a confirmation and returns
        // before the lists are rebuilt, so save then uses the detected values.
        if (isConfigured
                && (direct != null || wifiConnection != null)) {
            TextItem transportText = null;
            // For example, with BIS and Wi-Fi both found, the text reads "use" followed by the BIS
            // name and "with Wi-Fi Preferred". This matches save, which stores wifiPreference 2 in
            // that case.
            if (direct != null && wifiConnection != null) {
                transportText = new TextItem("Fernmail has been configured to use "
                        + TransportInfo.getTypeName(direct.type)
                        + " with Wi-Fi Preferred.\r\n\r\n");
            } else if (direct != null && wifiConnection == null) {
                transportText = new TextItem("Fernmail has been configured to use "
                        + TransportInfo.getTypeName(direct.type) + ".\r\n\r\n");
            } else {

                transportText = new TextItem(
                        "Fernmail has been configured to use Wi-Fi only.\r\n\r\n");
            }
            transportText.setColor(2, 0xffffff);
            BaseScreen.addToScreen(ui, transportText, false);
            resultMsg = new TextItem("Choose Next from the menu to continue.");
            resultMsg.setColor(2, 0xffffff);
            BaseScreen.addToScreen(ui, resultMsg, false);
            refreshCommands();
            repaint();
            setBusy(false);
            return;
        } else if (detectionCancelled) {
            resultMsg = new TextItem(
                    "Network detection was cancelled.  Choose a cellular connection "
                            + "from the list below or contact Fernmail support "
                            + "for assistance.\r\n\r\n");
            resultMsg.setColor(2, 0xffffff);
            BaseScreen.addToScreen(ui, resultMsg, false);
        } else if (direct == null && wifiConnection == null) {
            resultMsg = new TextItem(
                    "Network detection failed to find a suitable connection on your device.  " +
                    "Choose a cellular connection from the list below or contact Fernmail support for assistance.\r\n\r\n");
            resultMsg.setColor(2, 0xffffff);
            BaseScreen.addToScreen(ui, resultMsg, false);
        } else {
            // Lists every type that passed, not just the one getDetectedConnection would pick.
            StringBuffer b = new StringBuffer();
            b.append("The following connections were detected:\r\n");
            if (besConnection != null)
                b.append("BlackBerry Enterprise Server(BES)\r\n");
            if (bisConnection != null)
                b.append("BlackBerry Internet Service (BIS)\r\n");
            if (wapConnection != null)
                b.append("Wireless Access Protocol (WAP)\r\n");
            if (tcpConnection != null)
                b.append("TCP/IP\r\n");
            if (wifiConnection != null)
                b.append("Wi-Fi\r\n");
            resultMsg = new TextItem(b.toString());
            resultMsg.setColor(2, 0xffffff);
            BaseScreen.addToScreen(ui, resultMsg, false);
        }
        // Each branch except the configured one falls through to here, so the lists show the
        // detected transport preselected.
        buildPreferenceItems();

        refreshCommands();
        repaint();
        setBusy(false);
    }

    /**
     * Reads getDetectedConnection and settings.wifiPreference, so settings must be set (by the
     * constructor or populate) before this runs.
     */
    private void buildPreferenceItems() {
        Component item;

        item = new LabelItem("Cellular Connection: ");
        item.setFocusable(false);
        item.setColor(2, 0xffffff);
        ui.add(item);

        // The index order is type 4, 0, 3, 1. The switch below and the one in save depend
        // on this order. Type 2 (Wi-Fi) has no entry.
        cellularChoice = new ModelDirtyChoice(this, new String[] {
                TransportInfo.getTypeName(4),
                TransportInfo.getTypeName(0),
                TransportInfo.getTypeName(3),
                TransportInfo.getTypeName(1) });
        ((Component) cellularChoice).setDecorator(new RoundBorder(0x316BC6, 0x5A5B60));
        cellularChoice.setColor(2, 0xffffff);
        // A Wi-Fi-only result, or any type outside 4, 0, 3 and 1, leaves the list at its default
        // selection.
        if (getDetectedConnection() != null) {
            switch (getDetectedConnection().type) {
            case 4:
                cellularChoice.setSelectedIndex(0);
                break;
            case 0:
                cellularChoice.setSelectedIndex(1);
                break;
            case 3:
                cellularChoice.setSelectedIndex(2);
                break;
            case 1:
                cellularChoice.setSelectedIndex(3);
            }
        }
        ((Component) cellularChoice).requestPreferredSize();
        ui.add(cellularChoice);

        item = new LabelItem("Connection Preference");
        item.setColor(2, 0xffffff);
        item.setFocusable(false);
        ui.add(item);

        // The order here is fixed because both the switch below and save's second switch map codes
        // to these indices.
        preferenceChoice = new ModelDirtyChoice(this, new String[] {
                "Mobile Network Only",
                "Mobile Network Preferred",
                "Wi-Fi Only",
                "Wi-Fi Preferred"
        });
        preferenceChoice.setColor(2, 0xffffff);
        ((Component) preferenceChoice).setDecorator(new RoundBorder(0x316BC6, 0x5A5B60));
        // Code 2 maps to index 3 and code 3 to index 2, so codes do not equal indices;
        // save applies the inverse. Unknown codes show index 0.
        switch (settings.wifiPreference) {
        case 0:
            preferenceChoice.setSelectedIndex(0);
            break;
        case 1:
            preferenceChoice.setSelectedIndex(1);
            break;
        case 2:
            preferenceChoice.setSelectedIndex(3);
            break;
        case 3:
            preferenceChoice.setSelectedIndex(2);
            break;
        default:
            preferenceChoice.setSelectedIndex(0);
        }
        ((Component) preferenceChoice).requestPreferredSize();
        ui.add(preferenceChoice);
    }

    /**
     * Converts the saved parameter string to a type with ConnectionProbe and stores it as the
     * single known transport. This lets the list preselect what is currently saved.
     */
    public final void populate(AccountSettings settings) {
        this.settings = settings;

        TransportInfo si = new TransportInfo(
                ConnectionProbe.classifyTransport(settings.cellularConnectionParameters),
                settings.cellularConnectionParameters);

        // Results from earlier detection runs are discarded, along with the cancel flag. A
        // classified type outside 4, 0, 1 and 3 leaves all five fields null, and the list then
        // stays at its default.
        this.besConnection = null;
        this.bisConnection = null;
        this.wapConnection = null;
        this.tcpConnection = null;
        this.wifiConnection = null;
        this.detectionCancelled = false;

        switch (si.type) {
        case 4:
            besConnection = si;
            break;
        case 0:
            bisConnection = si;
            break;
        case 1:
            tcpConnection = si;
            break;
        case 3:
            wapConnection = si;
            break;
        default:
        }

        // Clears whatever an earlier detection left on the screen before showing the intro text
        // and the lists.
        ui.removeAll();
        TextItem msg = new TextItem(
                "Select your cellular data plan type.  If unsure choose Detect " +
                "Network from the menu to have Fernmail run a network detection test.  " +
                "This test may take several minutes to complete.\r\n");

        msg.setColor(2, 0xffffff);
        BaseScreen.addToScreen(ui, msg, false);
        buildPreferenceItems();

        refreshCommands();
    }

    /**
     * In the configured path the detected transports win over the lists. The three outcomes match
     * showResults' messages: both found gives 2, cellular only gives 0, Wi-Fi only gives 3 with
     * empty parameters.
     */
    public final void save(AccountSettings settings) {
        if (this.isConfigured) {
            TransportInfo direct = getDetectedConnection();
            if (direct != null && wifiConnection != null) {
                settings.cellularConnectionParameters = direct.name;
                settings.wifiPreference = 2;
                setDirty(false);
                return;
            } else if (direct != null && wifiConnection == null) {
                settings.cellularConnectionParameters = direct.name;
                settings.wifiPreference = 0;
                setDirty(false);
                return;
            } else if (wifiConnection != null) {
                settings.cellularConnectionParameters = "";
                settings.wifiPreference = 3;
                setDirty(false);
                return;
            }
        }

        // This point is reached when the screen is not configured, or when it is configured but
        // found nothing. If the lists were never built, the parameters fall back to device-side
        // TCP, and wifiPreference is left unchanged.
        if ( cellularChoice == null ) {
            settings.cellularConnectionParameters = ";deviceside=true";
            setDirty(false);
            return;
        }
            
        // Each index uses the stored transport of its type when there is one, and a fixed
        // parameter string otherwise. For example, index 1 with bisConnection null stores the
        // mds-public string.
        switch (cellularChoice.getSelectedIndex()) {
        case 0:
            if (besConnection != null)
                settings.cellularConnectionParameters = besConnection.name;
            else
                settings.cellularConnectionParameters = ";deviceside=false";
            break;
        case 1:
            if (bisConnection != null)
                settings.cellularConnectionParameters = bisConnection.name;
            else
                settings.cellularConnectionParameters = ";deviceside=false;connectiontype=mds-public";
            break;
        case 2:
            if (wapConnection != null)
                settings.cellularConnectionParameters = wapConnection.name;
            else
                settings.cellularConnectionParameters =
                        ";retrynocontext=true;DeviceSide=true;" +
                        "ConnectionSetup=delayed;ConnectionUID=WAP2 trans";
            break;
        case 3:
            if (tcpConnection != null)
                settings.cellularConnectionParameters = tcpConnection.name;
            else
                settings.cellularConnectionParameters = ";deviceside=true";
            break;
        default:
        }
        
        // This is the inverse of buildPreferenceItems' mapping. Index 2 ("Wi-Fi Only") stores code
        // 3 and index 3 ("Wi-Fi Preferred") stores code 2.
        switch (preferenceChoice.getSelectedIndex()) {
        case 0:
            settings.wifiPreference = 0;
            break;
        case 1:
            settings.wifiPreference = 1;
            break;
        case 2:
            settings.wifiPreference = 3;
            break;
        case 3:
            settings.wifiPreference = 2;
            break;
        default:
            settings.wifiPreference = 0;
        }

        setDirty(false);
    }

    /**
     * Swaps the menu to show Detect and hide Next and Retry before checking busy. A second call
     * while a test is running therefore only refreshes the commands and does not start another
     * run.
     */
    public final void setup(
            Command nextCommand,
            Command detectCommand,
            Command retryCommand,
            HighlightButton connectedScreen,
            HighlightButton settingsScreen,
            HighlightButton alternateScreen,
            boolean hasRetry) {
        this.nextCommand = nextCommand;
        this.detectCommand = detectCommand;
        this.connectedScreen = connectedScreen;
        this.settingsScreen = settingsScreen;
        this.retryCommand = retryCommand;
        this.alternateScreen = alternateScreen;
        this.hasRetry = hasRetry;
        
        ((GameCanvasHost) AppController.getMainCanvas()).addCommand2(this, detectCommand);
        ((GameCanvasHost) AppController.getMainCanvas()).removeCommand2(this, nextCommand);
        ((GameCanvasHost) AppController.getMainCanvas()).removeCommand2(this, retryCommand);
        
        if (isBusy()) {
            return;
        }

        // Stays set until showResults clears it, which is why a busy screen returns early above.
        setBusy(true);

        ui.removeAll();

        TextItem msg = new TextItem("Performing network connection tests. " +
                "This may take several minutes.\r\n\r\n");
        msg.setColor(2, 0xffffff);
        BaseScreen.addToScreen(ui, msg, false);

        refreshCommands();

        // While testing, only the settings button is shown; onHide and onPause put the others
        // back.
        removeButton(alternateScreen);
        removeButton(connectedScreen);
        this.addAt(settingsScreen, 0);
          
        // All five transports are cleared so that only this run's passing tests are recorded.
        resultsListener = this;
        besConnection = null;
        bisConnection = null;
        wapConnection = null;
        tcpConnection = null;
        wifiConnection = null;
        // A new manager is made only if none exists, and the cancel flag is reset only in that
        // case.
        if (detector == null) {
            detector = new ConnectionTestManager(resultsListener);
            detectionCancelled = false;
        }
        
        // Wi-Fi (type 2) is tested first, then the four cellular types in getDetectedConnection's
        // priority order.
        int[] testTypes = {
                2,
                4,
                0,
                3,
                1
        };
        detector.startTests(testTypes);
    }

    /*
     * Implementation of the Lifecycle interface below
     */

    public final void onShow() {
        final MethodTrace trace = new MethodTrace("NetworkConfigScreen", "newResultsAvailable");
        trace.logEntry();
        try { 
            // Locks on this screen so two result updates cannot rebuild the UI or change the
            // transport fields at the same time.
            synchronized (this) {
                // Once onPause has cancelled detection, later results are ignored so they cannot
                // redraw over its message.
                if (detectionCancelled)
                    return;
                // Each element is treated as a test: count 3 marks it finished (changed means it
                // passed), counts 1 and 2 mark it unfinished, and parent is the transport tested.
                Vector results = detector.getTestResults();
                boolean allComplete = true;
                boolean foundTcp = false;
                TransportInfo passedDirect[];
                /* First check if all the tests have completed */
                int passedCount = 0;
                Enumeration e = results.elements();
                while (e.hasMoreElements()) {
                    SyncState ts = (SyncState) e.nextElement();
                    if (ts.count == 3) {
                        if (ts.changed) {
                            passedCount++;
                            // Only the cellular types set foundTcp; a passing Wi-Fi test (type 2)
                            // does not.
                            switch (ts.parent.type) {
                            case 4:
                            case 0:
                            case 1:
                            case 3:
                                foundTcp = true;
                            }
                        }
                    } else if (ts.count == 1 ||
                            ts.count == 2) {
                        allComplete = false;
                    }
                }
                /* Results are shown once all tests have completed or, when */
                /* already configured, as soon as a working cellular */
                /* connection has been found. */
                if (!allComplete && (!isConfigured || !foundTcp)) {
                    // Redraws the progress list. Finished tests show success or failed, count 2
                    // shows testing, and count 1 is not listed.
                    ui.removeAll();

                    TextItem msg = new TextItem("Performing network connection tests. " +
                            "This may take several minutes.\r\n\r\n");
                    msg.setColor(2, 0xffffff);
                    BaseScreen.addToScreen(ui, msg, false);
                    e = results.elements();
                    while (e.hasMoreElements()) {
                        SyncState ts = (SyncState) e.nextElement();
                        switch (ts.count) {
                        case 3:
                            Component item;
                            if (ts.changed) {
                                item = new TextItem(TransportInfo.getTypeName(ts.parent.type)
                                        + ": success");
                            } else {
                                item = new TextItem(TransportInfo.getTypeName(ts.parent.type)
                                        + ": failed");
                            }
                            item.setColor(2, 0xffffff);
                            BaseScreen.addToScreen(ui, item, false);
                            break;
                        case 2:
                            TextItem testItem = new TextItem(
                                    TransportInfo.getTypeName(ts.parent.type)
                                    + ": testing");
                            testItem.setColor(2, 0xffffff);
                            BaseScreen.addToScreen(ui, testItem, false);
                            break;
                        }
                    }
                    refreshCommands();
                    return;
                }
                /*
                 * Collect the successful results into an array.
                 */
                passedDirect = new TransportInfo[passedCount];
                int passedIndex = 0;
                e = results.elements();
                while (e.hasMoreElements()) {
                    SyncState ts = (SyncState) e.nextElement();
                    if (ts.count == 3 &&
                            ts.changed) {
                        passedDirect[passedIndex] = new TransportInfo(
                                ts.parent.type, ts.parent.name);
                        passedIndex++;
                    }
                }

                // The manager is stopped before its results are applied, so no further callbacks
                // run while the fields are rewritten.
                detector.stop();
                TransportInfo[] tmp = passedDirect;
                this.besConnection = null;
                this.bisConnection = null;
                this.wapConnection = null;
                this.tcpConnection = null;
                this.wifiConnection = null;
                // If two passing results share a type, the later one overwrites the earlier in its
                // field.
                for (int i = 0; i < tmp.length; i++) {
                    switch (tmp[i].type) {
                    case 4:
                        this.besConnection = tmp[i];
                        break;
                    case 0:
                        this.bisConnection = tmp[i];
                        break;
                    case 1:
                        this.tcpConnection = tmp[i];
                        break;
                    case 3:
                        this.wapConnection = tmp[i];
                        break;
                    case 2:
                        this.wifiConnection = tmp[i];
                        break;
                    }
                }
                showResults();
                // Cleared after showResults so the next setup creates a fresh manager and resets
                // the cancel flag.
                detector = null;
            }
        } finally {
            trace.exit();
        }
    }

    /**
     * Returns early after a cancel, because onPause has already swapped the commands. Otherwise
     * Next replaces Detect. With hasRetry, Retry is added and Next stays only if all five
     * transport fields are null.
     */
    public final void onHide() {
        if (detectionCancelled)
            return;

        ((GameCanvasHost) AppController.getMainCanvas()).removeCommand2(this, detectCommand);
        ((GameCanvasHost) AppController.getMainCanvas()).addCommand2(this, nextCommand);
        if (hasRetry) {
            ((GameCanvasHost) AppController.getMainCanvas()).addCommand2(this, retryCommand);
            if (besConnection == null && bisConnection == null &&
                    wapConnection == null && tcpConnection == null &&
                    wifiConnection == null) {
                ((GameCanvasHost) AppController.getMainCanvas()).addCommand2(this, nextCommand);
            } else {
                ((GameCanvasHost) AppController.getMainCanvas()).removeCommand2(this, nextCommand);
            }
        }
        // Buttons are changed only while the screen is visible and focused. The connected button
        // appears when there is no retry option, or when nothing was found.
        if (isVisible() && isFocused()) {
            removeButton(settingsScreen);

            if (this.hasRetry)
                addAt(alternateScreen, 0);
            if (!this.hasRetry || besConnection == null
                && bisConnection == null && wapConnection == null
                && tcpConnection == null && wifiConnection == null)
                addAt(connectedScreen, 0);

        }
    }

    /**
     * Cancels a running detection, stops the manager and shows the cancelled message with the
     * manual lists. The command and button swap below happens whether or not a test was running.
     */
    public final void onPause() {
        if (detector != null) {
            detectionCancelled = true;
            detector.stop();
            detector = null;
            showResults();
        }

        ((GameCanvasHost) AppController.getMainCanvas()).removeCommand2(this, detectCommand);
        ((GameCanvasHost) AppController.getMainCanvas()).addCommand2(this, nextCommand);
        if (hasRetry) {
            ((GameCanvasHost) AppController.getMainCanvas()).addCommand2(this, retryCommand);
            addAt(alternateScreen, 0);
        }
 
        // Unlike onHide, this always adds the connected button and removes the settings button.
        addAt(connectedScreen, 0);
        
        removeButton(settingsScreen);

    }
}
