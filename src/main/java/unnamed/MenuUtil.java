package unnamed;

/**
 * Told of every pointer event (type in first, x and y in second and third) that reaches the
 * component it is registered on with addCommandListener.
 */
public interface MenuUtil {
    void onStateChanged(Triple e);
}
