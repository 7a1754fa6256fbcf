import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * Full-screen canvas that shows a loaded text page by page and handles search, dialling and info
 * through one cycling extra soft key next to MENU.
 */
public final class TextViewer extends GameCanvas implements CommandListener {
	private Graphics graphics;
	private Display display;
	private MIDlet midlet;
	private int screenWidth;
	private int screenHeight;
	private int linesPerPage;
	private int lineHeight;
	private int currentLine;
	private String[] lines = {""}; // one empty line until a text is loaded
	private int searchFrom;
	private int wordSearchFrom;
	private Command menuCommand;
	private Command backCommand;
	private Command searchWordCommand;
	private Command findCommand;
	private Command findNextCommand;
	private Command infoCommand;
	private Command callCommand;
	Displayable previousScreen;
	private int menuStep;
	private SearchBox searchBox;
	private boolean searching; // search in progress
	private String title = "ablumetxt 1.0 (demo)";

	public TextViewer(MIDlet midlet) {
		// Passing false keeps ordinary key events flowing to keyPressed.
		super(false);
		this.midlet = midlet;
		display = Display.getDisplay(this.midlet);
		
		menuCommand = new Command("MENU", Command.EXIT, 0);
		backCommand = new Command("BACK", Command.ITEM, 1);
		infoCommand = new Command("INFO", Command.ITEM, 1);
		searchWordCommand = new Command("SEARCHWORD", Command.ITEM, 1);
		findCommand = new Command("*FIND*", Command.ITEM, 1);
		findNextCommand = new Command("FIND*", Command.ITEM, 1);
		callCommand = new Command("CALL", Command.ITEM, 1);
		addCommand(menuCommand); 
		addCommand(infoCommand);
		menuStep = 1; // INFO is shown, BACK comes next
		setCommandListener(this);
		graphics = getGraphics();
		screenWidth = getWidth();
		screenHeight = getHeight();
		searchBox = new SearchBox(display, this, "Find:");
		searching = false;
		lineHeight = Font.getDefaultFont().getHeight();
		// Integer division drops a partial last row, e.g. a 220 px screen with 16 px lines gives
		// 13 lines per page.
		linesPerPage = screenHeight / lineHeight; 
	}

	/**
	 * Splits the first length bytes at '\n'. n newlines give n+1 lines, and the last is preset to
	 * "" so a trailing newline leaves an empty row, not null. A '\r' before '\n' stays in the
	 * line. A length of 0 gives one empty line.
	 */
	public final void loadText(byte[] text, int length) {
		int numlines = 0;
		
		int pos;
		for (pos = 0; pos < length; pos++) {
			if (text[pos] == '\n') {
				numlines++;
			}
		}
		numlines++;
		lines = new String[numlines];
		lines[numlines - 1] = "";
		
		// Skipping a possible UTF-8 byte order mark
		int i = 0;
		if (length > 2 && text[0] == (byte) 0xEF && text[1] == (byte) 0xBB && text[2] == (byte) 0xBF) {
			i = 3;
		}
		int startIndex = i;
		int nextLine = 0;
		
		for (; nextLine < numlines && i < length; nextLine++) {
			// searching for end of line
			while (text[i] != '\n') {
				i++;
				// Last line has no '\n': keep the rest of the buffer. The assignment after this
				// loop stores the same text again, and the check below then ends the outer loop.
				if (i >= length) {
					lines[nextLine] = new String(text, startIndex, length - startIndex);
					break; // end of file
				}
			}
			
			lines[nextLine] = new String(text, startIndex, i - startIndex);
			i++;
			startIndex = i;
			
			// Stops when the bytes run out, so any rows still unfilled keep the "" preset.
			if (i >= length) {
				break;
			}
		}
		
		currentLine = showPage(0);
	}

