package unnamed;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.pim.ContactList;
import javax.microedition.pim.EventList;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

/**
 * Handles a single PIM collection.
 */
public final class PIMSyncHandler extends SyncHandler
{
    private PIMList pimList;
    private Vector clientChanges; // the complete set of client side changes we need to sync
    private PIMListStore pimStore;
    private Vector updatedUids; // Record keeping for dirty flag
    private PimItemHandler itemHandler;
    private boolean ignoreLimit = false;
    private SyncCollection syncCollection;
    /**
     * Matched by exact class name, ignoring case, so a subclass of the listed exception class does
     * not count as a duplicate-name error.
     */
    private static final String[] DUPLICATE_EXCEPTION_NAMES = new String[] {"net.rim.device.apps.api.addressbook.DuplicateAddressBookEntryException"};
    private Hashtable uidsByStartRevision; // list of event uids indexed by start date and revision.
    private Hashtable uidsByEventUid; // list of client event uids indexed by event uid
    private Vector eventUids; // list of event UIDs which can be synced
    
    /**
     * Checks if a passed exception represents an error occurring 
     * when a duplicate entry name is created on the device. (ie: 2 contacts 
     * with the exact same name)
     * @param ex The exception to check
     * @return true if the passed exception represents that the application has
     * tried to create a duplicate address book entry
     */
    public static boolean isDuplicateNameError(Exception ex)
    {
    	// The message text is checked first. A blank message skips straight to the class-name
    	// check.
    	if(!StringUtil.isBlank(ex.getMessage())&&ex.getMessage().indexOf("Contact with specified name already exists and duplicates are not allowed")!=-1)
    		return true;
    	
    	for(int i=0;i<DUPLICATE_EXCEPTION_NAMES.length;i++)
    	{
    		if(ex.getClass().getName().equalsIgnoreCase(DUPLICATE_EXCEPTION_NAMES[i]))
    			return true;
    	}
    	return false;
    }
    
    /**
     * Initialize the item.
     * @param syncCollection The sync collection
     * @param transport WBXML transport
     * @param lastSyncKey sync key to sync with
     * @param pimList PIMList to sync
     * @param settings Account settings
     * @param ignoreLimit Whether to ignore the configured maximum number of items to sync
     * @param serverEstimateLimit Estimate of items on the server
     * @param uidsByStartRevision list of server event uids indexed by key
     * @param uidsByEventUid list of client event uids indexed by event UID
     * @param eventUids list of event UIDs to sync
     */
    public PIMSyncHandler(SyncCollection syncCollection,SyncClient transport,SyncCollectionBase lastSyncKey, PIMList pimList, AccountSettings settings, boolean ignoreLimit, int serverEstimateLimit,Hashtable uidsByStartRevision, Hashtable uidsByEventUid, Vector eventUids)
    {
    	super(syncCollection,transport,lastSyncKey,settings,serverEstimateLimit);
    	MethodTrace mt=new MethodTrace("PIMSyncHandler",".ctor");
    	mt.logEntry();
    	try
    	{
	    	this.uidsByStartRevision=uidsByStartRevision;
	    	this.uidsByEventUid=uidsByEventUid;
	    	this.eventUids=eventUids;
	        this.ignoreLimit = ignoreLimit;
	        this.pimList = pimList;
	        this.syncCollection=syncCollection;
	        
	        // Create a new PIM item handler for the purpose of reading tokens off the input stream.
	        if(pimList instanceof EventList)
	        {
	        	// For a list that is neither an EventList nor a ContactList, itemHandler stays
	        	// null.
	        	this.itemHandler=new CalendarEvent();
	        	((CalendarEvent)itemHandler).setWriteAttendees(settings.syncEventAttendees);
	        }
	        else if(pimList instanceof ContactList)
	            this.itemHandler=new ContactCard();
    	}
    	finally
    	{
    		mt.exit();
    	}
    }

    /**
     * Fetches the server estimate, rejecting change sets larger than the configured maximum.
     */
    public final int fetchEstimate() throws SyncException
    {
    	// The limit is strict: with serverEstimateLimit 500, an estimate of 500 passes and 501
    	// throws. When ignoreLimit is set, the limit is never checked.
    	int estimate=super.fetchEstimate();

    	// Don't attempt to download a change set if it exceeds configured maximum.
        if (!ignoreLimit && estimate > this.settings.serverEstimateLimit)
            throw new LargeChangeException(this.collection.getType());
        
        return estimate;
    }
    
