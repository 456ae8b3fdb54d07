/*
 * Builds text from key presses. A key offering several characters cycles through them as a pending
 * character, which is shown at the caret but stays out of buffer until commitPending inserts it,
 * for example when a different key is pressed within 700 ms. Each edit goes through setContent,
 * which masks password text, rewraps the text into TextLines and resizes the field, and through
 * setCaret, which keeps caret, currentLine and caretX in step. In native mode or the mode labelled
 * T9, the text is edited in a system TextBox and copied back by commandAction. The chosen input
 * mode is shown in a popup and kept in the static currentMode.
 */
package unnamed;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

public class MultiTapTextField extends TextFieldBase implements CommandListener
{
    private static Command cancelCommand;
    private static Command clearCommand;
    private static Command okCommand;
    private int constraints;
    /**
     * Set to this field only when neither qwerty nor native mode was active at construction. While
     * it is null, no mode popup is shown or hidden.
     */
    private MultiTapTextField owner2;
    private MIDlet midlet;
    private TextBox textBox;
    private boolean passwordMode;
    /**
     * Minimum preferred height, one font height plus 4 pixels. setContent never sizes the field
     * below it.
     */
    private int preferredHeight2;
    private int lineCount;
    /**
     * Wrapped rows of the text. It stays null until setContent first runs, and setCaret and
     * scrollToLine index into it.
     */
    private Vector lines;
    private String title;
    private ScrollingPopup popup;
    private TextItem popupLabel;
    /**
     * Index into allowedModes of the active input mode.
     */
    private int modeIndex;
    private int[] allowedModes;
    private boolean editable;
    private int visibleRows;
    /**
     * Pixel x of the caret within its row, 2 pixels past the measured text. scrollToLine uses it
     * to keep the column when changing rows.
     */
    private int caretX;
    /**
     * Index into buffer where the next committed character goes, from 0 to buffer.length().
     */
    private int caret;
    private final StringBuffer buffer;
    private String displayText;
    private int currentLine;
    /**
     * Character being cycled by repeated taps, with '\0' meaning none. It is not yet part of
     * buffer.
     */
    private char pendingChar;
    /**
     * Number of taps on the same key within the 700 ms window. It is passed to
     * CharacterMap.getChar to pick the character and reset by commitPending.
     */
    private int repeatCount;
    private int lastKey;
    private long lastKeyTime;
    private Timer timer;
    /**
     * -1 means no limit. Otherwise key input never grows buffer past this length.
     */
    private int maxLength;

    public MultiTapTextField(final MIDlet mid, final String label, final int cs, final boolean allowAllTypes) {
        super();
        this.pendingChar = '\0';
        this.repeatCount = 0;
        this.lineCount = 0;
        this.modeIndex = 0;
        this.editable = true;
        this.visibleRows = 4;
        this.caretX = 2;
        this.buffer = new StringBuffer();
        this.displayText = null;
        this.lastKey = -1;
        this.maxLength = -1;
        this.midlet = mid;
        if (!CharacterMap.isQwertyMode() && !CharacterMap.isNativeMode()) {
            this.owner2 = this;
        }
        this.allowedModes = CharacterMap.getAllowedTypes(cs, allowAllTypes);
        this.constraints = cs;
        // 0x10000 is the password constraint flag
        this.passwordMode = ((cs & 0x10000) == 0x10000);
        this.displayText = "";
        // Provisional. The setFont call below recomputes it from the theme font.
        this.preferredHeight2 = this.font.getHeight() + 4;
        this.title = label;
        this.setBackground(Theme.getLookAndFeel().getScrollBackground());
        this.setPreferredSize(100, this.preferredHeight2);
        this.setFont(Theme.getLookAndFeel().getFont());
        this.setColor(0, 16777215);
    }
    
    public void commandAction(final Command c, final Displayable disp) {
        // OK copies the TextBox text into the field, and any other command, such as Cancel,
        // discards it. Either way the display returns to the canvas.
        if (c == MultiTapTextField.okCommand) {
            this.setText(this.textBox.getString());
            this.repaint();
            ((Canvas)this.manager.getCanvas()).repaint();
        }
        Display.getDisplay(this.midlet).setCurrent(this.getManager().getCanvas());
        this.repaint();
    }
    
