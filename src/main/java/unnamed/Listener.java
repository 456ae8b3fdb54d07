/*
 * Declares two no-argument callbacks, onStart and onStop, for implementers.
 */
package unnamed;

public interface Listener
{
  public void onStart();

  public void onStop();


}
