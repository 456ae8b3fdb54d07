package unnamed;

import com.melreno.bramble.monitor.api.messages.Message;
import com.melreno.bramble.monitor.api.messages.UpdateBoolean;
import com.melreno.bramble.monitor.api.messages.UpdateInt;

public final class MessageFactory {

    private static int messageIdCounter = 0;
    private static Class updateIntClass;
    private static Class updateBooleanClass;

    /**
     * Returns an incrementing Integer of client-defined Message IDs.
     * @return the next available Message ID
     */
    public synchronized static Integer nextId() {
        // Pre-increment, so the first ID is 1. The method is synchronized so concurrent callers
        // never get the same ID; past Integer.MAX_VALUE the counter wraps to negative values.
        return new Integer(++messageIdCounter);
    }

    /**
     * Hands a Message to the Message Bus for processing
     * @param message the Message ready for processing
     */
    public static void dispatch(Message message) {
        MessageBus.deliver(message);
    }

    /**
     * Returns an UpdateInt Message, reusing one from the Bus if one is available.
     * Otherwise, a new Message is generated with the specified initial state.
     * @param referenceId reference ID of the Message
     * @param secondaryInitialValue not used
     * @param initialValue value of the Message
     * @return an UpdateInt Message
     */
    public static UpdateInt createUpdateInt(Integer referenceId,
                                            int secondaryInitialValue,
                                            int initialValue) {
        UpdateInt message;

        // Resolved once and cached; two threads racing here only repeat the same lookup.
        if (updateIntClass == null) {
            updateIntClass = loadClass("com.melreno.bramble.monitor.api.messages.UpdateInt");
        }

        // A message found on the Bus is reused instead of allocated. Its reference ID and value
        // are overwritten, and setValue runs after reset() so the value passed in is the last
        // write.
        if ((message = (UpdateInt)MessageBus.find(updateIntClass)) == null) {
            message = new UpdateInt(referenceId, initialValue);
        } else {
            message.setReferenceId(referenceId);
            message.reset();
            message.setValue(initialValue);
        }

        return message;
    }

    /**
     * Returns an UpdateBoolean Message, reusing one from the Bus if one is available.
     * Otherwise, a new Message is generated with the specified initial state.
     * @param referenceId reference ID of the Message
     * @param secondaryInitialValue not used
     * @param initialValue value of the Message
     * @return an UpdateBoolean Message
     */
    public static UpdateBoolean createUpdateBoolean(Integer referenceId,
                                                    int secondaryInitialValue,
                                                    boolean initialValue) {
        UpdateBoolean message;

        if (updateBooleanClass == null) {
            updateBooleanClass = loadClass("com.melreno.bramble.monitor.api.messages.UpdateBoolean");
        }

        if ((message = (UpdateBoolean)MessageBus.find(updateBooleanClass)) == null) {
            message = new UpdateBoolean(referenceId, initialValue);
        } else {
            message.setReferenceId(referenceId);
            message.reset();
            message.setValue(initialValue);
        }

        return message;
    }

    private static Class loadClass(String canonicalName) {
        try {
            return Class.forName(canonicalName);
        } catch (ClassNotFoundException ex) {
            // Rethrown as an Error so callers need no throws clause; a missing message class is
            // treated as fatal.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
