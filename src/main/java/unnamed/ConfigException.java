/*
 * Checked exception that carries only a message; the byte argument is never read.
 */
package unnamed;

/** 
 * Checked exception carrying a message.
 */
public final class ConfigException extends Exception {

    public ConfigException(String message, byte ignored) {
        super(message);
    }

    public ConfigException(String message) {
        super(message);
    }

}