	public final void commandAction(Command command, Displayable displayable) {
		
		// Each MENU press swaps the one extra soft key for the next in the cycle. menuStep holds
		// which key comes next and wraps back to INFO after FIND*.
		if (command.getLabel().equals("MENU")) {
			// INFO -> BACK -> CALL -> SEARCHWORD -> *FIND* -> FIND*
			removeCommand(searchWordCommand);
			removeCommand(findCommand);
			removeCommand(findNextCommand);
			removeCommand(callCommand);
			removeCommand(infoCommand);
			removeCommand(backCommand);
			switch (menuStep) {
				case 0:
					addCommand(infoCommand);
					menuStep = 1;
					break;
				case 1:
					addCommand(backCommand);
					menuStep = 2; 
					break;
				case 2:
					addCommand(callCommand);
					menuStep = 3; 
					break;
				case 3: 
					addCommand(searchWordCommand); 
					menuStep = 4; 
					break;
				case 4: 
					addCommand(findCommand); 
					menuStep = 5; 
					break;
				case 5: 
					addCommand(findNextCommand);
					menuStep = 0; 
					break; 
			}
		}
		
		// Substring search that resumes at searchFrom, so repeated presses step through matches. A
		// line matches only if it contains the lowercased or the typed text, so other case mixes
		// are missed.
		if (command.getLabel().equals("*FIND*")
			&& searchBox.text.length() > 0) { // at least one character
			searching = true;
			String t = searchBox.text;
			String low = t.toLowerCase(); // Micro Edition has no toLowerCase(Locale)
			while (searchFrom < lines.length) {
				if (lines[searchFrom].indexOf(low) >= 0
					|| lines[searchFrom].indexOf(t) >= 0) {
					currentLine = showPage(searchFrom);
					searchFrom++;
					searching = false;
					return;
				}
				searchFrom++;
			}
			// not found: show last line
			currentLine = showPage(lines.length - 1);
			// Wraps, so the next press starts again at the top.
			searchFrom = 0;
			searching = false;
		}
		
		// Whole-word search: same scan as *FIND*, with its own position. A hit counts only at line
		// start or right after one of " ,.-_".
		if (command.getLabel().equals("FIND*")
			&& searchBox.text.length() > 0) { // at least one character
			searching = true;
			String t = searchBox.text;
			String low = t.toLowerCase(); // Micro Edition has no toLowerCase(Locale)
			while (wordSearchFrom < lines.length) {
				// row contains search text
				if (lines[wordSearchFrom].indexOf(low) >= 0
					|| lines[wordSearchFrom].indexOf(t) >= 0) {
					// is this a word?
					boolean valid = false;
					String row = lines[wordSearchFrom];
					
					if (row.indexOf(low) != 0) { // lowercase word at line begin is a word
						String delim = " ,.-_";
						// check for a delimiter before each occurrence for:
						
						// lowercase
						int toFind = row.indexOf(low); // want to know the position
						while (toFind > 0) {
							char delimiter = row.charAt(toFind - 1);
							if (delim.indexOf(delimiter) >= 0) {
								valid = true;
								break;
							}
							// The next indexOf starts low.length()+1 past this hit, e.g. "ab" at
							// 3 resumes at 6, so hits at 4 or 5 are not checked.
							toFind++; // don't find the same delimiter
							toFind = row.indexOf(low, toFind + low.length());
						}

						if (!valid) {
							if (row.indexOf(t) == 0) {
								// original case at row begin
								valid = true;
							} else {
								// original case
								int toFind2 = row.indexOf(t);
								while (toFind2 > 0) {
									char delimiter = row.charAt(toFind2 - 1);
									if (delim.indexOf(delimiter) >= 0) {
										valid = true;
										break;
									}
									toFind2++;
									toFind2 = row.indexOf(t, toFind2 + t.length());
								}
							}
						}
					} else {
						valid = true;
					}
					
					if (valid) {
						// row contains a word
						currentLine = showPage(wordSearchFrom);
						wordSearchFrom++;
						searching = false;
						return;
					}
				} // row contains string
				
				wordSearchFrom++;
			}
			
			// not found: show last line
			currentLine = showPage(lines.length - 1);
			wordSearchFrom = 0; // search from begin again
			searching = false;
		}
		
		if (command.getLabel().equals("CALL")) {
			// Dials from the line below the top visible one. Only its digits are kept, e.g. "Tel:
			// 030-12 34" gives "0301234". Nothing happens if that line does not exist.
			int numberLine = currentLine + 1;
			if (numberLine < lines.length) {
				String number = "";
				for (int i = 0; i < lines[numberLine].length(); i++) {
					char c = lines[numberLine].charAt(i);
					if (c >= '0' & c <= '9') {
						number += c;
					}
				}
				Alert alert = new Alert("Demo: no dialling");
				alert.setTimeout(Alert.FOREVER);
				alert.setString(number + " not in demo");
				display.setCurrent(alert);
			}
		}
		
		if (command.getLabel().equals("INFO")) {
			Alert alert = new Alert("About " + title);
			alert.setTimeout(Alert.FOREVER);
			String infotext = "For plain textfiles (<64KB)\n" +
			                  "1..9,0 = 1...last line\n" +
			                  "2. line for calling\n" +
			                  "www.textviewer.example\n" +
			                  "info@textviewer.example\n" +
			                  "(c) 2010 Jane Doe";
			alert.setString(infotext);
			try {
				// A missing image only drops the picture from the alert.
				alert.setImage(Image.createImage("/info.png"));
			} catch (IOException e) {
				// okay, let's do it without the image
			}
			display.setCurrent(alert);
		}
		
		if (command.getLabel().equals("SEARCHWORD")) {
			// A new search term is always searched from the top for both kinds of find.
			searchFrom = 0;
			wordSearchFrom = 0;
			searchBox.redraw();
			display.setCurrent(searchBox);
		}
		
		if (command.getLabel().equals("BACK")) {
			display.setCurrent(previousScreen);
		}
	}

	public final void keyPressed(int code) {
		// Keys are ignored while a find loop runs on the command thread.
		if (searching == true) {
			return;
		}
		
		if (code >= '0' & code <= '9') {
			int num = code - '0';
			// Line 1..last = keys 1..9 (then last line)
			if (num == 0) {
				// last line (at least one page visible!)
				currentLine = showPage(lines.length - linesPerPage);
			} else {
				// calculate line
				currentLine = showPage((num - 1) * lines.length / 9);
			}
		} else {
			switch (getGameAction(code)) {
				case UP:
					// showPage clamps, so paging past either end stops at the first or last line.
					currentLine = showPage(currentLine - linesPerPage);
					break;
				case DOWN :
					currentLine = showPage(currentLine + linesPerPage);
					break;
				case FIRE:
					currentLine = showPage(0);
					break;
				case LEFT:
					currentLine = showPage(currentLine - 1);
					break;
				case RIGHT :
					currentLine = showPage(currentLine + 1);
					break;
			}
		}	
	}

	/**
	 * Clamps line into 0..lines.length-1, draws up to linesPerPage rows white on black from there,
	 * and returns the clamped value for currentLine.
	 */
	private int showPage(int line) {
		if (line < 0) {
			line = 0;
		}
		if (line > lines.length - 1) {
			line = lines.length - 1;
		}
		graphics.setColor(0x00000000);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setColor(0x00FFFFFF);
		int y = 0;
		for (int i = line; i < line + linesPerPage; i++) {
			if (i < lines.length) {
				graphics.drawString(lines[i], 2, y, Graphics.LEFT | Graphics.TOP);
			}
			y += lineHeight;
		}
		flushGraphics();
		return line;
	}
}