    protected final void fireShow() {
        // Restores the mode last chosen in any field, provided this field allows it.
        this.selectMode(TextFieldBase.currentMode);
    }
    
    protected void fireHide() {
        if (this.manager != null && this.owner2 != null && !CharacterMap.isQwertyMode() && !CharacterMap.isNativeMode()) {
            this.owner2.setInputMode(-1);
        }
        super.fireHide();
    }
    
    public final int getCurrentLine() {
        return this.currentLine;
    }
    
    public final int getCaretX() {
        return this.caretX;
    }
    
    public final char getPendingChar() {
        return this.pendingChar;
    }
    
    public final String getTitle() {
        return this.title;
    }
    
    public final Vector getLines() {
        return this.lines;
    }
    
    public final String getText() {
        // The pending character is appended after buffer, not inserted at the caret.
        if (this.pendingChar != '\0') {
            return this.buffer.toString() + this.pendingChar;
        }
        return this.buffer.toString();
    }
    
    public final int getVisibleRows() {
        return this.visibleRows;
    }
    
    public final String getDisplayText() {
        return this.displayText.toString();
    }
    
    private void setInputMode(final int mode) {
        // -1 hides the popup instead of labelling a mode.
        if (mode == -1) {
            this.popup.hide();
            return;
        }
        String modeString = "";
        // Codes outside 0 to 4 leave the label empty.
        switch (mode) {
            case 0: {
                modeString = "abc";
                break;
            }
            case 1: {
                modeString = "Abc";
                break;
            }
            case 2: {
                modeString = "ABC";
                break;
            }
            case 3: {
                modeString = "123";
                break;
            }
            case 4: {
                modeString = "T9";
                break;
            }
        }
        // One fixed width for every label: the width of "ABC" plus 14 pixels.
        final int popupWidth = this.font.stringWidth("ABC") + 14;
        if (this.manager != null) {
            // Built once and reused. Later calls only change the label text.
            if (this.popup == null) {
                this.popup = new ScrollingPopup(false);
                this.popup.setGap(0, 0);
                this.popup.setColor(7, 16777215);
                this.popup.setLayout(new DockLayout());
                this.popup.setAnchorIndex(LayerPanel.overlayIndex);
                this.popupLabel = new TextItem(modeString, 1);
                this.popupLabel.setBounds(0, 0, popupWidth, 10);
                this.popupLabel.requestPreferredSize();
                this.popup.add(this.popupLabel);
                this.popup.requestPreferredSize();
            }
            this.popupLabel.setText(modeString);
            // Placed at the manager's top-right corner, inset by the popup border on the right and
            // by 4 pixels plus the border from the top.
            this.popup.showAt(this.manager, this.manager, this.manager.getWidth() - popupWidth - this.popup.getBorderWidth(), 4 + this.popup.getBorderWidth(), popupWidth, this.popupLabel.getPreferredHeight(), false);
        }
    }
    
    /**
     * Inserts the pending character into buffer at the caret and advances the caret. setContent
     * must run before setCaret, because setCaret checks the new buffer length and reads the
     * rebuilt lines. repeatCount is reset even when nothing is pending, so the next tap starts a
     * fresh cycle.
     */
    private void commitPending() {
        if (this.pendingChar != '\0') {
            this.buffer.insert(this.caret, this.pendingChar);
            this.setContent(this.buffer.toString(), -1);
            this.setCaret(this.caret + 1);
            this.pendingChar = '\0';
        }
        this.repeatCount = 0;
    }
    
