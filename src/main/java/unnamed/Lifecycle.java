/*
 * Declares two no-argument callbacks, onShow and onHide, for implementers.
 */
package unnamed;

public interface Lifecycle
{
    void onShow();

    void onHide();
}
