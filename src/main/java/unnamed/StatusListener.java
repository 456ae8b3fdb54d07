/*
 * Callback receiving int status codes, text messages and exceptions.
 */
package unnamed;

public interface StatusListener
{
	void onStatus(final int p0);

	void onMessage2(final String p0);

	void onError(final Exception p0);
}