    /**
     * Closes the local store. 
     */
    public final void onSyncStart()
    {
        // pimStore is only created in preProcessClientChanges. Before that, this does nothing.
        if (this.pimStore != null)
            this.pimStore.close();
    }
    
    /**
     * Fetch the current client change list for processing. (Resumes if applicable)
     */
    public final int getNewClientChanges()
    {
    	MethodTrace mt=new MethodTrace("PIMSyncHandler","getNewClientChanges");
    	mt.logEntry();
    	try
    	{
	        // onResumed merges recovered records into clientChanges, so it must run after
	        // takeChanges and before pendingCount is read. Otherwise the count misses recovered
	        // changes.
	        this.clientChanges = this.collection.takeChanges();
	        onResumed();
	        this.pendingCount = this.clientChanges.size();
	        return pendingCount;
    	}
    	finally
    	{
    		mt.exit();
    	}
    }
    
    /**
     * Preparse the client changes for outbound transmission.
     */
    public final void preProcessClientChanges()
    {
    	MethodTrace mt=new MethodTrace("PIMSyncHandler","preProcessClientChanges");
    	mt.logEntry();
    	try
    	{
	        // Create a store to query local data
	        this.pimStore = new PIMListStore(this.pimList, DeviceInfo.getInstance().isBusy(), new Date());
           
            try
            {
                // The first argument is true only when the server does not support ItemOperations.
                this.pimStore.open(!transport.getServerInfo().supportsCommand ("ItemOperations"), settings.syncEventAttendees);
            }
            catch (DataStoreException ex)
            {
                AppLog.logErrorWithThrowable("Unexpected exception opening PIM store: " + syncCollection.getName(), ex);
                // The store failure is logged with its cause, but only this unchecked exception
                // propagates, and it carries no cause.
                throw new IllegalArgumentException("Failed to open PIM store");
            }
	        
	        // Only a batch of up to windowSize changes is prepared here. Any changes left in
	        // clientChanges keep the sync paused in postProcessServerResponse.
	        Vector sendingItems=SyncHandler.takeItems(this.clientChanges, settings.windowSize);
	        
	        // Walks backwards so that removeElementAt(i) only shifts elements that have already
	        // been visited.
	        for (int i = sendingItems.size()-1; i >= 0; i--)
	        {
			    ChangeRecord change =(ChangeRecord)sendingItems.elementAt(i);
	            try
	            {
	                prepareClientChangeForSync(change);
	            }
	            catch(ConflictException e)
	            {
	            	AppLog.logWarn(e.getMessage());
	            	// Conflicts and failures are both dropped from this batch. The finally block
	            	// still runs on continue, so progress advances once per item either way.
	            	sendingItems.removeElementAt(i);
	            	continue;
	            }
	            catch (Throwable ex)
	            {
	                ex.printStackTrace();
	                AppLog.logErrorWithThrowable("PIMSyncHandler::prepareClientChangesForSync", ex);
	        	    sendingItems.removeElementAt(i);
	            }
	            finally
	            {	    
	                incrementProgress();
	            }
	        }
        	// pendingItems holds only the changes that were prepared without error.
        	this.pendingItems=sendingItems; 
    	}
    	finally
    	{
    		mt.exit();
    	}
    }
    