    /**
     * Treats the event's second and third values as an x and y position. The row is picked from y,
     * then the caret goes to the last index on that row whose text prefix is narrower than x. Any
     * pending character is committed first, and the result is always false.
     */
    protected final boolean handleKeyPressed(final Triple event) {
        final int kx = event.second;
        final int ky = event.third;
        final int h = this.font.getHeight() + 2;
        int y = 0;
        // Finds the smallest row y with y*h >= ky - h. With a 10-pixel font h is 12, so ky 30
        // gives row 2 (0, 12 and 24 compared against 18), and any ky up to 12 gives row 0.
        while (y * h < ky - h) {
            ++y;
        }
        this.commitPending();
        this.currentLine = y;
        if (this.editable && this.lines != null) {
            if (y >= 0 && y < this.lines.size()) {
                final TextLine tl = (TextLine)this.lines.elementAt(y);
                final int stx = tl.startIndex;
                final int end = stx + tl.length;
                this.caretX = 0;
                this.setCaret(stx);
                // The loop includes end, so a position past the last character puts the caret
                // after it.
                for (int i = stx; i <= end; ++i) {
                    final int cx = this.font.substringWidth(this.displayText, stx, i - stx);
                    if (cx < kx) {
                        this.setCaret(i);
                    }
                }
            }
            // Reports the current row's top, 2 plus one font height per row, and a height of one
            // font height plus 2 to the parent.
            this.notifyParent(2 + this.currentLine * (this.font.getHeight() + 0), this.font.getHeight() + 2);
        }
        return false;
    }
    
    protected final boolean handleKeyReleased(final Triple event) {
        return false;
    }
    
