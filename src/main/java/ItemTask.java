/**
 * Handles one list selection: names ending in "/" or "[..]" change directory, and any other name
 * is opened as a file.
 */
final class ItemTask implements Runnable {
	private final String fileName;
	private final FileBrowser browser;
	
	ItemTask(FileBrowser browser, String fileName) {
		this.browser = browser;
		this.fileName = fileName;
	}
	
	public final void run() {
		if (fileName.endsWith("/") || fileName.equals("[..]")) {
			browser.enterDirectory(fileName);
		} else {
			browser.openFile(fileName);
		}
	}
}