    /**
     * Converts a recorded client change into the data to send to the server.
     * @param change the change to prepare
     */
    private void prepareClientChangeForSync(ChangeRecord change) throws Exception
    {
    	MethodTrace mt=new MethodTrace("PIMSyncHandler","preProcessClientChange");
    	mt.logEntry();
    	try
    	{
    		// A null record is left in the batch unchanged.
    		if (change == null)
    			return;
    		
    		// Deleted items only need their server id.
    		if (change.getState() == 2)
    		{
    			// A deletion sends only the server id. It is blank if the item was never mapped.
    			change.setData(this.lastSyncKey.findServerId(change.getKey()));
    			return;
    		}
    		
    		// Already prepared.
    		if (change.getData() instanceof SyncItem)
    			return;
    		
    		// Anything other than a PIMItem here throws ClassCastException, which
    		// preProcessClientChanges catches; the change is then dropped.
    		PIMItem item = (PIMItem)change.getData();
    		if (item == null)
    		{
    			AppLog.logInfo("There was no data for item: " + change.getKey());
    			return;
    		}
    		
    		// An item the server has no id for is sent as an addition, whatever state it was
    		// recorded with. Additions get no tag further down.
    		String serverId = this.lastSyncKey.findServerId(change.getKey());
    		// Not known to the server, so send as an addition.
    		if (StringUtil.isBlank(serverId))
    			change.setState(1);
    		
    		PimItemHandler entity;
    		// Changed contacts go through getUpdatedContactData, which may fetch the complete
    		// contact from the server. serverId is passed as its clientId parameter and becomes
    		// the tag.
    		if (change.getState() == 0 && this.pimList instanceof ContactList)
    		{
    			entity = getUpdatedContactData(item, serverId);
    		}
    		else
    		{
    			if (this.pimList instanceof ContactList)
    			{
    				// Only contactSyncMode 1 starts from the stored item with raw fields applied.
    				// Any other mode starts from an empty card.
    				if (transport.getServerInfo().protocolVersion == 1)
    				{
    					entity = this.pimStore.loadItem(item);
    					((ContactCard)entity).applyRawFields();
    				}
    				else
    				{
    					entity = this.pimList instanceof ContactList ? (PimItemHandler)new ContactCard() : new CalendarEvent();
    				}
    				entity.exportItem(this.pimList, item);
    			}
    			else
    			{
    				entity = this.pimStore.loadItem(item);
    				entity.exportItem(this.pimList, item);
    				CalendarEvent event = (CalendarEvent)entity;
    				// An event with attendees is sent only if its UID is present in eventUids. A
    				// missing UID is an error, and an unlisted UID is a conflict; both drop the
    				// change from the batch.
    				if (hasAttendees(event))
    				{
    					String uid = null;
    					if (item.countValues(108) >= 1)
    						uid = item.getString(108, 0);
    					
    					if (uid == null)
    						throw new PIMException("Event UID not available for event: " + event.getSubject());
    					
    					if (!this.eventUids.contains(uid))
    						throw new ConflictException("Change to meeting with subject " + event.getSubject()
    								+ " not synchronized with server. (Event has attendees)");
    					
    					// Removing the UID means a second change to the same meeting in this
    					// handler raises ConflictException.
    					this.uidsByEventUid.put(uid, event.getUid());
    					this.eventUids.removeElement(uid);
    				}
    			}
    			
    			// Additions carry no tag; only changes and existing items are tagged with the
    			// server id.
    			if (change.getState() != 1)
    				entity.setTag(serverId);
    		}
    		change.setData(entity);
    	}
    	finally
    	{
    		mt.exit();
    	}
    }
    
    /**
     * Post parse the client changes to see if anything needs to be updated.
     */
    public final void releaseClientIds() throws SyncException
    {
    	MethodTrace mt=new MethodTrace("PIMSyncHandler","postProcessClientChanges");
    	mt.logEntry();
    	try
    	{
	        // result must have been set by a server response before this is called.
	        if (this.result == null)
	            throw new IllegalStateException("currentResponse is null calling postProcessClientChanges.");
	
	        Hashtable idMappings = this.result.getEntries();
	        // Each client id to server id pair is stored. The first store failure aborts the
	        // remaining mappings with a SyncException.
	        if (idMappings.size() > 0)
	        {
	            Enumeration keys = idMappings.keys();
	            
	            while (keys.hasMoreElements())
	            {
	                String key = (String)keys.nextElement();
	                String value = (String)idMappings.get(key);
	                try
	                {
	                    this.lastSyncKey.mapIds(key, value);
	                }
	                catch (DataStoreException ex)
	                {
	                    throw new SyncException("Error processing server response for client ID '" + key 
	                            + "' with server ID '" + value + "'.\r\n" + ex.getMessage(), false);
	                }
	            }
	        }
	        
	        // Record any changes which occurred for posterity        
	        if (this.pendingItems != null && pendingItems.size() > 0)
	        {
	            Enumeration changeEnum = this.pendingItems.elements();
	            
	            while (changeEnum.hasMoreElements())
	            {
	                ChangeRecord change =(ChangeRecord)changeEnum.nextElement();
	                // Only deletions need cleanup: once the response has been handled, the deleted
	                // item's client id mapping is removed.
	                if (change.getState() == 2) // deleted
	                {
	                    try
	                    {
	                        this.lastSyncKey.removeClientId(change.getKey());
	                    }
	                    catch (DataStoreException ex)
	                    {
	                        throw new SyncException("Error removing client ID for message change " 
	                                + change.toString() + ".\r\n" + ex.getMessage(), false);
	                    }
	                }
	            }
	        }
    	}
    	finally
    	{
    		mt.exit();
    	}
    }
    
