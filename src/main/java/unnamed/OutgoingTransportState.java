package unnamed;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Our concrete implementation of MessageTransportState. Sends outgoing messages.
 */
public final class OutgoingTransportState extends StateMachine implements LifecycleListener {

    /**
     * Flag indicating whether or not this state has been shut down.
     */
    private boolean closed;

    /**
     * The store for all outgoing messages waiting to be sent.
     */
    private TransportQueue messageStore;

    /**
     * A list of MessageListeners being notified of Outgoing messages being sent.
     */
    private Vector listeners;

    /**
     * The service; the store reaches the pending contexts through it.
     */
    final AirSyncService owner;

    /**
     * Default constructor.  Logs any error opening the outgoing message store.
     */
    public OutgoingTransportState(AirSyncService engine) {
        super(engine);
        owner = engine;

        closed = false;
        listeners = new Vector();
        messageStore = new TransportQueue(this);

        // A failed open is only logged, so construction always succeeds. nextState checks isOpen
        // and retries the open before sending anything.
        try {
            messageStore.open();
        } catch (StoreException e) {
            AppLog.logErrorWithThrowable("Opening outgoing message store", e);
        } catch (SerializationException e) {
            AppLog.logErrorWithThrowable("Opening outgoing message store", e);
        }
    }

    /**
     * Gets the state priority.
     */
    public final int getPriority() {
        return 8;
    }

