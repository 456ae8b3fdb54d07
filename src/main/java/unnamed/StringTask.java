/*
 * Opens the URL it holds through AppController when run, and does nothing if the URL is null.
 */
package unnamed;

/**
 * Opens the given URL.
 */
final class StringTask implements Runnable {
    private String text;

    public StringTask(String url) {
        this.text = url;
    }

    public final void run() {
        if (text != null) {
            AppController.openUrl(text);
        }
    }
}