    /**
     * Do any configured post processing of the server's response.
     */
    public final void applyChanges()
    {
    	MethodTrace mt=new MethodTrace("PIMSyncHandler","postProcessServerResponse");
    	mt.logEntry();
    	try
    	{
	        if (this.result == null)
	            throw new IllegalStateException("currentResponses is null calling postProcessServerResponse");
	
	        // Mark any message updated client side as dirty using received response.
	        boolean processCategories = false;
	        // Categories are recorded only for collection type 1, and only when
	        // includeContactCategories is set.
	        if (this.collection.getType() == 1)
	            processCategories  = this.settings.includeContactCategories;
	        
	        // updatedUids is created in sync(), so this relies on sync() having run first.
	        this.pimStore.recordUpdatedUids(this.updatedUids, processCategories);
	                   
	        // State needs to account for client side changes, as well as any server responses.
	        this.moreToSync = this.result.isClosed();
	        // More is left to sync if the server reports more, or if client changes remain. Those
	        // include records queued by addItem and _handleModified during this round.
	        if (clientChanges != null)
	            this.moreToSync |= this.clientChanges.size() > 0;
	        
	        // The new sync key is stored only after the local dirty-flag bookkeeping is done.
	        this.collection.setSyncKey(this.result.getToken());
    	}
    	finally
    	{
    		mt.exit();
    	}
    }
     
    /**
     * Handle the performing of the actual synchronization. 
     */
    public final void sync() throws SyncException
    {
    	MethodTrace mt=new MethodTrace("PIMSyncHandler","sync");
    	mt.logEntry();
    	try
    	{
	        // This is only an initial capacity. With an estimate of 12 and windowSize 50 it starts
	        // at 12, and the Vector grows as needed.
	        this.updatedUids = new Vector(Math.min(this.serverEstimate, this.settings.windowSize));
	        
	        super.sync();
    	}
    	finally
    	{
    		mt.exit();
    	}
    }
    
    /**
     * @see SyncHandler.onProgress
     */
    public final void handleAdded(String serverId, WbxmlReader reader) throws SyncException
    {
	    // An addition whose server id already maps to a client id is handled as a modification.
	    // onItem redirects the opposite way, only when no mapping exists, so the two cannot bounce
	    // back and forth.
	    MethodTrace mt=new MethodTrace("PIMSyncHandler","handleAdded");
		mt.logEntry();
        try
        {
	        // Do not add new items if we already have a mapping.
	        if (!StringUtil.isBlank(serverId) && !StringUtil.isBlank(lastSyncKey.findClientId(serverId)))
	        { 
	            handleModified(serverId, reader);
	            return;
	        }
    		// The same itemHandler instance is used for every item this handler reads.
    		itemHandler.readTokens(reader);
    		
        	// The account's own address is taken off the attendee list before storing.
        	if(itemHandler instanceof CalendarEvent) // do not allow author to be an attendee.
        		((CalendarEvent)itemHandler).removeAttendee(settings.emailAddress);
        	
    		// The tag carries the server id into addItem. A null tag there means a client-side
    		// exception item.
    		itemHandler.setTag(serverId);

        	addItem(itemHandler);
        }
        catch (DataStoreException ex)
        {
            throw new SyncException("Unexpected error syncing new item '" + serverId + "' for " + collection.getName() + ".\n\r" + ex.getMessage(), false);
        }
        catch (IOException ex)
        {
            throw new SyncException("Unexpected error syncing new item '" + serverId + "' for " + collection.getName() + ".\n\r" + ex.getMessage(), false);
        }
        catch(ConfigException e)
        { // Recoverable error
        	AppLog.logWarn("Unexpected error syncing new item '" + serverId + "' for " + collection.getName() + ".\n\r" + e.getMessage());
        }
        catch (Exception ex)
        {
        	// Duplicate-name failures get a dedicated error code and user instructions instead of
        	// the generic message.
        	if(isDuplicateNameError(ex))
        		throw new SyncException("Your device does not permit contacts with the same name. " +
                    "To resolve this go into Contacts > Menu > Options > General Options, and set 'Allow Duplicate Names' to YES. " +
                    "Alternatively ensure no two contacts have the same first/last name set.", 
                    false, ErrorCodes.CODE_DUPLICATE_ADDRESS.intValue());
            
            throw new SyncException("Unexpected error syncing new item '" + serverId + "' for " + collection.getName() + ".\n\r" + ex.getMessage() + " " + ex.getClass().getName(), false);
        }
        finally
        {
            incrementProgress();
            mt.exit();
        }
    }
    