    /**
     * Execute the MessageTransportState, that is send messages.
     * @return The ErrorState if there was an error otherwise the next state.
     */
    public final StateMachine nextState() {
        MethodTrace trace = new MethodTrace("MessageTransportState", "run");
        trace.logEntry();

        // Every return below passes through the finally that exits the trace, including returns
        // inside the inner catch blocks. Anything the inner handlers miss lands in the outer catch
        // and yields the error state.
        try {
            // After shutdown the store has been closed, so no state follows and null is returned
            // without touching the store.
            if (closed) return null;

            // Make sure the store is open
            if (!messageStore.isOpen()) {
                try {
                    messageStore.open();
                } catch (StoreException exod) {
                    AppLog.logErrorWithThrowable("Opening outgoing message store", exod);
                    host.getCommandQueue().setErrorMessage("Outgoing message store not open. " + exod);
                    return host.getCommandQueue();
                } catch (SerializationException exod) {
                    AppLog.logErrorWithThrowable("Opening outgoing message store", exod);
                    host.getCommandQueue().setErrorMessage("Outgoing message store not open. " + exod);
                    return host.getCommandQueue();
                }
            } // End if not open

            // Tell the UI
            host.notifyStateMessageChanged("Sending mail");

            // Each pass sends one pending message. The loop ends only by returning: with the next
            // state once nextPending yields null, or with another state on the first failure.
            while (true) {
                OutgoingMessage nextMessage = null;

                // Get the next message to send
                try {
                    nextMessage = messageStore.nextPending();
                } catch (StoreException exod) {
                    AppLog.logErrorWithThrowable("Retrieving outgoing message", exod);
                    host.getCommandQueue().setError(exod);
                    return host.getCommandQueue();
                } catch (SerializationException exod) {
                    AppLog.logErrorWithThrowable("Retrieving outgoing message", exod);
                    host.getCommandQueue().setError(exod);
                    return host.getCommandQueue();
                }

                // Nothing left to send, move on to the next state
                if (nextMessage == null) {
                    return host.getTransportHandler();
                }

                // Get compose method
                int compMethod = nextMessage.getComposeMethod();

                try {
                    // Send message using the compose method
                    AppLog.logInfo("Sending message '" + nextMessage.toString() + "' using compose method "
                               + compMethod);
                    // Compose methods 0, 3 and 4 all use plain send. Any other value is not sent,
                    // but it still reaches the status change, completion notice and removal below,
                    // so it leaves the store as if sent.
                    switch (compMethod) {
                    case 0:
                        host.getFolderCollection().sendMessage(nextMessage);
                        break;
                    case 1:
                        host.getFolderCollection().sendSmartReply(nextMessage);
                        break;
                    case 2:
                        host.getFolderCollection().sendSmartForward(nextMessage);
                        break;
                    case 3:
                        host.getFolderCollection().sendMessage(nextMessage);
                        break;
                    case 4:
                        host.getFolderCollection().sendMessage(nextMessage);
                        break;
                    default:
                        AppLog.logWarn("Unknown compose method, dropping message");
                        break;
                    } //end switch compose method

                    // Set the status of the message
                    nextMessage.setStatus(1);
                    AppLog.logInfo("Message sent: " + nextMessage.getSubject());

                    // Notify listeners
                    notifySendCompleted(nextMessage);

                    // Remove from store
                    try {
                        // Listeners have already been told of success by this point. A failed
                        // removal is only logged, which leaves the message in the store with
                        // status 1.
                        messageStore.remove(nextMessage);
                    } catch (StoreException exod) {
                        AppLog.logErrorWithThrowable("Removing sent message from store", exod);
                    }
                } catch (AuthFailedException exod) {
                    // Handle authentication failure
                    AppLog.logErrorWithThrowable("Attempting to send message: " + nextMessage.toString(), exod);
                    // An authentication failure leaves the message in the store with its status
                    // untouched, and no listener is told.
                    host.getCommandQueue().setError(exod);
                    return host.getCommandQueue();
                } catch (SyncException exod) {
                    // The status 4 update is best effort. Store errors are swallowed so that
                    // listeners are still told and a state is still returned. The message stays in
                    // the store whether or not the error is retryable.
                    nextMessage.setStatus(4);
                    try {
                        messageStore.update(nextMessage);
                    } catch (SerializationException e) {
                    } catch (StoreException e) {
                    }
                    notifySendFailed(nextMessage);
                    // A retryable failure moves on to the next state instead of the error state.
                    // The remaining messages wait for a later run.
                    if (exod.isRetryable()) {
                        AppLog.logWarnWithThrowable("Temporary Exception during MessageTransportState", exod);
                        return host.getTransportHandler();
                    }
                    // Handle other exceptions
                    AppLog.logErrorWithThrowable("Unexpected exception running MessageTransportState, dropping message", exod);
                    host.getCommandQueue().setError(exod);
                    return host.getCommandQueue();
                } catch (NetworkException exod) {
                    // Handle network exceptions
                    AppLog.logErrorWithThrowable(
                        "Network error attempting to send message: " + nextMessage.toString(), exod);
                    // An I/O failure goes to the waiting state and any other network error goes to
                    // the error state. Either way the message stays in the store with its status
                    // unchanged.
                    if (exod.isIoFailure()) {
                        AppLog.sendRemoteSystemMessage("Moving to waiting for networkstate.");
                        return host.getEventHandler();
                    }
                    AppLog.sendRemoteSystemMessage("Moving to error state.");
                    host.getCommandQueue().setErrorMessage(exod.getMessage());
                    return host.getCommandQueue();
                } catch (Throwable t) {
                    // Handle exceptions
                    t.printStackTrace();
                    AppLog.logErrorWithThrowable("Attempting to send message: " + nextMessage.toString(), t);
                    // This also catches Errors. notifyExceptionOccurred takes only an Exception,
                    // so anything else is passed on as its string.
                    if (t instanceof Exception) {
                        host.getCommandQueue().setError((Exception)t);
                    } else {
                        host.getCommandQueue().setErrorMessage(t.toString());
                    }
                    // This is the same best-effort status 4 update as for a SyncException, but
                    // this path always ends in the error state.
                    nextMessage.setStatus(4);
                    try {
                        messageStore.update(nextMessage);
                    } catch (SerializationException e) {
                    } catch (StoreException e) {
                    }
                    notifySendFailed(nextMessage);
                    return host.getCommandQueue();
                }
            } // End of inner loop (next message)
        } catch (Throwable t) {
            // Final catch.  Make sure there are no surprises here.
            t.printStackTrace();
            AppLog.logErrorWithThrowable("Unexpected exception running MessageTransportState.", t);
            if (t instanceof Exception) {
                host.getCommandQueue().setError((Exception)t);
            } else {
                host.getCommandQueue().setErrorMessage(t.toString());
            }
            return host.getCommandQueue();
        } finally {
            trace.exit();
        }

    } // end run

    /**
     * Hands a message over for sending by adding it to the outgoing store.
     * @param item The outgoing message.
     */
    public final void onStart(OutgoingMessage item) {
        // Set send date
        item.setDate(new Date());

        // Set status to unsent
        item.setStatus(2);

        // Make sure item has an id if not set.
        if (item.getRecurrence() == -1)
            item.setRecurrence(MessageStore.nextUid());

        // Add to outbox
        try {
            // By now the date is stamped, the status is 2, and an item with recurrence -1 has been
            // given a fresh uid. A failed add is never thrown to the caller; listeners get a
            // send-failed notice instead.
            messageStore.add(item);
        } catch (SerializationException exod) {
            AppLog.logErrorWithThrowable(
                "Adding outgoing message '" + item.getSubject() + "' to store", exod);
            notifySendFailed(item);
        } catch (StoreException exod) {
            AppLog.logErrorWithThrowable(
                "Adding outgoing message '" + item.getSubject() + "' to store", exod);
            notifySendFailed(item);
        }
    }