    /**
     * Main input path: kx and ky identify the key and command is the soft command, with true
     * meaning the press was consumed. The tests run in this order: TextBox hand-off, mode switch,
     * delete, newline, password commit, soft command, then character input or caret movement.
     */
    protected boolean handlePointerPressed(final InputEvent event) {
        final int kx = event.data1;
        final int ky = event.data2;
        final Command command = event.command;
        boolean commandEvent = false;
        // In native mode or the mode labelled T9, any key that yields a character, or ky 8, opens
        // a TextBox holding buffer. The field changes only when commandAction sees OK.
        if (CharacterMap.isNativeMode() || this.allowedModes[this.modeIndex] == 4) {
            final char inputChar = CharacterMap.getChar(kx, ky, this.repeatCount, this.constraints, this.allowedModes[this.modeIndex], false);
            if (inputChar > '\0' || ky == 8) {
                final String input = this.buffer.toString();
                if (this.maxLength == -1) {
                    // With no length limit, the TextBox accepts up to 500 characters.
                    this.textBox = new TextBox(this.title, input, 500, this.constraints);
                }
                else {
                    this.textBox = new TextBox(this.title, input, this.maxLength, this.constraints);
                }
                ((Displayable)this.textBox).addCommand(MultiTapTextField.okCommand);
                ((Displayable)this.textBox).addCommand(MultiTapTextField.cancelCommand);
                ((Displayable)this.textBox).setCommandListener(this);
                Display.getDisplay(this.midlet).setCurrent(this.textBox);
                return true;
            }
        }
        final char c = CharacterMap.getControlChar(kx, ky);
        // '\ufffe' marks the input mode switch key
        if (c == '\ufffe') {
            // Cycles through the allowed modes and wraps around: with three modes, index 2 goes
            // back to 0.
            this.modeIndex = (this.modeIndex + 1) % this.allowedModes.length;
            this.selectMode(this.allowedModes[this.modeIndex]);
            commandEvent = true;
        }
        else if (ky != -8 && command != MultiTapTextField.clearCommand) {
            if (c == '\n') {
                // When editable and the buffer holds fewer than maxLength characters, the newline
                // becomes the pending character and is committed at once; otherwise only the
                // existing pending character is committed.
                if (this.editable && (this.maxLength < 0 || this.buffer.length() < this.maxLength)) {
                    this.pendingChar = '\n';
                }
                commitPending();
                if (this.editable) {
                    this.updateCaretX();
                    commandEvent = true;
                }
            }
            else if (this.passwordMode && ky == 8 && kx != 32) {
                commitPending();
                commandEvent = true;
            }
            else {
                // Soft commands other than Clear are not consumed here.
                if (command != null) {
                    return false;
                }
                boolean afterSentence = false;
                // The number of characters this key offers in the current mode decides the path. A
                // count of 1 inserts at once, more than 1 starts or continues a multi-tap cycle,
                // and 0 means caret movement. In password mode a single-character key also takes
                // the multi-tap path, so the new character shows unmasked while it is pending.
                final int charCount = CharacterMap.countMatchingChars(kx, ky, this.constraints, this.allowedModes[this.modeIndex]);
                if (charCount == 1 && !this.passwordMode) {
                    commitPending();
                    // Sets afterSentence when the caret is at the start, or when the nearest
                    // non-space before it is '.'. For "Hi. " with caret 4, index 3 is a space and
                    // index 2 is '.', so afterSentence is true.
                    for (int i = this.caret; i >= 0; --i) {
                        if (i == 0) {
                            afterSentence = true;
                            break;
                        }
                        final char tchar = this.getText().charAt(i - 1);
                        if (tchar != ' ') {
                            afterSentence = (tchar == '.');
                            break;
                        }
                    }
                    // As on the multi-tap path, a buffer holding maxLength characters takes no more.
                    if (this.maxLength < 0 || this.buffer.length() < this.maxLength) {
                        this.pendingChar = CharacterMap.getChar(kx, ky, this.repeatCount, this.constraints, this.allowedModes[this.modeIndex], afterSentence);
                    }
                    // The character is committed straight away, so single-character keys need no
                    // timer.
                    commitPending();
                    commandEvent = true;
                }
                else if (charCount > 1 || (charCount > 0 && this.passwordMode)) {
                    // Within 700 ms of the previous tap, the same key with a character pending
                    // advances the cycle. Any other key commits the pending character, and the new
                    // cycle starts at repeatCount 0.
                    if (System.currentTimeMillis() - this.lastKeyTime < 700L) {
                        if (kx == this.lastKey && charCount > 1 && this.pendingChar != '\0') {
                            ++this.repeatCount;
                        }
                        else {
                            commitPending();
                        }
                    }
                    for (int i = this.caret; i >= 0; --i) {
                        if (i == 0) {
                            afterSentence = true;
                            break;
                        }
                        final char tchar = this.getText().charAt(i - 1);
                        if (tchar != ' ') {
                            afterSentence = (tchar == '.');
                            break;
                        }
                    }
                    final char inputChar = CharacterMap.getChar(kx, ky, this.repeatCount, this.constraints, this.allowedModes[this.modeIndex], afterSentence);
                    // A full buffer swallows the tap without changing anything.
                    if (this.maxLength >= 0 && this.buffer.length() >= this.maxLength) {
                        commandEvent = true;
                    }
                    else {
                        this.lastKey = kx;
                        this.lastKeyTime = System.currentTimeMillis();
                        // The character is only previewed; buffer is unchanged until
                        // commitPending.
                        this.pendingChar = inputChar;
                        final MultiTapTextField tmp = this;
                        // The preview is buffer with the pending character inserted at the caret.
                        // Passing the caret to setContent leaves that one character unmasked in
                        // password mode.
                        final StringBuffer tmpBuff = new StringBuffer(tmp.buffer.toString());
                        tmpBuff.insert(tmp.caret, tmp.pendingChar);
                        tmp.setContent(tmpBuff.toString(), tmp.caret);
                        if (this.timer != null) {
                            // java.util.Timer.cancel drops the earlier task, so only one
                            // RefreshTask stays scheduled, 700 ms after the latest tap.
                            this.timer.cancel();
                        }
                        this.timer = new Timer();
                        final RefreshTask rt = new RefreshTask(this);
                        this.timer.schedule(rt, 700L);
                        commandEvent = true;
                    }
                }
                else {
                    // With no character for this key, the pending character is committed and ky
                    // moves the caret: 5 right, 2 left, 1 up a row, 6 down a row. At an edge the
                    // press is not consumed.
                    commitPending();
                    if (CharacterMap.isNativeMode()) {
                        return false;
                    }
                    switch (ky) {
                        case 5: {
                            if (this.caret == this.buffer.length()) {
                                return false;
                            }
                            this.setCaret(this.caret + 1);
                            return true;
                        }
                        case 2: {
                            if (this.caret == 0) {
                                return false;
                            }
                            this.setCaret(this.caret - 1);
                            return true;
                        }
                        case 1: {
                            if (this.currentLine <= 0) {
                                return false;
                            }
                            this.scrollToLine(this.currentLine - 1);
                            this.invalidateBorder();
                            // Returns true only once the caret has reached the first row.
                            if (this.currentLine == 0) {
                                return true;
                            }
                            return false;
                        }
                        case 6: {
                            if (this.lines == null || this.currentLine >= this.lines.size() - 1) {
                                return false;
                            }
                            this.scrollToLine(this.currentLine + 1);
                            this.invalidateBorder();
                            // Likewise returns true only once the caret has reached the last row.
                            if (this.currentLine == this.lines.size() - 1) {
                                return true;
                            }
                            return false;
                        }
                    }
                }
            }
        }
        else {
            // Deletes the pending character, else the one before the caret, when one exists; the
            // press is consumed either way.
            if ((this.buffer.length() > 0 && this.caret > 0) || this.pendingChar != '\0') {
                commitPending();
                if (this.pendingChar != '\0') {
                    this.pendingChar = '\0';
                    final String tmp2 = this.buffer.toString();
                    final String str2 = null;
                    this.setContent(tmp2, -1);
                }
                else {
                    // commitPending above has already moved any pending character into buffer, so
                    // this removes the character just before the caret.
                    this.buffer.deleteCharAt(this.caret - 1);
                    final String tmp2 = this.buffer.toString();
                    final String str2 = null;
                    this.setContent(tmp2, -1);
                    this.setCaret(this.caret - 1);
                }
            }
            commandEvent = true;
        }
        return commandEvent;
    }
    