    /**
     * @see SyncHandler.onItem
     */
    public final void handleModified(String serverId, WbxmlReader reader) throws SyncException
    {
        MethodTrace mt=new MethodTrace("PIMSyncHandler","handleModified");
        mt.logEntry();
        try
        {
            // An unmapped server id is treated as an addition.
            if (StringUtil.isBlank(lastSyncKey.findClientId(serverId)))
            {
                handleAdded(serverId, reader);
                return;
            }

            itemHandler.readTokens(reader);
            
            // do not allow author to be an attendee.
            if(itemHandler instanceof CalendarEvent)
                ((CalendarEvent)itemHandler).removeAttendee(settings.emailAddress); 
            // _handleModified looks up the client id through this tag.
            itemHandler.setTag(serverId);
            
            // Try and update first. If unable to update locally the item is added as new.
            _handleModified(itemHandler);
        }
        catch (IOException ex)
        {
            throw new SyncException("Unexpected error syncing modified client item '" + serverId + "' for " +
                      collection.getName() + ".\n\r" + ex.getMessage(), false);
        }
        catch (DataStoreException ex)
        {
            throw new SyncException("Unexpected error syncing modified client item '" + serverId + "' for " +
                    collection.getName() + ".\n\r" + ex.getMessage(), false);
        }
        catch(ConfigException e)
        {
        	AppLog.logWarn("Unexpected error syncing modified client item '" + serverId + "' for " +
        			collection.getName() + ".\n\r" + e.getMessage());
        }
    	catch (Exception ex)
    	{
    		if(isDuplicateNameError(ex))
    			throw new SyncException("Your device does not permit contacts with the same name. " +
                    "To resolve this go into Contacts > Menu > Options > General Options, and set 'Allow Duplicate Names' to YES. " +
                    "Alternatively ensure no two contacts have the same first/last name set.", 
                    false, ErrorCodes.CODE_DUPLICATE_ADDRESS.intValue());

    		throw new SyncException("Unexpected error syncing modified item '" + serverId + "' for " +
        		    collection.getName() + ".\n\r" + ex.getMessage() + " " + ex.getClass().getName(), false);
    	}
        finally
        {
            incrementProgress();
            mt.exit();
        }
    }
    
    /**
     * @see SyncHandler.onError
     */
    public final void handleDeleted(String serverId) throws SyncException
    {
    	// Removes the local item and its mapping for the given server id. Server ids with no
    	// mapping are ignored.
    	MethodTrace mt=new MethodTrace("PIMSyncHandler","handleDeleted");
		mt.logEntry();
        try
        {
	        String clientId = this.lastSyncKey.findClientId(serverId);
	        if (StringUtil.isBlank(clientId))
	            return; // If we don't have a client Id mapping for an item we don't store, so we have nothing to do.
	        
	        // We can call the delete operation without worrying if the item exists.
	        this.pimStore.delete(clientId);
	        this.lastSyncKey.removeMapping(serverId);
        }
        catch (DataStoreException ex)
        {
            throw new SyncException("Unexpected error syncing deleted item for " + collection.getName() + ".\n\r" 
            		+ ex.getMessage(), false);
        }
        catch (PIMException ex)
        {
            throw new SyncException("Unexpected error syncing deleted item for " + collection.getName() + ".\n\r" 
            		+ ex.getMessage(), false);
        }
        finally
        {
        	incrementProgress();
        	mt.exit();
        }
    }    