    /**
     * Marks a message as unsent and updates it in the outgoing store.
     * @param item The message to be updated.
     */
    public final void onStop(OutgoingMessage item) {
        // Set send date
        item.setDate(new Date());

        // Set status to unsent
        item.setStatus(2);

        try {
            // Only the stored copy is rewritten. Failures reach the caller only as a send-failed
            // notice to listeners.
            messageStore.update(item);
        } catch (SerializationException exod) {
            AppLog.logErrorWithThrowable(
                "Adding outgoing message '" + item.getSubject() + "' to store", exod);
            notifySendFailed(item);
        } catch (StoreException exod) {
            AppLog.logErrorWithThrowable(
                "Adding outgoing message '" + item.getSubject() + "' to store", exod);
            notifySendFailed(item);
        }
    }


    /**
     * @return An empty Vector if there are no Outgoing Messages in the Queue, else
     *         a sorted Vector of elements of the Queue.
     */
    public final Vector getQueuedMessages() {
        // The snapshot is sorted with MessageComparator before it is returned. An empty store
        // gives an empty Vector.
        Vector pendingItems = messageStore.snapshot();
        return MergeSort.mergeSort(pendingItems, new MessageComparator());
    }

    /**
     * Removes a message from the transport queue.
     **/
    public final void onUpdate(OutgoingMessage item) {
        try {
            // Removal failures are only logged, so callers cannot tell whether the message left
            // the queue.
            messageStore.remove(item);
        } catch (StoreException exod) {
            AppLog.logErrorWithThrowable("Removing message from transport queue", exod);
        }
    }

    /**
     * @return True, if there are messages waiting to be sent, else False.
     */
    public final boolean hasQueuedMessages() {
        return messageStore.countPending() > 0 ? true : false;
    }


    /**
     * Passes the records on to the next state.
     * @param recs The records to process.
     * @param recordPos The current record position processing
     */
    public final void process(Vector recs, int recordPos) {
        // This state does not handle records itself. They go straight to the synchronizing
        // state.
        host.getTransportHandler().process(recs, recordPos);
    }


    /**
     * Shuts down the message transport state.
     */
    public final void shutdown() {
        try {
            // Close errors are ignored so that closed is always set. From then on nextState
            // returns null instead of reopening the store.
            messageStore.close();
        } catch (StoreException e) {
            // do nothing.
        }
        closed = true;
    }

    /**
     * Adds a MessageListener to the list of listeners being notified of messages being sent.  Checks
     * for duplicates.
     */
    public final void addListener(MessageListener listener) {
        // Vector.contains compares with equals, so an equal listener is not registered twice.
        if (!listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    /**
     * When a message has been sent, notify listeners using the MessageListener
     * interface and the messageAdded method.
     * @param item The sent item passed to listeners.
     */
    private void notifySendCompleted(SyncItem item) {
        // A listener that throws, even with an Error, is logged and skipped. The remaining
        // listeners are still notified and the send loop carries on.
        Enumeration enumeration = listeners.elements();

        while (enumeration.hasMoreElements()) {
            MessageListener aListener = (MessageListener)enumeration.nextElement();

            try {
                aListener.messageAdded(item);
            } catch (Throwable t) {
                // just leave the message delivery to finish minus this listener
                t.printStackTrace();
                AppLog.logErrorWithThrowable("Exception notifying listeners send completed", t);
            } // End catch Exception
        } // End while
    } // End notifySendCompleted

    /**
     * When a message has failed to send, notify listeners using the MessageListener
     * interface and the messageChanged method.
     * @param item The failed item passed to listeners.
     */
    private void notifySendFailed(SyncItem item) {
        // This uses the same isolation as notifySendCompleted: one failing listener never stops
        // the others or the caller.
        Enumeration enumeration = listeners.elements();

        while (enumeration.hasMoreElements()) {
            MessageListener aListener = (MessageListener)enumeration.nextElement();

            try {
                aListener.messageChanged(item);
            } catch (Throwable t) {
                // just leave the message delivery to finish minus this listener
                t.printStackTrace();
                AppLog.logErrorWithThrowable("Exception notifying listeners send failed", t);
            } // End catch Exception
        } // End while
    } // End notifySendFailed

    public final void pause() {
        
    }

    public final void resume() {
        
    }

}
