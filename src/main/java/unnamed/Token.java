package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A token cut from a source text. It also runs a small state machine that
 * notifies registered listeners of state changes.
 */
public class Token {

    /**
     * The full text of the token.
     */
    public String text;

    /**
     * The state of the token.
     */
    public int state = 0;
    
    private int depth = 0;

    /**
     * The beginning location in the text that this token began.
     */
    public int start;
    
    public int index;

    /**
     * The ending location in the text of this token.
     */
    public int end;

    /**
     * The previous index.
     */
    public int previousIndex = -1;
    
    /**
     * The next index.
     */
    public int nextIndex = -1;
    
    public boolean complete;

    public int line;

    /**
     * Set on a live link, one that can be followed.
     */
    public boolean active;

    /**
     * The text lines the token starts and ends on, and its x offset on each.
     */
    public int startLine = -1;
    public int endLine = -1;
    public int startX;
    public int endX;

    /**
     * Whether the token was last painted highlighted.
     */
    public boolean highlighted;
    
    /**
     * Initializes the token with the text between the given bounds.
     * @param text the text from which to capture the token
     * @param dimensions supplies the start and end offsets
     */
    public Token(String text, Dimensions dimensions) {
        this.start = dimensions.getWidth();
        this.end = dimensions.getHeight();
        this.text = text.substring(start, end);
        
        // strip trailing punctuation
        String fixedText = stripTrailingPunctuation(this.text);
        if (!fixedText.equals(this.text)) {
            this.text = fixedText;
            this.end = this.start + this.text.length();
        }
        this.complete = false;
    }
    
    public Token(String text, int position) {
        this.text = text.substring(0, position);
        this.start = 0;
        this.end = position;

        // strip trailing punctuation
        String fixedText = stripTrailingPunctuation(this.text);
        if (!fixedText.equals(this.text)) {
            this.text = fixedText;
            this.end = this.start + this.text.length();
        }

        this.complete = false;
    }
    
    public final int compareTo(Token other) {
        Token t = other;
        if (this.start == t.start) {
            if (this.end == t.end) {
                return 0;
            }
            else if (this.end > t.end) {
                return -1;
            }
            else {
                return 1;
            }
        }
        else if (this.start < t.start) {
            return -1;
        }
        else {
            return 1;
        }
    }
    
    /**
     * Returns the text of the token.
     * @return the token's text
     */
    public String toString() {
        return text;
    }
    
    /**
     * Strips trailing punctuation from the specified string.
     * 
     * @param str The string to strip.
     * @return The changed string. This may be the same as str if there are no changes.
     */
    private static String stripTrailingPunctuation(String str) {
        String temp = str;
        
        while ((temp.length() > 0) && (temp.endsWith(".") ||  temp.endsWith("?") || temp.endsWith("!"))) {
            temp = temp.substring(0, temp.length() - 1);
        }
        
        return temp;
    }
    
    /**
     * Adds a listener to this token.
     * @param listener
     */
    public final void addListener(ItemActionListener listener) {
        if (this.listeners == null) {
            this.listeners = new Hashtable();   
        }
        this.listeners.put(listener, listener);
    }
    
    /**
     * Feeds an input code to the token's state machine and notifies the
     * listeners of the resulting state.
     *            
     * @param item input to the token.
     * 
     * @return true if a listener handled the new state
     */
    public final boolean feed(int item) {
        int code = -1;
        boolean ret = false;
        
        // input 14 resets the machine to state 0 in every state
        switch (this.state) {
            
            // start state
            case 0:
                switch (item) {
                    case 10:
                       this.depth++;
                       code = 1;
                       break;
                        
                    case 14:
                        this.depth = 0;
                        code = 0;
                        break;
                }
                break;

            case 1:
                switch (item) {
                    case 11:
                        code = 2;
                        break;
                    
                    case 14:
                        this.depth = 0;
                        code = 0;
                        break;
                }
                break;

            case 2:
                switch (item) {
                    case 12:
                        code = 3;
                        break;
                        
                    case 14:
                        this.depth = 0;
                        code = 0;
                        break;
                }
                break;

            case 3:
                switch (item) {
                    case 11:                           
                        code = 2;
                        break;
                        
                    case 14:
                        this.depth = 0;
                        code = 0;
                        break;
                }
                break;
        }

        if (this.listeners != null) {
        Enumeration eles = this.listeners.elements();
            while (eles.hasMoreElements() && !ret) {
                ItemActionListener listener = (ItemActionListener)eles.nextElement();
                switch (code) {
                    case 0:
                        if (listener.canOpenMessage()) {
                            ret = true;
                        }
                        break;
                    case 1:
                        if (listener.canShowMenu()) {
                            ret = true;
                        }
                        break;
                    case 2:
                        if (listener.canRefresh()) {
                            ret = true;
                        }
                        break;
                    case 3:
                        if (listener.handleButtonPress(null)) {
                            ret = true;
                        }
                        break;
                }
            }
        }
        
        // force state transition if we got a
        // response we were expecting
        if (code != -1) {
            this.state = code;
        }
        
        return ret;
    }
    
    private Hashtable listeners;
}
