/*
 * Fills an inbox list with one folder's messages, passing whether the folder has type 5, then
 * records the folder and shows its name as the title. A MessageStoreException is logged and skips
 * the folder and title update. Counts and command states are refreshed either way, and the trace
 * exit always runs.
 */
package unnamed;

final class InboxPopulateTask implements Runnable {
    private final InboxList     inbox;
    private final IdentifiedRecord folder;

    InboxPopulateTask(final InboxList inboxList, final IdentifiedRecord inboxFolder) {
        this.inbox = inboxList;
        this.folder = inboxFolder;
    }

    public final void run() {
        MethodTrace trace = new MethodTrace("InboxList", "populate::run");
        trace.logEntry();
        try {
            try {
                InboxList.getMessageList(inbox).populateList(InboxList.getMessageStore(inbox).getMessages(folder), folder.type == 5, inbox);
                InboxList.setFolderOf(inbox, folder);
                ((TitledFormScreen) inbox).titleItem.setTitle(folder.name);
            } catch (MessageStoreException e) {
                AppLog.logError(new StringBuffer().append("Unexpected exception populating message list.\r\n").append(e.getMessage()).toString());
            }
            InboxList.refreshCountsOf(inbox);
            InboxList.updateCommandStatesOf(inbox);
        } finally {
            trace.exit();
        }
    }
}