    /**
     * Called when a contact is changed to fetch the latest entire contact data set.
     * @param replaceData The existing item which we want to replace with the new data from the server.
     * @param clientId The client unique ID
     */
    private ContactCard getUpdatedContactData(PIMItem replaceData, String clientId) throws IOException, PIMException
    {
    	MethodTrace mt=new MethodTrace("PIMSyncHandler","getUpdatedContactData");
    	mt.logEntry();
    	try
    	{
	        ContactCard pimItem=null;
	        
	        // Without ItemOperations, the stored copy is used, tagged with the id passed in.
	        if(!transport.getServerInfo().supportsCommand("ItemOperations"))
	        {
	            pimItem = (ContactCard)this.pimStore.loadItem(replaceData);
	            pimItem.setTag(clientId);
	        }
	        else
	        {
		        pimItem = new ContactCard();
		        
		        try
		        {
		        	// The fetch fills pimItem from the server's full copy of the contact.
		        	MailboxHandler fetchHandler = new MailboxHandler(collection.getCollectionId(), clientId, pimItem, false);
		            ItemOperationsCommand fetchCommand = new ItemOperationsCommand(fetchHandler);
		            transport.runCommand(fetchCommand);
		        }
		        catch (Throwable ex) {
		            // Fall back to client side data if the fetch fails.
		            ex.printStackTrace();
		            // On any failure, including Errors, the local data is used and the method
		            // returns early, so applyRawFields is never applied to it.
		            AppLog.logWarnWithThrowable("Fetching complete contact data", ex);
		            
		            // Since we failed fetching the data from the server side, we'll just use the client side
		            // contact data.
		            pimItem.exportItem(this.pimList, replaceData);
		
		            // Ensure the tag is the server side mapped ID.
		            pimItem.setTag(clientId);
		            
		            return pimItem;
		        }
	        }
				
	        // Raw fields are applied before export, in both the fetched and the local-store paths.
	        pimItem.applyRawFields();
	        pimItem.exportItem(this.pimList, replaceData);
	        return pimItem;
    	}
    	finally
    	{
    		mt.exit();
    	}
    }
    
    /**
     * Returns whether or not an entity has attendees added.
     * @param entity the item to check
     * @return true if this entity has attendees
     */
    private static boolean hasAttendees(PimItemHandler entity)
    {
    	// Only calendar events can have attendees.
    	if(!(entity instanceof CalendarEvent))
    		return false;
    	
    	CalendarEvent event=(CalendarEvent)entity;
    	// A null attendee list counts as no attendees.
    	if(event.getAttendees()!=null && event.getAttendees().size()>0)
    		return true;
    	
    	return false;
    }
     
    /**
     * Adds the passed item to the local store and sends back to the server if required.
     * @param entity the entity to be added
     * @throws SyncException
     * @throws DataStoreException
     */
    private void addItem(PimItemHandler entity) throws SyncException, DataStoreException, ConfigException
    {
    	MethodTrace mt=new MethodTrace("PIMSyncHandler","_handleAdded");
		mt.logEntry();
        try
        {
        	// A null tag marks an item created on the client, such as an expanded exception, which
        	// the server does not know yet.
        	String serverId=entity.getTag();
        	AppLog.sendRemoteSystemMessage("Syncing added PIM entity with server id " + serverId);
        	
	        // New addition, create local and map IDs.
        	String clientId = this.pimStore.add(entity);

        	// add an entry to the hashtable of event uids.
        	if(entity instanceof CalendarEvent && hasAttendees(entity))
        	{
        		// The key is the start followed by the revision as text; a numeric start of 1200
        		// and revision 3 give "12003". Only events with attendees are recorded.
        		String key=new StringBuffer().append(((CalendarEvent)entity).getStart()).
        			append(((CalendarEvent)entity).getRevision()).toString();
        		
        		// uidsByStartRevision may be null, in which case nothing is recorded.
        		if(uidsByStartRevision!=null)
        			uidsByStartRevision.put(key, ((CalendarEvent)entity).getUid());
        	}
	        
	        // Handle new exceptions created client side.
	        if (serverId == null)
	        {
	        	// Client-created exceptions without attendees are queued as additions for the next
	        	// round. Those with attendees are only marked in updatedUids.
	        	AppLog.sendRemoteSystemMessage("PIM entity with client id " + String.valueOf(clientId) + " created on client to represent an exception");
	        	// Create a pending change record. This will be processed in the next cycle.
	        	if(!hasAttendees(entity))
	        	{
		        	ChangeRecord pendingChange = new ChangeRecord();
		        	pendingChange.setState(1); // added
		        	pendingChange.setKey(clientId);
		        	pendingChange.setData(entity);
		        	// clientChanges must already exist, which getNewClientChanges ensures.
		        	this.clientChanges.addElement(pendingChange);
	        	}
	            this.updatedUids.addElement(clientId);
	        }
	        else
	        {	          
	        	// Handle exceptions
            	if(this.upgradeExceptions(entity) && !hasAttendees(entity))
            	{
		        	AppLog.sendRemoteSystemMessage("Entity with server id " + serverId + 
		        			" was updated and must be sent back to the server.");
		        	// Create a pending change record. This will be processed in the next cycle.
		        	ChangeRecord pendingChange = new ChangeRecord();
		        	pendingChange.setState(0); // changed
		        	pendingChange.setKey(clientId);
		        	pendingChange.setData(entity);
		        	this.clientChanges.addElement(pendingChange);
            	}
            	
            	this.updatedUids.addElement(clientId);
            	// The mapping is created only after the local add has produced a client id.
            	this.lastSyncKey.mapIds(clientId, serverId);
	        }
        }
        catch (PIMException ex)
        {
            throw new SyncException("Unexpected error syncing new item '" + entity.toString() + "' "
            		+ " for " + collection.getName() + ".\n\r" + ex.getMessage(), false);
	    }
        finally
        {
            mt.exit();
        }
    }
     