    protected final void computePreferredSize() {
        this.background.measure(this.font, this);
    }
    
    public final void setBounds(final int x, final int y, final int w, final int h) {
        super.setBounds(x, y, w, h);
        // Builds the lines the first time a positive width arrives for text that was set while the
        // width was 0. currentLine is put on the last row before setCaret, because setCaret's
        // one-row adjustment starts from it.
        if (w > 0 && this.buffer.length() > 0 && this.lines == null) {
            this.setContent(this.buffer.toString(), -1);
            this.currentLine = this.lines.size() - 1;
            this.setCaret(this.buffer.length());
        }
    }
    
    /**
     * Clears any pending character even when the index is rejected, and accepts only 0 to
     * buffer.length(). currentLine moves by at most one row, so callers that jump further must set
     * currentLine first. lines must already be built.
     */
    private void setCaret(final int caret) {
        this.pendingChar = '\0';
        if (caret >= 0 && caret <= this.buffer.length()) {
            this.caret = caret;
            final TextLine tl = (TextLine)this.lines.elementAt(this.currentLine);
            if (caret < tl.startIndex) {
                --this.currentLine;
            }
            else if (caret > tl.startIndex + tl.length) {
                ++this.currentLine;
            }
            this.updateCaretX();
        }
    }
    
    /**
     * Moves the caret to the given row at the column nearest caretX. The first prefix wider than
     * caretX puts the caret one character before it: with caretX 30 and prefix widths 0, 8, 16,
     * 24, 32, the caret lands at stx+3. If no prefix is wider, moving down ends after the row's
     * last character and moving up ends before it.
     */
    private void scrollToLine(final int line) {
        if (line >= 0 && line < this.lines.size()) {
            final TextLine tl = (TextLine)this.lines.elementAt(line);
            final int stx = tl.startIndex;
            final int end = stx + tl.length;
            int lastwidth = 0;
            int i = stx;
            while (i < end) {
                final int cx = this.font.substringWidth(this.displayText, stx, i - stx);
                if (cx > this.caretX) {
                    if (lastwidth - this.caretX < cx - this.caretX) {
                        this.setCaret(i - 1);
                        break;
                    }
                    this.setCaret(i);
                    break;
                }
                else {
                    if (i == end - 1) {
                        if (line > this.currentLine) {
                            this.setCaret(i + 1);
                        }
                        else if (line < this.currentLine) {
                            this.setCaret(i);
                        }
                    }
                    lastwidth = cx;
                    ++i;
                }
            }
        }
        // This also runs when line is out of range, reporting the unchanged row.
        this.notifyParent(2 + this.currentLine * (this.font.getHeight() + 0), this.font.getHeight() + 2);
    }
    
    /**
     * With no lines yet caretX becomes 4. Otherwise it is the width measured from the row start,
     * plus 2.
     */
    private void updateCaretX() {
        int cx = 2;
        if (this.lines != null) {
            final TextLine tl = (TextLine)this.lines.elementAt(this.currentLine);
            cx = this.font.getCharsWidth(this.displayText, tl.startIndex, this.caret);
        }
        this.caretX = cx + 2;
    }
    
