/*
 * Lets the user walk the device file system in a list screen and open files in a text viewer.
 * currentPath holds the location, and loadDirectory fills the list from the file-system roots when
 * it is "/" or from the directory's entries otherwise. Selecting an entry starts a thread that
 * calls back into enterDirectory, which changes currentPath and reloads, or into openFile, which
 * reads up to 64 KB into the shared TextViewer and shows it. Failures show a modal error alert
 * through showError.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public final class FileBrowser extends List implements CommandListener {
	/**
	 * Either "/" for the root listing, or a root name followed by directory names that each end in
	 * '/', e.g. "E:/docs/"; file names are appended to it directly.
	 */
	private String currentPath;
	private Image folderIcon;
	private Image fileIcon;
	private Image textIcon;
	private Command exitCommand;
	private Command selectCommand;
	private Display display;
	private MIDlet midlet;
	private TextViewer viewer;
	
	public FileBrowser(MIDlet midlet) {
		super("", Choice.IMPLICIT);
		this.midlet = midlet;
		display = Display.getDisplay(this.midlet);
		currentPath = "/";
		// A missing icon leaves its field null, so entries are appended without an image, and each
		// failure raises its own alert.
		try {
			folderIcon = Image.createImage("/ordner.png");
		} catch (IOException e) {
			folderIcon = null;
			showError(1); //Icon not found
		}
		try {
			fileIcon = Image.createImage("/datei.png");
		} catch (IOException e) {
			fileIcon = null;
			showError(1); //Icon not found
		}
		try {
			textIcon = Image.createImage("/text.png");
		} catch (IOException e) {
			textIcon = null;
			showError(1); //Icon not found
		}
		exitCommand = new Command("Exit", Command.EXIT, 0);
		selectCommand = new Command("Select", Command.ITEM, 0);
		viewer = new TextViewer(midlet);
		addCommand(exitCommand);
		setSelectCommand(selectCommand);
		setCommandListener(this);
	
		// Fills the list before the first display; a security failure reports code 2 and any other
		// exception code 3.
		try {
			loadDirectory();
		} catch (SecurityException e) {
			showError(2); //File access denied
		} catch (Exception x) {
			showError(3); //File access Problem
		}		
	}
	
	final void enterDirectory(String item) {
		if (currentPath.equals("/")) {
			if (item.equals("[..]")) { // back command without higher folder?!
				return;
			}
			currentPath = item;
		} else {	
			if (item.equals("[..]") ) {  //previous directory
				// Searching from length-2 skips the trailing slash: from "E:/docs/" the hit at
				// index 2 gives "E:/", while "E:/" has no earlier slash and goes back to the root
				// listing.
				int previous = currentPath.lastIndexOf('/', currentPath.length() - 2);
				if (previous != -1) {
					currentPath = currentPath.substring(0, previous + 1);
				} else { // only one / => top-level
					currentPath = "/";
				}	
			} else { // Verzeichnis wählen
				// The listed directory name ends in '/', so the path stays slash-terminated for
				// the next append.
				currentPath += item;
			}
		}
		loadDirectory();	
	}
	
	private void loadDirectory() {
		setTitle(currentPath);
		FileConnection currentDir = null;
		Enumeration e = null;
		try {
			if ("/".equals(currentPath)) {
				deleteAll();
				e = FileSystemRegistry.listRoots();
			} else {
				// The list is cleared only after the open, so an open that throws leaves the
				// previous entries in place.
				currentDir = (FileConnection) Connector.open("file:///" + currentPath);
				deleteAll();
				e = currentDir.list();
				// Every directory below the roots lists "[..]" first so the user can go up a
				// level.
				append("[..]", null);
			}
			while (e.hasMoreElements()) {
				String fileName = (String)e.nextElement();
				//directory ?
				if (fileName.charAt(fileName.length()-1) == '/') {
					append(fileName, folderIcon);
				} else {
					if(fileName.endsWith(".txt")) { 
						append(fileName, textIcon); 
					} else {
						append(fileName, fileIcon);
					}
				}
			}
			if (currentDir != null) {
				currentDir.close();
			}
		} catch (IOException ioe) {
			try {
				if (currentDir != null) {
					currentDir.close();
				}
			} catch (IOException x) {
			}
			showError(4); // Fehler 4 file access
			return; // the alert stays current and returns to the browser
		}
		display.setCurrent(this);
	}
	
	/**
	 * Maps a code to a fixed message, with unknown codes falling back to "Error". The alert has no
	 * timeout, so it stays until the user dismisses it.
	 */
	private void showError(int errorCode) {
		String message;
		switch(errorCode) {
			case 1: message = "Error 1 Icon not found"; break;
			case 2: message = "Error 2 File access denied"; break;
			case 3: message = "Error 3 file access"; break;
			case 4: message = "Error 4 file access"; break;
			case 5: message = "Error 5 file access"; break;
			case 6: message = "Error 6 memory"; break;
			default: message = "Error";
		}
		Alert alert = new Alert("Error", message, null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert);
	}
	
	/**
	 * The selection runs on a new thread, so directory listing and file reading happen outside
	 * this command callback.
	 */
	public final void commandAction(Command c, Displayable s) {
		if (c == selectCommand) {
			List list = (List) s;
			String item = list.getString(list.getSelectedIndex());
			Thread t = new Thread(new ItemTask(this, item));
			t.start();
		} else if (c == exitCommand) {
			midlet.notifyDestroyed();
		}
	}
	
	/**
	 * Names ending in .jpg, .png or .bmp return at once and leave the browser on screen; any other
	 * name is opened relative to currentPath.
	 */
	final void openFile(String fileName) {
		// images are not shown
		if (fileName.endsWith(".jpg")) {
			return;
		} else if (fileName.endsWith(".png")) {
			return;
		} else if (fileName.endsWith(".bmp")) {
			return;
		} else {
			FileConnection currentFile = null;
			InputStream stream = null;
			try {
				currentFile = (FileConnection) Connector.open("file:///"+currentPath+fileName);
				
				if (currentFile.exists()) {
					stream = currentFile.openInputStream();
					// Reads until the file ends or the 64 KB buffer is full; bytes past 65536 are
					// never shown. An empty file gives an empty text.
					byte[] text = new byte[65536]; // up to 64KB of text
					int i = 0;
					int n;
					while (i < text.length && (n = stream.read(text, i, text.length - i)) > 0) {
						i += n;
					}
					viewer.loadText(text, i);

					stream.close();
				}
				currentFile.close();
			} catch (Exception e) {
				System.out.println("error e");
				try {
					if (stream != null) {
						stream.close();
					}
					if (currentFile != null) {
						currentFile.close();
					}
				} catch (IOException x) {
				}
				showError(5); // the alert stays current and returns to the browser
				return;
			}
		}
		// Shown after a text file was read, and for a file that no longer exists. BACK in the viewer
		// returns here.
		viewer.previousScreen = this;
		display.setCurrent(viewer); //textviewer
	}
}
