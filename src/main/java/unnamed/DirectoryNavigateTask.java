/*
 * Runnable that asks the file browser to navigate to its path only when the path ends in "/" or
 * equals "Up"; any other path is ignored.
 */
package unnamed;

final class DirectoryNavigateTask implements Runnable {
	 
	private final String path;
	private final FileBrowser browser;
	
	DirectoryNavigateTask(FileBrowser browser, String path) {
		this.browser = browser;
		this.path = path;
	}
	
	public final void run() {
		if (path.endsWith("/") || path.equals("Up")) {			
			this.browser.navigate(this.path);
		}
	}
}