    /**
     * In password mode each character except the one at caret becomes '*', so "abc" with caret 2
     * shows "**c", and caret -1 masks all of it. The masked text keeps the input's length, so the
     * row indices computed from input also fit displayText.
     */
    private void setContent(final String input, final int caret) {
        final int oldLength = this.displayText.length();
        // in password mode every character except the one at caret is masked
        if ((this.constraints & 0x10000) == 0x10000) {
            final StringBuffer tmp = new StringBuffer();
            for (int i = 0; i < input.length(); ++i) {
                if (i != caret) {
                    tmp.append("*");
                }
                else {
                    tmp.append(input.charAt(caret));
                }
            }
            this.displayText = tmp.toString();
        }
        else {
            this.displayText = input;
        }
        // Wraps at the field width minus 4 pixels of padding.
        this.lines = TextLine.wrapText(this.font, input, this.width - 4);
        if (this.lineCount != this.lines.size()) {
            // The height grows with the row count but never drops below preferredHeight2; a
            // 10-pixel font and 3 rows give 34. currentLine is clamped to the new last row.
            final int h = Math.max(this.preferredHeight2, this.lines.size() * this.font.getHeight() + 4);
            this.lineCount = this.lines.size();
            this.currentLine = Math.min(this.currentLine, this.lineCount - 1);
            this.setPreferredSize(this.getPreferredWidth(), h);
        }
        if (oldLength == 0) {
            this.displayText.length();
        }
        if (oldLength > 0) {
            this.displayText.length();
        }
    }
    
    public final void disableEditing() {
        this.editable = false;
    }
    
    /**
     * Also resets the preferred size to 100 pixels wide by one row plus 4 pixels.
     */
    public final void setFont(final AbstractFont f) {
        this.font = f;
        this.preferredHeight2 = f.getHeight() + 4;
        this.setPreferredSize(100, this.preferredHeight2);
    }
    
    /**
     * null becomes empty text. With width 0 only buffer is set, and setBounds builds the lines
     * later. Otherwise the caret goes to the end of the text, on the last row.
     */
    public void setText(String text) {
        if (text == null) {
            text = "";
        }
        this.buffer.setLength(0);
        this.buffer.append(text);
        if (this.width > 0) {
            this.setContent(this.buffer.toString(), -1);
            this.currentLine = this.lines.size() - 1;
            this.setCaret(this.buffer.length());
        }
        this.invalidateBorder();
    }
    
    /**
     * Applies only to fields with the mode popup. A mode listed in allowedModes becomes current
     * and is saved in the shared currentMode; any other mode just shows the present mode again and
     * leaves currentMode unchanged.
     */
    private void selectMode(final int mode) {
        if (this.owner2 != null && !CharacterMap.isQwertyMode() && !CharacterMap.isNativeMode()) {
            for (int i = 0; i < this.allowedModes.length; ++i) {
                if (mode == this.allowedModes[i]) {
                    this.modeIndex = i;
                    this.owner2.setInputMode(mode);
                    TextFieldBase.currentMode = mode;
                    return;
                }
            }
            this.owner2.setInputMode(this.allowedModes[this.modeIndex]);
        }
    }
    
    protected final void onAdded() {
        // Adopts the current height only while preferredHeight2 is -1.
        if (this.dirty && this.preferredHeight2 == -1) {
            this.preferredHeight2 = this.height;
        }
    }
    
    public final void setConstraints(final int constraints) {
        this.constraints = constraints;
    }
    
    /**
     * Lets code holding a field commit its pending character from outside the instance.
     */
    static void flushPending(final MultiTapTextField m) {
        m.commitPending();
    }
    
    static {
        // Shared by all instances and matched by identity. Cancel is created with type 3
        // (Command.CANCEL) and Clear with 2 (Command.BACK).
        MultiTapTextField.cancelCommand = new Command("Cancel", 3, 1);
        MultiTapTextField.clearCommand = new Command("Clear", 2, 1);
        // Only this command makes commandAction copy the TextBox text into the field.
        MultiTapTextField.okCommand = new Command("OK", 4, 1);
    }
}