    /**
     * Adds the exceptions of a calendar event to the local store as separate items.
     * @param entity The item whose exceptions are added.
     * @return true if any exceptions were added
     */
    private boolean upgradeExceptions(PimItemHandler entity) throws ConfigException
    {
    	MethodTrace mt=new MethodTrace("PIMSyncHandler","upgradeExceptionsToEvents");
    	mt.logEntry();
    	try
    	{
	    	// Only calendar events have exceptions to expand.
	    	if(!(entity instanceof CalendarEvent))
	    	{
	    		mt.exitWithResult(false);
	    		return false;
	    	}
	    	
		    CalendarEvent event = (CalendarEvent)entity;
	    	Vector exceptions=null;
			
	    	try
	    	{
	    		// Any expansion failure becomes a ConfigException, so onProgress and onItem log it
	    		// and skip the item.
	    		exceptions=CalendarEvent.expandExceptions(event);
	    	}
	    	catch(Exception e)
	    	{
	    		throw new ConfigException("Error creating list from exceptions");
	    	}
	    	
		    // Nothing to upgrade.
		    if(exceptions.size()<=0)
		    	return false;
		    
		    // Each exception is removed only after addItem succeeds. The first failure aborts,
		    // leaving the rest unstored.
		    while(exceptions.size()>0)
		    {
		    	try
		    	{
		    		addItem((PimItemHandler)exceptions.elementAt(0)); // add event and send back to server if required
		    	}
		    	catch(Exception e)
		    	{
		    		throw new ConfigException("Error adding event exception");
		    	}
		    	
		    	exceptions.removeElementAt(0);
		    }
		    
		    mt.exitWithResult(true);
		    return true;
    	}
    	finally
    	{
    		mt.exitWithResult(false);
    	}
    }
    
    /**
     * Handles a modified item and updates the local store with the result from the server.
     *
     * @param entity a class representing a PIM item for use in the local store
     * @throws DataStoreException
     * @throws SyncException
    */
    private void _handleModified(PimItemHandler entity) throws SyncException, DataStoreException, ConfigException
    {
        MethodTrace mt=new MethodTrace("PIMSyncHandler","_handleModified");
        mt.logEntry();
        try
        {
        	AppLog.sendRemoteSystemMessage("Syncing modified PIM entity with server id " + entity.getTag());
        	
        	// The client id comes from the mapping for the tag that onItem set.
        	String clientId=lastSyncKey.findClientId(entity.getTag());

        	// update the store with these changes.
            if(!this.pimStore.updateItem(entity, clientId))
            {
            	// Failed to modify locally: the server mapping is removed and the item is added as new.
            	AppLog.sendRemoteSystemMessage("Unable to update store with modified entity with client id " + clientId);
            	// The old mapping is removed before addItem, so addItem can map the new client id
            	// to the same server id.
            	lastSyncKey.removeMapping(entity.getTag());
            	this.addItem(entity);
            }
            else
            {

        		AppLog.sendRemoteSystemMessage("Adding record to update for modified entity with uid " + clientId);
	        	// Handle exceptions
            	if(this.upgradeExceptions(entity) && !hasAttendees(entity))
            	{
		        	AppLog.sendRemoteSystemMessage("Entity with server id " + entity.getTag() + 
		        			" + was updated and must be sent back to the server.");
		        	// Create a pending change record. This will be processed in the next cycle of sync.
		        	ChangeRecord pendingChange = new ChangeRecord();
		        	pendingChange.setState(0); // changed
		        	pendingChange.setKey(clientId);
		        	pendingChange.setData(entity);
		        	this.clientChanges.addElement(pendingChange);
            	}
        		
            	this.updatedUids.addElement(clientId);
            }
        }
        catch (PIMException ex)
        {
            throw new SyncException("Unexpected error syncing modified client items for " + collection.getName() + ".\n\r" + ex.getMessage(), false);
        }
        finally
        {
            mt.exit();
        }
    }
    
