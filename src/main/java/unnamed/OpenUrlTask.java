/*
 * When run, opens its stored URL through AppController, doing nothing if the URL is null.
 */
package unnamed;

final class OpenUrlTask implements Runnable {

	private String url = null;

	public OpenUrlTask(String url) {

		this.url = url;
	}

	public final void run() {

		if(this.url != null) {			
			AppController.openUrl(this.url);
		}
	}
}
