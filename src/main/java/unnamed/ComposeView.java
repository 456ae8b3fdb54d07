/*
 * Drives a J2ME email compose screen. The entry methods (blank, to, reply, forward, edit draft,
 * resume) build an OutgoingMessage under lock and lay it out on one Form through populateForm.
 * They then queue a draft save, first giving the message a negative temporary ID if it has none.
 * The form holds To rows, Cc rows, Bcc rows, attachment items, subject, separator and body, and
 * four index fields record where each block ends so rows and attachments can be inserted in place.
 * Typing in a recipient row opens a contact choice list just beneath it, and picking an entry
 * fills the row and adds a blank one. Send and Save as Draft copy the form back into the message
 * through collectMessage.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class ComposeView 
    implements CommandListener, ItemCommandListener, ItemStateListener, Callback, PathPickListener {
    private AccountSettings accountSettings;
    private ContactAddressLookup addressBook;
    private Form composeForm;
    private ChoiceGroup contactChoice;
    private Display display;
    
    /**
     * Recipient row whose typing currently shows contactChoice directly below it; null when no
     * picker is open.
     */
    private CommentTextField activeRecipientField;
    private Vector toRows;
    private Vector ccRows;    
    private Vector bccRows;
    private TextField bodyField;
    private Vector attachments;
    private TextField subjectField;    
    private String toPrefix = "To: ";
    private String ccPrefix = "Cc: ";
    private String bccPrefix = "Bcc: ";  
    /**
     * Form indexes one past the end of the To, Cc and Bcc blocks. insertRecipient puts new rows at
     * these positions, and each insert shifts every later boundary by one. The transient
     * contactChoice is not counted in them.
     */
    private int toEndIndex;
    private int ccEndIndex;
    private int bccEndIndex;
    /**
     * One past the last attachment item, which is the subject field's index. The attachment block
     * spans attachmentIndex minus attachments.size() up to this index.
     */
    private int attachmentIndex;
    /**
     * Maps each contactChoice index to its Address; key 0 is the placeholder prompt entry.
     */
    private IntKeyedMap contactResults;
    
    /**
     * Set by any item edit, a new attachment or resumeMessage; closeCompose asks for confirmation
     * only when it is true.
     */
    private boolean dirty = false;
    
    private Command sendCommand;
    private Command closeCommand;
    private Command addToCommand;
    private Command addCcCommand;
    private Command addBccCommand;
    private Command addAttachmentCommand;
    private Command directoryCommand;
    private Command saveDraftCommand;    
    private Command priorityCommand;
    
    private OutgoingMessage currentMessage;
    
    /**
     * Shared by all instances: the last temporary negative draft ID handed out, with 0 meaning the
     * draft store has not been scanned yet.
     */
    private static int draftCounter = 0;
    /**
     * saveDraft does nothing unless this is true; each compose entry method sets it just before
     * saving, and send and close clear it.
     */
    private boolean draftSaved;
    
    /**
     * Guards currentMessage while it is replaced, populated, collected or cleared.
     */
    private Object lock = new Object();
    private PriorityForm priorityForm = new PriorityForm();
    /**
     * Last text typed into the active recipient row; reused as the starting query for the
     * directory search.
     */
    private String searchQuery;
    
    /**
     * Body capacity; populateForm trims longer content so the TextField can hold it.
     */
    private static int maxBodyLength = 10000;
    
    /**
     * The form is built before contactChoice exists; contactChoice is created once and reused for
     * every recipient row.
     */
    public ComposeView( AccountSettings s, ContactAddressLookup a ) {
        this.accountSettings = s;
        this.addressBook = a;        
        
        toRows = new Vector();
        ccRows = new Vector();
        bccRows = new Vector();
        attachments = new Vector();
        
        // The third Command argument is a priority that orders these entries in the menu, lower
        // values first.
        sendCommand = new Command( "Send", Command.SCREEN, 100 );
        closeCommand = new Command( "Close", Command.EXIT, 500 ); 
        addToCommand = new Command( "Add To:", Command.SCREEN, 300 );
        addCcCommand = new Command( "Add Cc:", Command.SCREEN, 300 );        
        addBccCommand = new Command( "Add Bcc:", Command.SCREEN, 300 );  
        addAttachmentCommand = new Command( "Add Attachment", Command.SCREEN, 325 ); 
        directoryCommand = new Command( "Company Directory", Command.SCREEN, 400 ); 
        saveDraftCommand = new Command("Save as Draft", Command.SCREEN, 350 );
        priorityCommand = new Command( "Message Priority", Command.SCREEN, 360 );   
        
        buildForm();

        contactChoice = new ChoiceGroup( null, ChoiceGroup.EXCLUSIVE, new String[] { "Select contact:" }, null );
    }
    
    /**
     * Creates an empty Form with the full command set, adding the directory command only when the
     * server reports support for Search. populateForm calls it again when clearing the old form
     * throws.
     */
    private void buildForm() {
        composeForm = new Form( null );
        composeForm.addCommand( sendCommand );
        composeForm.addCommand( closeCommand );
        composeForm.addCommand( addBccCommand );            
        composeForm.addCommand( addCcCommand );            
        composeForm.addCommand( addToCommand ); 
        composeForm.addCommand( addAttachmentCommand );
        
        if ( ((AirSyncService)AppController.getService()).getSettings().getServerInfo().supportsCommand( "Search" ) )  {
            composeForm.addCommand( directoryCommand );
        }

        composeForm.addCommand( saveDraftCommand ); 
        composeForm.addCommand( priorityCommand );
        composeForm.setCommandListener( this );
        composeForm.setItemStateListener(this);
    }

    public final void show( Display d ) {
        this.display = d;
        d.setCurrent( composeForm );
    }
    
    public final void composeBlank() {
        fillMessage( "", "" );
    }
    
    /**
     * The address is added after the form is filled, so it lands in a new To row inserted after
     * the blank To row.
     */
    public final void composeTo( Address a, String subject, String body ) {
        fillMessage( subject, body );
        addTo( a );
    }
    
    /**
     * Starts a fresh message, appending the signature after a blank line when one is enabled; e.g.
     * body "Hi" and signature "Bob" give "Hi\r\n\r\nBob". Each entry method sets its own origin
     * value, 0 here and 1 to 4 in the others.
     */
    public final void fillMessage( String subject, String body ) {
        synchronized( lock ) {
            String signature = signature();
            String messageText = body;
            
            OutgoingMessage o;
            o = new OutgoingMessage();
            o.setSubject( subject );
            
            if ( ! StringUtil.isBlank( signature ) ) {
                o.setContent( messageText + "\r\n\r\n" + signature );
            } else {
                o.setContent( messageText );
            }
            currentMessage = o;
            currentMessage.setOrigin( 0 );
            
            populateForm( currentMessage );
        }
        // draftSaved must be set before saveDraft, which otherwise returns at once.
        draftSaved = true;
        saveDraft();
    }
    
    /**
     * Gives a message without a local ID (-1) a negative temporary one, then queues the save as a
     * task carrying the message in a SettingsStore, with this view wrapped in a ResponseHandler.
     */
    private void saveDraft() {
        if ( ! draftSaved ) return;
        synchronized( lock ) {
            if ( currentMessage.getLocalId() == -1 ) {
                // The first draft in this run scans the stored drafts for the lowest ID below -1.
                if ( draftCounter == 0 ) {
                    /* Scan the draft store to get the next
                     * temporary ID.  It should be one less than
                     * the lowest negative ID encountered in the store.
                     */
                    Vector draftStore = AppController.getDraftsScreen().getDrafts();

                    int begin = -1;
                    int index;
                    for( index = 0; index < draftStore.size(); index++ ) {
                        int itemId;
                        ToDoItem draft = (ToDoItem)draftStore.elementAt( index );

                        if ( ( itemId = draft.getLocalId() ) < begin ) {
                            begin = itemId;
                        }
                    }
                    // Steps one below the lowest ID found; since begin starts at -1, the first ID
                    // is at most -2. E.g. stored IDs 5 and -3 give -4.
                    begin--;
                    draftCounter = begin;
                } else {
                    // Later drafts in the same run take the next lower ID without rescanning.
                    draftCounter--;
                }
                currentMessage.setLocalId( draftCounter );
            }
        }
        
        SettingsStore data = new SettingsStore();
        
        data.setObject( "message", currentMessage );
        TaskQueue.getInstance().enqueue("ComposeView.startSavingDraft", new ResponseHandler( this ), 
                data, -30000L, 50);        
    }
    
    private String signature() {
        if ( ! accountSettings.signatureEnabled ) {
            return "";
        } else {
            return accountSettings.signature;
        }
    }
    
    /**
     * Rebuilds the message from a stored one, passing the signature and account address to
     * OutgoingMessage.fromMessage, and puts the cursor in the body field.
     */
    public final void editDraft( BaseMessage message, boolean isMeeting ) {
        synchronized( lock ) {
            currentMessage = OutgoingMessage.fromMessage( message, isMeeting, signature(),
                                                          accountSettings.emailAddress );
            currentMessage.setOrigin( 1 );
            populateForm( currentMessage );
        }        
        
        AppController.getDisplay().setCurrentItem( bodyField );
        draftSaved = true;
        saveDraft();
    }
    
    public final void replyMessage( BaseMessage message ) {
        synchronized( lock )  {
            currentMessage = OutgoingMessage.forReply( message, signature() );
            currentMessage.setOrigin( 2 );
            populateForm( currentMessage );
        }
        draftSaved = true;
        saveDraft();
    }
    
    /**
     * Keeps the given message as is, origin included, and marks the view dirty so closing asks for
     * confirmation.
     */
    public final void resumeMessage( OutgoingMessage message ) {
        synchronized( lock ) {
            currentMessage = message;
            populateForm( currentMessage );
        }
        dirty = true;
        draftSaved = true;
        saveDraft();
    }
    
    public final void forwardMessage( BaseMessage message, short type ) {
        synchronized( lock ) {
            currentMessage = OutgoingMessage.forward( message, type, accountSettings.emailAddress,
                                                      accountSettings.getUser(), signature(),
                                                      AppController.getMidlet() );
            currentMessage.setOrigin( 3 );
            populateForm( currentMessage );
        }
        draftSaved = true;
        saveDraft();
    }
    
    /**
     * Sends a calendar response without showing the form. The message goes straight to the service
     * and the view's state is reset, so no draft save is queued.
     */
    public final void queueSend( MeetingInvite nc ) {
        synchronized( lock ) {
            currentMessage = OutgoingMessage.fromCalendarEvent( nc, accountSettings.emailAddress,
                                                                accountSettings.getUser(), 
                                                                signature(), AppController.getMidlet() );
            currentMessage.setOrigin( 4 );
        }
        
        currentMessage.setQueued( false );
        AppController.getService().onStart( currentMessage );
        draftSaved = false;
        dirty = false;
        
        synchronized( lock ) {
            currentMessage = null;
        }
    }
    
    /**
     * Clears and lays out the whole form again and rebuilds the row vectors and boundary indexes.
     * The type check reads currentMessage and the content reads message; the callers pass the same
     * object for both.
     */
    private void populateForm( BaseMessage message ) {
        int emptyRowIndex;
        
        try {
            composeForm.deleteAll();
            
            /* Calendar messages (types 8 to 10) get no editing commands */
            switch( currentMessage.getType() ) {
            case 8:
            case 9:
            case 10:
                composeForm.removeCommand( addToCommand );
                composeForm.removeCommand( addCcCommand );
                composeForm.removeCommand( addBccCommand );    
                composeForm.removeCommand( addAttachmentCommand ); 
                composeForm.removeCommand( saveDraftCommand );   
                composeForm.removeCommand( priorityCommand );
                composeForm.removeCommand( directoryCommand );
                break;
                
            // Commands are re-added because an earlier calendar message may have removed them; in
            // MIDP, adding a command already present has no effect.
            default:
                composeForm.addCommand( sendCommand );
                composeForm.addCommand( closeCommand );
                composeForm.addCommand( addBccCommand );            
                composeForm.addCommand( addCcCommand );            
                composeForm.addCommand( addToCommand ); 
                composeForm.addCommand( addAttachmentCommand );
                
                if ( ((AirSyncService)AppController.getService()).getSettings().getServerInfo().supportsCommand( "Search" ) )  {
                    composeForm.addCommand( directoryCommand );
                }
                
                composeForm.addCommand( saveDraftCommand ); 
                composeForm.addCommand( priorityCommand );
                break;
            }
        } catch ( NullPointerException e ) {
            AppLog.logDebugWithThrowable( "Clearing compose view", e );
            composeForm = null;
            buildForm();
        }

        // The row vectors mirror the form's recipient fields and are rebuilt in the same order.
        toRows.removeAllElements();
        ccRows.removeAllElements();
        bccRows.removeAllElements();
        
        emptyRowIndex = appendRecipients( toPrefix, (byte) 0, toRows, message );
        CommentTextField ctf;
        
        /* Add an empty row */
        ctf = new CommentTextField( toPrefix );
        toRows.addElement( ctf );
        emptyRowIndex = composeForm.append( ctf );
        // The To block ends after its blank row; e.g. To addresses at 0 and 1 put the blank row at
        // 2 and toEndIndex at 3.
        toEndIndex = emptyRowIndex + 1;
        
        emptyRowIndex = appendRecipients( ccPrefix, (byte) 1, ccRows, message );
        
        /* Add an empty row */
        ctf = new CommentTextField( ccPrefix );
        ccRows.addElement( ctf );
        // Cc is laid out the same way: with no Cc addresses after the example above, the blank row
        // takes index 3 and ccEndIndex becomes 4.
        ccEndIndex = composeForm.append( ctf );
        ccEndIndex++;
        
        // Bcc gets no blank row. appendRecipients returns -1 when there are none, and then the
        // block is empty and ends where Cc ends; a single Bcc at 4 gives bccEndIndex 5.
        bccEndIndex = appendRecipients( bccPrefix, (byte) 2, bccRows, message );   
        
        if ( bccEndIndex == -1 ) {
            bccEndIndex = ccEndIndex;
        } else {
            bccEndIndex++;
        }
        
        // Attachments are inserted one after another where Bcc ends, skipping duplicates and
        // calendar attachments, so attachmentIndex finishes at the subject's position.
        attachments = new Vector();
        attachmentIndex = bccEndIndex;
        
        Enumeration e = message.getAttachments().elements();
        while( e.hasMoreElements() ) {
            FileAttachment a;
            Item attachmentItem;
            a = (FileAttachment)e.nextElement();
            if(!attachments.contains(a) && !(a instanceof ICalendarAttachment)){
                attachments.addElement(a);
                attachmentItem = new AttachmentItem( a );
                // Each item gets its own Remove command, handled by the item commandAction below.
                attachmentItem.addCommand( new Command("Remove Attachment", Command.SCREEN, 100 ) );
                attachmentItem.setItemCommandListener( this );
                composeForm.insert( attachmentIndex, attachmentItem );
                attachmentIndex++;
            }
        }

        subjectField = new TextField( "Subject: ", message.getSubject(), 1000, TextField.ANY );
        // Content of 10000 or more characters is cut to 9999, and the message itself is changed,
        // not only the field.
        if(message.getContent().length() >= maxBodyLength) {
            message.setContent(message.getContent().substring(0, maxBodyLength-1));
        }
        bodyField = new TextField( null, message.getContent(), maxBodyLength, TextField.ANY );        
        bodyField.setLayout(Item.LAYOUT_EXPAND);
        
        composeForm.append( subjectField );
        composeForm.append(SeparatorItem.createSeparator(composeForm.getWidth(), 1));
        composeForm.append(bodyField);
    }
    
    /**
     * Copies every recipient row, the attachment list, subject and body back into currentMessage
     * and returns that same object.
     */
    public final OutgoingMessage collectMessage() {
        synchronized( lock ) {
            copyRecipients( toRows, (byte) 0 );
            
            copyRecipients( ccRows, (byte) 1 );
            
            copyRecipients(  bccRows, (byte) 2 );
    
            currentMessage.setAttachments( attachments );
            
    
            // Line breaks are stripped from the subject.
            currentMessage.setSubject( StringUtil.replace( subjectField.getString(), "\r\n", "" ) );
            
    
            currentMessage.setContent( bodyField.getString() );
            return currentMessage;
        }        
    }
    
    /**
     * Replaces all recipients of one type with the addresses built from its rows; rows for which
     * buildCommentItem returns null are left out.
     */
    private void copyRecipients( Vector rows, byte type ) {
        currentMessage.clearRecipients(type);
        Address add;
        Enumeration e = rows.elements();
        while( e.hasMoreElements() ) {
            CommentTextField ctf;
            ctf = (CommentTextField)e.nextElement();
            
            add = ctf.buildCommentItem();
                
            if ( add != null ) {
                currentMessage.addRecipient( type, add );
            }
        }
    }
    
    /**
     * Appends one row per recipient of the given type (0 To, 1 Cc, 2 Bcc as called here), keeps
     * each row in rows, and returns the form index of the last one, or -1 when there are none.
     */
    private int appendRecipients( String prefix, byte type, Vector rows, BaseMessage message ) {
        Address add = null;
        int emptyRowIndex;
        
        emptyRowIndex = -1;
        
        Vector recipients = message.getRecipients( type );
        Enumeration e = recipients.elements();
        
        CommentTextField ctf;

        while( e.hasMoreElements() ) { 
            add = (Address)e.nextElement();
            ctf = new CommentTextField( prefix, add, (byte) 0 );
            rows.addElement( ctf );
            emptyRowIndex = composeForm.append( ctf );
        }
    
        return emptyRowIndex;
    }

    public final void commandAction( Command c, Displayable d ) {
        // AppController.queueCommand gets the first chance at every command; when it returns true
        // nothing else happens here.
        if ( AppController.queueCommand( this, c, d ) ) {
            return;
        }
        
        Address add = null; 
        
        // Any open contact picker is closed before the command runs, so the form again matches the
        // index fields.
        if ( activeRecipientField != null ) {
            activeRecipientField = null;
            composeForm.delete( indexOfItem( contactChoice, composeForm ) );
        }   
        
        // add is always null here, so these commands insert blank rows at the end of their block.
        if ( c == addToCommand ) {
            addTo( add );
        } else if ( c == addCcCommand ) {
            addCc( add);
        } else if ( c == addBccCommand ) {
            addBcc( add );
        } else if ( c == addAttachmentCommand ) {
            FolderBrowser fb;

            final ComposeView thisView = this;
            
            // The browser is set to mode 2, titled, and given this view as pick listener before
            // navigating to it.
            fb = AppController.getFolderBrowser();
            fb.setMode( 2 );
            fb.setTitle( "Attach File" );
            fb.setPickListener( thisView );
            
            AppController.navigateTo( 40 );
        } else if ( c == priorityCommand ) {
            // The priority form is rebuilt each time, with choice indexes 0 to 2 for Low, Normal
            // and High and the current priority selected. Its listener is this view, so its save
            // and close commands come back into this method.
            PriorityForm form = this.priorityForm;
            OutgoingMessage message = this.currentMessage;
            form.deleteAll();
            form.addCommand( form.saveCommand );
            form.addCommand( form.closeCommand );
            form.priorityChoice = new ChoiceGroup( null, ChoiceGroup.EXCLUSIVE, new String[] { "Low", "Normal", "High" }, null );
            form.priorityChoice.setSelectedIndex( message.getPriority(), true );
            form.append( form.priorityChoice );
            priorityForm.setCommandListener( this );
            display.setCurrent( priorityForm );
        } else if ( c == priorityForm.closeCommand ) {
            display.setCurrent( composeForm );
        } else if ( c == priorityForm.saveCommand ) {
            int priority = priorityForm.priorityChoice.getSelectedIndex();
            currentMessage.setPriorityIndex( priority );
            display.setCurrent( composeForm );
        } else if ( c == closeCommand ) {
            closeCompose( true );
        } else if ( c == sendCommand ) {
            final ComposeView thisView = this;

            AppController.getDisplay().setCurrent( AppController.getCurrentScreen() );

            final OutgoingMessage message = thisView.collectMessage();
            
            message.setPriority( message.getPriority() );

            AppController.getDraftsScreen().saveDraft( message );

            if ( message.getType() != 8 &&
                 message.getType() != 10 &&
                 message.getType() != 9 ) {
                
                AppController.getService().onStart( message );
            } else {
                message.setQueued( false );                
                SettingsStore data = new SettingsStore();                
                ((AirSyncService)AppController.getService()).getFolderCollection().queueMeetingResponse( message, null, data );
            }
            ((AirSyncService)AppController.getService()).getContactsHandler().setDirty( true );
            
            AppController.navigateTo( 6 );
            
            draftSaved = false;
            dirty = false;
            synchronized( lock ) {
                currentMessage = null;
            }
        } else if ( c == directoryCommand ) {
            // An empty query is used the first time.
            if ( searchQuery == null )  {
                searchQuery = "";
            }

            final ComposeView thisView = this;
            AppController.getContactSearch().show( new ViewNavigator( thisView ), true, false, searchQuery );
        } else if ( c == saveDraftCommand ) {
            // Stores the collected message and closes without removing the draft, since askToSave
            // is false.
            final ComposeView thisView = this;

            synchronized( lock ) {
                AppController.getDraftsScreen().saveDraft( currentMessage );

                AppController.getDraftsScreen().saveDraft( collectMessage() );
                dirty = false;
                AppController.queueMessage( "Saved: " + currentMessage.getSubject() );            
                thisView.closeCompose( false );
            }
        }
    }
    
    public final void commandAction( Command c, Item item ) {
        AttachmentItem attachItem;
        
        // Only the Remove Attachment command on an attachment item is handled.
        if ( item == null || ! ( item instanceof AttachmentItem ) ) {
            return;
        }
        if ( ! c.getLabel().equals( "Remove Attachment" ) ) {
            return;
        }
        
        attachItem = (AttachmentItem)item;
        // Scans the attachment block up to and including the subject's index; e.g. bccEndIndex 5
        // and two attachments give attachmentIndex 7 and a scan of 5 to 7. Matching is by
        // folderItem equality, and only the first match is deleted.
        for (int index = attachmentIndex - attachments.size(), end = attachmentIndex;index <= end;index++) {
            Item tempItem = composeForm.get(index);
            if(tempItem instanceof AttachmentItem) {
                if(((AttachmentItem)tempItem).folderItem.equals(attachItem.folderItem)) {
                    composeForm.delete(index);
                    attachmentIndex--;
                    break;
                }
            }
        }
        attachments.removeElement(attachItem.folderItem);
    }
    
    /**
     * Returns to the current screen. Without changes it leaves directly; with changes it shows a
     * confirmation panel instead.
     */
    private void closeCompose( boolean askToSave ) {
        AppController.getDisplay().setCurrent( AppController.getCurrentScreen() );
        
        // Nothing changed: go back, and when askToSave is true drop the draft stored under the
        // message's local ID.
        if ( ! dirty ) {
            draftSaved = false;
            AppController.navigateTo( 6 );
            synchronized( lock ) {
                if ( askToSave ) {
                    AppController.getDraftsScreen().remove( currentMessage.getLocalId() );
                }
                currentMessage = null;
            }
            return;
        } else {
            // A confirmation panel with Yes and No buttons is shown on the current screen; both
            // buttons and the screen's command listener are given this view.
            ConfirmDialog confirm = new ConfirmDialog(AppController.getCurrentScreen(), "Confirm Close");
            ((GameCanvasHost)AppController.getCurrentScreen()).addPanel( confirm, 38 );
            confirm.refreshItems();

            ConfirmDialog.yesButton = new RemoveCommand( this, "Yes" );
            ConfirmDialog.noButton = new ExecuteAction( this, "No" );
            confirm.addButton( ConfirmDialog.yesButton );
            confirm.addButton( ConfirmDialog.noButton );            
            confirm.setMessage( "Your message will be lost" );
            confirm.setDetail( "Are you sure you want to close?" );
            confirm.getRootLayer().requestPreferredSize();
            confirm.getRootLayer().repaint();

            ((GameCanvasHost)AppController.getCurrentScreen()).show();
            ((GameCanvasHost)AppController.getCurrentScreen()).setCurrentPanel( confirm );

            AppController.getCurrentScreen().setCommandListener( new DeleteCommandListener( this ) );
            
            // dirty is cleared here, so a later close without new edits takes the no-prompt path.
            dirty = false;
        }
    }
    
    /**
     * Adds a To row at the end of the To block, then shifts the Cc, Bcc and attachment boundaries
     * by one; addCc and addBcc below follow the same pattern for their blocks.
     */
    private void addTo( Address startingPoint ) {
        toEndIndex = insertRecipient( toPrefix, toRows, toEndIndex, startingPoint );
        ccEndIndex++;
        bccEndIndex++;
        attachmentIndex++;
    }

    private void addCc( Address startingPoint ) {
        ccEndIndex = insertRecipient( ccPrefix, ccRows, ccEndIndex, startingPoint );
        bccEndIndex++; 
        attachmentIndex++;
    }

    private void addBcc( Address startingPoint ) {
        bccEndIndex = insertRecipient( bccPrefix, bccRows, bccEndIndex, startingPoint );
        attachmentIndex++;
    }
    
    /**
     * Form.insert places the field before the item now at startIndex, so inserting at a block's
     * end index puts it last in that block; the return value is the new end index.
     */
    private int insertRecipient( String prefix, Vector rows,
                                 int startIndex, Address startingPoint ) {
        CommentTextField field;
        field = new CommentTextField( prefix );
        if ( startingPoint != null ) {
            field.setCommentItem( startingPoint );
        }
        rows.addElement( field );
        composeForm.insert( startIndex, field );
        return startIndex + 1;
    }
    
    /**
     * Linear scan using equals; returns -1 when the item is not on the form.
     */
    private static int indexOfItem( Item item, Form form ) {
        int size = form.size();
        for( int index = 0; index < size; index++ ) {
            if ( form.get( index ).equals( item ) ) {
                return index;
            }
        }
        return -1;
    }
    /**
     * Any change marks the view dirty, then the changed item decides how the contact picker is
     * opened, refreshed, used or closed.
     */
    public final void itemStateChanged( Item item ) {
        dirty = true;
        
        // Typing in the row that owns the picker: clearing its text closes the picker, otherwise
        // the list is refreshed for the new text.
        if ( item == activeRecipientField ) {
            if ( StringUtil.isBlank( ((TextField)activeRecipientField).getString() ) ) {
                activeRecipientField = null;
                composeForm.delete( indexOfItem( contactChoice, composeForm ) );
                return;
            }

            searchQuery = ((TextField)activeRecipientField).getString();
            searchContacts( searchQuery );
        } else if ( item == contactChoice ) {            
            if ( activeRecipientField == null ) {
                return;
            }                
            
            int index;
            index = contactChoice.getSelectedIndex();
            // Index 0 is the "Select contact:" entry, which maps to an empty placeholder Address.
            Address a = (Address)contactResults.getValue(index);
            
            activeRecipientField.setCommentItem( a );
            
            int activeRecipientFieldIndex = indexOfItem( activeRecipientField, composeForm );
                
            // The row sits at i and the picker at i+1, so the blank row goes at i+2 and moves to
            // i+1 once the picker is deleted. E.g. a To row at 2 with toEndIndex 3 gets its blank
            // row at 4, then 3 after deletion, and toEndIndex becomes 4.
            if ( activeRecipientFieldIndex < toEndIndex ) {
                /* Add an empty node below this recipient */
                insertRecipient( toPrefix, toRows, activeRecipientFieldIndex + 2, null );
                toEndIndex++;
                ccEndIndex++;
                bccEndIndex++;
                attachmentIndex++;
            } else if ( activeRecipientFieldIndex < ccEndIndex ) {
                insertRecipient( ccPrefix, ccRows, activeRecipientFieldIndex + 2, null );
                ccEndIndex++;
                bccEndIndex++;
                attachmentIndex++;
            } else if ( activeRecipientFieldIndex < bccEndIndex ) {
                insertRecipient( bccPrefix, bccRows, activeRecipientFieldIndex + 2, null );
                bccEndIndex++;
                attachmentIndex++;
            }
            
            activeRecipientField = null;
            composeForm.delete( indexOfItem( contactChoice, composeForm ) );            
        } else if ( item instanceof CommentTextField ) {
            CommentTextField ctf;
            
            ctf = (CommentTextField)item;
            
            if ( ctf.getCommentItem() != null ) {
                ctf.setCommentItem( null );
                return;
            }
            
            if ( activeRecipientField != null ) {
                composeForm.delete( indexOfItem( contactChoice, composeForm ) );
            }
            
            activeRecipientField = ctf;
            
            searchContacts( ((TextField)activeRecipientField).getString() );
            
            int composeIndex = indexOfItem( item, composeForm );
            
            composeForm.insert( composeIndex + 1, contactChoice );
        } else if ( activeRecipientField != null ) {
            activeRecipientField = null;
            composeForm.delete( indexOfItem( contactChoice, composeForm ) );
        }
    }
    
    /**
     * Refills contactChoice with the prompt entry followed by one entry per match, labelled with
     * the comment and address on two lines or with the address alone.
     */
    private boolean searchContacts( String query ) {

        IntKeyedMap results = new IntKeyedMap();
        contactChoice.deleteAll();
        contactChoice.append( "Select contact:", null );
        // Key 0 pairs with the prompt entry, so every key equals its choice index.
        results.put( 0, new Address( "", null) );        
        
        // Passes 14 along with the query to the address book.
        Vector resultsVector = addressBook.search( query, 14 );
        Address address;        
        
        String comment;
        int size = resultsVector.size();
        
        for ( int index = 0; index<size; index++ ) {
            address = (Address)resultsVector.elementAt( index );
            
            if ( ! StringUtil.isBlank( address.getComment() )  ) {
                comment = address.getComment() + "\n" + address.getAddress();
            } else {
                comment = address.getAddress();
            }
            
            contactChoice.append( comment, null );
            results.put( index + 1, address );
        }

        contactResults = results;
        
        // True only when at least one contact matched beyond the placeholder.
        if ( contactResults.size() > 1 ) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Receives a picked file path: "/docs/a.txt" becomes an attachment named "a.txt" with size 0,
     * and a path with no slash is used whole as the name. An attachment equal to one already
     * listed is not added again, and navigateTo(13) runs either way.
     */
    public final void onStatusUpdate( String status ) {
        if ( ! StringUtil.isBlank( status ) ) {
            FileAttachment fa;
            Item attachmentItem;

            fa = new FileAttachment();
            fa.setPath( status );
            fa.setName( status.substring( status.lastIndexOf( '/' ) + 1 ) );
            fa.setSize( 0 );

            if ( ! attachments.contains( fa ) ) {
                attachments.addElement( fa );

                attachmentItem = new AttachmentItem( fa );

                attachmentItem.addCommand( new Command("Remove Attachment", Command.SCREEN, 100 ) );
                attachmentItem.setItemCommandListener( this );
                composeForm.insert( attachmentIndex, attachmentItem );
                attachmentIndex++;
                dirty = true;
            }    
        }
        AppController.navigateTo( 13 );
    }
    
    public final void onResult( AbstractFont data ) {

    }

    /**
     * Static access for the helper classes that act on this view.
     */
    static Object lockOf( ComposeView view ) {
        return view.lock;
    }

    static OutgoingMessage messageOf( ComposeView view ) {
        return view.currentMessage;
    }

    static void clearMessage( ComposeView view ) {
        // Unlike the instance methods, this clears the message without synchronizing on lock.
        view.currentMessage = null;
    }

    static void clearDraftFlag( ComposeView view ) {
        view.draftSaved = false;
    }

    static void markDirty( ComposeView view ) {
        view.dirty = true;
    }

    static Display displayOf( ComposeView view ) {
        return view.display;
    }

    static Form formOf( ComposeView view ) {
        return view.composeForm;
    }

    /**
     * These call the private add methods, so the block boundaries stay in step with the form.
     */
    static void addToOf( ComposeView view, Address address ) {
        view.addTo( address );
    }

    static void addCcOf( ComposeView view, Address address ) {
        view.addCc( address );
    }

    static void addBccOf( ComposeView view, Address address ) {
        view.addBcc( address );
    }

}