    /**
     * @see SyncHandler.onResumed
     */
    public final void onResumed()
    {
        // The persisted context is always released in finally, including on the early returns.
        try
        {
            PersistSyncContext persistSyncContext = PersistSyncContext.getInstance();

            // Load the previous state.
            persistSyncContext.ensureLoaded();

            if (persistSyncContext.isEmptyInternal())
                return;

            // The saved records are cleared as soon as they are read, so they are recovered at
            // most once, even if rehydration fails.
            Vector recoveredSyncChanges = (Vector)persistSyncContext.get((byte) 1);
            persistSyncContext.reset((byte) 1);

            if (recoveredSyncChanges == null || recoveredSyncChanges.size() <= 0)
                return;
            
            // Rehydrate the recovered records.
            // No need to instantiate store if there is no work to do.
            PIMListStore pimStore = new PIMListStore(pimList, true, new Date());
            
            // Build a list of all the items in the PIM store. For large stores may consume lots of memory.
            Vector storeItems = null;
            try
            {
            	// Items are sorted by a fixed field so that a record's version can serve as a
            	// position. A version of 4 selects the fifth item, which relies on the list being
            	// unchanged since the records were saved.
            	int fieldForTimeStamp = pimList instanceof ContactList ? 117 : 108;
            	storeItems=PIMListStore.mergeSort(pimList.items(), new FieldComparator(fieldForTimeStamp));
            }
            catch(IllegalArgumentException e)
            {
            	// An IllegalArgumentException from reading or sorting an event list is reported
            	// with event-specific text. Both errors are raised with true.
            	if(pimList instanceof EventList)
            		throw new SyncException("Failed to sync yearly relative recurring calendar event.\nPlease see: http://forum.example/Default.aspx?g=posts&t=590 for details.", true);
            	else
            		throw new SyncException("Unable to retrieve the PIM list for syncing", true);
            }
            catch(PIMException ex)
            {
            	throw new SyncException("Unable to retrieve the PIM list for syncing", true);
            }
            
            // Additions and changes get their PIMItem back, and deletions their server id. Other
            // states are left as they are.
            for (int i = 0; i < recoveredSyncChanges.size(); i++)
            {
                try
                {
        			ChangeRecord changeRecord =(ChangeRecord)recoveredSyncChanges.elementAt(i);
        			
                    // added or changed
                    if (changeRecord.getState() == 1 ||
                    		changeRecord.getState() == 0)
                    {
                    	// A version outside the sorted list throws. The record is then logged and
                    	// removed.
                    	changeRecord.setData((PIMItem)storeItems.elementAt(changeRecord.getVersion()));
                    }
                    else if (changeRecord.getState() == 2) // deleted
                    {
                    	changeRecord.setData(lastSyncKey.findServerId(changeRecord.getKey()));
                    }
                }
                catch (Throwable ex)
                {
                    ex.printStackTrace();
                    AppLog.logErrorWithThrowable("PIMSyncHandler::restorePreviousState", ex);
                    recoveredSyncChanges.removeElementAt(i);
                    i--;
                }
            }
            
            // Merge the changes with the collection we're working with.
            this.clientChanges = SyncHandler.mergeVectors(this.clientChanges, recoveredSyncChanges);
        }
        finally
        {
            PersistSyncContext.release();
        }
    }

    /**
     * Returns a collection of pending items. Can be overridden to provide customized conversion depending on sync handler.
     */
    protected final Vector getPendingItems()
    {
        // This returns the whole client change list, including records queued during this sync,
        // not just the prepared batch.
        return this.clientChanges;
    }
}
